package net.misaren.Dev.mhdjazmatiATgmail.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import net.misaren.Dev.mhdjazmatiATgmail.R;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Tells a signed-in provider whose papers the server has not received yet to send them. Opened
 * when IsPaperSent answers "false".
 */
public class PaperRequired extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(context));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paper_required);
        findViewById(R.id.paper_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
