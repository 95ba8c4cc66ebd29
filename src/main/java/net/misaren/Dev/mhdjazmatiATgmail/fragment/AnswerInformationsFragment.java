/*
 * Shows one answer, passed in as JSON text in the fragment arguments, with its author, categories,
 * body, vote counts, attachments and a list of comments, and lets the signed-in user vote, reply,
 * edit or delete. Each click sends a request through AsyncCallWebService with the current user's
 * account id. Results come back as local broadcasts whose action is the request path, and the
 * receiver registered in onResume applies them to the cached result object and to the views. The
 * vote flags in result are kept in step with the views, so each vote click reads result to choose
 * the opposite vote status. The nested adapter binds comment rows and records, in a static index,
 * which comment a delete was sent for, so the receiver can drop that row once the server agrees.
 */
package net.misaren.Dev.mhdjazmatiATgmail.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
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
import android.support.v7.widget.AppCompatTextView;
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

import uk.co.chrisjenx.calligraphy.CalligraphyUtils;

/**
 * Needs a host that implements OnFragmentInteractionListener, and it reads and writes static
 * members of QandAActivity, KnifeActivity and LatestQuestionsFragment, so it only works inside
 * that activity flow.
 */
public class AnswerInformationsFragment extends Fragment {

    static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static int savedListPos;
    /**
     * Static, so every instance shares it; onCreateView overwrites it with the answer author's id
     * each time a view is built.
     */
    static String personId;
    /**
     * Static and shared; set in onCreateView, then read by the click handlers and by the refresh
     * request in onResume, which can run after another instance has replaced it.
     */
    static String answerId;
    /**
     * Written by the adapter's delete click just before the remove request is sent, and read by
     * the receiver when the success broadcast arrives, so the two must pair up one to one.
     */
    static int commentsArrayIndex;
    private String mParam1;
    private String mParam2;
    private OnFragmentInteractionListener mListener;
    private JSONArray data;
    /**
     * The parsed answer; it holds the markedAsUseful and markedAsEmphasis flags, which the
     * receiver flips so that the next click sends the opposite vote status.
     */
    private JSONObject result;
    private TextView user_name;
    private TextView main_major;
    private TextView sub_major;
    private TextView question_title;
    private KnifeText question_details;
    private TextView date;
    private TextView attachments;
    private TextView comments;
    private TextView views;
    private TextView tag;
    private TextView emphasis;
    private TextView useful;
    private CircularImageView userPhoto;
    private TextView stars;
    private CardView edit_cardview, tag_cardview, useful_cardview, answer_cardview, replay_cardview;
    private ImageView delete_answer;
    private FrameLayout action_btn_fav, action_btn_follow;
    /**
     * Live counts shown on screen, seeded from usefulCount and emphasisCount; the receiver changes
     * these fields, while the counts stored inside result keep their first values.
     */
    private int answerEmphasisCount, answerUsefulCount;
    private ImageView like_image;
    private LinearLayout like_container;
    private Context CONTX;
    private RecyclerView recyclerView;
    private CustomAdapter adapter;
    private LinearLayout attach_container, attach_container_f, comments_layer_container;

    public AnswerInformationsFragment() {
        // Required empty public constructor
    }


