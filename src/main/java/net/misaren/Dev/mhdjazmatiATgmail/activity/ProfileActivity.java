/*
 * Shows a profile screen, either for a card passed as JSON text in the "CardInfo" intent extra or
 * for the signed-in user held by the User singleton, and colours it by profile type. isFromCard is
 * set once in onCreate and picks the mode. Card mode offers a favourite star, a call button and a
 * read-only map location. Own-profile mode offers an edit button that picks and crops a new photo,
 * and a long press that sets the location. Requests go out through AsyncCallWebService, and their
 * replies come back as local broadcasts whose action equals the API path; mMessageReceiver, live
 * only between onResume and onPause, handles them. The endorsements reply fills endIds and
 * endJsonArray, which the spinner, rating bar and rating tabs then read by positionSelected.
 */
package net.misaren.Dev.mhdjazmatiATgmail.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatRatingBar;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutCompat;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.mikhaellopez.circularimageview.CircularImageView;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.wang.avi.AVLoadingIndicatorView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import net.misaren.Dev.mhdjazmatiATgmail.Misaren;
import net.misaren.Dev.mhdjazmatiATgmail.R;
import net.misaren.Dev.mhdjazmatiATgmail.module.Save_mUser;
import net.misaren.Dev.mhdjazmatiATgmail.module.User;
import net.misaren.Dev.mhdjazmatiATgmail.network.AsyncCallWebService;
import net.misaren.Dev.mhdjazmatiATgmail.network.WebServiceHandler;
import net.misaren.Dev.mhdjazmatiATgmail.network.NetworkConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This shows the profile of the user or one of his/her contacts/cards.
 * according to the intent extra that is sent from the previous activity.
 */

