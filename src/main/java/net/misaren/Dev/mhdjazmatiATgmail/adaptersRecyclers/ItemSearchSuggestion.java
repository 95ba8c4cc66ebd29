/*
 * Supplies the display text for a search suggestion. An entry flagged as history shows its stored
 * name as it is. Any other entry treats the name as a JSON string: each `getBody` call parses it
 * into the stored object and joins three of its fields with commas. Entries with a non-empty
 * `questionTitle` show title, category and subCategory; other entries show `inTouchPointName`,
 * specification and city. The history flag is read on every call, so changing it later switches
 * the output.
 */
package net.misaren.Dev.mhdjazmatiATgmail.adaptersRecyclers;

import android.os.Parcel;
import android.os.Parcelable;

import com.arlib.floatingsearchview.suggestions.model.SearchSuggestion;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemSearchSuggestion implements SearchSuggestion {

    public String getmItemSearchName() {
        return mItemSearchName;
    }

    public void setmItemSearchName(String mItemSearchName) {
        this.mItemSearchName = mItemSearchName;
    }

    /**
     * Holds either plain history text or a JSON string, depending on the history flag.
     */
    private String mItemSearchName;

    public JSONObject getmItemSearchJsonObject() {
        return mItemSearchJsonObject;
    }

    public void setmItemSearchJsonObject(JSONObject mItemSearchJsonObject) {
        this.mItemSearchJsonObject = mItemSearchJsonObject;

    }

    /**
     * Null until the first non-history `getBody` call parses the name into it.
     */
    private JSONObject mItemSearchJsonObject;

    private boolean mIsHistory = false;


    /**
     * Only the name and flag are set here; the JSON object stays null until `getBody` runs.
     */
    public ItemSearchSuggestion(String mItemSearchName, boolean isHistory ) {
        this.mItemSearchName = mItemSearchName;
        this.mIsHistory = isHistory;
    }

    public void setIsHistory(boolean isHistory) {
        this.mIsHistory = isHistory;
    }


    public boolean getIsHistory() {
        return this.mIsHistory;
    }

    // History entries show the plain name; other suggestions are parsed from their JSON
    @Override
    public String getBody() {

        if (!getIsHistory()) {

            try {


                // Each call reparses the name and overwrites the stored object. When parsing
                // throws, the field keeps whatever it held before, and a name with no object
                // at all is shown as it is.
                setmItemSearchJsonObject(new JSONObject(getmItemSearchName()));
            } catch (JSONException e) {
                e.printStackTrace();
                if (getmItemSearchJsonObject() == null)
                    return getmItemSearchName();
            }

            String s1;
            String s2;
            String s3;

            // `optString` returns an empty string for a missing key, so an object without
            // `questionTitle` takes the touch-point branch.
            if (getmItemSearchJsonObject().optString("questionTitle").isEmpty()) {
                s1 = getmItemSearchJsonObject().optString("inTouchPointName");
                s2 = getmItemSearchJsonObject().optString("specification");
                s3 = getmItemSearchJsonObject().optString("city");
            } else {
                s1 = getmItemSearchJsonObject().optString("questionTitle");
                s2 = getmItemSearchJsonObject().optString("category");
                s3 = getmItemSearchJsonObject().optString("subCategory");
            }


            // Missing fields appear as empty parts. For example,
            // {"questionTitle":"Q","category":"A"} gives "Q, A, ".
            return s1 + ", " + s2 + ", " + s3;
        } else {
            return this.mItemSearchName;
        }

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }

    public static final Parcelable.Creator<ItemSearchSuggestion> CREATOR = new Parcelable.Creator<ItemSearchSuggestion>() {
        @Override
        public ItemSearchSuggestion createFromParcel(Parcel in) {
            return null;
        }

        @Override
        public ItemSearchSuggestion[] newArray(int size) {
            return new ItemSearchSuggestion[size];
        }
    };
}
