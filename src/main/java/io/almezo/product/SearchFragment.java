/*
 * Shows a search screen with a text field and a tag cloud of up to ten recent queries, and hands
 * each search off by sending an Intent with the ACTION_SEARCH action. Typing a query and pressing
 * Enter, or tapping a recent-query tag, both go through onSearch, which saves the query and then
 * starts the search intent. Recent queries live in the in-memory mRecentArray and, as a Gson JSON
 * array, in the "QM" SharedPreferences under ARG_SEARCH_JSON. onResume rebuilds both the list and
 * the tag views from preferences, and the reset button clears both after a confirmation dialog.
 */
package io.almezo.product;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AppCompatDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.flexbox.FlexboxLayout;
import com.google.gson.Gson;

import io.almezo.common.BaseFragment;
import io.almezo.common.KeyboardUtil;
import io.almezo.common.TransitionHelper;
import io.almezo.search.R;

import java.util.ArrayList;

public class SearchFragment extends BaseFragment implements View.OnClickListener {
    public static final String TAG = "SearchFragment";
    public static final String NAMESPACE = "io.almezo.search";
    public static final String ARG_SHOP_ID = "ShopID";

    /**
     * Action strings for Intents, all built from NAMESPACE except the basket, animation and
     * pay-success actions, which use the io.almezo.order prefix instead.
     */
    public static final String ACTION_LOGIN = NAMESPACE + ".login";
    public static final String ACTION_SEARCH = NAMESPACE + ".search";
    public static final String ACTION_PRODUCT = NAMESPACE + ".product";
    public static final String ACTION_WEB = NAMESPACE + ".web";
    public static final String ACTION_SERVICE = NAMESPACE + ".service";
    public static final String ACTION_INTRODUCTION = NAMESPACE + ".description";
    public static final String ACTION_BASKET = "io.almezo.order.basket";
    public static final String ACTION_HELP = NAMESPACE + ".help";
    public static final String ACTION_ANIMATION = "io.almezo.order.animation";
    public static final String ACTION_PRE_SEARCH = NAMESPACE + ".preSearch";
    public static final String ACTION_PAY_SUCCESS = "io.almezo.order.paysuccess";

    public static final String ACTION_SHOP_DETAIL = NAMESPACE + ".shop.detail";
    public static final String ACTION_UPDATE_BASKET = NAMESPACE + ".update";
    public static final String ACTION_REVIEW_ALL = NAMESPACE + ".reviewAll";
    public static final String ACTION_CALL = NAMESPACE + ".call";
    public static final String ACTION_SHARE_PRODUCT = NAMESPACE + ".shareProduct";
    public static final String ACTION_SHOW_IMAGE = NAMESPACE + ".image.show";

    /**
     * Extra keys; ARG_SEARCH_JSON also serves as the SharedPreferences key for the saved history.
     */
    public static final String ARG_URL_LIST = "UrlList";
    public static final String ARG_URL = "Url";
    public static final String ARG_NUMBER = "Number";
    public static final String ARG_PRODUCT_ID = "ProductID";
    public static final String ARG_SEARCH_JSON = "SearchJson";
    public static final String ARG_INDEX = "Index";

    private EditText mSearchField;
    private View mFlexboxLayoutAll, mCancelButton, mResetButton;
    private FlexboxLayout mFlexboxLayout;
    /**
     * Shared click handler for every recent-query tag, created in attachListeners and attached to
     * each tag in initRecent, so attachListeners must run before initRecent.
     */
    private View.OnClickListener mListener;

    /**
     * Newest query first; holds at most ten entries, and saveQuery treats it as the full history
     * when it rewrites preferences.
     */
    private ArrayList<String> mRecentArray = new ArrayList<String>();

    public static SearchFragment newInstance() {
        SearchFragment fragment = new SearchFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public boolean shouldShowToolbar() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Views must be bound before attachListeners, which dereferences the button and field
        // fields.
        View rootView = inflater.inflate(R.layout.fragment_search, container, false);
        bindViews(rootView);

        attachListeners();
        mSearchField.requestFocus();

        // Together with the focus request above, this toggles the soft keyboard so it comes up
        // with the field focused when the screen opens.
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);

