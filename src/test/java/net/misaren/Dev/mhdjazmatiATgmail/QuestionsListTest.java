package net.misaren.Dev.mhdjazmatiATgmail;

import static net.misaren.Dev.mhdjazmatiATgmail.QandA.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.ListView;

import com.arlib.floatingsearchview.FloatingSearchView;

import io.github.mthli.knife.KnifeText;

import net.misaren.Dev.mhdjazmatiATgmail.activity.LoginActivity;
import net.misaren.Dev.mhdjazmatiATgmail.activity.QandAActivity;
import net.misaren.Dev.mhdjazmatiATgmail.adaptersRecyclers.TagsAutoCompleteAdapter;
import net.misaren.Dev.mhdjazmatiATgmail.fragment.AskQuestionFragment;
import net.misaren.Dev.mhdjazmatiATgmail.fragment.LatestQuestionsFragment;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;


/** Jobs 22 (latest questions, search), 23 (filters), 24 (advanced search) and 28 (ask). */
@RunWith(RobolectricTestRunner.class)
public class QuestionsListTest {

    /**
     * Set at the start of each test; titleOf, indexOf, rows and awaitNewList all read it.
     */
    private QandAActivity qa;

    private String titleOf(int i) {
        // i must be a position the current adapter has; titles are read from the row's
        // question_title view.
        return text(row(qa, i), R.id.question_title);
    }

    private int indexOf(String title) {
        // Scans every row in order and returns the first match, so duplicates give the topmost; -1
        // means absent, which the q4 >= 0 check relies on.
        for (int i = 0; i < rows(); i++)
            if (titleOf(i).equals(title)) return i;
        return -1;
    }

    private int rows() {
        // Counts adapter items rather than laid-out child views, so rows scrolled off screen are
        // included.
        return list(qa).getAdapter().getItemCount();
    }

    /** Waits until the shown list is a new one (another adapter) and returns its size. */
    private int awaitNewList(RecyclerView.Adapter<?> old) throws Exception {
        // Results arrive as a new adapter instead of an update to the old one, so an identity
        // comparison with old detects them. The null checks cover the moment between fragments;
        // idleUntil fails after ten seconds.
        StandIn.idleUntil(() -> list(qa) != null && list(qa).getAdapter() != null && list(qa).getAdapter() != old);
        return rows();
    }

    @After
    public void tearDown() {
        // Runs after every test, passed or failed.
        closeAll();
    }

    @Test
    public void latestQuestionsAndSearchWithHistory() throws Exception {
        // A null email and password open the screen signed out, as askQuestion's first step shows.
        qa = open(null, null).get();
        // newest first (other tests may add newer ones), the date cut to "yyyy-MM-dd, HH:mm"
        int q4 = indexOf("Which foods lower cholesterol?"), q2 = indexOf("When should my baby get the measles vaccine?");
        // q4 >= 0 also rules out a missing title (-1); q4 < q2 proves newest-first order without
        // fixing positions.
        assertTrue(q4 >= 0 && q4 < q2);
        // Rows are addressed through the found index q2 rather than a fixed position, since newer
        // questions shift it.
        assertEquals("2024-03-05, 18:20", text(row(qa, q2), R.id.date));
        assertEquals("Children's health", text(row(qa, q2), R.id.main_major));
        assertEquals("Karim Aziz", text(row(qa, q2), R.id.user_name));
        assertEquals("#vaccine", text(row(qa, q2), R.id.tag));

        // floating_search_view is a static field of QandAActivity; after changeFragment it is read
        // again as bar2, because the new screen has its own bar.
        FloatingSearchView bar = QandAActivity.floating_search_view;
        EditText input = bar.findViewById(com.arlib.floatingsearchview.R.id.search_bar_text);
        RecyclerView suggestions = bar.findViewById(com.arlib.floatingsearchview.R.id.suggestions_list);
        bar.setSearchFocused(true);
        input.setText("measles");
        // Exactly one suggestion must match "measles" before the list is laid out.
        StandIn.idleUntil(() -> suggestions.getAdapter().getItemCount() == 1);
        // Captured before the tap so awaitNewList can tell the result list from this one.
        RecyclerView.Adapter<?> before = list(qa).getAdapter();
        // Measuring and laying out by hand gives the suggestion list child views; getChildAt(0)
        // below needs them.
        suggestions.measure(0, 0);
        suggestions.layout(0, 0, 1080, 2000);
        assertShows(suggestions, "When should my baby get the measles vaccine?, Children's health, Vaccination");
        // Tapping the suggestion opens a one-row list with just that question.
        suggestions.getChildAt(0).performClick();
        assertEquals(1, awaitNewList(before));
        assertEquals("When should my baby get the measles vaccine?", titleOf(0));

        // the keyboard's search key runs a full search
        bar.setSearchFocused(true);
        input.setText("cholesterol LDL");
        before = list(qa).getAdapter();
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // Both words together match only the cholesterol question.
        assertEquals(1, awaitNewList(before));
        assertEquals("Which foods lower cholesterol?", titleOf(0));

        // the history shows on focus, before the next query is typed, and keeps its order
        bar.setSearchFocused(true);
        // Advances the main looper's clock by one second so work posted on focus runs before the
        // next text is typed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        input.setText("vaccine");
        before = list(qa).getAdapter();
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        awaitNewList(before);
        // History is kept as a JSON array string, oldest first. A picked suggestion is stored by
        // its full title, not by the text typed ("measles"), while typed searches are stored as
        // typed.
        assertEquals(new JSONArray().put("When should my baby get the measles vaccine?").put("cholesterol LDL").put("vaccine").toString(),
                Misaren.GlobalPrefs.getString("HistorySuggestionQ", null));

        // a new list screen offers the history when the bar gains focus
        QandAActivity.changeFragment(qa, 0, null, null);
        StandIn.idleUntil(() -> list(qa).getAdapter() != null);
        FloatingSearchView bar2 = QandAActivity.floating_search_view;
        RecyclerView history = bar2.findViewById(com.arlib.floatingsearchview.R.id.suggestions_list);
        bar2.setSearchFocused(true);
        // The three items are the three saved above; the test passes as soon as idleUntil returns.
        StandIn.idleUntil(() -> history.getAdapter() != null && history.getAdapter().getItemCount() == 3);
    }

