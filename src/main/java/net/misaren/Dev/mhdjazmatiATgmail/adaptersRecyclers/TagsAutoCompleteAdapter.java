/*
 * Turns typed text into tag suggestions. It requests the question-tags endpoint, reads the reply
 * as a JSON array and collects each element's "name". The filter calls `autocomplete` from
 * `performFiltering`, which Android runs off the main thread. `autocomplete` then posts the new
 * list and array to the main thread, where they replace the static fields that `getCount` and
 * `getItem` read. `publishResults` only signals a change, or an invalidation when nothing was
 * found.
 */
package net.misaren.Dev.mhdjazmatiATgmail.adaptersRecyclers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import net.misaren.Dev.mhdjazmatiATgmail.Misaren;
import net.misaren.Dev.mhdjazmatiATgmail.network.WebServiceHandler;

import org.json.JSONArray;
import org.json.JSONTokener;

/**
 * Autocomplete adapter filled with tag names from the question API. The list and the raw JSON
 * array are static, so all instances share them; they are replaced together on the main thread,
 * never changed in place.
 */
public class TagsAutoCompleteAdapter extends ArrayAdapter<String> implements Filterable {

    /**
     * `getCount` and `getItem` read this list instead of the adapter's own item storage, which
     * stays empty.
     */
    public static ArrayList<String> resultList = new ArrayList<String>();
    /**
     * Element i matches entry i of `resultList`, since names are added in array order. It is null
     * after a request that fails before parsing.
     */
    public static JSONArray resultArray;

    private final Context context;

    public TagsAutoCompleteAdapter(Context applicationContext, int simpleDropdownItem1Line) {
        super(applicationContext, simpleDropdownItem1Line);
        context = applicationContext;
    }

    @Override
    public int getCount() {
        // The count comes from the shared static list, so every instance reports the same size.
        return resultList.size();
    }

    @Override
    public String getItem(int position) {
        return resultList.get(position);
    }

    @Override
    public Filter getFilter() {
        Filter filter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // A null constraint returns results with count 0, which makes `publishResults`
                // invalidate the dropdown.
                if (constraint != null) {
                    // Retrieve the autocomplete results.
                    ArrayList<String> tags = autocomplete(constraint.toString());

                    // Assign the data to the FilterResults
                    filterResults.values = tags;
                    filterResults.count = tags.size();
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // `results.values` is not used here; the shown list was already swapped by the
                // runnable that `autocomplete` posted.
                if (results != null && results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
        return filter;
    }

    public ArrayList<String> autocomplete(String input) {
        // A new list is filled off the main thread, so a failed request yields an empty list
        // rather than the previous tags.
        final ArrayList<String> tags = new ArrayList<String>();
        JSONArray array = null;
        try {
        HttpURLConnection conn = null;
        String response = "";

        StringBuilder sbURL = new StringBuilder(WebServiceHandler.SERVER_DOMAIN_Q + "/Question/GetQuestionTags");

        LinkedHashMap<String, String> param = new LinkedHashMap<>();
        // Each key carries its own "?" or "&", so the loop adds only "=" between key and value.
        // The `LinkedHashMap` keeps insertion order, so "?pageNumber" comes first. For example,
        // input "a b" gives
        // ...GetQuestionTags?pageNumber=0&pageSize=60&languageCode=en-US&searchString=a+b.
        param.put("?pageNumber", "0");
        param.put("&pageSize", "60");

        param.put("&languageCode", Misaren.isAR ? "ar-SY" : "en-US");

        param.put("&searchString", input);


        for (Map.Entry<String, String> parameter : param.entrySet()) {
            sbURL.append(parameter.getKey());
            sbURL.append('=');
            // Only the values are encoded, and `URLEncoder` turns a space into "+".
            sbURL.append(URLEncoder.encode(String.valueOf(parameter.getValue()), "UTF-8"));
        }

        Log.e("EntireReqURL", sbURL.toString());
        InputStream responseInput = null;
        try {

            URL urlObject = new URL(sbURL.toString());
            conn = (HttpURLConnection) urlObject.openConnection();

            conn.setRequestMethod("GET");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setConnectTimeout(10000);
            conn.connect();
            int responseCode = conn.getResponseCode();
            Log.e("responseCodeTAGS", responseCode + "");
            Log.e("responseMsgTTAGS", conn.getResponseMessage());

            // A non-200 body is still read and parsed. If it is not a JSON array, the cast throws,
            // the catch below takes it, and no tags are added.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                responseInput = conn.getInputStream();
            } else {
                responseInput = conn.getErrorStream();
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(responseInput));

            String line;
            while ((line = reader.readLine()) != null) {
                response += line;
            }

            // get object from response string
            array = (JSONArray) new JSONTokener(response).nextValue();
            Log.e("webservice", response);


            // `getString` throws when an element has no "name". The tags added before that point
            // are kept, and `array` is already set.
            for (int i = 0; i < array.length(); i++) {
                tags.add(i,array.getJSONObject(i).getString("name"));

            }


            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The stream is closed and the connection dropped whether reading succeeded or
                // failed.
                try {
                    if (responseInput != null) {
                        responseInput.close();
                    }
                } catch (IOException ignored) {
                }
                if (conn != null) {
                    conn.disconnect();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The shown list and the array the picks read by position change together, on the main
        // thread, and the dropdown is told at once.
        final JSONArray tagsArray = array;
        // The fields are replaced only on the main thread, so the adapter never sees a list that
        // is still being filled.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                resultArray = tagsArray;
                resultList = tags;
                notifyDataSetChanged();
            }
        });
        // The returned list is the same object the posted runnable installs as `resultList`.
        return tags;
    }
}
