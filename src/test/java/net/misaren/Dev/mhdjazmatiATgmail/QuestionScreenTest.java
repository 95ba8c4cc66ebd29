/*
 * Walks through the question screen, votes, the answer screen, the editor, deletes and author
 * links as a user would. The private open keeps the controller and activity of the latest
 * QandA.open in fields, and each call replaces them. The helpers find rows by title or by author
 * name and poll through StandIn.idleUntil until a view shows the expected text. edit finishes each
 * editor that the app started: it takes the editor's intent with next, sends the text, then
 * restarts the questions screen, and the callers wait for a new fragment view.
 */
package net.misaren.Dev.mhdjazmatiATgmail;

import static net.misaren.Dev.mhdjazmatiATgmail.QandA.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;

import io.github.mthli.knife.KnifeText;

import net.misaren.Dev.mhdjazmatiATgmail.activity.KnifeActivity;
import net.misaren.Dev.mhdjazmatiATgmail.activity.ProfileActivity;
import net.misaren.Dev.mhdjazmatiATgmail.activity.QandAActivity;
import net.misaren.Dev.mhdjazmatiATgmail.fragment.AnswerInformationsFragment;
import net.misaren.Dev.mhdjazmatiATgmail.fragment.LatestQuestionsFragment;
import net.misaren.Dev.mhdjazmatiATgmail.fragment.QuestionInformationsFragment;
import net.misaren.Dev.mhdjazmatiATgmail.network.WebServiceHandler;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 25 (question screen), 26 (votes), 27 (answer screen), 29 (editor), 30 (deletes), 31 (authors). */
@RunWith(RobolectricTestRunner.class)
public class QuestionScreenTest {

    /**
     * Kept so tests can pause, resume or restart the questions screen around other screens.
     */
    private ActivityController<QandAActivity> controller;
    private QandAActivity qa;

    /**
     * Replaces both fields; QandA.open has already ended the screens from the earlier open.
     */
    private void open(String email, String password) throws Exception {
        controller = QandA.open(email, password);
        qa = controller.get();
    }

    private View listRow(String title) {
        return QandA.listRow(qa, title);
    }

    @After
    public void tearDown() {
        closeAll();
    }

    /** Taps the question's card in the list and waits for its screen. */
    private View openQuestion(String title) throws Exception {
        // upper_sec is the part of the card that opens the question.
        listRow(title).findViewById(R.id.upper_sec).performClick();
        StandIn.idleUntil(() -> current(qa) instanceof QuestionInformationsFragment && current(qa).getView() != null);
        return current(qa).getView();
    }

    private View answerRow(String author) {
        // Returns the first answer row whose user_name_f equals author, and fails when none does.
        for (int i = 0; i < list(qa).getAdapter().getItemCount(); i++)
            if (text(row(qa, i), R.id.user_name_f).equals(author)) return row(qa, i);
        throw new AssertionError("no answer by " + author);
    }

    private void await(View parent, int id, String text) throws Exception {
        // Reads the text again on each poll until it equals the expected text.
        StandIn.idleUntil(() -> text.equals(text(parent, id)));
    }

    private String useful(int n) {
        // Joins the useful label, a space and the count, for example the label followed by " 2".
        return qa.getString(R.string.useful) + " " + n;
    }

    private void snackbar(int res) throws Exception {
        // Passes once the message appears anywhere in the window's visible text, such as a
        // snackbar.
        StandIn.idleUntil(() -> texts(qa.getWindow().getDecorView()).contains(qa.getString(res)));
    }