public class ProfileActivity extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * Sliding panel over the map; back presses expand it before they leave the screen.
     */
    private SlidingUpPanelLayout supl;
    private TextView my_rating, avg_rating;
    private RelativeLayout my_rating_container, avg_rating_container;
    private LinearLayoutCompat rating_cover;
    private CircularImageView profile_pic;
    private AppCompatRatingBar rating_bar;
    private AppCompatTextView selectLocTxt;
    private FrameLayout curvedBottom, curvedTop;
    private FrameLayout action_btn_framelyt;
    private ImageView action_btn;
    private ImageView l_ind, r_ind;
    private LinearLayout sub_major_linear;
    private LinearLayout call_us;
    private CardView call_to_action_cardview;
    /**
     * Assigned only in onMapReady; the receiver and the permission callback use it and assume the
     * map has arrived.
     */
    private GoogleMap mMap;
    private CardView main_major_cardview;
    private AppCompatTextView name, firstspe, secondspe, country, city;
    /**
     * Favourite cards as a JSON array, read from the "PrefJsonFavCards" preference; each entry is
     * a card object like cardInfo.
     */
    private JSONArray favNames;
    /**
     * Last star value the user sent, kept so the endorsement reply can store it as
     * currentUserRating.
     */
    private int rating;
    /**
     * result is the latest endorsements reply; cardInfo is the parsed card in card mode and stays
     * null in own-profile mode.
     */
    private JSONObject result, cardInfo;
    private AVLoadingIndicatorView profile_pic_loading, loc_pin_loading, end_loading;
    /**
     * endIds holds each endorsement's endorsementId, in the same index order as endJsonArray, so a
     * spinner position selects both.
     */
    private ArrayList<String> endIds;
    private JSONArray endJsonArray;
    /**
     * endIdSelected is sent with each rating; personCardId is null in own-profile mode, so the
     * user's own id is used instead.
     */
    private String endIdSelected, personCardId;
    private Spinner spinner;
    /**
     * True while the average tab is shown, so spinner changes display "rate" rather than
     * "currentUserRating".
     */
    private boolean isAvgRatingSelected;
    /**
     * Spinner index of the endorsement shown; the rating reply writes its values back into this
     * entry.
     */
    private int positionSelected;
    private RelativeLayout coverLyt;
    private LinearLayout profile_body, end_profile_body, contentColorLyt, more_info, profile_bottom_options_linear;
    private CardView countryInnerCardView;
    /**
     * The call intent, kept in a field so onRequestPermissionsResult can start it once CALL_PHONE
     * is granted under code 1234.
     */
    private Intent intent;
    /**
     * Full URL of the shown photo; the full-size popup uses it and it is null when there is no
     * photo.
     */
    private String profileImagePath;
    /**
     * 0, 1 and -1 choose a colour scheme in configureUserTypeProfile; -1 also hides the
     * endorsement toggles and shows the full name.
     */
    int profileType;
    /**
     * Set only in the own-profile branch of onCreate; the map long press, the location reply, the
     * photo reply and the photo upload read it.
     */
    private User mUser;
    /**
     * In card mode it comes from the card's coordinates. In own-profile mode it comes from the
     * saved location, and a long press replaces it before the request is sent, so the location
     * reply can draw it.
     */
    private LatLng userLocation;
    /**
     * Page opened by the more-info button; it stays null in own-profile mode when the user has no
     * id.
     */
    private String moreInfoURL;
    // request code of the crop image activity
    private static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE;
    // request code of the activity that picks an image from CAMERA or GALLERY
    private static final int PICK_IMAGE_CHOOSER_REQUEST_CODE = CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE;
    // request code for permissions READ_EXTERNAL_STORAGE to access for pick image from GALLERY activity
    private static final int PICK_IMAGE_PERMISSIONS_REQUEST_CODE = 201;
    // request code for permissions to to access the CAMERA for pick image activity
    private static final int CAMERA_PERMISSIONS_REQUEST_CODE = 2011;
    // picked image waiting for the storage permission, and the cropped image
    private Uri mCropImageUri, resultUri;
    // flag to that the activity is started via card
    private boolean isFromCard;

    /**
     * Compresses the bitmap to JPEG at quality 100 in memory and Base64-encodes the bytes.
     * Base64.DEFAULT wraps the text into lines. The string is used as the imageData field of the
     * photo upload.
     */
    public static String encodeTobase64(Bitmap image) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] b = baos.toByteArray();
        String imageEncoded = Base64.encodeToString(b,Base64.DEFAULT);
        Log.e("LOOK", imageEncoded);
        return imageEncoded;
    }

    /**
     * A collapsed panel is expanded first, so the first back press there keeps the screen open; in
     * any other panel state back behaves normally.
     */
    @Override
    public void onBackPressed() {
        if (supl.getPanelState().equals(SlidingUpPanelLayout.PanelState.COLLAPSED)) {
            supl.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        }
        else {
            super.onBackPressed();
        }
    }
    /**
     * Binds the views, fills them from the card or from the user, applies the type colours and
     * wires the click handlers. The map comes later through onMapReady.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On Jelly Bean and later the content is laid out behind the status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        setContentView(R.layout.activity_profile);
        // onMapReady arrives later and reads isFromCard, userLocation and mUser, which are
        // assigned further down in this method.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
        supl = findViewById(R.id.sliding_layout);
        // The panel opens expanded, so the first back press goes to the activity unless the user
        // has collapsed it.
        supl.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);

        my_rating_container = findViewById(R.id.my_rating_container);
        rating_cover = findViewById(R.id.rating_cover);
        my_rating = findViewById(R.id.my_rating);
        avg_rating_container = findViewById(R.id.avg_rating_container);
        avg_rating = findViewById(R.id.avg_rating);

        profile_pic = findViewById(R.id.profile_pic);
        // Tapping the photo shows it full size from profileImagePath.
        profile_pic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new PhotoFullPopupWindow(ProfileActivity.this, R.layout.popup_photo_full, view, profileImagePath, null);
            }
        });
        rating_bar = findViewById(R.id.rating_bar);
        selectLocTxt = findViewById(R.id.select_loc);
        curvedBottom = findViewById(R.id.curve_bottom);
        curvedTop = findViewById(R.id.curve_top);
        action_btn_framelyt = findViewById(R.id.action_btn_framelyt);
        contentColorLyt = findViewById(R.id.contentColorLyt);
        coverLyt = findViewById(R.id.coverLayout);
        action_btn = findViewById(R.id.action_btn);
        l_ind = findViewById(R.id.l_ind);
        r_ind = findViewById(R.id.r_ind);
        ImageView curvy1 = findViewById(R.id.curvy_style1);
        ImageView curvy2 = findViewById(R.id.curvy_style2);
        // When Misaren.isAR is true, the two curve images are mirrored horizontally.
        if (Misaren.isAR){
            curvy1.setScaleX(-1);
            curvy2.setScaleX(-1);
        }
        loc_pin_loading = findViewById(R.id.loc_pin_loading);
        profile_pic_loading = findViewById(R.id.profile_pic_loading);
        end_loading = findViewById(R.id.end_loading);
        sub_major_linear = findViewById(R.id.sub_major_linear);
        end_profile_body = findViewById(R.id.end_profile_body);
        profile_body = findViewById(R.id.profile_body);
        more_info = findViewById(R.id.more_info);
        profile_bottom_options_linear = findViewById(R.id.profile_bottom_options_linear);
        call_us = findViewById(R.id.call_us);
        call_to_action_cardview = findViewById(R.id.call_to_action_cardview);
        main_major_cardview = findViewById(R.id.main_major_cardview);
        countryInnerCardView = findViewById(R.id.countryInnerCardView);
        name = findViewById(R.id.title);
        firstspe = findViewById(R.id.main_major);
        secondspe = findViewById(R.id.sub_major);
        country = findViewById(R.id.country);
        city = findViewById(R.id.city);
        // INVISIBLE rather than GONE, so the card keeps its place in the layout.
        call_to_action_cardview.setVisibility(View.INVISIBLE);

        // Card mode. Any missing key read with getString throws JSONException and jumps to the
        // catch, which skips every later step here, including the call handler and the star state.
        if (getIntent().hasExtra("CardInfo")) {

            isFromCard = true;

            try {
                cardInfo = new JSONObject(getIntent().getStringExtra("CardInfo"));
                personCardId = cardInfo.getString("id");
                // optInt falls back to 99 when healthcareProviderType is missing, so a missing
                // value or a literal 99 uses accountType (default 0). For example,
                // {"healthcareProviderType":1} gives 1, and {"accountType":0} gives 0. An empty
                // specification then forces -1.
                profileType = cardInfo.optInt("healthcareProviderType", 99) == 99 ?
                        cardInfo.optInt("accountType") :
                        cardInfo.optInt("healthcareProviderType");
                if (cardInfo.getString("specification").isEmpty())
                    profileType = -1;
                // Built from the card id so the more-info button opens that person's page.
                moreInfoURL = WebServiceHandler.SERVER_DOMAIN_ONLY + "/RedirectToUserProfile/" + personCardId;

                // optDouble gives NaN for a missing key, and NaN > 5 is false, so a missing
                // coordinate leaves userLocation null. So does any latitude or longitude at or
                // below 5: (33.5, 36.3) gives a marker, (0, 0) does not.
                double latDouble = cardInfo.optDouble("latitude");
                double lngDouble = cardInfo.optDouble("longitude");
                Log.e("latDouble", "" + latDouble);
                Log.e("lngDouble",""+ lngDouble);
                if (latDouble > 5 && lngDouble > 5)
                    userLocation = new LatLng(latDouble, lngDouble);

                // The stored photo value is a server-relative path, joined to the domain to form
                // the load URL.
                String imgPath = cardInfo.getString("photo");
                if (imgPath != null) {
                    profileImagePath = WebServiceHandler.SERVER_DOMAIN_ONLY + imgPath;
                    Picasso.with(this).load(profileImagePath).placeholder(R.drawable.profile_placeholder).into(profile_pic);
                }

                // Plain users (-1) show their full name; other types show inTouchPointName.
                if (profileType == -1)
                name.setText(cardInfo.getString("fullName"));
                else
                    name.setText(cardInfo.getString("inTouchPointName"));

                firstspe.setText(cardInfo.getString("specification"));
                secondspe.setText(cardInfo.getString("subSpecification"));
                country.setText(cardInfo.getString("country"));
                city.setText(cardInfo.getString("city"));


                // The number is read from the card at tap time. Without CALL_PHONE the request is
                // made with code 1234, and the intent stored in the field is started from
                // onRequestPermissionsResult.
                call_us.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        String telNumber = null;
                        try {
                            telNumber = cardInfo.getString("mobile");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        String phoneNumber = "tel:" + telNumber;
                        Log.e("tel", phoneNumber);
                        intent = new Intent(Intent.ACTION_CALL);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setData(Uri.parse(phoneNumber));
                        if (ActivityCompat.checkSelfPermission(ProfileActivity.this, Manifest.permission.CALL_PHONE)
                                == PackageManager.PERMISSION_GRANTED) {
                            startActivity(intent);
                        }
                        else{
                            ActivityCompat.requestPermissions(ProfileActivity.this, new String[]{Manifest.permission.CALL_PHONE}, 1234);
                        }
                    }
                });

                // White star on orange means not a favourite; the check below switches it to gold
                // on white.
                action_btn.setImageResource(R.drawable.star_white);
                action_btn_framelyt.setBackgroundResource(R.drawable.circle_orng);

                String resultCardInfoJsonString = Misaren.GlobalPrefs.getString("PrefJsonFavCards", "[]");
                favNames = new JSONArray(resultCardInfoJsonString);

                if (favNames.length() != 0) {
                    // A test on the whole serialized list, not a comparison per entry: a stored
                    // card with a value equal to the displayed name, quoted as JSON writes it,
                    // marks this profile as a favourite.
                    if (name.getText().length() > 0 && favNames.toString().contains(JSONObject.quote(name.getText().toString()))) {
                        action_btn.setImageResource(R.drawable.star_gold);
                        action_btn_framelyt.setBackgroundResource(R.drawable.circle_white);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {

            // Own-profile mode: the bottom options row is hidden but keeps its space.
            profile_bottom_options_linear.setVisibility(View.INVISIBLE);

            isFromCard = false;
            action_btn.setImageResource(R.drawable.ic_action_edit);

            mUser = User.getInstance();
            // Without a user id, moreInfoURL stays null.
            if (mUser.getUserID() != null && !mUser.getUserID().isEmpty()) {
                moreInfoURL = WebServiceHandler.SERVER_DOMAIN_ONLY + "/RedirectToUserProfile/" + mUser.getUserID();
            }
            profileType = mUser.getUserType();

            // Only a stored path longer than four characters is loaded. Both of Picasso's caches
            // are bypassed so a newly uploaded photo under the same URL is shown.
            if (mUser != null && mUser.getUserProfileImgUrl() != null && mUser.getUserProfileImgUrl().length() > 4) {
                profileImagePath = WebServiceHandler.SERVER_DOMAIN_ONLY + mUser.getUserProfileImgUrl();
                Picasso.with(this)
                        .load(profileImagePath)
                        .placeholder(R.drawable.profile_placeholder)
                        .memoryPolicy(MemoryPolicy.NO_CACHE)
                        .networkPolicy(NetworkPolicy.NO_CACHE)
                        .into(profile_pic);
            }

            // Same name rule as card mode, built from the first and last name.
            if (profileType == -1)
                name.setText(mUser.getUserFirstName() + " " + mUser.getUserLastName());
            else
                name.setText(mUser.getUserTouchPointName());

            firstspe.setText(mUser.getHealthProviderFirstProperties());
            secondspe.setText(mUser.getHealthProviderSecondProperties());
            country.setText(mUser.getUserCountry());
            city.setText(mUser.getUserCity());
        }

        // Runs after both branches because, for type -1, it overwrites the specification texts set
        // above.
        configureUserTypeProfile();

        // Toggles between the profile body and the endorsement body. Each switch to endorsements
        // sends a fresh request, and the reply rebuilds the spinner and the rating handlers. If
        // neither body is GONE, a click does nothing.
        final android.view.View.OnClickListener clk = new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View view) {

                if (profile_body.getVisibility() == LinearLayout.GONE) {

                    end_profile_body.setVisibility(LinearLayout.GONE);
                    profile_body.setVisibility(LinearLayout.VISIBLE);

                } else if (end_profile_body.getVisibility() == LinearLayout.GONE) {

                    profile_body.setVisibility(LinearLayout.GONE);
                    end_profile_body.setVisibility(LinearLayout.VISIBLE);

                    LinkedHashMap<String, String> getList = new LinkedHashMap<>();
                    User user = User.getInstance();
                    // The target is the card's id in card mode, otherwise the user's own id. Keys
                    // carry their own ? and & separators, and LinkedHashMap keeps them in
                    // insertion order.
                    String ppId = (personCardId != null) ? personCardId : user.getUserID();
                    getList.put("?healthcareProviderId", ppId);
                    getList.put("&accountId", user != null ? user.getUserID() : null);
                    getList.put("&languageCode", Misaren.isAR ? "ar-SY" : "en-US");

                    // The reply comes back to mMessageReceiver under this same path, and
                    // end_loading is passed as the progress indicator.
                    new AsyncCallWebService(ProfileActivity.this, WebServiceHandler.SERVER_DOMAIN, "/api/Mobiles/GetHealthcareProviderEndorsements", "GET", getList, end_loading).execute();
                }
            }
        };

        l_ind.setOnClickListener(clk);
        r_ind.setOnClickListener(clk);

        // For plain profiles, or when the current user's type is -2, both toggles are removed, so
        // the endorsement body cannot be opened.
        if (profileType == -1 || User.getInstance().getUserType() == -2) {
            l_ind.setVisibility(ImageView.GONE);
            r_ind.setVisibility(ImageView.GONE);
        }
        spinner = findViewById(R.id.activity_start_spinner);

        // Opens moreInfoURL with any app that handles ACTION_VIEW for it.
        more_info.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(android.view.View v) {

                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(moreInfoURL));
                startActivity(browserIntent);

            }
        });
    }

    /**
     * Applies the colour scheme for profileType: 0 is blue, 1 is grey, -1 is purple with fixed
     * user texts. Any other value keeps the layout's default colours.
     */
    private void configureUserTypeProfile() {
        if (profileType == 0) {
            curvedBottom.setBackgroundResource(R.drawable.blue2);
            curvedTop.setBackgroundResource(R.drawable.profile_drag_top_blue);
            coverLyt.setBackgroundResource(R.drawable.blue_bg);
            contentColorLyt.setBackgroundColor(ContextCompat.getColor(ProfileActivity.this, R.color.ind_color));
            countryInnerCardView.setCardBackgroundColor(ContextCompat.getColor(ProfileActivity.this, R.color.ind_color));
        } else if (profileType == 1) {
            curvedBottom.setBackgroundResource(R.drawable.grey2);
            curvedTop.setBackgroundResource(R.drawable.profile_drag_top_grey);
            coverLyt.setBackgroundResource(R.drawable.grey_bg);
            countryInnerCardView.setCardBackgroundColor(ContextCompat.getColor(ProfileActivity.this, R.color.bus_color));
            contentColorLyt.setBackgroundColor(ContextCompat.getColor(ProfileActivity.this, R.color.bus_color));
        } else if (profileType == -1) {
            firstspe.setText(R.string.User);
            secondspe.setText(R.string.user_sub_spe);
            curvedBottom.setBackgroundResource(R.drawable.purple2);
            curvedTop.setBackgroundResource(R.drawable.profile_drag_top_purple);
            coverLyt.setBackgroundResource(R.drawable.purple_bg);
            contentColorLyt.setBackgroundColor(ContextCompat.getColor(ProfileActivity.this, R.color.nrm_color));
            countryInnerCardView.setCardBackgroundColor(ContextCompat.getColor(ProfileActivity.this, R.color.nrm_color));
        }
    }

    /**
     * Places the marker and, in own-profile mode only, enables setting the location by long press.
     * Then it turns on the my-location layer or asks for location permission.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        // Card mode is read-only: the stored point is shown, or a "not set" message.
        if (isFromCard) {
            if (userLocation == null) {
                selectLocTxt.setVisibility(AppCompatTextView.VISIBLE);
                selectLocTxt.setText(R.string.not_ser_loc);
            } else {
                MarkerOptions mo = new MarkerOptions()
                        .position(userLocation)
                        .title(name.getText().toString());

                mMap.clear();
                mMap.addMarker(mo);
                // Zoom 15 is used for every marker placed on this screen.
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(userLocation, 15));
            }
        } else {
            // The saved location is a string pair, [latitude, longitude], parsed with
            // Double.parseDouble.
            final String[] loc = mUser.getUserLoc();
            if (loc == null) {
                selectLocTxt.setVisibility(AppCompatTextView.VISIBLE);
                selectLocTxt.setText(getString(R.string.please_select_your_location_by_holding_your_finger_on_the_map));
            } else {
                userLocation = new LatLng(Double.parseDouble(loc[0]), Double.parseDouble(loc[1]));
                MarkerOptions mo = new MarkerOptions()
                        .position(userLocation)
                        .title(name.getText().toString());

                mMap.clear();
                mMap.addMarker(mo);
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(userLocation, 15));
            }

            // The new point is only saved to userLocation and sent here. The marker and mUser
            // change in the receiver after the SetUserLocation reply, which reads userLocation.
            mMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
                @Override
                public void onMapLongClick(LatLng point) {

                    if (new NetworkConnection(getApplicationContext()).isConnectedToInternet()) {

                        userLocation = new LatLng(point.latitude, point.longitude);

                        LinkedHashMap<String, String> postList = new LinkedHashMap<>();
                        postList.put("?userId", mUser.getUserID());

                        JSONObject locObj = new JSONObject();
                        try {
                            locObj.put("latitude", userLocation.latitude);
                            locObj.put("longitude", userLocation.longitude);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // The application context is passed because the reply arrives by broadcast
                        // rather than through this activity.
                        new AsyncCallWebService(getApplicationContext(), WebServiceHandler.SERVER_DOMAIN, "/api/Mobiles/SetUserLocation", "PUT", postList, loc_pin_loading, locObj).execute();

                    } else {
                        // Retry starts a fresh ProfileActivity without extras, so it opens in
                        // own-profile mode, then finishes this one. The dialog cannot be dismissed
                        // any other way.
                        AlertDialog.Builder builder = new AlertDialog.Builder(ProfileActivity.this);
                        builder.setTitle(R.string.con_err);
                        builder.setMessage(R.string.int_nt_av);
                        builder.setNeutralButton(R.string.retry, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent i = new Intent(ProfileActivity.this, ProfileActivity.class);
                                startActivity(i);
                                finish();
                            }
                        });
                        builder.setCancelable(false);
                        builder.show();
                    }
                }
            });
        }
        // Needs one of the two location permissions. If neither is held, request 123 is made and
        // padding is skipped; the permission callback only enables the my-location layer.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 123);
            return;
        } else {
            // Access to the location has been granted to the app.
            mMap.setMyLocationEnabled(true);
            // 350 px of top padding moves the map's controls and camera centre below the top
            // overlay.
            mMap.setPadding(0, 350, 0, 0);
        }
    }

    /**
     * Closes the activity if Play services are missing and the error cannot be resolved by the
     * user; a resolvable error shows the library's dialog instead.
     */
    @Override
    public void onResume() {
        super.onResume();

        int playResult =
                GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);

        if (playResult != ConnectionResult.SUCCESS) {
            if (GoogleApiAvailability.getInstance().isUserResolvableError(playResult)) {
                GoogleApiAvailability.getInstance().getErrorDialog(
                        this, playResult, 1).show();
            } else {
                Log.i("DEV", "This device is not supported.");
                finish();
            }
        }
        // One receiver is registered for five actions; the single unregister in onPause removes
        // all of them, so replies sent while the screen is paused reach no receiver here.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("/api/Mobiles/SetUserLocation"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("/api/Mobiles/UpdateUserPhoto"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("/api/Mobiles/SetFavoriteList"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("/api/Mobiles/GetHealthcareProviderEndorsements"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("/api/Mobiles/SetEndorsementForHealthcareProvider"));
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }

    /**
     * Dispatches each reply by its action; the reply text is in the "result" extra.
     */
    BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            String message = (intent.getStringExtra("result"));
            Log.e("CHECKING RESPONSE", message);

            // Location saved: the marker moves to userLocation, the point is stored in mUser as
            // strings and persisted with Save_mUser.invoke(), and the prompt is hidden. The reply
            // text is not inspected.
            if (intentAction.equals("/api/Mobiles/SetUserLocation")) {

                MarkerOptions mo = new MarkerOptions()
                        .position(userLocation)
                        .title(name.getText().toString());

                mMap.clear();
                mMap.addMarker(mo);
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(userLocation, 15));

                mUser.setUserLoc(new String[]{String.valueOf(userLocation.latitude), String.valueOf(userLocation.longitude)});
                selectLocTxt.setVisibility(AppCompatTextView.GONE);
                Save_mUser.invoke();

            } else if (intentAction.equals("/api/Mobiles/UpdateUserPhoto")) {
                // The new photo URL follows a fixed pattern from the user id and is loaded past
                // both caches, because the URL may not change between uploads.
                profileImagePath = WebServiceHandler.SERVER_DOMAIN + "/Images/ProfilesPictures/" + mUser.getUserID() + ".jpg";
                Picasso.with(context).load(profileImagePath)
                        .memoryPolicy(MemoryPolicy.NO_CACHE)
                        .networkPolicy(NetworkPolicy.NO_CACHE)
                        .placeholder(R.drawable.profile_placeholder).into(profile_pic);

                // drop the cached copy of the previous image
                Picasso.with(context).invalidate(WebServiceHandler.SERVER_DOMAIN_ONLY + mUser.getUserProfileImgUrl());

                // The navigation drawer's image is refreshed too, and the user is persisted.
                MainActivity.setNavProfileImg( context,profileImagePath,null,MainActivity.iv);
                Save_mUser.invoke();
            } else if (intentAction.equals("/api/Mobiles/SetFavoriteList")) {
                // nothing to update
            } else if (intentAction.equals("/api/Mobiles/SetEndorsementForHealthcareProvider")) {

                // A one-character reply is taken as the endorsement's new average, such as "4". It
                // is written into the selected entry together with the user's own rating, so the
                // tabs show both without reloading. A longer reply shows an error toast.
                if (message.length() == 1) {
                    try {
                        endJsonArray.getJSONObject(positionSelected).put("rate", Integer.parseInt(message));
                        endJsonArray.getJSONObject(positionSelected).put("currentUserRating", rating);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(context, R.string.web_seervice_err, Toast.LENGTH_SHORT).show();
                }

            } else if (intentAction.equals("/api/Mobiles/GetHealthcareProviderEndorsements")) {

                // Rebuilds the endorsement lists; endIds and the spinner titles are filled in the
                // same index order as endJsonArray.
                try {
                    result = new JSONObject(message);
                    endJsonArray = result.getJSONArray("viewEndorsements");

                    endIds = new ArrayList<>();
                    for (int j = 0; j < endJsonArray.length(); j++) {
                        endIds.add(j, endJsonArray.getJSONObject(j).getString("endorsementId"));
                    }
                    ArrayList<String> out = new ArrayList<>();
                    for (int j = 0; j < endJsonArray.length(); j++) {
                        out.add(j, endJsonArray.getJSONObject(j).getString("title"));
                    }

                    // The spinner shows endorsement titles; position n maps to endIds[n] and
                    // endJsonArray[n].
                    ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, out);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spinner.setAdapter(adapter);

                    // Rating is enabled only when the server allows it and the screen shows a
                    // card; the own profile always shows the average, read-only.
                    if (result.getBoolean("canUserEndorseHealthcareProvider") && isFromCard) {
                        // able to rate
                        rating_cover.setVisibility(View.GONE);
                        my_rating_container.setVisibility(View.VISIBLE);
                        rating_bar.setIsIndicator(false);

                        avg_rating_container.setBackgroundResource(R.color.transparent);
                        avg_rating.setTextColor(ContextCompat.getColor(context, R.color.white));
                        my_rating_container.setBackgroundResource(R.drawable.button_rounded_fill_white);
                        my_rating.setTextColor(ContextCompat.getColor(context, R.color.colorAccent2));
                        isAvgRatingSelected = false;
                    } else {
                        // just view the average
                        rating_bar.setIsIndicator(true);
                        rating_cover.setVisibility(View.VISIBLE);
                        my_rating_container.setVisibility(View.GONE);

                        avg_rating_container.setBackgroundResource(R.drawable.button_rounded_fill_white);
                        avg_rating.setTextColor(ContextCompat.getColor(context, R.color.colorAccent2));
                        isAvgRatingSelected = true;
                    }

                    // My-rating tab: unlocks the bar, hides the cover and shows the user's stored
                    // rating for the selected endorsement.
                    my_rating_container.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            rating_bar.setIsIndicator(false);
                            rating_cover.setVisibility(View.GONE);

                            my_rating_container.setBackgroundResource(R.drawable.button_rounded_fill_white);
                            my_rating.setTextColor(ContextCompat.getColor(context, R.color.colorAccent2));

                            avg_rating_container.setBackgroundResource(R.color.transparent);
                            avg_rating.setTextColor(ContextCompat.getColor(context, R.color.white));
                            isAvgRatingSelected = false;
                            try {
                                Log.e("XXX", "" + endJsonArray.getJSONObject(positionSelected).optInt("currentUserRating"));
                                rating_bar.setRating(endJsonArray.getJSONObject(positionSelected).optInt("currentUserRating"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    // Average tab: locks the bar, shows the cover and shows the selected
                    // endorsement's average "rate".
                    avg_rating_container.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            rating_bar.setIsIndicator(true);
                            rating_cover.setVisibility(View.VISIBLE);

                            avg_rating_container.setBackgroundResource(R.drawable.button_rounded_fill_white);
                            avg_rating.setTextColor(ContextCompat.getColor(context, R.color.colorAccent2));

                            my_rating_container.setBackgroundResource(R.color.transparent);
                            my_rating.setTextColor(ContextCompat.getColor(context, R.color.white));
                            isAvgRatingSelected = true;
                            try {
                                rating_bar.setRating(endJsonArray.getJSONObject(positionSelected).optInt("rate"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    // Records the selected endorsement and shows either the user's own rating or
                    // the average, following the tab flag and the server permission. It also
                    // updates the raters count.
                    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            ((TextView) parent.getChildAt(0)).setTextColor(getResources().getColor(R.color.white));

                            endIdSelected = endIds.get(position);
                            positionSelected = position;
                            try {
                                if (result.getBoolean("canUserEndorseHealthcareProvider") && !isAvgRatingSelected) {
                                    rating_bar.setRating(endJsonArray.getJSONObject(position).optInt("currentUserRating"));
                                } else {
                                    rating_bar.setRating(endJsonArray.getJSONObject(position).optInt("rate"));
                                }

                                ((TextView) findViewById(R.id.ratersNumber)).setText(getString(R.string.ratersNumber) + ": " + endJsonArray.getJSONObject(position).optInt("ratersNumber"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {
                        }

                    });

                    // Only user-made, non-zero changes are sent. setRating calls from the handlers
                    // above report fromUser false, so switching endorsements or tabs sends
                    // nothing.
                    rating_bar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                        @Override
                        public void onRatingChanged(RatingBar ratingBar, float fRating, boolean fromUser) {
                            Log.e("formUser", "" + fromUser);
                            if (fRating != 0 && fromUser) {
                                LinkedHashMap<String, String> postList = new LinkedHashMap<>();
                                User user = User.getInstance();
                                String ppId = (personCardId != null) ? personCardId : user.getUserID();
                                postList.put("?healthcareProviderId", ppId);
                                postList.put("&accountId", user != null ? user.getUserID() : null);//current logged in user id
                                postList.put("&endorsementId", endIdSelected);
                                // The float is truncated, so 3.5 stars is sent as 3; the value is
                                // kept for the reply handler.
                                rating = ((int) fRating);
                                postList.put("&rate", String.valueOf(rating));

                                new AsyncCallWebService(ProfileActivity.this, WebServiceHandler.SERVER_DOMAIN, "/api/Mobiles/SetEndorsementForHealthcareProvider", "POST", postList, end_loading).execute();

                            }
                        }
                    });


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Handles four request codes. Any denial ends handling for code 123 or 1234 before the
     * permission is re-checked. An empty result, as on a cancelled request, also stops at that
     * re-check.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 123) {
            for (int grantResult : grantResults) {
                if (grantResult == PackageManager.PERMISSION_DENIED) {
                    return;
                }
            }
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            mMap.setMyLocationEnabled(true);
        }

        if (requestCode == 1234) {

            for (int grantResult : grantResults) {
                if (grantResult == PackageManager.PERMISSION_DENIED) {
                    return;
                }
            }
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            // Starts the call intent stored by the call button before it asked for permission.
            startActivity(intent);
        }

        // Camera granted: the picker opens. Otherwise a toast explains why nothing happens.
        if (requestCode == CAMERA_PERMISSIONS_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // required permissions granted, start pick image activity
                CropImage.startPickImageActivity(this);
            } else {
                Toast.makeText(this, "Cancelling, required permissions are not granted", Toast.LENGTH_LONG).show();
            }
        }
        // Storage granted: cropping resumes with the image Uri saved in onActivityResult.
        if (requestCode == PICK_IMAGE_PERMISSIONS_REQUEST_CODE) {
            if (mCropImageUri != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // required permissions granted, start crop image activity
                startCropImageActivity(mCropImageUri);
            } else {
                Toast.makeText(this, "Cancelling, required permissions are not granted", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * In own-profile mode, starts the photo pick, asking for the camera permission first when the
     * cropper requires it. In card mode, toggles the favourite on the server and in the local
     * list, or shows a snackbar when offline.
     */
    @SuppressLint("NewApi")
    public void action_btn_clicked(View v) throws JSONException {
        if (!isFromCard) {
            // starting image choosing activity
            if (CropImage.isExplicitCameraPermissionRequired(ProfileActivity.this)) {
                // request permissions and handle the result in onRequestPermissionsResult()
                requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSIONS_REQUEST_CODE);
            } else {
                CropImage.startPickImageActivity(ProfileActivity.this);
            }
        } else {
            if (new NetworkConnection(this).isConnectedToInternet()) {
                // there is an internet connection; favourites that onCreate did not reach are read now
                if (favNames == null)
                    favNames = new JSONArray(Misaren.GlobalPrefs.getString("PrefJsonFavCards", "[]"));
                // Same favourite test as in onCreate, run on the serialized list against the
                // quoted name.
                if (name.getText().length() > 0 && favNames.toString().contains(JSONObject.quote(name.getText().toString()))) {
                    // favorites exist and this contact exists

                    LinkedHashMap favList = new LinkedHashMap<>();
                    User user = User.getInstance();
                    favList.put("?accountId", user.getUserID());
                    favList.put("&favoriteStatus", false);
                    try {
                        favList.put("&favoritePersonId", cardInfo.getString("id"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    action_btn.setImageResource(R.drawable.star_white);
                    action_btn_framelyt.setBackgroundResource(R.drawable.circle_orng);
                    new AsyncCallWebService(getApplicationContext(), WebServiceHandler.SERVER_DOMAIN, "/api/Mobiles/SetFavoriteList", "PUT", favList, end_loading).execute();

                    // removing from list on phone and saving
                    ArrayList<String> list = new ArrayList<>();
                    if (favNames != null) {
                        for (int x = 0; x < favNames.length(); x++) {
                            // getString on an object entry returns its JSON text, so each list
                            // item is one card's JSON.
                            list.add(favNames.getString(x));
                        }
                    }
                    // Only an entry whose text equals cardInfo.toString() exactly is dropped.
                    list.remove(cardInfo.toString());
                    // each kept entry is a card's JSON text, so the kept cards are read back as objects
                    favNames = new JSONArray(list.toString());

                    // The updated list goes to ScrollingActivity.AsyncSave.
                    new ScrollingActivity.AsyncSave(favNames).execute();

                } else {
                    // no favorites or this contact isn't exists
                    LinkedHashMap favList = new LinkedHashMap<>();
                    User user = User.getInstance();
                    favList.put("?accountId", user.getUserID());
                    favList.put("&favoriteStatus", true);
                    try {
                        favList.put("&favoritePersonId", cardInfo.getString("id"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    action_btn.setImageResource(R.drawable.star_gold);
                    action_btn_framelyt.setBackgroundResource(R.drawable.circle_white);
                    new AsyncCallWebService(getApplicationContext(), WebServiceHandler.SERVER_DOMAIN, "/api/Mobiles/SetFavoriteList", "PUT", favList, end_loading).execute();
                    favNames.put(cardInfo);
                    new ScrollingActivity.AsyncSave(favNames).execute();
                }
            } else {
                Snackbar.make(v, getString(R.string.con_err), Snackbar.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Crops to an oval with a fixed aspect ratio at a requested 600 by 600, as JPEG. The output
     * goes to one file in the app's private "profile_image" directory, overwritten each time. The
     * result returns to onActivityResult under the crop request code.
     */
    private void startCropImageActivity(Uri imageUri) {
        File file = new File(this.getDir("profile_image", Context.MODE_PRIVATE), "profile_image.jpg");
        Uri filepath = Uri.fromFile(file);
        Log.e("uuurrriiiiii", filepath.toString());
        CropImage.activity(imageUri)
                .setCropShape(CropImageView.CropShape.OVAL)
                .setFixAspectRatio(true)
                .setRequestedSize(600, 600)
                .setOutputCompressFormat(Bitmap.CompressFormat.JPEG)
                .setOutputUri(filepath)
                .start(this);
    }

    /**
     * Two stages. A picker result may wait for storage permission, then starts cropping. A crop
     * result is decoded, Base64-encoded and sent with a PUT to UpdateUserPhoto; its reply is
     * handled by mMessageReceiver.
     */
    @SuppressLint("NewApi")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PICK_IMAGE_CHOOSER_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            Uri imageUri = CropImage.getPickImageResultUri(this, data);

            // reading the picked image may need the storage permission first
            boolean requirePermissions = false;
            // When storage permission is needed, the Uri is stashed in mCropImageUri and cropping
            // resumes in onRequestPermissionsResult.
            if (CropImage.isReadExternalStoragePermissionsRequired(this, imageUri)) {
                // request permissions and handle the result in onRequestPermissionsResult()
                requirePermissions = true;
                mCropImageUri = imageUri;
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PICK_IMAGE_PERMISSIONS_REQUEST_CODE);
            }

            if (!requirePermissions) {
                startCropImageActivity(imageUri);
            }
        }
        if (requestCode == CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == Activity.RESULT_OK) {
                resultUri = result.getUri();
                Log.e("resultUri", resultUri.toString());

                Bitmap bitmap = null;
                try {
                    // The cropped file is read back into a bitmap; on an IOException the bitmap
                    // stays null and a toast is shown below.
                    bitmap = android.provider.MediaStore.Images.Media.getBitmap(getContentResolver(), resultUri);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (bitmap != null) {
                    // The bitmap is compressed again at quality 100, so the upload is not the
                    // byte-for-byte crop output.
                    String encodedImage = encodeTobase64(bitmap);
                    LinkedHashMap<String, String> postList = new LinkedHashMap<>();
                    postList.put("?userId", mUser.getUserID());

                    JSONObject picObj = new JSONObject();
                    try {
                        picObj.put("imageData", encodedImage);
                        picObj.put("imageExtension", "jpg");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // profile_pic_loading is passed as the progress indicator for the upload.
                    new AsyncCallWebService(getApplicationContext(), WebServiceHandler.SERVER_DOMAIN, "/api/Mobiles/UpdateUserPhoto", "PUT", postList, profile_pic_loading, picObj).execute();
                } else {
                    Toast.makeText(this, R.string.something_went_rng, Toast.LENGTH_SHORT).show();
                }
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                // A crop error shows its message; any other result code, such as a cancelled crop,
                // does nothing.
                Exception error = result.getError();
                Toast.makeText(this, error.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

}
