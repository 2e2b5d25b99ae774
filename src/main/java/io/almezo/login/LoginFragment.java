/*
 * Collects a username and password, checks them locally, then signs in through two chained
 * requests: the login call returns a token, and only when it succeeds is the full user fetched,
 * stored in shared state, preferences and the data store, and reported to the host as
 * "LoginSuccess". The progress view doubles as a busy flag. It is shown before the first request
 * and hidden on every outcome of both requests, and attemptLogin refuses to start while it is
 * visible. Text and focus listeners keep each field's clear button visible only while that field
 * has focus and holds text. Register and forgot-password taps are handed to the host listener by
 * name.
 */
package io.almezo.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import io.almezo.api.AlmezoApiHandler;
import io.almezo.api.AlmezoVolleyClient;
import io.almezo.common.AppState;
import io.almezo.common.BaseFragment;
import io.almezo.common.KeyboardUtil;
import io.almezo.common.util.ToastUtil;
import io.almezo.data.DataStore;
import io.almezo.models.LoginModel;
import io.almezo.models.Result;
import io.almezo.models.User;

/**
 * One instance serves as the click, text and focus listener for all of its views, so each callback
 * tells views apart by comparing ids.
 */
public class LoginFragment extends BaseFragment implements View.OnClickListener, TextWatcher, View.OnFocusChangeListener {
    public static final String TAG = "LoginFragment";
    private View mLoginButton;
    private TextView mRegisterButton;
    private TextView mForgotPassword;
    private EditText mTextUsername;
    private EditText mTextPassword;
    private View mProgressView;
    /**
     * Clear buttons for the username and password fields, in that order; onTextChanged and
     * onFocusChange drive their visibility.
     */
    private View ClearBtn, ClearBtn3;

    public LoginFragment() {
    }

    @Override
    public String getTitle() {
        return "密码登录";
    }

    public static LoginFragment newInstance() {
        LoginFragment fragment = new LoginFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Fills both fields with the given credentials and runs the same checks and request as a tap
     * on the login button. A missing network, a pending request or a short password therefore
     * still stops it.
     */
    public void onRegisterSuccess(String username, String password) {
        mTextUsername.setText(username);
        mTextPassword.setText(password);
        attemptLogin();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_login, container, false);
        mTextUsername = (EditText) rootView.findViewById(R.id.phone_num);
        // Places the cursor at the end of any text already in the field.
        mTextUsername.setSelection(mTextUsername.getText().length());
        mTextPassword = (EditText) rootView.findViewById(R.id.password);
        mTextPassword.setSelection(mTextPassword.getText().length());

        mLoginButton = rootView.findViewById(R.id.btn_login);
        mRegisterButton = (TextView) rootView.findViewById(R.id.btn_register);
        mForgotPassword = (TextView) rootView.findViewById(R.id.forget_password);
        mProgressView = rootView.findViewById(R.id.login_progress);
        ClearBtn = rootView.findViewById(R.id.clear);
        ClearBtn3 = rootView.findViewById(R.id.clear3);

        mLoginButton.setOnClickListener(this);
        ClearBtn3.setOnClickListener(this);
        mRegisterButton.setOnClickListener(this);
        mForgotPassword.setOnClickListener(this);
        mTextUsername.addTextChangedListener(this);
        mTextPassword.addTextChangedListener(this);
        ClearBtn.setOnClickListener(this);
        ClearBtn3.setOnClickListener(this);
        mTextUsername.setOnFocusChangeListener(this);
        mTextPassword.setOnFocusChangeListener(this);
        return rootView;
    }

