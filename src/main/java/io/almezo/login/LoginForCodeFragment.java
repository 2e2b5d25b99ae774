/*
 * Runs a phone-number login with an SMS verification code. The field watchers enable the login
 * button once the number has 11 characters and the code has 6. The code button requests an SMS and
 * runs a one-minute countdown through a Timer whose task posts ticks to a Handler. attemptLogin
 * checks the network and the form, and doLogin sends the code and stores the returned token. When
 * the reply carries a positive jf, the user must dismiss a dialog before getUserInfo loads the
 * user, saves the user and token, and reports "LoginSuccess". Other taps ask the host, through
 * mListener, to open password login or the user agreement page.
 */
package io.almezo.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.umeng.analytics.MobclickAgent;

import io.almezo.api.AlmezoApiHandler;
import io.almezo.api.AlmezoVolleyClient;
import io.almezo.common.AppState;
import io.almezo.common.BaseFragment;
import io.almezo.common.KeyboardUtil;
import io.almezo.common.util.AfterRegisterDialog;
import io.almezo.data.DataStore;
import io.almezo.models.LoginModel;
import io.almezo.models.RegisterModel;
import io.almezo.models.Result;
import io.almezo.models.User;

import java.util.Timer;
import java.util.TimerTask;

public class LoginForCodeFragment extends BaseFragment implements TextWatcher, View.OnClickListener, View.OnFocusChangeListener {

    public static final String TAG = "LoginForCodeFragment";

    private View mLoginBtn;
    private Button GetVerify;
    private EditText UserNameEt;
    private EditText VerifyNumEt;
    private View ClearBtn;
    private View ClearBtn2;
    private ProgressBar mProgressView;
    private View mRegisterContract;
    private TextView mLoginForPassword;
    /**
     * Cached field text, written by afterTextChanged and read by the code request; null until the
     * first edit.
     */
    private String UserName;
    private String VerifyNum;
    private TextView mHintTv;
    private Timer timer;
    /**
     * Countdown length in milliseconds; time counts down from it in 1000 ms steps.
     */
    private long CONUT_DOWN_TIME = 60 * 1000;
    private long time;
    private TimerTask timerTask;
    private String strBefore = "获取验证码";
    private String strAfter = "秒后再次获取";
    // Updates the countdown text once per tick and restores the button when it runs out.
    Handler handler = new Handler() {
        // Shows the remaining seconds before decrementing. From 60000 the label reads 60 down to
        // 0, and the tick that drops time to -1000 re-enables the button and cancels the timer.
        public void handleMessage(Message msg) {
            GetVerify.setText(time / 1000 + strAfter);
            time -= 1000;
            if (time < 0) {
                GetVerify.setEnabled(true);
                GetVerify.setText(strBefore);
                clearTimer();
            }
        }
    };

    /**
     * Nulls the task and the timer after cancelling them, so a repeated call does nothing and
     * initTimer can create new ones.
     */
    private void clearTimer() {
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Builds a new Timer and task but does not schedule them. The task only posts a message, so
     * the label changes on the Handler's thread rather than on the timer thread.
     */
    private void initTimer() {
        time = CONUT_DOWN_TIME;

        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {

                Log.i("倒计时", time / 1000 + "s");
                handler.sendEmptyMessage(1);
            }
        };
    }


    @Override
    public String getTitle() {
        return "登录";
    }

    public LoginForCodeFragment() {
        // Required empty public constructor
    }

    /**
     * Starts with an empty arguments bundle; the fragment reads no arguments.
     */
    public static LoginForCodeFragment newInstance() {
        LoginForCodeFragment fragment = new LoginForCodeFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_login_for_code, container, false);

        mLoginBtn = rootView.findViewById(R.id.login_btn);
        GetVerify = (Button) rootView.findViewById(R.id.get_verify_code);
        UserNameEt = (EditText) rootView.findViewById(R.id.register_username);
        VerifyNumEt = (EditText) rootView.findViewById(R.id.register_verify_num);
        mProgressView = (ProgressBar) rootView.findViewById(R.id.login_progress);
        mRegisterContract = rootView.findViewById(R.id.register_contract);
        mLoginForPassword = (TextView) rootView.findViewById(R.id.login_for_password_btn);
        mHintTv = (TextView) rootView.findViewById(R.id.hint_tv);

