/*
 * Runs the first registration step inside an AppIntro slider as a fragment. It collects email,
 * names, date of birth, country, city, mobile and gender, or, in edit mode, a smaller set of
 * fields, and writes them into the shared User object only when the slider asks whether it may
 * move on. Text watchers, picker dialogs and bottom sheets each set one slot of isPolicyRespected.
 * The email and touch point name also need a server availability answer, which comes back as a
 * local broadcast. That broadcast is only received between onResume and onPause.
 * isPolicyRespected() and onUserIllegallyRequestedNextPage() then read those flags to allow the
 * step or to point at the first missing field.
 */
package net.misaren.Dev.mhdjazmatiATgmail.fragment;

import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatRadioButton;
import android.support.v7.widget.CardView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.paolorotolo.appintro.ISlidePolicy;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.Calendar;
import java.util.LinkedHashMap;

import net.misaren.Dev.mhdjazmatiATgmail.Misaren;
import net.misaren.Dev.mhdjazmatiATgmail.R;
import net.misaren.Dev.mhdjazmatiATgmail.activity.FullscreenActivity;
import net.misaren.Dev.mhdjazmatiATgmail.module.User;
import net.misaren.Dev.mhdjazmatiATgmail.network.AsyncCallWebService;
import net.misaren.Dev.mhdjazmatiATgmail.network.WebServiceHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONTokener;

/**
 * Implements ISlidePolicy so the AppIntro host can ask isPolicyRespected() before leaving this
 * slide, and call onUserIllegallyRequestedNextPage() when the answer is false.
 */
public class RegStepFragment1 extends Fragment implements ISlidePolicy {
    /**
     * Argument key for the slide position; newInstance stores it and onCreate reads it to pick a
     * fresh user or edit mode.
     */
    public static final String POS = "pos";
    private static final String ARG_LAYOUT_RES_ID = "layoutResId";
    String attReqMsg;
    TextInputEditText attReqView;
    /**
     * Layout inflated in onCreateView; it comes from the arguments, so the same class can host
     * different layouts that carry these view ids.
     */
    private int layoutResId;
    private int pos;
    /**
     * Slot meaning: 0 email, 1 first name, 2 last name, 3 date of birth, 4 country, 5 city, 6
     * mobile, 7 gender. Listeners set the slots and the two policy methods read them.
     */
    public boolean[] isPolicyRespected;
    private TextInputEditText emailet;
    private TextInputEditText fNet;
    private TextInputEditText lNet;
    private AppCompatButton date_of_birthbtn;
    private AppCompatButton countrybtn;
    private AppCompatButton citybtn;
    private AppCompatRadioButton female_radiobtn;
    private AppCompatRadioButton male_radiobtn;
    private TextInputEditText mobileet;
    private TextInputLayout mobilec_c;
    private AVLoadingIndicatorView cityLoading;
    private AVLoadingIndicatorView emailLoading;
    private AppCompatImageView emailAvailable;
    /**
     * Server id of the chosen country, copied into the user only when the step passes; the button
     * text holds the display name.
     */
    private String userCountryId;
    /**
     * Cleared whenever a new country is picked, so a city id from an earlier country never
     * survives the change.
     */
    private String userCityId;

    private CardView emailCardView;
    private CardView first_nameCardView;
    private CardView last_nameCardView;
    private CardView date_of_birthCardView;
    private CardView countryCardView;
    private CardView cityCardView;
    private LinearLayout genderLyt;

    /**
     * Shared user being filled in: created in onCreate for positions 0 and 1, or fetched with
     * User.getInstance() in onCreateView when edit mode is on.
     */
    User mUser;

