/*
 * Builds the ask form inside QandAActivity and hides that activity's loading view, bottom
 * navigation and button while it shows. Category and sub-category lists are read as JSON arrays
 * from Misaren.GlobalPrefs and offered in a bottom sheet; the category list comes from the splash
 * request, and each category pick starts a fresh sub-category request. Tag suggestions come from
 * TagsAutoCompleteAdapter's static lists, filled once on a background thread. Each accepted pick
 * is kept in selectedTags and checked against the field's text again when sending. The chosen ids
 * live in categoryId and subCategoryId until the send button builds the JSON body.
 */
package net.misaren.Dev.mhdjazmatiATgmail.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatMultiAutoCompleteTextView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import com.wang.avi.AVLoadingIndicatorView;

import io.github.mthli.knife.KnifeText;

import java.util.LinkedHashMap;
import java.util.Map;

import net.misaren.Dev.mhdjazmatiATgmail.Misaren;
import net.misaren.Dev.mhdjazmatiATgmail.R;
import net.misaren.Dev.mhdjazmatiATgmail.activity.FullscreenActivity;
import net.misaren.Dev.mhdjazmatiATgmail.activity.LoginActivity;
import net.misaren.Dev.mhdjazmatiATgmail.activity.QandAActivity;
import net.misaren.Dev.mhdjazmatiATgmail.adaptersRecyclers.TagsAutoCompleteAdapter;
import net.misaren.Dev.mhdjazmatiATgmail.module.User;
import net.misaren.Dev.mhdjazmatiATgmail.network.AsyncCallWebService;
import net.misaren.Dev.mhdjazmatiATgmail.network.WebServiceHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Form for asking a question: title, body, category then sub-category, up to six tags and the
 * anonymous choice. Sending posts AddNewQuestion and goes back to the latest questions, whose
 * request runs after this one.
 */
public class AskQuestionFragment extends Fragment {

    private OnFragmentInteractionListener mListener;
    private EditText ask_title;
    private KnifeText ask_body;
    private Button ask_category_btn, ask_sub_category_btn;
    private AVLoadingIndicatorView ask_sub_category_loading;
    private AppCompatMultiAutoCompleteTextView ask_tags;
    private CheckBox ask_anonymously;
    /**
     * Null until a category is picked; the sub-category button does nothing while it is null.
     */
    private String categoryId;
    /**
     * Reset to null on every category pick, because a sub-category belongs to the category it was
     * chosen under.
     */
    private String subCategoryId;
    // Maps tag id to tag name for every pick made on this form.
    private final LinkedHashMap<String, String> selectedTags = new LinkedHashMap<>();