        ClearBtn = rootView.findViewById(R.id.clear);
        ClearBtn2 = rootView.findViewById(R.id.clear2);

        UserNameEt.setOnFocusChangeListener(this);
        VerifyNumEt.setOnFocusChangeListener(this);

        UserNameEt.addTextChangedListener(this);
        VerifyNumEt.addTextChangedListener(this);

        mLoginBtn.setOnClickListener(this);
        GetVerify.setOnClickListener(this);
        mRegisterContract.setOnClickListener(this);
        ClearBtn.setOnClickListener(this);
        ClearBtn2.setOnClickListener(this);
        mLoginForPassword.setOnClickListener(this);

        // Starts disabled; only afterTextChanged enables it, once both fields have the required
        // lengths.
        mLoginBtn.setEnabled(false);

        // The hint is 31 characters long and ends with the bracketed user-agreement title.
        String str = "从未登录的手机号,登录时将自动注册,且代表您已同意《用户协议》";

        Log.e("length", "" + str.length());
        SpannableStringBuilder style = new SpannableStringBuilder(str);
        // Indexes 25 to 31 cover the last six characters, the bracketed agreement title including
        // both brackets, which are drawn in #e33030.
        style.setSpan(new ForegroundColorSpan(Color.parseColor("#e33030")), 25, 31, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mHintTv.setText(style);

        return rootView;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

        // One watcher serves both fields, so focus decides which field's clear button is updated,
        // based on whether that field is empty.
        if (UserNameEt.hasFocus()) {
            if (UserNameEt.getText().toString().length() > 0)
                ClearBtn.setVisibility(View.VISIBLE);
            else {
                ClearBtn.setVisibility(View.GONE);
            }
        }
        if (VerifyNumEt.hasFocus()) {
            if (VerifyNumEt.getText().toString().length() > 0)
                ClearBtn2.setVisibility(View.VISIBLE);
            else {
                ClearBtn2.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        UserName = UserNameEt.getText().toString();
        VerifyNum = VerifyNumEt.getText().toString();

        // For example, "13800000000" with "123456" enables login, and a 5-character code disables
        // it.
        if (UserName.length() == 11 && VerifyNum.length() == 6) {
            mLoginBtn.setEnabled(true);
        } else {
            mLoginBtn.setEnabled(false);
        }
    }

    /**
     * Sends a registration model. On success it records a MobclickAgent profile sign-in when there
     * is a response, and passes the username with an empty password to the host under
     * "RegisterSuccess". On failure it re-enables login and parses the body as a Result. It toasts
     * the first model-state error; an unparsable body or an empty error list throws inside the try
     * and shows nothing.
     */
    private void register(RegisterModel model) {
        AlmezoVolleyClient.with(getContext()).register(model, new AlmezoApiHandler<RegisterModel>() {
            @Override
            public void onSuccess(int statusCode, RegisterModel response) {
                Log.i(TAG, "Success");
                if (response != null)
                    MobclickAgent.onProfileSignIn(response.username);
                if (response != null && getContext() != null) {
                    Toast toast = Toast.makeText(getContext(), "注册成功!", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
                Intent intent = new Intent();
                intent.putExtra("Username", UserName);
                intent.putExtra("Password", "");
                mListener.onFragmentInteraction("RegisterSuccess", intent);
            }

            @Override
            public void onFailure(int statusCode, String response) {
                Log.e(TAG, String.valueOf(response));
                mLoginBtn.setEnabled(true);
                Gson gson = new Gson();
                try {
                    Result result = gson.fromJson(response, Result.class);
                    if (result.modelState != null && result.modelState.error != null && getContext() != null)
                        Toast.makeText(getContext(), result.modelState.error.get(0).toString(), Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {

        // The login button is matched by reference; the other views are matched by id.
        if (v == mLoginBtn) {
            attemptLogin();
        }

        if (v.getId() == R.id.get_verify_code) {
            // Uses the cached number, so a number that was never typed counts as invalid.
            if (UserName == null || UserName.length() != 11) {
                if (getContext() != null) {
                    Toast.makeText(getContext(), "请输入正确的手机号", Toast.LENGTH_SHORT).show();
                }
                return;
            }
            GetVerify.setEnabled(false);
            AlmezoVolleyClient.with(this).getPhoneCode(UserName, new AlmezoApiHandler<RegisterModel>() {
                @Override
                public void onSuccess(int statusCode, RegisterModel response) {

                }

                @Override
                public void onFailure(int statusCode, String response) {
                }
            });
            // The countdown starts right after the request is queued. initTimer must come before
            // schedule, which uses the task it just created, and the label shows 60 at once.
            initTimer();
            GetVerify.setText(time / 1000 + strAfter);
            timer.schedule(timerTask, 0, 1000);
        }

        // Clearing with null text fires the watchers, which disable login and hide the clear
        // button.
        if (v.getId() == ClearBtn.getId()) {
            UserNameEt.setText(null);
        }

        if (v.getId() == ClearBtn2.getId()) {
            VerifyNumEt.setText(null);
        }

        // Asks the host to switch to password login and hides the keyboard when the activity is
        // still attached.
        if (v.getId() == mLoginForPassword.getId()) {
            Intent intent = new Intent();
            mListener.onFragmentInteraction("LoginForPassword", intent);
            if (getActivity() != null)
                KeyboardUtil.hideKeyboard(getActivity());
        }

        // Asks the host to open the agreement page under the "Web" key, passing the address in the
        // "Url" extra.
        if (v.getId() == R.id.register_contract) {
            Intent intent = new Intent();
            intent.putExtra("Url", "https://www.shop.example/school/yhxy.html");
            mListener.onFragmentInteraction("Web", intent);
            if (getActivity() != null)
                KeyboardUtil.hideKeyboard(getActivity());
        }
    }

    /**
     * Reports false when there is no active network. It needs an attached activity for the system
     * service.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null ? cm.getActiveNetworkInfo().isAvailable() : false;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {

        if (v.getId() == UserNameEt.getId()) {
            if (!hasFocus) {
                ClearBtn.setVisibility(View.GONE);
            } else {
                if (UserNameEt.getText().length() > 0)
                    ClearBtn.setVisibility(View.VISIBLE);
            }
        }
        if (v.getId() == VerifyNumEt.getId()) {
            if (!hasFocus) {
                ClearBtn2.setVisibility(View.GONE);
            } else {
                if (VerifyNumEt.getText().length() > 0)
                    ClearBtn2.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * A visible progress bar means a login is in flight, so repeated taps do nothing until it is
     * hidden.
     */
    public void attemptLogin() {

        if (!isNetworkAvailable()) {
            Toast.makeText(getActivity(), "当前无网络", Toast.LENGTH_SHORT).show();
        } else if (mProgressView.getVisibility() != View.VISIBLE) {
            // Reset errors.
            UserNameEt.setError(null);
            VerifyNumEt.setError(null);

            // Store values at the time of the login attempt.
            String username = UserNameEt.getText().toString();
            String password = VerifyNumEt.getText().toString();

            boolean cancel = false;
            View focusView = null;

            // Check for a phone number and a valid verification code.
            if (TextUtils.isEmpty(username)) {
                UserNameEt.setError("请输入正确的手机号");
                focusView = UserNameEt;
                cancel = true;
            }

            // An empty code passes this check; a non-empty one needs at least 6 characters, so
            // "12345" is flagged.
            if (!TextUtils.isEmpty(password) && !isPasswordValid(password)) {
                VerifyNumEt.setError("验证码错误");
                focusView = VerifyNumEt;
                cancel = true;
            }

            // When both checks fail, focus goes to the code field, because its check runs last and
            // overwrites focusView.
            if (cancel) {
                // There was an error; don't attempt login and focus the
                // form field with an error.
                focusView.requestFocus();
            } else {
                doLogin(username, password);
            }
        }
    }

    private boolean isPasswordValid(String password) {
        return password.length() >= 6;
    }

    public void showProgress(final boolean show) {
        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows the progress bar, which also blocks further attempts. Either failure path or a
     * completed getUserInfo hides it again.
     */
    private void doLogin(String username, String password) {

        showProgress(true);

        AlmezoVolleyClient.with(this).loginForCode(username, password, new AlmezoApiHandler<LoginModel>() {
            @Override
            public void onSuccess(int statusCode, LoginModel response) {
                // Keeps the token in AppState; getUserInfo later saves it to preferences.
                AppState.Token = response.token;
                // A positive jf is passed to the dialog. User info is loaded only when the
                // dialog's cancel button is tapped; other clicks leave the dialog open and the
                // progress bar showing.
                if (response.jf > 0) {
                    final AfterRegisterDialog dialog = new AfterRegisterDialog(getContext(), response.jf);
                    dialog.setListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (v.getId() == R.id.btn_cancel) {
                                dialog.dismiss();
                                getUserInfo();
                            }
                        }
                    });
                    dialog.show();
                } else
                    getUserInfo();
            }

            @Override
            public void onFailure(int statusCode, String response) {
                Log.i("Login Result", statusCode + " : " + response);
                // No answer (status 0) is treated as a network failure. Otherwise the body is
                // parsed as a Result, and the first model-state error is shown on the code field;
                // a body that is no such Result shows nothing there.
                if (statusCode == 0) {

                    Toast.makeText(getActivity(), "网络异常", Toast.LENGTH_SHORT).show();

                    VerifyNumEt.requestFocus();
                    showProgress(false);
                } else {
                    Gson gson = new Gson();
                    try {
                        Result result = gson.fromJson(response, Result.class);
                        if (result.modelState != null && result.modelState.error != null)
                            VerifyNumEt.setError(result.modelState.error.get(0).toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    VerifyNumEt.requestFocus();
                    showProgress(false);
                }
            }
        });
    }


    /**
     * Loads the full user. On success it fills AppState, stores the user through DataStore, saves
     * the username and token in the "QM" preferences, and reports "LoginSuccess".
     */
    private void getUserInfo() {

        AlmezoVolleyClient.with(this).getUserFull(new AlmezoApiHandler<User>() {
            @Override
            public void onSuccess(int statusCode, User response) {
                // Requires an attached activity; the preferences are private to the app.
                SharedPreferences sp = getActivity().getSharedPreferences("QM", Activity.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("Username", response.username);
                editor.putString("Token", AppState.Token);

                AppState.Username = response.username;
                AppState.User = response;
                AppState.IsLoggedIn = true;
                DataStore.from(getActivity()).StoreUser(response);

                showProgress(false);
                // The host is notified before the preference edits are committed at the end of
                // this method.
                mListener.onFragmentInteraction("LoginSuccess", null);

                PackageInfo pi = null;
                try {
                    // The current version name becomes a preference key set to false; if the
                    // package lookup fails, that key is skipped but the rest is still committed.
                    pi = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                    String mCurrentVersion = pi.versionName;
                    editor.putBoolean(mCurrentVersion, false);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                editor.commit();
            }

            @Override
            public void onFailure(int statusCode, String response) {
                // A server's refusal was shown by the client; no answer is a network failure.
                if (statusCode == 0)
                    Toast.makeText(getActivity(), "网络异常", Toast.LENGTH_SHORT).show();
                showProgress(false);
            }
        });
    }

    @Override
    public void onResume() {
        // Hides the keyboard every time the screen returns to the foreground.
        KeyboardUtil.hideKeyboard(getActivity());
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the countdown so no further ticks are posted once the fragment is destroyed.
        clearTimer();
    }
}
