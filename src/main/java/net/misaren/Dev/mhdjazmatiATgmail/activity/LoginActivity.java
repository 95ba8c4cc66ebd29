/*
 * Signs a user in with email and password, or opens registration as a provider or a normal user.
 * attemptLogin checks the form and posts the credentials. The server's reply comes back as a local
 * broadcast under the login action, which mMessageReceiver hears only while the screen is between
 * onResume and onPause. A 200 reply becomes the stored user and restarts the app from the splash
 * screen; any other reply shows its message in login_error.
 */
package net.misaren.Dev.mhdjazmatiATgmail.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.wang.avi.AVLoadingIndicatorView;

import java.util.LinkedHashMap;

import net.misaren.Dev.mhdjazmatiATgmail.Misaren;
import net.misaren.Dev.mhdjazmatiATgmail.R;
import net.misaren.Dev.mhdjazmatiATgmail.fragment.RegSteps;
import net.misaren.Dev.mhdjazmatiATgmail.module.Save_mUser;
import net.misaren.Dev.mhdjazmatiATgmail.module.User;
import net.misaren.Dev.mhdjazmatiATgmail.network.AsyncCallWebService;
import net.misaren.Dev.mhdjazmatiATgmail.network.WebServiceHandler;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Sign in with email and password, or go on to register as a provider or a normal user.
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * The form's two inputs, the error line under them and the indicator handed to the login
     * request.
     */
    private TextInputEditText emailet, passwordet;
    private TextView login_error;
    private AVLoadingIndicatorView login_loading;

    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(context));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        emailet = findViewById(R.id.login_email);
        passwordet = findViewById(R.id.login_password);
        login_error = findViewById(R.id.login_error);
        login_loading = findViewById(R.id.login_loading);

        findViewById(R.id.login_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptLogin();
            }
        });
        findViewById(R.id.login_register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Item 0 registers a healthcare provider and item 1 a normal user, the pos values
                // RegStepFragment1 knows.
                new AlertDialog.Builder(LoginActivity.this)
                        .setTitle(R.string.login_register_as)
                        .setItems(new CharSequence[]{getString(R.string.login_reg_provider), getString(R.string.login_reg_user)},
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(LoginActivity.this, RegSteps.class);
                                        intent.putExtra("pos", which);
                                        startActivity(intent);
                                    }
                                })
                        .show();
            }
        });
    }

    /**
     * Validates locally before any request is made, stopping at the first bad field. The email is
     * trimmed but the password is sent as typed, so surrounding spaces count as part of it.
     */
    private void attemptLogin() {
        // Hides the previous server error so it does not stay up next to a new field error.
        login_error.setVisibility(View.GONE);
        String email = emailet.getText().toString().trim();
        String password = passwordet.getText().toString();
        if (!Misaren.EMAIL_ADDRESS_PATTERN.matcher(email).matches()) {
            emailet.setError(getString(R.string.error_invalid_email));
            emailet.requestFocus();
            return;
        }
        // Only an empty password is refused; one made of spaces goes through to the server.
        if (TextUtils.isEmpty(password)) {
            passwordet.setError(getString(R.string.error_field_required));
            passwordet.requestFocus();
            return;
        }
        LinkedHashMap<String, String> prms = new LinkedHashMap<>(3);
        prms.put(WebServiceHandler.PRM_EMAIL, email);
        prms.put(WebServiceHandler.PRM_PASSWORD, password);
        // Every sign-in asks the server to remember the user.
        prms.put(WebServiceHandler.PRM_REMEMBER_ME, "true");
        new AsyncCallWebService(this, WebServiceHandler.SERVER_DOMAIN_ONLY,
                WebServiceHandler.AUTHENTICATION_ADI_ACCOUNT_LOGIN, WebServiceHandler.POST, prms, login_loading).execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The filter's action is the request's action constant, which is how the login reply
        // reaches this receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter(WebServiceHandler.AUTHENTICATION_ADI_ACCOUNT_LOGIN));
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }

    /**
     * A 200 answer is the user object: it becomes the stored user, and the app starts again
     * signed in. Any other answer carries {"message"}, shown under the form.
     */
    BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String result = intent.getStringExtra("result");
            try {
                // A missing response code reads as 0 and is handled as a failure.
                if (intent.getIntExtra("responseCode", 0) == 200) {
                    // The user is built from the reply first, then Save_mUser stores it as the
                    // UserObj that FullscreenActivity reads back on start.
                    User.createInstance(new JSONObject(result));
                    Save_mUser.invoke();
                    Intent i = new Intent(LoginActivity.this, FullscreenActivity.class);
                    // A cleared task drops this screen and the old home, so back cannot return to
                    // the signed-out app, and the splash fetches the lists and favorites again for
                    // this user.
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(i);
                } else {
                    // A JSON reply without "message" falls back to the generic error text.
                    login_error.setText(new JSONObject(result).optString("message", getString(R.string.somthing_wrong)));
                    login_error.setVisibility(View.VISIBLE);
                }
            } catch (JSONException e) {
                // A reply that is not a JSON object, on either branch, shows the generic error.
                e.printStackTrace();
                login_error.setText(R.string.somthing_wrong);
                login_error.setVisibility(View.VISIBLE);
            }
        }
    };
}
