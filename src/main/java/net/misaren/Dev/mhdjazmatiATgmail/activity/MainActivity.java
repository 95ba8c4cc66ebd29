/*
 * Builds the home screen and keeps values other screens read through static members. onCreate
 * applies the language, records the display size and version code, fills the drawer from
 * User.getInstance(), wires the home buttons, which set ACTIVITY_NUMBER before opening their
 * screens, and starts the update and paper checks that need this screen. onNavigationItemSelected
 * routes drawer items; the language choice, log out and the retry dialog change state that the
 * splash screen or a restart then reads. configUserMenu, setNavProfileImg and inviteFriend are
 * static so other screens can reuse them.
 */
package net.misaren.Dev.mhdjazmatiATgmail.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.mikhaellopez.circularimageview.CircularImageView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.LinkedHashMap;

import net.misaren.Dev.mhdjazmatiATgmail.Misaren;
import net.misaren.Dev.mhdjazmatiATgmail.R;
import net.misaren.Dev.mhdjazmatiATgmail.fragment.RegSteps;
import net.misaren.Dev.mhdjazmatiATgmail.module.User;
import net.misaren.Dev.mhdjazmatiATgmail.network.AsyncCallWebService;
import net.misaren.Dev.mhdjazmatiATgmail.network.NetworkConnection;
import net.misaren.Dev.mhdjazmatiATgmail.network.WebServiceHandler;
import net.misaren.Dev.mhdjazmatiATgmail.utils.Locale;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The home screen: leads to the provider directory and to questions and answers, and, signed
 * out, to sign-in. It also holds what the other screens share: the display size, the app's
 * version, the drawer's photo and menu rules, and the invitation.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * The app's version code, compared with the server's in CheckForUpdates.
     */
    public static int curVersion;
    /**
     * The display size in pixels, where the card lists start their entrance animation.
     */
    public static int width, height;
    /**
     * The drawer header's photo, refreshed by ProfileActivity after a new upload.
     */
    public static CircularImageView iv;
    /**
     * The screen last opened from home or in its place: 1 the provider directory, 2 questions
     * and answers.
     */
    public static int ACTIVITY_NUMBER;

    /**
     * Kept for the drawer listeners, which check home again after the language sheet closes.
     */
    private NavigationView navigationView;
    /**
     * The shared user from User.getInstance(); the looking-for-job switch reads and updates it.
     */
    private User mUser;

    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(context));
    }

    /**
     * Runs each time the screen comes back into view, so home is the checked drawer item again
     * after another screen was opened from the drawer.
     */
    @Override
    protected void onStart() {
        super.onStart();
        navigationView.setCheckedItem(R.id.nav_home);
    }

    /**
     * Order matters: the language is applied before the layout is inflated, and the size and
     * version are set before the requests and screens that read them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Misaren.isAR was read from the preferences by the splash screen; the configuration for
        // that language is set before setContentView so the layout is inflated under it.
        Locale.updateConfiguration(Misaren.isAR ? "ar" : "en", this);
        setContentView(R.layout.activity_main);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        width = displayMetrics.widthPixels;
        height = displayMetrics.heightPixels;
        try {
            // If the package lookup fails, curVersion keeps its previous value, 0 in a fresh
            // process, and that is what is sent to CheckForUpdates below.
            curVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The toggle ties the toolbar's menu icon to the drawer; syncState makes the icon match
        // the drawer's current state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        View headerView = navigationView.getHeaderView(0);
        // Stored in the static field so ProfileActivity can reload it after an upload.
        iv = headerView.findViewById(R.id.profile_pic);
        TextView main_detail_nav = headerView.findViewById(R.id.main_detail);
        // FullscreenActivity creates this instance, signed in or with type -2, before it opens
        // this screen.
        mUser = User.getInstance();

        // The stored value is a path on the server, joined to SERVER_DOMAIN_ONLY; a value of four
        // characters or fewer is not loaded and the header keeps its layout image.
        if (mUser.getUserProfileImgUrl() != null && mUser.getUserProfileImgUrl().length() > 4) {
            setNavProfileImg(this, WebServiceHandler.SERVER_DOMAIN_ONLY + mUser.getUserProfileImgUrl(), null, iv);
        }
        // The name replaces the header's text only when both parts are present.
        if (mUser.getUserFirstName() != null && mUser.getUserLastName() != null) {
            main_detail_nav.setText(mUser.getUserFirstName() + " " + mUser.getUserLastName());
        }

        if (mUser.getUserType() == 0) {
            // The row's action view is a Switch; only individual providers (type 0) reach this
            // code.
            Switch lookingforjob_sw = (Switch) navigationView.getMenu().findItem(R.id.nav_looking_job).getActionView();
            // Restored before the listener is attached, so restoring it sends nothing.
            lookingforjob_sw.setChecked(mUser.isLookingForJob());
            lookingforjob_sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isLookingForJob) {
                    // Offline, nothing is sent and the user object keeps its old value.
                    if (new NetworkConnection(getApplicationContext()).isConnectedToInternet()) {
                        LinkedHashMap<String, String> prms = new LinkedHashMap<>();
                        prms.put(WebServiceHandler.PRM_USER_ID, mUser.getUserID());
                        // Concatenation turns the boolean into "true" or "false".
                        prms.put(WebServiceHandler.PRM_IS_LOOKING_FOR_JOB, "" + isLookingForJob);
                        // The application context keeps the request independent of this screen,
                        // which may be gone when the reply comes.
                        new AsyncCallWebService(getApplicationContext(), WebServiceHandler.SERVER_DOMAIN,
                                WebServiceHandler.API_MOBILES_SET_IS_LOOKING_FOR_JOB, WebServiceHandler.PUT, prms).execute();
                        // The in-memory user is updated once the request is started, not when the
                        // server confirms.
                        mUser.setLookingForJob(isLookingForJob);
                    } else {
                        showNoInternet();
                    }
                }
            });
        }
        // Hides or shows the account items for this user's type.
        configUserMenu(navigationView, mUser);

        findViewById(R.id.home_directory).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before starting, so ACTIVITY_NUMBER names the directory (1) when that screen
                // starts.
                ACTIVITY_NUMBER = 1;
                startActivity(new Intent(MainActivity.this, ScrollingActivity.class));
            }
        });
        findViewById(R.id.home_qanda).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sets 2 for questions and answers before opening that screen.
                ACTIVITY_NUMBER = 2;
                startActivity(new Intent(MainActivity.this, QandAActivity.class));
            }
        });
        findViewById(R.id.home_ask).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asking needs an account, as on the questions screen.
                if (User.getInstance().getUserType() == -2) {
                    Toast.makeText(getApplicationContext(), R.string.please_sign, Toast.LENGTH_SHORT).show();
                    startActivity(new Intent(MainActivity.this, LoginActivity.class));
                    return;
                }
                ACTIVITY_NUMBER = 2;
                Intent intent = new Intent(MainActivity.this, QandAActivity.class);
                // The "ask_q" extra is what separates this button from home_qanda, which opens the
                // same screen without it.
                intent.putExtra("ask_q", true);
                startActivity(intent);
            }
        });
        View sign_in = findViewById(R.id.home_sign_in);
        // Only a signed-out user (type -2) sees the sign-in button.
        sign_in.setVisibility(mUser.getUserType() == -2 ? View.VISIBLE : View.GONE);
        sign_in.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, LoginActivity.class));
            }
        });

        // The start's calls that need a screen: the update dialog finishes this activity when
        // the update is forced, and an unsent paper opens PaperRequired over it.
        LinkedHashMap<String, String> versionPrms = new LinkedHashMap<>(1);
        versionPrms.put(WebServiceHandler.PRM_CURRENT_VER, "" + curVersion);
        new AsyncCallWebService(this, WebServiceHandler.SERVER_DOMAIN,
                WebServiceHandler.API_MOBILES_CHECK_FOR_UPDATES, WebServiceHandler.GET, versionPrms).execute();
        // Only the two provider types, 0 and 1, are asked whether their paper was sent; signed-out
        // and other users skip the request.
        if (mUser.getUserType() == 0 || mUser.getUserType() == 1) {
            LinkedHashMap<String, String> paperPrms = new LinkedHashMap<>(1);
            paperPrms.put(WebServiceHandler.PRM_USER_ID, mUser.getUserID());
            new AsyncCallWebService(this, WebServiceHandler.SERVER_DOMAIN,
                    WebServiceHandler.API_MOBILES_IS_PAPER_SENT, WebServiceHandler.GET, paperPrms).execute();
        }
    }

    /**
     * As on the other screens: offline, the switch keeps its new position, and the dialog, which
     * cannot be cancelled, restarts home in a cleared task.
     */
    private void showNoInternet() {
        AlertDialog.Builder nointernet = new AlertDialog.Builder(MainActivity.this);
        nointernet.setTitle(R.string.con_err);
        nointernet.setMessage(R.string.int_nt_av);
        nointernet.setNeutralButton(R.string.retry, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Retry opens a fresh home screen rather than the splash, so the splash's list
                // requests are not made again.
                Intent intent = new Intent(MainActivity.this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });
        nointernet.setCancelable(false);
        nointernet.show();
    }

    /**
     * Loads the photo at url into the drawer header's image view; callback, when given, hears
     * how the load ended. The image view is null until a home screen has been shown.
     */
    public static void setNavProfileImg(Context context, String url, Callback callback, CircularImageView iv) {
        // Callers may run before any home screen has set iv, so a null view ends the call without
        // loading.
        if (iv == null)
            return;
        // The placeholder stays in the view until Picasso delivers the photo; the callback, when
        // not null, is told whether the load succeeded or failed.
        Picasso.with(context)
                .load(url)
                .placeholder(R.drawable.profile_placeholder)
                .into(iv, callback);
    }

    /**
     * Shows the drawer items the user's type can use: signed out (-2, or no user) has no account
     * items, and only an individual provider (0) has the looking-for-job switch.
     */
    public static void configUserMenu(NavigationView navigationView, User user) {
        // For a user of type 1, signedIn is true, the five account items show, and looking-for-job
        // stays hidden since the type is not 0.
        Menu menu = navigationView.getMenu();
        boolean signedIn = user != null && user.getUserType() != -2;
        menu.findItem(R.id.nav_bookmarks).setVisible(signedIn);
        menu.findItem(R.id.nav_profile).setVisible(signedIn);
        menu.findItem(R.id.nav_edit_profile).setVisible(signedIn);
        menu.findItem(R.id.nav_chng_pwrd).setVisible(signedIn);
        menu.findItem(R.id.log_out).setVisible(signedIn);
        // The user != null test in signedIn short-circuits first, so getUserType is never called
        // on a null user here.
        menu.findItem(R.id.nav_looking_job).setVisible(signedIn && user.getUserType() == 0);
    }

    /**
     * Shares the invite text through the system chooser, titled with R.string.invite_friend_by;
     * any app that takes plain text can send it.
     */
    public static void inviteFriend(Context context) {
        String msg = context.getString(R.string.invite_msg);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, msg);
        context.startActivity(Intent.createChooser(intent, context.getResources().getString(R.string.invite_friend_by)));
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Items that open a screen or a page fall through to close the drawer and return true,
        // which marks the item as selected; nav_looking_job returns early instead.
        int id = item.getItemId();
        if (id == R.id.nav_lang) {
            // The language sheet: a choice takes effect while the sheet is still open.
            final BottomSheetDialog mBottomSheetDialog = new BottomSheetDialog(MainActivity.this);
            View sheetView = getLayoutInflater().inflate(R.layout.botomsheetdialog_lang, null);
            mBottomSheetDialog.setContentView(sheetView);
            final Button lng_ar = sheetView.findViewById(R.id.btn_ar_lng);
            final Button lng_ar_borderless = sheetView.findViewById(R.id.btn_ar_lng_borderless);
            final Button lng_en = sheetView.findViewById(R.id.btn_en_lng);
            final Button lng_en_borderless = sheetView.findViewById(R.id.btn_en_lng_borderless);
            // The filled button of a pair marks the current language, the borderless one offers
            // the other; both buttons of a language switch to it.
            lng_ar.setVisibility(Misaren.isAR ? View.VISIBLE : View.GONE);
            lng_en_borderless.setVisibility(Misaren.isAR ? View.VISIBLE : View.GONE);
            lng_en.setVisibility(Misaren.isAR ? View.GONE : View.VISIBLE);
            lng_ar_borderless.setVisibility(Misaren.isAR ? View.GONE : View.VISIBLE);
            View.OnClickListener arClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The buttons flip at once. The choice is saved to "isAR" for
                    // FullscreenActivity and the next start, the static flag is updated, then
                    // Locale.setLocale gets this activity.
                    lng_ar.setVisibility(View.VISIBLE);
                    lng_en.setVisibility(View.GONE);
                    lng_ar_borderless.setVisibility(View.GONE);
                    lng_en_borderless.setVisibility(View.VISIBLE);
                    Misaren.GlobalPrefs.edit().putBoolean("isAR", true).apply();
                    Misaren.isAR = true;
                    Locale.setLocale("ar", MainActivity.this);
                }
            };
            View.OnClickListener enClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Mirror of arClick for English, saving false.
                    lng_en.setVisibility(View.VISIBLE);
                    lng_ar.setVisibility(View.GONE);
                    lng_en_borderless.setVisibility(View.GONE);
                    lng_ar_borderless.setVisibility(View.VISIBLE);
                    Misaren.GlobalPrefs.edit().putBoolean("isAR", false).apply();
                    Misaren.isAR = false;
                    Locale.setLocale("en", MainActivity.this);
                }
            };
            lng_ar.setOnClickListener(arClick);
            lng_ar_borderless.setOnClickListener(arClick);
            lng_en.setOnClickListener(enClick);
            lng_en_borderless.setOnClickListener(enClick);
            mBottomSheetDialog.show();
            // When the sheet closes, home is checked again, since the language item is not a
            // screen of its own.
            mBottomSheetDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    navigationView.setCheckedItem(R.id.nav_home);
                }
            });
        } else if (id == R.id.nav_invite) {
            inviteFriend(this);
        } else if (id == R.id.nav_search) {
            // Search opens the same directory screen as the home button, with ACTIVITY_NUMBER 1.
            ACTIVITY_NUMBER = 1;
            startActivity(new Intent(this, ScrollingActivity.class));
        } else if (id == R.id.nav_bookmarks) {
            startActivity(new Intent(this, BookmarksActivity.class));
        } else if (id == R.id.nav_profile) {
            startActivity(new Intent(this, ProfileActivity.class));
        } else if (id == R.id.nav_looking_job) {
            // The switch in the item's action view handles the row.
            return false;
        } else if (id == R.id.nav_edit_profile) {
            Intent intent = new Intent(this, RegSteps.class);
            // pos -1 opens RegSteps for editing the profile, apart from the 0 and 1 that the
            // register dialog in LoginActivity passes.
            intent.putExtra("pos", -1);
            startActivity(intent);
        } else if (id == R.id.nav_about) {
            // The about, change-password and terms items open server pages in whatever app handles
            // ACTION_VIEW for the URL.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(WebServiceHandler.SERVER_DOMAIN_ONLY + "/Home/About")));
        } else if (id == R.id.nav_chng_pwrd) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(WebServiceHandler.SERVER_DOMAIN_ONLY + "/Account/RequestChangePassword")));
        } else if (id == R.id.main_privacy) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(WebServiceHandler.SERVER_DOMAIN_ONLY + "/Home/Terms")));
        } else if (id == R.id.log_out) {
            // Log out clears the stored user so the splash finds no UserObj, and marks the shared
            // user as signed out (-2) for anything still reading it. It then restarts from the
            // splash in a cleared task, which builds a signed-out user.
            Misaren.GlobalPrefs.edit().remove("isUserSigned").apply();
            Misaren.GlobalPrefs.edit().remove("UserObj").apply();
            User.getInstance().setUserType(-2);
            Intent intent = new Intent(this, FullscreenActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
        // nav_home: this is home, so only the drawer closes.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Closes the drawer after every item except nav_looking_job, which returned before this.
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }
}
