/*
 * Hosts the question-and-answer screens in one content container, swapping among four fragments
 * through changeFragment and running question searches through AsyncCallWebService calls to
 * "/question/GetQuestions". Results come back as local broadcasts; mMessageReceiver, registered in
 * onResume and removed in onPause, turns each one into a fragment swap or a toast. The floating
 * action button opens a full-height advanced-search sheet whose category, sub-category and tag
 * filters are built from JSON cached in the global preferences. The drawer shows the user header,
 * a looking-for-job switch, a language picker and links to other screens. Several views sit in
 * public static fields so the static helpers here can reach them, which means onCreate must run
 * before changeFragment or initQuery use them.
 */
package net.misaren.Dev.mhdjazmatiATgmail.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatMultiAutoCompleteTextView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.arlib.floatingsearchview.FloatingSearchView;
import com.mikhaellopez.circularimageview.CircularImageView;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import net.misaren.Dev.mhdjazmatiATgmail.Misaren;
import net.misaren.Dev.mhdjazmatiATgmail.R;
import net.misaren.Dev.mhdjazmatiATgmail.adaptersRecyclers.TagsAutoCompleteAdapter;
import net.misaren.Dev.mhdjazmatiATgmail.fragment.AnswerInformationsFragment;
import net.misaren.Dev.mhdjazmatiATgmail.fragment.AskQuestionFragment;
import net.misaren.Dev.mhdjazmatiATgmail.fragment.LatestQuestionsFragment;
import net.misaren.Dev.mhdjazmatiATgmail.fragment.QuestionInformationsFragment;
import net.misaren.Dev.mhdjazmatiATgmail.fragment.RegSteps;
import net.misaren.Dev.mhdjazmatiATgmail.module.User;
import net.misaren.Dev.mhdjazmatiATgmail.network.AsyncCallWebService;
import net.misaren.Dev.mhdjazmatiATgmail.network.WebServiceHandler;
import net.misaren.Dev.mhdjazmatiATgmail.network.NetworkConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import uk.co.chrisjenx.calligraphy.CalligraphyUtils;

/**
 * This can be used to lead user to open Q&A fragments and also ask question
 */


