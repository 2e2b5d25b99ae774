/*
 * Drives sign-up. The phone number, verification code and password fields are copied into string
 * fields on every edit, and the register button is enabled only for an 11-character number, a
 * 6-character code and a password of at least six characters. Requesting a code starts a 60-second
 * countdown on the code button, ticked by a Timer whose task posts to a Handler so the button is
 * changed on the handler's thread. Registering optionally checks an invite number first, then
 * sends the model. On success it hands the username and password to the host as "RegisterSuccess",
 * behind a dialog when the response carries a positive jf.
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
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.umeng.analytics.MobclickAgent;

import io.almezo.api.AlmezoApiHandler;
import io.almezo.api.AlmezoVolleyClient;
import io.almezo.common.BaseFragment;
import io.almezo.common.KeyboardUtil;
import io.almezo.common.util.AfterRegisterDialog;
import io.almezo.models.RegisterModel;
import io.almezo.models.Result;

import java.util.Timer;
import java.util.TimerTask;

/**
 * One instance listens for text, clicks and focus on all of its views, so each callback branches
 * on view ids.
 */
public class RegisterFragment extends BaseFragment implements TextWatcher, View.OnClickListener, View.OnFocusChangeListener {
    public static final String TAG = "RegisterFragment";
    private Button GetVerify;
    private Button Register;
    private EditText UserNameEt, InviteNumEt, VerifyNumEt, PassWordEt;
    /**
     * Copies of the field text, refreshed in afterTextChanged; they stay null until the first
     * edit, which the code-request check guards against. InviteNum is read only when the form is
     * submitted.
     */
    private String UserName, VerifyNum, PassWord, InviteNum;
    private TextView register_contract;
    private Timer timer;
    private TimerTask timerTask;
    /**
     * Countdown length in milliseconds; time counts down from this value in one-second steps.
     */
    private long CONUT_DOWN_TIME = 60000;  //60s倒计时
    private long time;
    private String strBefore = "获取验证码";
    private String strAfter = "秒后再次获取";
    private View ClearBtn, ClearBtn2, ClearBtn3;
    /**
     * Runs on the looper of the thread that created the handler, so the button can be changed here
     * while the timer ticks on its own thread. Each message shows the remaining seconds and then
     * subtracts 1000. Starting from 60000, the button shows 60 down to 1, and the tick that starts
     * at 0 drops time to -1000, which at once restores the original text, re-enables the button
     * and stops the timer.
     */
    Handler handler = new Handler() {
        @Override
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
     * Calling this twice, or before initTimer, does nothing, because both references are
     * null-checked and cleared. A cancelled java.util.Timer cannot be scheduled again, so
     * initTimer always builds a new one.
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
     * Resets time to the full countdown and creates a fresh Timer and task without scheduling
     * them; onClick schedules them with no delay and a one-second period.
     */
    private void initTimer() {
        time = CONUT_DOWN_TIME;
        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                Log.i("倒计时", time / 1000 + "s");
                // The task only posts a message; handleMessage does not read its what value.
                handler.sendEmptyMessage(1);
            }
        };
    }

    public RegisterFragment() {
    }

    @Override
    public String getTitle() {
        return "注册";
    }

    public static RegisterFragment newInstance() {
        RegisterFragment fragment = new RegisterFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_register, container, false);
        Register = (Button) rootView.findViewById(R.id.register);
        GetVerify = (Button) rootView.findViewById(R.id.get_verify_code);
        UserNameEt = (EditText) rootView.findViewById(R.id.register_username);
        VerifyNumEt = (EditText) rootView.findViewById(R.id.register_verify_num);
        PassWordEt = (EditText) rootView.findViewById(R.id.register_password);
        InviteNumEt = (EditText) rootView.findViewById(R.id.register_invite_num);
        register_contract = (TextView) rootView.findViewById(R.id.register_contract);
        ClearBtn = rootView.findViewById(R.id.clear);
        ClearBtn2 = rootView.findViewById(R.id.clear2);
        ClearBtn3 = rootView.findViewById(R.id.clear3);

        UserNameEt.setOnFocusChangeListener(this);
        VerifyNumEt.setOnFocusChangeListener(this);
        PassWordEt.setOnFocusChangeListener(this);
        UserNameEt.addTextChangedListener(this);
        VerifyNumEt.addTextChangedListener(this);
        PassWordEt.addTextChangedListener(this);

        Register.setOnClickListener(this);
        GetVerify.setOnClickListener(this);
        register_contract.setOnClickListener(this);
        ClearBtn.setOnClickListener(this);
        ClearBtn2.setOnClickListener(this);
        ClearBtn3.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Only the focused field's clear button is updated, because the same watcher serves all
        // three fields.
        if (UserNameEt.hasFocus()) {
            if (UserNameEt.getText().toString().length() > 0) {
                ClearBtn.setVisibility(View.VISIBLE);
            } else {
                ClearBtn.setVisibility(View.GONE);
            }
        }
        if (VerifyNumEt.hasFocus()) {
            if (VerifyNumEt.getText().toString().length() > 0) {
                ClearBtn2.setVisibility(View.VISIBLE);
            } else {
                ClearBtn2.setVisibility(View.GONE);
            }
        }
        if (PassWordEt.hasFocus()) {
            if (PassWordEt.getText().toString().length() > 0) {
                ClearBtn3.setVisibility(View.VISIBLE);
            } else {
                ClearBtn3.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Recomputes the copies and the register button after each edit to any of the three
        // watched fields; the invite field is not watched and never affects the button. For
        // example, an 11-character number, a 6-character code and an 8-character password enable
        // it, while a 5-character code disables it.
        UserName = UserNameEt.getText().toString();
        VerifyNum = VerifyNumEt.getText().toString();
        PassWord = PassWordEt.getText().toString();
        if (UserName.length() == 11 && VerifyNum.length() == 6 && PassWord.length() >= 6) {
            Register.setEnabled(true);
        } else {
            Register.setEnabled(false);
        }
    }

    /**
     * The register button was disabled in onClick and is re-enabled here only on failure; on
     * success the flow moves on through the host instead.
     */
    private void register(final RegisterModel model) {
        AlmezoVolleyClient.with(getContext()).register(model, new AlmezoApiHandler<RegisterModel>() {
            @Override
            public void onSuccess(int statusCode, RegisterModel response) {
                Log.i(TAG, "Success");
                if (response != null) {
                    // Passes the new username to the analytics agent's profile sign-in before any
                    // navigation happens.
                    MobclickAgent.onProfileSignIn(response.username);
                    // A positive jf shows a dialog built with that value, and the host is notified
                    // only when the dialog's cancel button is clicked; a jf of zero or less goes
                    // straight to the host. Both paths send the current username and password
                    // copies as extras.
                    if (response.jf > 0) {
                        AfterRegisterDialog dialog = new AfterRegisterDialog(getContext(), response.jf);
                        dialog.setListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (v.getId() == R.id.btn_cancel) {
                                    dialog.dismiss();
                                    Intent intent = new Intent();
                                    intent.putExtra("Username", UserName);
                                    intent.putExtra("Password", PassWord);
                                    mListener.onFragmentInteraction("RegisterSuccess", intent);
                                }
                            }
                        });
                        dialog.show();
                    } else {
                        Intent intent = new Intent();
                        intent.putExtra("Username", UserName);
                        intent.putExtra("Password", PassWord);
                        mListener.onFragmentInteraction("RegisterSuccess", intent);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, String response) {
                Log.e(TAG, String.valueOf(response));
                // The button is re-enabled first, so the user can retry even when the body cannot
                // be parsed.
                Register.setEnabled(true);
                Gson gson = new Gson();
                // Gson returns null for a null body, hence the null check on result; a body that
                // is no such Result shows nothing.
                try {
                    Result result = gson.fromJson(response, Result.class);
                    if (result != null && result.modelState != null && result.modelState.error != null) {
                        // getContext() returns null once the fragment is detached, so the toast is
                        // shown only while it is attached.
                        if (getContext() != null) {
                            Toast.makeText(getContext(), result.modelState.error.get(0).toString(), Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hides the keyboard each time the fragment resumes.
        KeyboardUtil.hideKeyboard(getActivity());
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.register) {
            // Disabling the button blocks repeat taps until a failure re-enables it. The password
            // copy is sent as both password and confirmPassword.
            Register.setEnabled(false);
            final RegisterModel model = new RegisterModel();
            model.username = UserName;
            model.password = PassWord;
            model.confirmPassword = PassWord;
            model.code = VerifyNum;
            InviteNum = InviteNumEt.getText().toString();
            // When an invite number is given, the server checks it first, and it is attached to
            // the model only if that check succeeds; a failed check re-enables the button without
            // registering.
            if (InviteNum.isEmpty()) {
                register(model);
            } else {
                AlmezoVolleyClient.with(this).checkInitePhone(InviteNum, new AlmezoApiHandler<RegisterModel>() {
                    @Override
                    public void onSuccess(int statusCode, RegisterModel response) {
                        model.invitePhone = InviteNum;
                        register(model);
                    }

                    @Override
                    public void onFailure(int statusCode, String response) {
                        Register.setEnabled(true);
                    }
                });
            }
        }
        if (v.getId() == R.id.get_verify_code) {
            // Only the length is checked: a null copy (no edit yet) or any length other than 11
            // shows a toast, and no code is requested.
            if (UserName == null || !(UserName.length() == 11)) {
                if (getContext() != null) {
                    Toast.makeText(getContext(), "请输入正确的手机号", Toast.LENGTH_SHORT).show();
                }
                return;
            }
            GetVerify.setEnabled(false);
            // Success needs no action because the countdown is already running; failure stops the
            // countdown and restores the button at once.
            AlmezoVolleyClient.with(this).getPhoneCode(UserName, new AlmezoApiHandler<RegisterModel>() {
                @Override
                public void onSuccess(int statusCode, RegisterModel response) {
                }

                @Override
                public void onFailure(int statusCode, String response) {
                    clearTimer();
                    GetVerify.setEnabled(true);
                    GetVerify.setText(strBefore);
                }
            });
            // The countdown starts as soon as the request is sent, without waiting for the answer.
            // The text set here shows 60, and the first tick, which fires with no delay, shows 60
            // again before time starts falling.
            initTimer();
            GetVerify.setText(time / 1000 + strAfter);
            timer.schedule(timerTask, 0, 1000);
        }
        if (v.getId() == ClearBtn.getId()) {
            UserNameEt.setText(null);
        }
        if (v.getId() == ClearBtn2.getId()) {
            VerifyNumEt.setText(null);
        }
        if (v.getId() == ClearBtn3.getId()) {
            PassWordEt.setText(null);
        }
        // Opens the contract page by passing its address to the host as a "Url" extra under the
        // "Web" action, then hides the keyboard if an activity is attached.
        if (v.getId() == R.id.register_contract) {
            Intent intent = new Intent();
            intent.putExtra("Url", "https://www.app.example/school/yhxy.html");
            mListener.onFragmentInteraction("Web", intent);
            if (getActivity() != null) {
                KeyboardUtil.hideKeyboard(getActivity());
            }
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Losing focus always hides the field's clear button; gaining focus shows it only when the
        // field already holds text.
        if (v.getId() == UserNameEt.getId()) {
            if (!hasFocus) {
                ClearBtn.setVisibility(View.GONE);
            } else if (UserNameEt.getText().length() > 0)
                ClearBtn.setVisibility(View.VISIBLE);
        }
        if (v.getId() == PassWordEt.getId()) {
            if (!hasFocus) {
                ClearBtn3.setVisibility(View.GONE);
            } else if (PassWordEt.getText().length() > 0)
                ClearBtn3.setVisibility(View.VISIBLE);
        }
        if (v.getId() == VerifyNumEt.getId()) {
            if (!hasFocus) {
                ClearBtn2.setVisibility(View.GONE);
            } else if (VerifyNumEt.getText().length() > 0)
                ClearBtn2.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the countdown so the timer thread stops posting to the handler once the fragment
        // is destroyed.
        clearTimer();
        KeyboardUtil.hideKeyboard(getActivity());
    }
}
