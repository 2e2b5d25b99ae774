/*
 * Runs a password-reset form that takes an 11-character phone number, a 6-character verification
 * code and a new password of at least 6 characters. One text watcher and one click listener serve
 * all three fields: afterTextChanged caches the field values and enables the submit button, and
 * onClick reads those cached values to request a code or send the reset. Requesting a code starts
 * a countdown on the code button, driven by a Timer whose task posts a message to a Handler that
 * updates the label. The timer and task fields are shared by initTimer, the handler and
 * clearTimer, and onDestroy cancels them. A successful reset passes the username and password to
 * the host through mListener.
 */
package io.almezo.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import io.almezo.api.AlmezoApiHandler;
import io.almezo.api.AlmezoVolleyClient;
import io.almezo.common.BaseFragment;
import io.almezo.common.KeyboardUtil;
import io.almezo.models.RegisterModel;

import java.util.Timer;
import java.util.TimerTask;

public class ForgotFragment extends BaseFragment implements TextWatcher, View.OnClickListener, View.OnFocusChangeListener {

    public static final String TAG = "ForgotFragment";

    private Button Submit;
    private Button GetVerify;
    private EditText UserNameEt;
    private EditText VerifyNumEt;
    private EditText PassWordEt;
    /**
     * Cached copies of the field text, written by afterTextChanged and read by onClick; UserName
     * stays null until the first edit.
     */
    private String UserName;
    private String VerifyNum;
    private String PassWord;
    private View ClearBtn;
    private View ClearBtn2;
    private View ClearBtn3;
    private Timer timer;
    /**
     * Countdown length in milliseconds; time starts here and drops by 1000 on each tick.
     */
    private long CONUT_DOWN_TIME = 60 * 1000;
    private long time;
    private TimerTask timerTask;
    private String strBefore = "获取验证码";
    private String strAfter = "秒后再次获取";