    /**
     * Position 0 creates a user with createInstance(0), position 1 with createInstance(-1), and -1
     * switches RegSteps into edit mode; any other position leaves mUser unset here.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the layout id argument nothing is read, so layoutResId stays 0 and pos stays 0
        // without creating a user.
        if (getArguments() != null && getArguments().containsKey(ARG_LAYOUT_RES_ID)) {
            layoutResId = getArguments().getInt(ARG_LAYOUT_RES_ID);
            pos = getArguments().getInt(POS);
            if (pos == 0) {
                mUser = User.createInstance(0);
            } else if (pos == 1) {
                mUser = User.createInstance(-1);
            } else if (pos == -1) {
                RegSteps.setIsEditModeActive(true);
            }
        }
        // one flag per validated field of this step
        isPolicyRespected = new boolean[8];
    }

    /**
     * Looks up every view, then adjusts visibility for edit mode, and finally wires the listeners
     * that keep isPolicyRespected current.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(layoutResId, container, false);
        emailet = view.findViewById(R.id.email);
        fNet = view.findViewById(R.id.first_name);
        lNet = view.findViewById(R.id.last_name);
        date_of_birthbtn = view.findViewById(R.id.date_of_birth);
        countrybtn = view.findViewById(R.id.country);
        citybtn = view.findViewById(R.id.city);
        cityLoading = view.findViewById(R.id.city_loading);
        emailLoading = view.findViewById(R.id.email_loading);
        emailAvailable = view.findViewById(R.id.email_available);
        mobileet = view.findViewById(R.id.mobile);
        mobilec_c = view.findViewById(R.id.mobile_c_c);
        male_radiobtn = view.findViewById(R.id.male_radio);
        female_radiobtn = view.findViewById(R.id.female_radio);
        emailCardView = view.findViewById(R.id.emailCardView);
        first_nameCardView = view.findViewById(R.id.first_nameCardView);
        last_nameCardView = view.findViewById(R.id.last_nameCardView);
        date_of_birthCardView = view.findViewById(R.id.date_of_birthCardView);
        countryCardView = view.findViewById(R.id.countryCardView);
        cityCardView = view.findViewById(R.id.cityCardView);
        genderLyt = view.findViewById(R.id.genderLyt);
        touch_point_avaialble = view.findViewById(R.id.touch_point_available);
        touch_pointLoading = view.findViewById(R.id.touch_point_loading);
        touch_point_name = view.findViewById(R.id.touch_point);
        final CardView touchPointCardView = view.findViewById(R.id.touch_point_cardview);
        TextView touchPointDesc = view.findViewById(R.id.touch_point_desc);
        // Edit mode is global state in RegSteps, set in onCreate for position -1, so it must be
        // set before this runs.
        if (RegSteps.isEditModeActive()) {
            mUser = User.getInstance();
            date_of_birthCardView.setVisibility(View.GONE);
            // INVISIBLE rather than GONE keeps the country code slot's space in the layout while
            // hiding it.
            mobilec_c.setVisibility(View.INVISIBLE);
            countryCardView.setVisibility(View.GONE);
            cityCardView.setVisibility(View.GONE);
            genderLyt.setVisibility(View.GONE);
            emailCardView.setVisibility(View.GONE);
            // the hidden pickers count as given, so a refused Done points at the field that fails
            isPolicyRespected[3] = isPolicyRespected[4] = isPolicyRespected[5] = isPolicyRespected[7] = true;
            // A user type of -1 edits first and last name. Any other type hides the names and
            // edits a touch point name instead, which needs its own availability check.
            if (mUser.getUserType() == -1) {
                touchPointCardView.setVisibility(View.GONE);
                touchPointDesc.setVisibility(View.GONE);
            } else if (mUser.getUserType() != -1) {
                touchPointCardView.setVisibility(View.VISIBLE);
                touchPointDesc.setVisibility(View.VISIBLE);
                first_nameCardView.setVisibility(View.GONE);
                last_nameCardView.setVisibility(View.GONE);
                touch_point_name.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // A blank or whitespace-only name clears the flag without asking the
                        // server.
                        if (!TextUtils.isEmpty(s.toString().trim())) {
                            if (RegSteps.isEditModeActive()) {
                                // When the text equals the stored name, for example while
                                // onActivityCreated pre-fills it, the flag is set directly and no
                                // request is sent. The return also skips hiding the available
                                // icon.
                                if (s.toString().equals(mUser.getUserTouchPointName())) {
                                    isTouchPointPolicyRespected = true;
                                    return;
                                }
                            }
                            // Unchecked until the answer for this name arrives.
                            isTouchPointPolicyRespected = false;
                            LinkedHashMap<String, String> linkedHashMap = new LinkedHashMap<>(1);
                            linkedHashMap.put("?touchPointName", s.toString());
                            // The request result arrives later through mMessageReceiver under this
                            // same path as its action, which then sets
                            // isTouchPointPolicyRespected.
                            new AsyncCallWebService(getActivity(), WebServiceHandler.SERVER_DOMAIN, "/api/Mobiles/IsTouchPointNameAvailable", "POST", linkedHashMap, touch_pointLoading).execute();
                        } else {
                            isTouchPointPolicyRespected = false;
                        }
                        // Hides the earlier "available" mark on every change, so it never refers
                        // to an older name.
                        touch_point_avaialble.setVisibility(View.GONE);
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });
            }
        }
        date_of_birthbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on 1 January 1999 every time, whatever was chosen before.
                DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear,
                                          int dayOfMonth) {
                        Log.e("datepick", year + " " + monthOfYear + " " + dayOfMonth);
                        // monthOfYear is zero-based, so one is added. Picking 5 March 2001 gives
                        // monthOfYear 2, the button shows "2001 - 3 - 5" and the user gets
                        // "2001-3-5", with no zero padding.
                        date_of_birthbtn.setText(year + " - " + (monthOfYear + 1) + " - " + dayOfMonth);
                        mUser.setUserDateOfBirth(year + "-" + (monthOfYear + 1) + "-" + dayOfMonth);
                        // Once set this slot is never cleared, since a date can only be replaced
                        // by another date.
                        isPolicyRespected[3] = true;
                    }

                }, 1999, Calendar.JANUARY, 1);
                datePickerDialog.show();
            }
        });
        emailet.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(final CharSequence s, int start, int before, int count) {
                // Both a non-blank value and a match of Misaren.EMAIL_ADDRESS_PATTERN are needed
                // before the server is asked; anything else just clears slot 0.
                if ((!TextUtils.isEmpty(s.toString().trim())) && isEmailValid(s.toString())) {
                    if (RegSteps.isEditModeActive()) {
                        // In edit mode the unchanged address is accepted at once.
                        // onActivityCreated's setText reaches this branch, which is how slot 0
                        // becomes true there.
                        if (s.toString().equals(mUser.getUserEmail())) {
                            isPolicyRespected[0] = true;
                            return;
                        }
                    }
                    // Unchecked until the answer for this address arrives.
                    isPolicyRespected[0] = false;
                    LinkedHashMap<String, String> linkedHashMap = new LinkedHashMap<>(1);
                    linkedHashMap.put("?email", s.toString());
                    // Each keystroke that yields a valid address starts a new request; the answer
                    // lands in mMessageReceiver under the action "/api/Mobiles/IsEmailAvailable".
                    new AsyncCallWebService(getActivity(), WebServiceHandler.SERVER_DOMAIN, "/api/Mobiles/IsEmailAvailable", "POST", linkedHashMap, emailLoading).execute();
                } else {
                    isPolicyRespected[0] = false;
                }
                emailAvailable.setVisibility(View.GONE);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        fNet.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Slot 1 follows the text: true whenever the trimmed first name is non-empty,
                // false again when it is cleared.
                isPolicyRespected[1] = !TextUtils.isEmpty(s.toString().trim());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        lNet.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same rule for the last name in slot 2.
                isPolicyRespected[2] = !TextUtils.isEmpty(s.toString().trim());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        mobileet.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The length test uses the untrimmed text, so at least 7 characters are needed:
                // "1234567" passes, "123456" fails.
                isPolicyRespected[6] = !TextUtils.isEmpty(s.toString().trim())
                        && s.length() > 6;
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Outside edit mode a leading zero is removed because the country code from the
                // hint is prefixed later. The deletion changes the text again, so the watchers run
                // once more, and "00123" loses one zero per pass with a toast each time.
                if (s.toString().startsWith("0")) {
                    if (!RegSteps.isEditModeActive()) {
                        s.delete(0, 1);
                        Toast.makeText(getActivity(), R.string.no_0_needed, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        countrybtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Choosing a country again first clears the city text, id and slot 5, so a city
                // from the previous country can't pass.
                citybtn.setText(null);
                citybtn.setHint(getString(R.string.city));
                userCityId = null;
                isPolicyRespected[5] = false;
                // Countries come from a JSON array cached in Misaren.GlobalPrefs, not from a
                // request made here.
                String country = Misaren.GlobalPrefs.getString("PrefJsonCountries", null);

                if (country != null) {
                    JSONArray jsonArray = null;
                    try {
                        //converting the string to json array object
                        jsonArray = (JSONArray) new JSONTokener(country).nextValue();
                        // A JSONException is only printed, so no sheet opens and slot 4 stays as
                        // it was.
                        showCountriesBottomList(jsonArray, savedInstanceState);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // With no cached list the dialog can't be dismissed; its only button restarts
                    // FullscreenActivity in a cleared task so the data can be loaded again.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.con_err);
                    builder.setMessage(R.string.int_nt_av);
                    builder.setNeutralButton(R.string.retry, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent i = new Intent(getActivity(), FullscreenActivity.class);
                            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(i);
                        }
                    });
                    builder.setCancelable(false);
                    builder.show();
                }
            }
        });
        citybtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //check if the country spinner has value other than "Country"
                if (countrybtn.getText().toString().equals(getString(R.string.country))) {
                    //don't bring the cities because there's no selected country yet!
                    return;
                }
                // Cities are read from the preference key PrefJsonCitiesByCountry, which is
                // expected to hold the list for the chosen country.
                final String cities = Misaren.GlobalPrefs.getString("PrefJsonCitiesByCountry", null);
                //cities sharedpreference must be already saved
                //and city asynctask finished execution to allow the click and show the bottom sheet
                if (cities != null && cityLoading.getVisibility() != View.VISIBLE) {
                    JSONArray jsonArray = null;
                    try {
                        //converting the string to json array object
                        jsonArray = (JSONArray) new JSONTokener(cities).nextValue();
                        // Parse failures are only printed, leaving the city unchanged.
                        showCitiesBottomList(jsonArray, savedInstanceState);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    Snackbar.make(view, R.string.wait_second, Snackbar.LENGTH_SHORT).show();
                }
            }
        });
        female_radiobtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Either radio button sets slot 7 when checked. Nothing clears it, since a gender
                // stays chosen once picked.
                if (isChecked) {
                    isPolicyRespected[7] = true;
                }
            }
        });
        male_radiobtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    isPolicyRespected[7] = true;
                }
            }
        });
        return view;
    }

    /**
     * Registers one receiver for both availability actions; both registrations are removed
     * together in onPause by unregisterReceiver.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Register mMessageReceiver to receive messages.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver,
                new IntentFilter("/api/Mobiles/IsEmailAvailable"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver,
                new IntentFilter("/api/Mobiles/IsTouchPointNameAvailable"));
    }

    /**
     * Runs after onCreateView has attached the watchers, so these setText calls fire them. The
     * names and mobile set their slots, and the stored email and touch point name are accepted
     * through the edit-mode equality checks.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (RegSteps.isEditModeActive()) {
            emailet.setText(mUser.getUserEmail());
            fNet.setText(mUser.getUserFirstName());
            lNet.setText(mUser.getUserLastName());
            mobileet.setText(mUser.getUserMobile());
            // The touch point name is filled only for users whose type is not -1, matching the
            // field shown in onCreateView.
            if (mUser.getUserType() != -1)
                touch_point_name.setText(mUser.getUserTouchPointName());
        }
    }

    // Handles the availability results for the email and touch point name checks.
    BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        // The intent action is the request path, so one receiver tells the two checks apart, and
        // the "result" extra is compared with the string "true".
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String message = intent.getStringExtra("result");
            if (action.equals("/api/Mobiles/IsEmailAvailable")) {
                // Anything other than "true" counts as taken: slot 0 stays false and the field
                // gets focus and an error.
                if (message.equals("true")) {  // if email available
                    emailAvailable.setVisibility(View.VISIBLE);
                    isPolicyRespected[0] = true;
                } else {
                    isPolicyRespected[0] = false;
                    emailet.requestFocus();
                    emailet.setError(getString(R.string.email_exsist));
                }
            } else if (action.equals("/api/Mobiles/IsTouchPointNameAvailable")) {
                // Same handling for the touch point name, setting isTouchPointPolicyRespected
                // instead of a slot of the array.
                if (message.equals("true")) {  // if touch point name available
                    touch_point_avaialble.setVisibility(View.VISIBLE);
                    isTouchPointPolicyRespected = true;
                } else {
                    isTouchPointPolicyRespected = false;
                    touch_point_name.setError(getString(R.string.name_exist));
                    touch_point_name.requestFocus();
                }
            }
        }
    };

    /**
     * Matches the whole string against Misaren.EMAIL_ADDRESS_PATTERN; a partial match is not
     * enough.
     */
    public static boolean isEmailValid(String email) {
        return Misaren.EMAIL_ADDRESS_PATTERN.matcher(email).matches();
    }

