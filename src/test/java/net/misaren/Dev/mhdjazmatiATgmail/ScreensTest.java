package net.misaren.Dev.mhdjazmatiATgmail;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import net.misaren.Dev.mhdjazmatiATgmail.activity.BookmarksActivity;
import net.misaren.Dev.mhdjazmatiATgmail.activity.FullscreenActivity;
import net.misaren.Dev.mhdjazmatiATgmail.activity.KnifeActivity;
import net.misaren.Dev.mhdjazmatiATgmail.activity.LoginActivity;
import net.misaren.Dev.mhdjazmatiATgmail.activity.MainActivity;
import net.misaren.Dev.mhdjazmatiATgmail.activity.PaperRequired;
import net.misaren.Dev.mhdjazmatiATgmail.activity.ProfileActivity;
import net.misaren.Dev.mhdjazmatiATgmail.activity.QandAActivity;
import net.misaren.Dev.mhdjazmatiATgmail.activity.ScrollingActivity;
import net.misaren.Dev.mhdjazmatiATgmail.fragment.AnswerInformationsFragment;
import net.misaren.Dev.mhdjazmatiATgmail.fragment.AskQuestionFragment;
import net.misaren.Dev.mhdjazmatiATgmail.fragment.LatestQuestionsFragment;
import net.misaren.Dev.mhdjazmatiATgmail.fragment.QuestionInformationsFragment;
import net.misaren.Dev.mhdjazmatiATgmail.fragment.RegSteps;
import net.misaren.Dev.mhdjazmatiATgmail.network.WebServiceHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedHashMap;

/** Every screen opens through the app's own code without a crash. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        Robolectric.buildActivity(FullscreenActivity.class).setup();
        StandIn.idleUntil(() -> Misaren.GlobalPrefs.contains("PrefJsonTop10Data")
                && Misaren.GlobalPrefs.contains("PrefJsonGetCategories"));
    }

    @Test
    public void everyActivityOpens() throws Exception {
        Class<?>[] screens = {MainActivity.class, LoginActivity.class, PaperRequired.class,
                ScrollingActivity.class, ProfileActivity.class, BookmarksActivity.class,
                KnifeActivity.class, RegSteps.class};
        for (Class<?> screen : screens) {
            @SuppressWarnings("unchecked")
            AppCompatActivity activity = Robolectric.buildActivity(
                    (Class<AppCompatActivity>) screen, new Intent()).setup().get();
            StandIn.idleUntil(() -> true);
            assertNotNull(screen.getSimpleName(), activity.getWindow().getDecorView());
        }
    }

    @Test
    public void everyQuestionsFragmentOpens() throws Exception {
        QandAActivity activity = Robolectric.buildActivity(QandAActivity.class).setup().get();
        StandIn.idleUntil(() -> true);
        assertTrue(current(activity) instanceof LatestQuestionsFragment);

        QandAActivity.changeFragment(activity, 1, null, null);
        StandIn.idleUntil(() -> current(activity) instanceof AskQuestionFragment);

        LinkedHashMap<String, String> prms = new LinkedHashMap<>();
        prms.put(WebServiceHandler.PRM_QUESTION_ID, "1");
        String question = new WebServiceHandler().makeServiceCall(WebServiceHandler.SERVER_DOMAIN_Q
                + WebServiceHandler.QUESTION_GET_QUESTION_INFORMATION, WebServiceHandler.GET, prms, null);
        QandAActivity.changeFragment(activity, 2, question, null);
        StandIn.idleUntil(() -> current(activity) instanceof QuestionInformationsFragment);

        prms.clear();
        prms.put(WebServiceHandler.PRM_ANSWER_ID, "1");
        String answer = new WebServiceHandler().makeServiceCall(WebServiceHandler.SERVER_DOMAIN_Q
                + WebServiceHandler.ANSWER_GET_ANSWER_INFORMATION, WebServiceHandler.GET, prms, null);
        QandAActivity.changeFragment(activity, 3, answer, null);
        StandIn.idleUntil(() -> current(activity) instanceof AnswerInformationsFragment);
    }

    private static Fragment current(AppCompatActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }
}