public class QandAActivity extends AppCompatActivity implements LatestQuestionsFragment.OnFragmentInteractionListener,
        AskQuestionFragment.OnFragmentInteractionListener, AnswerInformationsFragment.OnFragmentInteractionListener,
        QuestionInformationsFragment.OnFragmentInteractionListener, NavigationView.OnNavigationItemSelectedListener {
    /**
     * Assigned in onCreate. It is passed to the "myQ" search call, shown when a tag row in the
     * more-tags sheet is tapped, and hidden by mMessageReceiver when a search returns an empty
     * array.
     */
    public static AVLoadingIndicatorView data_loading;
    public static JSONArray tagsResultArray;
    /**
     * Static so that changeFragment can show it for type 0; it is only set once onCreate has run,
     * so a type 0 swap must come after that.
     */
    public static FloatingActionButton fab;
    public static int REFRESH_PAGE;
    public static FloatingSearchView floating_search_view;
    public static DrawerLayout drawer;
    public static BottomNavigationView bottomNavigationView;
    /**
     * Filter ids for the advanced search. categoryId, subCategoryId and tagId are set by
     * showBottomList, userAccontTypeId by the user-type sheet, and the fab click clears all four
     * each time the sheet opens.
     */
    private String subCategoryId;
    private AVLoadingIndicatorView sub_category_loading;
    private String categoryId;
    private String tagId;
    private String userAccontTypeId;
    private String accIdSelected;
    private Spinner end_spinner;
    private ArrayList<String> endIds;
    private TextView mTextMessage;
    private NavigationView navigationView;
    private TextView main_detail_nav;
    private TextView sub_detail_nav;
    private CircularImageView iv;
    /**
     * Taken from User.getInstance() in onCreate and read by the drawer header and the
     * looking-for-job switch listener.
     */
    private User mUser;

    /**
     * process query from advanced search
     */
    public static void initQuery(JSONObject body_Params, Context context, String fragType) {
        // A null type becomes "" so the startsWith and isEmpty checks below cannot throw.
        if (fragType == null) {
            fragType = "";
        }
        //prepare advs body
        LinkedHashMap queryParams = new LinkedHashMap(4);
        // Only the first key carries "?" and the rest carry "&". LinkedHashMap keeps insertion
        // order, so languageCode is put first and the other parameters follow it.
        queryParams.put("?languageCode", Misaren.isAR ? "ar-SY" : "en-US");
        queryParams.put("&pageNumber", "0");
        // Only the first page of up to 60 questions is requested; no later page is fetched here.
        queryParams.put("&pageSize", "60");
        // Unlike the search button, this line calls User.getInstance() without a null check.
        queryParams.put("&accountId", User.getInstance().getUserID());
        // A "More" type carries the tag id after the prefix. For example, "More12" becomes
        // orderByQuestions "12", while every other type sends "0".
        if (fragType.startsWith("More")) {
            queryParams.put("&orderByQuestions", fragType.replace("More", ""));
        } else {
            queryParams.put("&orderByQuestions", "0");
        }

        //make service call to get questions results
        if (body_Params == null && fragType.isEmpty()) {
            AsyncCallWebService asyncCallWebService = new AsyncCallWebService(context, WebServiceHandler.SERVER_DOMAIN_Q, "/question/GetQuestions", "POST", queryParams);
            asyncCallWebService.execute();
        } else if (fragType.startsWith("myQ")) { //make the action for my Q

            AsyncCallWebService asyncCallWebService = new AsyncCallWebService(context, WebServiceHandler.SERVER_DOMAIN_Q, "/question/GetQuestions", "POST", queryParams, data_loading, body_Params);
            asyncCallWebService.execute("myQ");
        } else { //make the action for tagClicked  and more tag clicked
            AsyncCallWebService asyncCallWebService = new AsyncCallWebService(context, WebServiceHandler.SERVER_DOMAIN_Q, "/question/GetQuestions", "POST", queryParams, body_Params);
            asyncCallWebService.execute("tagClicked");
        }
    }

    /**
     * to switch fragment
     *
     * @param activity activity that will contain fragment
     * @param type     fragment types choose from (0:LatestQuestionsFragment ,1:AskQuestionFragment,2:QuestionInformationsFragment,3:AnswerInformationsFragment)
     * @param param1   data will be settled to bundle
     */
    public static void changeFragment(AppCompatActivity activity, int type, String param1, String param2) {
        // Only types 0 to 3 assign a fragment.
        Fragment fragment = null;
        if (type == 0) {
            // Only type 0 shows the fab; the other types leave its visibility as it was.
            fab.setVisibility(View.VISIBLE);
            fragment = new LatestQuestionsFragment();
            Bundle bundle = new Bundle();
            // param1 carries the JSON array text from mMessageReceiver, or null on first launch.
            // param2 is "myQ" when the results came from a my-questions or advanced search.
            bundle.putString("param1", param1);
            bundle.putString("param2", param2);
            fragment.setArguments(bundle);
        } else if (type == 1) {
            fragment = new AskQuestionFragment();
        } else if (type == 2) {
            // The question view takes only param1; any param2 passed with type 2 is ignored.
            fragment = new QuestionInformationsFragment();
            Bundle bundle = new Bundle();
            bundle.putString("param1", param1);
            fragment.setArguments(bundle);
        } else if (type == 3) {
            fragment = new AnswerInformationsFragment();
            Bundle bundle = new Bundle();
            bundle.putString("param1", param1);
            bundle.putString("param2", param2);
            fragment.setArguments(bundle);
        }
        // The replace is committed without addToBackStack, so Back leaves the activity instead of
        // restoring the previous fragment. Broadcast-driven swaps happen only while the receiver
        // is registered, between onResume and onPause, which keeps this commit before the state is
        // saved.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment).commit();
    }

    /**
     * Check option for visible screen that contain top tag  or not
     *
     * @return TAG_SCREEN if the top tag card is visible, LATEST_QUESTION_SCREEN otherwise
     */
    static int checkVisibleScreen() {
        // The answer depends only on whether the tag card in LatestQuestionsFragment is visible at
        // the moment of the call.
        if (LatestQuestionsFragment.top_tag_cardview.getVisibility() == View.VISIBLE)
            return LatestQuestionsFragment.TAG_SCREEN;
        else
            return LatestQuestionsFragment.LATEST_QUESTION_SCREEN;
    }

    /**
     * The sheet lists tags when isTagList is set (keys "name" and "id"), otherwise files (keys
     * "fileName" and "fileUrl"), with one tappable row per array element. optString yields "" for
     * a missing key.
     */
    public void showMoreBottomList(final JSONArray array, final boolean isTagList) throws JSONException {
        // A new sheet is built on every call, so rows from an earlier call never carry over.
        final BottomSheetDialog mBottomSheetDialog = new BottomSheetDialog(this);
        // Inflating with a null parent means the root's XML layout params are not applied; the
        // sheet gets its size from setContentView.
        View sheetView = getLayoutInflater().inflate(R.layout.botomsheetdialog_spinner_type, null);
        mBottomSheetDialog.setContentView(sheetView);
        LinearLayout bd_container = sheetView.findViewById(R.id.bd_container);


//set dynamic parameters to each textview
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        );
        llp.gravity = Gravity.CENTER;
        // The margins here and the padding below are raw pixels, not dp, so the spacing shrinks on
        // denser screens.
        llp.setMargins(20, 25, 20, 25);
//end of setting layout params

        for (int i = 0; i < array.length(); i++) {
            final String name;
            final String finalId;
            final String finalUrl;
            // Only one of finalId and finalUrl is filled per row, matching the branch that onClick
            // takes for the same flag.
            if (isTagList) {
                name = array.getJSONObject(i).optString(("name"));
                finalId = array.getJSONObject(i).optString(("id"));
                finalUrl = null;
            } else {
                name = array.getJSONObject(i).optString(("fileName"));
                finalId = null;
                // The file URL is the server domain plus the relative "fileUrl"; a missing key
                // leaves just the domain.
                finalUrl = WebServiceHandler.SERVER_DOMAIN_ONLY_Q + array.getJSONObject(i).optString(("fileUrl"));
            }
            TextView textView = new TextView(this);
            textView.setTag(i);
            textView.setText(name);
            textView.setTextSize(20f);
            textView.setBackgroundResource(R.drawable.rectangle);
            textView.setPadding(20, 25, 20, 25);
            textView.setGravity(Gravity.CENTER);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isTagList) {
                        // The indicator is shown before the query starts; mMessageReceiver hides
                        // it when the result is an empty array.
                        data_loading.setVisibility(View.VISIBLE);
                        // Stored before the query so the name is already in place when the result
                        // arrives and the fragment is swapped.
                        LatestQuestionsFragment.nameForTopTag = name;
                        mBottomSheetDialog.dismiss();
                        // For example, tag id "12" gives "More12". initQuery sends
                        // orderByQuestions "12" with a null body and executes with "tagClicked".
                        initQuery(null, QandAActivity.this, "More" + finalId);
                    } else {
                        // Opens the file URL in whatever app handles ACTION_VIEW; startActivity
                        // throws ActivityNotFoundException if no app matches.
                        Uri uri = Uri.parse(finalUrl);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    }
                }
            });
            bd_container.addView(textView, llp);
        }
        mBottomSheetDialog.show();
    }

    /**
     * Builds the screen in a fixed order. It finds the static views, shows the latest-questions
     * fragment, wires the bottom bar, toolbar and drawer, fills the drawer header and switch, sets
     * up the advanced-search fab, and finally switches to the ask form when the "ask_q" extra is
     * true.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Layout-stable and fullscreen flags let the content draw behind the status bar; they need
        // API 16 or later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        setContentView(R.layout.activity_qand_a);
        // Both static views are assigned before changeFragment runs, because type 0 reads fab.
        data_loading = findViewById(R.id.data_loading);
        fab = findViewById(R.id.fab);
        boolean ask_q = false;
        // The flag stays false unless the launching intent carries a true "ask_q" extra.
        if (getIntent().hasExtra("ask_q")) {
            Bundle b = getIntent().getExtras();
            ask_q = b.getBoolean("ask_q", false);
        }
        // The latest-questions fragment always goes in first, with null params, so the ask form at
        // the end replaces it rather than filling an empty container.
        changeFragment(this, 0, null, null);
        mTextMessage = findViewById(R.id.message);
        bottomNavigationView = findViewById(R.id.navigation);
        bottomNavigationView.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
///////////////////////////////////////////////////////////////////
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        // syncState makes the toolbar's drawer icon match the drawer's current open or closed
        // state.
        toggle.syncState();

        navigationView = findViewById(R.id.nav_view);
        View hView = navigationView.getHeaderView(0);
        iv = hView.findViewById(R.id.profile_pic);
        main_detail_nav = hView.findViewById(R.id.main_detail);
        sub_detail_nav = hView.findViewById(R.id.sub_detail);
        navigationView.setNavigationItemSelectedListener(this);
        mUser = User.getInstance();
        // The image is set only when the relative URL is longer than 4 characters; it is loaded
        // from the server domain plus that path.
        if (mUser != null && mUser.getUserProfileImgUrl() != null && mUser.getUserProfileImgUrl().length() > 4)//set profile img
            MainActivity.setNavProfileImg(this, (WebServiceHandler.SERVER_DOMAIN_ONLY_Q + mUser.getUserProfileImgUrl()), null, iv);

        // When mUser is null the ternary gives null, so the condition fails before
        // mUser.getUserLastName() is reached. The name is shown only when both parts are non-null.
        if ((mUser != null ? mUser.getUserFirstName() : null) != null && mUser.getUserLastName() != null) {
            main_detail_nav.setText(mUser.getUserFirstName() + " " + mUser.getUserLastName());
        }

        // Only users of type 0 get the looking-for-job switch wired; its menu item's action view
        // must be a Switch for the cast below.
        if (mUser != null && mUser.getUserType() == 0) {
            MenuItem lookingJobItem = navigationView.getMenu().findItem(R.id.nav_looking_job);
            Switch actionView_lookJob = (Switch) lookingJobItem.getActionView();
            // The stored state is restored before the listener is attached, so restoring it
            // neither sends the value to the server nor shows the offline dialog.
            actionView_lookJob.setChecked(mUser.isLookingForJob());
            actionView_lookJob.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Connectivity is checked on each toggle; offline toggles only show the dialog
                    // and leave the stored value unchanged.
                    NetworkConnection networkConnection = new NetworkConnection(getApplicationContext());
                    if (networkConnection.isConnectedToInternet()) {
                        LinkedHashMap<String, String> map = new LinkedHashMap<>();
                        map.put("?userId", mUser.getUserID());
                        // The flag goes as the text "true" or "false" in a PUT query.
                        map.put("&isLookingForJob", "" + isChecked);
                        new AsyncCallWebService(getApplicationContext(), WebServiceHandler.SERVER_DOMAIN, "/api/Mobiles/SetIsLookingForJob", "PUT", map).execute();
                        // The local user is updated as soon as the call starts, not after the
                        // server answers.
                        mUser.setLookingForJob(isChecked);
                    } else {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(QandAActivity.this);
                        alertDialogBuilder.setTitle(R.string.con_err);
                        alertDialogBuilder
                                .setMessage(R.string.int_nt_av)
                                .setNeutralButton(R.string.retry, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Retry restarts MainActivity in a fresh task, clearing
                                        // this activity and any others in the old task.
                                        Intent i = new Intent(QandAActivity.this, MainActivity.class);
                                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        startActivity(i);
                                    }
                                })
                                .setCancelable(false)
                                .show();
                    }
                }
            });
            Log.e("switch", "" + actionView_lookJob.isChecked());
        }

        // The drawer menu is configured for the user after the switch has been set up.
        MainActivity.configUserMenu(navigationView, mUser);
        //////////////////////////////////////////////////////////////////////////////////////
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Filters from an earlier sheet are cleared so a new search starts with no
                // category, sub-category, tag or account type.
                userAccontTypeId = null;
                categoryId = null;
                subCategoryId = null;
                tagId = null;
                final BottomSheetDialog mBottomSheetDialog = new BottomSheetDialog(QandAActivity.this);
                View sheetView = QandAActivity.this.getLayoutInflater().inflate(R.layout.botomsheetdialog_advs_qna, null);
                mBottomSheetDialog.setContentView(sheetView);
                // Adjust-resize lets the keyboard shrink the sheet so the tag field stays
                // reachable.
                mBottomSheetDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                //////////////////////for full screen bottom sheet//////////////////////////
                CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams)
                        ((View) sheetView.getParent()).getLayoutParams();

                layoutParams.getBehavior();

                // The sheet view's parent is the container that carries the BottomSheetBehavior;
                // BottomSheetBehavior.from throws IllegalArgumentException for a view without one.
                View bottomSheetInternal = ((View) sheetView.getParent());
                bottomSheetInternal.setFitsSystemWindows(true);
                final BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(bottomSheetInternal);

                sheetView.measure(0, 0);
                DisplayMetrics displayMetrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                final int screenHeight = displayMetrics.heightPixels;
                // Setting both the peek height and the container height to the screen height opens
                // the sheet at full height at once. For example, a 1920 px tall screen gives a
                // peek of 1920 px.
                bottomSheetBehavior.setPeekHeight(screenHeight);
                layoutParams.height = screenHeight;
                bottomSheetInternal.setLayoutParams(layoutParams);
                /////////////////////////////////////////////////////////////////////////


                final Button user_type_btn = sheetView.findViewById(R.id.user_type_btn);
                final AppCompatMultiAutoCompleteTextView tag_btn = sheetView.findViewById(R.id.tag_btn);
                // CommaTokenizer ends each picked item with ", ", which is why the listeners split
                // on ", " and delete the picked name's length plus 2.
                tag_btn.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
                tag_btn.setThreshold(0);
                final TagsAutoCompleteAdapter adapter = new TagsAutoCompleteAdapter(QandAActivity.this, android.R.layout.simple_dropdown_item_1line);
                tag_btn.setAdapter(adapter);

                // The dropdown opens only once the adapter's static resultList is filled. Before
                // that, a toast is shown and focus is cleared, so the user has to tap again.
                tag_btn.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            if (TagsAutoCompleteAdapter.resultList.size() > 0)
                                tag_btn.showDropDown();
                            else {
                                Toast.makeText(QandAActivity.this, QandAActivity.this.getString(R.string.wait_second), Toast.LENGTH_SHORT).show();
                                tag_btn.clearFocus();

                            }
                        }
                    }
                });

                // Loads the full tag list off the main thread with an empty query; the focus check
                // above depends on this having finished. It runs again each time the sheet opens.
                new Thread(new Runnable() {
                    public void run() {
                        adapter.autocomplete("");
                    }
                }).start();


                // Maps tag id to tag name for the picks in this sheet only. Insertion order is
                // kept, and picking the same id again replaces its entry.
                final LinkedHashMap<String, String> selectedTags = new LinkedHashMap<>();
                tag_btn.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                        try {
                            // The pick is taken to be appended at the end of the text. Deleting
                            // from (length - name length - 2) to the end therefore removes exactly
                            // the new name and its ", ".
                            int cursorEndPostion = tag_btn.getText().length();
                            String selectedText = ((TextView) view).getText().toString();
                            String allText = tag_btn.getText().toString();
                            String[] split = allText.split(", ");
                            Log.e("split", Arrays.toString(split));
                            Log.e("selectedText", selectedText);
                            Log.e("allText", allText);
                            // The last split token is the new pick, so only earlier tokens are
                            // compared. For example, the text "java, android, java, " splits to
                            // [java, android, java]. Token 0 contains "java", so chars 15 to 21
                            // ("java, ") are deleted. The check uses contains, so a pick of "java"
                            // is also refused while "javascript" is in the field.
                            if (split.length > 1) {
                                for (int i = 0; i < split.length - 1; i++) //substract one because we put comma
                                {
                                    if (split[i].contains(selectedText)) {
                                        //delete these comacters that allready selected
                                        tag_btn.getText().delete(cursorEndPostion - (((TextView) view).getText().length() + 2), cursorEndPostion);
                                        Toast.makeText(QandAActivity.this, getString(R.string.tag_exsist), Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                }
                            }
                            // The tags still in the field, this pick included, are counted, so a
                            // seventh is refused; tags deleted from the field no longer count.
                            if (split.length > 6) {
                                Toast.makeText(QandAActivity.this, getString(R.string.tags_not_allowed), Toast.LENGTH_SHORT).show();
                                tag_btn.getText().delete(cursorEndPostion - (((TextView) view).getText().length() + 2), cursorEndPostion);
                            } else {
                                // The dropdown position is used as an index into the adapter's
                                // static resultArray, so both must list tags in the same order.
                                selectedTags.put(TagsAutoCompleteAdapter.resultArray.getJSONObject(position).getString("id"), TagsAutoCompleteAdapter.resultArray.getJSONObject(position).getString("name"));
                            }
                            Log.e("res", selectedTags.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                    }
                });

                final Button category_btn = sheetView.findViewById(R.id.category_btn);
                final Button sub_category_btn = sheetView.findViewById(R.id.sub_category_btn);
                final Button searchBtn = sheetView.findViewById(R.id.search);
                sub_category_loading = sheetView.findViewById(R.id.sub_category_loading);
                // Both labels get a Kufi font in Arabic and a Raleway font otherwise.
                CalligraphyUtils.applyFontToTextView(QandAActivity.this, sheetView.findViewById(R.id.search_filter), Misaren.isAR ? "fonts/kufi_bold.ttf" : "fonts/raleway_bold.ttf");
                CalligraphyUtils.applyFontToTextView(QandAActivity.this, sheetView.findViewById(R.id.search), Misaren.isAR ? "fonts/kufi_bold.ttf" : "fonts/raleway_regular.ttf");
                // With no cached account types, none of this sheet's buttons get listeners and the
                // error dialog in the else branch appears over the sheet, which is still shown
                // below.
                String accountType = Misaren.GlobalPrefs.getString("PrefJsonAccountType", null);
                if (accountType != null) {

                    category_btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Choosing a new category resets the sub-category label to its default
                            // text.
                            sub_category_btn.setText(getString(R.string.sub_category));
                            String PrefJsonGetCategories = Misaren.GlobalPrefs.getString("PrefJsonGetCategories", null);
                            if (PrefJsonGetCategories != null) {
                                try {
                                    // The cached text is parsed as a JSON array of objects with
                                    // "name" and "id".
                                    Object json = new JSONTokener(PrefJsonGetCategories).nextValue();
                                    JSONArray array = (JSONArray) json;
                                    showBottomList(array, category_btn);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(QandAActivity.this);
                                alertDialogBuilder.setTitle(R.string.con_err);
                                alertDialogBuilder
                                        .setMessage(R.string.int_nt_av)
                                        .setNeutralButton(R.string.retry, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                // Retry restarts FullscreenActivity in a fresh task,
                                                // clearing the current stack.
                                                Intent i = new Intent(QandAActivity.this, FullscreenActivity.class);
                                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                startActivity(i);
                                            }
                                        })
                                        .setCancelable(false)
                                        .show();
                            }
                        }
                    });

                    sub_category_btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The sub-category list opens only after a category has been picked,
                            // meaning the category label no longer shows its default text.
                            if (category_btn.getText().toString().equals(getString(R.string.category))) {
                                return;
                            }
                            String PrefJsonGetSubCategories = Misaren.GlobalPrefs.getString("PrefJsonGetSubCategories", null);
                            // The sub_category_loading indicator is the one passed to the
                            // GetSubCategories call in showBottomList. While it is visible, or
                            // while nothing is cached, a "wait" snackbar is shown instead.
                            if (PrefJsonGetSubCategories != null && sub_category_loading.getVisibility() != View.VISIBLE) {
                                try {
                                    Object json = new JSONTokener(PrefJsonGetSubCategories).nextValue();
                                    JSONArray array = (JSONArray) json;
                                    showBottomList(array, sub_category_btn);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                Snackbar.make(category_btn, R.string.wait_second, Snackbar.LENGTH_SHORT)
                                        .show();
                            }
                        }
                    });

                    user_type_btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final BottomSheetDialog mBottomSheetDialog = new BottomSheetDialog(QandAActivity.this);
                            View sheetView = QandAActivity.this.getLayoutInflater().inflate(R.layout.botomsheetdialog_spinner_type, null);
                            mBottomSheetDialog.setContentView(sheetView);
                            LinearLayout bd_container = sheetView.findViewById(R.id.bd_container);


                            //set dynamic parameters to each textview
                            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.MATCH_PARENT
                            );
                            llp.gravity = Gravity.CENTER;
                            llp.setMargins(20, 25, 20, 25);
                            //end of setting layout params
                            Object json = null;
                            try {
                                // Builds one row per cached account type; tapping a row sets the
                                // button label and userAccontTypeId and closes this inner sheet.
                                json = new JSONTokener(accountType).nextValue();
                                JSONArray array = (JSONArray) json;
                                for (int i = 0; i < array.length(); i++) {
                                    final String name = array.getJSONObject(i).optString(("name"));
                                    final String id = array.getJSONObject(i).optString(("id"));
                                    TextView textView = new TextView(QandAActivity.this);
                                    textView.setTag(i);
                                    textView.setText(name);
                                    textView.setTextSize(20f);
                                    textView.setBackgroundResource(R.drawable.rectangle);
                                    textView.setPadding(20, 25, 20, 25);
                                    textView.setGravity(Gravity.CENTER);
                                    textView.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            user_type_btn.setText(name);
                                            userAccontTypeId = id;
                                            mBottomSheetDialog.dismiss();
                                        }
                                    });
                                    bd_container.addView(textView, llp);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            mBottomSheetDialog.show();
                        }
                    });

                    searchBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Category and sub-category ids go into the body only when they were
                            // picked.
                            JSONObject body_Params = new JSONObject();
                            try {
                                if (categoryId != null)
                                    body_Params.put("categoryId", categoryId);
                                if (subCategoryId != null)
                                    body_Params.put("subCategoryId", subCategoryId);
                                Log.e("body_Params", body_Params.toString());
                                // "".split(", ") gives [""], so the empty first token marks an
                                // empty tag field and no "tagsId" key is sent.
                                String[] split = tag_btn.getText().toString().split(", ");
                                if (split.length > 0 && !split[0].isEmpty()) {//split will be >=1 if tag_btn has text
                                    JSONArray tagsArray = new JSONArray();
                                    for (Map.Entry<String, String> entry : selectedTags.entrySet()) {
                                        for (String aSplit : split) {
                                            // A stored tag is kept only if some token still in the
                                            // field is part of its name. Tags removed by editing
                                            // the text therefore drop out of the search, one token
                                            // can match several stored names, and each stored tag
                                            // is added once.
                                            if (entry.getValue().contains(aSplit)) { //keep only selected tags still present in tag_btn text
                                                tagsArray.put(entry.getKey());
                                                break;
                                            }
                                        }
                                    }
                                    body_Params.put("tagsId", tagsArray);
                                }
                                //prepare advs body
                                User mUser = User.getInstance();
                                LinkedHashMap queryParams = new LinkedHashMap(4);
                                queryParams.put("?languageCode", Misaren.isAR ? "ar-SY" : "en-US");
                                queryParams.put("&pageNumber", "0");
                                queryParams.put("&pageSize", "60");
                                queryParams.put("&accountId", mUser != null ? mUser.getUserID() : null);
                                // Advanced search always asks for order "2". It goes through the
                                // "myQ" route, so the results arrive on the myQ filter and open
                                // with param2 "myQ".
                                queryParams.put("&orderByQuestions", "2");

                                //make service call to get questions results
                                AsyncCallWebService asyncCallWebService = new AsyncCallWebService(QandAActivity.this, WebServiceHandler.SERVER_DOMAIN_Q, "/question/GetQuestions", "POST", queryParams, data_loading, body_Params);
                                asyncCallWebService.execute("myQ");

                                // The sheet closes once the call has started; the loading
                                // indicator passed above tracks the request.
                                mBottomSheetDialog.dismiss();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                } else {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(QandAActivity.this);
                    alertDialogBuilder.setTitle(R.string.con_err);
                    alertDialogBuilder
                            .setMessage(R.string.int_nt_av)
                            .setNeutralButton(R.string.retry, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Intent i = new Intent(QandAActivity.this, FullscreenActivity.class);
                                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(i);
                                }
                            })
                            .setCancelable(false)
                            .show();
                }

                // The sheet is shown in both branches, including when the error dialog is up.
                mBottomSheetDialog.show();

            }
        });
        //////////////////////////////////////////////////////////////////////////////////////
        if (ask_q) {
            // The ask form replaces the latest-questions fragment committed earlier in this
            // method.
            changeFragment(this, 1, null, null);
        }
    }

    /**
     * Shared picker for the filter buttons. Each cached entry becomes a row, and a tap copies the
     * row's name to the target button and its id to the field matching that button's id.
     */
    public void showBottomList(final JSONArray array, final Button target) throws JSONException {
        final BottomSheetDialog mBottomSheetDialog = new BottomSheetDialog(this);
        View sheetView = QandAActivity.this.getLayoutInflater().inflate(R.layout.botomsheetdialog_spinner_type, null);
        mBottomSheetDialog.setContentView(sheetView);
        LinearLayout bd_container = sheetView.findViewById(R.id.bd_container);


//set dynamic parameters to each textview
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        );
        llp.gravity = Gravity.CENTER;
        llp.setMargins(20, 25, 20, 25);
