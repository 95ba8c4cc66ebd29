/*
 * Shows one question and its answers, built from a question JSON passed in as a string argument,
 * and lets the user vote, edit, answer, reply, delete and open attachments or tags. Click handlers
 * in the fragment and in its nested RecyclerView adapter only send web requests through
 * AsyncCallWebService. mMessageReceiver listens for local broadcasts whose actions equal those
 * request paths, reads the server text from the "result" extra, and applies it to the shared
 * result JSON and the views. The adapter reads the same answers JSONArray object that result
 * holds, so in-place edits show after notifyItemChanged, while deletions build a new array and a
 * new adapter. The static savedListPos links both halves: adapter clicks store the row position
 * before a request, and the receiver uses it to find the answer to change.
 */
package net.misaren.Dev.mhdjazmatiATgmail.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mikhaellopez.circularimageview.CircularImageView;
import com.squareup.picasso.Picasso;
import com.wang.avi.AVLoadingIndicatorView;

import io.github.mthli.knife.KnifeText;

import java.util.LinkedHashMap;

import net.misaren.Dev.mhdjazmatiATgmail.Misaren;
import net.misaren.Dev.mhdjazmatiATgmail.R;
import net.misaren.Dev.mhdjazmatiATgmail.activity.KnifeActivity;
import net.misaren.Dev.mhdjazmatiATgmail.activity.MainActivity;
import net.misaren.Dev.mhdjazmatiATgmail.activity.QandAActivity;
import net.misaren.Dev.mhdjazmatiATgmail.module.Question;
import net.misaren.Dev.mhdjazmatiATgmail.module.User;
import net.misaren.Dev.mhdjazmatiATgmail.network.AsyncCallWebService;
import net.misaren.Dev.mhdjazmatiATgmail.network.WebServiceHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Create it through newInstance with the question JSON as param1; onCreateView, the click handlers
 * and the receiver all read that parsed object and dereference it without null checks.
 */
public class QuestionInformationsFragment extends Fragment {
    /**
     * Argument keys for newInstance: ARG_PARAM1 carries the question JSON text that onCreate
     * parses into result, and ARG_PARAM2 is only copied into mParam2.
     */
    public static final String ARG_PARAM1 = "param1";
    public static final String ARG_PARAM2 = "param2";
    /**
     * Static id of the shown question, set in onCreateView from result and read by the click
     * listeners when they fire, so the last created view decides its value.
     */
    public static String questionId;
    /**
     * Position of the comment to drop inside the comments array of the answer at savedListPos,
     * read when a "/Comment/RemoveComment" broadcast succeeds.
     */
    static int commentsArrayIndex;
    /**
     * Row of the answer a pending request is about; the adapter writes it before sending a delete
     * or vote request and the receiver reads it to pick the entry in result's answers.
     */
    private static int savedListPos;
    private TextView user_name, main_major, sub_major, question_title, date, useful, views, attachments, emphasis, comments, tag, stars;
    private KnifeText question_details;
    private ImageView like_image;
    private FrameLayout action_btn_follow, action_btn_fav;
    private CircularImageView userPhoto;
    private CardView answer_cardview, useful_cardview, edit_cardview, tag_cardview;
    private LinearLayout like_container, attach_container;
    /**
     * Parsed question object; it stays null when there are no arguments or param1 is not valid
     * JSON, and every later use assumes it is set.
     */
    private JSONObject result;
    private String mParam1, mParam2;
    private Context CONTX;
    private RecyclerView recyclerView;
    private CustomAdapter adapter;
    private boolean allowAnimation;
    private OnFragmentInteractionListener mListener;
    /**
     * Local copies of the question's vote counts; the receiver changes these and prints them,
     * while the usefulCount and emphasisCount keys inside result keep their first values.
     */
    private int questionUsefulCount;
    private int questionEmphasisCount;

