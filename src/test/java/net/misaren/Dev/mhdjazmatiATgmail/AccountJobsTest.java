/*
 * Robolectric tests that go through the real sign-in, registration and profile-edit screens by
 * tapping their views and following the intents each screen starts. Helpers build each next screen
 * from the exact intent the previous one started, so its extras, such as pos, carry over. Results
 * are checked in three places: the "UserObj" and "isUserSigned" entries of GlobalPrefs, the shared
 * User, and direct WebServiceHandler calls to the availability endpoints. Each test runs after
 * StandIn.start, and every successful flow ends with a FullscreenActivity start in a cleared task.
 */
package net.misaren.Dev.mhdjazmatiATgmail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import net.misaren.Dev.mhdjazmatiATgmail.activity.FullscreenActivity;
import net.misaren.Dev.mhdjazmatiATgmail.activity.LoginActivity;
import net.misaren.Dev.mhdjazmatiATgmail.activity.MainActivity;
import net.misaren.Dev.mhdjazmatiATgmail.activity.PaperRequired;
import net.misaren.Dev.mhdjazmatiATgmail.fragment.RegSteps;
import net.misaren.Dev.mhdjazmatiATgmail.module.User;
import net.misaren.Dev.mhdjazmatiATgmail.network.WebServiceHandler;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.LinkedHashMap;