        return rootView;
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the history shown also picks up changes saved while the
        // fragment was paused.
        mSearchField.requestFocus();
        initRecent();
    }

    private void bindViews(View rootView) {

        mSearchField = (EditText) rootView.findViewById(R.id.search_field);
        mCancelButton = rootView.findViewById(R.id.cancel_btn);
        mResetButton = rootView.findViewById(R.id.reset_btn);
        mFlexboxLayout = (FlexboxLayout) rootView.findViewById(R.id.flexbox_layout);
        mFlexboxLayoutAll = rootView.findViewById(R.id.flexbox_layout_all);
    }

    private void attachListeners() {
        mCancelButton.setOnClickListener(this);
        mResetButton.setOnClickListener(this);

        mSearchField.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key-down event on the "enter" button
                if ((event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && event.getAction() == KeyEvent.ACTION_DOWN) {
                    String query = mSearchField.getText().toString();
                    // Whitespace-only input is ignored, but a query that is not empty after
                    // trimming is saved and sent with its spaces kept.
                    if (query.trim().length() > 0) {
                        onSearch(query);
                    }
                }
                // Returning false leaves the key event unconsumed, so the field still gets its
                // default handling.
                return false;
            }
        });

        mListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tag's own text becomes the query; it is shown in the field so the field
                // matches what was searched.
                String s = ((TextView) view).getText().toString();
                mSearchField.setText(s);
                onSearch(s);
            }
        };
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.cancel_btn) {
            TransitionHelper.with(this).pop();
        }

        if (v.getId() == R.id.reset_btn) {
            // With no history there is nothing to confirm, so a short toast is shown instead of
            // the dialog.
            if (mRecentArray.size() == 0) {
                Toast.makeText(getActivity(), "当前没有搜索记录", Toast.LENGTH_SHORT).show();
            } else {
                final AppCompatDialog dialog = new AppCompatDialog(getActivity());
                dialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_default_hint);
                dialog.setCancelable(true);

                TextView text = (TextView) dialog.findViewById(R.id.hint_content);
                text.setText("确认删除历史记录？");

                final View confirm, cancel;
                confirm = dialog.findViewById(R.id.btn_confirm);
                cancel = dialog.findViewById(R.id.btn_cancel);

                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // One listener serves both buttons; it compares view ids to tell them
                        // apart, and only confirm clears the history.
                        if (v.getId() == confirm.getId()) {
                            reset();
                            dialog.dismiss();
                        }
                        if (v.getId() == cancel.getId()) {
                            dialog.dismiss();
                        }
                    }
                };

                confirm.setOnClickListener(listener);
                cancel.setOnClickListener(listener);

                dialog.show();
            }
        }

    }

    /**
     * Hides the history section, removes the tags and empties the list before overwriting the
     * stored JSON, so the screen and storage agree.
     */
    private void reset() {
        mFlexboxLayoutAll.setVisibility(View.GONE);
        mFlexboxLayout.removeAllViews();
        mRecentArray.clear();

        SharedPreferences sp = getActivity().getSharedPreferences("QM", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        // Stores an empty string, which initRecent checks with isEmpty and then loads nothing
        // from.
        editor.putString(ARG_SEARCH_JSON, "");
        editor.commit();
    }

    private void onSearch(String query) {
        KeyboardUtil.hideKeyboard(getActivity());
        // Saved before the intent is sent, so the query is already in history when the user comes
        // back and onResume rebuilds the tags.
        saveQuery(query);

        Intent intent = new Intent(SearchFragment.ACTION_SEARCH);
        intent.putExtra("QueryString", query);

        startIntent(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
        KeyboardUtil.hideKeyboard(getActivity());
    }

    private void saveQuery(String query) {
        SharedPreferences sp = getActivity().getSharedPreferences("QM", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        // Exact-match duplicates are skipped entirely: an existing query is neither moved to the
        // front nor written again. Example: with history [b, a], searching a leaves [b, a], while
        // searching c gives [c, b, a].
        if (!mRecentArray.contains(query)) {
            mRecentArray.add(0, query);
            // Inserting at the front can bring the size to 11 at most, so removing index 10 drops
            // just the oldest entry and keeps the cap at ten.
            if (mRecentArray.size() > 10) {
                mRecentArray.remove(10);
            }
            Gson g = new Gson();
            // The whole list is serialized each time, so preferences always mirror mRecentArray.
            // This relies on initRecent having loaded the stored history into the list first.
            String json = g.toJson(mRecentArray);
            editor.putString(ARG_SEARCH_JSON, json);
            editor.commit();
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    private void initRecent() {
        Gson g = new Gson();
        // Clearing first keeps repeated resumes from appending duplicate entries and tags.
        mRecentArray.clear();
        mFlexboxLayout.removeAllViews();

        String json = getActivity().getSharedPreferences("QM", Context.MODE_PRIVATE).getString(ARG_SEARCH_JSON, "");
        if (!json.isEmpty()) {
            // Gson reads a JSON array of strings into an ArrayList of Strings, so the order saved
            // by saveQuery is restored.
            mRecentArray.addAll(g.fromJson(json, ArrayList.class));
        }

        if (mRecentArray.size() > 0) {
            for (int i = 0; i < mRecentArray.size(); i++) {
                String s = mRecentArray.get(i);

                final TextView textView = new TextView(getActivity());
                textView.setText(s);
                textView.setBackground(getResources().getDrawable(R.drawable.lable_01));
                textView.setSingleLine(true);
                textView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                textView.setGravity(Gravity.CENTER);

                // One params object is given to both the wrapper and the tag, so each gets the
                // same top and left margin.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                float scale = getActivity().getResources().getDisplayMetrics().density;
                // Converts 12 dp to pixels and rounds to nearest. Example: density 2.0 gives 12 *
                // 2.0 + 0.5 = 24.5, which truncates to 24 px.
                int marginSize = (int) (12 * scale + 0.5f);
                params.topMargin = marginSize;
                params.leftMargin = marginSize;

                // Each tag sits in its own LinearLayout, and the wrapper is what the FlexboxLayout
                // places and wraps across lines.
                LinearLayout l = new LinearLayout(getActivity());
                l.setLayoutParams(params);
                textView.setLayoutParams(params);

                l.addView(textView);

                textView.setOnClickListener(mListener);
                mFlexboxLayout.addView(l);
            }
            // The whole history section is visible only when at least one entry was loaded.
            mFlexboxLayoutAll.setVisibility(View.VISIBLE);
        } else {
            mFlexboxLayoutAll.setVisibility(View.GONE);
        }

    }

}