    public AskQuestionFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_ask_question, container, false);
        // These are static views of QandAActivity, so that activity must have created them before
        // this fragment inflates.
        QandAActivity.data_loading.setVisibility(View.GONE);
        QandAActivity.bottomNavigationView.setVisibility(View.GONE);
        QandAActivity.fab.setVisibility(View.GONE);

        ask_title = v.findViewById(R.id.ask_title);
        ask_body = v.findViewById(R.id.ask_body);
        ask_category_btn = v.findViewById(R.id.ask_category_btn);
        ask_sub_category_btn = v.findViewById(R.id.ask_sub_category_btn);
        ask_sub_category_loading = v.findViewById(R.id.ask_sub_category_loading);
        ask_tags = v.findViewById(R.id.ask_tags);
        ask_anonymously = v.findViewById(R.id.ask_anonymously);
        Button ask_send = v.findViewById(R.id.ask_send);

        // A signed-out user is sent to sign in, as the ask button does.
        signedOut();

        ask_category_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The splash screen requests the categories on each start; a null here means no
                // list has been stored yet.
                String PrefJsonGetCategories = Misaren.GlobalPrefs.getString("PrefJsonGetCategories", null);
                if (PrefJsonGetCategories != null) {
                    try {
                        // The cached value must be a top-level JSON array; a parse error is only
                        // printed, and no list opens.
                        showBottomList((JSONArray) new JSONTokener(PrefJsonGetCategories).nextValue(), ask_category_btn);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                    alertDialogBuilder.setTitle(R.string.con_err);
                    alertDialogBuilder
                            .setMessage(R.string.int_nt_av)
                            .setNeutralButton(R.string.retry, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Intent i = new Intent(getActivity(), FullscreenActivity.class);
                                    // NEW_TASK with CLEAR_TASK drops the whole back stack, so the
                                    // splash screen starts the app again and requests the lists
                                    // once more.
                                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(i);
                                }
                            })
                            .setCancelable(false)
                            .show();
                }
            }
        });

        ask_sub_category_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sub-categories follow the chosen category.
                if (categoryId == null) {
                    return;
                }
                String PrefJsonGetSubCategories = Misaren.GlobalPrefs.getString("PrefJsonGetSubCategories", null);
                // While the loading view shows, the fetch started by the category pick is running.
                if (PrefJsonGetSubCategories != null && ask_sub_category_loading.getVisibility() != View.VISIBLE) {
                    try {
                        showBottomList((JSONArray) new JSONTokener(PrefJsonGetSubCategories).nextValue(), ask_sub_category_btn);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Shown both when no sub-category list is stored and while its request is
                    // still running.
                    Snackbar.make(ask_category_btn, R.string.wait_second, Snackbar.LENGTH_SHORT).show();
                }
            }
        });

        // The comma tokenizer ends each pick with ", ", which the item and send handlers split on.
        ask_tags.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
        ask_tags.setThreshold(0);
        final TagsAutoCompleteAdapter adapter = new TagsAutoCompleteAdapter(getActivity(), android.R.layout.simple_dropdown_item_1line);
        ask_tags.setAdapter(adapter);
        // Focus opens the dropdown directly, so suggestions show without typing. Until the
        // adapter's list holds items, focus is dropped and the user is told to wait.
        ask_tags.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    if (TagsAutoCompleteAdapter.resultList != null && TagsAutoCompleteAdapter.resultList.size() > 0)
                        ask_tags.showDropDown();
                    else {
                        Toast.makeText(getActivity(), R.string.wait_second, Toast.LENGTH_SHORT).show();
                        ask_tags.clearFocus();
                    }
                }
            }
        });
        // The empty query is run once per view, off the main thread. The focus handler reads the
        // adapter's resultList to see whether it has finished.
        new Thread(new Runnable() {
            public void run() {
                adapter.autocomplete("");
            }
        }).start();
        ask_tags.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                try {
                    // The length is taken before any delete. The pick plus its ", " is cut from
                    // the end: for "fever, cough, " (14 chars) with pick "cough", characters 7 to
                    // 14 go, leaving "fever, ".
                    int cursorEndPostion = ask_tags.getText().length();
                    String selectedText = ((TextView) view).getText().toString();
                    // The tokenizer ends each pick with ", ", so the last element is the new pick;
                    // a pick already among the earlier ones is removed again.
                    String[] split = ask_tags.getText().toString().split(", ");
                    for (int i = 0; i < split.length - 1; i++) {
                        // The check uses contains, so an earlier tag whose text contains the pick,
                        // such as "dry cough" for "cough", also counts as a repeat.
                        if (split[i].contains(selectedText)) {
                            ask_tags.getText().delete(cursorEndPostion - (selectedText.length() + 2), cursorEndPostion);
                            Toast.makeText(getActivity(), R.string.tag_exsist, Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                    // Six tags at most, counted in the field, this pick included.
                    if (split.length > 6) {
                        Toast.makeText(getActivity(), R.string.tags_not_allowed, Toast.LENGTH_SHORT).show();
                        ask_tags.getText().delete(cursorEndPostion - (selectedText.length() + 2), cursorEndPostion);
                    } else {
                        // The dropdown position is used as an index into resultArray, so the shown
                        // suggestions must be in the same order as that array. Keys are ids, so
                        // picking the same tag again only overwrites its entry.
                        selectedTags.put(TagsAutoCompleteAdapter.resultArray.getJSONObject(position).getString("id"), TagsAutoCompleteAdapter.resultArray.getJSONObject(position).getString("name"));
                    }
                    Log.e("res", selectedTags.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        ask_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checked again here because the user may have signed out since the view was
                // built.
                if (signedOut()) {
                    return;
                }
                JSONObject body = new JSONObject();
                try {
                    // User.getInstance() must not be null here, as in signedOut.
                    body.put("personId", User.getInstance().getUserID());
                    // The title is sent as typed, with no trimming.
                    body.put("questionTitle", ask_title.getText().toString());
                    body.put("questionBody", ask_body.toHtml());
                    // With org.json, putting a null value removes the key, so a missing category
                    // or sub-category leaves that field out of the body.
                    body.put("categoryId", categoryId);
                    body.put("subCategoryId", subCategoryId);
                    body.put("askAnonymously", ask_anonymously.isChecked());
                    // Only picks whose names are still in the field are sent.
                    JSONArray tags = new JSONArray();
                    String[] split = ask_tags.getText().toString().split(", ");
                    // An empty field splits into one empty string; without this check, an empty
                    // string is contained in every name and all picks would be sent.
                    if (!split[0].isEmpty()) {
                        // Tags go out in pick order, since selectedTags is a LinkedHashMap. A pick
                        // that was later erased from the field matches no element and is left out.
                        for (Map.Entry<String, String> entry : selectedTags.entrySet()) {
                            for (String aSplit : split) {
                                if (entry.getValue().contains(aSplit)) {
                                    tags.put(entry.getKey());
                                    break;
                                }
                            }
                        }
                    }
                    body.put("tags", tags);
                    Log.e("body", body.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The activity context lets the request's reply reach whatever is listening. The
                // body is posted even if building it stopped partway on a JSONException.
                new AsyncCallWebService(getActivity(), WebServiceHandler.SERVER_DOMAIN_Q, WebServiceHandler.QUESTION_ADD_NEW_QUESTION, WebServiceHandler.POST, body).execute();
                // The latest questions are requested after the question is added.
                QandAActivity.changeFragment((AppCompatActivity) getActivity(), 0, null, null);
            }
        });
        return v;
    }

    /**
     * Opens the sign-in screen when no user is signed in (type -2) and says so.
     */
    private boolean signedOut() {
        // -2 is the user type the splash screen gives a signed-out user, and getInstance() must
        // already return a user. Returning true makes the send handler stop before building the
        // request.
        if (User.getInstance().getUserType() == -2) {
            Toast.makeText(getActivity(), R.string.please_sign, Toast.LENGTH_SHORT).show();
            startActivity(new Intent(getActivity(), LoginActivity.class));
            return true;
        }
        return false;
    }

    /**
     * One row per element holding "name" and "id". Picking a category sets its id, clears the
     * sub-category and fetches that category's sub-categories; picking a sub-category sets its id.
     */
    private void showBottomList(JSONArray array, final Button target) throws JSONException {
        // A new sheet is built on every open, so each open shows the array it was given.
        final BottomSheetDialog mBottomSheetDialog = new BottomSheetDialog(getActivity());
        View sheetView = getLayoutInflater().inflate(R.layout.botomsheetdialog_spinner_type, null);
        mBottomSheetDialog.setContentView(sheetView);
        LinearLayout bd_container = sheetView.findViewById(R.id.bd_container);
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        );
        llp.gravity = Gravity.CENTER;
        llp.setMargins(20, 25, 20, 25);

        for (int i = 0; i < array.length(); i++) {
            // optString gives "" for a missing name or id, so such a row still shows and sets an
            // empty id.
            final String name = array.getJSONObject(i).optString("name");
            final String id = array.getJSONObject(i).optString("id");
            TextView textView = new TextView(getActivity());
            textView.setTag(i);
            textView.setText(name);
            textView.setTextSize(20f);
            textView.setBackgroundResource(R.drawable.rectangle);
            textView.setPadding(20, 25, 20, 25);
            textView.setGravity(Gravity.CENTER);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    target.setText(name);
                    // Reference comparison with the category button picks the branch; any other
                    // target is taken as the sub-category button.
                    if (target == ask_category_btn) {
                        categoryId = id;
                        subCategoryId = null;
                        // The sub-category label goes back to its default, to match the id that
                        // was just cleared.
                        ask_sub_category_btn.setText(R.string.sub_category);
                        LinkedHashMap<String, String> queryParams = new LinkedHashMap<>(2);
                        queryParams.put(WebServiceHandler.PRM_LANGUAGE_CODE, Misaren.isAR ? "ar-SY" : "en-US");
                        queryParams.put(WebServiceHandler.PRM_CATEGORY_ID, categoryId);
                        // The loading view is passed along with the request. The sub-category
                        // button refuses to open the list while it is visible, so stored
                        // sub-categories of an earlier category stay hidden.
                        new AsyncCallWebService(getActivity(), WebServiceHandler.SERVER_DOMAIN_Q, WebServiceHandler.CATEGORY_GET_SUB_CATEGORIES, WebServiceHandler.GET, queryParams, ask_sub_category_loading).execute();
                    } else {
                        subCategoryId = id;
                    }
                    // The sheet closes after every pick, whichever branch ran.
                    mBottomSheetDialog.dismiss();
                }
            });
            bd_container.addView(textView, llp);
        }
        mBottomSheetDialog.show();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener, or attaching throws and the fragment
        // never shows.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that the detached fragment keeps no reference to the activity.
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