    @Test
    public void categorySubCategoryAndTagFilters() throws Exception {
        qa = open(null, null).get();
        RecyclerView.Adapter<?> before = list(qa).getAdapter();
        // Tapping the category label (main_major) filters by that category; the seed data has two
        // questions in it.
        listRow(qa, "Which foods lower cholesterol?").findViewById(R.id.main_major).performClick();
        assertEquals(2, awaitNewList(before));
        // The filter shows as a top tag card prefixed with "#", and the search bar is hidden while
        // it is active.
        View top = current(qa).getView().findViewById(R.id.top_tag_cardview);
        assertEquals(View.VISIBLE, top.getVisibility());
        assertEquals("#Heart and blood", text(top, R.id.top_tag));
        assertEquals(View.GONE, QandAActivity.floating_search_view.getVisibility());
        assertEquals("Which foods lower cholesterol?", titleOf(0));
        assertEquals("Is a blood pressure of 140/90 dangerous?", titleOf(1));

        before = list(qa).getAdapter();
        // Row 1 is the blood pressure question from the list just checked.
        row(qa, 1).findViewById(R.id.sub_major).performClick(); // "Blood pressure"
        assertEquals(1, awaitNewList(before));
        assertEquals("#Blood pressure", text(current(qa).getView(), R.id.top_tag));

        before = list(qa).getAdapter();
        assertEquals("#blood pressure", text(row(qa, 0), R.id.tag));
        // The tag card opens a picker, and pick chooses the tag; the top label then keeps the
        // tag's lower case, unlike category names.
        row(qa, 0).findViewById(R.id.tag_cardview).performClick();
        pick("blood pressure");
        assertEquals(1, awaitNewList(before));
        assertEquals("#blood pressure", text(current(qa).getView(), R.id.top_tag));
        assertEquals("Is a blood pressure of 140/90 dangerous?", titleOf(0));
    }

    /** Picks a tag from the field's dropdown as a tap on it does. */
    static void pickTag(AutoCompleteTextView field, String name) throws Exception {
        // Waits until the adapter's static resultList holds the name, because the dropdown can
        // only offer fetched results.
        StandIn.idleUntil(() -> TagsAutoCompleteAdapter.resultList != null && TagsAutoCompleteAdapter.resultList.contains(name));
        field.requestFocus();
        field.showDropDown();
        // AutoCompleteTextView keeps its popup in the private field mPopup, so it is read by
        // reflection.
        ListPopupWindow popup = ReflectionHelpers.getField(field, "mPopup");
        ListView lv = popup.getListView();
        int pos = TagsAutoCompleteAdapter.resultList.indexOf(name);
        // Builds the row view from the field's adapter and clicks it with position and id both set
        // to pos, as a tap on that row would.
        lv.performItemClick(field.getAdapter().getView(pos, null, lv), pos, pos);
        // A condition that is always true idles the looper once, running the work the click
        // posted.
        StandIn.idleUntil(() -> true);
    }

