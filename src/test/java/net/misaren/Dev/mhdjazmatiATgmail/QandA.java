/*
 * Drives the app through its own screens under Robolectric and reads what the questions screen
 * shows. open builds each activity from the Intent the screen before it started, which next finds.
 * build registers every controller in OPEN, so closeAll can pause, stop and destroy them newest
 * first before the next run. list, row and listRow find the RecyclerView of whichever fragment
 * sits in R.id.content and force a layout so its rows exist. pick, names, texts and toasted read
 * bottom sheets, view trees and toasts, and question fetches a question's JSON directly through
 * WebServiceHandler.
 */
package net.misaren.Dev.mhdjazmatiATgmail;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.misaren.Dev.mhdjazmatiATgmail.activity.FullscreenActivity;
import net.misaren.Dev.mhdjazmatiATgmail.activity.LoginActivity;
import net.misaren.Dev.mhdjazmatiATgmail.activity.MainActivity;
import net.misaren.Dev.mhdjazmatiATgmail.activity.QandAActivity;
import net.misaren.Dev.mhdjazmatiATgmail.module.User;
import net.misaren.Dev.mhdjazmatiATgmail.network.WebServiceHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/** Test helper for the questions-and-answers tests: the app's own way in, and reading its views. */
final class QandA {

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private QandA() {
    }

