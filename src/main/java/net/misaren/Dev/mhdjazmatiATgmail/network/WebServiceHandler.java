/*
 * Sends HTTP requests to the app's web API and returns the response body as text, alongside
 * constants for endpoint paths, query-parameter keys and JSON field names. A request URL is built
 * from a domain constant, then an endpoint path, then a parameter map whose keys are the prefixed
 * PRM constants. makeServiceCall appends the encoded parameters, optionally writes a JSON body,
 * and reads either the normal or the error stream. It records the status in two static fields that
 * every instance shares. Failures during the exchange come back as a string starting with "Exp-"
 * rather than as an exception.
 */
package net.misaren.Dev.mhdjazmatiATgmail.network;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Has no instance fields; each call overwrites the shared static status fields set by any earlier
 * call, whichever instance made it.
 */
public class WebServiceHandler {

    /**
     * The web API's host, read once from the system property "misaren.server" so that a run or a
     * test can point the app at another machine.
     */
    private static final String HOST = System.getProperty("misaren.server", "https://api-host.example");

    /**
     * An endpoint path is appended to a domain, e.g. HOST + "/MobileWebApi" +
     * "/Category/GetCategories".
     */
    public static final String SERVER_DOMAIN = HOST + "/MobileWebApi";
    /**
     * Ends in "/api", so a path such as QUESTION_GET_QUESTIONS follows it directly.
     */
    public static final String SERVER_DOMAIN_Q = HOST + "/QAAWebAPI/api";

    /**
     * Both bare-host constants equal HOST, with no path segment added.
     */
    public static final String SERVER_DOMAIN_ONLY_Q = HOST;
    public static final String SERVER_DOMAIN_ONLY=HOST;

    // HTTP request methods
    public static final String GET = "GET";
    /**
     * Passed unchanged to HttpURLConnection.setRequestMethod, which accepts these standard verb
     * names.
     */
    public static final String POST = "POST";
    public static final String PUT = "PUT";
    public static final String DELETE = "DELETE";

    public static final String AUTHENTICATION_ADI_ACCOUNT_LOGIN = "/Authentication/api/Account/Login";
    public static final String CATEGORY_GET_CATEGORIES = "/Category/GetCategories";
    public static final String CATEGORY_GET_SUB_CATEGORIES = "/category/GetSubCategories";

    public static final String QUESTION_GET_QUESTIONS = "/question/GetQuestions";
    public static final String QUESTION_ADD_NEW_QUESTION = "/Question/AddNewQuestion";
    public static final String QUESTION_UPDATE_QUESTION_INFORMATION = "/Question/UpdateQuestionInformation";
    public static final String QUESTION_GET_QUESTION_INFORMATION = "/Question/GetQuestionInformation";
    public static final String QUESTION_GET_QUESTION_TAGS= "/Question/GetQuestionTags";
    public static final String QUESTION_ADD_VIEW_TO_QUESTION= "/Question/AddViewToQuestion";
    public static final String QUESTION_GET_QUESTION_ASKER_INFORMATION= "/Question/GetQuestionAskerInformation";
    public static final String QUESTION_SET_EMPHASIS_VOTE_FOR_QUESTION ="/Question/SetEmphasisVoteForQuestion";
    public static final String QUESTION_SET_USEFUL_VOTE_FOR_QUESTION ="/Question/SetUsefulVoteForQuestion";
    public static final String QUESTION_GET_ACCOUNT_INFORMATION ="/Question/GetAccountInformation";

    public static final String ANSWER_ADD_NEW_ANSWER ="/Answer/AddNewAnswer";
    public static final String ANSWER_UPDATE_ANSWER_INFORMATION ="/Answer/UpdateAnswerInformation";
    public static final String ANSWER_GET_ANSWER_INFORMATION ="/answer/GetAnswerInformation";
    public static final String ANSWER_SET_USEFUL_VOTE_FOR_ANSWER ="/answer/SetUsefulVoteForAnswer";
    public static final String ANSWER_SET_EMPHASIS_VOTE_FOR_ANSWER ="/Answer/SetEmphasisVoteForAnswer";
    public static final String ANSWER_REMOVE_ANSWER ="/Answer/RemoveAnswer";

    public static final String COMMENT_ADD_NEW_COMMEN = "/Comment/AddNewComment";
    public static final String COMMENT_UPDATE_COMMENT_INFORMATION = "/Comment/UpdateCommentInformation";
    public static final String COMMENT_REMOVE_COMMENT = "/Comment/RemoveComment";