    /**
     * While paused, availability results are not delivered here, so the flags keep the values they
     * had.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Unregister since the fragment is no longer in the foreground
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
    }

    /**
     * Stores the layout and position as arguments so onCreate can read them again after the
     * fragment is recreated.
     */
    public static RegStepFragment1 newInstance(int layoutResId, int pos) {
        RegStepFragment1 sampleSlide = new RegStepFragment1();

        Bundle args = new Bundle();
        args.putInt(ARG_LAYOUT_RES_ID, layoutResId);
        args.putInt(POS, pos);
        sampleSlide.setArguments(args);

        return sampleSlide;
    }

    /**
     * Builds one centred TextView per array entry inside the sheet's bd_container. Each row's
     * click handler captures that entry's name, key and id.
     */
    public void showCountriesBottomList(JSONArray jsonArray, @Nullable Bundle savedInstanceState) throws JSONException {
        final BottomSheetDialog mBottomSheetDialog = new BottomSheetDialog(getActivity());
        View sheetView = getLayoutInflater(savedInstanceState).inflate(R.layout.botomsheetdialog_spinner_type, null);
        mBottomSheetDialog.setContentView(sheetView);
        LinearLayout bd_container = sheetView.findViewById(R.id.bd_container);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.CENTER;
        lp.setMargins(20, 25, 20, 25);
        for (int i = 0; i < jsonArray.length(); i++) {
            final String name = jsonArray.getJSONObject(i).optString("name");
            final String key = jsonArray.getJSONObject(i).optString("key");
            // optString reads the values, so an entry without these fields still makes a row.
            final String id = jsonArray.getJSONObject(i).optString("id");
            TextView itemView = new TextView(getActivity());
            itemView.setTag(i);
            itemView.setText(name);
            itemView.setTextSize(20);
            itemView.setBackgroundResource(R.drawable.rectangle);
            itemView.setPadding(20, 25, 20, 25);
            itemView.setGravity(Gravity.CENTER | Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.e("name", name + "dfg");
                    countrybtn.setText(name);
                    // The country's key is kept as the mobile field's hint and later prefixed to
                    // the number. With a hint of "+1" and mobile "5551234", the user's mobile
                    // becomes "+15551234".
                    mobilec_c.setHint(key);
                    userCountryId = id;
                    isPolicyRespected[4] = true;
                    //dismiss the bottom sheet
                    mBottomSheetDialog.dismiss();
                    //go get the cities by country
                    LinkedHashMap<String, String> linkedHashMap = new LinkedHashMap<>(1);
                    linkedHashMap.put("?countryId", id);
                    // Requests the cities for this country id; the city button stays blocked while
                    // cityLoading is visible, see the city click handler.
                    new AsyncCallWebService(getActivity(), WebServiceHandler.SERVER_DOMAIN, "/api/Mobiles/GetCitiesByCountry", "POST", linkedHashMap, cityLoading).execute();
                }
            });
            bd_container.addView(itemView, lp);
        }
        //show the bottom sheet dialog
        mBottomSheetDialog.show();
    }

    /**
     * Works like showCountriesBottomList but reads only name and id, and starts no further request
     * when a row is chosen.
     */
    public void showCitiesBottomList(JSONArray jsonArray, @Nullable Bundle savedInstanceState) throws JSONException {
        final BottomSheetDialog mBottomSheetDialog = new BottomSheetDialog(getActivity());
        View sheetView = getActivity().getLayoutInflater().inflate(R.layout.botomsheetdialog_spinner_type, null);
        mBottomSheetDialog.setContentView(sheetView);
        LinearLayout bd_container = sheetView.findViewById(R.id.bd_container);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.CENTER;
        lp.setMargins(20, 25, 20, 25);
        for (int i = 0; i < jsonArray.length(); i++) {
            final String name = jsonArray.getJSONObject(i).optString("name");
            final String id = jsonArray.getJSONObject(i).optString("id");
            TextView itemView = new TextView(getActivity());
            itemView.setTag(i);
            itemView.setText(name);
            itemView.setTextSize(20);
            itemView.setBackgroundResource(R.drawable.rectangle);
            itemView.setPadding(20, 25, 20, 25);
            itemView.setGravity(Gravity.CENTER | Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.e("name", name + "dfg");
                    citybtn.setText(name);
                    userCityId = id;
                    // Completes the pair with slot 4; the country handler clears this slot
                    // whenever the country changes.
                    isPolicyRespected[5] = true;
                    //dismiss the bottom sheet
                    mBottomSheetDialog.dismiss();
                }
            });
            bd_container.addView(itemView, lp);
        }
        //show the bottom sheet dialog
        mBottomSheetDialog.show();
    }

    /**
     * Called by the slider before advancing. Values are copied into mUser only when the check
     * passes, so a refused step leaves the user unchanged.
     */
    @Override
    public boolean isPolicyRespected() {
        if (RegSteps.isEditModeActive()) {
            // Type -1 in edit mode needs the names and mobile. Other types need the touch point
            // name and the mobile, and the email slot is never checked in edit mode.
            if (mUser.getUserType() == -1) {
                if (isPolicyRespected[1] && isPolicyRespected[2] && isPolicyRespected[6]) {
                    mUser.setUserFirstName(fNet.getText().toString().trim());
                    mUser.setUserLastName(lNet.getText().toString().trim());
                    mUser.setUserMobile(mobileet.getText().toString().trim());
                    return true;
                }
            } else if (isTouchPointPolicyRespected && isPolicyRespected[6]) {
                // In this edit branch the mobile is stored without the country code hint, as the
                // user typed it.
                mUser.setUserMobile(mobileet.getText().toString().trim());
                mUser.setUserTouchPointName(touch_point_name.getText().toString().trim());
                return true;
            }
        } else //if regular mode
        {
            // time for checking whether all fields are valid.
            if (isPolicyRespected[0] && isPolicyRespected[1] && isPolicyRespected[2]
                    && isPolicyRespected[3] && isPolicyRespected[4] && isPolicyRespected[5]
                    && isPolicyRespected[6] && isPolicyRespected[7]) {
                mUser.setUserEmail(emailet.getText().toString().trim());
                mUser.setUserFirstName(fNet.getText().toString().trim());
                mUser.setUserLastName(lNet.getText().toString().trim());
                mUser.setUserCountry(countrybtn.getText().toString());
                mUser.setUserCountryID(userCountryId);
                mUser.setUserCity(citybtn.getText().toString());
                mUser.setUserCityID(userCityId);
                // The country code hint set in showCountriesBottomList is joined directly to the
                // trimmed number, with no separator.
                mUser.setUserMobile(mobilec_c.getHint().toString() + mobileet.getText().toString().trim());
                // Gender is stored as 0 for male and 1 for female; slot 7 guarantees one of them
                // is checked.
                if (male_radiobtn.isChecked()) {
                    mUser.setUserGender(0);
                } else if (female_radiobtn.isChecked()) {
                    mUser.setUserGender(1);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Reports only the first failing field, in this order: date, country, city, gender, email,
     * first name, last name, mobile, touch point. In edit mode the first four are forced true, so
     * the text fields are reported there.
     */
    @Override
    public void onUserIllegallyRequestedNextPage() {
        if (!isPolicyRespected[3]) {
            Snackbar snackbar = Snackbar
                    .make(date_of_birthbtn, R.string.plzbirth, Snackbar.LENGTH_SHORT)
                    .setAction("Ok", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The snackbar's action reopens the date picker directly by simulating
                            // a tap on its button.
                            date_of_birthbtn.performClick();
                        }
                    });
            snackbar.show();
        } else if (!isPolicyRespected[4]) {
            Snackbar snackbar = Snackbar
                    .make(countrybtn, R.string.plzcountry, Snackbar.LENGTH_SHORT)
                    .setAction("Ok", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            countrybtn.performClick();
                        }
                    });
            snackbar.show();
        } else if (!isPolicyRespected[5]) {
            Snackbar snackbar = Snackbar
                    .make(citybtn, R.string.plzcity, Snackbar.LENGTH_SHORT)
                    .setAction("Ok", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            citybtn.performClick();
                        }
                    });
            snackbar.show();
        } else if (!isPolicyRespected[7]) {
            Snackbar snackbar = Snackbar
                    .make(male_radiobtn, R.string.plzgender, Snackbar.LENGTH_SHORT)
                    .setAction("Ok", new View.OnClickListener() {
                        // The gender action is empty and only dismisses the snackbar; the user
                        // picks a radio button themselves.
                        @Override
                        public void onClick(View view) {
                        }
                    });
            snackbar.show();
        } else if (!isPolicyRespected[0]) {
            // The same message is used for a badly formed address and for one still awaiting or
            // refused by the server check.
            emailet.setError(getString(R.string.error_invalid_email));
            emailet.requestFocus();
        } else if (!isPolicyRespected[1]) {
            fNet.setError(getString(R.string.error_field_required));
            fNet.requestFocus();
        } else if (!isPolicyRespected[2]) {
            lNet.setError(getString(R.string.error_field_required));
            lNet.requestFocus();
        } else if (!isPolicyRespected[6]) {
            mobileet.setError(getString(R.string.error_field_required));
            mobileet.requestFocus();
        } else if (!isTouchPointPolicyRespected) {
            // Reached only when all eight slots pass, which in practice happens only in edit mode
            // for a touch point user whose name is not yet confirmed.
            touch_point_name.setError(getString(R.string.error_field_required));
            touch_point_name.requestFocus();
        }
    }

    private AppCompatImageView touch_point_avaialble;
    private AVLoadingIndicatorView touch_pointLoading;
    private TextInputEditText touch_point_name;
    /**
     * Set by the touch point watcher and the receiver; it starts false and is read only by the two
     * policy methods.
     */
    private boolean isTouchPointPolicyRespected;
}