    @Override
    public void onClick(View v) {
        Log.i(TAG, "onClick @ " + v);
        if (v.getId() == R.id.btn_login)
            attemptLogin();
        if (v.getId() == ClearBtn.getId()) {
            mTextUsername.setText(null);
        }
        if (v.getId() == ClearBtn3.getId()) {
            mTextPassword.setText(null);
        }
        // Register and forgot-password only notify the host by name with no data, then hide the
        // soft keyboard if the fragment is still attached to an activity.
        if (v.getId() == R.id.btn_register) {
            mListener.onFragmentInteraction("Register", null);
            if (getActivity() != null) {
                KeyboardUtil.hideKeyboard(getActivity());
            }
        }
        if (v.getId() == R.id.forget_password) {
            mListener.onFragmentInteraction("Forgot", null);
            if (getActivity() != null) {
                KeyboardUtil.hideKeyboard(getActivity());
            }
        }
    }

    /**
     * Returns true only when there is an active network that reports itself available; no active
     * network counts as offline. It dereferences getActivity(), so the fragment must be attached.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm =
                (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null
                ? cm.getActiveNetworkInfo().isAvailable() : false;
    }

    /**
     * Attempts to sign in with the account specified by the login form.
     * If there are form errors (missing username, too short password), the
     * errors are presented and no actual login attempt is made.
     */
    public void attemptLogin() {
        // The network check runs before the busy check, so a tap while offline shows the toast
        // even while a request is pending.
        if (!isNetworkAvailable()) {
            Toast.makeText(getActivity(), "当前无网络", Toast.LENGTH_SHORT).show();
            return;
        }
        // A visible progress view means a login is in flight; returning here keeps a second tap
        // from sending a duplicate request.
        if (mProgressView.getVisibility() == View.VISIBLE)
            return;
        // Reset errors.
        mTextUsername.setError(null);
        mTextPassword.setError(null);

        // Store values at the time of the login attempt.
        String username = mTextUsername.getText().toString();
        String password = mTextPassword.getText().toString();

        boolean cancel = false;
        View focusView = null;

        //check for an empty username value
        if (TextUtils.isEmpty(username)) {
            mTextUsername.setError(getString(R.string.error_required_username));
            focusView = mTextUsername;
            cancel = true;
        }

        // In debug builds this username toggles between the test and release servers
        if (AppState.isDebug && username.equals("666666")) {
            // The chosen base URL is saved under "BaseUrl" in the "QM" preferences, and commit
            // writes it synchronously. This branch never sends a login.
            SharedPreferences sp =  getActivity().getSharedPreferences("QM", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            // The current server is judged by whether the base URL contains "test", so each pass
            // through this branch flips between the two URLs.
            if (AppState.BASE_URL.contains("test")) {
                AppState.BASE_URL = AppState.BASE_URL_RElEASE;
                ToastUtil.toast(getContext(), "已切换到正式服务器");
            } else {
                AppState.BASE_URL = AppState.BASE_URL_TEST;
                ToastUtil.toast(getContext(), "已切换到测试服务器");
            }
            editor.putString("BaseUrl", AppState.BASE_URL);
            editor.commit();
        } else {
            // Check for a valid password, if the user entered one.
            if (!TextUtils.isEmpty(password) && !isPasswordValid(password)) {
                mTextPassword.setError(getString(R.string.error_invalid_password));
                focusView = mTextPassword;
                cancel = true;
            }

            // focusView is assigned whenever cancel becomes true, so it is non-null here. When
            // both fields fail, the password field receives focus because it is assigned last.
            if (cancel)
                //there was an error; don't attempt login and focus the first form field with an error.
                focusView.requestFocus();
            else
                doLogin(username, password);
        }
    }

    /**
     * Length counts UTF-16 units, so "12345" fails and "123456" passes.
     */
    private boolean isPasswordValid(String password) {
        return password.length() >= 6;
    }


    /**
     * Shows or hides the progress indicator.
     */
    public void showProgress(final boolean show) {
        // The view uses GONE rather than INVISIBLE. Because attemptLogin reads VISIBLE as "request
        // pending", every finished path must call this with false.
        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void doLogin(String username, String password) {
        // The progress view stays up until the user-info request ends, so it covers both requests.
        showProgress(true);
        AlmezoVolleyClient.with(this).login(username, password, new AlmezoApiHandler<LoginModel>() {
            @Override
            public void onSuccess(int statusCode, LoginModel response) {
                // The token is kept in shared app state before the user request starts;
                // getUserInfo's success path later writes it to preferences.
                AppState.Token = response.token;
                getUserInfo();
            }

            public void onFailure(int statusCode, String response) {
                Log.i("Login Result", statusCode + " : " + response);

                // No answer (status 0) is treated as a network problem. Otherwise the body is
                // parsed as a Result and its first model-state error is shown on the password
                // field; a body that is no such Result shows nothing there.
                if (statusCode == 0) {
                    Toast.makeText(getActivity(), "网络异常", Toast.LENGTH_SHORT).show();
                    mTextPassword.requestFocus();
                    showProgress(false);
                } else {
                    Gson gson = new Gson();
                    try {
                        Result result = gson.fromJson(response, Result.class);
                        if (result.modelState != null && result.modelState.error != null) {
                            mTextPassword.setError(result.modelState.error.get(0).toString());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    mTextPassword.requestFocus();
                    showProgress(false);
                }
            }
        });
    }

    /**
     * The editor gathers the username, the token and a version flag, and writes them all in one
     * commit at the very end, after the host has already been told "LoginSuccess".
     */
    private void getUserInfo() {
        AlmezoVolleyClient.with(this).getUserFull(new AlmezoApiHandler<User>() {
            public void onSuccess(int statusCode, User response) {
                SharedPreferences sp =  getActivity().getSharedPreferences("QM", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("Username", response.username);
                editor.putString("Token", AppState.Token);
                AppState.Username = response.username;
                AppState.User = response;
                AppState.IsLoggedIn = true;
                DataStore.from(getActivity()).StoreUser(response);
                showProgress(false);
                mListener.onFragmentInteraction("LoginSuccess", null);
                try {
                    // Stores false under the current version name as the key. If the package
                    // lookup fails, only this flag is skipped and the other values still commit.
                    PackageInfo pi = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                    String mCurrentVersion = pi.versionName;
                    editor.putBoolean(mCurrentVersion, false);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                editor.commit();
            }

            public void onFailure(int statusCode, String response) {
                // A server's refusal was shown by the client; no answer is a network problem.
                if (statusCode == 0)
                    Toast.makeText(getActivity(), "网络异常", Toast.LENGTH_SHORT).show();
                // Progress is hidden on any failure, which lets attemptLogin run again.
                showProgress(false);
            }
        });
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Both fields share this watcher and s is not used to tell them apart, so only the focused
        // field's clear button is updated.
        if (mTextUsername.hasFocus()) {
            if (mTextUsername.getText().toString().length() > 0) {
                ClearBtn.setVisibility(View.VISIBLE);
            } else {
                ClearBtn.setVisibility(View.GONE);
            }
        }
        if (mTextPassword.hasFocus()) {
            if (mTextPassword.getText().toString().length() > 0) {
                ClearBtn3.setVisibility(View.VISIBLE);
            } else {
                ClearBtn3.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (v.getId() == mTextUsername.getId()) {
            // Losing focus always hides the button. Gaining focus shows it only when the field
            // holds text, and otherwise leaves it as it was.
            if (!hasFocus) {
                ClearBtn.setVisibility(View.GONE);
            } else if (mTextUsername.getText().length() > 0)
                ClearBtn.setVisibility(View.VISIBLE);
        }
        if (v.getId() == mTextPassword.getId()) {
            if (!hasFocus) {
                ClearBtn3.setVisibility(View.GONE);
            } else if (mTextPassword.getText().length() > 0)
                ClearBtn3.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Hides the keyboard before the parent teardown, and only when an activity is still
        // attached.
        if (getActivity() != null) {
            KeyboardUtil.hideKeyboard(getActivity());
        }
        super.onDestroy();
    }
}