    //Mobiles---------
    public static final String API_MOBILES_IS_TOUCH_POINT_NAME_AVAILABLE="/api/Mobiles/IsTouchPointNameAvailable";
    public static final String API_MOBILES_IS_EMAIL_AVAILABLE="/api/Mobiles/IsEmailAvailable";
    public static final String API_MOBILES_IS_PAPER_SENT="/api/Mobiles/IsPaperSent";
    public static final String API_MOBILES_GET_COUNTRIES="/api/Mobiles/GetCountries";
    public static final String API_MOBILES_GET_CITIES_BY_COUNTRY="/api/Mobiles/GetCitiesByCountry";
    public static final String API_MOBILES_GET_SPECIFICATION="/api/Mobiles/GetSpecification";
    public static final String API_MOBILES_GET_SUB_SPECIFICATION="/api/Mobiles/GetSubSpecification";
    public static final String API_MOBILES_RESEND_ACTIVATION_CODE="/api/Mobiles/ResendActivationCode";
    public static final String API_MOBILES_GET_ACCOUNT_TYPES="/api/Mobiles/GetAccountTypes";
    public static final String API_MOBILES_GET_ENDORSEMENTS="/api/Mobiles/GetEndorsements";
    public static final String API_MOBILES_TEXT_SEARCH="/api/Mobiles/TextSearch";
    public static final String API_MOBILES_GET_TOP_TEN_HEALTH_CARE_PROVIDER="/api/Mobiles/GetTopTenHealthCareProvider";
    public static final String API_MOBILES_SET_FAVORITE_LIST="/api/Mobiles/SetFavoriteList";
    public static final String API_MOBILES_GET_FAVORITE_HEALTH_CARE_PROVIDER="/api/Mobiles/GetFavoriteHealthcareProvider";
    public static final String API_MOBILES_GET_HEALTHCARE_PROVIDER_ENDORSEMENTS="/api/Mobiles/GetHealthcareProviderEndorsements";
    public static final String API_MOBILES_SET_ENDORSEMENT_FOR_HEALTHCARE_PROVIDER="/api/Mobiles/SetEndorsementForHealthcareProvider";
    public static final String API_MOBILES_SET_IS_LOOKING_FOR_JOB="/api/Mobiles/SetIsLookingForJob";
    public static final String API_MOBILES_UPDATE_USER_PHOTO="/api/Mobiles/UpdateUserPhoto";
    public static final String API_MOBILES_UPDATE_PERSON_BASIC_INFORMATION="/api/Mobiles/UpdatePersonBasicInformation";
    public static final String API_MOBILES_SET_PERSON_FAV_LANGUAGE="/api/Mobiles/SetPersonFavoriteLanguage";
    public static final String API_MOBILES_SET_USER_LOCATION="/api/Mobiles/SetUserLocation";
    public static final String API_MOBILES_CHECK_FOR_UPDATES="/api/Mobiles/CheckForUpdates";
    public static final String API_MOBILES_ADVANCED_SEARCH="/api/Mobiles/AdvancedSearch";
    public static final String API_MOBILES_CONFIRM="/api/Mobiles/Confirm";



    public static final String API_MOBILES_REGISTER_HEALTH_CARE_PROVIDER="/api/Mobiles/RegisterHealthcareProvider";
    public static final String API_MOBILES_REGISTER_NORMAL_USER="/api/Mobiles/RegisterNormalUser";

    /**
     * These two share one path with API_MOBILES_UPDATE_PERSON_BASIC_INFORMATION, so all three
     * reach the same endpoint.
     */
    public static final String API_MOBILES_UPDATE_NORMAL_USER="/api/Mobiles/UpdatePersonBasicInformation";
    public static final String API_MOBILES_UPDATE_HEA_CARE_PROVIDER="/api/Mobiles/UpdatePersonBasicInformation";



