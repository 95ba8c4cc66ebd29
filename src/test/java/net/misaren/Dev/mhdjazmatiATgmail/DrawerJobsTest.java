/*
 * Robolectric tests that open each of four screens as a signed-in user, pick drawer items and
 * check what follows: the intent that starts, Misaren.GlobalPrefs, the static User instance and
 * Misaren.isAR, and the user record read back through StartJobsTest.userObject. open() must come
 * before tap(). It seeds the prefs and User, builds the screen, answers its start requests and
 * clears the intents it started while starting, so tap() sees only the intent its own item starts.
 */
package net.misaren.Dev.mhdjazmatiATgmail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AppCompatActivity;
import android.widget.Switch;

import net.misaren.Dev.mhdjazmatiATgmail.activity.BookmarksActivity;
import net.misaren.Dev.mhdjazmatiATgmail.activity.FullscreenActivity;
import net.misaren.Dev.mhdjazmatiATgmail.activity.MainActivity;
import net.misaren.Dev.mhdjazmatiATgmail.activity.QandAActivity;
import net.misaren.Dev.mhdjazmatiATgmail.activity.ScrollingActivity;
import net.misaren.Dev.mhdjazmatiATgmail.module.User;
import net.misaren.Dev.mhdjazmatiATgmail.network.WebServiceHandler;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

/** Jobs 7-11 from each screen's drawer: log out, language, invite, looking for job, links. */
@RunWith(RobolectricTestRunner.class)
public class DrawerJobsTest {

    /**
     * The four screens that share the drawer. Each test loops over all of them and passes the
     * simple name as the assertion message, so a failure names the screen that broke.
     */
    private static final Class<?>[] SCREENS = {MainActivity.class, ScrollingActivity.class, QandAActivity.class, BookmarksActivity.class};

    /**
     * Read again before each test. The looking-for-job test also reassigns it after each toggle,
     * so the next screen opens with the value last saved.
     */
    private JSONObject rami;

    @Before
    public void setUp() throws Exception {
        // StandIn.start() runs before the user record is read.
        StandIn.start();
        rami = StartJobsTest.userObject("rami@example.com", "rami1234");
    }

    /** A screen opened by the signed-in user, with its start requests answered. */
    @SuppressWarnings("unchecked")
    private static AppCompatActivity open(Class<?> screen, JSONObject user) throws Exception {
        // commit() writes synchronously, so both keys are stored before the activity is built.
        Misaren.GlobalPrefs.edit().putString("UserObj", user.toString()).putBoolean("isUserSigned", true).commit();
        // The User singleton is set as well as the prefs, and the log-out test checks that both
        // are reset.
        User.createInstance(user);
        // setup() takes the activity through create, start and resume, so its drawer is inflated
        // when this returns.
        AppCompatActivity a = Robolectric.buildActivity((Class<AppCompatActivity>) screen, new Intent()).setup().get();
        // The loop that follows pops every intent started during start-up. Without it, tap() would
        // return a leftover intent instead of the one its item started.
        StartJobsTest.drain();
        while (shadowOf(a).getNextStartedActivity() != null) ;
        return a;
    }

    /** Taps the drawer item and answers the intent it starts. */
    private static Intent tap(AppCompatActivity a, int item) {
        // The item is passed straight to the activity's listener, cast to
        // NavigationView.OnNavigationItemSelectedListener. A screen that does not implement it
        // throws ClassCastException.
        NavigationView nav = a.findViewById(R.id.nav_view);
        ((NavigationView.OnNavigationItemSelectedListener) a).onNavigationItemSelected(nav.getMenu().findItem(item));
        // This is null when the item starts no activity, as with the language item, which shows a
        // sheet.
        return shadowOf(a).getNextStartedActivity();
    }

    /**
     * A restart means FullscreenActivity started with FLAG_ACTIVITY_CLEAR_TASK, so the old task is
     * dropped.
     */
    private static void assertRestart(Intent next) {
        assertEquals(FullscreenActivity.class.getName(), next.getComponent().getClassName());
        // The flag is tested by bit mask because other flags may be set with it.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void logOutFromEachDrawer() throws Exception {
        for (Class<?> screen : SCREENS) {
            AppCompatActivity a = open(screen, rami);
            assertRestart(tap(a, R.id.log_out));
            // After log out the user type is -2 on every screen.
            assertEquals(screen.getSimpleName(), -2, User.getInstance().getUserType());
            // Both keys must be gone, not just the signed-in flag.
            assertFalse(Misaren.GlobalPrefs.contains("UserObj") || Misaren.GlobalPrefs.contains("isUserSigned"));
        }
        // A home screen launched after the last log out must hide the log-out item.
        MainActivity home = StartJobsTest.launch(null);
        assertFalse(((NavigationView) home.findViewById(R.id.nav_view)).getMenu().findItem(R.id.log_out).isVisible());
    }

