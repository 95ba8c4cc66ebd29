/*
 * Robolectric tests of the provider directory, reached from home. They cover top-ten paging, text
 * search with suggestions and history, the advanced search sheet, the call button's permission
 * flow and voice search. The app is driven as a user would: the splash runs, the tests wait until
 * its lists are cached in GlobalPrefs, and each next screen is built from the intent the previous
 * one started. Expected counts come from calling WebServiceHandler directly with the same
 * parameters. setUp clears the LocalBroadcastManager singleton for every test and registers six
 * extra providers once per run; several static helpers are shared with ProfileTest.
 */
package net.misaren.Dev.mhdjazmatiATgmail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.arlib.floatingsearchview.FloatingSearchView;

import net.misaren.Dev.mhdjazmatiATgmail.activity.FullscreenActivity;
import net.misaren.Dev.mhdjazmatiATgmail.activity.MainActivity;
import net.misaren.Dev.mhdjazmatiATgmail.activity.ProfileActivity;
import net.misaren.Dev.mhdjazmatiATgmail.activity.ScrollingActivity;
import net.misaren.Dev.mhdjazmatiATgmail.network.AsyncCallWebService;
import net.misaren.Dev.mhdjazmatiATgmail.network.WebServiceHandler;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/** Jobs 12-16: the provider directory as home opens it, against the stand-in web API. */
@RunWith(RobolectricTestRunner.class)
public class DirectoryTest {

