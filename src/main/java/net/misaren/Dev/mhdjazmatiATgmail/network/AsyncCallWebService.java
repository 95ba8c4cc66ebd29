/*
 * Runs one HTTP call to a web API method off the main thread and routes the reply by that method's
 * path. The shorter constructors pass their arguments, with nulls for what they omit, to the
 * seven-argument one, and the caller then runs the task, optionally passing a tag as the first
 * argument. onPreExecute shows the optional loading indicator; doInBackground joins domain and
 * path into a URL, hands it with the post setting and parameters to WebServiceHandler, and copies
 * the shared status code. onPostExecute, back on the main thread, hides the indicator and, by
 * exact path, caches JSON arrays in Misaren.GlobalPrefs, sends local broadcasts whose action is
 * usually the path, or opens screens and dialogs.
 */
package net.misaren.Dev.mhdjazmatiATgmail.network;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Toast;

import com.wang.avi.AVLoadingIndicatorView;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.LinkedHashMap;

import net.misaren.Dev.mhdjazmatiATgmail.Misaren;
import net.misaren.Dev.mhdjazmatiATgmail.R;
import net.misaren.Dev.mhdjazmatiATgmail.activity.MainActivity;
import net.misaren.Dev.mhdjazmatiATgmail.activity.PaperRequired;
import net.misaren.Dev.mhdjazmatiATgmail.activity.ProfileActivity;
import net.misaren.Dev.mhdjazmatiATgmail.activity.QandAActivity;
import net.misaren.Dev.mhdjazmatiATgmail.module.Save_mUser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Each instance serves one request; as an AsyncTask it can be executed once, and the fields carry
 * the request into doInBackground and the outcome into onPostExecute.
 */
public class AsyncCallWebService extends AsyncTask<String, Void, String> {

    private final String serverDomain;
    private final String apiMobilesMethodName;
    private final String post;
    /**
     * Optional tag from the first execute argument; it stays null when execute gets no arguments,
     * and only the top-ten, text-search and question-list paths read it to choose the broadcast
     * action.
     */
    private String param;
    /**
     * Zero until doInBackground copies the handler's status; only the shared broadcast group of
     * paths and the account-information path read it.
     */
    private int responseCode;
    /**
     * The map, the JSON body or both may be null; they are handed to WebServiceHandler as given,
     * so how a null is treated is decided there.
     */
    private final LinkedHashMap<String, String> prm;
    private final JSONObject postprm;
    /**
     * May be null, in which case no indicator is shown or hidden.
     */
    private final AVLoadingIndicatorView loadingIndicatorView;
    /**
     * Used for toasts, broadcasts, activity starts and the update dialog; the update dialog's link
     * buttons cast it to Activity when the update is aggressive, so that path needs an Activity
     * context.
     */
    private final Context mContext;


    /**
     * Each shorter constructor passes null for whatever it leaves out; this one, for example,
     * sends no query map and no JSON body, and shows no indicator.
     */
    public AsyncCallWebService(Context context, String serverDomain, String methodName, String post) {
        this(context, serverDomain, methodName, post, null, null, null);
    }

    public AsyncCallWebService(Context context, String serverDomain, String methodName, String post, LinkedHashMap<String, String> prm) {
        this(context, serverDomain, methodName, post, prm, null, null);
    }


    public AsyncCallWebService(Context context, String serverDomain, String methodName, String post, JSONObject postPrm) {
        this(context, serverDomain, methodName, post, null, null, postPrm);
    }


    public AsyncCallWebService(Context context, String serverDomain, String methodName, String post, LinkedHashMap<String, String> prm, AVLoadingIndicatorView loadingIndicatorView) {
        this(context, serverDomain, methodName, post, prm, loadingIndicatorView, null);
    }

    public AsyncCallWebService(Context context, String serverDomain, String methodName, String post, JSONObject postPrm, AVLoadingIndicatorView loadingIndicatorView) {
        this(context, serverDomain, methodName, post, null, loadingIndicatorView, postPrm);
    }


    public AsyncCallWebService(Context context, String serverDomain, String methodName, String post, LinkedHashMap<String, String> prm, JSONObject postPrm) {
        this(context, serverDomain, methodName, post, prm, null, postPrm);
    }


    /**
     * Only references are stored, so changes the caller makes to the passed map or JSON object
     * before doInBackground runs reach the request.
     */
    public AsyncCallWebService(Context context, String serverDomain, String methodName, String post, LinkedHashMap<String, String> prm, AVLoadingIndicatorView loadingIndicatorView, JSONObject postPrm) {
        mContext = context;
        this.serverDomain = serverDomain;
        apiMobilesMethodName = methodName;
        this.post = post;
        this.prm = prm;
        postprm = postPrm;
        this.loadingIndicatorView = loadingIndicatorView;
    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Runs on the main thread before doInBackground, which is why the view can be touched here
        // but not in the background step.
        if (loadingIndicatorView != null)
            loadingIndicatorView.setVisibility(View.VISIBLE);
    }