    // Updates the countdown text once per tick and restores the button when it runs out.
    Handler handler = new Handler() {
        // Shows the remaining seconds first and only then decrements. Starting from 60000, the
        // ticks show 60, 59 and so on down to 0, which leaves time at -1000, so the 61st tick
        // restores the label and stops the timer.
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
     * Cancels the task and the timer, then nulls both, so a second call does nothing and initTimer
     * can build fresh objects.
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
     * Resets the count and builds a new Timer and task without scheduling them; the caller must
     * schedule. The task runs on the timer's thread and only posts a message, so the button is
     * changed on the thread that created the Handler.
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

    public ForgotFragment() {
        // Required empty public constructor
    }


    /**
     * Starts with an empty arguments bundle; the fragment reads no arguments.
     */
    public static ForgotFragment newInstance() {
        ForgotFragment fragment = new ForgotFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public String getTitle() {
        return "重置密码";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_forgot, container, false);

        Submit = (Button) rootView.findViewById(R.id.submit);
        GetVerify = (Button) rootView.findViewById(R.id.get_verify_code);
        UserNameEt = (EditText) rootView.findViewById(R.id.register_username);
        VerifyNumEt = (EditText) rootView.findViewById(R.id.register_verify_num);
        PassWordEt = (EditText) rootView.findViewById(R.id.register_password);

        ClearBtn = rootView.findViewById(R.id.clear);
        ClearBtn2 = rootView.findViewById(R.id.clear2);
        ClearBtn3 = rootView.findViewById(R.id.clear3);

        UserNameEt.addTextChangedListener(this);
        VerifyNumEt.addTextChangedListener(this);
        PassWordEt.addTextChangedListener(this);

        Submit.setOnClickListener(this);
        GetVerify.setOnClickListener(this);

        ClearBtn.setOnClickListener(this);
        ClearBtn2.setOnClickListener(this);
        ClearBtn3.setOnClickListener(this);


        UserNameEt.setOnFocusChangeListener(this);
        VerifyNumEt.setOnFocusChangeListener(this);
        PassWordEt.setOnFocusChangeListener(this);

        return rootView;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * The parameters do not say which field changed, so focus picks it; only the focused field's
     * clear button is shown or hidden, depending on whether that field has text.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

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
        if (PassWordEt.hasFocus()) {
            if (PassWordEt.getText().toString().length() > 0)
                ClearBtn3.setVisibility(View.VISIBLE);
            else {
                ClearBtn3.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs after every edit in any of the three fields. For example, "13800000000", "123456" and
     * "abcdef" enable submit, and a 5-character password disables it again.
     */
    @Override
    public void afterTextChanged(Editable s) {
        UserName = UserNameEt.getText().toString();
        VerifyNum = VerifyNumEt.getText().toString();
        PassWord = PassWordEt.getText().toString();

        if (UserName.length() == 11 && VerifyNum.length() == 6 && PassWord.length() >= 6) {
            Submit.setEnabled(true);
        } else {
            Submit.setEnabled(false);
        }
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.submit) {

            // Disabled while the request is in flight so repeated taps send nothing; only
            // onFailure enables it again.
            Submit.setEnabled(false);
            AlmezoVolleyClient.with(this).forget(UserName, PassWord, VerifyNum, new AlmezoApiHandler<RegisterModel>() {
                @Override
                public void onSuccess(int statusCode, RegisterModel response) {
                    Intent intent = new Intent();
                    intent.putExtra("Username", UserName);
                    intent.putExtra("Password", PassWord);
                    Log.e("UserName and PassWord", UserName);
                    // The host receives the new credentials under "PasswordChangeSuccess".
                    mListener.onFragmentInteraction("PasswordChangeSuccess", intent);
                }

                @Override
                public void onFailure(int statusCode, String response) {
                    Submit.setEnabled(true);
                    Log.i(TAG, "Error Str:" + response);
                    // The reply can arrive after the fragment is detached, when there is no
                    // context for a toast.
                    if (getContext() != null)
                        Toast.makeText(getContext(), "验证码错误或已过期，请重试", Toast.LENGTH_SHORT).show();
                }
            });
        }

        // Setting null text fires the watchers, which hide this clear button and disable submit.
        if (v.getId() == ClearBtn.getId()) {
            UserNameEt.setText(null);
        }

        if (v.getId() == ClearBtn2.getId()) {
            VerifyNumEt.setText(null);
        }

        if (v.getId() == ClearBtn3.getId()) {
            PassWordEt.setText(null);
        }

        if (v.getId() == R.id.get_verify_code) {
            // Checks the cached value, so a number that was never typed counts as missing.
            if (UserName == null || UserName.length() != 11) {
                if (getContext() != null) {
                    Toast.makeText(getContext(), "请输入正确的手机号", Toast.LENGTH_SHORT).show();
                }
                return;
            }
            // Stays disabled until the countdown ends or the code request fails.
            GetVerify.setEnabled(false);
            AlmezoVolleyClient.with(this).getPhoneCode(UserName, new AlmezoApiHandler<RegisterModel>() {
                @Override
                public void onSuccess(int statusCode, RegisterModel response) {

                }

                @Override
                public void onFailure(int statusCode, String response) {
                    // Ends the countdown early and restores the idle label so another code can be
                    // requested.
                    clearTimer();
                    GetVerify.setEnabled(true);
                    GetVerify.setText(strBefore);
                }
            });
            // The countdown starts as soon as the request is queued, without waiting for a reply.
            // initTimer must run first because schedule uses the task it creates, and the label
            // shows 60 before the first tick.
            initTimer();
            GetVerify.setText(time / 1000 + strAfter);
            timer.schedule(timerTask, 0, 1000);
        }
    }


    @Override
    public void onDestroy() {
        // Stops the timer so no further ticks are posted after the fragment is gone.
        clearTimer();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        KeyboardUtil.hideKeyboard(getActivity());
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {

        // Losing focus always hides the field's clear button; gaining focus shows it only when the
        // field already has text.
        if (v.getId() == UserNameEt.getId()) {
            if (!hasFocus) {
                ClearBtn.setVisibility(View.GONE);
            } else {
                if (UserNameEt.getText().length() > 0)
                    ClearBtn.setVisibility(View.VISIBLE);
            }
        }
        if (v.getId() == PassWordEt.getId()) {
            if (!hasFocus) {
                ClearBtn3.setVisibility(View.GONE);
            } else {
                if (PassWordEt.getText().length() > 0)
                    ClearBtn3.setVisibility(View.VISIBLE);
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
}
