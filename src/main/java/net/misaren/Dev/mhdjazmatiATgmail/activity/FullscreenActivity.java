package net.misaren.Dev.mhdjazmatiATgmail.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;

import java.util.LinkedHashMap;

import net.misaren.Dev.mhdjazmatiATgmail.Misaren;
import net.misaren.Dev.mhdjazmatiATgmail.R;
import net.misaren.Dev.mhdjazmatiATgmail.module.User;
import net.misaren.Dev.mhdjazmatiATgmail.network.AsyncCallWebService;
import net.misaren.Dev.mhdjazmatiATgmail.network.NetworkConnection;
import net.misaren.Dev.mhdjazmatiATgmail.network.WebServiceHandler;
import net.misaren.Dev.mhdjazmatiATgmail.utils.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The launcher and splash. Every "retry", sign-in, log out and language change starts here again:
 * it restores the stored user, applies the language, asks for the lists the other screens read
 * from the preferences, then opens the home screen.
 */
public class FullscreenActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(context));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        Misaren.isAR = Misaren.GlobalPrefs.getBoolean("isAR", false);
        Locale.updateConfiguration(Misaren.isAR ? "ar" : "en", this);
        setContentView(R.layout.activity_fullscreen);

        // The user stored by Save_mUser, or a signed-out one when there is none.
        User mUser = null;
        String userObj = Misaren.GlobalPrefs.getString("UserObj", null);
        if (userObj != null) {
            try {
                mUser = User.createInstance(new JSONObject(userObj));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (mUser == null)
            mUser = User.createInstance(-2);

        if (new NetworkConnection(getApplicationContext()).isConnectedToInternet()) {
            // The application context: these results are only cached or broadcast, and they may
            // arrive after this screen has finished.
            Context context = getApplicationContext();
            LinkedHashMap<String, String> prms = new LinkedHashMap<>(1);
            prms.put(WebServiceHandler.PRM_LANGUAGE_CODE, Misaren.isAR ? "ar-SY" : "en-US");
            new AsyncCallWebService(context, WebServiceHandler.SERVER_DOMAIN,
                    WebServiceHandler.API_MOBILES_GET_COUNTRIES, WebServiceHandler.GET, prms).execute();
            new AsyncCallWebService(context, WebServiceHandler.SERVER_DOMAIN,
                    WebServiceHandler.API_MOBILES_GET_ACCOUNT_TYPES, WebServiceHandler.GET, prms).execute();
            new AsyncCallWebService(context, WebServiceHandler.SERVER_DOMAIN_Q,
                    WebServiceHandler.CATEGORY_GET_CATEGORIES, WebServiceHandler.GET, prms).execute();

            // The first top-ten page, as the directory asks for the next ones, under the plain
            // action so that it is cached in PrefJsonTop10Data.
            LinkedHashMap<String, String> topTenPrms = new LinkedHashMap<>(2);
            topTenPrms.put(WebServiceHandler.PRM_ID, mUser.getUserID());
            topTenPrms.put(WebServiceHandler.PRM_PAGE_NUMBER, "0");
            new AsyncCallWebService(context, WebServiceHandler.SERVER_DOMAIN,
                    WebServiceHandler.API_MOBILES_GET_TOP_TEN_HEALTH_CARE_PROVIDER, WebServiceHandler.POST, topTenPrms).execute();

            if (mUser.getUserType() != -2) {
                LinkedHashMap<String, String> favPrms = new LinkedHashMap<>(1);
                favPrms.put(WebServiceHandler.PRM_USER_ID, mUser.getUserID());
                new AsyncCallWebService(context, WebServiceHandler.SERVER_DOMAIN,
                        WebServiceHandler.API_MOBILES_GET_FAVORITE_HEALTH_CARE_PROVIDER, WebServiceHandler.GET, favPrms).execute();
            }

            startActivity(new Intent(this, MainActivity.class));
            finish();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.con_err);
            builder.setMessage(R.string.int_nt_av);
            builder.setNeutralButton(R.string.retry, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(FullscreenActivity.this, FullscreenActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
            });
            builder.setCancelable(false);
            builder.show();
        }
    }
}
