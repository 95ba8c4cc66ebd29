/*
 * Shows health care provider cards in a RecyclerView backed by one JSONArray. The array is filled
 * from a cached top-ten list on start and then from web service replies. Requests go out through
 * AsyncCallWebService, and replies come back as local broadcasts that mMessageReceiver, registered
 * only from onResume to onPause, sorts by action string. The floating search bar sends suggestion
 * and full text searches and keeps a short query history, while the floating button opens an
 * advanced search sheet whose pickers store chosen ids in fields. The static resultSearchType,
 * read by the nested adapter, decides whether binding the last card requests another page.
 */
package net.misaren.Dev.mhdjazmatiATgmail.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import br.com.mauker.materialsearchview.MaterialSearchView;

import com.arlib.floatingsearchview.FloatingSearchView;
import com.arlib.floatingsearchview.suggestions.SearchSuggestionsAdapter;
import com.arlib.floatingsearchview.suggestions.model.SearchSuggestion;
import com.arlib.floatingsearchview.util.Util;
import com.like.LikeButton;
import com.mikhaellopez.circularimageview.CircularImageView;
import com.squareup.picasso.Picasso;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import net.misaren.Dev.mhdjazmatiATgmail.Misaren;
import net.misaren.Dev.mhdjazmatiATgmail.R;
import net.misaren.Dev.mhdjazmatiATgmail.adaptersRecyclers.ItemSearchSuggestion;
import net.misaren.Dev.mhdjazmatiATgmail.adaptersRecyclers.RecyclerTouchListener;
import net.misaren.Dev.mhdjazmatiATgmail.fragment.RegSteps;
import net.misaren.Dev.mhdjazmatiATgmail.module.User;
import net.misaren.Dev.mhdjazmatiATgmail.network.AsyncCallWebService;
import net.misaren.Dev.mhdjazmatiATgmail.network.WebServiceHandler;
import net.misaren.Dev.mhdjazmatiATgmail.network.NetworkConnection;
import net.misaren.Dev.mhdjazmatiATgmail.utils.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import uk.co.chrisjenx.calligraphy.CalligraphyUtils;

/**
 * The activity implements the drawer's item listener itself, so onNavigationItemSelected below
 * receives every drawer tap. Card data, search state and advanced search choices all live in
 * instance fields that the listeners built in onCreate and setupSearchView read and write later.
 */