    /**
     * Dispatches on the broadcast action; a vote branch changes nothing unless the reply text
     * starts with "true", while both delete branches show a message either way.
     */
    BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every branch below tests this text with startsWith, so a broadcast without a
            // "result" extra would throw NullPointerException here.
            String responseBody = intent.getStringExtra("result");
            Log.e("CHECKING RESPONSE", responseBody);
            // A question useful vote toggles the local state: unmarked becomes marked with one
            // more vote and a green card, marked becomes unmarked with one less.
            if (action.equals("/Question/SetUsefulVoteForQuestion") && responseBody.startsWith("true")) {
                try {
                    if (!result.getBoolean("markedAsUseful")) {
                        result.put("markedAsUseful", true);
                        useful_cardview.setCardBackgroundColor(Color.parseColor("#11F53F"));
                        questionUsefulCount++;
                    } else {
                        // Unmarking useful also clears an emphasis mark, because the local state
                        // keeps emphasis only together with useful; for example useful 4 and
                        // emphasis 2, both marked, become 3 and 1, both unmarked.
                        result.put("markedAsUseful", false);
                        questionUsefulCount--;
                        useful_cardview.setCardBackgroundColor(Color.parseColor("#55FFFFFF"));
                        if (result.getBoolean("markedAsEmphasis")) {
                            result.put("markedAsEmphasis", false);
                            questionEmphasisCount--;
                            like_image.setImageResource(R.drawable.like);
                            emphasis.setText(questionEmphasisCount + "");
                        }
                    }
                    // The useful label is rewritten after either case, so it shows the new count
                    // from the field rather than from result.
                    useful.setText(getString(R.string.useful) + " " + questionUsefulCount);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (action.equals("/answer/SetUsefulVoteForAnswer") && responseBody.startsWith("true")) {
                try {
                    // The answer at savedListPos is looked up again on every step; the adapter
                    // reads this very object, so no copy has to be pushed back afterwards.
                    if (result.getJSONArray("answers").getJSONObject(savedListPos).getBoolean("markedAsUseful")) {
                        // Flags on answers are stored as the strings "true" and "false";
                        // org.json's getBoolean reads these strings as booleans, so the checks
                        // here and in onBindViewHolder still work.
                        result.getJSONArray("answers").getJSONObject(savedListPos).put("markedAsUseful", "false");
                        int answerUsefulCount = result.getJSONArray("answers").getJSONObject(savedListPos).getInt("usefulCount");
                        answerUsefulCount--;
                        result.getJSONArray("answers").getJSONObject(savedListPos).put("usefulCount", answerUsefulCount);
                        // As with the question, removing an answer's useful vote also removes its
                        // emphasis vote and lowers emphasisCount by one.
                        if (result.getJSONArray("answers").getJSONObject(savedListPos).getBoolean("markedAsEmphasis")) {
                            result.getJSONArray("answers").getJSONObject(savedListPos).put("markedAsEmphasis", "false");
                            int answerEmphasisCount = result.getJSONArray("answers").getJSONObject(savedListPos).getInt("emphasisCount");
                            answerEmphasisCount--;
                            result.getJSONArray("answers").getJSONObject(savedListPos).put("emphasisCount", answerEmphasisCount);
                        }
                    } else {
                        // Marking an answer useful only adds to usefulCount; an emphasis vote is
                        // not added here.
                        result.getJSONArray("answers").getJSONObject(savedListPos).put("markedAsUseful", "true");
                        int answerUsefulCount = result.getJSONArray("answers").getJSONObject(savedListPos).getInt("usefulCount");
                        answerUsefulCount++;
                        result.getJSONArray("answers").getJSONObject(savedListPos).put("usefulCount", answerUsefulCount);
                    }
                    allowAnimation = false;
                    // Only this row is rebound, which is enough because the adapter's dataSet is
                    // the same JSONArray object as result's answers.
                    adapter.notifyItemChanged(savedListPos);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // An answer emphasis vote toggles: unmarking only lowers emphasisCount, marking raises
            // it and also marks the answer useful if it was not.
            if (action.equals("/Answer/SetEmphasisVoteForAnswer") && responseBody.startsWith("true")) {
                try {
                    if (result.getJSONArray("answers").getJSONObject(savedListPos).getBoolean("markedAsEmphasis")) {
                        result.getJSONArray("answers").getJSONObject(savedListPos).put("markedAsEmphasis", "false");
                        int answerEmphasisCount = result.getJSONArray("answers").getJSONObject(savedListPos).getInt("emphasisCount");
                        answerEmphasisCount--;
                        result.getJSONArray("answers").getJSONObject(savedListPos).put("emphasisCount", answerEmphasisCount);
                    } else {
                        result.getJSONArray("answers").getJSONObject(savedListPos).put("markedAsEmphasis", "true");
                        int answerEmphasisCount = result.getJSONArray("answers").getJSONObject(savedListPos).getInt("emphasisCount");
                        answerEmphasisCount++;
                        result.getJSONArray("answers").getJSONObject(savedListPos).put("emphasisCount", answerEmphasisCount);
                        // Example: an answer with usefulCount 2, emphasisCount 0 and neither mark
                        // ends with usefulCount 3, emphasisCount 1 and both marked.
                        if (!result.getJSONArray("answers").getJSONObject(savedListPos).getBoolean("markedAsUseful")) {
                            result.getJSONArray("answers").getJSONObject(savedListPos).put("markedAsUseful", "true");
                            int answerUsefulCount = result.getJSONArray("answers").getJSONObject(savedListPos).getInt("usefulCount");
                            answerUsefulCount++;
                            result.getJSONArray("answers").getJSONObject(savedListPos).put("usefulCount", answerUsefulCount);
                        }
                    }
                    allowAnimation = false;
                    adapter.notifyItemChanged(savedListPos);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Adding emphasis to the question also adds a useful vote when missing and updates the
            // useful card and label; removing emphasis leaves the useful vote as it is.
            if (action.equals("/Question/SetEmphasisVoteForQuestion") && responseBody.startsWith("true")) {
                try {
                    if (!result.getBoolean("markedAsEmphasis")) {
                        result.put("markedAsEmphasis", true);
                        like_image.setImageResource(R.drawable.like_g);
                        questionEmphasisCount++;
                        if (!result.getBoolean("markedAsUseful")) {
                            result.put("markedAsUseful", true);
                            useful_cardview.setCardBackgroundColor(Color.parseColor("#11F53F"));
                            questionUsefulCount++;
                            useful.setText(getString(R.string.useful) + " " + questionUsefulCount);
                        }
                    } else {
                        // Unmarking emphasis swaps the icon back and lowers the count, then the
                        // shared setText below prints the new value.
                        result.put("markedAsEmphasis", false);
                        questionEmphasisCount--;
                        like_image.setImageResource(R.drawable.like);
                    }
                    emphasis.setText(questionEmphasisCount + "");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Unlike the vote branches, a reply that does not start with "true" still shows a
            // message.
            if (action.equals("/Comment/RemoveComment")) {
                if (responseBody.startsWith("true")) {
                    Snackbar.make(recyclerView, R.string.comm_deleteed, Snackbar.LENGTH_SHORT).show();
                    try {
                        // Builds a comments array without the entry at commentsArrayIndex; an
                        // out-of-range index raises IndexOutOfBoundsException from the helper,
                        // which this catch does not handle.
                        JSONArray deletedResult = removeJsonObjectAtJsonArrayIndex(result.getJSONArray("answers").getJSONObject(savedListPos).getJSONArray("comments"), commentsArrayIndex);
                        result.getJSONArray("answers").getJSONObject(savedListPos).put("comments", deletedResult);
                        // A new adapter over result's answers makes every row rebind, so the
                        // comment label and the answer's edit button reflect the shorter list.
                        updateCards(result.getJSONArray("answers"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    Snackbar.make(recyclerView, R.string.cant_del_com, Snackbar.LENGTH_SHORT).show();
                }
            }
            if (action.equals("/Answer/RemoveAnswer")) {
                if (responseBody.startsWith("true")) {
                    Snackbar.make(recyclerView, R.string.answer_deleted, Snackbar.LENGTH_SHORT).show();
                    try {
                        // Drops the answer at savedListPos, the row whose delete icon was tapped.
                        JSONArray deletedResult = removeJsonObjectAtJsonArrayIndex(result.getJSONArray("answers"), savedListPos);
                        // keep the answers in result in step with the adapter's data
                        result.put("answers", deletedResult);
                        updateCards(deletedResult);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    Snackbar.make(recyclerView, R.string.cant_del_com, Snackbar.LENGTH_SHORT).show();
                }
            }
        }
    };

    public QuestionInformationsFragment() {
        // Required empty public constructor
    }

    /**
     * Returns a new array holding every element except the one at index, leaving jArr untouched;
     * for [a, b, c] and index 1 the result is [a, c].
     */
    public static JSONArray removeJsonObjectAtJsonArrayIndex(JSONArray jArr, int index) throws JSONException {
        // Any index on an empty array is out of range, so it throws; for length 3, index 3 or -1
        // throws too.
        if (index < 0 || index > jArr.length() - 1) {
            throw new IndexOutOfBoundsException();
        }
        JSONArray newJsonArr = new JSONArray();
        int len = jArr.length();

        // Elements are copied by reference, so objects in the new array are the same instances as
        // in jArr.
        for (int i = 0; i < len; i++) {
            if (i == index) {
                continue;
            }
            newJsonArr.put(jArr.get(i));

        }
        return newJsonArr;
    }

    /**
     * Packs both strings into the argument bundle, the way the framework recreates fragments;
     * param1 must be the question JSON text.
     */
    public static QuestionInformationsFragment newInstance(String param1, String param2) {
        QuestionInformationsFragment fragment = new QuestionInformationsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, result and both params stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            try {
                // A parse failure is only logged, leaving result null.
                result = new JSONObject(mParam1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The same receiver is registered once per action. The single unregisterReceiver in
        // onPause removes all six registrations at once.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver,
                new IntentFilter("/Question/SetUsefulVoteForQuestion"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver,
                new IntentFilter("/answer/SetUsefulVoteForAnswer"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver,
                new IntentFilter("/Question/SetEmphasisVoteForQuestion"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver,
                new IntentFilter("/Answer/SetEmphasisVoteForAnswer"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver,
                new IntentFilter("/Comment/RemoveComment"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver,
                new IntentFilter("/Answer/RemoveAnswer"));
        // REFRESH_PAGE is a static flag in QandAActivity; it is reset before the request, so one
        // raised flag triggers exactly one reload.
        if (QandAActivity.REFRESH_PAGE == 1) {
            QandAActivity.REFRESH_PAGE = 0;
            // qId stays null if result has no "questionId".
            String qId = null;
            try {
                qId = result.getString("questionId");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // LinkedHashMap keeps insertion order, and the keys carry their own "?" and "&", so
            // the "?" entry has to be put first.
            LinkedHashMap<String, String> paramsMap = new LinkedHashMap<>();
            paramsMap.put("?questionId", qId);
            // When no user or user id exists, the account id entry is null.
            paramsMap.put("&accountId", User.getInstance() != null && User.getInstance().getUserID() != null ? User.getInstance().getUserID() : null);
            // The language code follows Misaren.isAR: "ar-SY" when true, otherwise "en-US".
            paramsMap.put("&languageCode", Misaren.isAR ? "ar-SY" : "en-US");
            // Its reply action is not among the six this receiver listens for.
            AsyncCallWebService task = new AsyncCallWebService(getActivity(), WebServiceHandler.SERVER_DOMAIN_Q, "/Question/GetQuestionInformation", "GET", paramsMap, QandAActivity.data_loading);
            task.execute();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registrations in onResume, so replies broadcast while the fragment is
        // paused are not applied.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_question_informations, container, false);
        // recyclerView has to be assigned before updateCards below, which calls setAdapter on it.
        recyclerView = view.findViewById(R.id.my_recycler_view_question_information_activity);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setNestedScrollingEnabled(false);
        // Hides the activity's shared loading indicator, bottom navigation and floating button
        // while this screen is shown.
        QandAActivity.data_loading.setVisibility(View.GONE);
        QandAActivity.bottomNavigationView.setVisibility(View.GONE);
        QandAActivity.fab.setVisibility(View.GONE);
        try {
            // Builds the answers list first; a missing "answers" key is only logged and leaves the
            // list without an adapter.
            updateCards(result.getJSONArray("answers"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        action_btn_fav = view.findViewById(R.id.action_btn_fav);
        action_btn_follow = view.findViewById(R.id.action_btn_follow);
        user_name = view.findViewById(R.id.user_name);
        main_major = view.findViewById(R.id.main_major);
        sub_major = view.findViewById(R.id.sub_major);
        question_title = view.findViewById(R.id.question_title);
        question_details = view.findViewById(R.id.question_detail);
        date = view.findViewById(R.id.date);
        useful = view.findViewById(R.id.useful);
        views = view.findViewById(R.id.views_num);
        attachments = view.findViewById(R.id.attach_num);
        emphasis = view.findViewById(R.id.like_num);
        comments = view.findViewById(R.id.comments_num);
        tag = view.findViewById(R.id.tag);
        stars = view.findViewById(R.id.stars_num);
        userPhoto = view.findViewById(R.id.userPhoto);
        answer_cardview = view.findViewById(R.id.answer_cardview);
        useful_cardview = view.findViewById(R.id.useful_cardview);
        like_container = view.findViewById(R.id.like_container);
        attach_container = view.findViewById(R.id.attach_container);
        like_image = view.findViewById(R.id.like);
        edit_cardview = view.findViewById(R.id.edit_cardview);
        tag_cardview = view.findViewById(R.id.tag_cardview);
        try {
            // Overwrites the static questionId with this question's id; a missing key leaves the
            // previous value.
            questionId = result.getString("questionId");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Asks for account information by item, passing the question id and ITEM_TYPE_QUESTION
        // rather than any person id.
        final View.OnClickListener userClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LinkedHashMap<String, String> paramsMap = new LinkedHashMap<>();
                paramsMap.put("?itemId", questionId);
                paramsMap.put("&itemType", WebServiceHandler.ITEM_TYPE_QUESTION);
                paramsMap.put("&accountId", User.getInstance() != null && User.getInstance().getUserID() != null ? User.getInstance().getUserID() : null);
                paramsMap.put("&languageCode", Misaren.isAR ? "ar-SY" : "en-US");
                AsyncCallWebService task = new AsyncCallWebService(getActivity(), WebServiceHandler.SERVER_DOMAIN_Q, "/Question/GetAccountInformation", "GET", paramsMap, QandAActivity.data_loading);
                task.execute();
            }
        };
        // Stores the category name in LatestQuestionsFragment.nameForTopTag, then asks
        // QandAActivity.initQuery for questions in this categoryId in "tagClicked" mode, with the
        // loading indicator shown first.
        View.OnClickListener categoryClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                QandAActivity.data_loading.setVisibility(View.VISIBLE);
                JSONObject query = new JSONObject();
                try {
                    LatestQuestionsFragment.nameForTopTag = result.getString("category");
                    query.put("categoryId", result.getString("categoryId"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                QandAActivity.initQuery(query, getActivity(), "tagClicked");
            }
        };
        // Same as the category listener, but filters by subCategoryId and stores the subcategory
        // name.
        View.OnClickListener subCategoryClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                QandAActivity.data_loading.setVisibility(View.VISIBLE);
                JSONObject query = new JSONObject();
                try {
                    LatestQuestionsFragment.nameForTopTag = result.getString("subCategory");
                    query.put("subCategoryId", result.getString("subCategoryId"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                QandAActivity.initQuery(query, getActivity(), "tagClicked");
            }
        };
        main_major.setOnClickListener(categoryClickListener);
        sub_major.setOnClickListener(subCategoryClickListener);
        user_name.setOnClickListener(userClickListener);
        userPhoto.setOnClickListener(userClickListener);
        // One try covers the whole header: the first missing or wrongly typed key throws and skips
        // every later step, including the listeners set further down.
        try {
            String photo = result.getString("photoUrl");
            // The photo URL is the server prefix joined to photoUrl with no separator added,
            // unlike attachment URLs, which get a "/".
            Picasso.with(getActivity()).load(WebServiceHandler.SERVER_DOMAIN_ONLY_Q + photo).placeholder(R.drawable.profile_placeholder).into(userPhoto);
            user_name.setText(result.getString("firstName") + " " + result.getString("lastName"));
            main_major.setText(result.getString("category"));
            sub_major.setText(result.getString("subCategory"));
            // A timestamp shaped "YYYY-MM-DDThh:mm:ss" becomes "YYYY-MM-DD, hh:mm:ss" and is cut
            // to 17 characters, "YYYY-MM-DD, hh:mm"; a shorter value throws
            // StringIndexOutOfBoundsException, which this catch does not handle.
            date.setText(result.getString("creationDate").replace("T", ", ").substring(0, 17));
            question_title.setText(result.getString("questionTitle"));
            // The body is HTML and is rendered through KnifeText.fromHtml.
            question_details.fromHtml(result.getString("questionBody"));
            questionUsefulCount = result.getInt("usefulCount");
            useful.setText(getString(R.string.useful) + " " +questionUsefulCount);
            views.setText(result.getInt("viewsCount") + "");
            // The attachment label shows the size of the files array.
            attachments.setText(result.getJSONArray("files").length() + "");
            questionEmphasisCount = result.getInt("emphasisCount");

            emphasis.setText(questionEmphasisCount + "");
            // The comments label uses the server's answersCount, not the length of the answers
            // array.
            comments.setText(result.getInt("answersCount") + "");
            stars.setText("0");
            // For anonymous questions the name is blanked, the favourite and follow buttons are
            // hidden and the placeholder photo replaces the loaded one.
            if (result.getBoolean("askAnonymously")) {
                user_name.setText(null);
                user_name.setOnClickListener(userClickListener);
                userPhoto.setOnClickListener(userClickListener);
                action_btn_fav.setVisibility(View.GONE);
                action_btn_follow.setVisibility(View.GONE);
                userPhoto.setImageResource(R.drawable.profile_placeholder);
            }
            // Green marks the user's own useful vote; the unmarked colour is translucent white.
            if (result.getBoolean("markedAsUseful")) {
                useful_cardview.setCardBackgroundColor(Color.parseColor("#11F53F"));
            } else {
                useful_cardview.setCardBackgroundColor(Color.parseColor("#55FFFFFF"));
            }
            if (result.getBoolean("markedAsEmphasis")) {
                like_image.setImageResource(R.drawable.like_g);
            } else {
                like_image.setImageResource(R.drawable.like);
            }
            // With no logged-in user the id is null, equals returns false and the edit card stays
            // hidden.
            String questionOwnerPersonId = result.getString("personId");
            String currentUserLoggedInPersonId = User.getInstance() != null && User.getInstance().getUserID() != null ? User.getInstance().getUserID() : null;
            // The question can be edited only by its owner and only while it has no answers.
            if (result.getJSONArray("answers").length() == 0 && questionOwnerPersonId.equals(currentUserLoggedInPersonId)) {
                edit_cardview.setVisibility(View.VISIBLE);
            } else {
                edit_cardview.setVisibility(View.GONE);
            }
            edit_cardview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.edit);
                    // The positive button edits the title: the title goes through the static
                    // KnifeActivity.toHtml and the body as an extra, with "edit what" set to "t".
                    builder.setPositiveButton(R.string.edit_t, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(getActivity(), KnifeActivity.class);
                            intent.putExtra("from edit question button", true);
                            try {
                                intent.putExtra("questionBody", result.getString("questionBody"));
                                intent.putExtra("edit what", "t");
                                KnifeActivity.toHtml = result.getString("questionTitle");
                                intent.putExtra("questionId", questionId);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            getActivity().startActivity(intent);
                        }
                    });
                    // The negative button edits the details: the body goes through
                    // KnifeActivity.toHtml and the title as an extra, with "edit what" set to "d".
                    builder.setNegativeButton(R.string.edit_d, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(getActivity(), KnifeActivity.class);
                            intent.putExtra("from edit question button", true);
                            try {
                                intent.putExtra("questionTitle", result.getString("questionTitle"));
                                intent.putExtra("edit what", "d");
                                KnifeActivity.toHtml = result.getString("questionBody");
                                intent.putExtra("questionId", questionId);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            getActivity().startActivity(intent);
                        }
                    });
                    builder.show();
                }
            });
            answer_cardview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A user type of -2 gets a sign-in prompt; this line calls User.getInstance()
                    // before the null check on the next condition.
                    if (User.getInstance().getUserType() == -2) {
                        Snackbar.make(v, R.string.please_sign, Snackbar.LENGTH_SHORT).show();
                        return;
                    }
                    // Answering also needs a user id and a type other than -1; otherwise a
                    // not-allowed message is shown.
                    if (!(User.getInstance() != null && User.getInstance().getUserID() != null && User.getInstance().getUserType() != -2 && User.getInstance().getUserType() != -1)) {
                        Snackbar.make(answer_cardview, R.string.not_allowed, Snackbar.LENGTH_SHORT).show();
                        return;
                    }
                    Intent intent = new Intent(getActivity(), KnifeActivity.class);
                    intent.putExtra("from answer button", true);
                    Log.e("Q_ID", questionId);
                    intent.putExtra("questionId", questionId);
                    getActivity().startActivity(intent);
                }
            });
            useful_cardview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (User.getInstance().getUserType() == -2) {
                        Snackbar.make(v, R.string.please_sign, Snackbar.LENGTH_SHORT).show();
                        return;
                    }
                    QandAActivity.data_loading.setVisibility(View.VISIBLE);
                    LinkedHashMap<String, String> paramsMap = new LinkedHashMap<>();
                    paramsMap.put("?questionId", questionId);
                    paramsMap.put("&accountId", User.getInstance() != null && User.getInstance().getUserID() != null ? User.getInstance().getUserID() : null);
                    try {
                        // voteStatus asks for the opposite of the current mark, so a marked
                        // question sends "false" and an unmarked one "true"; the receiver then
                        // flips the local state.
                        paramsMap.put("&voteStatus", result.getBoolean("markedAsUseful") ? "false" : "true");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    AsyncCallWebService task = new AsyncCallWebService(getActivity(), WebServiceHandler.SERVER_DOMAIN_Q, "/Question/SetUsefulVoteForQuestion", "PUT", paramsMap, QandAActivity.data_loading);
                    task.execute();
                }
            });
            like_container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    User currentUser = User.getInstance();
                    // Emphasis needs a user whose type is neither -1 nor -2.
                    if (!(currentUser != null && currentUser.getUserType() != -1 && currentUser.getUserType() != -2)) {
                        Snackbar.make(like_container, R.string.you_cant_emphasis, Snackbar.LENGTH_SHORT).show();
                        return;
                    }
                    QandAActivity.data_loading.setVisibility(View.VISIBLE);
                    Log.e("Q_ID", questionId);
                    LinkedHashMap<String, String> paramsMap = new LinkedHashMap<>();
                    paramsMap.put("?questionId", questionId);
                    paramsMap.put("&accountId", User.getInstance() != null && User.getInstance().getUserID() != null ? User.getInstance().getUserID() : null);
                    try {
                        // Like the useful vote, the status sent is the inverse of the current
                        // emphasis mark.
                        paramsMap.put("&voteStatus", result.getBoolean("markedAsEmphasis") ? "false" : "true");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    AsyncCallWebService task = new AsyncCallWebService(getActivity(), WebServiceHandler.SERVER_DOMAIN_Q, "/Question/SetEmphasisVoteForQuestion", "PUT", paramsMap, QandAActivity.data_loading);
                    task.execute();
                }
            });
            attach_container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        JSONArray files = result.getJSONArray("files");
                        // Tapping the attachment count does nothing when the question has no
                        // files.
                        if (files.length() > 0) {
                            showAttachmentsBottomList(files, false);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            final JSONArray tagsJarray = result.getJSONArray("tags");
            // With no tags the tag card is hidden and gets no click listener.
            if (tagsJarray.length() == 0) {
                tag_cardview.setVisibility(View.GONE);
            } else {
                for (int i = 0; i < tagsJarray.length(); i++) {
                    String nameToAdd;
                    // Each tag becomes "#name", separated by three spaces with none after the
                    // last; tags a and b give "#a   #b".
                    if (i == tagsJarray.length() - 1)
                        nameToAdd = "#" + tagsJarray.getJSONObject(i).getString("name");
                    else
                        nameToAdd = "#" + tagsJarray.getJSONObject(i).getString("name") + "   ";
                    // Appends to the label's current text, so whatever the layout already put
                    // there stays in front.
                    tag.setText(tag.getText().toString() + nameToAdd);
                }
                // Tapping the tags opens the same bottom sheet in tag mode, one entry per tag.
                tag_cardview.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            showAttachmentsBottomList(tagsJarray, true);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A view is added for the question each time onCreateView runs, after the header setup.
        LinkedHashMap<String, String> paramsMap = new LinkedHashMap<>();
        paramsMap.put("?questionId", questionId);
        paramsMap.put("&accountId", User.getInstance() != null && User.getInstance().getUserID() != null ? User.getInstance().getUserID() : null);
        // This five-argument constructor is called without the loading indicator.
        AsyncCallWebService task = new AsyncCallWebService(getActivity(), WebServiceHandler.SERVER_DOMAIN_Q, "/Question/AddViewToQuestion", "PUT", paramsMap);
        task.execute();

        return view;
    }

    /**
     * Lists files or tags as tappable rows in a bottom sheet; isTagClicked selects which keys are
     * read and what a tap does.
     */
    public void showAttachmentsBottomList(final JSONArray jsonFilesArray, final boolean isTagClicked) throws JSONException {
        final BottomSheetDialog mBottomSheetDialog = new BottomSheetDialog(getActivity());
        View sheetView = getActivity().getLayoutInflater().inflate(R.layout.botomsheetdialog_spinner_type, null);
        mBottomSheetDialog.setContentView(sheetView);
        LinearLayout container = sheetView.findViewById(R.id.bd_container);
        // One LayoutParams object with fixed margins is shared by every row added below.
        LinearLayout.LayoutParams btnsLp = new LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, android.widget.LinearLayout.LayoutParams.MATCH_PARENT);
        btnsLp.gravity = Gravity.CENTER;
        btnsLp.setMargins(20, 25, 20, 25);
        for (int i = 0; i < jsonFilesArray.length(); i++) {
            String fileNameOnly = null;
            String fileNameUrl = null;
            String tagNameToShow = null;
            String tagNameId = null;
            // Tags use "name" and "id"; files use "fileName" and a URL built from the server
            // prefix, a "/" and "fileUrl"; optString turns missing keys into empty strings.
            if (isTagClicked) {
                tagNameToShow = jsonFilesArray.getJSONObject(i).optString("name");
                tagNameId = jsonFilesArray.getJSONObject(i).optString("id");
            } else {
                fileNameOnly = jsonFilesArray.getJSONObject(i).optString("fileName");
                fileNameUrl = WebServiceHandler.SERVER_DOMAIN_ONLY_Q + "/" + jsonFilesArray.getJSONObject(i).optString("fileUrl");
            }
            TextView btnTag = new TextView(getActivity());
            btnTag.setTag(i);
            // The locals above are reassigned, so they are not effectively final; these copies let
            // the anonymous listener capture them.
            String finalFileNameUrl = fileNameUrl;
            String finalTagNameToShow = tagNameToShow;
            String finalTagNameId = tagNameId;
            btnTag.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A tag tap stores the name for LatestQuestionsFragment, sends a one-element
                    // "tagsId" array to initQuery and closes the sheet first.
                    if (isTagClicked) {
                        QandAActivity.data_loading.setVisibility(View.VISIBLE);
                        JSONObject query = new JSONObject();
                        try {
                            LatestQuestionsFragment.nameForTopTag = finalTagNameToShow;
                            JSONArray jsonArray = new JSONArray();
                            jsonArray.put(finalTagNameId);
                            query.put("tagsId", jsonArray);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        mBottomSheetDialog.dismiss();
                        QandAActivity.initQuery(query, getActivity(), "tagClicked");
                    } else {
                        // A file tap hands the URL to any app that handles ACTION_VIEW.
                        Uri uriUrl = Uri.parse(finalFileNameUrl);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uriUrl);
                        startActivity(intent);
                    }
                }
            });
            if (isTagClicked)
                btnTag.setText(tagNameToShow);
            else
                btnTag.setText(fileNameOnly);
            btnTag.setTextSize(20);
            btnTag.setBackgroundResource(R.drawable.rectangle);
            btnTag.setPadding(20, 25, 20, 25);
            btnTag.setGravity(Gravity.CENTER);
            container.addView(btnTag, btnsLp);
        }

        mBottomSheetDialog.show();
    }

    /**
     * Rebuilds the answers list from dataSet; a null dataSet clears the adapter and empties the
     * list.
     */
    public void updateCards(JSONArray dataSet) {
        if (dataSet == null) {
            adapter = null;
        } else {
            adapter = new CustomAdapter(dataSet, getActivity(), QandAActivity.data_loading);
        }
        // The shared loading indicator is hidden on every call, so any finished load ends with it
        // off.
        QandAActivity.data_loading.setVisibility(View.GONE);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnFragmentInteractionListener; otherwise attaching
        // fails with a RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            CONTX = context;
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Only the listener is released; CONTX keeps the context.
        mListener = null;
    }

    /**
     * Callback type that the host activity has to implement, checked in onAttach.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Binds one card per answer from the shared answers array and turns card taps into web
     * requests, QandAActivity queries or KnifeActivity screens.
     */
    static class CustomAdapter extends RecyclerView.Adapter<CustomAdapter.MyViewHolder> {
        public static final String ACCOUNT_PREFS_NAME = "HNT";
        AVLoadingIndicatorView data_loading;
        int loadingCounter = 0;
        private JSONArray dataSet;
        Context context;
        FragmentActivity fragmentActivity;

        private int lastPosition = -1;
        private JSONArray favNames;

        /**
         * Holds the views of one answer card, looked up once when the card is created.
         */
        static class MyViewHolder extends RecyclerView.ViewHolder {
            String id;
            TextView user_name, click_to_show_comm, main_major, sub_major, question_title, date, useful, attachments, emphasis;
            KnifeText question_details;
            CircularImageView userPhoto;
            FrameLayout action_btn_follow, action_btn_fav;
            LinearLayout comments_layer_container;
            ImageView like_image, delete_answer;
            CardView replay_cardview, useful_cardview, edit_cardview;
            private final LinearLayout like_container;
            public LinearLayout attach_container_f;

            MyViewHolder(View view, Context context) {
                super(view);
                action_btn_fav = view.findViewById(R.id.action_btn_fav_f);
                action_btn_follow = view.findViewById(R.id.action_btn_follow_f);
                user_name = view.findViewById(R.id.user_name_f);
                click_to_show_comm = view.findViewById(R.id.click_to_show_comm);
                main_major = view.findViewById(R.id.main_major_f);
                sub_major = view.findViewById(R.id.sub_major_f);
                question_title = view.findViewById(R.id.question_title_f);
                question_details = view.findViewById(R.id.question_detail_f);
                date = view.findViewById(R.id.date_f);
                useful = view.findViewById(R.id.useful_f);
                attachments = view.findViewById(R.id.attach_num_f);
                emphasis = view.findViewById(R.id.like_num_f);
                userPhoto = view.findViewById(R.id.userPhoto_f);
                like_image = view.findViewById(R.id.like_f);
                delete_answer = view.findViewById(R.id.delete_answer);
                replay_cardview = view.findViewById(R.id.replay_cardview_f);
                useful_cardview = view.findViewById(R.id.useful_cardview_f);
                edit_cardview = view.findViewById(R.id.edit_cardview_f);
                like_container = view.findViewById(R.id.like_container_f);
                comments_layer_container = view.findViewById(R.id.comments_layer_container);
                attach_container_f = view.findViewById(R.id.attach_container_f);
            }
        }

        /**
         * The same FragmentActivity serves as context and as the activity for dialogs and starting
         * screens.
         */
        CustomAdapter(JSONArray dataSet, FragmentActivity context, AVLoadingIndicatorView data_loading) {
            this.data_loading = data_loading;
            this.dataSet = dataSet;
            this.context = context;
            this.fragmentActivity = context;
            try {
                // Favourite cards are read from the shared preferences as JSON, "[]" when absent;
                // a parse failure leaves favNames null.
                favNames = new JSONArray(Misaren.GlobalPrefs.getString("PrefJsonFavCards", "[]"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public CustomAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent,
                                                             int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.question_information_card_view_layout, parent, false);
            return new MyViewHolder(view, context);
        }

        @Override
        public void onViewDetachedFromWindow(CustomAdapter.MyViewHolder holder) {
            super.onViewDetachedFromWindow(holder);
            // Stops any running entry animation when a card leaves the screen, so a recycled card
            // starts from a clean state.
            holder.itemView.clearAnimation();
        }

        @Override
        public void onBindViewHolder(final CustomAdapter.MyViewHolder holder, final int listPosition) {
            TextView user_name = holder.user_name;
            TextView main_major = holder.main_major;
            TextView sub_major = holder.sub_major;
            TextView question_title = holder.question_title;
            KnifeText question_details = holder.question_details;
            TextView date = holder.date;
            TextView attachments = holder.attachments;
            TextView emphasis = holder.emphasis;
            TextView useful = holder.useful;
            TextView click_to_show_comm = holder.click_to_show_comm;
            CircularImageView userPhoto = holder.userPhoto;
            FrameLayout action_btn_fav = holder.action_btn_fav;
            FrameLayout action_btn_follow = holder.action_btn_follow;
            ImageView like_image = holder.like_image;
            ImageView delete_answer = holder.delete_answer;
            CardView replay_cardview = holder.replay_cardview;
            CardView useful_cardview = holder.useful_cardview;
            CardView edit_cardview = holder.edit_cardview;
            LinearLayout like_container = holder.like_container;
            LinearLayout comments_layer_container = holder.comments_layer_container;
            // Recycled cards may carry the comment bar of an earlier row, so it is hidden first
            // and shown again below only when this answer has comments.
            comments_layer_container.setVisibility(View.GONE);
            LinearLayout attach_container_f = holder.attach_container_f;
            try {
                // Reads by getAdapterPosition, while the content further down uses listPosition;
                // both are the same during a normal bind.
                String answerOwnerPersonId = dataSet.getJSONObject(holder.getAdapterPosition()).getString("personId");
                final String answerId = dataSet.getJSONObject(holder.getAdapterPosition()).getString("answerId");
                String currentUserLoggedInPersonId = User.getInstance() != null && User.getInstance().getUserID() != null ? User.getInstance().getUserID() : null;
                // Only the answer's owner sees the delete icon; with no logged-in user equals is
                // false and it stays hidden.
                if (answerOwnerPersonId.equals(currentUserLoggedInPersonId)) {
                    delete_answer.setVisibility(View.VISIBLE);
                } else {
                    delete_answer.setVisibility(View.GONE);
                }
                delete_answer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        LinkedHashMap<String, String> paramsMap = new LinkedHashMap<>();
                        paramsMap.put("?answerId", answerId);
                        paramsMap.put("&accountId", User.getInstance() != null && User.getInstance().getUserID() != null ? User.getInstance().getUserID() : null);
                        // Saves the row before the request so the receiver knows which answer to
                        // drop when the deletion succeeds.
                        savedListPos = holder.getAdapterPosition();
                        AsyncCallWebService task = new AsyncCallWebService(context, WebServiceHandler.SERVER_DOMAIN_Q, "/Answer/RemoveAnswer", "DELETE", paramsMap, data_loading);
                        task.execute();
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Each listener reads the position when tapped, so it follows the row even if it moved
            // after binding.
            final View.OnClickListener userClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Account information is asked for by answer id and ITEM_TYPE_ANSWER.
                        String answerId = dataSet.getJSONObject(holder.getAdapterPosition()).getString("answerId");
                        LinkedHashMap<String, String> paramsMap = new LinkedHashMap<>();
                        paramsMap.put("?itemId", answerId);
                        paramsMap.put("&itemType", WebServiceHandler.ITEM_TYPE_ANSWER);
                        paramsMap.put("&accountId", User.getInstance() != null && User.getInstance().getUserID() != null ? User.getInstance().getUserID() : null);
                        paramsMap.put("&languageCode", Misaren.isAR ? "ar-SY" : "en-US");
                        AsyncCallWebService task = new AsyncCallWebService(context, WebServiceHandler.SERVER_DOMAIN_Q, "/Question/GetAccountInformation", "GET", paramsMap, data_loading);
                        task.execute();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            };
            // Same tag query flow as the fragment's category listener, using this answer's
            // category fields.
            View.OnClickListener categoryClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    data_loading.setVisibility(View.VISIBLE);
                    JSONObject query = new JSONObject();
                    try {
                        LatestQuestionsFragment.nameForTopTag = dataSet.getJSONObject(holder.getAdapterPosition()).getString("category");
                        query.put("categoryId", dataSet.getJSONObject(holder.getAdapterPosition()).getString("categoryId"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    QandAActivity.initQuery(query, context, "tagClicked");
                }
            };
            // Same flow for the answer's subCategory and subCategoryId.
            View.OnClickListener subCategoryClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    data_loading.setVisibility(View.VISIBLE);
                    JSONObject query = new JSONObject();
                    try {
                        LatestQuestionsFragment.nameForTopTag = dataSet.getJSONObject(holder.getAdapterPosition()).getString("subCategory");
                        query.put("subCategoryId", dataSet.getJSONObject(holder.getAdapterPosition()).getString("subCategoryId"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    QandAActivity.initQuery(query, context, "tagClicked");
                }
            };
            user_name.setOnClickListener(userClickListener);
            userPhoto.setOnClickListener(userClickListener);
            main_major.setOnClickListener(categoryClickListener);
            sub_major.setOnClickListener(subCategoryClickListener);
            replay_cardview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Replying is refused only for user type -2; other users go straight to
                    // KnifeActivity with the answer id.
                    if (User.getInstance().getUserType() == -2) {
                        Snackbar.make(v, R.string.please_sign, Snackbar.LENGTH_SHORT).show();
                        return;
                    }
                    Intent intent = new Intent(context, KnifeActivity.class);
                    intent.putExtra("from reply button", true);
                    String answerId;
                    try {
                        answerId = dataSet.getJSONObject(holder.getAdapterPosition()).getString("answerId");
                        Log.e("answerId", answerId);
                        intent.putExtra("answerId", answerId);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    context.startActivity(intent);
                }
            });
            edit_cardview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, KnifeActivity.class);
                    intent.putExtra("from edit answer button", true);
                    String answerId;
                    try {
                        // The body reaches KnifeActivity through its static toHtml field, while
                        // the answer id goes as an extra.
                        KnifeActivity.toHtml = dataSet.getJSONObject(holder.getAdapterPosition()).getString("answerBody");
                        answerId = dataSet.getJSONObject(holder.getAdapterPosition()).getString("answerId");
                        Log.e("answerId", answerId);
                        intent.putExtra("answerId", answerId);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    context.startActivity(intent);
                }
            });
            useful_cardview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (User.getInstance().getUserType() == -2) {
                        Snackbar.make(v, R.string.please_sign, Snackbar.LENGTH_SHORT).show();
                        return;
                    }
                    data_loading.setVisibility(View.VISIBLE);
                    String answerId = null;
                    try {
                        // savedListPos must be set before the request, as the receiver relies on
                        // it to find this answer.
                        savedListPos = holder.getAdapterPosition();
                        answerId = dataSet.getJSONObject(holder.getAdapterPosition()).getString("answerId");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Log.e("answerId", answerId);
                    LinkedHashMap<String, String> paramsMap = new LinkedHashMap<>();
                    paramsMap.put("?answerId", answerId);
                    paramsMap.put("&accountId", User.getInstance() != null && User.getInstance().getUserID() != null ? User.getInstance().getUserID() : null);
                    try {
                        // Sends the inverse of the current useful mark, so the server is asked to
                        // retract or to add the vote.
                        if (dataSet.getJSONObject(holder.getAdapterPosition()).getBoolean("markedAsUseful")) {
                            paramsMap.put("&voteStatus", "false");
                        } else {
                            paramsMap.put("&voteStatus", "true");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    AsyncCallWebService task = new AsyncCallWebService(context, WebServiceHandler.SERVER_DOMAIN_Q, "/answer/SetUsefulVoteForAnswer", "PUT", paramsMap, data_loading);
                    task.execute();
                }
            });
            like_container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    User currentUser = User.getInstance();
                    // Emphasis requires a user whose type is neither -1 nor -2, matching the
                    // question's emphasis check.
                    if (!(currentUser != null && currentUser.getUserType() != -1 && currentUser.getUserType() != -2)) {
                        Snackbar.make(like_container, R.string.you_cant_emphasis, Snackbar.LENGTH_SHORT).show();
                        return;
                    }
                    data_loading.setVisibility(View.VISIBLE);
                    String answerId = null;
                    try {
                        // Saves the row for the receiver, as with the useful vote.
                        savedListPos = holder.getAdapterPosition();
                        answerId = dataSet.getJSONObject(holder.getAdapterPosition()).getString("answerId");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Log.e("answerId", answerId);
                    LinkedHashMap<String, String> paramsMap = new LinkedHashMap<>();
                    paramsMap.put("?answerId", answerId);
                    paramsMap.put("&accountId", User.getInstance() != null && User.getInstance().getUserID() != null ? User.getInstance().getUserID() : null);
                    try {
                        if (dataSet.getJSONObject(holder.getAdapterPosition()).getBoolean("markedAsEmphasis")) {
                            paramsMap.put("&voteStatus", "false");
                        } else {
                            paramsMap.put("&voteStatus", "true");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    AsyncCallWebService task = new AsyncCallWebService(context, WebServiceHandler.SERVER_DOMAIN_Q, "/Answer/SetEmphasisVoteForAnswer", "PUT", paramsMap, data_loading);
                    task.execute();
                }
            });
            attach_container_f.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    JSONArray files;
                    try {
                        files = dataSet.getJSONObject(holder.getAdapterPosition()).getJSONArray("files");
                        // An answer without files ignores the tap.
                        if (files.length() > 0) {
                            showAttachmentsBottomList(files, null);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            Question.getInstance();
            try {
                // The photo URL joins the server prefix and photoUrl directly, as for the
                // question's author.
                String photoOfAnswerFromWebService = WebServiceHandler.SERVER_DOMAIN_ONLY_Q + dataSet.getJSONObject(listPosition).getString("photoUrl");
                Picasso.with(context).load(photoOfAnswerFromWebService).placeholder(R.drawable.profile_placeholder).into(userPhoto);
                user_name.setText(dataSet.getJSONObject(listPosition).getString("firstName") + " " + dataSet.getJSONObject(listPosition).getString("lastName"));
                main_major.setText(dataSet.getJSONObject(listPosition).getString("specification"));
                sub_major.setText(dataSet.getJSONObject(listPosition).getString("subSpecification"));
                // Same 17-character cut as the header date, leaving "YYYY-MM-DD, hh:mm".
                date.setText(dataSet.getJSONObject(listPosition).getString("creationDate").replace("T", ", ").substring(0, 17));
                question_details.fromHtml(dataSet.getJSONObject(listPosition).getString("answerBody"));
                useful.setText(context.getString(R.string.useful) + " " + dataSet.getJSONObject(listPosition).getInt("usefulCount"));
                attachments.setText(dataSet.getJSONObject(listPosition).getJSONArray("files").length() + "");
                emphasis.setText(dataSet.getJSONObject(listPosition).getInt("emphasisCount") + "");
                JSONArray commentsJsonArray = dataSet.getJSONObject(holder.getAdapterPosition()).getJSONArray("comments");
                if (commentsJsonArray.length() > 0) {
                    comments_layer_container.setVisibility(View.VISIBLE);
                    // The label uses the singular string for one comment and the plural for more;
                    // three comments give the "click here to show" text, then "3" and the plural
                    // word.
                    click_to_show_comm.setText(context.getString(R.string.click_here_to_show) + " " + commentsJsonArray.length() + " " + (commentsJsonArray.length() > 1 ? context.getString(R.string.comments) : context.getString(R.string.comment)));
                    comments_layer_container.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                String res = dataSet.getJSONObject(holder.getAdapterPosition()).toString();
                                Log.e("res", res);
                                // Opens screen 3 through QandAActivity.changeFragment with the
                                // full answer JSON, comments included, as a string.
                                QandAActivity.changeFragment((AppCompatActivity) fragmentActivity, 3, res, null);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
                // Editing an answer is allowed only to its owner and only while it has no
                // comments.
                if (commentsJsonArray.length() == 0 && dataSet.getJSONObject(listPosition).getString("personId").equals(User.getInstance() != null && User.getInstance().getUserID() != null ? User.getInstance().getUserID() : null)) {
                    edit_cardview.setVisibility(View.VISIBLE);
                } else {
                    edit_cardview.setVisibility(View.GONE);
                }
                // Unmarked answers get a black useful card, unlike the translucent white of the
                // question header.
                if (dataSet.getJSONObject(listPosition).getBoolean("markedAsUseful")) {
                    useful_cardview.setCardBackgroundColor(Color.parseColor("#11F53F"));
                } else {
                    useful_cardview.setCardBackgroundColor(Color.BLACK);
                }
                if (dataSet.getJSONObject(listPosition).getBoolean("markedAsEmphasis")) {
                    like_image.setImageResource(R.drawable.like_g);
                } else {
                    like_image.setImageResource(R.drawable.like_b);
                }
                if (favNames != null) {
                    favNames.toString().contains(user_name.getText().toString());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The entry animation runs only for positions above 999, so earlier rows appear
            // without it.
            if (holder.getAdapterPosition() > 999) {
                Log.e("on bind pos", holder.getAdapterPosition() + "");
                holder.itemView.setTranslationY(MainActivity.height);
                holder.itemView.setPivotX(MainActivity.width / 2);
                holder.itemView.setPivotY(MainActivity.height / 2);
                holder.itemView.setAlpha(0f);
                // Even positions start off to the left rotated 50 degrees, odd ones off to the
                // right rotated -50 degrees, both one screen height below and fully transparent.
                if (holder.getAdapterPosition() % 2 == 0) {
                    holder.itemView.setTranslationX(-MainActivity.width / 1.2f);
                    holder.itemView.setRotation(50f);
                } else {
                    holder.itemView.setTranslationX(MainActivity.width / 1.2f);
                    holder.itemView.setRotation(-50f);
                }
                // Each card then moves and turns back into place while fading in over 500 ms with
                // a decelerating curve.
                holder.itemView.animate()
                        .rotation(0f)
                        .translationX(0f)
                        .translationY(0f)
                        .setDuration(500)
                        .alpha(1f)
                        .setInterpolator(new DecelerateInterpolator())
                        .setStartDelay(10)
                        .start();
            }
        }

        /**
         * Adapter version of the fragment's bottom sheet that lists only files, one tappable row
         * per entry of jsonFilesArray.
         */
        public void showAttachmentsBottomList(final JSONArray jsonFilesArray, @Nullable final Bundle savedInstanceState) throws JSONException {
            final BottomSheetDialog mBottomSheetDialog = new BottomSheetDialog(fragmentActivity);
            View sheetView = fragmentActivity.getLayoutInflater().inflate(R.layout.botomsheetdialog_spinner_type, null);
            mBottomSheetDialog.setContentView(sheetView);
            LinearLayout container = sheetView.findViewById(R.id.bd_container);
            LinearLayout.LayoutParams btnsLp = new LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, android.widget.LinearLayout.LayoutParams.MATCH_PARENT);
            btnsLp.gravity = Gravity.CENTER;
            btnsLp.setMargins(20, 25, 20, 25);
            for (int i = 0; i < jsonFilesArray.length(); i++) {
                String fileNameOnly = null;
                String fileNameUrl = null;
                fileNameOnly = jsonFilesArray.getJSONObject(i).optString("fileName");
                // Each URL is the server prefix, a "/" and the file's "fileUrl"; a missing key
                // leaves only the prefix and the slash.
                fileNameUrl = WebServiceHandler.SERVER_DOMAIN_ONLY_Q + "/" + jsonFilesArray.getJSONObject(i).optString("fileUrl");

                TextView btnTag = new TextView(context);
                btnTag.setTag(i);
                btnTag.setText(fileNameOnly);
                btnTag.setTextSize(20);
                btnTag.setBackgroundResource(R.drawable.rectangle);
                btnTag.setPadding(20, 25, 20, 25);
                btnTag.setGravity(Gravity.CENTER);
                // fileNameUrl is reassigned above, so this final copy is what the anonymous
                // listener captures.
                String finalFileNameUrl = fileNameUrl;
                btnTag.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Uri uriUrl = Uri.parse(finalFileNameUrl);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uriUrl);
                        fragmentActivity.startActivity(intent);
                    }
                });
                container.addView(btnTag, btnsLp);
            }

            mBottomSheetDialog.show();
        }

        @Override
        public int getItemCount() {
            // updateCards builds an adapter only for a non-null array, so dataSet is set whenever
            // this runs.
            return dataSet.length();
        }

    }
}
