/*
 * Shows a scrolling list of question cards inside QandAActivity and drives the search bar, tag
 * filter and useful and emphasis votes around it. Web calls go out through AsyncCallWebService,
 * and their replies come back as local broadcasts named after the endpoint. mMessageReceiver turns
 * each reply into a new card list, a set of search suggestions, or an in-place edit of one card's
 * vote fields. The fragment and its CustomAdapter share one JSONArray of questions, plus the
 * static savedListPos (the card whose vote is pending) and nameForTopTag (the label on the tag
 * banner). The receiver is registered only between onResume and onPause, and onCreateView must set
 * QandAActivity.floating_search_view before setupSearchView wires it.
 */
package net.misaren.Dev.mhdjazmatiATgmail.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.CardView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.arlib.floatingsearchview.FloatingSearchView;
import com.arlib.floatingsearchview.suggestions.SearchSuggestionsAdapter;
import com.arlib.floatingsearchview.suggestions.model.SearchSuggestion;
import com.arlib.floatingsearchview.util.Util;
import com.mikhaellopez.circularimageview.CircularImageView;
import com.squareup.picasso.Picasso;
import com.wang.avi.AVLoadingIndicatorView;

import io.github.mthli.knife.KnifeText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;

import net.misaren.Dev.mhdjazmatiATgmail.Misaren;
import net.misaren.Dev.mhdjazmatiATgmail.R;
import net.misaren.Dev.mhdjazmatiATgmail.activity.QandAActivity;
import net.misaren.Dev.mhdjazmatiATgmail.adaptersRecyclers.ItemSearchSuggestion;
import net.misaren.Dev.mhdjazmatiATgmail.module.Question;
import net.misaren.Dev.mhdjazmatiATgmail.module.User;
import net.misaren.Dev.mhdjazmatiATgmail.network.AsyncCallWebService;
import net.misaren.Dev.mhdjazmatiATgmail.network.WebServiceHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Fragment hosted in QandAActivity that reads and changes several of that activity's static views
 * (fab, floating_search_view, data_loading, bottomNavigationView, drawer). Its host must implement
 * OnFragmentInteractionListener, or onAttach throws.
 */
public class LatestQuestionsFragment extends Fragment {
    private static boolean allowAnimation = true;
    /**
     * Screen codes for changeToDifferentScreen: TAG_SCREEN shows the tag banner, and any other
     * value restores the normal list screen.
     */
    public static final int TAG_SCREEN = 1;
    public static final int LATEST_QUESTION_SCREEN = 0;
    /**
     * Bundle keys. param1 holds the JSON text of a question array to show at once, and when param2
     * is absent as well, the fragment opens in the tag screen.
     */
    public static final String ARG_PARAM1 = "param1";
    public static final String ARG_PARAM2 = "param2";
    /**
     * Adapter position of the card whose useful or emphasis vote was last sent. The adapter's
     * click handlers set it, and mMessageReceiver reads it when the server confirms; being static,
     * it is reachable from the static nested adapter.
     */
    private static int savedListPos;
    /**
     * Static, so the tag banner is reachable outside this instance; changeToDifferentScreen
     * toggles its visibility.
     */
    public static CardView top_tag_cardview;
    /**
     * Label of the category, subcategory or tag the user last tapped. The adapter sets it before
     * asking for the filtered list, and changeToDifferentScreen shows it on the banner after a
     * "#".
     */
    public static String nameForTopTag = "Nothing...";

    private CustomAdapter adapter;
    private TextView how_get_best_answer;
    private TextView top_tag;
    private AppCompatButton ask_question;
    private RecyclerView recyclerView;
    /**
     * Server results for the search-as-you-type lookup, rebuilt on each reply; each body is the
     * JSON text of one question object.
     */
    private ArrayList<ItemSearchSuggestion> itemSearchSuggestionArrayList;
    /**
     * Up to four recent search queries, oldest first, mirrored in GlobalPrefs under
     * HistorySuggestionQ.
     */
    private ArrayList<ItemSearchSuggestion> itemHistorySuggestionArrayList;
    private JSONArray historySuggestionJsonArray;


    /**
     * Question list currently shown. The same array object is handed to CustomAdapter, so the vote
     * edits made in mMessageReceiver are what the adapter reads when a card is rebound.
     */
    private JSONArray data;
    private String mParam1;
    private String mParam2;
    private String resultSearchType = "";

    private OnFragmentInteractionListener mListener;

    public LatestQuestionsFragment() {
    }