public class ScrollingActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Request code passed when a card's call icon asks for the CALL_PHONE permission. The grant
     * result then arrives in onRequestPermissionsResult, which starts the call intent kept in the
     * static intent field.
     */
    private static final int CALL_PHONE_PREMISSION_CODE = 123;
    /**
     * Request code for the speech recognizer started from the search bar's voice item.
     * onActivityResult reads recognized text only when a result carries this code together with
     * RESULT_OK, so a cancelled recognizer changes nothing.
     */
    private static final int VOICE_SEARCH_RESPONSE_CODE = 1111;

    static View.OnClickListener myOnClickListener;

    /**
     * Holds the ACTION_CALL intent built by the most recent call icon tap in the adapter. It is
     * static because the adapter is a static nested class that assigns it directly.
     * onRequestPermissionsResult starts it once the permission is granted, so a grant always dials
     * the last tapped number.
     */
    private static Intent intent;
    private FloatingActionButton fab, fab2;
    private RecyclerView recyclerView;
    /**
     * Null while the last full-search or top-ten reply had no results; otherwise the adapter most
     * recently built by updateCards. addCards notifies this instance, so it must belong to the
     * same array that data points to.
     */
    private RecyclerView.Adapter<CustomAdapter.MyViewHolder> adapter;
    private NavigationView navigationView;
    /**
     * The card list. The same JSONArray instance is handed to CustomAdapter, so addCards appending
     * to it also grows the adapter's dataSet. The item click handler reads the tapped position
     * from it, which keeps positions in step with what the adapter shows.
     */
    private JSONArray data;
    private TextView main_detail_nav, sub_detail_nav;
    private MaterialSearchView searchView;
    private FloatingSearchView floatingSearchView;

    CircularImageView iv;
    private User mUser;
    /**
     * The last query that was submitted or picked from the suggestions. When the search bar loses
     * focus it is written back as the bar's title, so the bar keeps showing what the cards were
     * searched for.
     */
    private String mLastQuery;
    /**
     * Server suggestions and stored history entries, kept in separate lists. The second
     * ItemSearchSuggestion argument marks history items, and onBindSuggestion uses that flag to
     * choose the icon. The history list is capped at four by storeHistorySuggestion.
     */
    private ArrayList<ItemSearchSuggestion> itemSearchSuggestionArrayList, itemHistorySuggestionArrayList;
    /**
     * Parsed from the HistorySuggestion preference in setupSearchView, only while the in-memory
     * history list is being rebuilt at startup.
     */
    private JSONArray historySuggestionJsonArray;


    /////// Advanced Search
    private Button specialty, subspecialty, country, city;
    /**
     * Ids chosen in the advanced search pickers. The floating button resets all four to null each
     * time it opens the sheet, so picks from an earlier sheet are never sent. An id still null at
     * search time is dropped from the request body, because JSONObject.put with a null value
     * removes the key.
     */
    private String userCountryId, userCityId, userSpecialtyId, userSubspecialtyId;
    /**
     * Loaders shown while the city and subspecialty lists are requested. The city and subspecialty
     * buttons refuse to open their pickers while the matching loader is visible and show a wait
     * snackbar instead.
     */
    private AVLoadingIndicatorView city_loading, subspecialty_loading;
    /**
     * Filled with endorsement names from the GetEndorsements reply. endIds holds the ids at the
     * same positions, so the spinner's selected index maps straight to an id.
     */
    private Spinner end_spinner;
    private CheckBox nearbycb,job_seekerscb;
    private ArrayList<String> endIds;
    /**
     * The endorsement id picked in the spinner. It is sent only together with a rating above zero.
     */
    private String endIdSelected;
    /**
     * Static and read by the adapter. It holds the last action whose reply filled the cards, and
     * only the top-ten value lets the adapter fetch further pages. Its starting value lets a
     * cached top-ten list shown from onStart keep paging.
     */
    static String resultSearchType = "/api/Mobiles/GetTopTenHealthCareProvider";
    /**
     * The list loader. It is visible from onCreate until the first updateCards call and again
     * while a further page is requested. updateCards and addCards hide it, and so does an empty
     * loadMore reply.
     */
    AVLoadingIndicatorView data_loading;

    @Override
    protected void onStart() {
        super.onStart();
        // Marks the search item as current in the drawer on every start, since other drawer items
        // may have been checked while the user was away from this screen.
        navigationView.setCheckedItem(R.id.nav_search);
        // The list cached under PrefJsonTop10Data is shown again on the first start and on every
        // start while the top-ten list shows, and pages again as the top-ten list. With no cached
        // value, or while a search's results show, the current cards stay as they are.
        String PrefJsonTop10Data = Misaren.GlobalPrefs.getString("PrefJsonTop10Data", null);
        if (PrefJsonTop10Data != null && (data == null || resultSearchType.equals("/api/Mobiles/GetTopTenHealthCareProvider"))) {
            try {
                data = new JSONArray(PrefJsonTop10Data);
                // The assignment inside the argument list sets the static type before updateCards
                // builds the adapter. Binding the last cached card can therefore request page 1 of
                // the top-ten list straight away.
                updateCards(data, resultSearchType = "/api/Mobiles/GetTopTenHealthCareProvider");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * With null data the no-result view is shown and the list is left without an adapter.
     * Otherwise a new CustomAdapter wraps the same array, which also restarts its page counter at
     * zero. The loader is hidden in both cases. Callers set resultSearchType themselves, in the
     * same expression as the call.
     */
    public void updateCards(JSONArray data, String tag) {
        if (data == null) {
            findViewById(R.id.no_result).setVisibility(View.VISIBLE);
            adapter = null;
        } else {
            findViewById(R.id.no_result).setVisibility(View.GONE);
            // Passing this twice gives the adapter both a Context for inflating and loading
            // images, and the activity it needs to request the call permission.
            adapter = new CustomAdapter(data, this, this, data_loading);
        }

        data_loading.setVisibility(View.GONE);
        recyclerView.setAdapter(adapter);

    }

    /**
     * Appends a page in place into data, the array the adapter also reads, and then notifies only
     * the new range. For example, with 10 cards shown and a reply of 10 more, startOfNewData is 10
     * and notifyItemRangeInserted(10, 10) animates positions 10 to 19. A null page only hides the
     * loader. The method expects data and adapter to be set already, which the top-ten paging path
     * ensures.
     */
    public void addCards(JSONArray addData) {
        int startOfNewData = data.length();
        if (addData != null) {
            for (int i = 0; i < addData.length(); i++) {
                try {
                    data.put(addData.get(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            adapter.notifyItemRangeInserted(startOfNewData, addData.length());
        }
        data_loading.setVisibility(View.GONE);
    }

    /**
     * Rebuilds the history list from preferences, then wires the floating search bar's listeners
     * for submitting, typing, binding, focus and the voice item. If the stored history text is not
     * valid JSON, the exception is thrown before any listener is attached, and onCreate catches
     * it.
     */
    private void setupSearchView(final DrawerLayout drawer) throws JSONException {
        itemHistorySuggestionArrayList = new ArrayList<>();
        String PrefJsonHistorySuggestion = Misaren.GlobalPrefs.getString("HistorySuggestion", null);
        if (PrefJsonHistorySuggestion != null) {
            historySuggestionJsonArray = new JSONArray(PrefJsonHistorySuggestion);
            if (historySuggestionJsonArray.length() > 0) {
                itemHistorySuggestionArrayList = new ArrayList<>();
                for (int i = 0; i < historySuggestionJsonArray.length(); i++) {
                    String body = historySuggestionJsonArray.optString(i);
                    // optString returns the text "null" for a JSON null entry, so that text is
                    // skipped together with empty strings. The history shown therefore holds only
                    // real queries.
                    if (body != null && !body.isEmpty() && !body.equals("null")) {
                        itemHistorySuggestionArrayList.add(new ItemSearchSuggestion(body, true));
                    }
                }
            }
        }


        // The bar's right-hand suggestion icons are tinted blue here, while each suggestion's left
        // icon is set per item in onBindSuggestion further down.
        floatingSearchView = findViewById(R.id.floating_search_view);
        floatingSearchView.setSuggestionRightIconColor(Color.BLUE);

        // The bar's left button opens the drawer. onCreate later removes the toolbar's navigation
        // icon, so this button is the way to reach the drawer from the top of the screen.
        floatingSearchView.attachNavigationDrawerToMenuButton(drawer);
        floatingSearchView.setOnSearchListener(new FloatingSearchView.OnSearchListener() {
            @Override
            public void onSuggestionClicked(SearchSuggestion searchSuggestion) {

                // Only the text before the first comma is searched. For example, a body of "Ali,
                // Damascus" becomes "Ali", while a body with no comma is used as it is.
                String body = searchSuggestion.getBody();
                if (body.contains(","))
                    body = body.split(",")[0];
                // Calls this listener's own onSearchAction, so a picked suggestion goes through
                // the same full search, history update and progress display as a typed query.
                onSearchAction(body);
                mLastQuery = body;

            }

            // Runs a full search for page 0 with up to 60 results. Unlike the suggestion requests
            // to the same endpoint, this one is executed with "onSearchAction", and the receiver
            // replaces the cards only under the "/api/Mobiles/TextSearchonSearchAction" action. An
            // empty query returns before the progress indicator is shown or history is touched.
            @Override
            public void onSearchAction(String query) {
                if (query.isEmpty())
                    return;

                floatingSearchView.showProgress();
                storeHistorySuggestion(query);
                mLastQuery = query;
                // The map keeps insertion order, and the keys carry their own "?" and "&", so the
                // first entry must be the one starting with "?". Reordering the puts would produce
                // a malformed query string.
                LinkedHashMap<String, String> prms = new LinkedHashMap<>();
                prms.put("?searchText", query);
                prms.put("&personId", User.getInstance().getUserID());
                prms.put("&pageNumber", "0");
                prms.put("&pageSize", "60");
                new AsyncCallWebService(ScrollingActivity.this, WebServiceHandler.SERVER_DOMAIN, "/api/Mobiles/TextSearch", "POST", prms)
                        .execute("onSearchAction");
            }
        });
        floatingSearchView.setOnQueryChangeListener(new FloatingSearchView.OnQueryChangeListener() {
            @Override
            public void onSearchTextChanged(String oldQuery, String newQuery) {

                // Every change of non-empty text sends a suggestion request for 6 results. Replies
                // arrive under the plain TextSearch action and only swap the suggestion list.
                // Clearing the text removes the suggestions and stops the progress indicator.
                if (!newQuery.isEmpty()) {
                    floatingSearchView.showProgress();
                    LinkedHashMap<String, String> prms = new LinkedHashMap<>();
                    prms.put("?searchText", newQuery);
                    prms.put("&personId", User.getInstance().getUserID());
                    prms.put("&pageNumber", "0");
                    prms.put("&pageSize", "6");

                    new AsyncCallWebService(ScrollingActivity.this, WebServiceHandler.SERVER_DOMAIN, "/api/Mobiles/TextSearch", "POST", prms)
                            .execute();
                } else {
                    floatingSearchView.clearSuggestions();
                    floatingSearchView.hideProgress();
                }
            }
        });
        floatingSearchView.setOnBindSuggestionCallback(new SearchSuggestionsAdapter.OnBindSuggestionCallback() {
            @Override
            public void onBindSuggestion(View suggestionView, ImageView leftIcon,
                                         TextView textView, SearchSuggestion item, int itemPosition) {
                // Both suggestion lists hold only ItemSearchSuggestion objects, which makes the
                // cast hold. History items get a black clock icon and server items a blue search
                // icon, and both are dimmed to 36 percent opacity.
                if (((ItemSearchSuggestion) item).getIsHistory()) {
                    leftIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_history_black_24dp, null));
                    Util.setIconColor(leftIcon, Color.BLACK);
                    leftIcon.setAlpha(.36f);
                } else {
                    leftIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_search_black_24dp, null));
                    Util.setIconColor(leftIcon, Color.BLUE);
                    leftIcon.setAlpha(.36f);
                }
            }
        });
        floatingSearchView.setOnFocusChangeListener(new FloatingSearchView.OnFocusChangeListener() {
            @Override
            public void onFocus() {
                // A copy is handed to the view so that the list the bar keeps stays separate from
                // itemHistorySuggestionArrayList. When there is no history, focusing leaves the
                // current suggestions in place.
                if (itemHistorySuggestionArrayList != null && itemHistorySuggestionArrayList.size() > 0)
                    floatingSearchView.swapSuggestions(new ArrayList<>(itemHistorySuggestionArrayList));
                Log.e("hhg", "onFocus()");
            }

            @Override
            public void onFocusCleared() {
                // Restores the last submitted query as the bar's title once focus leaves. Before
                // any search, mLastQuery is null and the title is left unchanged.
                if (mLastQuery != null) {
                    floatingSearchView.setSearchBarTitle(mLastQuery);
                }
                Log.e("hh", "onFocusCleared()");
            }
        });

        floatingSearchView.setOnMenuItemClickListener(new FloatingSearchView.OnMenuItemClickListener() {
            @Override
            public void onActionMenuItemSelected(MenuItem item) {
                // Starts the system speech recognizer in web-search mode, requesting Arabic when
                // Misaren.isAR is set and showing the search hint as the prompt. The recognized
                // text comes back in onActivityResult.
                if (item.getItemId() == R.id.action_voice) {
                    Intent speechrecognition = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                    speechrecognition.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
                    if (Misaren.isAR)
                        speechrecognition.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ar");
                    speechrecognition.putExtra(RecognizerIntent.EXTRA_PROMPT, getResources().getString(R.string.search_hint));
                    startActivityForResult(speechrecognition, VOICE_SEARCH_RESPONSE_CODE);
                }

            }
        });
    }

    /**
     * Skips a query already present by exact match, without moving it. Otherwise it appends the
     * query, drops the oldest entry when there are more than four, and writes the whole list back
     * as a JSON array. For example, history [a, b, c, d] with query e grows to five entries, then
     * index 0 is removed, leaving [b, c, d, e].
     */
    public void storeHistorySuggestion(String query) {
        for (ItemSearchSuggestion itemSearchSuggestion : itemHistorySuggestionArrayList) {
            if (itemSearchSuggestion.getBody().equals(query)) {
                return;
            }
        }
        itemHistorySuggestionArrayList.add(new ItemSearchSuggestion(query, true));
        if (itemHistorySuggestionArrayList.size() > 4)
            itemHistorySuggestionArrayList.remove(0);
        JSONArray objArray = new JSONArray();
        for (ItemSearchSuggestion itemSearchSuggestion : itemHistorySuggestionArrayList)
            objArray.put(itemSearchSuggestion.getBody());
        // apply writes the preference in the background. The in-memory list stays the source for
        // later focus events, and the stored text is only read again by setupSearchView.
        Misaren.GlobalPrefs.edit().putString("HistorySuggestion", objArray.toString()).apply();
    }

    /**
     * One receiver is registered under five actions. A single unregisterReceiver call in onPause
     * removes all of them, so replies are handled only while the activity is in the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("/api/Mobiles/TextSearch"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("/api/Mobiles/GetEndorsements"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("/api/Mobiles/GetTopTenHealthCareProvider"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("/api/Mobiles/GetTopTenHealthCareProviderloadMore"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("/api/Mobiles/TextSearchonSearchAction"));

    }

    /**
     * Dispatches every reply by its action. A non-empty JSON array either replaces the cards,
     * fills the suggestions, appends a page or fills the endorsement spinner. An empty or
     * non-array reply clears the cards for full and top-ten searches and hides the loader for
     * paging. In both cases the search bar's progress indicator stops first.
     */
    BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String resultData = intent.getStringExtra("result");
            Log.e("CHECKING RESPONSE", resultData);
            // Stopped for every reply, including endorsement and paging replies, since this
            // receiver cannot tell which request started the indicator.
            floatingSearchView.hideProgress();
            JSONArray jsonArray;
            try {
                // parse the response as a JSON array; any other reply, such as an error object,
                // counts as no array
                Object jsonTokener = new JSONTokener(resultData).nextValue();
                jsonArray = jsonTokener instanceof JSONArray ? (JSONArray) jsonTokener : null;
                if (jsonArray != null && jsonArray.length() > 0) {
                    // A top-ten reply and a full text search reply both replace the array. Setting
                    // resultSearchType to the action lets paging continue only for the top-ten
                    // list.
                    if (action.equals("/api/Mobiles/GetTopTenHealthCareProvider")) {
                        data = jsonArray;
                        updateCards(data, resultSearchType = action);
                    } else if (action.equals("/api/Mobiles/TextSearchonSearchAction")) {
                        data = jsonArray;
                        updateCards(data, resultSearchType = action);
                    } else if (action.equals("/api/Mobiles/TextSearch")) {
                        // Suggestions leave the cards, and so their paging, as they were.
                        itemSearchSuggestionArrayList = new ArrayList<>(jsonArray.length());
                        for (int pos = 0; pos < jsonArray.length(); pos++) {
                            JSONObject obj = jsonArray.getJSONObject(pos);
                            itemSearchSuggestionArrayList.add(pos, new ItemSearchSuggestion(obj.toString(), false));
                        }
                        floatingSearchView.swapSuggestions(itemSearchSuggestionArrayList);

                    } else if (action.equals("/api/Mobiles/GetTopTenHealthCareProviderloadMore")) {
                        // A page that comes after a search replaced the top-ten list only hides
                        // the loader.
                        addCards(resultSearchType.equals("/api/Mobiles/GetTopTenHealthCareProvider") ? jsonArray : null);

                    } else if (action.equals("/api/Mobiles/GetEndorsements")) {
                        // Rebuilt on each reply, so positions match the names list built just
                        // below. The spinner listener set in the advanced search sheet reads
                        // endIds.get(position) for the chosen endorsement.
                        endIds = new ArrayList<>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            try {
                                endIds.add(i, jsonArray.getJSONObject(i).getString("id"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        List<String> list = new ArrayList<>();
                        for (int pos = 0; pos < jsonArray.length(); pos++) {
                            try {
                                list.add(pos, jsonArray.getJSONObject(pos).getString("name"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        // The same platform dropdown layout serves both the closed spinner and its
                        // open list.
                        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(ScrollingActivity.this, android.R.layout.simple_spinner_dropdown_item, list);
                        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        end_spinner.setAdapter(dataAdapter);
                    }
                } else {
                    // For full and top-ten searches, an empty reply sets resultSearchType and
                    // shows the no-result view with no adapter. An empty page only hides the
                    // loader and keeps the cards already shown. Suggestions are cleared for every
                    // empty reply.
                    if (action.equals("/api/Mobiles/TextSearchonSearchAction") ||
                            action.equals("/api/Mobiles/GetTopTenHealthCareProvider"))
                        updateCards(null, resultSearchType = action);
                    else if (action.equals("/api/Mobiles/GetTopTenHealthCareProviderloadMore"))
                        data_loading.setVisibility(View.GONE);
                    floatingSearchView.clearSuggestions();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Builds a bottom sheet with one tappable row per specification. Tapping a row sets the
     * specialty label and id, closes the sheet and requests that specification's subspecialties in
     * the current language, with subspecialty_loading passed to the request. The subspecialty
     * button later reads PrefJsonSubSpecification and waits while that loader is visible.
     */
    public void getShowSpecialtyBottomList(final JSONArray dataArray, @Nullable Bundle savedInstanceState) throws JSONException {
        final BottomSheetDialog mBottomSheetDialog = new BottomSheetDialog(ScrollingActivity.this);
        View sheetView = getLayoutInflater().inflate(R.layout.botomsheetdialog_spinner_type, null);
        mBottomSheetDialog.setContentView(sheetView);
        LinearLayout layout = sheetView.findViewById(R.id.bd_container);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        // setMargins and setPadding take raw pixels, not density-independent units, so the gaps
        // shrink on denser screens.
        params.setMargins(20, 25, 20, 25);

        for (int i = 0; i < dataArray.length(); i++) {
            // optString gives an empty string for a missing key, so an entry without a name shows
            // a blank row and an entry without an id stores an empty id.
            final String name = dataArray.getJSONObject(i).optString("name");
            final String id = dataArray.getJSONObject(i).optString("id");
            TextView mTextView = new TextView(this);
            mTextView.setTag(i);
            mTextView.setText(name);
            mTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            mTextView.setBackgroundResource(R.drawable.rectangle);
            mTextView.setPadding(20, 25, 20, 25);
            mTextView.setGravity(Gravity.CENTER);
            mTextView.setOnClickListener(new View.OnClickListener() {
                                             @Override
                                             public void onClick(View v) {
                                                 Log.e("name", name + "dfg");
                                                 specialty.setText(name);
                                                 userSpecialtyId = id;
                                                 mBottomSheetDialog.dismiss();
                                                 LinkedHashMap<String, String> prms = new LinkedHashMap<>(2);
                                                 prms.put("?languageCode", Misaren.isAR ? "ar-SY" : "en-US");
                                                 prms.put("&specificationId", id);
                                                 new AsyncCallWebService(ScrollingActivity.this, WebServiceHandler.SERVER_DOMAIN,
                                                         "/api/Mobiles/GetSubSpecification", "POST", prms, subspecialty_loading).execute();
                                             }
                                         }
            );
            layout.addView(mTextView, params);
        }
        mBottomSheetDialog.show();
    }

    /**
     * Same sheet layout as the specialty picker. A tap here only sets the subspecialty label and
     * id and sends no further request.
     */
    private void getShowSubspecialtyBottomList(final JSONArray dataArray, Bundle savedInstanceState) throws JSONException {
        final BottomSheetDialog mBottomSheetDialog = new BottomSheetDialog(ScrollingActivity.this);
        View sheetView = getLayoutInflater().inflate(R.layout.botomsheetdialog_spinner_type, null);
        mBottomSheetDialog.setContentView(sheetView);
        LinearLayout layout = sheetView.findViewById(R.id.bd_container);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        params.setMargins(20, 25, 20, 25);

        for (int i = 0; i < dataArray.length(); i++) {
            final String name = dataArray.getJSONObject(i).optString("name");
            final String id = dataArray.getJSONObject(i).optString("id");
            final TextView mTextView = new TextView(this);
            mTextView.setTag(i);
            mTextView.setText(name);
            mTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            mTextView.setBackgroundResource(R.drawable.rectangle);
            mTextView.setPadding(20, 25, 20, 25);
            mTextView.setGravity(Gravity.CENTER);
            mTextView.setOnClickListener(new View.OnClickListener() {
                                             @Override
                                             public void onClick(View v) {
                                                 Log.e("name", name + "dfg");
                                                 subspecialty.setText(name);
                                                 userSubspecialtyId = id;
                                                 mBottomSheetDialog.dismiss();
                                             }
                                         }
            );
            layout.addView(mTextView, params);
        }
        mBottomSheetDialog.show();
    }

    /**
     * Tapping a country sets its label and id, then requests that country's cities with
     * city_loading passed to the request. The city button stays blocked by a wait snackbar until
     * that loader is hidden.
     */
    public void showCountriesBottomList(final JSONArray dataArray, @Nullable Bundle savedInstanceState) throws JSONException {
        final BottomSheetDialog mBottomSheetDialog = new BottomSheetDialog(ScrollingActivity.this);
        View sheetView = getLayoutInflater().inflate(R.layout.botomsheetdialog_spinner_type, null);
        mBottomSheetDialog.setContentView(sheetView);
        LinearLayout layout = sheetView.findViewById(R.id.bd_container);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        params.setMargins(20, 25, 20, 25);

        for (int i = 0; i < dataArray.length(); i++) {
            final String name = dataArray.getJSONObject(i).optString("name");
            String key = dataArray.getJSONObject(i).optString("key");
            final String id = dataArray.getJSONObject(i).optString("id");
            final TextView mTextView = new TextView(this);
            mTextView.setTag(i);
            mTextView.setText(name);
            mTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            mTextView.setBackgroundResource(R.drawable.rectangle);
            mTextView.setPadding(20, 25, 20, 25);
            mTextView.setGravity(Gravity.CENTER);
            mTextView.setOnClickListener(new View.OnClickListener() {
                                             @Override
                                             public void onClick(View v) {
                                                 Log.e("name", name + "dfg");
                                                 country.setText(name);
                                                 userCountryId = id;
                                                 mBottomSheetDialog.dismiss();
                                                 LinkedHashMap<String, String> prms = new LinkedHashMap<>(1);
                                                 prms.put("?countryId", id);
                                                 new AsyncCallWebService(ScrollingActivity.this, WebServiceHandler.SERVER_DOMAIN,
                                                         "/api/Mobiles/GetCitiesByCountry", "POST", prms, city_loading).execute();
                                             }
                                         }
            );
            layout.addView(mTextView, params);
        }
        mBottomSheetDialog.show();
    }

    /**
     * Leaf picker for cities: a tap sets the city label and id and closes the sheet.
     */
    public void showCitiesBottomList(final JSONArray dataArray, @Nullable Bundle savedInstanceState) throws JSONException {
        final BottomSheetDialog mBottomSheetDialog = new BottomSheetDialog(ScrollingActivity.this);
        View sheetView = getLayoutInflater().inflate(R.layout.botomsheetdialog_spinner_type, null);
        mBottomSheetDialog.setContentView(sheetView);
        LinearLayout layout = sheetView.findViewById(R.id.bd_container);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        params.setMargins(20, 25, 20, 25);

        for (int i = 0; i < dataArray.length(); i++) {
            final String name = dataArray.getJSONObject(i).optString("name");
            final String id = dataArray.getJSONObject(i).optString("id");
            final TextView mTextView = new TextView(this);
            mTextView.setTag(i);
            mTextView.setText(name);
            mTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            mTextView.setBackgroundResource(R.drawable.rectangle);
            mTextView.setPadding(20, 25, 20, 25);
            mTextView.setGravity(Gravity.CENTER);
            mTextView.setOnClickListener(new View.OnClickListener() {
                                             @Override
                                             public void onClick(View v) {
                                                 Log.e("name", name + "dfg");
                                                 city.setText(name);
                                                 userCityId = id;
                                                 mBottomSheetDialog.dismiss();
                                             }
                                         }
            );
            layout.addView(mTextView, params);
        }
        mBottomSheetDialog.show();
    }

    /**
     * Sets up in this order: layout and drawer toggle, drawer header with the user's photo and
     * name, the job switch for user type 0, the search bar, the toolbar, the advanced search
     * button and the list. Cards are not loaded here; onStart shows the cached list and broadcasts
     * fill the rest.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.drawer_search);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        CollapsingToolbarLayout toolBarLayout = findViewById(R.id.toolbar_layout);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);

        toggle.syncState();
        data_loading = findViewById(R.id.data_loading);
        // Shown until the first updateCards call hides it.
        data_loading.setVisibility(View.VISIBLE);
        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        View headerView = navigationView.getHeaderView(0);
        iv = headerView.findViewById(R.id.profile_pic);
        main_detail_nav = headerView.findViewById(R.id.main_detail);
        sub_detail_nav = headerView.findViewById(R.id.sub_detail);
        mUser = User.getInstance();

        // The photo is loaded only when the stored path is longer than four characters. For
        // example, "" or "null" (four characters) are skipped, and the placeholder image stays.
        if (mUser != null && mUser.getUserProfileImgUrl() != null
                && mUser.getUserProfileImgUrl().length() > 4) {
            MainActivity.setNavProfileImg(this, WebServiceHandler.SERVER_DOMAIN_ONLY + mUser.getUserProfileImgUrl(), null, iv);
        }
        if (mUser.getUserFirstName() != null && mUser.getUserLastName() != null) {

            main_detail_nav.setText(mUser.getUserFirstName() + " " + mUser.getUserLastName());
        }

        // Only users of type 0 get a working job-search switch, whose state is kept on the server.
        if (mUser.getUserType() == 0) {
            Switch lookingforjob_sw = (Switch) navigationView.getMenu().findItem(R.id.nav_looking_job).getActionView();
            // The stored value is restored before the change listener is attached, so restoring
            // it sends nothing.
            lookingforjob_sw.setChecked(mUser.isLookingForJob());
            lookingforjob_sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isLookingForJob) {
                    // When online, the new state is sent with PUT and written to the in-memory
                    // user right after the request starts, without waiting for the reply. When
                    // offline, a dialog appears that cannot be cancelled; its only button restarts
                    // MainActivity in a fresh task.
                    if (new NetworkConnection(getApplicationContext()).isConnectedToInternet()) {
                        LinkedHashMap prms = new LinkedHashMap<>();
                        prms.put("?userId", mUser.getUserID());
                        // The boolean goes into the query as the text "true" or "false".
                        prms.put("&isLookingForJob", "" + isLookingForJob);
                        new AsyncCallWebService(getApplicationContext(), WebServiceHandler.SERVER_DOMAIN, "/api/Mobiles/SetIsLookingForJob", "PUT", prms)
                                .execute();
                        mUser.setLookingForJob(isLookingForJob);
                    } else {
                        AlertDialog.Builder nointernet = new AlertDialog.Builder(ScrollingActivity.this);
                        nointernet.setTitle(R.string.con_err);
                        nointernet.setMessage(R.string.int_nt_av);
                        nointernet.setNeutralButton(R.string.retry, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(ScrollingActivity.this, MainActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);

                            }
                        });
                        nointernet.setCancelable(false);
                        nointernet.show();
                    }
                }
            });
            Log.e("switch", lookingforjob_sw.isChecked() + "");

        }
        MainActivity.configUserMenu(navigationView, mUser);

        try {
            setupSearchView(drawer);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Both toolbar titles are made transparent and the navigation icon is removed, leaving the
        // floating search bar as the visible header control.
        toolBarLayout.setExpandedTitleColor(Color.TRANSPARENT);
        toolBarLayout.setCollapsedTitleTextColor(Color.TRANSPARENT);
        toolbar.getNavigationIcon();
        AppBarLayout appBar = findViewById(R.id.app_bar);
        toolbar.setNavigationIcon(null);

        // Opens the advanced search sheet. Every tap builds a fresh sheet and fresh listeners, so
        // nothing chosen in an earlier sheet carries over apart from endIdSelected and the
        // endorsement list.
        fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                userCityId = null;
                userCountryId = null;
                userSpecialtyId = null;
                userSubspecialtyId = null;
                final BottomSheetDialog mBottomSheetDialog = new BottomSheetDialog(ScrollingActivity.this);
                View sheetView = getLayoutInflater().inflate(R.layout.botomsheetdialog, null);
                mBottomSheetDialog.setContentView(sheetView);

                // *-----find View -------*//
                final Button looking_for = sheetView.findViewById(R.id.button);
                final Button search = sheetView.findViewById(R.id.search);
                specialty = sheetView.findViewById(R.id.specialty);
                final AVLoadingIndicatorView specialty_loading = sheetView.findViewById(R.id.specialty_loading);
                subspecialty = sheetView.findViewById(R.id.subspecialty);
                subspecialty_loading = sheetView.findViewById(R.id.subspecialty_loading);
                country = sheetView.findViewById(R.id.country);
                city = sheetView.findViewById(R.id.city);
                city_loading = sheetView.findViewById(R.id.city_loading);
                nearbycb = sheetView.findViewById(R.id.nearbycb);
                // Type -2 is the value log_out sets, and for it the nearby checkbox starts hidden.
                if (User.getInstance().getUserType() == -2)
                    nearbycb.setVisibility(View.GONE);
                job_seekerscb=sheetView.findViewById(R.id.job_seekerscb);
                final CheckBox malecb = sheetView.findViewById(R.id.malecb);
                final CheckBox femalecb = sheetView.findViewById(R.id.femalecb);
                sheetView.findViewById(R.id.content_looking_for1);
                final TextView main_ttl = sheetView.findViewById(R.id.textView11);
                CalligraphyUtils.applyFontToTextView(ScrollingActivity.this, main_ttl, Misaren.isAR ? "fonts/kufi_bold.ttf" : "fonts/raleway_bold.ttf");
                final TextView desc_search2 = sheetView.findViewById(R.id.you_have_a__);
                final TextView desc_search = sheetView.findViewById(R.id.textView12);
                end_spinner = sheetView.findViewById(R.id.end_spinner);
                final RatingBar rating_bar = sheetView.findViewById(R.id.rating_bar);
                final AVLoadingIndicatorView end_loading = sheetView.findViewById(R.id.end_loading);

                // *------inIt -------*//
                CalligraphyUtils.applyFontToTextView(ScrollingActivity.this, desc_search,
                        Misaren.isAR ? "fonts/kufi_bold.ttf" : "fonts/raleway_bold.ttf");
                CalligraphyUtils.applyFontToTextView(ScrollingActivity.this, desc_search2,
                        Misaren.isAR ? "fonts/kufi_bold.ttf" : "fonts/raleway_bold.ttf");
                CalligraphyUtils.applyFontToTextView(ScrollingActivity.this, sheetView.findViewById(R.id.search),
                        Misaren.isAR ? "fonts/kufi_bold.ttf" : "fonts/raleway_regular.ttf");
                // The sheet's pickers are wired only when the account-type list is cached. Its
                // first entry is the default: its name labels the type button, its specification
                // and subspecification names label the specialty buttons, and its id becomes the
                // account id. Without the cache, a dialog that cannot be cancelled offers only a
                // restart of FullscreenActivity.
                final String PrefJsonAccountType = Misaren.GlobalPrefs.getString("PrefJsonAccountType", null);
                if (PrefJsonAccountType != null) {
                    JSONArray jsonArray;
                    try {
                        jsonArray = (JSONArray) new JSONTokener(PrefJsonAccountType).nextValue();
                        looking_for.setText(jsonArray.getJSONObject(0).optString("name"));
                        // One-element arrays let the nested click listeners replace these values
                        // while the captured variables stay final. A type chosen later updates the
                        // defaults that the specialty and type buttons restore.
                        final String[] defualtSpecficationName = {jsonArray.getJSONObject(0).optString("specficationName")};
                        specialty.setText(defualtSpecficationName[0]);
                        final String[] defaultSubSpecificationName = {jsonArray.getJSONObject(0).optString("subSpecificationName")};
                        subspecialty.setText(defaultSubSpecificationName[0]);
                        final String[] userAccountID = {jsonArray.getJSONObject(0).optString("id")};
                        job_seekerscb.setVisibility(View.GONE);
                        nearbycb.setVisibility(View.VISIBLE);
                        List<String> ids = new ArrayList<>();
                        for (int pos = 0; pos < jsonArray.length(); pos++) {
                            try {
                                ids.add(pos, jsonArray.getJSONObject(pos).optString("id"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        List<String> list = new ArrayList<>();
                        for (int pos = 0; pos < jsonArray.length(); pos++) {
                            try {
                                list.add(pos, jsonArray.getJSONObject(pos).optString("name"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // The child at index 0 is the spinner's visible selected view, restyled
                        // black at 14. The chosen position is then mapped to an id through endIds,
                        // which the GetEndorsements reply fills.
                        end_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                ((TextView) parent.getChildAt(0)).setTextColor(getResources().getColor(R.color.black));
                                ((TextView) parent.getChildAt(0)).setTextSize(14f);
                                endIdSelected = endIds.get(position);
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {
                            }
                        });


                        // The same language and account-type parameters go to both requests,
                        // loading the endorsements and specifications for the default type. Each
                        // request receives its own loader.
                        LinkedHashMap<String, String> prms = new LinkedHashMap<>(2);
                        prms.put("?languageCode", Misaren.isAR ? "ar-SY" : "en-US");
                        prms.put("&accountTypeId", userAccountID[0]);
                        new AsyncCallWebService(ScrollingActivity.this, WebServiceHandler.SERVER_DOMAIN,
                                "/api/Mobiles/GetEndorsements", "GET", prms, end_loading).execute();
                        new AsyncCallWebService(ScrollingActivity.this, WebServiceHandler.SERVER_DOMAIN,
                                "/api/Mobiles/GetSpecification", "POST", prms, specialty_loading).execute();
                        specialty.setOnClickListener(new View.OnClickListener() {
                                                         @Override
                                                         public void onClick(View v) {
                                                             // Opening the specialty picker first puts the
                                                             // subspecialty label back to the account-type
                                                             // default and drops the chosen subspecialty.
                                                             subspecialty.setText(defaultSubSpecificationName[0]);
                                                             userSubspecialtyId = null;
                                                             // The picker opens only when a specification list is
                                                             // cached and its loader is hidden. Otherwise a short
                                                             // snackbar asks the user to wait.
                                                             String PrefJsonSpecification = Misaren.GlobalPrefs.getString("PrefJsonSpecification", null);
                                                             if (PrefJsonSpecification != null && !(specialty_loading.getVisibility() == View.VISIBLE)) {
                                                                 JSONArray jsonArray;
                                                                 try {
                                                                     jsonArray = (JSONArray) new JSONTokener(PrefJsonSpecification).nextValue();
                                                                     getShowSpecialtyBottomList(jsonArray, savedInstanceState);
                                                                 } catch (JSONException e) {
                                                                     e.printStackTrace();
                                                                 }
                                                             } else
                                                                 Snackbar.make(v, R.string.wait_second, Snackbar.LENGTH_SHORT).show();

                                                         }
                                                     }
                        );
                        subspecialty.setOnClickListener(new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View v) {
                                                                String PrefJsonSubSpecification = Misaren.GlobalPrefs.getString("PrefJsonSubSpecification", null);
                                                                if (PrefJsonSubSpecification != null && !(subspecialty_loading.getVisibility() == View.VISIBLE)) {
                                                                    JSONArray jsonArray;
                                                                    try {
                                                                        jsonArray = (JSONArray) new JSONTokener(PrefJsonSubSpecification).nextValue();
                                                                        getShowSubspecialtyBottomList(jsonArray, savedInstanceState);
                                                                    } catch (JSONException e) {
                                                                        e.printStackTrace();
                                                                    }
                                                                } else
                                                                    Snackbar.make(v, R.string.wait_second, Snackbar.LENGTH_SHORT).show();

                                                            }
                                                        }
                        );
                        // Choosing a country again clears the city label and id and shows the city
                        // hint. A city from the previous country is therefore never sent.
                        country.setOnClickListener(new View.OnClickListener() {
                                                       @Override
                                                       public void onClick(View v) {
                                                           city.setText(null);
                                                           city.setHint(getString(R.string.city));
                                                           userCityId = null;
                                                           String PrefJsonCountries = Misaren.GlobalPrefs.getString("PrefJsonCountries", null);
                                                           if (PrefJsonCountries != null) {
                                                               JSONArray jsonArray;
                                                               try {
                                                                   jsonArray = (JSONArray) new JSONTokener(PrefJsonCountries).nextValue();
                                                                   showCountriesBottomList(jsonArray, savedInstanceState);
                                                               } catch (JSONException e) {
                                                                   e.printStackTrace();
                                                               }
                                                           } else {
                                                               AlertDialog.Builder nointernet = new AlertDialog.Builder(ScrollingActivity.this);
                                                               nointernet.setTitle(R.string.con_err);
                                                               nointernet.setMessage(R.string.int_nt_av);
                                                               nointernet.setNeutralButton(R.string.retry, new DialogInterface.OnClickListener() {
                                                                   @Override
                                                                   public void onClick(DialogInterface dialog, int which) {
                                                                       Intent intent = new Intent(ScrollingActivity.this, FullscreenActivity.class);
                                                                       intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                                       startActivity(intent);

                                                                   }
                                                               });
                                                               nointernet.setCancelable(false);
                                                               nointernet.show();
                                                           }

                                                       }
                                                   }
                        );
                        city.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        // No city list is available until a country is
                                                        // picked; while the country button still shows its
                                                        // R.string.country label, a tap does nothing.
                                                        if (country.getText().toString().equals(getString(R.string.country)))
                                                            return;
                                                        String PrefJsonCitiesByCountry = Misaren.GlobalPrefs.getString("PrefJsonCitiesByCountry", null);
                                                        // Cities come from the cached
                                                        // PrefJsonCitiesByCountry text, and the picker waits
                                                        // while city_loading is visible so that a list for
                                                        // the previous country is not shown.
                                                        if (PrefJsonCitiesByCountry != null && !(city_loading.getVisibility() == View.VISIBLE)) {
                                                            JSONArray jsonArray;
                                                            try {
                                                                jsonArray = (JSONArray) new JSONTokener(PrefJsonCitiesByCountry).nextValue();
                                                                showCitiesBottomList(jsonArray, savedInstanceState);
                                                            } catch (JSONException e) {
                                                                e.printStackTrace();
                                                            }
                                                        } else
                                                            Snackbar.make(v, R.string.wait_second, Snackbar.LENGTH_SHORT).show();

                                                    }
                                                }
                        );

                        looking_for.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                // Reopening the type picker restores the current type's defaults,
                                // drops the chosen specialty and subspecialty, and clears the
                                // rating. The list is re-parsed from the PrefJsonAccountType text
                                // read when this sheet opened, not read again.
                                specialty.setText(defualtSpecficationName[0]);
                                subspecialty.setText(defaultSubSpecificationName[0]);
                                userSpecialtyId = null;
                                userSubspecialtyId = null;
                                rating_bar.setRating(0f);
                                final BottomSheetDialog mBottomSheetDialog = new BottomSheetDialog(ScrollingActivity.this);
                                View sheetView = getLayoutInflater().inflate(R.layout.botomsheetdialog_spinner_type, null);
                                mBottomSheetDialog.setContentView(sheetView);
                                LinearLayout layout = sheetView.findViewById(R.id.bd_container);
                                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                                params.gravity = Gravity.CENTER;
                                params.setMargins(20, 25, 20, 25);
                                try {
                                    // Rows are parsed from the sheet-opening snapshot of
                                    // PrefJsonAccountType, so every type offered here is the same
                                    // as in the default chosen above.
                                    JSONArray dataArray = (JSONArray) new JSONTokener(PrefJsonAccountType).nextValue();
                                    for (int i = 0; i < dataArray.length(); i++) {
                                        final String name = dataArray.getJSONObject(i).optString("name");
                                        final String specialtytxt = dataArray.getJSONObject(i).optString("specficationName");
                                        final String subspecialtytxt = dataArray.getJSONObject(i).optString("subSpecificationName");
                                        final String id = dataArray.getJSONObject(i).optString("id");
                                        Log.e("subspecialtytxt", subspecialtytxt);
                                        TextView mTextView = new TextView(ScrollingActivity.this);
                                        mTextView.setTag(i);
                                        mTextView.setText(name);
                                        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                                        mTextView.setBackgroundResource(R.drawable.rectangle);
                                        mTextView.setPadding(20, 25, 20, 25);
                                        mTextView.setGravity(Gravity.CENTER);
                                        final int finalI = i;
                                        mTextView.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                // A chosen type becomes the new default for the
                                                // specialty labels, the account id and the restore
                                                // values used when the pickers reopen.
                                                defualtSpecficationName[0] = specialtytxt;
                                                specialty.setText(defualtSpecficationName[0]);
                                                defaultSubSpecificationName[0] = subspecialtytxt;
                                                subspecialty.setText(defaultSubSpecificationName[0]);
                                                looking_for.setText(name);
                                                userAccountID[0] = id;
                                                mBottomSheetDialog.dismiss();
                                                // The first type in the list shows the nearby
                                                // checkbox (except for type -2) and fades in the
                                                // first description over 1000 ms. Any other type
                                                // shows the job-seekers checkbox and fades in the
                                                // second description. Endorsements and
                                                // specifications are then reloaded for the chosen
                                                // type.
                                                if (finalI == 0) {
                                                    if (User.getInstance().getUserType() == -2)
                                                        nearbycb.setVisibility(View.GONE);
                                                    else nearbycb.setVisibility(View.VISIBLE);
                                                    job_seekerscb.setVisibility(View.GONE);
                                                    desc_search.setAlpha(0.0f);
                                                    desc_search.setVisibility(View.VISIBLE);
                                                    desc_search.animate().alpha(1.0f).setDuration(1000).start();
                                                    desc_search2.setVisibility(View.GONE);
                                                } else {
                                                    job_seekerscb.setVisibility(View.VISIBLE);
                                                    nearbycb.setVisibility(View.GONE);
                                                    desc_search2.setAlpha(0.0f);
                                                    desc_search2.setVisibility(View.VISIBLE);
                                                    desc_search2.animate().alpha(1.0f).setDuration(1000).start();
                                                    desc_search.setVisibility(View.GONE);
                                                }
                                                LinkedHashMap<String, String> prms = new LinkedHashMap<>(2);
                                                prms.put("?languageCode", Misaren.isAR ? "ar-SY" : "en-US");
                                                prms.put("&accountTypeId", id);
                                                new AsyncCallWebService(ScrollingActivity.this, WebServiceHandler.SERVER_DOMAIN,
                                                        "/api/Mobiles/GetEndorsements", "GET", prms, end_loading).execute();
                                                new AsyncCallWebService(ScrollingActivity.this, WebServiceHandler.SERVER_DOMAIN,
                                                        "/api/Mobiles/GetSpecification", "POST", prms, specialty_loading).execute();

                                            }
                                        });
                                        layout.addView(mTextView, params);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                mBottomSheetDialog.show();
                            }
                        });


                        nearbycb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            }
                        });


                        // Builds the advanced search body from the current choices. Gender is 0
                        // when only male is checked, 1 when only female is, and left out when both
                        // or neither are checked, since putting null removes the key. For example,
                        // male alone with only a country picked gives a body holding gender 0,
                        // accountId and countryId.
                        search.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                JSONObject mJson = new JSONObject();
                                try {
                                    if (malecb.isChecked() && !femalecb.isChecked()) {
                                        mJson.put("gender", 0);
                                    } else if (!malecb.isChecked() && femalecb.isChecked()) {
                                        mJson.put("gender", 1);
                                    } else {
                                        mJson.put("gender", null);
                                    }
                                    mJson.put("accountId", userAccountID[0]);
                                    mJson.put("cityId", userCityId);
                                    mJson.put("countryId", userCountryId);
                                    mJson.put("specificationId", userSpecialtyId);
                                    mJson.put("subSpecificationId", userSubspecialtyId);
                                    mJson.put("latitude", null);
                                    mJson.put("longitude", null);
                                    // isLookingForJob is sent only as true; an unchecked box
                                    // leaves the key out.
                                    if(job_seekerscb.isChecked())
                                    mJson.put("isLookingForJob", job_seekerscb.isChecked());

                                    // The rating is cut to whole stars and sent as text with the
                                    // chosen endorsement id. For example, a rating of 3.5 sends
                                    // "3". A zero rating leaves both keys out.
                                    if (rating_bar.getRating() > 0) {
                                        mJson.put("endorsementId", endIdSelected);
                                        mJson.put("endorsementRating", String.valueOf((int) rating_bar.getRating()));
                                    }

                                    Log.d("BODY_PRM_ADV_SEARCH", mJson.toString());

                                    // The paging values and person id go in the query string, with
                                    // "?" on the first key, while the filters travel as the JSON
                                    // body.
                                    LinkedHashMap<String, String> prme = new LinkedHashMap<>();
                                    prme.put("?pageNumber", "0");
                                    prme.put("&pageSize", "60");
                                    prme.put("&personId", User.getInstance().getUserID());

                                    new AsyncCallWebService(ScrollingActivity.this, WebServiceHandler.SERVER_DOMAIN,
                                            "/api/Mobiles/AdvancedSearch", "POST", prme, mJson).execute("onSearchAction");
                                    // The search bar's progress indicator stays on until the
                                    // receiver's next reply of any kind hides it.
                                    floatingSearchView.showProgress();
                                    mBottomSheetDialog.dismiss();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    AlertDialog.Builder nointernet = new AlertDialog.Builder(ScrollingActivity.this);
                    nointernet.setTitle(R.string.con_err);
                    nointernet.setMessage(R.string.int_nt_av);
                    nointernet.setNeutralButton(R.string.retry, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(ScrollingActivity.this, FullscreenActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);

                        }
                    });
                    nointernet.setCancelable(false);
                    nointernet.show();
                }
                mBottomSheetDialog.show();
            }
        });
        // The list gets its adapter later, from updateCards. Until then it shows nothing.
        recyclerView = findViewById(R.id.my_recycler_view_search_activity);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // A tap opens ProfileActivity with the tapped card's JSON text as CardInfo and clears the
        // search text. If that lookup throws, the profile screen still opens, only without the
        // extra.
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(this, recyclerView, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onClick(View view, int position) {
                Intent intent = new Intent(ScrollingActivity.this, ProfileActivity.class);

                try {
                    intent.putExtra("CardInfo", data.getJSONObject(position).toString());
                    floatingSearchView.setSearchText(null);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                startActivity(intent);
            }

            @Override
            public void onLongClick(View view, int position) {
            }
        }));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removes all five filters registered in onResume at once.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == VOICE_SEARCH_RESPONSE_CODE && resultCode == RESULT_OK) {
            // Here data is the result intent, not the cards array. The first match is the
            // recognizer's best guess; it is written into the bar and focused.
            ArrayList<String> textMatchList = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            Log.e("speech", textMatchList.toString());
            floatingSearchView.setSearchText(textMatchList.get(0));
            floatingSearchView.setSearchFocused(true);
        }
    }

    /**
     * Returning true marks the tapped item as selected and closes the drawer at the end. The
     * job-search item returns false before the close, since its switch handles taps in its action
     * view and the drawer stays open.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        // The bordered button of the current language is shown, together with the borderless
        // button of the other. Tapping either button for a language swaps them the same way, saves
        // the choice and applies the locale.
        if (id == R.id.nav_lang) {
            final BottomSheetDialog mBottomSheetDialog = new BottomSheetDialog(ScrollingActivity.this);
            View sheetView = getLayoutInflater().inflate(R.layout.botomsheetdialog_lang, null);
            mBottomSheetDialog.setContentView(sheetView);
            final Button lng_ar = sheetView.findViewById(R.id.btn_ar_lng);
            final Button lng_ar_borderless = sheetView.findViewById(R.id.btn_ar_lng_borderless);
            final Button lng_en = sheetView.findViewById(R.id.btn_en_lng);
            final Button lng_en_borderless = sheetView.findViewById(R.id.btn_en_lng_borderless);
            // The language choice is saved under isAR in the "HNT" preferences file and also in
            // the static Misaren.isAR. Fonts, voice search and the languageCode parameter
            // all read that flag.
            final SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences(CustomAdapter.ACCOUNT_PREFS_NAME, Context.MODE_MULTI_PROCESS).edit();
            if (Misaren.isAR) {
                lng_ar.setVisibility(View.VISIBLE);
                lng_en.setVisibility(View.GONE);
                lng_ar_borderless.setVisibility(View.GONE);
                lng_en_borderless.setVisibility(View.VISIBLE);
            } else {
                lng_en.setVisibility(View.VISIBLE);
                lng_ar.setVisibility(View.GONE);
                lng_en_borderless.setVisibility(View.GONE);
                lng_ar_borderless.setVisibility(View.VISIBLE);
            }
            lng_ar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    lng_ar.setVisibility(View.VISIBLE);
                    lng_en.setVisibility(View.GONE);
                    lng_ar_borderless.setVisibility(View.GONE);
                    lng_en_borderless.setVisibility(View.VISIBLE);
                    editor.putBoolean("isAR", true);
                    editor.apply();
                    Misaren.isAR = true;
                    Locale.setLocale("ar", ScrollingActivity.this);
                }
            });

            lng_en.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    lng_en.setVisibility(View.VISIBLE);
                    lng_ar.setVisibility(View.GONE);
                    lng_en_borderless.setVisibility(View.GONE);
                    lng_ar_borderless.setVisibility(View.VISIBLE);
                    editor.putBoolean("isAR", false);
                    editor.apply();
                    Misaren.isAR = false;

                    Locale.setLocale("en", ScrollingActivity.this);
                }
            });
            lng_ar_borderless.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    lng_ar.setVisibility(View.VISIBLE);
                    lng_en.setVisibility(View.GONE);
                    lng_ar_borderless.setVisibility(View.GONE);
                    lng_en_borderless.setVisibility(View.VISIBLE);
                    editor.putBoolean("isAR", true);
                    editor.apply();
                    Misaren.isAR = true;

                    Locale.setLocale("ar", ScrollingActivity.this);
                }
            });

            lng_en_borderless.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    lng_en.setVisibility(View.VISIBLE);
                    lng_ar.setVisibility(View.GONE);
                    lng_en_borderless.setVisibility(View.GONE);
                    lng_ar_borderless.setVisibility(View.VISIBLE);
                    editor.putBoolean("isAR", false);
                    editor.apply();
                    Misaren.isAR = false;

                    Locale.setLocale("en", ScrollingActivity.this);
                }
            });
            mBottomSheetDialog.show();
            // Once the sheet closes, the search item is checked again, so the drawer does not stay
            // on the language item.
            mBottomSheetDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    navigationView.setCheckedItem(R.id.nav_search);
                }
            });
        } else if (id == R.id.nav_invite) {
            inviteFriend();

        } else if (id == R.id.nav_bookmarks) {
            // Bookmarks finishes this screen, while profile, edit profile and the web pages keep
            // it on the back stack.
            startActivity(new Intent(this, BookmarksActivity.class));
            finish();
        } else if (id == R.id.nav_profile) {
            startActivity(new Intent(this, ProfileActivity.class));
        } else if (id == R.id.nav_looking_job) {
            return false;
        } else if (id == R.id.nav_edit_profile) {
            Intent intent = new Intent(this, RegSteps.class);
            // A pos of -1 is passed to RegSteps when it is opened for editing an existing profile.
            intent.putExtra("pos", -1);
            startActivity(intent);
        } else if (id == R.id.nav_home) {
            finish();
        } else if (id == R.id.nav_about) {
            // About, change password and terms open as pages on the server domain in whatever app
            // handles ACTION_VIEW for them.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(WebServiceHandler.SERVER_DOMAIN_ONLY + "/Home/About")));
        } else if (id == R.id.nav_chng_pwrd) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(WebServiceHandler.SERVER_DOMAIN_ONLY + "/Account/RequestChangePassword")));
        } else if (id == R.id.main_privacy) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(WebServiceHandler.SERVER_DOMAIN_ONLY + "/Home/Terms")));
        } else if (id == R.id.log_out) {
            Misaren.GlobalPrefs.edit().remove("isUserSigned").apply();
            Misaren.GlobalPrefs.edit().remove("UserObj").apply();
            User.getInstance().setUserType(-2);
            Intent intent = new Intent(this, FullscreenActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);

        }
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Opens the system chooser to share the invite text as plain text.
     */
    public void inviteFriend() {
        String msg = getString(R.string.invite_msg);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, msg);
        startActivity(Intent.createChooser(intent, getResources().getString(R.string.invite_friend_by)));
    }

    /**
     * Any denied result ends here without calling. An interrupted request yields an empty array,
     * which passes the loop, and the CALL_PHONE check then decides. On success, the intent saved
     * by the last call icon tap is started.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                return;
            }
        }
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        startActivity(intent);
    }


    /**
     * Binds each JSON object of the shared array to a card, animates every bind and, for the
     * top-ten list, requests the next page when the last card is bound. The array is the
     * activity's data array, so appended items show up after addCards notifies.
     */
    static class CustomAdapter extends RecyclerView.Adapter<CustomAdapter.MyViewHolder> {
        private final ScrollingActivity activity;
        private JSONArray dataSet;
        private int lastPosition = -1;
        Context context;
        AVLoadingIndicatorView data_loading;
        /**
         * Number of the last page requested. The pre-increment sends 1 for the first extra page,
         * then 2, and so on. A new adapter from updateCards starts again at 0.
         */
        int loadingCounter = 0;
        /**
         * Name of the preferences file that onNavigationItemSelected also uses to store the
         * language flag.
         */
        public static final String ACCOUNT_PREFS_NAME = "HNT";
        /**
         * Favorites parsed once, when the adapter is built, from PrefJsonFavCards. Stars reflect
         * the favorites as they were at that moment.
         */
        private JSONArray favNames;

        static class MyViewHolder extends RecyclerView.ViewHolder {

            TextView name, main_major, sub_major, county_city, phone;
            LikeButton starButton;
            CircularImageView userPhoto;
            final ImageView Call_phone_ic;
            String id;

            /**
             * The star only shows favorite state: it is disabled here and hidden for type -2
             * users. Name and main specialty get the bold font of the current language.
             */
            MyViewHolder(View v, Context context) {
                super(v);
                name = v.findViewById(R.id.name);
                main_major = v.findViewById(R.id.main_major);
                sub_major = v.findViewById(R.id.sub_major);
                county_city = v.findViewById(R.id.county_city);
                phone = v.findViewById(R.id.phone);
                starButton = v.findViewById(R.id.star_button);
                userPhoto = v.findViewById(R.id.userPhoto);
                Call_phone_ic = v.findViewById(R.id.imageView2);
                starButton.setEnabled(false);
                if (User.getInstance().getUserType() == -2) {
                    starButton.setVisibility(View.GONE);
                }
                CalligraphyUtils.applyFontToTextView(context, name, Misaren.isAR ? "fonts/kufi_bold.ttf" : "fonts/raleway_bold.ttf");
                CalligraphyUtils.applyFontToTextView(context, main_major, Misaren.isAR ? "fonts/kufi_bold.ttf" : "fonts/raleway_bold.ttf");
            }
        }

        CustomAdapter(JSONArray data, Context context, ScrollingActivity activity, AVLoadingIndicatorView dataloading) {
            this.data_loading = dataloading;
            this.dataSet = data;
            this.context = context;
            this.activity = activity;
            try {
                // The "[]" default gives an empty array when nothing is stored, so no star is lit.
                favNames = new JSONArray(Misaren.GlobalPrefs.getString("PrefJsonFavCards", "[]"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.card_view_layout, parent, false);

            return new MyViewHolder(view, context);
        }

        @Override
        public void onViewDetachedFromWindow(MyViewHolder holder) {
            super.onViewDetachedFromWindow(holder);
            holder.itemView.clearAnimation();
        }

        @Override
        public void onBindViewHolder(final MyViewHolder holder, final int listPosition) {
            TextView name = holder.name;
            TextView main_major = holder.main_major;
            TextView sub_major = holder.sub_major;
            TextView county_city = holder.county_city;
            final TextView phone = holder.phone;
            LikeButton starButton = holder.starButton;
            ImageView Call_phone_ic = holder.Call_phone_ic;
            CircularImageView userPhoto = holder.userPhoto;

            Call_phone_ic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The number is read from the card's phone text, not from the JSON. The intent
                    // is stored in the static field before the permission check, so
                    // onRequestPermissionsResult can start it after a grant.
                    String telephone = "tel:" + phone.getText().toString();
                    Log.e("tel", telephone);
                    intent = new Intent(Intent.ACTION_CALL);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setData(Uri.parse(telephone));
                    if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CALL_PHONE}, CALL_PHONE_PREMISSION_CODE);
                        return;
                    }
                    context.startActivity(intent);
                }
            });
            try {
                // The photo URL is the server domain followed by the stored path, with a
                // placeholder shown while it loads. getString throws for a missing key, and then
                // the fields after the failing one keep whatever text the recycled view held.
                Picasso.with(context)
                        .load(WebServiceHandler.SERVER_DOMAIN_ONLY + dataSet.getJSONObject(listPosition).getString("photo"))
                        .placeholder(R.drawable.profile_placeholder)
                        .into(userPhoto);
                name.setText(dataSet.getJSONObject(listPosition).getString("inTouchPointName"));
                main_major.setText(dataSet.getJSONObject(listPosition).getString("specification"));
                sub_major.setText(dataSet.getJSONObject(listPosition).getString("subSpecification"));
                // Shown as country, a hyphen, then city, for example "A-B".
                county_city.setText(dataSet.getJSONObject(listPosition).getString("country") + "-" + dataSet.getJSONObject(listPosition).getString("city"));
                phone.setText(dataSet.getJSONObject(listPosition).getString("mobile"));
                // An empty specification marks a plain user card, which gets generic labels
                // instead.
                if (main_major.getText().length() == 0) {
                    main_major.setText(R.string.User);
                    sub_major.setText(R.string.user_sub_spe);
                }
                // Looks for the quoted name in the favorites text. For example, a name Ali
                // searches for "\"Ali\"", so Alia does not match but any entry equal to Ali does.
                // An empty name never lights the star.
                if (favNames != null)
                    starButton.setLiked(name.getText().length() > 0 && favNames.toString().contains(JSONObject.quote(name.getText().toString())));

            } catch (JSONException e) {
                e.printStackTrace();
            }
            Log.e("on bind pos", "" + holder.getAdapterPosition());

            // Each bound card starts one screen height below, shifted sideways by width / 1.2,
            // rotated and transparent. Even positions come in from the left at 50 degrees and odd
            // ones from the right at -50. It then settles over 500 ms with a decelerating curve
            // after a 10 ms delay.
            holder.itemView.setTranslationY(MainActivity.height);
            holder.itemView.setPivotX(MainActivity.width / 2);
            holder.itemView.setPivotY(MainActivity.height / 2);
            holder.itemView.setAlpha(0f);
            if (holder.getAdapterPosition() % 2 == 0) {
                holder.itemView.setTranslationX(-(MainActivity.width / 1.2f));
                holder.itemView.setRotation(50f);
            } else {
                holder.itemView.setTranslationX(MainActivity.width / 1.2f);
                holder.itemView.setRotation(-50f);

            }
            holder.itemView.animate().rotation(0f)
                    .translationX(0f)
                    .translationY(0)
                    .setDuration(500)
                    .alpha(1.0f)
                    .setInterpolator(new DecelerateInterpolator())
                    .setStartDelay(10)
                    .start();

            // load the next page once the last item of the top-ten list is bound
            if ((resultSearchType.equals("/api/Mobiles/GetTopTenHealthCareProvider")) && (getItemCount() - 1 - holder.getAdapterPosition()) < 1) {
                // The check above holds only for the last row. With 10 cards, position 9 gives 10
                // - 1 - 9 = 0, which is below 1. Paging runs only while the static
                // resultSearchType is the top-ten action, so after a text search no more pages are
                // requested.
                data_loading.setVisibility(View.VISIBLE);
                // The next page is asked for by the user's id and the pre-incremented counter.
                // Executed with "loadMore", the reply is handled under the
                // GetTopTenHealthCareProviderloadMore action, which appends it through addCards.
                LinkedHashMap<String, String> prms = new LinkedHashMap<>();
                prms.put("?id", User.getInstance().getUserID());
                prms.put("&pageNumber", "" + ++loadingCounter);
                new AsyncCallWebService(context, WebServiceHandler.SERVER_DOMAIN, "/api/Mobiles/GetTopTenHealthCareProvider", "POST", prms).execute("loadMore");
            }
        }

        @Override
        public int getItemCount() {
            // Counts the live length of the shared array, so pages appended by addCards are
            // included once notified.
            return dataSet.length();
        }
    }

    /**
     * Writes the favorites array to PrefJsonFavCards off the main thread. The whole stored text is
     * replaced, and a CustomAdapter reads it the next time one is built.
     */
    public static class AsyncSave extends AsyncTask<Void, Void, Boolean> {
        JSONArray favNamesList;

        AsyncSave(JSONArray favNamesList) {
            this.favNamesList = favNamesList;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            Misaren.GlobalPrefs.edit().putString("PrefJsonFavCards", favNamesList.toString()).apply();
            return null;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {

        }
    }

}
