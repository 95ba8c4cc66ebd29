package net.misaren.Dev.mhdjazmatiATgmail.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.wang.avi.AVLoadingIndicatorView;

import io.github.mthli.knife.KnifeText;

import net.misaren.Dev.mhdjazmatiATgmail.R;
import net.misaren.Dev.mhdjazmatiATgmail.module.User;
import net.misaren.Dev.mhdjazmatiATgmail.network.AsyncCallWebService;
import net.misaren.Dev.mhdjazmatiATgmail.network.WebServiceHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rich-text editor for answering a question, commenting on an answer and editing a question's
 * title or body, an answer or a comment. The extra the caller puts says which of these it is.
 * Comments are finished when "/Comment/AddNewComment" comes back (updates of a comment come back
 * under the same action); the other requests have no reply action, so the screen sets
 * QandAActivity.REFRESH_PAGE and finishes at once, and the screen it returns to reloads.
 */
public class KnifeActivity extends AppCompatActivity {

    /**
     * The text to edit, set by the caller before starting this activity. It is read only in the
     * edit modes.
     */
    public static String toHtml;

    private KnifeText knife;
    private AVLoadingIndicatorView knife_loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_knife);
        knife = findViewById(R.id.knife);
        knife_loading = findViewById(R.id.knife_loading);
        Button knife_send = findViewById(R.id.knife_send);

        final Intent intent = getIntent();
        if (intent.getBooleanExtra("from edit question button", false)
                || intent.getBooleanExtra("from edit answer button", false)
                || intent.getBooleanExtra("from edit comment button", false)) {
            if (toHtml != null)
                knife.fromHtml(toHtml);
        }

        knife_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send(intent);
            }
        });
    }

    private void send(Intent intent) {
        String personId = User.getInstance() != null ? User.getInstance().getUserID() : null;
        JSONObject body = new JSONObject();
        try {
            if (intent.getBooleanExtra("from answer button", false)) {
                body.put("questionId", intent.getStringExtra("questionId"));
                body.put("personId", personId);
                body.put("answerBody", knife.toHtml());
                new AsyncCallWebService(this, WebServiceHandler.SERVER_DOMAIN_Q, WebServiceHandler.ANSWER_ADD_NEW_ANSWER, WebServiceHandler.POST, body).execute();
                refreshAndFinish();
            } else if (intent.getBooleanExtra("from reply button", false)) {
                body.put("answerId", intent.getStringExtra("answerId"));
                body.put("personId", personId);
                body.put("body", knife.toHtml());
                // The reply is handled by mMessageReceiver.
                new AsyncCallWebService(this, WebServiceHandler.SERVER_DOMAIN_Q, WebServiceHandler.COMMENT_ADD_NEW_COMMEN, WebServiceHandler.POST, body, knife_loading).execute();
            } else if (intent.getBooleanExtra("from edit question button", false)) {
                body.put("questionId", intent.getStringExtra("questionId"));
                body.put("personId", personId);
                // "t": the title is edited here (plain text) and the body is kept; "d": the body
                // is edited here and the title is kept.
                if ("t".equals(intent.getStringExtra("edit what"))) {
                    body.put("questionTitle", knife.getText().toString().trim());
                    body.put("questionBody", intent.getStringExtra("questionBody"));
                } else {
                    body.put("questionTitle", intent.getStringExtra("questionTitle"));
                    body.put("questionBody", knife.toHtml());
                }
                new AsyncCallWebService(this, WebServiceHandler.SERVER_DOMAIN_Q, WebServiceHandler.QUESTION_UPDATE_QUESTION_INFORMATION, WebServiceHandler.PUT, body).execute();
                refreshAndFinish();
            } else if (intent.getBooleanExtra("from edit answer button", false)) {
                body.put("answerId", intent.getStringExtra("answerId"));
                body.put("personId", personId);
                body.put("answerBody", knife.toHtml());
                new AsyncCallWebService(this, WebServiceHandler.SERVER_DOMAIN_Q, WebServiceHandler.ANSWER_UPDATE_ANSWER_INFORMATION, WebServiceHandler.PUT, body).execute();
                refreshAndFinish();
            } else if (intent.getBooleanExtra("from edit comment button", false)) {
                body.put("commentId", intent.getStringExtra("commentId"));
                body.put("personId", personId);
                body.put("body", knife.toHtml());
                // Comes back as "/Comment/AddNewComment", handled by mMessageReceiver.
                new AsyncCallWebService(this, WebServiceHandler.SERVER_DOMAIN_Q, WebServiceHandler.COMMENT_UPDATE_COMMENT_INFORMATION, WebServiceHandler.PUT, body, knife_loading).execute();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests run one after another, so the reload made by the question or answer screen on
     * resume comes after this change.
     */
    private void refreshAndFinish() {
        QandAActivity.REFRESH_PAGE = 1;
        finish();
    }

    BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String result = intent.getStringExtra("result");
            if (result == null || result.isEmpty() || result.startsWith("false") || result.startsWith("{")) {
                Toast.makeText(KnifeActivity.this, R.string.somthing_wrong, Toast.LENGTH_SHORT).show();
                return;
            }
            refreshAndFinish();
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter(WebServiceHandler.COMMENT_ADD_NEW_COMMEN));
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }
}
