package net.misaren.Dev.mhdjazmatiATgmail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import net.misaren.Dev.mhdjazmatiATgmail.activity.FullscreenActivity;
import net.misaren.Dev.mhdjazmatiATgmail.activity.LoginActivity;
import net.misaren.Dev.mhdjazmatiATgmail.activity.MainActivity;
import net.misaren.Dev.mhdjazmatiATgmail.activity.PaperRequired;
import net.misaren.Dev.mhdjazmatiATgmail.activity.QandAActivity;
import net.misaren.Dev.mhdjazmatiATgmail.activity.ScrollingActivity;
import net.misaren.Dev.mhdjazmatiATgmail.fragment.AskQuestionFragment;
import net.misaren.Dev.mhdjazmatiATgmail.module.User;
import net.misaren.Dev.mhdjazmatiATgmail.network.WebServiceHandler;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;

/** Jobs 1-3: the launch, the update notice and the papers notice. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    @Before
    public void setUp() throws Exception {
        // StandIn.start launches the server only on its first call in the JVM and later returns
        // the same address; it must run before WebServiceHandler loads.
        StandIn.start();
    }

    /** The user object the stand-in answers to a sign-in (test set-up, not the job's path). */
    static JSONObject userObject(String email, String password) throws Exception {
        // LinkedHashMap keeps the parameters in insertion order for the request.
        LinkedHashMap<String, String> prms = new LinkedHashMap<>();
        prms.put(WebServiceHandler.PRM_EMAIL, email);
        prms.put(WebServiceHandler.PRM_PASSWORD, password);
        // Posts to SERVER_DOMAIN_ONLY plus the login path, unlike get, which uses SERVER_DOMAIN;
        // the body is parsed as the user object later stored under "UserObj".
        return new JSONObject(new WebServiceHandler().makeServiceCall(WebServiceHandler.SERVER_DOMAIN_ONLY
                + WebServiceHandler.AUTHENTICATION_ADI_ACCOUNT_LOGIN, WebServiceHandler.POST, prms, null));
    }

    /** The app's start with the given stored user (null: none), followed to the home screen. */
    static MainActivity launch(JSONObject stored) throws Exception {
        // commit writes synchronously, so the splash reads the stored user on its first access.
        if (stored != null)
            Misaren.GlobalPrefs.edit().putString("UserObj", stored.toString()).putBoolean("isUserSigned", true).commit();
        Activity splash = Robolectric.buildActivity(FullscreenActivity.class).setup().get();
        // The intent the splash started is reused below, so MainActivity receives the same extras.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // Favourite cards are awaited only when a user is stored, since only then are they
        // fetched.
        StandIn.idleUntil(() -> Misaren.GlobalPrefs.contains("PrefJsonTop10Data")
                && Misaren.GlobalPrefs.contains("PrefJsonCountries") && Misaren.GlobalPrefs.contains("PrefJsonAccountType")
                && Misaren.GlobalPrefs.contains("PrefJsonGetCategories")
                && (stored == null || Misaren.GlobalPrefs.contains("PrefJsonFavCards")));
        MainActivity home = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Lets the requests MainActivity started finish before any assertion.
        drain();
        return home;
    }

    /** Waits until the requests made so far have been handled (AsyncTask runs them in order). */
    static void drain() throws Exception {
        // A one-element array, because the anonymous task cannot assign a local variable.
        boolean[] done = {false};
        // An empty task: AsyncTask runs tasks one after another, so its onPostExecute runs on the
        // main looper after every earlier task has finished.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                return null;
            }

            @Override
            protected void onPostExecute(Void v) {
                done[0] = true;
            }
        }.execute();
        StandIn.idleUntil(() -> done[0]);
    }

    static String get(String path, String key, String value) throws Exception {
        LinkedHashMap<String, String> prms = new LinkedHashMap<>();
        prms.put(key, value);
        // Sends a single-parameter GET and returns the raw body, so it can be compared with what
        // the app cached.
        return new WebServiceHandler().makeServiceCall(WebServiceHandler.SERVER_DOMAIN + path, WebServiceHandler.GET, prms, null);
    }

    static boolean visible(NavigationView nav, int id) {
        // findItem returns null for an id missing from the menu, which would throw here.
        return nav.getMenu().findItem(id).isVisible();
    }

    @Test
    public void launchCachesListsAndOpensHome() throws Exception {
        MainActivity home = launch(null);
        // -2 is the user type with no stored user.
        assertEquals(-2, User.getInstance().getUserType());
        // The cache must equal the server's body for "en-US" exactly, not just parse to the same
        // data.
        assertEquals(get(WebServiceHandler.API_MOBILES_GET_COUNTRIES, WebServiceHandler.PRM_LANGUAGE_CODE, "en-US"),
                Misaren.GlobalPrefs.getString("PrefJsonCountries", null));
        assertEquals("Syria", new JSONArray(Misaren.GlobalPrefs.getString("PrefJsonCountries", null)).getJSONObject(0).getString("name"));
        assertTrue(new JSONArray(Misaren.GlobalPrefs.getString("PrefJsonAccountType", null)).length() > 0);
        assertTrue(new JSONArray(Misaren.GlobalPrefs.getString("PrefJsonGetCategories", null)).length() > 0);
        assertTrue(new JSONArray(Misaren.GlobalPrefs.getString("PrefJsonTop10Data", null)).length() > 0);
        assertTrue(MainActivity.width > 0 && MainActivity.height > 0);
        // curVersion 1 is not below the seed update code, so no dialog is shown.
        assertEquals(1, MainActivity.curVersion);
        assertNull(ShadowDialog.getLatestDialog()); // the stand-in's version is not newer

        NavigationView nav = home.findViewById(R.id.nav_view);
        // Signed out, the account items are hidden and only the general ones remain.
        assertFalse(visible(nav, R.id.log_out) || visible(nav, R.id.nav_edit_profile) || visible(nav, R.id.nav_looking_job));
        assertTrue(visible(nav, R.id.nav_lang) && visible(nav, R.id.nav_about));
        home.findViewById(R.id.home_directory).performClick();
        assertEquals(ScrollingActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        home.findViewById(R.id.home_qanda).performClick();
        assertEquals(QandAActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertEquals(View.VISIBLE, home.findViewById(R.id.home_sign_in).getVisibility());
        home.findViewById(R.id.home_sign_in).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        home.findViewById(R.id.home_ask).performClick(); // signed out: sign in first
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void launchRestoresTheStoredUser() throws Exception {
        MainActivity home = launch(userObject("rami@example.com", "rami1234"));
        User user = User.getInstance();
        // The seed user rami has id "1" and user type 0.
        assertEquals("1", user.getUserID());
        assertEquals(0, user.getUserType());
        // Parsing and re-serialising the server's answer matches the format the app stores.
        assertEquals(new JSONArray(get(WebServiceHandler.API_MOBILES_GET_FAVORITE_HEALTH_CARE_PROVIDER,
                WebServiceHandler.PRM_USER_ID, "1")).toString(), Misaren.GlobalPrefs.getString("PrefJsonFavCards", null));
        NavigationView nav = home.findViewById(R.id.nav_view);
        assertEquals("Rami Haddad", ((TextView) nav.getHeaderView(0).findViewById(R.id.main_detail)).getText().toString());
        assertNotNull(MainActivity.iv.getDrawable());
        assertTrue(visible(nav, R.id.log_out) && visible(nav, R.id.nav_edit_profile) && visible(nav, R.id.nav_looking_job));
        assertEquals(View.GONE, home.findViewById(R.id.home_sign_in).getVisibility());
        assertNull(shadowOf(home).getNextStartedActivity()); // papers sent
        home.findViewById(R.id.home_ask).performClick();
        Intent ask = shadowOf(home).getNextStartedActivity();
        assertEquals(QandAActivity.class.getName(), ask.getComponent().getClassName());
        // The ask intent opens QandAActivity straight on AskQuestionFragment.
        QandAActivity asking = Robolectric.buildActivity(QandAActivity.class, ask).setup().get();
        assertTrue(asking.getSupportFragmentManager().findFragmentById(R.id.content) instanceof AskQuestionFragment);
    }

    @Test
    public void updateNoticeOffersSkipUnlessForced() throws Exception {
        // Edits the running server's data copy; the finally block restores the seed so later tests
        // see it unchanged.
        Path update = StandIn.data().resolve("update.json");
        String seed = new String(Files.readAllBytes(update), StandardCharsets.UTF_8);
        try {
            for (boolean aggressive : new boolean[]{false, true}) {
                // Code 2 is above curVersion 1, so each launch shows the update dialog.
                Files.write(update, ("{\"code\": 2, \"isAggressive\": " + aggressive + ", \"googlePlayUrl\": \"https://play.example/app\","
                        + " \"directUrl\": \"https://direct.example/app.apk\"}").getBytes(StandardCharsets.UTF_8));
                MainActivity home = launch(null);
                AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
                assertTrue(dialog.isShowing());
                // The neutral (skip) button is hidden only when the update is aggressive.
                assertEquals(aggressive ? View.GONE : View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
                // The negative button opens the direct APK link, and an aggressive update also
                // finishes home.
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
                StandIn.idleUntil(() -> true);
                Intent link = shadowOf(home).getNextStartedActivity();
                assertEquals(Intent.ACTION_VIEW, link.getAction());
                assertEquals("https://direct.example/app.apk", link.getDataString());
                assertEquals(aggressive, home.isFinishing());
            }
        } finally {
            Files.write(update, seed.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void papersNoticeOnlyWhenNotSent() throws Exception {
        MainActivity home = launch(userObject("lina@example.com", "lina1234"));
        // lina has not sent papers, so home opens PaperRequired.
        assertEquals(PaperRequired.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // Clears lina's user and caches so the second launch starts fresh.
        Misaren.GlobalPrefs.edit().clear().commit();
        home = launch(userObject("shifa@example.com", "shifa1234"));
        // isPaperSent is stored as the string "true", not as a boolean.
        assertEquals("true", Misaren.GlobalPrefs.getString("isPaperSent", null));
        assertNull(shadowOf(home).getNextStartedActivity());
    }
}