//end of setting layout params

        for (int i = 0; i < array.length(); i++) {
            final String name = array.getJSONObject(i).optString(("name"));
            // A one-element array lets the final captured value be read inside the listener.
            final String[] id = {array.getJSONObject(i).optString(("id"))};
            TextView textView = new TextView(QandAActivity.this);
            textView.setTag(i);
            textView.setText(name);
            textView.setTextSize(20f);
            textView.setBackgroundResource(R.drawable.rectangle);
            textView.setPadding(20, 25, 20, 25);
            textView.setGravity(Gravity.CENTER);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.e("name", name + "dfg");
                    target.setText(name);
                    // The button's view id decides which filter field gets the id; a button with
                    // any other id only gets its label changed.
                    if (target.getId() == R.id.tag_btn)
                        tagId = id[0];
                    if (target.getId() == R.id.category_btn)
                        categoryId = id[0];
                    if (target.getId() == R.id.sub_category_btn)
                        subCategoryId = id[0];

                    // A category pick fetches that category's sub-categories. categoryId was set
                    // just above, so the request uses the new id, and sub_category_loading tracks
                    // it for the sub-category button's check.
                    if (target.getId() == R.id.category_btn) {
                        //prepare body params
                        LinkedHashMap<String, String> queryParams = new LinkedHashMap<>(2);
                        queryParams.put("?languageCode", Misaren.isAR ? "ar-SY" : "en-US");
                        queryParams.put("&categoryId", categoryId);
                        AsyncCallWebService getSubCategories = new AsyncCallWebService(QandAActivity.this, WebServiceHandler.SERVER_DOMAIN_Q, "/category/GetSubCategories", "GET", queryParams, sub_category_loading);
                        getSubCategories.execute();

                    }

                    mBottomSheetDialog.dismiss();
                }
            });
            bd_container.addView(textView, llp);
        }
        mBottomSheetDialog.show();
    }

    @Override
    public void onBackPressed() {
        getSupportFragmentManager().findFragmentById(R.id.content);
        // No fragment is put on the back stack, so the default handling finishes the activity.
        super.onBackPressed();
    }

    public void askQuestionClicked(View view) {
        User mUser = User.getInstance();
        // Type -2 is the signed-out value the log-out item sets, so such users go to login and the
        // ask form is not opened.
        if (mUser.getUserType() == -2) {//if user not sign redirect to login
            Toast.makeText(getApplicationContext(), R.string.please_sign, Toast.LENGTH_SHORT).show();
            startActivity(new Intent(QandAActivity.this, LoginActivity.class));
            return;
        }
        changeFragment(this, 1, null, null);
    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }

    /**
     * One receiver is registered for four actions: the tag and my-questions search results, plus
     * question and answer details.
     */
    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("/question/GetQuestionstagClicked"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("/question/GetQuestionsmyQ"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("/Question/GetQuestionInformation"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("/answer/GetAnswerInformation"));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregister since the activity is not visible
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }

    @Override
    protected void onStart() {
        super.onStart();


    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        // The language sheet shows a bordered button for the current language and a borderless one
        // for the other.
        if (id == R.id.nav_lang) {
            final BottomSheetDialog mBottomSheetDialog = new BottomSheetDialog(QandAActivity.this);
            View sheetView = QandAActivity.this.getLayoutInflater().inflate(R.layout.botomsheetdialog_lang, null);
            mBottomSheetDialog.setContentView(sheetView);

            final Button btn_ar_lng = sheetView.findViewById(R.id.btn_ar_lng);
            final Button btn_ar_lng_borderless = sheetView.findViewById(R.id.btn_ar_lng_borderless);
            final Button btn_en_lng = sheetView.findViewById(R.id.btn_en_lng);
            final Button btn_en_lng_borderless = sheetView.findViewById(R.id.btn_en_lng_borderless);
            // The choice is kept in the "HNT" preferences under "isAR".
            final SharedPreferences.Editor edit = getApplicationContext().getSharedPreferences("HNT", Context.MODE_MULTI_PROCESS).edit();
            if (Misaren.isAR) {
                btn_ar_lng.setVisibility(View.VISIBLE);
                btn_en_lng.setVisibility(View.GONE);
                btn_ar_lng_borderless.setVisibility(View.GONE);
                btn_en_lng_borderless.setVisibility(View.VISIBLE);
            } else {
                btn_en_lng.setVisibility(View.VISIBLE);
                btn_ar_lng.setVisibility(View.GONE);
                btn_en_lng_borderless.setVisibility(View.GONE);
                btn_ar_lng_borderless.setVisibility(View.VISIBLE);
            }
            btn_ar_lng.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    btn_ar_lng.setVisibility(View.VISIBLE);
                    btn_en_lng.setVisibility(View.GONE);
                    btn_ar_lng_borderless.setVisibility(View.GONE);
                    btn_en_lng_borderless.setVisibility(View.VISIBLE);
                    // Each language button saves the flag, sets the shared isAR flag and applies
                    // the locale. The bordered and borderless buttons for the same language do the
                    // same thing, so tapping the current language applies it again.
                    edit.putBoolean("isAR", true);
                    edit.apply();
                    Misaren.isAR = true;
                    net.misaren.Dev.mhdjazmatiATgmail.utils.Locale.setLocale("ar", QandAActivity.this);
                }
            });
            btn_en_lng.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    btn_en_lng.setVisibility(View.VISIBLE);
                    btn_ar_lng.setVisibility(View.GONE);
                    btn_en_lng_borderless.setVisibility(View.GONE);
                    btn_ar_lng_borderless.setVisibility(View.VISIBLE);
                    edit.putBoolean("isAR", false);
                    edit.apply();
                    Misaren.isAR = false;
                    net.misaren.Dev.mhdjazmatiATgmail.utils.Locale.setLocale("en", QandAActivity.this);
                }
            });
            btn_ar_lng_borderless.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    btn_ar_lng.setVisibility(View.VISIBLE);
                    btn_en_lng.setVisibility(View.GONE);
                    btn_ar_lng_borderless.setVisibility(View.GONE);
                    btn_en_lng_borderless.setVisibility(View.VISIBLE);
                    edit.putBoolean("isAR", true);
                    edit.apply();
                    Misaren.isAR = true;
                    net.misaren.Dev.mhdjazmatiATgmail.utils.Locale.setLocale("ar", QandAActivity.this);

                }
            });
            btn_en_lng_borderless.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    btn_en_lng.setVisibility(View.VISIBLE);
                    btn_ar_lng.setVisibility(View.GONE);
                    btn_en_lng_borderless.setVisibility(View.GONE);
                    btn_ar_lng_borderless.setVisibility(View.VISIBLE);
                    edit.putBoolean("isAR", false);
                    edit.apply();
                    Misaren.isAR = false;
                    net.misaren.Dev.mhdjazmatiATgmail.utils.Locale.setLocale("en", QandAActivity.this);
                }
            });
            mBottomSheetDialog.show();
            mBottomSheetDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {

                }
            });
        } else if (id == R.id.nav_invite) {
            // The invite flow is left to MainActivity.
            MainActivity.inviteFriend(this);

        } else if (id == R.id.nav_bookmarks) {
            startActivity(new Intent(QandAActivity.this, BookmarksActivity.class));
            // Bookmarks replaces this activity, whereas the profile and edit items keep it under
            // the new screen.
            finish();
        } else if (id == R.id.nav_profile) {
            startActivity(new Intent(QandAActivity.this, ProfileActivity.class));
        } else if (id == R.id.nav_looking_job) {
            // The looking-for-job item itself opens the profile; its switch action view is handled
            // in onCreate.
            startActivity(new Intent(QandAActivity.this, ProfileActivity.class));
        } else if (id == R.id.nav_edit_profile) {
            Intent intent = new Intent(QandAActivity.this, RegSteps.class);
            // Passes pos -1 to the registration steps screen.
            intent.putExtra("pos", -1);
            startActivity(intent);
        } else if (id == R.id.nav_home) {
            // Home only finishes this activity, returning to whatever lies beneath it.
            finish();
        } else if (id == R.id.nav_about) {
            // The about, change-password and terms pages open in an outside viewer on the server
            // domain.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(WebServiceHandler.SERVER_DOMAIN_ONLY_Q + "/Home/About")));
        } else if (id == R.id.nav_chng_pwrd) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(WebServiceHandler.SERVER_DOMAIN_ONLY_Q + "/Account/RequestChangePassword")));
        } else if (id == R.id.main_privacy) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(WebServiceHandler.SERVER_DOMAIN_ONLY_Q + "/Home/Terms")));
        } else if (id == R.id.log_out) {
            // Log-out removes the signed flag and the saved user, sets type -2 (checked by
            // askQuestionClicked), and restarts FullscreenActivity in a fresh task.
            Misaren.GlobalPrefs.edit().remove("isUserSigned").apply();
            Misaren.GlobalPrefs.edit().remove("UserObj").apply();
            User.getInstance().setUserType(-2);
            Intent intent = new Intent(QandAActivity.this, FullscreenActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }

        // The drawer is looked up again here and closed after any item; returning true marks the
        // item as selected.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * The bottom bar listener handles no item and returns false, so the tapped item is not shown
     * as selected.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            item.getItemId();
            return false;
        }
    };

    BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // The action is the filter that matched, which tells which request the "result" text
            // answers.
            String action = intent.getAction();
            // Extract data included in the Intent
            String result = intent.getStringExtra("result");
            Log.e("CHECKING RESPONSE", result);
            // Question and answer details are passed on as raw text to fragment types 2 and 3,
            // without any parsing here.
            if (action.equals("/Question/GetQuestionInformation")) {//do action for question result
                // There is a  Fragment of the Single Question
                changeFragment(QandAActivity.this, 2, result, null);
                return;
            } else if (action.equals("/answer/GetAnswerInformation")) {//do action for answer result
                // There is a  Fragment of the Single Answer
                changeFragment(QandAActivity.this, 3, result, null);
                return;
            } else if (result.startsWith("[")) {
                JSONArray questionsArray = null;
                try {
                    // A parse failure only logs and leaves questionsArray null, so neither branch
                    // below acts and data_loading stays as it was.
                    questionsArray = (JSONArray) new JSONTokener(result).nextValue();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // A non-empty array opens the latest-questions fragment with the raw text; the myQ
                // action also passes "myQ" as param2.
                if (questionsArray != null && questionsArray.length() > 0) {
                    if (action.equals("/question/GetQuestionstagClicked")) {
                        QandAActivity.changeFragment(QandAActivity.this, 0, result, null);
                    } else if (action.equals("/question/GetQuestionsmyQ")) {
                        QandAActivity.changeFragment(QandAActivity.this, 0, result, "myQ");
                    }
                } else {//show mesage there is no resultr
                    // For example, "[]" parses to length 0, which hides the loading indicator and
                    // shows the no-result toast.
                    if (questionsArray != null && questionsArray.length() == 0) {//no results
                        data_loading.setVisibility(View.GONE);
                        Toast.makeText(QandAActivity.this, R.string.no_result, Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                Toast.makeText(context, R.string.web_seervice_err, Toast.LENGTH_SHORT).show();
                Log.e("ressspo", result);
            }

        }
    };
}
