/*
 * Shows the user's bookmarked cards in a list. onCreate builds the collapsing toolbar and the
 * navigation drawer, fills the drawer header from the User singleton, then reads a saved JSON
 * array of cards from the global preferences and hands it to CustomAdapter through updateCards; if
 * nothing usable is stored, it shows a placeholder instead. Tapping a row opens ProfileActivity
 * with that row's JSON object. Tapping a row's phone icon starts a call, asking for the CALL_PHONE
 * permission first when it is missing. The static intent field is shared by the adapter and
 * onRequestPermissionsResult, so a call held up by the permission prompt can start once permission
 * is granted.
 */
package net.misaren.Dev.mhdjazmatiATgmail.activity;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.jetradar.desertplaceholder.DesertPlaceholder;
import com.like.LikeButton;
import com.mikhaellopez.circularimageview.CircularImageView;
import com.squareup.picasso.Picasso;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;

import net.misaren.Dev.mhdjazmatiATgmail.Misaren;
import net.misaren.Dev.mhdjazmatiATgmail.R;
import net.misaren.Dev.mhdjazmatiATgmail.adaptersRecyclers.RecyclerTouchListener;
import net.misaren.Dev.mhdjazmatiATgmail.fragment.RegSteps;
import net.misaren.Dev.mhdjazmatiATgmail.module.User;
import net.misaren.Dev.mhdjazmatiATgmail.network.AsyncCallWebService;
import net.misaren.Dev.mhdjazmatiATgmail.network.WebServiceHandler;
import net.misaren.Dev.mhdjazmatiATgmail.network.NetworkConnection;
import net.misaren.Dev.mhdjazmatiATgmail.utils.Locale;

import org.json.JSONArray;
import org.json.JSONException;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;
import uk.co.chrisjenx.calligraphy.CalligraphyUtils;