    /**
     * Static, so the six extra providers are registered only on the first setUp of this run and
     * not once per test.
     */
    private static boolean morePeople;

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        // LocalBroadcastManager is a static singleton: the screens of earlier tests, never
        // paused, would still receive this test's results.
        java.lang.reflect.Field one = android.support.v4.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
        one.setAccessible(true);
        one.set(null, null);
        if (!morePeople) { // eleven providers and more, so that the top ten has a second page
            // Each index gives its own email, mobile and touch-point name (for example i = 3 gives
            // "Page Clinic 3"), so the six registrations do not clash with each other.
            for (int i = 0; i < 6; i++)
                new WebServiceHandler().makeServiceCall(WebServiceHandler.SERVER_DOMAIN + WebServiceHandler.API_MOBILES_REGISTER_HEALTH_CARE_PROVIDER,
                        WebServiceHandler.POST, null, new JSONObject("{firstName: Page, lastName: P" + i + ", email: 'page" + i
                                + "@example.com', mobile: '96394410009" + i + "', gender: '0', dateOfBirth: '1980-01-01', countryId: '1',"
                                + " cityId: '1', inTouchPointName: 'Page Clinic " + i + "', healthcareProviderType: 0}"));
            // Set only after all six calls, so an exception part way through leaves it false.
            morePeople = true;
        }
    }

    // ---- shared with ProfileTest ----

    /** Signs in at the stand-in as LoginActivity does and stores its answer as Save_mUser would. */
    static void signIn(String email, String password) throws Exception {
        // The keys carry their own query separators, as "&rememberMe" shows, and LinkedHashMap
        // keeps them in insertion order.
        LinkedHashMap<String, String> prms = new LinkedHashMap<>();
        prms.put(WebServiceHandler.PRM_EMAIL, email);
        prms.put(WebServiceHandler.PRM_PASSWORD, password);
        prms.put("&rememberMe", "true");
        // Sign-in goes to SERVER_DOMAIN_ONLY, while the other calls here use SERVER_DOMAIN.
        String user = new WebServiceHandler().makeServiceCall(WebServiceHandler.SERVER_DOMAIN_ONLY
                + WebServiceHandler.AUTHENTICATION_ADI_ACCOUNT_LOGIN, WebServiceHandler.POST, prms, null);
        // The raw answer body is stored unchanged as "UserObj". apply writes to disk later, but
        // the value can be read from the preferences at once.
        Misaren.GlobalPrefs.edit().putString("UserObj", user).putBoolean("isUserSigned", true).apply();
    }

    /** The app's start: the splash, then home. */
    static MainActivity home() throws Exception {
        // Home is built only after the splash has cached the top ten, the account types and the
        // countries, since home and the directory read them from GlobalPrefs.
        Activity splash = Robolectric.buildActivity(FullscreenActivity.class).setup().get();
        StandIn.idleUntil(() -> Misaren.GlobalPrefs.contains("PrefJsonTop10Data")
                && Misaren.GlobalPrefs.contains("PrefJsonAccountType")
                && Misaren.GlobalPrefs.contains("PrefJsonCountries"));
        // Home is built from the intent the splash itself started, so it gets whatever extras the
        // splash passes.
        return Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
    }

    static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails at once if the screen started is not the one expected.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    static ScrollingActivity directory() throws Exception {
        MainActivity home = home();
        home.findViewById(R.id.home_directory).performClick();
        return next(home, ScrollingActivity.class);
    }

    static RecyclerView cards(Activity a, int id) throws Exception {
        RecyclerView rv = a.findViewById(id);
        // Waits for an adapter and at least one laid-out card, since the cards come from an
        // asynchronous answer.
        StandIn.idleUntil(() -> rv.getAdapter() != null && rv.getChildCount() > 0);
        // One second of main-looper time lets the cards' entrance finish, so their positions and
        // texts are final before the test reads them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the cards' entrance
        return rv;
    }

    static String cardText(RecyclerView rv, int child, int id) {
        return ((TextView) rv.getChildAt(child).findViewById(id)).getText().toString();
    }

    /** A tap at the middle of a view, as a finger gives it. */
    static void tap(View v, float x, float y) {
        // Both events share one down time and the up comes 50 ms later, which reads as a short
        // tap. The coordinates are in the receiving view's own space.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void tapCard(RecyclerView rv, int child) {
        View c = rv.getChildAt(child);
        // The child's centre in RecyclerView coordinates; getX and getY include any translation.
        // It is sent to the RecyclerView, so a touch listener on the list sees it as a tap on that
        // card.
        tap(rv, c.getX() + c.getWidth() / 2f, c.getY() + c.getHeight() / 2f);
    }

    /** The rows of the last bottom-sheet list the app showed. */
    static LinearLayout sheetList() {
        return ShadowDialog.getLatestDialog().findViewById(R.id.bd_container);
    }

    static JSONArray call(String path, String method, LinkedHashMap<String, String> prms, JSONObject body) throws Exception {
        // The body must be a JSON array. An error object would throw here and fail the test.
        return new JSONArray(new WebServiceHandler().makeServiceCall(WebServiceHandler.SERVER_DOMAIN + path, method, prms, body));
    }

    // ---- the jobs ----

    @Test
    public void topTenCardsShowAndTheLastOneLoadsTheNextPage() throws Exception {
        ScrollingActivity a = directory();
        RecyclerView rv = cards(a, R.id.my_recycler_view_search_activity);
        JSONArray top = new JSONArray(Misaren.GlobalPrefs.getString("PrefJsonTop10Data", null));
        // The cached first page holds exactly ten providers.
        assertEquals(10, top.length());
        assertEquals(10, rv.getAdapter().getItemCount());
        assertEquals(top.getJSONObject(0).getString("inTouchPointName"), cardText(rv, 0, R.id.name));
        assertEquals(top.getJSONObject(0).getString("mobile"), cardText(rv, 0, R.id.phone));

        // Any insertion must start at position 10, after the first page, and must add at least one
        // provider.
        RecyclerView.AdapterDataObserver seen = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                assertEquals(10, positionStart);
                assertTrue(itemCount > 0);
            }
        };
        rv.getAdapter().registerAdapterDataObserver(seen);
        // Scrolling binds the last of the ten cards.
        rv.scrollToPosition(9); // binding the last card asks for page 1
        StandIn.idleUntil(() -> rv.getAdapter().getItemCount() > 10);
        JSONArray all = new JSONArray(Misaren.GlobalPrefs.getString("PrefJsonTop10Data", null));
        // Pages loaded later are not written into the cache.
        assertEquals("the cached first page stays", 10, all.length());
        LinkedHashMap<String, String> prms = new LinkedHashMap<>();
        prms.put("?pageNumber", "1");
        // Page numbers count from zero, so page 1 is the one after the cached ten. Every provider
        // it holds must be appended to the list.
        assertEquals(call(WebServiceHandler.API_MOBILES_GET_TOP_TEN_HEALTH_CARE_PROVIDER, "POST", prms, null).length(),
                rv.getAdapter().getItemCount() - 10);
    }

    @Test
    public void pagingStopsOnceSearchResultsAreShown() throws Exception {
        MainActivity home = home();
        home.findViewById(R.id.home_directory).performClick();
        // The controller is kept so the test can later pause, stop, restart and resume the screen.
        ActivityController<ScrollingActivity> screen = Robolectric.buildActivity(ScrollingActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        ScrollingActivity a = screen.get();
        RecyclerView rv = cards(a, R.id.my_recycler_view_search_activity);
        FloatingSearchView bar = a.findViewById(R.id.floating_search_view);
        bar.setSearchFocused(true);
        EditText input = bar.findViewById(com.arlib.floatingsearchview.R.id.search_bar_text);
        input.setText("Hospital");
        // Enter submits the typed query as a search.
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // The last top-ten card, bound before the results come, asks for a page that comes after them.
        rv.scrollToPosition(9);
        // Measuring and laying out now binds the ninth card before the search answer arrives.
        rv.measure(View.MeasureSpec.makeMeasureSpec(rv.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(rv.getHeight(), View.MeasureSpec.EXACTLY));
        rv.layout(rv.getLeft(), rv.getTop(), rv.getRight(), rv.getBottom());
        // A count other than 10 means the search results have replaced the top ten.
        StandIn.idleUntil(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() != 10);
        // Time and idling, twice over, give a late page the chance to arrive, so these counts
        // would catch it if it were appended.
        SystemClock.sleep(300);
        StandIn.idleUntil(() -> true);
        assertEquals("the late page is not added to search results", 1, rv.getAdapter().getItemCount());
        // Scrolling back to the top binds cards again; that must not start paging over search
        // results.
        rv.scrollToPosition(0);
        SystemClock.sleep(300);
        StandIn.idleUntil(() -> true);
        assertEquals("no page is added to search results", 1, rv.getAdapter().getItemCount());

        // Back from the result's profile, the result still shows.
        tapCard(rv, 0);
        assertEquals(ProfileActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // Mimics leaving for the profile screen and coming back; the result must still be listed
        // after resume.
        screen.pause().stop().restart().resume();
        StandIn.idleUntil(() -> true);
        assertEquals(1, rv.getAdapter().getItemCount());
        assertEquals("Al Shifa Hospital", cardText(rv, 0, R.id.name));

        // Opened again, the directory shows the top ten, which pages again.
        RecyclerView again = cards(directory(), R.id.my_recycler_view_search_activity);
        again.scrollToPosition(9);
        StandIn.idleUntil(() -> again.getAdapter().getItemCount() > 10);
    }

    @Test
    public void textSearchSuggestsSearchesAndKeepsHistory() throws Exception {
        ScrollingActivity a = directory();
        RecyclerView rv = cards(a, R.id.my_recycler_view_search_activity);
        FloatingSearchView bar = a.findViewById(R.id.floating_search_view);
        RecyclerView suggestions = bar.findViewById(com.arlib.floatingsearchview.R.id.suggestions_list);
        EditText input = bar.findViewById(com.arlib.floatingsearchview.R.id.search_bar_text);
        bar.setSearchFocused(true);
        input.setText("Dr");
        // Typing "Dr" must bring suggestions, at most six, the first starting with "Dr.".
        StandIn.idleUntil(() -> suggestions.getAdapter().getItemCount() > 0);
        assertTrue(suggestions.getAdapter().getItemCount() <= 6);
        assertTrue(((com.arlib.floatingsearchview.suggestions.SearchSuggestionsAdapter) suggestions.getAdapter())
                .getDataSet().get(0).getBody().startsWith("Dr."));

        // An empty submit does nothing.
        input.setText("");
        RecyclerView.Adapter<?> before = rv.getAdapter();
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        StandIn.idleUntil(() -> true);
        // An empty submit keeps the same adapter and writes no history.
        assertEquals(before, rv.getAdapter());
        assertNull(Misaren.GlobalPrefs.getString("HistorySuggestion", null));

        // Five submits: the history keeps the four last distinct ones.
        for (String q : new String[]{"Rami", "Lina", "Rami", "Pharmacy", "Hospital", "Damascus"}) {
            RecyclerView.Adapter<?> prev = rv.getAdapter();
            // Focus comes before typing so the history list shows and settles first.
            bar.setSearchFocused(true); // the history shows before the user types
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            input.setText(q);
            input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
            // Each search installs a new adapter, so a changed adapter means the answer has
            // arrived.
            StandIn.idleUntil(() -> rv.getAdapter() != prev);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            RecyclerView.Adapter<?> now = rv.getAdapter();
            if (q.equals("Hospital")) {
                assertEquals(1, now.getItemCount());
                assertEquals("Al Shifa Hospital", cardText(rv, 0, R.id.name));
            }
        }
        // The history is JSON text, oldest first. A repeat is not added again and the oldest entry
        // drops past four. Trace: Rami, Lina; the second Rami is skipped; Pharmacy, Hospital;
        // Damascus pushes out Rami.
        assertEquals("[\"Lina\",\"Pharmacy\",\"Hospital\",\"Damascus\"]", Misaren.GlobalPrefs.getString("HistorySuggestion", null));
        bar.setSearchFocused(true);
        StandIn.idleUntil(() -> true);
        // Focusing the bar again lists the four stored entries.
        assertEquals(4, suggestions.getAdapter().getItemCount());

        // A search answered with an error object shows no result.
        new AsyncCallWebService(a, StandIn.failing(500, "{\"message\":\"Server error\"}"), WebServiceHandler.API_MOBILES_TEXT_SEARCH,
                "POST", new LinkedHashMap<>()).execute("onSearchAction");
        StandIn.idleUntil(() -> a.findViewById(R.id.no_result).getVisibility() == View.VISIBLE);
    }

    /** Picks row i of the list sheet that the button opens once its list is cached. */
    static void pick(Dialog sheet, int button, String cached, int row) throws Exception {
        // The sheet's buttons list what is cached under the given key, so the pick waits for that
        // key first and then idles once before tapping.
        StandIn.idleUntil(() -> Misaren.GlobalPrefs.contains(cached));
        shadowOf(Looper.getMainLooper()).idle();
        sheet.findViewById(button).performClick();
        // Rows are counted from the top of the sheet's list; no check is made that the row exists.
        sheetList().getChildAt(row).performClick();
        StandIn.idleUntil(() -> true);
    }

    private static String names(RecyclerView rv) throws Exception {
        StringBuilder b = new StringBuilder();
        // Only cards that are laid out are read, each name followed by ";".
        for (int i = 0; i < rv.getChildCount(); i++) b.append(cardText(rv, i, R.id.name)).append(";");
        return b.toString();
    }

    @Test
    public void advancedSearchSheetBuildsTheFilterAndShowsItsResults() throws Exception {
        ScrollingActivity a = directory();
        RecyclerView rv = cards(a, R.id.my_recycler_view_search_activity);
        // The floating button opens the advanced search sheet, whose type starts as Doctor.
        a.findViewById(R.id.fab).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertEquals("Doctor", ((TextView) sheet.findViewById(R.id.button)).getText().toString());
        StandIn.idleUntil(() -> Misaren.GlobalPrefs.contains("PrefJsonSpecification"));
        pick(sheet, R.id.specialty, "PrefJsonSpecification", 0);          // Cardiology
        pick(sheet, R.id.subspecialty, "PrefJsonSubSpecification", 0);    // Interventional cardiology
        pick(sheet, R.id.country, "PrefJsonCountries", 0);                // Syria
        pick(sheet, R.id.city, "PrefJsonCitiesByCountry", 0);             // Damascus
        assertEquals("Damascus", ((TextView) sheet.findViewById(R.id.city)).getText().toString());
        ((CheckBox) sheet.findViewById(R.id.malecb)).setChecked(true);
        RecyclerView.Adapter<?> before = rv.getAdapter();
        sheet.findViewById(R.id.search).performClick();
        // A new adapter marks the arrival of the filtered results.
        StandIn.idleUntil(() -> rv.getAdapter() != before);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Cardiology, the interventional subspecialty, the first city and the male box leave a
        // single doctor.
        assertEquals("Dr. Rami Haddad;", names(rv));

        // A new specialty drops the subspecialty chosen for the old one: Lina (Pediatrics,
        // Neonatology).
        a.findViewById(R.id.fab).performClick();
        Dialog sheetB = ShadowDialog.getLatestDialog();
        // Removing the cached subspecialties makes the next pick wait for the list fetched for the
        // specialty just chosen.
        Misaren.GlobalPrefs.edit().remove("PrefJsonSubSpecification").commit();
        pick(sheetB, R.id.specialty, "PrefJsonSpecification", 0);       // Cardiology
        pick(sheetB, R.id.subspecialty, "PrefJsonSubSpecification", 0); // Interventional cardiology
        // Choosing Pediatrics must drop the cardiology subspecialty, or else no pediatric doctor
        // could match.
        pick(sheetB, R.id.specialty, "PrefJsonSpecification", 1);       // Pediatrics
        RecyclerView.Adapter<?> beforeB = rv.getAdapter();
        sheetB.findViewById(R.id.search).performClick();
        StandIn.idleUntil(() -> rv.getAdapter() != beforeB);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Dr. Lina Khoury;", names(rv));

        // Another pick of the type drops the specialty chosen before: all doctors.
        LinkedHashMap<String, String> page = new LinkedHashMap<>();
        page.put("?pageNumber", "0");
        page.put("&pageSize", "60");
        // The expected count is every doctor, filtered on account type 1 only, in one page of
        // sixty.
        int doctors = call(WebServiceHandler.API_MOBILES_ADVANCED_SEARCH, "POST", page, new JSONObject("{accountId: '1'}")).length();
        a.findViewById(R.id.fab).performClick();
        Dialog sheetC = ShadowDialog.getLatestDialog();
        pick(sheetC, R.id.specialty, "PrefJsonSpecification", 0);       // Cardiology
        sheetC.findViewById(R.id.button).performClick();
        // Picking the type again, even the same Doctor, must clear the specialty chosen before it.
        sheetList().getChildAt(0).performClick();                        // Doctor
        RecyclerView.Adapter<?> beforeC = rv.getAdapter();
        sheetC.findViewById(R.id.search).performClick();
        StandIn.idleUntil(() -> rv.getAdapter() != beforeC);
        // The result count equals the count with no specialty, which shows the specialty was
        // dropped.
        assertEquals(doctors, rv.getAdapter().getItemCount());

        // Both genders ticked send none; five stars of the first endorsement kind (Diagnosis:
        // Rami 4.5, Lina 5) leave Lina.
        a.findViewById(R.id.fab).performClick();
        Dialog sheet2 = ShadowDialog.getLatestDialog();
        // The endorsement spinner gets its adapter only after a server answer, so the test waits
        // before rating.
        StandIn.idleUntil(() -> ((android.widget.Spinner) sheet2.findViewById(R.id.end_spinner)).getAdapter() != null);
        shadowOf(Looper.getMainLooper()).idle();
        ((CheckBox) sheet2.findViewById(R.id.malecb)).setChecked(true);
        ((CheckBox) sheet2.findViewById(R.id.femalecb)).setChecked(true);
        ((RatingBar) sheet2.findViewById(R.id.rating_bar)).setRating(5f);
        RecyclerView.Adapter<?> before2 = rv.getAdapter();
        sheet2.findViewById(R.id.search).performClick();
        StandIn.idleUntil(() -> rv.getAdapter() != before2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // With both genders ticked no gender is sent. A 5-star minimum keeps the doctor rated 5
        // and drops the one rated 4.5.
        assertEquals("Dr. Lina Khoury;", names(rv));

        // Another account type offers the job seekers' box.
        LinkedHashMap<String, String> prms = new LinkedHashMap<>();
        prms.put("?pageNumber", "0");
        prms.put("&pageSize", "60");
        // The expected count of job seekers among account type 2, fetched with the same page
        // settings the sheet uses.
        JSONArray seekers = call(WebServiceHandler.API_MOBILES_ADVANCED_SEARCH, "POST", prms,
                new JSONObject("{accountId: '2', isLookingForJob: true}"));
        a.findViewById(R.id.fab).performClick();
        Dialog sheet3 = ShadowDialog.getLatestDialog();
        sheet3.findViewById(R.id.button).performClick();
        // Row 1, the second account type, must make the job-seekers box visible.
        sheetList().getChildAt(1).performClick();
        assertEquals(View.VISIBLE, sheet3.findViewById(R.id.job_seekerscb).getVisibility());
        ((CheckBox) sheet3.findViewById(R.id.job_seekerscb)).setChecked(true);
        RecyclerView.Adapter<?> before3 = rv.getAdapter();
        sheet3.findViewById(R.id.search).performClick();
        StandIn.idleUntil(() -> rv.getAdapter() != before3);
        // Both outcomes are covered: no seekers must show the no-result view, otherwise the list
        // size must match the server's count.
        if (seekers.length() == 0) assertEquals(View.VISIBLE, a.findViewById(R.id.no_result).getVisibility());
        else assertEquals(seekers.length(), rv.getAdapter().getItemCount());

        // Without cached account types the sheet asks to retry.
        Misaren.GlobalPrefs.edit().remove("PrefJsonAccountType").apply();
        a.findViewById(R.id.fab).performClick();
        // Every shown dialog is scanned, and |= keeps the flag true once a showing AlertDialog
        // with the int_nt_av message has been seen.
        boolean retry = false;
        for (Dialog d : ShadowDialog.getShownDialogs())
            retry |= d.isShowing() && d instanceof android.support.v7.app.AlertDialog
                    && ((TextView) d.findViewById(android.R.id.message)).getText().toString().equals(a.getString(R.string.int_nt_av));
        assertTrue(retry);
    }

    @Test
    public void callIconAsksForThePermissionThenCalls() throws Exception {
        ScrollingActivity a = directory();
        RecyclerView rv = cards(a, R.id.my_recycler_view_search_activity);
        String mobile = cardText(rv, 0, R.id.phone);
        // With the permission denied, tapping the phone icon must ask for it instead of calling.
        shadowOf(a.getApplication()).denyPermissions(Manifest.permission.CALL_PHONE);
        rv.getChildAt(0).findViewById(R.id.imageView2).performClick();
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        // Clears the start made by the permission request, so only a call started afterwards can
        // be seen.
        shadowOf(a).clearNextStartedActivities(); // the system's permission screen
        // Request code 123 with result -1, PERMISSION_DENIED. A refusal must start nothing.
        a.onRequestPermissionsResult(123, new String[]{Manifest.permission.CALL_PHONE}, new int[]{-1});
        assertNull("refused: no call", shadowOf(a).getNextStartedActivity());

        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        // Result 0 is PERMISSION_GRANTED. The call then goes to the first card's number, the one
        // tapped before the request.
        a.onRequestPermissionsResult(123, new String[]{Manifest.permission.CALL_PHONE}, new int[]{0});
        Intent call = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + mobile, call.getDataString());
        // With the permission already granted, the second card calls its own number at once.
        rv.getChildAt(1).findViewById(R.id.imageView2).performClick();
        assertEquals("tel:" + cardText(rv, 1, R.id.phone), shadowOf(a).getNextStartedActivity().getDataString());
    }

    @Test
    public void voiceSearchResultFillsTheBar() throws Exception {
        ScrollingActivity a = directory();
        FloatingSearchView bar = a.findViewById(R.id.floating_search_view);
        StandIn.idleUntil(() -> true);
        android.view.ViewGroup menu = bar.findViewById(com.arlib.floatingsearchview.R.id.menu_view);
        // The first child of the bar's menu is the microphone.
        menu.getChildAt(0).performClick(); // the microphone
        org.robolectric.shadows.ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.intent.getAction());
        ArrayList<String> heard = new ArrayList<>();
        heard.add("cardiology");
        heard.add("cardiologist");
        // The recognizer returns two candidates. The bar must take the first one as its query.
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, heard));
        assertEquals("cardiology", bar.getQuery());
    }
}