    @Test
    public void questionScreenWithFilesAndTags() throws Exception {
        open(null, null);
        // The view count is read before the screen opens, because opening it raises the count held
        // by the server.
        int views = question("1").getInt("viewsCount");
        View screen = openQuestion("Is a blood pressure of 140/90 dangerous?");
        assertEquals("2024-03-02, 09:15", text(screen, R.id.date));
        assertEquals("Sara Nasser", text(screen, R.id.user_name));
        // The screen shows the count from before its own view was counted.
        assertEquals(views + "", text(screen, R.id.views_num));
        assertEquals("#blood pressure", text(screen, R.id.tag));
        // Waits until the server reports a count higher than the one read earlier.
        StandIn.idleUntil(() -> {
            try {
                return question("1").getInt("viewsCount") > views;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertShows(answerRow("Rami Haddad"), "That is high.");
        // The edit button is hidden from a viewer who is not signed in.
        assertEquals(View.GONE, screen.findViewById(R.id.edit_cardview).getVisibility());

        // The attachment sheet lists a single file, so names() gives just that one name.
        screen.findViewById(R.id.attach_container).performClick();
        assertEquals("blood-test.txt", names());
        pick("blood-test.txt");
        // Picking the file starts an ACTION_VIEW intent whose address ends in the file's path.
        Intent file = shadowOf(qa).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, file.getAction());
        assertTrue(file.getDataString().endsWith("/QAAWebAPI/Files/blood-test.txt"));

        // Picking a tag from the tag sheet shows that tag's question list in
        // LatestQuestionsFragment.
        screen.findViewById(R.id.tag_cardview).performClick();
        pick("blood pressure");
        StandIn.idleUntil(() -> current(qa) instanceof LatestQuestionsFragment && list(qa).getAdapter() != null);
        assertEquals("#blood pressure", text(current(qa).getView(), R.id.top_tag));
        // In the tag's list, this question comes first.
        assertEquals("Is a blood pressure of 140/90 dangerous?", text(row(qa, 0), R.id.question_title));
    }

    @Test
    public void usefulAndEmphasisVotes() throws Exception {
        // signed out, and a normal user, are refused
        open(null, null);
        // When signed out, a useful vote gives the please_sign snackbar.
        listRow("When should my baby get the measles vaccine?").findViewById(R.id.useful_cardview).performClick();
        snackbar(R.string.please_sign);
        open("sara@example.com", "sara1234");
        // A normal user is refused an emphasis vote with you_cant_emphasis.
        listRow("When should my baby get the measles vaccine?").findViewById(R.id.like_container).performClick();
        snackbar(R.string.you_cant_emphasis);

        open("rami@example.com", "rami1234");
        String title = "When should my baby get the measles vaccine?";
        controller.pause().resume(); // a screen over this one, such as the voice search, and back: each vote counts once
        // list: useful, then emphasis, then useful withdrawn takes the emphasis too
        listRow(title).findViewById(R.id.useful_cardview).performClick();
        // A useful vote takes the count from 1 to 2.
        StandIn.idleUntil(() -> useful(2).equals(text(listRow(title), R.id.useful)));
        listRow(title).findViewById(R.id.like_container).performClick();
        // Adding emphasis takes it from 0 to 1 and leaves useful at 2.
        StandIn.idleUntil(() -> "1".equals(text(listRow(title), R.id.like_num)));
        assertEquals(useful(2), text(listRow(title), R.id.useful));
        listRow(title).findViewById(R.id.useful_cardview).performClick();
        // Withdrawing useful takes it back to 1 and removes the emphasis too, so the emphasis
        // count returns to 0.
        StandIn.idleUntil(() -> useful(1).equals(text(listRow(title), R.id.useful)));
        assertEquals("0", text(listRow(title), R.id.like_num));
        // The server agrees that the emphasis was removed.
        assertEquals(0, question("2").getInt("emphasisCount"));

        // question screen: emphasis added adds the useful mark, useful withdrawn withdraws both
        View screen = openQuestion(title);
        // Pauses and resumes again, now with the question screen showing.
        controller.pause().resume();
        // Adding emphasis here takes it from 0 to 1 and adds the useful mark, so useful goes from
        // 1 to 2.
        screen.findViewById(R.id.like_container).performClick();
        await(screen, R.id.like_num, "1");
        assertEquals(useful(2), text(screen, R.id.useful));
        screen.findViewById(R.id.useful_cardview).performClick();
        await(screen, R.id.useful, useful(1));
        assertEquals("0", text(screen, R.id.like_num));

        // an answer on the question screen: the same rules
        answerRow("Lina Khoury").findViewById(R.id.like_container_f).performClick();
        StandIn.idleUntil(() -> "1".equals(text(answerRow("Lina Khoury"), R.id.like_num_f)));
        assertEquals(useful(2), text(answerRow("Lina Khoury"), R.id.useful_f));
        answerRow("Lina Khoury").findViewById(R.id.useful_cardview_f).performClick();
        StandIn.idleUntil(() -> useful(1).equals(text(answerRow("Lina Khoury"), R.id.useful_f)));
        assertEquals("0", text(answerRow("Lina Khoury"), R.id.like_num_f));

        // the answer screen (Rami's answer on question 1: useful 2, emphasis 1): the same rules
        open("rami@example.com", "rami1234");
        openQuestion("Is a blood pressure of 140/90 dangerous?");
        answerRow("Rami Haddad").findViewById(R.id.comments_layer_container).performClick();
        StandIn.idleUntil(() -> current(qa) instanceof AnswerInformationsFragment && current(qa).getView() != null);
        View answer = current(qa).getView();
        controller.pause().resume();
        // Emphasis goes from 1 to 2 and useful from 2 to 3; withdrawing useful then gives 2 and 1.
        answer.findViewById(R.id.like_container_f).performClick();
        await(answer, R.id.like_num_f, "2");
        assertEquals(useful(3), text(answer, R.id.useful_f));
        answer.findViewById(R.id.useful_cardview_f).performClick();
        await(answer, R.id.useful_f, useful(2));
        assertEquals("1", text(answer, R.id.like_num_f));
        // The server agrees the answer's emphasis count is back to 1.
        assertEquals(1, question("1").getJSONArray("answers").getJSONObject(0).getInt("emphasisCount"));
    }

    @Test
    public void answerScreenWithComments() throws Exception {
        open("rami@example.com", "rami1234");
        openQuestion("Is a blood pressure of 140/90 dangerous?");
        View answer = answerRow("Rami Haddad");
        // The label joins click_here_to_show, the count and the plural comments string.
        assertEquals(qa.getString(R.string.click_here_to_show) + " 2 " + qa.getString(R.string.comments),
                text(answer, R.id.click_to_show_comm));
        assertEquals(View.GONE, answer.findViewById(R.id.edit_cardview_f).getVisibility()); // it has comments
        assertEquals(View.VISIBLE, answer.findViewById(R.id.delete_answer).getVisibility()); // Rami's own
        answer.findViewById(R.id.comments_layer_container).performClick();
        StandIn.idleUntil(() -> current(qa) instanceof AnswerInformationsFragment && list(qa).getAdapter() != null);
        assertEquals("Rami Haddad", text(current(qa).getView(), R.id.user_name_f));
        // The comments are read by position; the first row is someone else's and the second is
        // Rami's own.
        View sara = row(qa, 0), rami = row(qa, 1);
        assertEquals("Sara Nasser", text(sara, R.id.user_name_comment));
        assertEquals("Thank you, I will keep a log.", text(sara, R.id.body_comment).trim());
        assertEquals("2024-03-02, 12:05", text(sara, R.id.date_comment));
        // Delete is only INVISIBLE on another user's comment, while edit shows on the user's own
        // comment.
        assertEquals(View.INVISIBLE, sara.findViewById(R.id.delete_cardview_com).getVisibility());
        assertEquals(View.VISIBLE, rami.findViewById(R.id.edit_cardview_com).getVisibility());
    }

    /** Opens the editor the app started, types, sends, and comes back to the questions screen. */
    private void edit(String text, boolean waitsForReply) throws Exception {
        // Takes the editor intent that the app started, so it is removed from the queue.
        Intent intent = next(qa, KnifeActivity.class);
        // Stops the questions screen, as if the editor covered it.
        controller.pause().stop();
        ActivityController<KnifeActivity> knife = QandA.build(KnifeActivity.class, intent);
        ((KnifeText) knife.get().findViewById(R.id.knife)).setText(text);
        knife.get().findViewById(R.id.knife_send).performClick();
        // A sent comment finishes the editor only after the reply arrives; the other sends finish
        // it at once, which the assert checks.
        if (waitsForReply) StandIn.idleUntil(() -> knife.get().isFinishing());
        assertTrue(knife.get().isFinishing());
        // Ends the editor, then restarts and resumes the questions screen; the callers wait for
        // the fragment's view to change.
        knife.pause().stop().destroy();
        controller.restart().resume();
    }

    @Test
    public void answerCommentAndEdits() throws Exception {
        // Adds the question directly through WebServiceHandler with a POST before the app opens,
        // so it appears in the list.
        JSONObject ask = new JSONObject().put("personId", "1").put("questionTitle", "Knee pain after running?")
                .put("questionBody", "<p>Both knees hurt.</p>").put("categoryId", "4").put("askAnonymously", false)
                .put("tags", new JSONArray());
        new WebServiceHandler().makeServiceCall(WebServiceHandler.SERVER_DOMAIN_Q + WebServiceHandler.QUESTION_ADD_NEW_QUESTION,
                WebServiceHandler.POST, null, ask);
        open("rami@example.com", "rami1234");
        View screen = openQuestion("Knee pain after running?");

        // edit the title (owner, no answers yet)
        screen.findViewById(R.id.edit_cardview).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A condition that is already true only lets the pending work run once.
        StandIn.idleUntil(() -> true);
        // KnifeActivity.toHtml holds the text handed to the editor, here the current title.
        assertEquals("Knee pain after running?", KnifeActivity.toHtml);
        edit("Knee pain after jogging?", false);
        // The view is compared by identity, so the wait ends once the question screen has been
        // rebuilt.
        StandIn.idleUntil(() -> current(qa).getView() != screen && current(qa).getView() != null);
        assertEquals("Knee pain after jogging?", text(current(qa).getView(), R.id.question_title));

        // answer it
        current(qa).getView().findViewById(R.id.answer_cardview).performClick();
        // Kept to spot the rebuilt view once the answer is sent.
        View before = current(qa).getView();
        edit("Rest for a week.", false);
        StandIn.idleUntil(() -> current(qa).getView() != before && current(qa).getView() != null);
        assertShows(answerRow("Rami Haddad"), "Rest for a week.");
        assertEquals(View.GONE, current(qa).getView().findViewById(R.id.edit_cardview).getVisibility()); // answered now

        // edit the answer (owner, no comments yet)
        answerRow("Rami Haddad").findViewById(R.id.edit_cardview_f).performClick();
        View before2 = current(qa).getView();
        edit("Rest for two weeks.", false);
        StandIn.idleUntil(() -> current(qa).getView() != before2 && current(qa).getView() != null);
        assertShows(answerRow("Rami Haddad"), "Rest for two weeks.");

        // comment on it
        answerRow("Rami Haddad").findViewById(R.id.replay_cardview_f).performClick();
        View before3 = current(qa).getView();
        // A sent comment waits for the reply before the editor finishes.
        edit("Ice helps too.", true);
        StandIn.idleUntil(() -> current(qa).getView() != before3 && current(qa).getView() != null);
        // With one comment, the label uses the singular comment string.
        assertEquals(qa.getString(R.string.click_here_to_show) + " 1 " + qa.getString(R.string.comment),
                text(answerRow("Rami Haddad"), R.id.click_to_show_comm));

        // edit the comment on the answer screen
        answerRow("Rami Haddad").findViewById(R.id.comments_layer_container).performClick();
        StandIn.idleUntil(() -> current(qa) instanceof AnswerInformationsFragment && list(qa).getAdapter() != null);
        // The new comment is the only row, so it sits at position 0.
        row(qa, 0).findViewById(R.id.edit_cardview_com).performClick();
        View before4 = current(qa).getView();
        edit("Ice helps a lot.", true);
        // Also waits for the list and its adapter, because the rebuilt view can exist before they
        // do.
        StandIn.idleUntil(() -> current(qa).getView() != before4 && list(qa) != null && list(qa).getAdapter() != null);
        assertEquals("Ice helps a lot.", text(row(qa, 0), R.id.body_comment).trim());
    }

    @Test
    public void deleteAnswerAndComment() throws Exception {
        // Signs in as the author of one of the answers to this question.
        open("omar@example.com", "omar1234");
        openQuestion("Is a blood pressure of 140/90 dangerous?");
        // The answer count is kept so the test can check that exactly one answer goes away.
        int answers = list(qa).getAdapter().getItemCount();
        // Another user's answer has no delete button.
        assertEquals(View.GONE, answerRow("Rami Haddad").findViewById(R.id.delete_answer).getVisibility());
        answerRow("Omar Saleh").findViewById(R.id.delete_answer).performClick();
        snackbar(R.string.answer_deleted);
        assertEquals(answers - 1, list(qa).getAdapter().getItemCount());
        assertShows(row(qa, 0), "Rami Haddad");
        // The server's answer list is one shorter as well.
        assertEquals(answers - 1, question("1").getJSONArray("answers").length());

        // Another account opens a different question, where the first answer has a single comment
        // to delete.
        open("karim@example.com", "karim1234");
        openQuestion("When should my baby get the measles vaccine?");
        answerRow("Lina Khoury").findViewById(R.id.comments_layer_container).performClick();
        StandIn.idleUntil(() -> current(qa) instanceof AnswerInformationsFragment && list(qa).getAdapter() != null);
        assertEquals(1, list(qa).getAdapter().getItemCount());
        row(qa, 0).findViewById(R.id.delete_cardview_com).performClick();
        snackbar(R.string.comm_deleteed);
        assertEquals(0, list(qa).getAdapter().getItemCount());
        // The server shows no comments left on that answer.
        assertEquals(0, question("2").getJSONArray("answers").getJSONObject(0).getJSONArray("comments").length());
    }

    @Test
    public void authorInformation() throws Exception {
        open(null, null);
        // Tapping the author's name starts ProfileActivity, and its CardInfo extra holds the
        // author as JSON.
        listRow("When should my baby get the measles vaccine?").findViewById(R.id.user_name).performClick();
        Intent profile = next(qa, ProfileActivity.class);
        assertEquals("8", new JSONObject(profile.getStringExtra("CardInfo")).getString("id"));

        View screen = openQuestion("How can I sleep better during pregnancy?");
        // An anonymous question shows an empty author name, and tapping it only shows a toast.
        assertEquals("", text(screen, R.id.user_name));
        screen.findViewById(R.id.user_name).performClick();
        StandIn.idleUntil(() -> toasted("This question was asked anonymously."));
    }
}
