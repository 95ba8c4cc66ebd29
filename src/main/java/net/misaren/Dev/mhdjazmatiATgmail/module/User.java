/*
 * Keeps one current User in a static field and swaps it out whole when the user changes.
 * getInstance makes a signed-out user of type -2 on first use, so callers never get null.
 * createInstance builds a fresh user, either empty of a given type or from a JSON user object.
 * Keys that are missing or JSON null read back as null text. A reference taken before a swap keeps
 * the old object, so code should fetch the user again rather than hold on to it.
 */
package net.misaren.Dev.mhdjazmatiATgmail.module;

import org.json.JSONObject;

/**
 * The user of the app, as one shared instance. The type says who it is: 0 individual provider,
 * 1 business provider, -1 normal user, -2 signed out.
 */
public class User {

    /**
     * Only the two createInstance methods and the first getInstance call assign this, and each
     * assigns a new object.
     */
    private static User instance;

    private int userType;
    private String userID;
    private String userFirstName;
    private String userLastName;
    private String userEmail;
    private String userMobile;
    private String userTouchPointName;
    private String userProfileImgUrl;
    private String userCountry;
    private String userCountryID;
    private String userCity;
    private String userCityID;
    private String userDateOfBirth;
    /**
     * 0 male, 1 female.
     */
    private int userGender;
    /**
     * [latitude, longitude] as text, or null while no location is set.
     */
    private String[] userLoc;
    private boolean lookingForJob;
    private String healthProviderFirstProperties;
    private String healthProviderSecondProperties;

    /**
     * Private, so users come only from the static factories. Every field except the type starts at
     * its Java default: null text, gender 0, lookingForJob false and userLoc null.
     */
    private User(int userType) {
        this.userType = userType;
    }

    /**
     * The current user; a signed-out one until the start or a sign-in makes another.
     */
    public static User getInstance() {
        // Only the first call with no user yet builds one. Later calls return the same object
        // until a createInstance replaces it.
        if (instance == null) {
            instance = new User(-2);
        }
        return instance;
    }

    /**
     * Replaces the current user with an empty one of the given type.
     */
    public static User createInstance(int type) {
        // The earlier user and all its fields are dropped, not copied over; the new one holds only
        // the type.
        instance = new User(type);
        return instance;
    }

    /**
     * Replaces the current user with the one a "user object" describes: the server's answer to
     * sign-in, registration and profile updates, and the form Save_mUser stores it in.
     */
    public static User createInstance(JSONObject userObj) {
        // A user object without the type key reads as -2, so the result counts as signed out
        // rather than as an individual provider (type 0, which optInt would give by default).
        User user = new User(userObj.optInt("healthcareProviderType", -2));
        user.userID = optText(userObj, "id");
        user.userFirstName = optText(userObj, "firstName");
        user.userLastName = optText(userObj, "lastName");
        user.userEmail = optText(userObj, "email");
        user.userMobile = optText(userObj, "mobile");
        user.userTouchPointName = optText(userObj, "inTouchPointName");
        user.userProfileImgUrl = optText(userObj, "photo");
        user.userCountry = optText(userObj, "country");
        user.userCountryID = optText(userObj, "countryId");
        user.userCity = optText(userObj, "city");
        user.userCityID = optText(userObj, "cityId");
        user.userDateOfBirth = optText(userObj, "dateOfBirth");
        // optInt gives 0 when the key is missing or not numeric, so a missing gender reads as
        // male. It also parses numeric text, so the "1" that Save_mUser writes through
        // String.valueOf reads back as 1.
        user.userGender = userObj.optInt("gender");
        user.healthProviderFirstProperties = optText(userObj, "specification");
        user.healthProviderSecondProperties = optText(userObj, "subSpecification");
        // optBoolean gives false when the key is missing, and it also accepts the text "true".
        user.lookingForJob = userObj.optBoolean("isLookingForJob");
        // Coordinates are kept as text: a numeric latitude such as 33.5 in the server's answer
        // becomes "33.5".
        String latitude = optText(userObj, "latitude");
        String longitude = optText(userObj, "longitude");
        // Both coordinates or neither. With only one present userLoc stays null, which matches
        // Save_mUser writing both keys or none.
        if (latitude != null && longitude != null) {
            user.userLoc = new String[]{latitude, longitude};
        }
        // The shared field is set only after every field is filled, so getInstance never returns a
        // half-read user.
        instance = user;
        return instance;
    }

    /**
     * A missing key or a JSON null gives null, anything else its text.
     */
    private static String optText(JSONObject jsonObject, String key) {
        // The isNull check is needed because optString alone gives "" for a missing key and the
        // text "null" for a JSON null, and neither would read as "no value".
        return jsonObject.isNull(key) ? null : jsonObject.optString(key);
    }

    public int getUserType() {
        return userType;
    }

    /**
     * Changes only the type in place; every other field stays as it was.
     */
    public void setUserType(int userType) {
        this.userType = userType;
    }

    public String getUserID() {
        return userID;
    }

    public String getUserFirstName() {
        return userFirstName;
    }

    public void setUserFirstName(String userFirstName) {
        this.userFirstName = userFirstName;
    }

    public String getUserLastName() {
        return userLastName;
    }

    public void setUserLastName(String userLastName) {
        this.userLastName = userLastName;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
    }

    public String getUserMobile() {
        return userMobile;
    }

    public void setUserMobile(String userMobile) {
        this.userMobile = userMobile;
    }

    public String getUserTouchPointName() {
        return userTouchPointName;
    }

    public void setUserTouchPointName(String userTouchPointName) {
        this.userTouchPointName = userTouchPointName;
    }

    public String getUserProfileImgUrl() {
        return userProfileImgUrl;
    }

    public String getUserCountry() {
        return userCountry;
    }

    public void setUserCountry(String userCountry) {
        this.userCountry = userCountry;
    }

    public String getUserCountryID() {
        return userCountryID;
    }

    public void setUserCountryID(String userCountryID) {
        this.userCountryID = userCountryID;
    }

    public String getUserCity() {
        return userCity;
    }

    public void setUserCity(String userCity) {
        this.userCity = userCity;
    }

    public String getUserCityID() {
        return userCityID;
    }

    public void setUserCityID(String userCityID) {
        this.userCityID = userCityID;
    }

    public String getUserDateOfBirth() {
        return userDateOfBirth;
    }

    public void setUserDateOfBirth(String userDateOfBirth) {
        this.userDateOfBirth = userDateOfBirth;
    }

    public int getUserGender() {
        return userGender;
    }

    public void setUserGender(int userGender) {
        this.userGender = userGender;
    }

    public String[] getUserLoc() {
        return userLoc;
    }

    /**
     * Stores the array as given, without a copy. Save_mUser writes element 0 as latitude and
     * element 1 as longitude, so the order must be [latitude, longitude].
     */
    public void setUserLoc(String[] userLoc) {
        this.userLoc = userLoc;
    }

    public boolean isLookingForJob() {
        return lookingForJob;
    }

    public void setLookingForJob(boolean lookingForJob) {
        this.lookingForJob = lookingForJob;
    }

    /**
     * The provider's specification.
     */
    public String getHealthProviderFirstProperties() {
        return healthProviderFirstProperties;
    }

    /**
     * The provider's sub-specification.
     */
    public String getHealthProviderSecondProperties() {
        return healthProviderSecondProperties;
    }
}