    /**
     * Each key carries its own separator, '?' for the first parameter and '&' for later ones,
     * because makeServiceCall joins key, '=' and value with nothing between entries. Example:
     * {"?languageCode":"en", "&specificationId":"3"} yields "?languageCode=en&specificationId=3".
     */
    public static final  String PRM_ID="?id";
    public static final  String PRM_LANGUAGE_CODE="?languageCode";
    public static final  String PRM_SPECIFICATION_ID="&specificationId";
    public static final  String PRM_ACCOUNT_TYPE_ID="&accountTypeId";
    public static final  String PRM_PERSON_ID="&personId";
    public static final  String PRM_ACTIVATION_CODE = "&activationCode";
    public static final  String PRM_ACCOUNT_ID = "&accountId";
    public static final  String PRM_ENDORSEMENT_ID = "&endorsementId";
    public static final  String PRM_CATEGORY_ID = "&categoryId";
    /**
     * Same text as PRM_ID.
     */
    public static final  String PRM_ID_small = "?id";
    public static final  String PRM_EMAIL = "?email";
    public static final  String PRM_SEARCH_STRING = "&searchString";
    public static final  String PRM_HEALTHCARE_PROVIDER_ID = "?healthcareProviderId";
    public static final  String PRM_ADDED_PERSON_ID = "&addedPersonId";
    public static final  String PRM_FAVORITE_PERSON_ID = "&favoritePersonId";
    public static final  String PRM_FAVORITE_STATUS = "&favoriteStatus";
    public static final  String PRM_IS_LOOKING_FOR_JOB = "&isLookingForJob";
    public static final  String PRM_FAVORITE_LANGUAGE = "?favoriteLanguage";
    public static final  String PRM_CURRENT_VER = "?currentVersion";
    public static final  String PRM_PASSWORD = "&password";
    public static final  String PRM_ITEM_TYPE = "&itemType";
    public static final  String PRM_BODY = "&body";
    public static final  String PRM_USER_ID = "?userId";
    public static final  String PRM_COUNTRY_ID = "?countryId";
    /**
     * The '?' form of accountId, for when it opens the query; PRM_ACCOUNT_ID is the '&' form used
     * after another parameter.
     */
    public static final  String PRM_ACCOUNT_ID_ST = "?accountId";
    public static final  String PRM_T_PNAME = "?touchPointName";
    public static final  String PRM_REMEMBER_ME = "&rememberMe";

    public static final  String PRM_QUESTION_ID = "?questionId";
    public static final  String PRM_COMMENT_ID  = "?commentId";
    public static final  String PRM_ANSWER_ID = "?answerId";
    public static final  String PRM_RATE = "&rate";
    public static final  String PRM_SEARCH_TEXT = "?searchText";

    public static final  String PRM_ITEM_ID = "?itemId";
    public static final  String PRM_VOTE_STATUS = "&voteStatus";
    public static final  String PRM_PAGE_NUMBER = "&pageNumber";

    public static final  String PRM_PAGE_SIZE = "&pageSize";
    /**
     * The '&' forms of answerId and languageCode for use after another parameter; PRM_ANSWER_ID
     * and PRM_LANGUAGE_CODE open a query.
     */
    public static final  String PRM_ANSWER_ID_SEC = "&answerId";
    public static final  String PRM_LANGUAGE_CODE_SEC = "&languageCode";
    public static final String PRM_ORDER_BY_QUESTIONS="&orderByQuestions";
    public static final String PRM_PAGE_NUMBER_FIRST_PRM="?pageNumber";




    public static final String ITEM_SPECIFICATION="specification";
    public static final String ITEM_SUB_SPECIFICATION =  "subSpecification";
    /**
     * Item types are numeric codes held as strings, so they can go straight into a parameter-map
     * value: 0 question, 1 answer, 2 comment.
     */
    public static final String ITEM_TYPE_QUESTION = "0";
    public static final String ITEM_TYPE_ANSWER = "1";
    public static final String ITEM_TYPE_COMMENT = "2";

    public static final String ITEM_LATITUDE  = "latitude";
    public static final String ITEM_LONGITUDE = "longitude";
    /**
     * Same key text as ITEM_LATITUDE and ITEM_LONGITUDE.
     */
    public static final String ITEM_LAT = "latitude";
    public static final String ITEM_LNG = "longitude";

    public static final String ITEM_FULL_NAME = "fullName";
    public static final String ITEM_IN_TOUCH_POINT_NAME = "inTouchPointName";
    public static final String ITEM_IMG_DATA   = "imageData";
    public static final String ITEM_IMG_EXT    = "imageExtension";
    /**
     * Capitalised variants of the lower-case country, city and mobile keys further down.
     */
    public static final String ITEM_COUNTRY_C  = "Country";
    public static final String ITEM_CITY_C     = "City";
    public static final String ITEM_MOBILE_C   = "Mobile";

