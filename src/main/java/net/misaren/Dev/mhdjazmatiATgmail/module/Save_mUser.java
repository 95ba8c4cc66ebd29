package net.misaren.Dev.mhdjazmatiATgmail.module;

import net.misaren.Dev.mhdjazmatiATgmail.Misaren;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores the current user under "UserObj", in the same keys as the server's user object so that
 * User.createInstance(JSONObject) reads both, and marks the user as signed in.
 */
public class Save_mUser {

    public static void invoke() {
        User mUser = User.getInstance();
        JSONObject userObj = new JSONObject();
        try {
            // put with a null value leaves the key out, which reads back as null.
            userObj.put("id", mUser.getUserID());
            userObj.put("healthcareProviderType", mUser.getUserType());
            userObj.put("firstName", mUser.getUserFirstName());
            userObj.put("lastName", mUser.getUserLastName());
            userObj.put("email", mUser.getUserEmail());
            userObj.put("mobile", mUser.getUserMobile());
            userObj.put("inTouchPointName", mUser.getUserTouchPointName());
            userObj.put("photo", mUser.getUserProfileImgUrl());
            userObj.put("country", mUser.getUserCountry());
            userObj.put("countryId", mUser.getUserCountryID());
            userObj.put("city", mUser.getUserCity());
            userObj.put("cityId", mUser.getUserCityID());
            userObj.put("dateOfBirth", mUser.getUserDateOfBirth());
            userObj.put("gender", String.valueOf(mUser.getUserGender()));
            userObj.put("specification", mUser.getHealthProviderFirstProperties());
            userObj.put("subSpecification", mUser.getHealthProviderSecondProperties());
            userObj.put("isLookingForJob", mUser.isLookingForJob());
            if (mUser.getUserLoc() != null) {
                userObj.put("latitude", mUser.getUserLoc()[0]);
                userObj.put("longitude", mUser.getUserLoc()[1]);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Misaren.GlobalPrefs.edit()
                .putString("UserObj", userObj.toString())
                .putBoolean("isUserSigned", true)
                .apply();
    }
}
