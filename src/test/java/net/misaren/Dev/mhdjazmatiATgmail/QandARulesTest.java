/*
 * Checks rules the questions-and-answers screens depend on. It tests the
 * removeJsonObjectAtJsonArrayIndex helpers of both information fragments, the tag limit and the
 * repeat check in the search sheet, a search with no results, plain-text server errors, and the
 * refusals given to signed-out and normal users. The screen tests reach the app through
 * QandA.open, and every controller they build is ended after each test.
 */
package net.misaren.Dev.mhdjazmatiATgmail;

import static net.misaren.Dev.mhdjazmatiATgmail.QandA.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import net.misaren.Dev.mhdjazmatiATgmail.activity.QandAActivity;
import net.misaren.Dev.mhdjazmatiATgmail.fragment.AnswerInformationsFragment;
import net.misaren.Dev.mhdjazmatiATgmail.fragment.QuestionInformationsFragment;
import net.misaren.Dev.mhdjazmatiATgmail.network.AsyncCallWebService;
import net.misaren.Dev.mhdjazmatiATgmail.network.WebServiceHandler;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.LinkedHashMap;

/** The rules the questions-and-answers jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class QandARulesTest {

    @After
    public void tearDown() {
        // Ends this test's screens, so they cannot react to the next test's broadcasts.
        closeAll();
    }

    /**
     * Lets one loop run both fragments' static remove methods through method references.
     */
    private interface Remove {
        JSONArray at(JSONArray a, int i) throws Exception;
    }

    @Test
    public void removeAtIndexKeepsTheRestAndChecksBounds() throws Exception {
        for (Remove remove : new Remove[]{QuestionInformationsFragment::removeJsonObjectAtJsonArrayIndex,
                AnswerInformationsFragment::removeJsonObjectAtJsonArrayIndex}) {
            JSONArray abc = new JSONArray("[\"a\",\"b\",\"c\"]");
            // Removing index 1 from [a,b,c] gives [a,c]; each call can reuse abc because the
            // source array is left unchanged.
            assertEquals("[\"a\",\"c\"]", remove.at(abc, 1).toString());
            assertEquals("[\"b\",\"c\"]", remove.at(abc, 0).toString());
            assertEquals("[\"a\",\"b\"]", remove.at(abc, 2).toString());
            assertEquals(3, abc.length()); // the given array is left as it was
            // Both -1 and 3 (the array's length) are out of range and must throw
            // IndexOutOfBoundsException.
            for (int bad : new int[]{-1, 3}) {
                try {
                    remove.at(abc, bad);
                    fail("index " + bad);
                } catch (IndexOutOfBoundsException expected) {
                }
            }
            try {
                // An empty array has no index 0, so this call must throw as well.
                remove.at(new JSONArray(), 0);
                fail("empty");
            } catch (IndexOutOfBoundsException expected) {
            }
        }
    }

    @Test
    public void tagPicksRefusedPastSixAndRepeatsRemoved() throws Exception {
        QandAActivity qa = open(null, null).get();
        // The current adapter is kept so the wait below can spot when the search results replace
        // it.
        RecyclerView.Adapter<?> before = list(qa).getAdapter();
        // fab is a static field of QandAActivity; its click opens the search sheet.
        QandAActivity.fab.performClick();
        // The sheet's root view is reached through its search button, so the other views in the
        // dialog can be found from it.
        View sheet = ShadowDialog.getLatestDialog().findViewById(R.id.search).getRootView();
        AutoCompleteTextView tags = sheet.findViewById(R.id.tag_btn);
        QuestionsListTest.pickTag(tags, "vaccine");
        // Picking the same tag a second time is refused with the tag_exsist toast, and the text
        // stays "vaccine, ".
        QuestionsListTest.pickTag(tags, "vaccine");
        assertTrue(toasted(qa.getString(R.string.tag_exsist)));
        assertEquals("vaccine, ", tags.getText().toString());
        // These five tags bring the count to six, the most that is allowed.
        for (String tag : new String[]{"fever", "headache", "diabetes", "allergy", "blood pressure"})
            QuestionsListTest.pickTag(tags, tag);
        QuestionsListTest.pickTag(tags, "diet"); // a seventh
        assertTrue(toasted(qa.getString(R.string.tags_not_allowed)));
        // Each accepted tag is followed by ", ", and the refused seventh tag is missing.
        assertEquals("vaccine, fever, headache, diabetes, allergy, blood pressure, ", tags.getText().toString());
        sheet.findViewById(R.id.search).performClick();
        // Compares by identity: the wait ends once a different, non-null adapter is in place.
        StandIn.idleUntil(() -> list(qa).getAdapter() != before && list(qa).getAdapter() != null);
        // vaccine and blood pressure match questions 2 and 1; diet (question 4) was refused
        assertEquals(2, list(qa).getAdapter().getItemCount());
        // listRow throws when a title is missing, so these two calls act as assertions.
        listRow(qa, "When should my baby get the measles vaccine?");
        listRow(qa, "Is a blood pressure of 140/90 dangerous?");
    }

    @Test
    public void refusalsAndEmptyResults() throws Exception {
        // a search without matches says so and keeps the list
        QandAActivity qa = open(null, null).get();
        // The shown adapter is kept so the test can prove that a search with no matches does not
        // replace it.
        RecyclerView.Adapter<?> shown = list(qa).getAdapter();
        // floating_search_view is a static field of QandAActivity; its bar must have focus before
        // it takes text.
        QandAActivity.floating_search_view.setSearchFocused(true);
        EditText input = QandAActivity.floating_search_view.findViewById(com.arlib.floatingsearchview.R.id.search_bar_text);
        input.setText("zebra");
        // Only the ENTER key-down event is sent, and it submits the query.
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        StandIn.idleUntil(() -> toasted(qa.getString(R.string.no_result)));
        // The list still holds the same adapter object.
        assertTrue(list(qa).getAdapter() == shown);

        // a plain-text error keeps the cached categories, and for an author's account says that
        // something went wrong
        String gateway = StandIn.failing(502, "Bad Gateway");
        // The cached categories are read before the failing calls, so the test can compare them
        // afterwards.
        String categories = Misaren.GlobalPrefs.getString("PrefJsonGetCategories", null);
        new AsyncCallWebService(qa, gateway, WebServiceHandler.CATEGORY_GET_CATEGORIES, WebServiceHandler.GET).execute();
        // This call passes an empty parameter map.
        new AsyncCallWebService(qa, gateway, WebServiceHandler.QUESTION_GET_ACCOUNT_INFORMATION, WebServiceHandler.GET, new LinkedHashMap<>()).execute();
        // showedToast checks every toast shown so far, not only the latest one.
        StandIn.idleUntil(() -> ShadowToast.showedToast(qa.getString(R.string.somthing_wrong)));
        assertEquals(categories, Misaren.GlobalPrefs.getString("PrefJsonGetCategories", null));

        // signed out: answering asks to sign in; a normal user may not answer
        listRow(qa, "Which foods lower cholesterol?").findViewById(R.id.upper_sec).performClick();
        // Waits for both the fragment and its view, because the answer button is looked up in that
        // view.
        StandIn.idleUntil(() -> current(qa) instanceof QuestionInformationsFragment && current(qa).getView() != null);
        current(qa).getView().findViewById(R.id.answer_cardview).performClick();
        // The sign-in prompt is found anywhere in the window's visible text.
        StandIn.idleUntil(() -> texts(qa.getWindow().getDecorView()).contains(qa.getString(R.string.please_sign)));

        // A second open ends the signed-out screens first, so qa is not used after this line.
        QandAActivity sara = open("sara@example.com", "sara1234").get();
        listRow(sara, "Which foods lower cholesterol?").findViewById(R.id.upper_sec).performClick();
        StandIn.idleUntil(() -> current(sara) instanceof QuestionInformationsFragment && current(sara).getView() != null);
        View screen = current(sara).getView();
        assertEquals(View.GONE, screen.findViewById(R.id.edit_cardview).getVisibility()); // Karim's question
        screen.findViewById(R.id.answer_cardview).performClick();
        // A signed-in normal user who taps answer gets the not_allowed message instead of the
        // editor.
        StandIn.idleUntil(() -> texts(sara.getWindow().getDecorView()).contains(sara.getString(R.string.not_allowed)));
    }
}