    @Override
    protected String doInBackground(String... args) {
        String result = "";
        try {
            // Only the first argument is kept; any further ones are ignored.
            if (args.length > 0)
                param = args[0];
            WebServiceHandler serviceClient = new WebServiceHandler();
            // The URL is plain concatenation of domain and path, so a trailing slash on the domain
            // together with the leading slash of every path would give a double slash.
            result = serviceClient.makeServiceCall(serverDomain + apiMobilesMethodName, post, prm, postprm);
            // This task's own status, read before another task's call can replace the shared one.
            responseCode = WebServiceHandler.responseCode;

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // This prefix is what onPostExecute tests to show the error toast instead of entering
            // the switch; exceptions of other types are not caught here.
            result = "Exp" + e.toString();
        }

        return result;

    }

    @Override
    protected void onPostExecute(String result) {

        try {
            // Hidden first so it disappears on every outcome, including the error toast and the
            // parse failures caught below.
            if (loadingIndicatorView != null) loadingIndicatorView.setVisibility(View.GONE);

            if (result.startsWith("Exp")) {
                // The code shown is the piece between the first hyphen and the next one, taken
                // from the error string built in doInBackground or from any body carrying the same
                // prefix.
                Toast.makeText(mContext, mContext.getString(R.string.web_seervice_err) + ", (Error Code:" + result.split("-")[1] + ")", Toast.LENGTH_LONG).show();
            } else {

                // Matching is exact and case-sensitive, so "/answer/..." and "/Answer/..." are
                // separate cases, and a path not listed here produces no cache write, broadcast or
                // message.
                switch (apiMobilesMethodName) {
                    case "/api/Mobiles/GetCountries":
                        // The cast expects a top-level JSON array; an object or plain-text body
                        // throws and lands in the catch below, so the value cached earlier under
                        // this key stays in place.
                        JSONArray jsonArray = (JSONArray) new JSONTokener(result).nextValue();
                        Misaren.GlobalPrefs.edit().putString("PrefJsonCountries", jsonArray.toString()).apply();
                        break;
                    case "/api/Mobiles/GetAccountTypes":
                        jsonArray = (JSONArray) new JSONTokener(result).nextValue();
                        Misaren.GlobalPrefs.edit().putString("PrefJsonAccountType", jsonArray.toString()).apply();
                        break;
                    case "/Category/GetCategories":
                        jsonArray = (JSONArray) new JSONTokener(result).nextValue();
                        Misaren.GlobalPrefs.edit().putString("PrefJsonGetCategories", jsonArray.toString()).apply();
                        break;
                    case "/api/Mobiles/SetIsLookingForJob":
                        // Only the literal body true counts as success; any other body, such as
                        // "True" or a quoted string, does nothing.
                        if (result.equals("true"))
                            Save_mUser.invoke();
                        break;
                    case "/api/Mobiles/ResendActivationCode":
                        if (result.equals("true"))
                            Toast.makeText(mContext, R.string.code_sent, Toast.LENGTH_SHORT).show();
                        break;
                    case "/api/Mobiles/SetUserLocation":
                        // Unlike the favourite-list path below, this broadcast goes out only on
                        // success, so receivers hear nothing when the call fails.
                        if (result.equals("true")) {
                            Intent intent = new Intent(apiMobilesMethodName);
                            intent.putExtra("result", result);
                            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                        }

                        break;
                    case "/api/Mobiles/SetFavoriteList": {
                        // Sent for every body, success or not, so the receiver has to interpret
                        // the result itself.
                        Intent intent = new Intent(apiMobilesMethodName);
                        intent.putExtra("result", result);
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                    }

                    break;
                    case "/api/Mobiles/GetHealthcareProviderEndorsements":
                        Intent intent = new Intent(apiMobilesMethodName);
                        intent.putExtra("result", result);
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

                        break;
                    case "/api/Mobiles/RegisterNormalUser":
                    case "/api/Mobiles/RegisterHealthcareProvider":
                    case "/Authentication/api/Account/Login":
                    case "/api/Mobiles/UpdatePersonBasicInformation":
                    case "/api/Mobiles/Confirm":
                    case "/answer/SetUsefulVoteForAnswer":
                    case "/Question/SetEmphasisVoteForQuestion":
                    case "/Question/SetUsefulVoteForQuestion":
                    case "/Answer/SetEmphasisVoteForAnswer":
                    case "/Answer/RemoveAnswer":
                    case "/Comment/RemoveComment":
                    case "/Comment/AddNewComment":
                    case "/api/Mobiles/SetEndorsementForHealthcareProvider":
                        // These endpoints share one rule: the raw body goes out unparsed, under
                        // the path as the action, with this call's status, and each receiver
                        // interprets it.
                        intent = new Intent(apiMobilesMethodName);
                        intent.putExtra("result", result);
                        intent.putExtra("responseCode", responseCode);
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                        break;
                    case "/Comment/UpdateCommentInformation":
                        // Updating a comment is reported under the add-comment action
                        intent = new Intent("/Comment/AddNewComment");
                        intent.putExtra("result", result);
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                        break;
                    case "/api/Mobiles/UpdateUserPhoto":

                        intent = new Intent(apiMobilesMethodName);
                        intent.putExtra("result", result);
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                        break;
                    case "/Question/GetQuestionInformation":

                        intent = new Intent(apiMobilesMethodName);
                        intent.putExtra("result", result);
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                        break;
                    case "/answer/GetAnswerInformation":

                        intent = new Intent(apiMobilesMethodName);
                        intent.putExtra("result", result);
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                        break;
                    case "/api/Mobiles/GetEndorsements":

                        intent = new Intent(apiMobilesMethodName);
                        intent.putExtra("result", result);
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                        break;
                    case "/api/Mobiles/IsEmailAvailable":

                        intent = new Intent(apiMobilesMethodName);
                        intent.putExtra("result", result);
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

                        break;
                    case "/api/Mobiles/IsTouchPointNameAvailable":

                        intent = new Intent(apiMobilesMethodName);
                        intent.putExtra("result", result);
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                        break;

                    case "/api/Mobiles/GetSpecification":
                        jsonArray = (JSONArray) new JSONTokener(result).nextValue();
                        Misaren.GlobalPrefs.edit().putString("PrefJsonSpecification", jsonArray.toString()).apply();
                        break;
                    case "/Question/GetQuestionTags":
                        // Kept in a static field of QandAActivity rather than in preferences, so
                        // it lasts only as long as the process.
                        QandAActivity.tagsResultArray = (JSONArray) new JSONTokener(result).nextValue();
                        break;
                    case "/api/Mobiles/GetSubSpecification":
                        jsonArray = (JSONArray) new JSONTokener(result).nextValue();
                        Misaren.GlobalPrefs.edit().putString("PrefJsonSubSpecification", jsonArray.toString()).apply();
                        break;


                    case "/api/Mobiles/IsPaperSent":
                        // The raw body is stored as text whatever it is; only the exact body false
                        // opens PaperRequired.
                        Misaren.GlobalPrefs.edit().putString("isPaperSent", result).apply();
                        if (result.equals("false")) {
                            mContext.startActivity(new Intent(mContext, PaperRequired.class));
                        }
                        break;

                    case "/api/Mobiles/CheckForUpdates":
                        final JSONObject jsonObject = (JSONObject) new JSONTokener(result).nextValue();
                        // optInt gives 0 when "code" is missing or not a number, so such a reply
                        // shows no dialog unless curVersion is negative. For example, curVersion 5
                        // with code 6 shows the dialog, while code 5 does not.
                        int code = jsonObject.optInt("code");
                        if (MainActivity.curVersion < code) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                            // Not cancelable, so the dialog closes only through one of its
                            // buttons.
                            builder.setCancelable(false);
                            builder.setTitle(R.string.update_av);
                            // A non-aggressive update adds a skip button; an aggressive one offers
                            // only the two link buttons, and either of them finishes the activity
                            // after opening its link.
                            if (!jsonObject.optBoolean("isAggressive")) {
                                builder.setMessage(R.string.new_ver);
                                builder.setNeutralButton(R.string.skip, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                            } else builder.setMessage(R.string.old_ver);
                            builder.setPositiveButton(R.string.play_store, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(jsonObject.optString("googlePlayUrl")));
                                    mContext.startActivity(intent);
                                    if (jsonObject.optBoolean("isAggressive"))
                                        ((Activity) mContext).finish();
                                }
                            });
                            builder.setNegativeButton(R.string.direct_link, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(jsonObject.optString("directUrl")));
                                    mContext.startActivity(intent);
                                    if (jsonObject.optBoolean("isAggressive"))
                                        ((Activity) mContext).finish();
                                }
                            });
                            builder.create();
                            builder.show();

                        }

                        break;

                    case "/api/Mobiles/GetTopTenHealthCareProvider":
                        jsonArray = (JSONArray) new JSONTokener(result).nextValue();
                        final Intent mainIntent;
                        // With the tag loadMore the array is broadcast under the path plus
                        // "loadMore" and the cache is left alone, so the cached list keeps the
                        // untagged call's result; any other tag, or none, broadcasts under the
                        // plain path and refreshes the cache.
                        if (param != null && param.equals("loadMore")) {
                            mainIntent = new Intent(apiMobilesMethodName + "loadMore");
                        } else {
                            mainIntent = new Intent(apiMobilesMethodName);
                            Misaren.GlobalPrefs.edit().putString("PrefJsonTop10Data", jsonArray.toString()).apply();
                        }
                        // The broadcast carries the re-serialised array rather than the raw body.
                        mainIntent.putExtra("result", jsonArray.toString());
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(mainIntent);

                        break;

                    case "/api/Mobiles/GetFavoriteHealthcareProvider":

                        // The prefix check keeps a non-array reply away from the cast, so such a
                        // reply is dropped without a cache change, a broadcast or a logged
                        // exception.
                        if (result.startsWith("[")) {
                            jsonArray = (JSONArray) new JSONTokener(result).nextValue();
                            Misaren.GlobalPrefs.edit().putString("PrefJsonFavCards", jsonArray.toString()).apply();
                            intent = new Intent(apiMobilesMethodName);
                            intent.putExtra("result", jsonArray.toString());
                            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                        }
                        break;
                    case "/api/Mobiles/GetCitiesByCountry":
                        jsonArray = (JSONArray) new JSONTokener(result).nextValue();
                        Misaren.GlobalPrefs.edit().putString("PrefJsonCitiesByCountry", jsonArray.toString()).apply();
                        break;
                    case "/category/GetSubCategories":
                        jsonArray = (JSONArray) new JSONTokener(result).nextValue();
                        Misaren.GlobalPrefs.edit().putString("PrefJsonGetSubCategories", jsonArray.toString()).apply();
                        break;
                    case "/Question/GetAccountInformation":

                        // Reads the status this call got. A 200 passes the raw body to
                        // ProfileActivity. Any other status is parsed, and the "message" of a JSON
                        // object is shown if present; any other body gets the general message.
                        if (responseCode == HttpURLConnection.HTTP_OK) {
                            // The body goes to ProfileActivity unparsed, under the CardInfo extra.
                            intent = new Intent(mContext, ProfileActivity.class);
                            intent.putExtra("CardInfo", result);
                            mContext.startActivity(intent);
                        } else {
                            Object errorBody = new JSONTokener(result).nextValue();
                            JSONObject errorObject = errorBody instanceof JSONObject ? (JSONObject) errorBody : null;

                            if (errorObject != null) {
                                String errorMessage = errorObject.optString("message", mContext.getString(R.string.somthing_wrong));
                                Toast.makeText(mContext, errorMessage, Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(mContext, mContext.getString(R.string.somthing_wrong), Toast.LENGTH_SHORT).show();

                            }
                        }
                        break;


                    case "/api/Mobiles/AdvancedSearch":

                        // Advanced search reports under the same action text search uses when
                        // tagged onSearchAction, so a single receiver gets both.
                        intent = new Intent("/api/Mobiles/TextSearchonSearchAction");
                        intent.putExtra("result", result);
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

                        break;
                    case "/api/Mobiles/TextSearch":

                        final Intent textSearchIntent;
                        // Only the exact tag onSearchAction changes the action, to
                        // "/api/Mobiles/TextSearchonSearchAction"; any other tag or none uses the
                        // plain path.
                        if (param != null && param.equals("onSearchAction")) {
                            textSearchIntent = new Intent("/api/Mobiles/TextSearch" + "onSearchAction");
                        } else {
                            textSearchIntent = new Intent("/api/Mobiles/TextSearch");
                        }
                        textSearchIntent.putExtra("result", result);
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(textSearchIntent);
                        break;

                    case "/question/GetQuestions":

                        final Intent questionsIntent;
                        // Any non-empty tag is appended directly, for example tag "2" gives the
                        // action "/question/GetQuestions2", so each caller can listen for its own
                        // replies; a null or empty tag uses the plain path.
                        if (param != null && !param.isEmpty()) {
                            questionsIntent = new Intent("/question/GetQuestions" + param);
                        } else {
                            questionsIntent = new Intent("/question/GetQuestions");
                        }
                        questionsIntent.putExtra("result", result);
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(questionsIntent);
                        break;
                }
            }

        } catch (JSONException | ClassCastException e) {
            // A parse failure, or a body of another JSON kind than the one expected (such as an
            // error object or a gateway's plain text), is only logged. Nothing is cached or
            // broadcast, so listeners waiting on that action get no reply.
            e.printStackTrace();
        }

    }
}