    /** Starts the app, signs in through LoginActivity when an e-mail is given (the app then starts
     *  again), taps home's questions button and returns the questions screen with its list loaded. */
    static ActivityController<QandAActivity> open(String email, String password) throws Exception {
        StandIn.start();
        // Screens left by an earlier open in the same test are ended first, so their receivers do
        // not answer the broadcasts of this run.
        closeAll();
        User.createInstance(-2);
        // The first splash is always built; when signed out, the MainActivity intent it starts is
        // the one taken below.
        Activity splash = build(FullscreenActivity.class, new Intent(RuntimeEnvironment.getApplication(), FullscreenActivity.class)).get();
        if (email != null) {
            LoginActivity login = build(LoginActivity.class, new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)).get();
            ((EditText) login.findViewById(R.id.login_email)).setText(email);
            ((EditText) login.findViewById(R.id.login_password)).setText(password);
            login.findViewById(R.id.login_btn).performClick();
            // After the login click the app starts the splash again, and this second splash
            // replaces the first, so the home intent is taken from it.
            splash = build(FullscreenActivity.class, next(login, FullscreenActivity.class)).get();
        }
        Intent home = next(splash, MainActivity.class);
        // Home is built only once both the categories and the account type are cached in
        // GlobalPrefs.
        StandIn.idleUntil(() -> Misaren.GlobalPrefs.contains("PrefJsonGetCategories")
                && Misaren.GlobalPrefs.contains("PrefJsonAccountType"));
        // Activity.class only fixes the generic type; build takes the real class from the intent's
        // component.
        Activity main = build(Activity.class, home).get();
        main.findViewById(R.id.home_qanda).performClick();
        ActivityController<QandAActivity> qa = build(QandAActivity.class, next(main, QandAActivity.class));
        // Waits for an adapter and at least one laid-out child, so callers can read rows right
        // away.
        StandIn.idleUntil(() -> list(qa.get()).getAdapter() != null && list(qa.get()).getChildCount() > 0);
        return qa;
    }

    /** The start of that screen (late replies of earlier tests may have started others). */
    static Intent next(Activity from, Class<?> cls) throws Exception {
        // A one-element array lets the lambda hand its result out, because a lambda cannot assign
        // a local variable.
        Intent[] found = new Intent[1];
        StandIn.idleUntil(() -> {
            // Each poll drains the started intents and drops those for other screens. Draining
            // stops at the first match, so later intents stay queued.
            for (Intent i = shadowOf(from).getNextStartedActivity(); i != null && found[0] == null; i = shadowOf(from).getNextStartedActivity())
                if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) found[0] = i;
            return found[0] != null;
        });
        return found[0];
    }

    @SuppressWarnings("unchecked")
    static <T extends Activity> ActivityController<T> build(Class<T> cls, Intent intent) throws Exception {
        // The class is read from the intent's component rather than from cls, which is why the
        // unchecked cast is needed.
        Class<T> c = (Class<T>) Class.forName(intent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume before it is returned.
        ActivityController<T> controller = Robolectric.buildActivity(c, intent).setup();
        // Every controller built here is recorded, so closeAll can end it.
        OPEN.add(controller);
        return controller;
    }

    /**
     * Static, so it is shared by every test in the JVM until closeAll clears it.
     */
    private static final List<ActivityController<?>> OPEN = new ArrayList<>();

    /** Ends the screens opened so far, so that their receivers no longer answer broadcasts. */
    static void closeAll() {
        // Walks from the newest controller to the oldest.
        for (int i = OPEN.size() - 1; i >= 0; i--) {
            ActivityController<?> c = OPEN.get(i);
            // Controllers that were already destroyed, such as an editor the test ended itself,
            // are skipped.
            if (!c.get().isDestroyed()) {
                // Pause and stop run only for a live, non-finishing activity with a window; a
                // finishing one goes straight to destroy.
                if (c.get().getWindow() != null && !c.get().isFinishing()) c.pause().stop();
                c.destroy();
            }
        }
        OPEN.clear();
    }

    static Fragment current(QandAActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /** The list of the fragment shown: questions, answers or comments. */
    static RecyclerView list(QandAActivity activity) {
        Fragment f = current(activity);
        // Gives null when no fragment is shown or its view is not created yet.
        if (f == null || f.getView() == null) return null;
        // Tries the questions, answers and comments list ids in that order; the first one found in
        // the fragment's view wins.
        for (int id : new int[]{R.id.my_recycler_view_questions_activity,
                R.id.my_recycler_view_question_information_activity, R.id.my_recycler_view_comments_information_activity}) {
            RecyclerView rv = f.getView().findViewById(id);
            if (rv != null) return rv;
        }
        return null;
    }

    /** The list row of the question with this title. */
    static View listRow(QandAActivity activity, String title) {
        // Returns the first row whose title matches, and fails with an AssertionError when none
        // does.
        for (int i = 0; i < list(activity).getAdapter().getItemCount(); i++)
            if (text(row(activity, i), R.id.question_title).equals(title)) return row(activity, i);
        throw new AssertionError("no question " + title);
    }

    static View row(QandAActivity activity, int i) {
        RecyclerView rv = list(activity);
        // Measures the list at exactly 1080 wide and at most 20000 tall. The layout manager then
        // lays out rows up to that height, so findViewByPosition can return them.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
        rv.layout(0, 0, 1080, rv.getMeasuredHeight());
        // Gives null for a position that this layout did not reach.
        return rv.getLayoutManager().findViewByPosition(i);
    }

    static String text(View parent, int id) {
        // Assumes the view with this id is a TextView; any other view type makes the cast fail.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Taps the row named so in the newest bottom sheet (its rows are TextViews in bd_container). */
    static void pick(String name) {
        // Only the most recent dialog is searched.
        Dialog sheet = ShadowDialog.getLatestDialog();
        LinearLayout rows = sheet.findViewById(R.id.bd_container);
        // Clicks the first row whose text equals name. When no row matches, the error lists all
        // the row texts.
        for (int i = 0; i < rows.getChildCount(); i++)
            if (((TextView) rows.getChildAt(i)).getText().toString().equals(name)) {
                rows.getChildAt(i).performClick();
                return;
            }
        throw new AssertionError("no row " + name + " in " + names());
    }

    static String names() {
        LinearLayout rows = ShadowDialog.getLatestDialog().findViewById(R.id.bd_container);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < rows.getChildCount(); i++)
            sb.append(i == 0 ? "" : "|").append(((TextView) rows.getChildAt(i)).getText());
        return sb.toString();
    }

    static boolean toasted(String text) {
        // equals is called on the given text, so a missing latest toast gives false rather than an
        // exception.
        return text.equals(ShadowToast.getTextOfLatestToast());
    }

    static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        collect(view, sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        // A view that is not VISIBLE is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        // Every TextView, EditTexts and Buttons included, adds its text followed by '|', for
        // example "Title|Body|".
        if (view instanceof TextView) sb.append(((TextView) view).getText()).append('|');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), sb);
    }

    /** What the stand-in now holds for a question, as user 1 sees it. */
    static JSONObject question(String id) throws Exception {
        // A LinkedHashMap keeps the insertion order, so "?questionId" comes before "&accountId".
        LinkedHashMap<String, String> prms = new LinkedHashMap<>();
        prms.put("?questionId", id);
        prms.put("&accountId", "1");
        // The reply body is parsed as a JSONObject, so a reply that is not an object throws.
        return new JSONObject(new WebServiceHandler().makeServiceCall(WebServiceHandler.SERVER_DOMAIN_Q
                + WebServiceHandler.QUESTION_GET_QUESTION_INFORMATION, WebServiceHandler.GET, prms, null));
    }

    static void assertShows(View view, String text) {
        // On failure, the message shows all the visible text that was collected.
        assertTrue(text + " not in " + texts(view), texts(view).contains(text));
    }
}