    @Test
    public void languageFromEachDrawer() throws Exception {
        // The default locale is saved so that the finally block can restore it and a switch made
        // here does not carry into later tests.
        Locale before = Locale.getDefault();
        try {
            for (Class<?> screen : SCREENS) {
                AppCompatActivity a = open(screen, rami);
                // Each screen is switched to Arabic and then English, so it ends in English.
                for (boolean ar : new boolean[]{true, false}) {
                    // Null because the language item opens a bottom sheet rather than an activity.
                    assertNull(tap(a, R.id.nav_lang));
                    BottomSheetDialog sheet = (BottomSheetDialog) ShadowDialog.getLatestDialog();
                    sheet.findViewById(ar ? R.id.btn_ar_lng_borderless : R.id.btn_en_lng_borderless).performClick();
                    assertRestart(shadowOf(a).getNextStartedActivity());
                    // The fallback !ar makes a missing key fail instead of passing on the default.
                    assertEquals(screen.getSimpleName(), ar, Misaren.GlobalPrefs.getBoolean("isAR", !ar));
                    assertEquals(ar, Misaren.isAR);
                    // Checks the activity's own resource configuration, not just the stored flag.
                    assertEquals(ar ? "ar" : "en", a.getResources().getConfiguration().locale.getLanguage());
                    // The sheet is dismissed before the next tap opens a new one.
                    sheet.dismiss();
                }
            }
            // This pass uses btn_ar_lng, the other Arabic button, not the borderless one.
            AppCompatActivity a = open(MainActivity.class, rami);
            tap(a, R.id.nav_lang);
            ShadowDialog.getLatestDialog().findViewById(R.id.btn_ar_lng).performClick();
            assertTrue(Misaren.isAR);
            // Removing the cached country list makes the next launch fetch it again while Arabic
            // is set.
            Misaren.GlobalPrefs.edit().remove("PrefJsonCountries").commit();
            StartJobsTest.launch(null); // the restart asks with ar-SY
            // The first country name must come back in Arabic, which shows the Arabic locale
            // reached the fetch.
            assertEquals("سوريا", new JSONArray(Misaren.GlobalPrefs.getString("PrefJsonCountries", null)).getJSONObject(0).getString("name"));
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void inviteFromEachDrawer() throws Exception {
        for (Class<?> screen : SCREENS) {
            AppCompatActivity a = open(screen, rami);
            // The invite item starts a chooser titled invite_friend_by.
            Intent chooser = tap(a, R.id.nav_invite);
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            assertEquals(a.getString(R.string.invite_friend_by), chooser.getStringExtra(Intent.EXTRA_TITLE));
            // The wrapped ACTION_SEND intent carries invite_msg as its text.
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals(screen.getSimpleName(), a.getString(R.string.invite_msg), send.getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    @Test
    public void lookingForJobSwitchOnlyForIndividualProviders() throws Exception {
        // Opened offline by a job seeker, no screen sends the stored value or asks to retry.
        ConnectivityManager net = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is kept so that the second half can go back online.
        NetworkInfo online = net.getActiveNetworkInfo();
        // With no active network info the device reads as offline.
        shadowOf(net).setActiveNetworkInfo(null);
        for (Class<?> screen : SCREENS) {
            // The copy is made through toString() so that the put does not change the shared rami
            // object.
            AppCompatActivity a = open(screen, new JSONObject(rami.toString()).put("isLookingForJob", true));
            assertTrue(screen.getSimpleName(), ((Switch) ((NavigationView) a.findViewById(R.id.nav_view)).getMenu()
                    .findItem(R.id.nav_looking_job).getActionView()).isChecked());
            // Neither an error dialog nor a retry prompt may appear.
            assertNull(screen.getSimpleName(), ShadowDialog.getLatestDialog());
        }
        shadowOf(net).setActiveNetworkInfo(online);
        // value starts true and flips after each screen.
        boolean value = true;
        for (Class<?> screen : SCREENS) { // on, off, on, off: the stand-in ends as seeded
            AppCompatActivity a = open(screen, rami);
            NavigationView nav = a.findViewById(R.id.nav_view);
            assertTrue(nav.getMenu().findItem(R.id.nav_looking_job).isVisible());
            // UserObj is removed first, so the later prefs check proves the switch wrote the user
            // back.
            Misaren.GlobalPrefs.edit().remove("UserObj").commit();
            ((Switch) nav.getMenu().findItem(R.id.nav_looking_job).getActionView()).setChecked(value);
            StartJobsTest.drain();
            // The fresh user record must hold the new value, not just the local prefs.
            assertEquals(screen.getSimpleName(), value, StartJobsTest.userObject("rami@example.com", "rami1234").getBoolean("isLookingForJob"));
            assertEquals(value, new JSONObject(Misaren.GlobalPrefs.getString("UserObj", null)).getBoolean("isLookingForJob"));
            // Read again so that the next screen opens with the value just saved.
            rami = StartJobsTest.userObject("rami@example.com", "rami1234");
            value = !value;
        }
        // Neither of these two accounts may see the switch.
        for (String[] other : new String[][]{{"sara@example.com", "sara1234"}, {"shifa@example.com", "shifa1234"}}) {
            AppCompatActivity a = open(MainActivity.class, StartJobsTest.userObject(other[0], other[1]));
            assertFalse(((NavigationView) a.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_looking_job).isVisible());
        }
    }

    @Test
    public void drawerLinksOpenTheSitesPages() throws Exception {
        for (Class<?> screen : SCREENS) {
            AppCompatActivity a = open(screen, rami);
            // Ids are kept as strings so that each id and its path fit in one String[] pair; tap()
            // gets the id back through parseInt.
            String[][] links = {{"" + R.id.nav_about, "/Home/About"}, {"" + R.id.main_privacy, "/Home/Terms"},
                    {"" + R.id.nav_chng_pwrd, "/Account/RequestChangePassword"}};
            for (String[] link : links) {
                Intent view = tap(a, Integer.parseInt(link[0]));
                assertEquals(Intent.ACTION_VIEW, view.getAction());
                // The expected URL is the misaren.server property plus the path, and it must also
                // start with SERVER_DOMAIN_ONLY, so the property and the constant have to agree.
                assertEquals(screen.getSimpleName(), System.getProperty("misaren.server") + link[1], view.getDataString());
                assertTrue(view.getDataString().startsWith(WebServiceHandler.SERVER_DOMAIN_ONLY));
            }
        }
    }
}