    /**
     * Stores the two optional strings in the arguments Bundle, which Android keeps across fragment
     * recreation; onCreate reads them back into mParam1 and mParam2.
     */
    public static LatestQuestionsFragment newInstance(String param1, String param2) {
        LatestQuestionsFragment fragment = new LatestQuestionsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Switches between the tag-filtered view and the normal list. TAG_SCREEN hides the ask button,
     * floating action button, search bar and help link, and shows "#" plus nameForTopTag. Any
     * other code reverses those visibilities without touching the banner text.
     */
    private void changeToDifferentScreen(int changeScreen) {
        switch (changeScreen) {
            case TAG_SCREEN:
                top_tag_cardview.setVisibility(View.VISIBLE);
                ask_question.setVisibility(View.GONE);
                QandAActivity.fab.setVisibility(View.GONE);
                QandAActivity.floating_search_view.setVisibility(View.GONE);
                how_get_best_answer.setVisibility(View.INVISIBLE);
                top_tag.setText("#".concat(nameForTopTag));
                break;
            default:
                top_tag_cardview.setVisibility(View.GONE);
                QandAActivity.fab.setVisibility(View.VISIBLE);
                ask_question.setVisibility(View.VISIBLE);
                QandAActivity.floating_search_view.setVisibility(View.VISIBLE);
                how_get_best_answer.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_latest_questions, container, false);

        recyclerView = v.findViewById(R.id.my_recycler_view_questions_activity);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // The search view is published on the activity's static field first, because
        // setupSearchView and the broadcast receiver reach it only through that field.
        QandAActivity.floating_search_view = v.findViewById(R.id.floating_search_view);
        try {
            setupSearchView(QandAActivity.drawer);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        top_tag_cardview = v.findViewById(R.id.top_tag_cardview);
        top_tag = v.findViewById(R.id.top_tag);

        ask_question = v.findViewById(R.id.ask_question);
        how_get_best_answer = v.findViewById(R.id.how_get_best_answer);
        setLinkForBestQuestion();
        // Shared activity controls are made visible again; the loading spinner stays up until
        // updateCards hides it.
        QandAActivity.bottomNavigationView.setVisibility(View.VISIBLE);
        QandAActivity.fab.setVisibility(View.VISIBLE);
        QandAActivity.data_loading.setVisibility(View.VISIBLE);

        // param1 carries ready-made JSON; when param2 is also null the list is a tag result, so
        // the tag banner replaces the search bar.
        if (mParam1 != null) {
            if (mParam2 == null) {
                changeToDifferentScreen(TAG_SCREEN);
            }
            try {
                data = new JSONArray(mParam1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            updateCards(data);
        } else {
            // Without preloaded data, the fetch is delegated to QandAActivity.initQuery with no
            // filter JSON and an empty mode string.
            QandAActivity.initQuery(null, getActivity(), "");
        }
        return v;
    }

    /**
     * Turns the whole help string into a single clickable link that opens the server's help page
     * in a browser.
     */
    private void setLinkForBestQuestion() {
        String lnk_txt = getString(R.string.how_to_get_best_answer);
        SpannableStringBuilder ssb = new SpannableStringBuilder(lnk_txt);
        ssb.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(WebServiceHandler.SERVER_DOMAIN_ONLY_Q + "/consult-askquestion/question/help"));
                startActivity(browserIntent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(true);
                ds.setColor(Color.WHITE);
            }
        }, 0, lnk_txt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        how_get_best_answer.setText(ssb);
        //SETTING LINK TEXT
        how_get_best_answer.setMovementMethod(LinkMovementMethod.getInstance());
        // Without LinkMovementMethod, set just above, the span would not receive taps. The
        // transparent highlight keeps the pressed link from drawing a colored box.
        how_get_best_answer.setHighlightColor(Color.TRANSPARENT);
    }

    /**
     * @param mDrawer the drawer attached to the search bar's menu button
     */
    private void setupSearchView(DrawerLayout mDrawer) throws JSONException {
        // Loads stored search history into itemHistorySuggestionArrayList, then registers every
        // listener of the shared FloatingSearchView. The list is created empty first so that
        // storeHistorySuggestion can iterate it even when nothing is stored.
        itemHistorySuggestionArrayList = new ArrayList<>();
        String jsonHistorySuggestion = Misaren.GlobalPrefs.getString("HistorySuggestionQ", null);
        if (jsonHistorySuggestion != null) {
            historySuggestionJsonArray = new JSONArray(jsonHistorySuggestion);
            if (historySuggestionJsonArray.length() > 0) {
                itemHistorySuggestionArrayList = new ArrayList<>();
                for (int i = 0; i < historySuggestionJsonArray.length(); i++) {
                    String history = historySuggestionJsonArray.optString(i);
                    // optString yields an empty string for a missing slot, and a JSON null comes
                    // back as the text "null". Both are dropped rather than shown as history
                    // entries.
                    if (history != null && !history.isEmpty() && !history.equals("null")) {
                        itemHistorySuggestionArrayList.add(new ItemSearchSuggestion(history, true));
                    }
                }
            }
        }

        /**
         * color of the right icon of the search suggestions
         */
        QandAActivity.floating_search_view.setSuggestionRightIconColor(Color.BLUE);

        // Tapping the bar's menu button opens the activity's navigation drawer.
        QandAActivity.floating_search_view.attachNavigationDrawerToMenuButton(mDrawer);

        QandAActivity.floating_search_view.setOnSearchListener(new FloatingSearchView.OnSearchListener() {
            @Override
            public void onSuggestionClicked(SearchSuggestion searchSuggestion) {
                // A body containing commas is cut at the first one, so "abc,def" searches for
                // "abc". The cut text also becomes the bar title when focus clears.
                String thisSuggestion = searchSuggestion.getBody();
                if (thisSuggestion.contains(",")) {
                    thisSuggestion = thisSuggestion.split(",")[0];
                }
                onSearchAction(thisSuggestion);
                mLastQuery = thisSuggestion;
            }


            @Override
            public void onSearchAction(String query) {
                // Empty submissions are ignored, so no empty search is stored or sent.
                if (query.isEmpty()) {
                    return;
                }
                QandAActivity.floating_search_view.showProgress();
                //store history suggestion in sharedPreferences
                storeHistorySuggestion(query);
                mLastQuery = query;

                // The keys carry their own "?" and "&" separators, and the LinkedHashMap keeps
                // insertion order, so languageCode stays first. A full search asks for page 0 with
                // 60 results and ordering mode 2; the account id is null when no user is signed
                // in.
                LinkedHashMap<String, String> params = new LinkedHashMap<>();
                params.put("?languageCode", (Misaren.isAR) ? "ar-SY" : "en-US");
                params.put("&pageNumber", "0");
                params.put("&pageSize", "60");
                User user = User.getInstance();
                String accountId = (user != null) ? user.getUserID() : null;
                params.put("&accountId", accountId);
                params.put("&orderByQuestions", "2");
                JSONObject jsonRequest = new JSONObject();
                try {
                    jsonRequest.put("searchString", query);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // POSTs the search text in the body. The reply arrives through mMessageReceiver
                // under the /question/GetQuestions action and replaces the card list.
                AsyncCallWebService getSearchQuery = new AsyncCallWebService(getActivity(), WebServiceHandler.SERVER_DOMAIN_Q, "/question/GetQuestions", "POST", params, jsonRequest);
                getSearchQuery.execute();
            }
        });

        QandAActivity.floating_search_view.setOnQueryChangeListener(new FloatingSearchView.OnQueryChangeListener() {
            @Override
            public void onSearchTextChanged(String oldQuery, String newQuery) {
                // Each non-empty change of the text sends its own lookup, limited to six results,
                // and the "showSuggestion" argument marks it as a suggestion request. The receiver
                // listens for an action ending in the same text and fills the dropdown instead of
                // the list.
                if (!newQuery.isEmpty()) {
                    QandAActivity.floating_search_view.showProgress();
                    LinkedHashMap<String, String> params = new LinkedHashMap<>();
                    params.put("?languageCode", (Misaren.isAR) ? "ar-SY" : "en-US");
                    params.put("&pageNumber", "0");
                    params.put("&pageSize", "6");
                    User user = User.getInstance();
                    String accountId = (user != null) ? user.getUserID() : null;
                    params.put("&accountId", accountId);
                    params.put("&orderByQuestions", "2");
                    JSONObject jsonRequest = new JSONObject();
                    try {
                        jsonRequest.put("searchString", newQuery);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    AsyncCallWebService getSearchQuery = new AsyncCallWebService(getActivity(), WebServiceHandler.SERVER_DOMAIN_Q, "/question/GetQuestions", "POST", params, jsonRequest);
                    getSearchQuery.execute("showSuggestion");
                } else {
                    // Clearing the text removes the suggestions and stops the progress indicator
                    // without sending a request.
                    QandAActivity.floating_search_view.clearSuggestions();
                    QandAActivity.floating_search_view.hideProgress();
                }
            }
        });

        QandAActivity.floating_search_view.setOnBindSuggestionCallback(new SearchSuggestionsAdapter.OnBindSuggestionCallback() {
            @Override
            public void onBindSuggestion(View suggestionView, ImageView leftIcon,
                                         TextView textView, SearchSuggestion item, int itemPosition) {
                // Every list passed to swapSuggestions here holds ItemSearchSuggestion objects, so
                // the cast holds. History rows get a black history icon and server rows a blue
                // search icon, both at 36% opacity.
                ItemSearchSuggestion suggestion = (ItemSearchSuggestion) item;

                if (suggestion.getIsHistory()) {
                    leftIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_history_black_24dp
                            , null));

                    Util.setIconColor(leftIcon, Color.BLACK);
                    leftIcon.setAlpha(.36f);
                } else {
                    leftIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_search_black_24dp
                            , null));
                    Util.setIconColor(leftIcon, Color.BLUE);
                    leftIcon.setAlpha(.36f);
                }
            }
        });

        QandAActivity.floating_search_view.setOnFocusChangeListener(new FloatingSearchView.OnFocusChangeListener() {
            // On focus, the dropdown shows a copy of the history list, so later additions to the
            // history do not alter the list already handed to the view.
            @Override
            public void onFocus() {
                //show history suggestions when search bar gains focus
                if (itemHistorySuggestionArrayList != null && itemHistorySuggestionArrayList.size() > 0)
                    QandAActivity.floating_search_view.swapSuggestions(new ArrayList<>(itemHistorySuggestionArrayList));
                Log.e("hhg", "onFocus()");

            }

            // When focus leaves, the bar keeps the last submitted or clicked query as its title.
            // Before any search, mLastQuery is null and the title is left as it is.
            @Override
            public void onFocusCleared() {
                //show the last query as the title of the bar
                if (mLastQuery != null)
                    QandAActivity.floating_search_view.setSearchBarTitle(mLastQuery);
                Log.e("hh", "onFocusCleared()");
            }
        });

        QandAActivity.floating_search_view.setOnMenuItemClickListener(new FloatingSearchView.OnMenuItemClickListener() {
            @Override
            public void onActionMenuItemSelected(MenuItem item) {
                // Only the voice item is handled. It starts speech recognition with the web search
                // language model, in Arabic when Misaren.isAR is set, under request code 1111.
                if (item.getItemId() == R.id.action_voice) {
                    Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                            RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
                    if (Misaren.isAR) intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ar");
                    intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getResources().getString(R.string.search_hint));
                    startActivityForResult(intent, 1111);
                }
            }
        });
    }

    /**
     * Last query submitted or picked from suggestions; written by the search listener and read
     * when focus clears.
     */
    private String mLastQuery;

    /**
     * Adds a query to the history in memory and in GlobalPrefs, skipping exact duplicates. Once
     * the list passes four entries the oldest is dropped: with history a, b, c, d, storing e
     * leaves b, c, d, e. The whole list is then rewritten as a JSON array of strings, the same
     * form setupSearchView parses.
     */
    public void storeHistorySuggestion(String newHistory) {
        /*
        // check if entry already exists
         */
        for (ItemSearchSuggestion item : itemHistorySuggestionArrayList) {
            if (item.getBody().equals(newHistory)) {
                return;
            }
        }

        /*
           add new history suggestion entry to ArrayList
         */
        itemHistorySuggestionArrayList.add(new ItemSearchSuggestion(newHistory, true));

        /*
            keep at most four history elements
         */
        if (itemHistorySuggestionArrayList.size() > 4)
            itemHistorySuggestionArrayList.remove(0);

        /*
            convert ArrayList to JsonArray
         */
        JSONArray jsonArray = new JSONArray();
        // Only the bodies are saved; setupSearchView restores the history flag as true when it
        // reads them back.
        for (ItemSearchSuggestion itemSS : itemHistorySuggestionArrayList) {
            jsonArray.put(itemSS.getBody());
        }

        /*
           put history suggestion JsonArray into shared preferences
         */
        Misaren.GlobalPrefs.edit().putString("HistorySuggestionQ", jsonArray.toString()).apply();
    }

    /**
     * Receives the replies of the web calls started from this screen, keyed by the intent action
     * (the endpoint path), with the response text in the "result" extra. A reply starting with "["
     * is a question array; anything else is treated as a vote reply or an error.
     */
    BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get extra data included in the Intent
            String controllerAction = intent.getAction();
            String result = intent.getStringExtra("result");
            Log.e("CHECKING RESPONSE", result);
            // The bar's progress indicator is stopped for every reply, whether it came from a
            // search or a vote.
            QandAActivity.floating_search_view.hideProgress();
            try {
                if (result.startsWith("[")) {
                    JSONArray array = (JSONArray) new JSONTokener(result).nextValue();
                    // An empty array counts as no result for either kind of request: the spinner
                    // is hidden, a toast is shown and old suggestions are cleared.
                    if (array != null && array.length() > 0) {
                        // A full search result replaces data and builds a new adapter over it.
                        if (controllerAction.equals("/question/GetQuestions")) {
                            data = array;
                            updateCards(data);
                        }
                        if (controllerAction.equals("/question/GetQuestionsshowSuggestion")) {
                            resultSearchType = controllerAction;
                            // Each question object becomes a suggestion whose body is its JSON
                            // text; these are the bodies onSuggestionClicked later splits at the
                            // first comma.
                            itemSearchSuggestionArrayList = new ArrayList<>(array.length());
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject obj = array.getJSONObject(i);
                                itemSearchSuggestionArrayList.add(i, new ItemSearchSuggestion(obj.toString(), false));
                            }
                            QandAActivity.floating_search_view.swapSuggestions(itemSearchSuggestionArrayList);
                        }
                    } else {
                        QandAActivity.data_loading.setVisibility(View.GONE);
                        Toast.makeText(getActivity(), R.string.no_result, Toast.LENGTH_SHORT).show();
                        QandAActivity.floating_search_view.clearSuggestions();
                    }
                } else {
                    // the server accepted the vote, so the saved card is updated locally
                    if (controllerAction.equals("/Question/SetUsefulVoteForQuestion") && result.startsWith("true")) {
                        try {
                            // The flag is flipped and its count adjusted. Removing usefulness also
                            // removes an emphasis: with usefulCount 5 and emphasisCount 2, both
                            // marked, the card ends at 4 and 1 with both unmarked. Flags are
                            // written back as the strings "true" and "false", which org.json's
                            // getBoolean also accepts on the next read.
                            if (data.getJSONObject(savedListPos).getBoolean("markedAsUseful")) {
                                data.getJSONObject(savedListPos).put("markedAsUseful", "false");
                                int usefulCount = data.getJSONObject(savedListPos).getInt("usefulCount") - 1;
                                data.getJSONObject(savedListPos).put("usefulCount", usefulCount);
                                if (data.getJSONObject(savedListPos).getBoolean("markedAsEmphasis")) {
                                    data.getJSONObject(savedListPos).put("markedAsEmphasis", "false");
                                    int emphasisCount = data.getJSONObject(savedListPos).getInt("emphasisCount") - 1;
                                    data.getJSONObject(savedListPos).put("emphasisCount", emphasisCount);
                                }
                            } else {
                                data.getJSONObject(savedListPos).put("markedAsUseful", "true");
                                int usefulCount = data.getJSONObject(savedListPos).getInt("usefulCount") + 1;
                                data.getJSONObject(savedListPos).put("usefulCount", usefulCount);
                            }
                            // Only the voted card is rebound, reading the edited object from the
                            // shared array.
                            adapter.notifyItemChanged(savedListPos);
                            allowAnimation = false;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if (controllerAction.equals("/Question/SetEmphasisVoteForQuestion") && result.startsWith("true")) {
                        try {
                            if (data.getJSONObject(savedListPos).getBoolean("markedAsEmphasis")) {
                                data.getJSONObject(savedListPos).put("markedAsEmphasis", "false");
                                int emphasisCount = data.getJSONObject(savedListPos).getInt("emphasisCount") - 1;
                                data.getJSONObject(savedListPos).put("emphasisCount", emphasisCount);
                            } else {
                                data.getJSONObject(savedListPos).put("markedAsEmphasis", "true");
                                int emphasisCount = data.getJSONObject(savedListPos).getInt("emphasisCount") + 1;
                                data.getJSONObject(savedListPos).put("emphasisCount", emphasisCount);
                                if (!data.getJSONObject(savedListPos).getBoolean("markedAsUseful")) {
                                    data.getJSONObject(savedListPos).put("markedAsUseful", "true");
                                    int usefulCount = data.getJSONObject(savedListPos).getInt("usefulCount") + 1;
                                    data.getJSONObject(savedListPos).put("usefulCount", usefulCount);
                                }
                            }
                            adapter.notifyItemChanged(savedListPos);
                            allowAnimation = false;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    } else {
                        // Any other non-array reply, including a vote reply not starting with
                        // "true", is reported as a web service error.
                        QandAActivity.data_loading.setVisibility(View.GONE);
                        Toast.makeText(getActivity(), R.string.web_seervice_err, Toast.LENGTH_SHORT).show();
                        QandAActivity.floating_search_view.clearSuggestions();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // One receiver serves all four actions, and the single unregister call in onPause removes
        // every filter.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver,
                new IntentFilter("/Question/SetUsefulVoteForQuestion"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver,
                new IntentFilter("/Question/SetEmphasisVoteForQuestion"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver,
                new IntentFilter("/question/GetQuestions"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver,
                new IntentFilter("/question/GetQuestionsshowSuggestion"));


    }

    @Override
    public void onPause() {
        super.onPause();
        // Replies that arrive while the fragment is paused are not delivered to this receiver.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
    }

    /**
     * Installs a fresh adapter over the given array, or no adapter for null, which leaves the list
     * empty; the loading spinner is hidden in both cases.
     */
    public void updateCards(JSONArray array) {
        if (array == null) {
            adapter = null;
        } else {
            adapter = new CustomAdapter(array, getActivity(), QandAActivity.data_loading);
        }
        QandAActivity.data_loading.setVisibility(View.GONE);
        recyclerView.setAdapter(adapter);/*This is where the view changes*/

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener interface; otherwise attaching fails with
        // a RuntimeException naming the context.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach so the fragment no longer holds the activity it was attached to.
        mListener = null;
    }


    /**
     * Callback contract the host activity must satisfy before attach.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Binds each question JSON object to a card and wires the card's taps to web calls, tag
     * filters and votes. The class is static, so it reaches fragment state only through the static
     * savedListPos and nameForTopTag and through QandAActivity.
     */
    static class CustomAdapter extends RecyclerView.Adapter<CustomAdapter.MyViewHolder> {

        public static final String ACCOUNT_PREFS_NAME = "HNT";
        int loadingCounter = 0;
        private JSONArray dataSet;
        /**
         * Favorites list read from GlobalPrefs key PrefJsonFavCards, defaulting to an empty array;
         * it stays null if the stored text is not valid JSON.
         */
        private JSONArray favNames;
        private int lastPosition = -1;
        Context context;
        FragmentActivity fragmentActivity;
        AVLoadingIndicatorView data_loading;

        /**
         * The same activity is kept both as Context and as FragmentActivity; the latter is needed
         * to inflate the tag bottom sheet.
         */
        CustomAdapter(JSONArray data, FragmentActivity context, AVLoadingIndicatorView data_loading) {
            this.data_loading = data_loading;
            dataSet = data;
            this.context = context;
            fragmentActivity = context;
            try {
                favNames = new JSONArray(Misaren.GlobalPrefs.getString("PrefJsonFavCards", "[]"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.questions_card_view_layout, parent, false);

            return new MyViewHolder(v, context);
        }

        @Override
        public void onViewDetachedFromWindow(MyViewHolder holder) {
            super.onViewDetachedFromWindow(holder);
            // Clears any running animation so a recycled card does not begin its next bind
            // mid-animation.
            holder.itemView.clearAnimation();
        }

        @Override
        public void onBindViewHolder(final MyViewHolder holder, final int listPosition) {

            final TextView user_name = holder.user_name, main_major = holder.main_major, sub_major = holder.sub_major, question_title = holder.question_title;
            final KnifeText question_details = holder.question_details;
            TextView date = holder.date, views = holder.views, attachments = holder.attachments, comments = holder.comments;
            TextView emphasis = holder.emphasis, useful = holder.useful, stars = holder.stars;
            TextView tag = holder.tag;
            CircularImageView userPhoto = holder.userPhoto;
            FrameLayout action_btn_fav = holder.action_btn_fav, action_btn_follow = holder.action_btn_follow;
            final LinearLayout likeLayout = holder.like_container;
            CardView answer_cardview = holder.answer_cardview;
            ImageView likeImage = holder.like_image;
            CardView useful_cardview = holder.useful_cardview;

            try {
                // Useful cards get a green background and others a translucent white one; an
                // emphasised card shows the filled like icon.
                if (dataSet.getJSONObject(holder.getAdapterPosition()).getBoolean("markedAsUseful")) {
                    useful_cardview.setCardBackgroundColor(Color.parseColor("#11F53F"));
                } else {
                    useful_cardview.setCardBackgroundColor(Color.parseColor("#55FFFFFF"));
                }


                if (dataSet.getJSONObject(holder.getAdapterPosition()).getBoolean("markedAsEmphasis")) {
                    likeImage.setImageResource(R.drawable.like_g);
                } else {
                    likeImage.setImageResource(R.drawable.like);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            CardView tag_cardview = holder.tag_cardview;
            LinearLayout card_body = holder.card_body;

            // Opening a card sends a GET for the question's details with the user id and language,
            // showing the spinner passed to AsyncCallWebService.
            final View.OnClickListener onCardClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String questionId = null;
                    try {
                        questionId = dataSet.getJSONObject(holder.getAdapterPosition()).getString("questionId");
                        LinkedHashMap<String, String> parameters = new LinkedHashMap<>();
                        parameters.put("?questionId", questionId);
                        parameters.put("&accountId", (User.getInstance() != null && User.getInstance().getUserID() != null) ? User.getInstance().getUserID() : null);
                        parameters.put("&languageCode", (Misaren.isAR) ? "ar-SY" : "en-US");
                        AsyncCallWebService getQuestion = new AsyncCallWebService(context, WebServiceHandler.SERVER_DOMAIN_Q, "/Question/GetQuestionInformation", "GET", parameters, data_loading);
                        getQuestion.execute();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            };
            // Category and subcategory taps set the banner label and request the list filtered by
            // that id in "tagClicked" mode, showing the spinner meanwhile.
            final View.OnClickListener onCategoryClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    data_loading.setVisibility(View.VISIBLE);
                    JSONObject jsonObject = new JSONObject();
                    try {
                        String category = dataSet.getJSONObject(holder.getAdapterPosition()).getString("category");
                        nameForTopTag = category;
                        String categoryId = dataSet.getJSONObject(holder.getAdapterPosition()).getString("categoryId");
                        jsonObject.put("categoryId", categoryId);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    QandAActivity.initQuery(jsonObject, context, "tagClicked");
                }
            };
            final View.OnClickListener onSubCategoryClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    data_loading.setVisibility(View.VISIBLE);
                    JSONObject jsonObject = new JSONObject();
                    try {
                        String subCategory = dataSet.getJSONObject(holder.getAdapterPosition()).getString("subCategory");
                        nameForTopTag = subCategory;
                        String subCategoryId = dataSet.getJSONObject(holder.getAdapterPosition()).getString("subCategoryId");
                        jsonObject.put("subCategoryId", subCategoryId);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    QandAActivity.initQuery(jsonObject, context, "tagClicked");
                }
            };
            // Tapping the author requests the account behind this question, identified by the
            // question id and the question item type.
            final View.OnClickListener onAccountClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        String questionId = dataSet.getJSONObject(holder.getAdapterPosition()).getString("questionId");
                        LinkedHashMap<String, String> parameters = new LinkedHashMap<>();
                        parameters.put("?itemId", questionId);
                        parameters.put("&itemType", WebServiceHandler.ITEM_TYPE_QUESTION);
                        parameters.put("&accountId", (User.getInstance() != null && User.getInstance().getUserID() != null) ? User.getInstance().getUserID() : null);
                        parameters.put("&languageCode", (Misaren.isAR) ? "ar-SY" : "en-US");
                        AsyncCallWebService getAccountInfo = new AsyncCallWebService(context, WebServiceHandler.SERVER_DOMAIN_Q, "/Question/GetAccountInformation", "GET", parameters, data_loading);
                        getAccountInfo.execute();
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }
            };
            main_major.setOnClickListener(onCategoryClick);
            sub_major.setOnClickListener(onSubCategoryClick);
            card_body.setOnClickListener(onCardClick);
            question_details.setOnClickListener(onCardClick);


            user_name.setOnClickListener(onAccountClick);
            userPhoto.setOnClickListener(onAccountClick);
            Question.getInstance();
            try {
                // The photo path is appended to the server domain; Picasso shows the placeholder
                // until the image loads.
                Picasso.with(context).load(WebServiceHandler.SERVER_DOMAIN_ONLY_Q + dataSet.getJSONObject(listPosition).getString("photoUrl")).placeholder(R.drawable.profile_placeholder).into(userPhoto);
                user_name.setText(dataSet.getJSONObject(listPosition).getString("firstName") + " " + dataSet.getJSONObject(listPosition).getString("lastName"));
                main_major.setText(dataSet.getJSONObject(listPosition).getString("category"));
                sub_major.setText(dataSet.getJSONObject(listPosition).getString("subCategory"));
                // Turns the timestamp into "date, time" and keeps 17 characters:
                // "YYYY-MM-DDThh:mm:ss" becomes "YYYY-MM-DD, hh:mm:ss" and is cut to "YYYY-MM-DD,
                // hh:mm", dropping the seconds.
                String d = dataSet.getJSONObject(listPosition).getString("questionAskDate").replace("T", ", ");
                date.setText(d.substring(0, 17));

                question_title.setText(dataSet.getJSONObject(listPosition).getString("questionTitle"));
                // The question body is HTML and is rendered through KnifeText.fromHtml.
                question_details.fromHtml(dataSet.getJSONObject(listPosition).getString("questionBody"));
                useful.setText(context.getString(R.string.useful) + " " + dataSet.getJSONObject(listPosition).getInt("usefulCount"));
                views.setText((dataSet.getJSONObject(listPosition).getInt("viewsCount")) + "");
                attachments.setText(dataSet.getJSONObject(listPosition).getInt("attachmentsCount") + "");
                emphasis.setText(dataSet.getJSONObject(listPosition).getInt("emphasisCount") + "");
                comments.setText(dataSet.getJSONObject(listPosition).getInt("answersCount") + "");
                stars.setText("0");
                // Anonymous questions lose the name, photo and buttons, and the author listeners
                // set above are removed. Because every bind sets those listeners again first, a
                // recycled view regains them when it next shows a named author.
                if (dataSet.getJSONObject(listPosition).getBoolean("askAnonymously")) {
                    user_name.setText(null);
                    action_btn_fav.setVisibility(View.GONE);
                    action_btn_follow.setVisibility(View.GONE);
                    userPhoto.setImageResource(R.drawable.profile_placeholder);
                    user_name.setOnClickListener(null);
                    userPhoto.setOnClickListener(null);
                }
                if (favNames != null) {
                    final boolean found = favNames.toString().contains(user_name.getText().toString());

                }
                // Tags are shown as "#name" items: tags a and b give "[#a, #b]" from
                // Arrays.toString, and cutting the first and last characters leaves "#a, #b".
                ArrayList<String> multiList = new ArrayList<>();
                final JSONArray tagsJarray = dataSet.getJSONObject(listPosition).getJSONArray("tags");
                // A card with no tags hides its tag strip; tapping a tagged strip opens the bottom
                // sheet of its tags.
                if (tagsJarray.length() == 0) {
                    tag_cardview.setVisibility(View.GONE);
                } else {
                    tag_cardview.setVisibility(View.VISIBLE);
                    for (int i = 0; i < tagsJarray.length(); i++) {
                        String keyword = tagsJarray.getJSONObject(i).getString("name");
                        multiList.add(i, "#" + keyword);
                    }
                    tag.setText(Arrays.toString(multiList.toArray()).substring(1, Arrays.toString(multiList.toArray()).length() - 1));
                    tag_cardview.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                showAttachmentsBottomList(tagsJarray, null);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // For a user of type -2, a snackbar is shown instead of a request. Otherwise the row
            // is saved in savedListPos and a PUT asks for the opposite of the current flag, such
            // as voteStatus false for a card already marked useful. The card only changes once the
            // receiver sees a reply starting with "true".
            useful_cardview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    User user = User.getInstance();

                    if (user.getUserType() == -2) {
                        Snackbar.make(v, R.string.please_sign, Snackbar.LENGTH_SHORT).show();
                    } else {
                        data_loading.setVisibility(View.VISIBLE);
                        String questionId = null;
                        try {
                            savedListPos = holder.getAdapterPosition();
                            questionId = dataSet.getJSONObject(holder.getAdapterPosition()).getString("questionId");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        LinkedHashMap<String, String> params = new LinkedHashMap<>();
                        params.put("?questionId", questionId);
                        params.put("&accountId", (User.getInstance() != null && User.getInstance().getUserID() != null) ? User.getInstance().getUserID() : null);
                        try {
                            if (dataSet.getJSONObject(holder.getAdapterPosition()).getBoolean("markedAsUseful")) {
                                params.put("&voteStatus", "false");
                            } else {
                                params.put("&voteStatus", "true");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        AsyncCallWebService setQuestionUseful = new AsyncCallWebService(context, WebServiceHandler.SERVER_DOMAIN_Q, "/Question/SetUsefulVoteForQuestion", "PUT", params, data_loading);
                        setQuestionUseful.execute();
                    }
                }
            });

            // The emphasis vote follows the same path, but is refused with a snackbar when there
            // is no user or the user type is -1 or -2.
            likeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    User user = User.getInstance();

                    if (user == null || user.getUserType() == -1 || user.getUserType() == -2) {
                        Snackbar.make(likeLayout, R.string.you_cant_emphasis, Snackbar.LENGTH_SHORT).show();
                    } else {
                        data_loading.setVisibility(View.VISIBLE);
                        String questionId = null;
                        try {
                            savedListPos = holder.getAdapterPosition();
                            questionId = dataSet.getJSONObject(holder.getAdapterPosition()).getString("questionId");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        LinkedHashMap<String, String> params = new LinkedHashMap<>();
                        params.put("?questionId", questionId);
                        params.put("&accountId", (User.getInstance() != null && User.getInstance().getUserID() != null) ? User.getInstance().getUserID() : null);
                        try {
                            if (dataSet.getJSONObject(holder.getAdapterPosition()).getBoolean("markedAsEmphasis")) {
                                params.put("&voteStatus", "false");
                            } else {
                                params.put("&voteStatus", "true");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        AsyncCallWebService setQuestionEmphasis = new AsyncCallWebService(context, WebServiceHandler.SERVER_DOMAIN_Q, "/Question/SetEmphasisVoteForQuestion", "PUT", params, data_loading);
                        setQuestionEmphasis.execute();
                    }

                }
            });
            Log.e("on bind pos", holder.getAdapterPosition() + "");
        }

        /**
         * Shows a bottom sheet with one centered, boxed TextView per tag, spaced with pixel
         * margins and padding. Tapping one sets the banner label, sends a filter holding a
         * single-item tagsId array, closes the sheet and asks QandAActivity for the "tagClicked"
         * list. A tag missing name or id gets an empty string from optString.
         */
        public void showAttachmentsBottomList(final JSONArray jsonArray, @Nullable Bundle savedInstanceState) throws JSONException {
            final BottomSheetDialog mBottomSheetDialog = new BottomSheetDialog(fragmentActivity);
            View sheetView = fragmentActivity.getLayoutInflater().inflate(R.layout.botomsheetdialog_spinner_type, null);
            mBottomSheetDialog.setContentView(sheetView);
            final LinearLayout bdLLayout = sheetView.findViewById(R.id.bd_container);
            final LinearLayout.LayoutParams btnparams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            btnparams.gravity = Gravity.CENTER;
            btnparams.setMargins(20, 25, 20, 25);

            for (int i = 0; i < jsonArray.length(); i++) {
                final String name = jsonArray.getJSONObject(i).optString("name");
                final String id = jsonArray.getJSONObject(i).optString("id");

                final TextView txtView = new TextView(context);
                txtView.setTag(i);
                txtView.setText(name);
                txtView.setTextSize(20);
                txtView.setBackgroundResource(R.drawable.rectangle);
                txtView.setPadding(20, 25, 20, 25);
                txtView.setGravity(Gravity.CENTER);
                txtView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        data_loading.setVisibility(View.VISIBLE);
                        JSONObject jsonObject = new JSONObject();
                        try {
                            nameForTopTag = name;
                            JSONArray array = new JSONArray();
                            array.put(id);
                            jsonObject.put("tagsId", array);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        mBottomSheetDialog.dismiss();
                        QandAActivity.initQuery(jsonObject, context, "tagClicked");
                    }
                });
                bdLLayout.addView(txtView, btnparams);
            }
            mBottomSheetDialog.show();
        }

        @Override
        public int getItemCount() {
            // The row count follows the shared array; the in-place vote edits never add or remove
            // rows, so it stays valid after them.
            return dataSet.length();
        }

        /**
         * Caches the card's child views once per inflated view. The star section and the favorite
         * and follow buttons are hidden at creation, and nothing in onBindViewHolder shows them
         * again.
         */
        static class MyViewHolder extends RecyclerView.ViewHolder {
            FrameLayout action_btn_fav;
            FrameLayout action_btn_follow;
            private final LinearLayout like_container, star_container, card_body;
            TextView user_name, main_major, sub_major, question_title;
            KnifeText question_details;
            TextView date, useful, views, tag, attachments, emphasis, comments, stars;
            String id;
            CircularImageView userPhoto;
            CardView answer_cardview, useful_cardview, tag_cardview;
            private final ImageView like_image;

            MyViewHolder(View v, Context context) {
                super(v);
                action_btn_fav = v.findViewById(R.id.action_btn_fav);
                action_btn_follow = v.findViewById(R.id.action_btn_follow);
                user_name = v.findViewById(R.id.user_name);
                main_major = v.findViewById(R.id.main_major);
                sub_major = v.findViewById(R.id.sub_major);
                question_title = v.findViewById(R.id.question_title);
                question_details = v.findViewById(R.id.question_detail);
                date = v.findViewById(R.id.date);
                useful = v.findViewById(R.id.useful);
                views = v.findViewById(R.id.views_num);
                tag = v.findViewById(R.id.tag);
                attachments = v.findViewById(R.id.attach_num);
                emphasis = v.findViewById(R.id.like_num);
                comments = v.findViewById(R.id.comments_num);
                stars = v.findViewById(R.id.stars_num);
                like_image = v.findViewById(R.id.like);
                userPhoto = v.findViewById(R.id.userPhoto);
                answer_cardview = v.findViewById(R.id.answer_cardview);
                useful_cardview = v.findViewById(R.id.useful_cardview);
                tag_cardview = v.findViewById(R.id.tag_cardview);
                like_container = v.findViewById(R.id.like_container);
                star_container = v.findViewById(R.id.star_container);
                card_body = v.findViewById(R.id.upper_sec);
                star_container.setVisibility(View.GONE);
                action_btn_fav.setVisibility(View.GONE);
                action_btn_follow.setVisibility(View.GONE);
            }
        }
    }
}