public class BookmarksActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Assigned in initRecycleView, which must run before updateCards because updateCards sets the
     * adapter on this view.
     */
    private RecyclerView recyclerView;
    /**
     * Replaced with a new CustomAdapter on every updateCards call.
     */
    private RecyclerView.Adapter adapter;
    private NavigationView navigationView;
    /**
     * The shared User singleton; it supplies the header name, the user type and the
     * looking-for-job flag.
     */
    private User mUser;

    private TextView main_detail_nav, sub_detail_nav;

    /**
     * Visible until updateCards binds the cards; on the placeholder path it is never hidden here.
     */
    private AVLoadingIndicatorView data_loading;
    /**
     * The "HNT" preferences. The field is static and is assigned in onCreate, and CustomAdapter's
     * constructor reads favNames from it, so an adapter may only be built after onCreate has run.
     */
    static SharedPreferences prefs;

    /**
     * The parsed bookmark array. Row clicks index into this field by adapter position, so it must
     * be the same array the adapter displays; it stays null on the placeholder path, where no rows
     * exist.
     */
    private JSONArray data;

    /**
     * Profile picture view from the drawer header, assigned in onCreate.
     */
    static CircularImageView iv;

    @Override
    protected void attachBaseContext(Context context) {
        // Wraps the base context with Calligraphy so that views inflated by this activity get its
        // font handling.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(context));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs each time the activity becomes visible, so the Bookmarks item is marked again after
        // returning from a screen opened through the drawer.
        navigationView.setCheckedItem(R.id.nav_bookmarks);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.drawer_bookmarks);

        // Assigned before initRecycleView and updateCards, because the adapter created there reads
        // favNames through this static field.
        prefs = getSharedPreferences("HNT", MODE_MULTI_PROCESS);

        final CollapsingToolbarLayout collapsingToolbar = findViewById(R.id.toolbar_layout);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        collapsingToolbar.setTitle(getString(R.string.bookmarks));
        // With a transparent expanded title, the title only appears once the toolbar collapses,
        // and it is white then.
        collapsingToolbar.setExpandedTitleColor(Color.TRANSPARENT);
        collapsingToolbar.setCollapsedTitleTextColor(Color.WHITE);

        AppBarLayout appBar = findViewById(R.id.app_bar);

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Snackbar.make(v, "Replace with your own action", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });
        fab.setVisibility(View.GONE);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        // syncState after attaching the toggle makes the toolbar's drawer icon match the drawer's
        // current open or closed state.
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);


        // The drawer header is at index 0; the profile picture and the two detail lines are looked
        // up inside it.
        View hView = navigationView.getHeaderView(0);
        iv = hView.findViewById(R.id.profile_pic);
        main_detail_nav = hView.findViewById(R.id.main_detail);
        sub_detail_nav = hView.findViewById(R.id.sub_detail);

        mUser = User.getInstance();
        // The name is written only when both parts are non-null; otherwise the header keeps the
        // layout's own text.
        if (mUser.getUserFirstName() != null && mUser.getUserLastName() != null)
            main_detail_nav.setText(mUser.getUserFirstName() + " " + mUser.getUserLastName());

        // Only users of type 0 get the looking-for-job switch wired up; for other types the menu
        // item's switch is left untouched here.
        if (mUser.getUserType() == 0) {
            Switch sw = (Switch) navigationView.getMenu().findItem(R.id.nav_looking_job)
                    .getActionView();
            // The stored value is restored before the listener is attached, so restoring it sends
            // nothing; only the user's own toggles send the PUT.
            sw.setChecked(mUser.isLookingForJob());
            sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The request is sent only when a connection is detected; otherwise a blocking
                    // dialog is shown and nothing is sent.
                    NetworkConnection con = new NetworkConnection(getApplicationContext());
                    if (con.isConnectedToInternet()) {
                        // LinkedHashMap keeps insertion order, so the "?"-prefixed userId entry
                        // stays ahead of the "&"-prefixed flag entry.
                        LinkedHashMap params = new LinkedHashMap<>();
                        params.put("?userId", mUser.getUserID());
                        params.put("&isLookingForJob", "" + isChecked);
                        new AsyncCallWebService(getApplicationContext(),
                                WebServiceHandler.SERVER_DOMAIN,
                                "/api/Mobiles/SetIsLookingForJob",
                                "PUT", params).execute();
                        // The local user is updated as soon as the PUT is started; the server's
                        // answer is not awaited.
                        mUser.setLookingForJob(isChecked);
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(BookmarksActivity.this);
                        builder.setTitle(R.string.con_err);
                        builder.setMessage(R.string.int_nt_av);
                        // The dialog is not cancelable, and its only button restarts MainActivity
                        // as the sole activity of a new task, clearing this one.
                        builder.setNeutralButton(R.string.retry, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Intent intent = new Intent(BookmarksActivity.this, MainActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            }
                        });
                        builder.setCancelable(false);
                        builder.show();
                    }
                }
            });
            // Logs the restored switch state.
            Log.e("switch", "" + sw.isChecked());
        }
        // Called after the switch is wired, with the same drawer and user.
        MainActivity.configUserMenu(navigationView, mUser);

        // setup data awaiting view
        data_loading = findViewById(R.id.data_loading);

        // The list must be set up before updateCards attaches an adapter to it.
        initRecycleView();
        String prefsJsonFavCards = Misaren.GlobalPrefs.getString("PrefJsonFavCards", null);
        // Stored strings of five characters or fewer count as empty; for example "[]" has length 2
        // and leads to the placeholder.
        if (prefsJsonFavCards != null && prefsJsonFavCards.length() > 5) {
            try {
                data = new JSONArray(prefsJsonFavCards);
                updateCards(data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // Collapsing the app bar leaves room for the placeholder.
            appBar.setExpanded(false);
            DesertPlaceholder mPlaceholderView = findViewById(R.id.placeholder);
            mPlaceholderView.setVisibility(View.VISIBLE);
            mPlaceholderView.setOnButtonClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sets MainActivity.ACTIVITY_NUMBER to 1, opens the search screen, then
                    // finishes this activity so Back does not return to the empty bookmarks.
                    MainActivity.ACTIVITY_NUMBER = 1;
                    startActivity(new Intent(BookmarksActivity.this, ScrollingActivity.class));
                    finish();
                }
            });
        }

    }

    private void initRecycleView() {
        recyclerView = findViewById(R.id.my_recycler_view);
        // Item changes do not alter the RecyclerView's own size, so layout can skip remeasuring
        // it.
        recyclerView.setHasFixedSize(true);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // RecyclerTouchListener reports taps on rows as adapter positions.
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(BookmarksActivity.this,
                recyclerView, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onClick(View view, int position) {
                Intent intent = new Intent(BookmarksActivity.this, ProfileActivity.class);
                try {
                    // If the object at this position cannot be read, ProfileActivity is still
                    // started, but without the CardInfo extra.
                    intent.putExtra("CardInfo", data.getJSONObject(position).toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                startActivity(intent);
            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }));
    }

    /**
     * The adapter keeps the array it is given, while row clicks read the data field, so callers
     * must keep the two the same (onCreate passes the field itself).
     */
    public void updateCards(final JSONArray data) {
        data_loading.setVisibility(View.GONE);
        adapter = new CustomAdapter(data, this, BookmarksActivity.this);
        recyclerView.setAdapter(adapter);
    }


    /**
     * Shares the invite message as plain text through a chooser titled with the invite_friend_by
     * string.
     */
    public void inviteFriend() {
        String msg = getString(R.string.invite_msg);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, msg);
        startActivity(Intent.createChooser(intent,
                getResources().getString(R.string.invite_friend_by)));
    }
    /**
     * Handles the drawer items. Every branch except the job switch row ends by closing the drawer
     * and returning true, which marks the chosen item as selected.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.nav_lang) {
            // The language sheet has four buttons, a filled one and a borderless one for each
            // language; only two are visible at a time.
            BottomSheetDialog mBottomSheetDialog = new BottomSheetDialog(this);
            View sheetView = getLayoutInflater().inflate(R.layout.botomsheetdialog_lang, null);
            mBottomSheetDialog.setContentView(sheetView);

            final Button btnLngAR = sheetView.findViewById(R.id.btn_ar_lng);
            final Button btnLngARBorderless = sheetView.findViewById(R.id.btn_ar_lng_borderless);
            final Button btnLngEN = sheetView.findViewById(R.id.btn_en_lng);
            final Button btnLngENBorderless = sheetView.findViewById(R.id.btn_en_lng_borderless);

            // Edits the same "HNT" preferences held in the static prefs field; the isAR key
            // written here records the chosen language.
            final android.content.SharedPreferences.Editor edit = getApplicationContext().getSharedPreferences("HNT", android.content.Context.MODE_MULTI_PROCESS).edit();

            // The current language shows its filled button and the other language shows its
            // borderless one.
            if (Misaren.isAR) {
                btnLngAR.setVisibility(View.VISIBLE);
                btnLngEN.setVisibility(View.GONE);
                btnLngARBorderless.setVisibility(View.GONE);
                btnLngENBorderless.setVisibility(View.VISIBLE);
            } else {
                btnLngEN.setVisibility(View.VISIBLE);
                btnLngAR.setVisibility(View.GONE);
                btnLngENBorderless.setVisibility(View.GONE);
                btnLngARBorderless.setVisibility(View.VISIBLE);
            }
            // The filled and borderless buttons of one language do the same four things: swap the
            // visible pair, persist isAR, set Misaren.isAR, and call Locale.setLocale with "ar" or
            // "en".
            btnLngAR.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    btnLngAR.setVisibility(View.VISIBLE);
                    btnLngEN.setVisibility(View.GONE);
                    btnLngARBorderless.setVisibility(View.GONE);
                    btnLngENBorderless.setVisibility(View.VISIBLE);
                    edit.putBoolean("isAR",true);
                    // apply writes in the background; Misaren.isAR is set just after, so the
                    // in-memory flag does not wait for the disk write.
                    edit.apply();
                    Misaren.isAR = true;
                    Locale.setLocale("ar",BookmarksActivity.this);
                }
            });
            btnLngEN.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    btnLngEN.setVisibility(View.VISIBLE);
                    btnLngAR.setVisibility(View.GONE);
                    btnLngENBorderless.setVisibility(View.GONE);
                    btnLngARBorderless.setVisibility(View.VISIBLE);
                    edit.putBoolean("isAR",false);
                    edit.apply();
                    Misaren.isAR = false;
                    Locale.setLocale("en",BookmarksActivity.this);
                }
            });
            btnLngARBorderless.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    btnLngAR.setVisibility(View.VISIBLE);
                    btnLngEN.setVisibility(View.GONE);
                    btnLngARBorderless.setVisibility(View.GONE);
                    btnLngENBorderless.setVisibility(View.VISIBLE);
                    edit.putBoolean("isAR",true);
                    edit.apply();
                    Misaren.isAR = true;
                    Locale.setLocale("ar",BookmarksActivity.this);
                }
            });
            btnLngENBorderless.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    btnLngEN.setVisibility(View.VISIBLE);
                    btnLngAR.setVisibility(View.GONE);
                    btnLngENBorderless.setVisibility(View.GONE);
                    btnLngARBorderless.setVisibility(View.VISIBLE);
                    edit.putBoolean("isAR",false);
                    edit.apply();
                    Misaren.isAR = false;
                    Locale.setLocale("en",BookmarksActivity.this);
                }
            });
            mBottomSheetDialog.show();
            // Selecting the language item marked it as selected, so the Bookmarks item is marked
            // again when the sheet closes.
            mBottomSheetDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    navigationView.setCheckedItem(R.id.nav_bookmarks);
                }
            });
        } else if (id == R.id.nav_invite) {
            inviteFriend();

        } else if (id == R.id.nav_search) {
            startActivity(new Intent(this, ScrollingActivity.class));
            finish();
        } else if (id == R.id.nav_profile) {
            startActivity(new Intent(this, ProfileActivity.class));

        } else if (id == R.id.nav_looking_job) {
            // Returning false for the switch row leaves the drawer open and the row unselected;
            // toggling is handled by the switch's own listener.
            return false;
        } else if (id == R.id.nav_edit_profile) {
            Intent regStepsActivity = new Intent(this, RegSteps.class);
            // RegSteps is started with a "pos" extra of -1.
            regStepsActivity.putExtra("pos", -1);
            startActivity(regStepsActivity);
        } else if (id == R.id.nav_home) {
            // Finishing returns to whatever activity lies below this one in the task.
            finish();
        } else if (id == R.id.nav_about) {
            // About, change-password and terms pages open through ACTION_VIEW on paths under
            // SERVER_DOMAIN_ONLY.
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(WebServiceHandler.SERVER_DOMAIN_ONLY + "/Home/About")));
        } else if (id == R.id.nav_chng_pwrd) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(WebServiceHandler.SERVER_DOMAIN_ONLY + "/Account/RequestChangePassword")));
        } else if (id == R.id.main_privacy) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(WebServiceHandler.SERVER_DOMAIN_ONLY + "/Home/Terms")));
        } else if (id == R.id.log_out) {
            // Sign-out removes the two stored keys, each through its own editor, and sets the user
            // type to -2. Type -2 also hides the star button in view holders created afterwards.
            Misaren.GlobalPrefs.edit().remove("isUserSigned").apply();
            Misaren.GlobalPrefs.edit().remove("UserObj").apply();
            User.getInstance().setUserType(-2);
            Intent i = new Intent(BookmarksActivity.this, FullscreenActivity.class);
            // FullscreenActivity starts as the only activity of a new task, so Back cannot return
            // to signed-in screens.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent
                    .FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);

        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * The pending call intent. It is static so that the static CustomAdapter can assign it before
     * asking for permission; onRequestPermissionsResult then starts the most recently assigned
     * one.
     */
    private static Intent intent;
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (int r:grantResults)
        {
            if (r == PackageManager.PERMISSION_DENIED)
              return;
        }
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        startActivity(intent);
    }
    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Binds each object of the bookmark array to card_view_layout, and plays an entry animation on
     * every bind.
     */
    static class CustomAdapter extends RecyclerView.Adapter<CustomAdapter.MyViewHolder> {

        /**
         * Holds the adapter position of the most recently bound row.
         */
        private int lastPosition = -1;

        private JSONArray dataSet;
        Context context;
        private final BookmarksActivity bookmarksActivity;
        /**
         * favNames is read from prefs and copied into favNamesList; both are non-null once the
         * constructor finishes.
         */
        private ArrayList<String> favNamesList;
        private Set<String> favNames;

        /**
         * Every row is a bookmark, so the star starts liked and disabled. Fonts depend on
         * Misaren.isAR when the holder is created, so holders created before a language change
         * keep the old font.
         */
        static class MyViewHolder extends RecyclerView.ViewHolder {
             TextView name, main_major, sub_major, county_city, phone;
            String id;
            LikeButton starButton;
            final ImageView Call_phone_ic;
            CircularImageView userPhoto;

            MyViewHolder(View itemView, final Context c) {
                super(itemView);
                this.name = itemView.findViewById(R.id.name);
                this.main_major = itemView.findViewById(R.id.main_major);
                this.sub_major = itemView.findViewById(R.id.sub_major);
                this.county_city = itemView.findViewById(R.id.county_city);
                this.phone = itemView.findViewById(R.id.phone);
                this.starButton = itemView.findViewById(R.id.star_button);
                this.userPhoto = itemView.findViewById(R.id.userPhoto);
                this.Call_phone_ic = itemView.findViewById(R.id.imageView2);
                starButton.setLiked(true);
                starButton.setEnabled(false);

                if (User.getInstance().getUserType() == -2) {
                    starButton.setVisibility(View.GONE);
                }
                CalligraphyUtils.applyFontToTextView(c, this.name, Misaren.isAR ? "fonts/kufi_bold.ttf" : "fonts/raleway_bold.ttf");
                CalligraphyUtils.applyFontToTextView(c, this.main_major, Misaren.isAR ? "fonts/kufi_bold.ttf" : "fonts/raleway_bold.ttf");
            }
        }

        CustomAdapter(JSONArray data, Context c, BookmarksActivity bookmarksActivity) {
            this.dataSet = data;
            this.context = c;
            this.bookmarksActivity = bookmarksActivity;

            // A missing key yields null; both null and an empty set fall back to new empty
            // collections.
            favNames = prefs.getStringSet("favNames", null);
            Log.e("prefs", prefs.getAll().toString());
            if (favNames != null && !favNames.isEmpty()) {
                favNamesList = new ArrayList<>(favNames);
            } else {
                favNames = new HashSet<>();
                favNamesList= new ArrayList<>();
            }
        }

        @Override
        public void onViewDetachedFromWindow(MyViewHolder holder) {
            super.onViewDetachedFromWindow(holder);
            // Clearing the animation on detach stops a recycled view from carrying an unfinished
            // entry animation into its next bind.
            holder.itemView.clearAnimation();

        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.card_view_layout, parent, false);
            // Uses the adapter's stored context rather than the parent's for the holder's font
            // setup.
            return new MyViewHolder(view, context);
        }

        @Override
        public void onBindViewHolder(final MyViewHolder holder, final int listPosition) {

            // get references to the views of card_view_layout.xml
            TextView name = holder.name;
            TextView main_major = holder.main_major;
            TextView sub_major = holder.sub_major;
            TextView county_city = holder.county_city;
            final TextView phone = holder.phone;
            LikeButton starButton = holder.starButton;
            ImageView callPhoneIc = holder.Call_phone_ic;
            final CircularImageView userPhoto = holder.userPhoto;

            // The listener is set again on every bind and reads the phone text at click time, so
            // it always dials the number the row currently shows.
            callPhoneIc.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String phoneNumberUri = "tel:" + phone.getText().toString();
                    Log.e("tel", phoneNumberUri);
                    intent = new Intent(Intent.ACTION_CALL);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setData(Uri.parse(phoneNumberUri));
                    // Without the permission, the intent stays stored in the static field and the
                    // permission is requested with code 123; the call is then started by
                    // onRequestPermissionsResult.
                    if (ActivityCompat.checkSelfPermission(context, Manifest.permission
                            .CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(bookmarksActivity
                                , new String []{Manifest.permission.CALL_PHONE}, 123);
                        return;
                    }
                    context.startActivity(intent);
                }
            });

            try {

                // The photo URL is SERVER_DOMAIN_ONLY followed by the object's "photo" value; a
                // placeholder image shows while it loads.
                Picasso.with(context).load(WebServiceHandler.SERVER_DOMAIN_ONLY + dataSet.
                        getJSONObject(listPosition).getString("photo")).placeholder(R.drawable.profile_placeholder).into(userPhoto);
                // getString throws when a key is missing, which stops the remaining fields; a
                // recycled holder then keeps the text it showed for an earlier row.
                name.setText((dataSet.getJSONObject(listPosition).getString("inTouchPointName")));
                main_major.setText((dataSet.getJSONObject(listPosition).getString("specification")));
                sub_major.setText((dataSet.getJSONObject(listPosition).getString("subSpecification")));
                // Country and city are joined with a hyphen; for example "Syria" and "Damascus"
                // become "Syria-Damascus".
                county_city.setText(
                        ( dataSet.getJSONObject(listPosition).getString("country")
                                + "-"
                                + dataSet.getJSONObject(listPosition).getString("city"
                        ) )
                );

                phone.setText((dataSet.getJSONObject(listPosition).getString("mobile")));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            lastPosition = holder.getAdapterPosition();
            // Start pose: shifted down by MainActivity.height, fully transparent, and shifted
            // sideways by width/1.2 with a 50 degree tilt. With a width of 1080, even positions
            // start at x -900 with rotation 50, and odd positions at x 900 with rotation -50.
            holder.itemView.setTranslationY(MainActivity.height);
            holder.itemView.setPivotX(MainActivity.width / 2);
            holder.itemView.setPivotY(MainActivity.height / 2);
            holder.itemView.setAlpha(0);
            if (holder.getAdapterPosition() % 2 == 0) {
                holder.itemView.setTranslationX(-(MainActivity.width / 1.2f));
                holder.itemView.setRotation(50f);
            } else {
                holder.itemView.setTranslationX((MainActivity.width / 1.2f));
                holder.itemView.setRotation(-50f);
            }

            // Animates back to the rest pose over 500 ms with deceleration after a 10 ms delay.
            // Because this runs on every bind, rows scrolled back into view animate again.
            holder.itemView.animate()
                    .rotation(0)
                    .translationX(0)
                    .translationY(0)
                    .setDuration(500)
                    .alpha(1)
                    .setInterpolator(new DecelerateInterpolator())
                    .setStartDelay(10)
                    .start();
        }

        /**
         * One row per element of the JSON array given to the constructor.
         */
        public int getItemCount() {
            return dataSet.length();
        }
    }



}