    /**
     * param1 must be the JSON text of an answer, because onCreate parses it into result; param2 is
     * stored unparsed.
     */
    public static AnswerInformationsFragment newInstance(String param1, String param2) {
        AnswerInformationsFragment fragment = new AnswerInformationsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            try {
                // On a parse failure the stack trace is printed and result keeps its null value;
                // onCreateView reads result without checking for that.
                result = new JSONObject(mParam1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mParam2 = getArguments().getString(ARG_PARAM2);
        }

    }

    /**
     * Every action registered in onResume reaches this receiver; it branches on the action string,
     * and only the four branches below act, each on a response beginning with "true".
     */
    BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String receivedAction = intent.getAction();
            String res = intent.getStringExtra("result");
            Log.e("CHECKING RESPONSE", res);

            // The lowercase "/answer/" must match, character for character, the action registered
            // in onResume and the path sent by the useful click, or the broadcast would not be
            // handled.
            if (receivedAction.equals("/answer/SetUsefulVoteForAnswer")) {
                if (res.startsWith("true")) {
                    try {
                        // Toggle trace: flag false, count 4 gives flag true, the highlight colour
                        // and count 5; flag true, count 5 gives flag false, black and count 4. The
                        // label always shows the useful string, a space and the new count.
                        if (!result.getBoolean("markedAsUseful")) {
                            result.put("markedAsUseful", true);
                            useful_cardview.setCardBackgroundColor(Color.parseColor("#11F53F"));
                            answerUsefulCount += 1;
                        } else {
                            result.put("markedAsUseful", false);
                            answerUsefulCount -= 1;
                            useful_cardview.setCardBackgroundColor(Color.BLACK);
                            // Removing the useful vote also drops an emphasis vote, so an answer
                            // is never left emphasised without being marked useful.
                            if (result.getBoolean("markedAsEmphasis")){
                                result.put("markedAsEmphasis",false);
                                answerEmphasisCount -=1;
                                like_image.setImageResource(R.drawable.like_b);
                                emphasis.setText(answerEmphasisCount + "");
                            }
                        }
                        useful.setText(getString(R.string.useful) + " " + answerUsefulCount);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            if (receivedAction.equals("/Answer/SetEmphasisVoteForAnswer")) {
                if (res.startsWith("true")) {
                    try {
                        // Adding emphasis also adds the useful vote when it is missing, the mirror
                        // of the rule in the useful branch; with useful 2 and emphasis 0, both
                        // become 3 and 1.
                        if (!result.getBoolean("markedAsEmphasis")) {
                            result.put("markedAsEmphasis", true);
                            like_image.setImageResource(R.drawable.like_g);
                            answerEmphasisCount += 1;
                            if (!result.getBoolean("markedAsUseful")) {
                                result.put("markedAsUseful", true);
                                useful_cardview.setCardBackgroundColor(Color.parseColor("#11F53F"));
                                answerUsefulCount += 1;
                                useful.setText(getString(R.string.useful) + " " + answerUsefulCount);
                            }
                        } else {
                            // Removing emphasis leaves the useful vote and its count as they are.
                            result.put("markedAsEmphasis", false);
                            answerEmphasisCount -= 1;
                            like_image.setImageResource(R.drawable.like_b);
                        }
                        emphasis.setText(answerEmphasisCount + "");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            if (receivedAction.equals("/Comment/RemoveComment")) {
                if (res.startsWith("true")) {
                    Snackbar.make(recyclerView, R.string.comm_deleteed, Snackbar.LENGTH_SHORT).show();
                    try {
                        // Drops the row at commentsArrayIndex from result and rebuilds the adapter
                        // from the shortened array, so later rows shift down one place and stored
                        // positions stay aligned with the array.
                        JSONArray comments = removeJsonObjectAtJsonArrayIndex(result.getJSONArray("comments"), commentsArrayIndex);
                        result.put("comments", comments);
                        updateCards(result.getJSONArray("comments"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {
                    Snackbar.make(recyclerView, R.string.cant_del_com, Snackbar.LENGTH_SHORT).show();

                }
            }
            if (receivedAction.equals("/Answer/RemoveAnswer")) {
                if (res.startsWith("true")) {
                    Snackbar.make(recyclerView, R.string.answer_deleted, Snackbar.LENGTH_SHORT).show();
                    // After a successful delete the fragment leaves through the activity's back
                    // handling, because the answer it shows no longer exists.
                    getActivity().onBackPressed();
                } else {
                    Snackbar.make(recyclerView, R.string.cant_del_com, Snackbar.LENGTH_SHORT).show();

                }
            }
        }
    };

    /**
     * Returns a new array with every element except the one at pos, leaving the input as it was;
     * [a, b, c] with pos 1 gives [a, c], and pos 3 or -1 throws IndexOutOfBoundsException before
     * any copying.
     */
    public static JSONArray removeJsonObjectAtJsonArrayIndex(JSONArray jarray, int pos) throws JSONException {

        if (pos < 0 || pos > jarray.length() - 1) {
            throw new IndexOutOfBoundsException();
        }
        JSONArray Njarray = new JSONArray();
        for (int i = 0; i < jarray.length(); i++) {
            if (i != pos)
                Njarray.put(jarray.get(i));
        }
        return Njarray;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each action gets its own registration, and all of them are removed by the single
        // unregister in onPause, so a pause and resume registers them once again. Broadcasts sent
        // while the fragment is paused are never seen.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("/Question/SetUsefulVoteForQuestion"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("/answer/SetUsefulVoteForAnswer"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("/Question/SetEmphasisVoteForQuestion"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("/Answer/SetEmphasisVoteForAnswer"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("/Comment/RemoveComment"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("/Answer/RemoveAnswer"));

        // A refresh flag set elsewhere on QandAActivity; it is reset before the request, so one
        // request yields one reload and later resumes do not reload again.
        if (QandAActivity.REFRESH_PAGE == 1) {
            // reload the answer information when a refresh was requested
            QandAActivity.REFRESH_PAGE = 0;

            // Keys already carry the "?" or "&" before each parameter name, and LinkedHashMap
            // keeps insertion order, so the "?" key stays first.
            LinkedHashMap<String, String> paramsMap = new LinkedHashMap<>();
            paramsMap.put("?questionId", QuestionInformationsFragment.questionId);
            paramsMap.put("&answerId", answerId);
            // With no user instance or no user id the account id value is null; the same
            // expression recurs in every request built here.
            paramsMap.put("&accountId", User.getInstance() != null && User.getInstance().getUserID() != null ? User.getInstance().getUserID() : null);
            // Misaren.isAR selects "ar-SY", otherwise "en-US"; the same choice picks the fonts in
            // initViews.
            paramsMap.put("&languageCode", Misaren.isAR ? "ar-SY" : "en-US");
            new AsyncCallWebService(getActivity(), WebServiceHandler.SERVER_DOMAIN_Q, "/answer/GetAnswerInformation", "GET", paramsMap, QandAActivity.data_loading).execute();


        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // One call removes the receiver from every filter it was registered with in onResume.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_answer_informations, container, false);
        recyclerView = v.findViewById(R.id.my_recycler_view_comments_information_activity);
        LinearLayoutManager linearlayoutmanager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearlayoutmanager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Turning off nested scrolling leaves scrolling to the enclosing layout, so the comment
        // list moves together with the answer card.
        recyclerView.setNestedScrollingEnabled(false);

        // Hides the host activity's bottom navigation, floating button and loading indicator while
        // the answer is shown.
        QandAActivity.bottomNavigationView.setVisibility(View.GONE);
        QandAActivity.fab.setVisibility(View.GONE);
        QandAActivity.data_loading.setVisibility(View.GONE);

        try {
            // Runs before initViews, which is fine because updateCards only needs recyclerView,
            // assigned above; it also hides the loading indicator again.
            updateCards(result.getJSONArray("comments"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        initViews(v);
        try {
            personId = result.getString("personId");
            answerId = result.getString("answerId");
            // Edit shows only when the answer has no comments and its author is the current user;
            // with two comments, or no signed-in user (a null id never equals personId), it stays
            // hidden.
            if (result.getJSONArray("comments").length() == 0 && personId.equals(User.getInstance() != null && User.getInstance().getUserID() != null ? User.getInstance().getUserID() : null))
                edit_cardview.setVisibility(View.VISIBLE);
            else
                edit_cardview.setVisibility(View.GONE);

            // Sets the initial useful colour and like icon from the server flags; the receiver
            // repaints them after each successful vote.
            if (result.getBoolean("markedAsUseful"))
                useful_cardview.setCardBackgroundColor(Color.parseColor("#11F53F"));
            else
                useful_cardview.setCardBackgroundColor(Color.BLACK);

            if (result.getBoolean("markedAsEmphasis"))
                like_image.setImageResource(R.drawable.like_g);
            else
                like_image.setImageResource(R.drawable.like_b);

            // Only the author sees the delete icon; the delete request's outcome arrives as
            // "/Answer/RemoveAnswer" in the receiver.
            if (personId.equals(User.getInstance() != null && User.getInstance().getUserID() != null ? User.getInstance().getUserID() : null))
                delete_answer.setVisibility(View.VISIBLE);
            else
                delete_answer.setVisibility(View.GONE);

            delete_answer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LinkedHashMap<String, String> paramsMap = new LinkedHashMap<>();
                    paramsMap.put("?answerId", answerId);
                    paramsMap.put("&accountId", User.getInstance() != null && User.getInstance().getUserID() != null ? User.getInstance().getUserID() : null);
                    new AsyncCallWebService(getActivity(), WebServiceHandler.SERVER_DOMAIN_Q, "/Answer/RemoveAnswer", "DELETE", paramsMap, QandAActivity.data_loading).execute();
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Shared by the name and the photo; asks for the author's account information, with the
        // answer id as item id and the answer item type.
        View.OnClickListener userInfoListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                LinkedHashMap<String, String> paramsMap = new LinkedHashMap<>();
                paramsMap.put("?itemId", answerId);
                paramsMap.put("&itemType", WebServiceHandler.ITEM_TYPE_ANSWER);
                paramsMap.put("&accountId", User.getInstance() != null && User.getInstance().getUserID() != null ? User.getInstance().getUserID() : null);
                paramsMap.put("&languageCode", Misaren.isAR ? "ar-SY" : "en-US");
                new AsyncCallWebService(getActivity(), WebServiceHandler.SERVER_DOMAIN_Q, "/Question/GetAccountInformation", "GET", paramsMap, QandAActivity.data_loading).execute();
            }
        };
        // Stores the category name in LatestQuestionsFragment.nameForTopTag before starting the
        // query, and the query object carries only categoryId; a JSON failure still starts the
        // query, with an empty object.
        View.OnClickListener categoryClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                QandAActivity.data_loading.setVisibility(View.VISIBLE);
                JSONObject tagObject = new JSONObject();
                try {
                    LatestQuestionsFragment.nameForTopTag = result.getString("category");
                    tagObject.put("categoryId", result.getString("categoryId"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                QandAActivity.initQuery(tagObject, getActivity(), "tagClicked");

            }
        };
        // Same flow as the category click, but with the subcategory name and only subCategoryId in
        // the query object.
        View.OnClickListener subCategoryClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                QandAActivity.data_loading.setVisibility(View.VISIBLE);
                JSONObject tagObject = new JSONObject();

                try {
                    LatestQuestionsFragment.nameForTopTag = result.getString("subCategory");
                    tagObject.put("subCategoryId", result.getString("subCategoryId"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                QandAActivity.initQuery(tagObject, getActivity(), "tagClicked");
            }
        };
        user_name.setOnClickListener(userInfoListener);
        userPhoto.setOnClickListener(userInfoListener);
        main_major.setOnClickListener(categoryClickListener);
        sub_major.setOnClickListener(subCategoryClickListener);
        // A user whose type is -2 gets the please_sign message; any other user opens KnifeActivity
        // with a boolean extra naming the source button and the answer id.
        replay_cardview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (User.getInstance().getUserType() == -2) {
                    Snackbar.make(view, R.string.please_sign, Snackbar.LENGTH_SHORT).show();

                } else {
                    Intent intent = new Intent(getActivity(), KnifeActivity.class);
                    intent.putExtra("from reply button", true);
                    Log.e("answerId", answerId);
                    intent.putExtra("answerId", answerId);
                    getActivity().startActivity(intent);
                }
            }
        });
        // The current body is handed over through the static KnifeActivity.toHtml rather than an
        // extra, so it must be set before startActivity.
        edit_cardview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), KnifeActivity.class);
                intent.putExtra("from edit answer button", true);
                try {
                    KnifeActivity.toHtml = result.getString("answerBody");
                    Log.e("answerId", answerId);
                    intent.putExtra("answerId", answerId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                startActivity(intent);
            }
        });
        // Sends the opposite of the current flag: marked useful sends voteStatus "false", unmarked
        // sends "true"; the view only changes when the receiver gets a "true" response.
        useful_cardview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (User.getInstance().getUserType() == -2) {
                    Snackbar.make(view, R.string.please_sign, Snackbar.LENGTH_SHORT).show();

                } else {
                    QandAActivity.data_loading.setVisibility(View.VISIBLE);
                    Log.e("answerId", answerId);

                    LinkedHashMap<String, String> paramsMap = new LinkedHashMap<>();
                    paramsMap.put("?answerId", answerId);
                    paramsMap.put("&accountId", User.getInstance() != null && User.getInstance().getUserID() != null ? User.getInstance().getUserID() : null);
                    try {
                        if (result.getBoolean("markedAsUseful"))
                            paramsMap.put("&voteStatus", "false");
                        else
                            paramsMap.put("&voteStatus", "true");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    new AsyncCallWebService(getActivity(), WebServiceHandler.SERVER_DOMAIN_Q, "/answer/SetUsefulVoteForAnswer", "PUT", paramsMap, QandAActivity.data_loading).execute();

                }
            }
        });
        // A missing user, or type -1 or -2, gets the you_cant_emphasis message; anyone else sends
        // the opposite of markedAsEmphasis, as the useful click does.
        like_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                {
                    User user = User.getInstance();
                    if (user == null || user.getUserType() == -1 || user.getUserType() == -2) {
                        Snackbar.make(like_container, R.string.you_cant_emphasis, Snackbar.LENGTH_SHORT).show();
                    } else {
                        QandAActivity.data_loading.setVisibility(View.VISIBLE);
                        Log.e("answerId", answerId);
                        LinkedHashMap<String, String> paramsMap = new LinkedHashMap<>();
                        paramsMap.put("?answerId", answerId);
                        paramsMap.put("&accountId", User.getInstance() != null && User.getInstance().getUserID() != null ? User.getInstance().getUserID() : null);
                        try {
                            if (result.getBoolean("markedAsEmphasis")) {
                                paramsMap.put("&voteStatus", "false");
                            } else {
                                paramsMap.put("&voteStatus", "true");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        new AsyncCallWebService(getActivity(), WebServiceHandler.SERVER_DOMAIN_Q, "/Answer/SetEmphasisVoteForAnswer", "PUT", paramsMap, QandAActivity.data_loading).execute();

                    }
                }
            }
        });
        // The sheet opens only when the answer has at least one file; an empty files array leaves
        // the click without effect.
        attach_container_f.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                JSONArray files = null;

                try {
                    files = result.getJSONArray("files");
                    if (files.length() > 0)
                        showAttachmentsBottomList(files, null);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });


        Question.getInstance();

        try {
            // photoUrl is appended to SERVER_DOMAIN_ONLY_Q as it is, and the placeholder shows
            // until Picasso has the image.
            Picasso.with(getActivity()).load(WebServiceHandler.SERVER_DOMAIN_ONLY_Q + result.getString("photoUrl")).placeholder(R.drawable.profile_placeholder).into(userPhoto);
            user_name.setText(result.getString("firstName") + " " + result.getString("lastName"));
            main_major.setText(result.getString("specification"));
            sub_major.setText(result.getString("subSpecification"));
            // A value shaped "yyyy-MM-ddTHH:mm:ss…" becomes "yyyy-MM-dd, HH:mm:ss…", and the first
            // 17 characters keep "yyyy-MM-dd, HH:mm"; a shorter string throws
            // StringIndexOutOfBoundsException.
            date.setText(result.getString("creationDate").replace("T", ", ").substring(0, 17));
            question_details.fromHtml(result.getString("answerBody"));
            useful.setText(getString(R.string.useful) + " " + result.getInt("usefulCount"));
            // Seeds the live counters that the receiver adjusts after each vote.
            answerUsefulCount = result.getInt("usefulCount");
            // Shows only the number of attachments; the names are listed in the bottom sheet.
            attachments.setText(result.getJSONArray("files").length() + "");
            answerEmphasisCount = result.getInt("emphasisCount");
            emphasis.setText(result.getInt("emphasisCount") + "");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return v;
    }

    /**
     * Must run before any listener is set in onCreateView, because every field it fills there
     * starts out null; the comments layer starts hidden.
     */
    private void initViews(View v) {

        action_btn_fav = v.findViewById(R.id.action_btn_fav_f);
        action_btn_follow = v.findViewById(R.id.action_btn_follow_f);
        user_name = v.findViewById(R.id.user_name_f);
        main_major = v.findViewById(R.id.main_major_f);
        sub_major = v.findViewById(R.id.sub_major_f);
        question_title = v.findViewById(R.id.question_title_f);
        question_details = v.findViewById(R.id.question_detail_f);
        date = v.findViewById(R.id.date_f);
        useful = v.findViewById(R.id.useful_f);
        attachments = v.findViewById(R.id.attach_num_f);
        emphasis = v.findViewById(R.id.like_num_f);
        userPhoto = v.findViewById(R.id.userPhoto_f);
        useful_cardview = v.findViewById(R.id.useful_cardview_f);
        like_container = v.findViewById(R.id.like_container_f);
        like_image = v.findViewById(R.id.like_f);
        edit_cardview = v.findViewById(R.id.edit_cardview_f);
        tag_cardview = v.findViewById(R.id.tag_cardview_f);
        delete_answer = v.findViewById(R.id.delete_answer);
        replay_cardview = v.findViewById(R.id.replay_cardview_f);
        attach_container_f = v.findViewById(R.id.attach_container_f);
        comments_layer_container = v.findViewById(R.id.comments_layer_container);
        comments_layer_container.setVisibility(View.GONE);
        // Four text views get the bold font matching the language flag: the kufi font for Arabic,
        // raleway otherwise.
        CalligraphyUtils.applyFontToTextView(getActivity(), user_name, Misaren.isAR ? "fonts/kufi_bold.ttf" : "fonts/raleway_bold.ttf");
        CalligraphyUtils.applyFontToTextView(getActivity(), main_major, Misaren.isAR ? "fonts/kufi_bold.ttf" : "fonts/raleway_bold.ttf");
        CalligraphyUtils.applyFontToTextView(getActivity(), question_title, Misaren.isAR ? "fonts/kufi_bold.ttf" : "fonts/raleway_bold.ttf");
        CalligraphyUtils.applyFontToTextView(getActivity(), useful, Misaren.isAR ? "fonts/kufi_bold.ttf" : "fonts/raleway_bold.ttf");

    }

    /**
     * Builds one centred text row per file inside a bottom sheet; each row is tagged with its
     * index, and a tap opens the file's URL in whatever app handles ACTION_VIEW.
     */
    public void showAttachmentsBottomList(JSONArray files, @Nullable Bundle savedInstanceState) throws JSONException {
        View view;
        final BottomSheetDialog dialog = new BottomSheetDialog(getActivity());
        view = getActivity().getLayoutInflater().inflate(R.layout.botomsheetdialog_spinner_type, null);
        dialog.setContentView(view);
        LinearLayout container = view.findViewById(R.id.bd_container);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        // setMargins and setPadding take raw pixels, so the 20 and 25 gaps look smaller on denser
        // screens.
        params.setMargins(20, 25, 20, 25);
        for (int i = 0; i < files.length(); i++) {
            final String fileName = files.getJSONObject(i).optString("fileName");
            // Unlike the photo URL, a "/" is put between the domain and fileUrl.
            final String finalUrl = WebServiceHandler.SERVER_DOMAIN_ONLY_Q + "/" + files.getJSONObject(i).optString("fileUrl");

            TextView fileRow = new TextView(getActivity());
            fileRow.setTag(i);
            fileRow.setText(fileName);
            fileRow.setTextSize(20);
            fileRow.setBackgroundResource(R.drawable.rectangle);
            fileRow.setPadding(20, 25, 20, 25);
            fileRow.setGravity(Gravity.CENTER);
            fileRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Uri webpage = Uri.parse(finalUrl);
                    Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                    getActivity().startActivity(intent);

                }
            });
            container.addView(fileRow, params);
        }
        dialog.show();
    }

    /**
     * A null array clears the list by setting a null adapter; any array replaces the whole
     * adapter, so rows are rebuilt rather than updated in place.
     */
    public void updateCards(JSONArray data) {
        if (data == null)
            adapter = null;
        else
            adapter = new CustomAdapter(data, getActivity(), QandAActivity.data_loading);
        QandAActivity.data_loading.setVisibility(View.GONE);
        recyclerView.setAdapter(adapter);

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Hosts that do not implement the listener interface make attach fail with a
        // RuntimeException naming the context.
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
        mListener = null;
    }


    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Binds each comment object of the JSON array to a row and sends the delete, edit and author
     * requests for that row; outcomes come back to the fragment's receiver.
     */
    static class CustomAdapter extends RecyclerView.Adapter<CustomAdapter.MyViewHolder> {
        public static final String ACCOUNT_PREFS_NAME = "HNT";
        int loadingCounter = 0;
        FragmentActivity fragmentActivity;
        private JSONArray dataSet;
        Context context;
        private JSONArray favNames;
        private int lastPosition = -1;
        AVLoadingIndicatorView data_loading;

        /**
         * Every row hides its fav and follow buttons when the holder is built, so recycled rows
         * keep them hidden.
         */
        static class MyViewHolder extends RecyclerView.ViewHolder {
            private final AppCompatTextView user_name_comment;
            private final KnifeText body_comment;
            private final TextView date_comment;
            private final CircularImageView userPhoto;
            private final CardView edit_comment;
            private final ImageView delete_comment;
            private final FrameLayout action_btn_fav;
            private final FrameLayout action_btn_follow;

            MyViewHolder(View v, Context context) {
                super(v);

                user_name_comment = v.findViewById(R.id.user_name_comment);
                body_comment = v.findViewById(R.id.body_comment);
                date_comment = v.findViewById(R.id.date_comment);
                delete_comment = v.findViewById(R.id.delete_cardview_com);
                edit_comment = v.findViewById(R.id.edit_cardview_com);
                action_btn_fav = v.findViewById(R.id.action_btn_fav_f);
                action_btn_follow = v.findViewById(R.id.action_btn_follow_f);
                userPhoto = v.findViewById(R.id.userPhoto_f);

                action_btn_fav.setVisibility(View.GONE);
                action_btn_follow.setVisibility(View.GONE);

                CalligraphyUtils.applyFontToTextView(context, user_name_comment, Misaren.isAR ? "fonts/kufi_bold.ttf" : "fonts/raleway_bold.ttf");

            }

        }

        CustomAdapter(JSONArray dataSet, FragmentActivity context, AVLoadingIndicatorView data_loading) {
            this.data_loading = data_loading;
            this.dataSet = dataSet;
            this.context = context;
            this.fragmentActivity = context;
            try {
                // Reads the stored favourites list, defaulting to "[]" when the preference is
                // absent; a parse failure leaves favNames null.
                favNames = new JSONArray(Misaren.GlobalPrefs.getString("PrefJsonFavCards", "[]"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.comment_container, parent, false);

            return new MyViewHolder(v, context);
        }

        @Override
        public void onViewDetachedFromWindow(MyViewHolder holder) {
            super.onViewDetachedFromWindow(holder);
            // Stops any entry animation on a row that leaves the screen, so it does not carry on
            // after it has been recycled.
            holder.itemView.clearAnimation();
        }

        @Override
        public void onBindViewHolder(final MyViewHolder holder, int position) {

            try {
                // A missing key throws JSONException, which skips the rest of the binding below,
                // listeners included, so a recycled row keeps its earlier content.
                final String commentId = dataSet.getJSONObject(position).getString("commentId");
                final String firstName = dataSet.getJSONObject(position).getString("firstName");
                final String lastName = dataSet.getJSONObject(position).getString("lastName");
                final String body = dataSet.getJSONObject(position).getString("body");
                final String date = dataSet.getJSONObject(position).getString("creationDate").replace("T", ", ").substring(0, 17);
                final String personId = dataSet.getJSONObject(position).getString("personId");
                Picasso.with(context).load(WebServiceHandler.SERVER_DOMAIN_ONLY_Q + dataSet.getJSONObject(position).getString("photoUrl")).placeholder(R.drawable.profile_placeholder).into(holder.userPhoto);
                holder.user_name_comment.setText(firstName + " " + lastName);
                holder.body_comment.fromHtml(body);
                holder.date_comment.setText(date);
                // Both buttons carry "commentId personId" as their content description, for
                // example "12 34" for comment 12 by person 34.
                holder.delete_comment.setContentDescription(commentId + " " + personId);
                holder.edit_comment.setContentDescription(commentId + " " + personId);

                if (personId.equals(User.getInstance() != null && User.getInstance().getUserID() != null ? User.getInstance().getUserID() : null)) {
                    holder.delete_comment.setVisibility(View.VISIBLE);
                    holder.edit_comment.setVisibility(View.VISIBLE);

                } else {
                    // INVISIBLE, unlike GONE, keeps the buttons' space, so rows line up whether or
                    // not the user wrote them.
                    holder.delete_comment.setVisibility(View.INVISIBLE);
                    holder.edit_comment.setVisibility(View.INVISIBLE);


                }
                holder.delete_comment.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        LinkedHashMap<String, String> paramsMap = new LinkedHashMap<>();
                        paramsMap.put("?commentId", commentId);
                        paramsMap.put("&accountId", User.getInstance() != null && User.getInstance().getUserID() != null ? User.getInstance().getUserID() : null);
                        // Reads the holder's position at click time rather than the bound
                        // position, so it still matches the array if rows moved after binding.
                        commentsArrayIndex = holder.getAdapterPosition();


                        new AsyncCallWebService(context, WebServiceHandler.SERVER_DOMAIN_Q, "/Comment/RemoveComment", "DELETE", paramsMap, data_loading).execute();

                    }
                });
                holder.edit_comment.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(context, KnifeActivity.class);
                        intent.putExtra("from edit comment button", true);
                        intent.putExtra("commentId",commentId);
                        // The edit screen gets the body through the static KnifeActivity.toHtml
                        // and the comment id through an extra.
                        KnifeActivity.toHtml = body;
                        context.startActivity(intent);
                    }
                });

                // Same request as the answer author's, but with the comment id and the comment
                // item type.
                holder.user_name_comment.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        LinkedHashMap<String, String> paramsMap = new LinkedHashMap<>();
                        paramsMap.put("?itemId", commentId);
                        paramsMap.put("&itemType", WebServiceHandler.ITEM_TYPE_COMMENT);
                        paramsMap.put("&accountId", User.getInstance() != null && User.getInstance().getUserID() != null ? User.getInstance().getUserID() : null);
                        paramsMap.put("&languageCode", Misaren.isAR ? "ar-SY" : "en-US");
                        new AsyncCallWebService(context, WebServiceHandler.SERVER_DOMAIN_Q, "/Question/GetAccountInformation", "GET", paramsMap, data_loading).execute();
                    }
                });

            } catch (JSONException e) {
                e.printStackTrace();
            }

            /*
            ANIMATION BLOCK
             */

            if (holder.getAdapterPosition() > 999) {
                // Runs only above position 999, so the first thousand rows appear without
                // animation; a row here starts one screen height lower, transparent, and rotated
                // around the screen centre.
                Log.e("on bind pos", holder.getAdapterPosition() + "");

                holder.itemView.setTranslationY(MainActivity.height);
                holder.itemView.setPivotX(MainActivity.width / 2);
                holder.itemView.setPivotY(MainActivity.height / 2);
                holder.itemView.setAlpha(0.0f);


                // Even positions, such as 1000, come in from the left at 50 degrees; odd ones,
                // such as 1001, come in from the right at -50 degrees.
                if (holder.getAdapterPosition() % 2 == 0) {
                    holder.itemView.setTranslationX(-(MainActivity.width / 1.2f));
                    holder.itemView.setRotation(50f);
                } else {
                    holder.itemView.setTranslationX(MainActivity.width / 1.2f);
                    holder.itemView.setRotation(-50.0f);
                }
                // Over 500 ms, slowing near the end, the row returns to zero rotation and offset
                // and full opacity.
                holder.itemView.animate()
                        .rotation(0f)
                        .translationX(0f)
                        .translationY(0)
                        .setDuration(500)
                        .alpha(1.0f)
                        .setInterpolator(new DecelerateInterpolator())
                        .setStartDelay(10)
                        .start();
            }

        }

        @Override
        public int getItemCount() {
            // Follows the array passed in; after a comment is removed, updateCards builds a new
            // adapter instead of changing this one.
            return dataSet.length();
        }
    }

}