    @Test
    public void advancedSearchSheet() throws Exception {
        qa = open(null, null).get();
        RecyclerView.Adapter<?> before = list(qa).getAdapter();
        // The floating button opens the advanced search sheet as a dialog; its root view is
        // reached from the search button.
        QandAActivity.fab.performClick();
        View sheet = ShadowDialog.getLatestDialog().findViewById(R.id.search).getRootView();
        sheet.findViewById(R.id.user_type_btn).performClick();
        pick("Doctor");
        assertEquals("Doctor", text(sheet, R.id.user_type_btn));
        sheet.findViewById(R.id.sub_category_btn).performClick(); // refused before a category
        sheet.findViewById(R.id.category_btn).performClick();
        // names() gives the picker's options joined with "|" in display order.
        assertEquals("Heart and blood|Children's health|Dental care|General health", names());
        pick("Heart and blood");
        View loading = sheet.findViewById(R.id.sub_category_loading);
        // Sub-categories load after a category is picked, so the button is opened only once the
        // loading view is hidden.
        StandIn.idleUntil(() -> loading.getVisibility() == View.GONE);
        sheet.findViewById(R.id.sub_category_btn).performClick();
        assertEquals("Blood pressure|Cholesterol", names());
        pick("Cholesterol");
        AutoCompleteTextView tags = sheet.findViewById(R.id.tag_btn);
        pickTag(tags, "diet");
        // The tag field appends ", " after each picked tag.
        assertEquals("diet, ", tags.getText().toString());
        sheet.findViewById(R.id.search).performClick();
        assertEquals(1, awaitNewList(before));
        assertEquals("Which foods lower cholesterol?", titleOf(0));
        // Advanced search shows no top tag card, unlike the single filters above.
        assertEquals(View.GONE, current(qa).getView().findViewById(R.id.top_tag_cardview).getVisibility());

        // nothing matches: the list stays and "no result" is said
        before = list(qa).getAdapter();
        QandAActivity.fab.performClick();
        View sheet2 = ShadowDialog.getLatestDialog().findViewById(R.id.search).getRootView();
        sheet2.findViewById(R.id.category_btn).performClick();
        pick("Dental care");
        sheet2.findViewById(R.id.search).performClick();
        StandIn.idleUntil(() -> toasted(qa.getString(R.string.no_result)));
        // An identity check: with no result the old adapter stays in place.
        assertTrue(list(qa).getAdapter() == before);
    }

    @Test
    public void askQuestion() throws Exception {
        // signed out: the sign-in screen opens instead
        qa = open(null, null).get();
        current(qa).getView().findViewById(R.id.ask_question).performClick();
        assertTrue(toasted(qa.getString(R.string.please_sign)));
        next(qa, LoginActivity.class);

        // Signs in as a seed user so the ask button opens the form.
        qa = open("rami@example.com", "rami1234").get();
        current(qa).getView().findViewById(R.id.ask_question).performClick();
        StandIn.idleUntil(() -> current(qa) instanceof AskQuestionFragment);
        View form = current(qa).getView();
        ((EditText) form.findViewById(R.id.ask_title)).setText("Is coffee bad for sleep?");
        ((KnifeText) form.findViewById(R.id.ask_body)).setText("I drink four cups a day.");
        form.findViewById(R.id.ask_category_btn).performClick();
        pick("General health");
        StandIn.idleUntil(() -> form.findViewById(R.id.ask_sub_category_loading).getVisibility() == View.GONE);
        form.findViewById(R.id.ask_sub_category_btn).performClick();
        pick("Sleep");
        // Any tag the adapter lists can be chosen; the check at the end reads it back from the new
        // row.
        pickTag(form.findViewById(R.id.ask_tags), "pregnancy");
        ((CheckBox) form.findViewById(R.id.ask_anonymously)).setChecked(true);
        form.findViewById(R.id.ask_send).performClick();
        // Sending returns to the latest questions fragment, with the new question on top.
        StandIn.idleUntil(() -> current(qa) instanceof LatestQuestionsFragment && list(qa).getAdapter() != null);
        assertEquals("Is coffee bad for sleep?", titleOf(0));
        assertEquals("", text(row(qa, 0), R.id.user_name)); // asked anonymously
        assertEquals("#pregnancy", text(row(qa, 0), R.id.tag));
        assertEquals("Sleep", text(row(qa, 0), R.id.sub_major));

    }
}