    public static final String ITEM_ID = "id";
    public static final String ITEM_ACCOUNT_TYPE = "accountType";
    public static final String ITEM_PHOTO        = "photo";
    public static final String ITEM_COUNTRY      = "country";
    public static final String ITEM_CITY         = "city";
    public static final String ITEM_MOBILE       = "mobile";

    public static final String CODE = "code";
    public static final String GOOGLE_PLAY_URL = "googlePlayUrl";
    public static final String DIRECT_URL = "directUrl";
    public static final String HEALTHCARE_PROVIDER_TYPE = "healthcareProviderType";
    public static final String IS_AGGRESSIVE = "isAggressive";




    /**
     * HTTP status of the most recent call. Read it right after makeServiceCall returns, because
     * the next call overwrites it.
     */
    public static int  responseCode;
    /**
     * Reason phrase of the most recent call. It is cleared to empty before each request, so an
     * error string never carries an earlier call's message.
     */
    public static String  responseMsg;




    /**
     * Builds the URL from serCall plus the parameters, sends the request with an optional JSON
     * body, and returns the response body or an "Exp-" error string. Only
     * UnsupportedEncodingException from encoding a parameter escapes to the caller.
     */
    public String makeServiceCall(String serCall, String reqMethod, LinkedHashMap<String, String> params, JSONObject jsonObj) throws UnsupportedEncodingException {
        String response           = null;
        InputStream responseInput = null;
        HttpURLConnection conn    = null;
        StringBuilder urlBuilder  = new StringBuilder(serCall);

        try {
            if ( params != null ) { // Params options
                // Add parameters to REST Client
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    // The key is appended raw and only the value is URL-encoded, as UTF-8 with
                    // spaces becoming '+'. String.valueOf turns a null value into the text "null".
                    // Entries follow LinkedHashMap insertion order, which is why the '?'-prefixed
                    // key must be put first.
                    urlBuilder.append(entry.getKey()).append('=').append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
                }

            }
            // Parameters may carry credentials, so only the base address is logged
            Log.e("EntireReqURL", serCall);

            responseMsg="";
            try {
                URL urlObj = new URL(urlBuilder.toString());
                conn = (HttpURLConnection) urlObj.openConnection();
                conn.setRequestMethod(reqMethod);
                conn.setRequestProperty("Content-Type", "application/json" );
                // Only connecting is bounded, to 10000 ms (ten seconds); no read timeout is set
                // here.
                conn.setConnectTimeout(10000);
                if ( jsonObj != null ) { // Request options
                    // setDoOutput has to precede getOutputStream, which otherwise throws
                    // ProtocolException.
                    conn.setDoOutput(true); // Send a request body
                    conn.setDoInput(true);  // Read the response
                    // Opening the output stream connects implicitly, so the later connect() has no
                    // further effect when a body is sent.
                    conn.getOutputStream().write( jsonObj.toString().getBytes("UTF-8") );
                }
                conn.connect();
                // Sends the request if it has not yet been sent, and blocks until the status line
                // arrives.
                responseCode = conn.getResponseCode();

                Log.e("responseCode",""+responseCode);
                responseMsg = conn.getResponseMessage();
                Log.e("responseMsg",responseMsg);
                // Only 200 counts as success. Any other status reads the error stream, so the
                // server's error body becomes the returned text.
                if ( responseCode==HttpURLConnection.HTTP_OK )
                    responseInput = conn.getInputStream();
                else
                    responseInput = conn.getErrorStream();

                // Decodes with the platform default charset. readLine drops line terminators, so a
                // multi-line body is returned joined as one line.
                BufferedReader br = new BufferedReader(new InputStreamReader(responseInput));
                String line;
                StringBuilder result = new StringBuilder();
                while ((line = br.readLine()) != null)
                    result.append(line);

                response = result.toString();

                Log.e("webservice", response);

            } catch (Exception ex) {
                ex.printStackTrace();
                // Any failure in the exchange is folded into the result, e.g. a 500 "Internal
                // Server Error" followed by an IOException gives "Exp-500- : Internal Server
                // Errorjava.io.IOException: ...".
                response = "Exp-" + responseCode + "- : " + responseMsg + ex.toString();

            }
        } finally
        {
            // Runs on both the success and failure paths. A close failure is ignored so it cannot
            // replace the result, and disconnect releases the connection.
            if ( responseInput != null ) try { responseInput.close(); } catch ( IOException ignored ) {}
            if ( conn != null )
                conn.disconnect();

        }
        return response;
    }


}