/** Jobs 4-6: sign in, register, edit profile, and the slide's rules. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * Runs before each test, so every test begins with StandIn freshly started.
     */
    @Before
    public void setUp() throws Exception {
        StandIn.start();
    }

    /**
     * Home is launched with no user (null). Its sign-in button must start LoginActivity, and the
     * login screen is then built from that same intent.
     */
    private static LoginActivity signInScreen() throws Exception {
        MainActivity home = StartJobsTest.launch(null);
        home.findViewById(R.id.home_sign_in).performClick();
        Intent login = shadowOf(home).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        return Robolectric.buildActivity(LoginActivity.class, login).setup().get();
    }

    /** From the sign-in screen, "register" and the item for pos 0 (provider) or 1 (normal user). */
    private static RegSteps registerScreen(int which) throws Exception {
        LoginActivity login = signInScreen();
        login.findViewById(R.id.login_register).performClick();
        // The register button shows a choice list. Passing which as both position and id fires the
        // item's click listener the way a tap would.
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        choice.getListView().performItemClick(null, which, which);
        Intent reg = shadowOf(login).getNextStartedActivity();
        // The default is -9 so that a missing extra fails the check instead of passing as 0 or -1.
        assertEquals(which, reg.getIntExtra("pos", -9));
        return open(reg);
    }

    private static RegSteps open(Intent reg) throws Exception {
        RegSteps steps = Robolectric.buildActivity(RegSteps.class, reg).setup().get();
        // The slide's fields are not there right after setup, so the helper idles until the email
        // field appears before any test touches it.
        StandIn.idleUntil(() -> steps.findViewById(R.id.email) != null);
        return steps;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static CharSequence error(Activity a, int id) {
        return ((EditText) a.findViewById(id)).getError();
    }

    /**
     * Sets the text and then runs StartJobsTest.drain, so that work the field's listeners start,
     * such as the availability checks that later set errors, has run before the next assertion.
     */
    private static void type(Activity a, int id, String text) throws Exception {
        ((EditText) a.findViewById(id)).setText(text);
        StartJobsTest.drain();
    }

    private static void done(RegSteps steps) throws Exception {
        // This is the DONE button of the appintro slide layout, not a view of the app's own
        // layout.
        steps.findViewById(com.github.paolorotolo.appintro.R.id.done).performClick();
        // The condition is always true; it is used where no particular result is awaited, only
        // pending work.
        StandIn.idleUntil(() -> true);
    }

    /** True when a shown view (the slide or a snackbar) holds the string. */
    private static boolean shows(View v, String text) {
        // A view that is not VISIBLE ends the search for its whole subtree, so text under a GONE
        // parent counts as not shown. A match needs the full text to be equal.
        if (v.getVisibility() != View.VISIBLE) return false;
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    private static boolean shows(Activity a, int string) {
        // Resolves the string id in the activity's own resources, so it is compared in the
        // language the screen uses.
        return shows(a.getWindow().getDecorView(), a.getString(string));
    }

    private static void pickBirth(RegSteps steps) throws Exception {
        steps.findViewById(R.id.date_of_birth).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so month 2 is March: the slide then shows month 3 and
        // the stored date has month 03.
        picker.updateDate(1990, 2, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIn.idleUntil(() -> true);
    }

    /** Taps the row with the name in the bottom sheet the button opens. */
    private static void pick(RegSteps steps, int button, String name) throws Exception {
        steps.findViewById(button).performClick();
        // Every row whose text equals the name is clicked. If no row matches, nothing is clicked
        // and the field keeps its old value.
        ViewGroup rows = ShadowDialog.getLatestDialog().findViewById(R.id.bd_container);
        for (int i = 0; i < rows.getChildCount(); i++)
            if (((TextView) rows.getChildAt(i)).getText().toString().equals(name)) rows.getChildAt(i).performClick();
        StartJobsTest.drain();
    }

    /**
     * Fields are filled in the order the slide checks them. The city comes after the country
     * because the city button has no list until a country is chosen.
     */
    private static void fill(RegSteps steps, String email) throws Exception {
        pickBirth(steps);
        pick(steps, R.id.country, "Lebanon");
        pick(steps, R.id.city, "Beirut");
        steps.findViewById(R.id.female_radio).performClick();
        type(steps, R.id.email, email);
        type(steps, R.id.first_name, "Nour");
        type(steps, R.id.last_name, "Haddad");
        // The mobile is typed with a leading 0. After registration it is expected to be stored as
        // the country code followed by the digits without that 0.
        type(steps, R.id.mobile, "03123456");
    }

    /**
     * Success is expected to start FullscreenActivity with FLAG_ACTIVITY_CLEAR_TASK, the same
     * start Locale.setLocale makes.
     */
    private static Intent restart(Activity a) {
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(FullscreenActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        return next;
    }

    /**
     * Posts one parameter and reads the body with Boolean.parseBoolean. Anything other than "true"
     * (case ignored), including an error body, counts as not available.
     */
    private static boolean available(String path, String key, String value) throws Exception {
        LinkedHashMap<String, String> prms = new LinkedHashMap<>();
        prms.put(key, value);
        return Boolean.parseBoolean(new WebServiceHandler().makeServiceCall(WebServiceHandler.SERVER_DOMAIN + path,
                WebServiceHandler.POST, prms, null));
    }

    @Test
    public void signInStoresTheUserAndAWrongPasswordIsRefused() throws Exception {
        // The wrong password comes first. The error text must show while the user stays type -2,
        // nothing is stored and no screen starts. Then the right password must store the user.
        LoginActivity login = signInScreen();
        type(login, R.id.login_email, "rami@example.com");
        type(login, R.id.login_password, "wrong");
        login.findViewById(R.id.login_btn).performClick();
        StandIn.idleUntil(() -> login.findViewById(R.id.login_error).getVisibility() == View.VISIBLE);
        assertEquals("The email or password is incorrect.", text(login, R.id.login_error));
        assertEquals(-2, User.getInstance().getUserType());
        assertFalse(Misaren.GlobalPrefs.contains("UserObj"));
        assertNull(shadowOf(login).getNextStartedActivity());

        type(login, R.id.login_password, "rami1234");
        login.findViewById(R.id.login_btn).performClick();
        // The stored user is the signal that sign-in has finished. restart then checks that the
        // cleared-task start followed it.
        StandIn.idleUntil(() -> Misaren.GlobalPrefs.contains("UserObj"));
        restart(login);
        JSONObject stored = new JSONObject(Misaren.GlobalPrefs.getString("UserObj", null));
        JSONObject answer = StartJobsTest.userObject("rami@example.com", "rami1234");
        assertTrue(Misaren.GlobalPrefs.getBoolean("isUserSigned", false));
        assertEquals(0, stored.getInt("healthcareProviderType"));
        // The comparison is on text because the stored values passed through User's String fields.
        // For example, a numeric latitude 33.5 in the answer is stored as "33.5", and both sides
        // print as "33.5".
        for (String key : new String[]{"id", "firstName", "lastName", "photo", "country", "city", "specification",
                "subSpecification", "latitude", "longitude", "isLookingForJob"})
            assertEquals(key, answer.get(key).toString(), stored.get(key).toString());
        // The id comes back as text, since User keeps it in a String.
        assertEquals("1", stored.getString("id"));

        // A fresh home must build its drawer header from the stored user: first and last name
        // joined by one space.
        MainActivity home = StartJobsTest.launch(null);
        NavigationView nav = home.findViewById(R.id.nav_view);
        assertEquals("Rami Haddad", ((TextView) nav.getHeaderView(0).findViewById(R.id.main_detail)).getText().toString());
    }

    @Test
    public void registerNormalUserAndProvider() throws Exception {
        // Indexed by pos: entry 0 for the provider, entry 1 for the normal user.
        String[] emails = {"nour.provider@example.com", "nour.user@example.com"};
        for (int pos : new int[]{0, 1}) {
            RegSteps steps = registerScreen(pos);
            fill(steps, emails[pos]);
            done(steps);
            StandIn.idleUntil(() -> Misaren.GlobalPrefs.contains("UserObj"));
            restart(steps);
            JSONObject stored = new JSONObject(Misaren.GlobalPrefs.getString("UserObj", null));
            // Choice 0 registers an individual provider (type 0) and choice 1 a normal user (type
            // -1), matching the types in User's class comment.
            assertEquals(pos == 0 ? 0 : -1, stored.getInt("healthcareProviderType"));
            assertEquals(emails[pos], stored.getString("email"));
            // The Lebanese calling code is placed before the typed number, whose leading 0 has
            // been dropped.
            assertEquals("961" + "3123456", stored.getString("mobile"));
            assertEquals("1990-03-05", stored.getString("dateOfBirth"));
            assertEquals("Beirut", stored.getString("city"));
            // The female radio gives gender 1 (User's 0 male, 1 female). It is stored as the text
            // "1" through Save_mUser's String.valueOf.
            assertEquals("1", stored.getString("gender"));
            // For these registrations the touch-point name is built from the first and last name
            // joined by a space.
            assertEquals("Nour Haddad", stored.getString("inTouchPointName"));
            // Once registered, the email must no longer be offered as available.
            assertFalse(available(WebServiceHandler.API_MOBILES_IS_EMAIL_AVAILABLE, WebServiceHandler.PRM_EMAIL, emails[pos]));
            // commit clears the preferences synchronously. The second pass's wait on "UserObj"
            // therefore cannot be satisfied at once by the first pass's stored user.
            Misaren.GlobalPrefs.edit().clear().commit();
        }
    }

    @Test
    public void slideRefusesEachFailingFieldInOrder() throws Exception {
        // The normal-user registration, so the slide checks its fields without the provider-only
        // ones.
        RegSteps steps = registerScreen(1);
        // With no country picked, the city button must open no bottom sheet.
        steps.findViewById(R.id.city).performClick(); // no country yet: no list
        assertFalse(ShadowDialog.getLatestDialog() instanceof BottomSheetDialog);
        // Each DONE from here on must point at the first failing field, in this order: birth,
        // country, city, gender, then email, first name, last name, mobile.
        done(steps);
        assertTrue(shows(steps, R.string.plzbirth));
        pickBirth(steps);
        assertEquals("1990 - 3 - 5", text(steps, R.id.date_of_birth));
        done(steps);
        assertTrue(shows(steps, R.string.plzcountry));
        pick(steps, R.id.country, "Syria");
        // Picking a country sets its calling code as the hint of the mobile box.
        assertEquals("963", ((TextInputLayout) steps.findViewById(R.id.mobile_c_c)).getHint().toString());
        done(steps);
        assertTrue(shows(steps, R.string.plzcity));
        pick(steps, R.id.city, "Aleppo");
        // A city picked under the old country must be cleared once the country changes.
        pick(steps, R.id.country, "Lebanon"); // a new country drops the city
        assertEquals("", text(steps, R.id.city));
        pick(steps, R.id.city, "Beirut");
        done(steps);
        assertTrue(shows(steps, R.string.plzgender));
        steps.findViewById(R.id.male_radio).performClick();

        // Three email cases are checked one after another: a badly formed address gets the
        // invalid-email error, a registered one gets the exists error, and a free one shows the
        // availability mark.
        type(steps, R.id.email, "not-an-email");
        done(steps);
        assertEquals(steps.getString(R.string.error_invalid_email), error(steps, R.id.email));
        type(steps, R.id.email, "rami@example.com");
        assertEquals(steps.getString(R.string.email_exsist), error(steps, R.id.email));
        type(steps, R.id.email, "fresh.rules@example.com");
        assertEquals(View.VISIBLE, steps.findViewById(R.id.email_available).getVisibility());
        done(steps);
        assertEquals(steps.getString(R.string.error_field_required), error(steps, R.id.first_name));
        type(steps, R.id.first_name, "Nour");
        done(steps);
        assertEquals(steps.getString(R.string.error_field_required), error(steps, R.id.last_name));
        type(steps, R.id.last_name, "Saleh");
        // After the leading 0 is dropped only six digits remain, which the slide refuses with the
        // required-field error.
        type(steps, R.id.mobile, "0123456"); // the leading 0 goes: 6 digits are too few
        assertEquals("123456", text(steps, R.id.mobile));
        done(steps);
        assertEquals(steps.getString(R.string.error_field_required), error(steps, R.id.mobile));
        // A refused DONE must neither fill the shared User nor start a screen.
        assertNull(User.getInstance().getUserEmail());
        assertNull(shadowOf(steps).getNextStartedActivity());

        type(steps, R.id.mobile, "1234567");
        done(steps);
        // Seven digits pass: the stored mobile is the picked country's code followed by them.
        assertEquals("9611234567", User.getInstance().getUserMobile());
        // The male radio gives gender 0.
        assertEquals(0, User.getInstance().getUserGender());
        StandIn.idleUntil(() -> Misaren.GlobalPrefs.contains("UserObj"));
        restart(steps);
    }

    @Test
    public void editProfileUpdatesTheStandInAndTheStoredUser() throws Exception {
        // The provider is registered by calling the web service directly. Its answer is then used
        // as the signed-in user that home is launched with.
        JSONObject body = new JSONObject().put("firstName", "Hala").put("lastName", "Edit").put("email", "hala.edit@example.com")
                .put("mobile", "963944777777").put("gender", "1").put("dateOfBirth", "1985-1-2").put("countryId", "1")
                .put("cityId", "2").put("inTouchPointName", "Hala Clinic").put("healthcareProviderType", 0);
        JSONObject user = new JSONObject(new WebServiceHandler().makeServiceCall(WebServiceHandler.SERVER_DOMAIN
                + WebServiceHandler.API_MOBILES_REGISTER_HEALTH_CARE_PROVIDER, WebServiceHandler.POST, null, body));
        MainActivity home = StartJobsTest.launch(user);
        // A newly registered provider's home first opens PaperRequired.
        assertEquals(PaperRequired.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        NavigationView nav = home.findViewById(R.id.nav_view);
        // Calls the drawer's listener directly with the edit-profile menu item instead of opening
        // the drawer.
        home.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_edit_profile));
        Intent edit = shadowOf(home).getNextStartedActivity();
        // Edit mode is marked by pos -1, as against 0 and 1 for the two kinds of registration; the
        // default 0 keeps a missing extra from passing.
        assertEquals(-1, edit.getIntExtra("pos", 0));
        RegSteps steps = open(edit);
        View bar = steps.findViewById(com.github.paolorotolo.appintro.R.id.bottom);
        View slide = ((ViewGroup) steps.findViewById(com.github.paolorotolo.appintro.R.id.view_pager)).getChildAt(0);
        // The bottom bar must be fully opaque (alpha 255) behind the white DONE label.
        assertEquals(255, Color.alpha(((ColorDrawable) bar.getBackground()).getColor())); // DONE's white shows on it
        // The slide's content must end at or above the bar's top edge.
        assertTrue(slide.getBottom() - slide.getPaddingBottom() <= bar.getTop()); // and it covers no field
        assertEquals("Hala Clinic", text(steps, R.id.touch_point));
        assertEquals("963944777777", text(steps, R.id.mobile));
        // The email cannot be edited, so its card is gone in edit mode.
        assertEquals(View.GONE, steps.findViewById(R.id.emailCardView).getVisibility());
        type(steps, R.id.touch_point, "Hala Care Centre");
        assertEquals(View.VISIBLE, steps.findViewById(R.id.touch_point_available).getVisibility());
        // The user's own current name is accepted without asking the server, so it leaves no
        // error.
        type(steps, R.id.touch_point, "Hala Clinic"); // the own name passes without asking
        assertNull(error(steps, R.id.touch_point));
        // A name held by another account is refused with the name-exists error.
        type(steps, R.id.touch_point, "Al Shifa Hospital");
        assertEquals(steps.getString(R.string.name_exist), error(steps, R.id.touch_point));
        // DONE with the refused name must start nothing. The error must be on the name field, and
        // no birth message may show for the picker, which edit mode hides.
        done(steps);
        assertNull(shadowOf(steps).getNextStartedActivity());
        assertFalse(shows(steps, R.string.plzbirth)); // the refusal points at the field, not a hidden picker
        assertEquals(steps.getString(R.string.error_field_required), error(steps, R.id.touch_point));
        type(steps, R.id.touch_point, "Hala Care Centre");
        type(steps, R.id.mobile, "963944888888");
        done(steps);
        // The wait uses peek so that the started screen is still there for restart to take.
        StandIn.idleUntil(() -> shadowOf(steps).peekNextStartedActivity() != null);
        restart(steps);
        JSONObject stored = new JSONObject(Misaren.GlobalPrefs.getString("UserObj", null));
        assertEquals(user.getString("id"), stored.getString("id"));
        assertEquals("Hala Care Centre", stored.getString("inTouchPointName"));
        assertEquals("963944888888", stored.getString("mobile"));
        // After the edit the new name is taken and the old one is free again.
        assertFalse(available(WebServiceHandler.API_MOBILES_IS_TOUCH_POINT_NAME_AVAILABLE, WebServiceHandler.PRM_T_PNAME, "Hala Care Centre"));
        assertTrue(available(WebServiceHandler.API_MOBILES_IS_TOUCH_POINT_NAME_AVAILABLE, WebServiceHandler.PRM_T_PNAME, "Hala Clinic"));
        steps.finish();

        // isEditModeActive is static, so edit mode lives beyond one screen. After the edit screen
        // finishes, a new registration (pos 1) must see it off and show the email card again.
        RegSteps later = open(new Intent().putExtra("pos", 1)); // a later registration
        assertFalse(RegSteps.isEditModeActive());
        assertEquals(View.VISIBLE, later.findViewById(R.id.emailCardView).getVisibility());
    }
}
