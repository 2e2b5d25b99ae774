/*
 * Drives LoginActivity's screens under Robolectric against the test backend. The screens are code
 * login, password login, register and password reset, plus the failures each can meet. The helpers
 * carry the steps the tests share: screen() lets the slide-in finish and returns the fragment on
 * top, and fillCode() asks for an SMS code and types the one the backend issued. assertLoggedIn()
 * waits for the activity to finish with RESULT_OK and checks AppState. Failures are made with
 * backend.fail and cleared with null afterwards, so a test can retry on the same form. destroy()
 * ends the activity and clears AppState after every test.
 */
package io.almezo.schoolandroid.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import io.almezo.TestBackend;
import io.almezo.backend.BackendServer;
import io.almezo.common.AppState;
import io.almezo.login.R;
import io.almezo.schoolandroid.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

/**
 * Login ends with RESULT_OK and the user in AppState, whichever way it goes; Back ends without.
 * The login dialog starts it for the Activity.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * Set by start(), and null in tests that never build LoginActivity; destroy() checks for that.
     */
    private ActivityController<LoginActivity> controller;

    private LoginActivity start() {
        // Built with no intent, as if started with no extras.
        controller = Robolectric.buildActivity(LoginActivity.class).setup();
        return controller.get();
    }

    @Before
    public void loggedOut() {
        AppState.IsLoggedIn = false;
    }

    /**
     * Ends the activity as the system does after finish(), so its fragments stop their code
     * countdowns, and leaves no user behind for the next test.
     */
    @After
    public void destroy() {
        // Null when the test built no LoginActivity, as in loginDialogStartsLoginForMainActivity.
        if (controller != null)
            controller.pause().stop().destroy();
        AppState.IsLoggedIn = false;
        AppState.Token = null;
        AppState.Username = null;
        AppState.User = null;
    }

    /** The screen on top of the activity's container. */
    private static View screen(LoginActivity activity) {
        // Pushed screens slide in; the next push waits for that.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // A push is committed and its view laid out only after the idle above, so reading sooner
        // could return the screen underneath.
        return activity.getSupportFragmentManager().findFragmentById(R.id.container).getView();
    }

    /** Types the phone, asks for an SMS code and types the one the backend sent. */
    private static void fillCode(BackendServer backend, View form, String phone) throws Exception {
        ((EditText) form.findViewById(R.id.register_username)).setText(phone);
        form.findViewById(R.id.get_verify_code).performClick();
        // The code is requested asynchronously, so the test waits until the backend holds one for
        // this phone before typing it.
        TestBackend.waitFor(() -> backend.codeFor(phone) != null);
        ((EditText) form.findViewById(R.id.register_verify_num)).setText(backend.codeFor(phone));
    }

    /** A new account is shown its bonus coins; closing that dialog goes on. */
    private static void closeBonusDialog() throws Exception {
        // The dialog shows only after the server's answer, so the wait is for a dialog that is
        // showing, not just any dialog.
        TestBackend.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_cancel).performClick();
    }

    private static void assertLoggedIn(LoginActivity activity, String phone) throws Exception {
        // Success ends the activity, so it is waited for before the result code is read.
        TestBackend.waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(phone, AppState.User.username);
        assertTrue(AppState.IsLoggedIn);
    }

    @Test
    public void codeLoginRegistersANewNumber() throws Exception {
        BackendServer backend = TestBackend.start();
        LoginActivity activity = start();
        View form = screen(activity);
        // A number the backend has not seen before: logging in by code creates the account, and
        // the new account gets the bonus dialog.
        fillCode(backend, form, "13800000001");
        form.findViewById(R.id.login_btn).performClick();
        closeBonusDialog();
        assertLoggedIn(activity, "13800000001");
    }

    @Test
    public void registeringLogsInWithThePassword() throws Exception {
        BackendServer backend = TestBackend.start();
        LoginActivity activity = start();
        // The path is code login, then password login, then register, each pushed on top of the
        // one before.
        screen(activity).findViewById(R.id.login_for_password_btn).performClick();
        screen(activity).findViewById(R.id.btn_register).performClick();
        View form = screen(activity);
        fillCode(backend, form, "13800000002");
        ((EditText) form.findViewById(R.id.register_password)).setText("secret1");
        form.findViewById(R.id.register).performClick();
        closeBonusDialog();
        // back on the password login, which logs in with the new account
        assertLoggedIn(activity, "13800000002");
        // Registering pops back to the password login, whose title is checked here.
        assertEquals("密码登录", activity.getSupportActionBar().getTitle());
    }

    /** Opens the password login and, from it, the screen behind the link. */
    private static View openFromPasswordLogin(LoginActivity activity, int link) {
        screen(activity).findViewById(R.id.login_for_password_btn).performClick();
        screen(activity).findViewById(link).performClick();
        return screen(activity);
    }

    private static void type(View form, int field, String text) {
        ((EditText) form.findViewById(field)).setText(text);
    }

    private static CharSequence error(View form, int field) {
        return ((EditText) form.findViewById(field)).getError();
    }

    @Test
    public void registerNeedsAKnownInviter() throws Exception {
        BackendServer backend = TestBackend.start();
        // Creates the inviter's account first; its token is used at the end to read its invites.
        String inviterToken = TestBackend.login(RuntimeEnvironment.getApplication(), "13800000003");
        LoginActivity activity = start();
        View form = openFromPasswordLogin(activity, R.id.btn_register);
        View register = form.findViewById(R.id.register);
        fillCode(backend, form, "13800000004");
        // With the code in place but no password, register stays disabled. Five characters still
        // leave it disabled and seven enable it, so the limit lies at six or seven.
        assertFalse(register.isEnabled());
        type(form, R.id.register_password, "12345");
        assertFalse(register.isEnabled());
        type(form, R.id.register_password, "secret4");
        assertTrue(register.isEnabled());

        // A number with no account as inviter: the request fails, register is enabled again, and
        // the register screen stays open.
        type(form, R.id.register_invite_num, "13899999999");
        register.performClick();
        TestBackend.waitFor(register::isEnabled);
        assertEquals("邀请人不存在", ShadowToast.getTextOfLatestToast());
        assertEquals("注册", activity.getSupportActionBar().getTitle());

        type(form, R.id.register_invite_num, "13800000003");
        register.performClick();
        // The known inviter gets through, and the bonus dialog's text is checked before it is
        // closed.
        TestBackend.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("送您50阡陌币,下单可抵扣5元",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.content_tv)).getText().toString());
        closeBonusDialog();
        assertLoggedIn(activity, "13800000004");
        // the inviter sees the new friend among the invited
        HttpURLConnection invites = (HttpURLConnection) new URL(backend.baseUrl() + "/user/invites").openConnection();
        invites.setRequestProperty("token", inviterToken);
        assertTrue(new String(invites.getInputStream().readAllBytes(), "UTF-8").contains("13800000004"));
    }

    @Test
    public void forgottenPasswordIsResetThenUsed() throws Exception {
        BackendServer backend = TestBackend.start();
        // The account must exist before its password can be reset.
        TestBackend.login(RuntimeEnvironment.getApplication(), "13800000005");
        LoginActivity activity = start();
        View form = openFromPasswordLogin(activity, R.id.forget_password);
        assertEquals("重置密码", activity.getSupportActionBar().getTitle());
        View submit = form.findViewById(R.id.submit);
        fillCode(backend, form, "13800000005");
        // The code alone does not enable submit; a password is needed too.
        assertFalse(submit.isEnabled());
        type(form, R.id.register_password, "newpass5");
        assertTrue(submit.isEnabled());

        String code = backend.codeFor("13800000005");
        // Same length, wrong first digit: a '1' becomes '2' and any other digit becomes '1', so a
        // code of 1234 is typed as 2234 and 5678 as 1678.
        type(form, R.id.register_verify_num, (code.charAt(0) == '1' ? "2" : "1") + code.substring(1));
        submit.performClick();
        // Submit is enabled again once the answer is in, so that is the wait before the toast is
        // read.
        TestBackend.waitFor(submit::isEnabled);
        assertEquals("验证码错误或已过期，请重试", ShadowToast.getTextOfLatestToast());

        // The right code now resets the password, and the password login it returns to logs in
        // with it.
        type(form, R.id.register_verify_num, code);
        submit.performClick();
        // back on the password login, which logs in with the new password
        assertLoggedIn(activity, "13800000005");
        assertEquals("密码登录", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void codeLoginChecksItsInput() throws Exception {
        BackendServer backend = TestBackend.start();
        LoginActivity activity = start();
        View form = screen(activity);
        View login = form.findViewById(R.id.login_btn);
        // Ten digits, one short of a mobile number, so no code is asked for.
        type(form, R.id.register_username, "1380000000");
        form.findViewById(R.id.get_verify_code).performClick();
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());

        fillCode(backend, form, "13800000006");
        String code = backend.codeFor("13800000006");
        // A code one digit short keeps login disabled; the full length enables it, even when the
        // code is wrong.
        type(form, R.id.register_verify_num, code.substring(1));
        assertFalse(login.isEnabled());
        type(form, R.id.register_verify_num, (code.charAt(0) == '1' ? "2" : "1") + code.substring(1));
        assertTrue(login.isEnabled());
        login.performClick();
        // A wrong code shows its error on the code field.
        TestBackend.waitFor(() -> error(form, R.id.register_verify_num) != null);
        assertEquals("验证码错误或已过期", error(form, R.id.register_verify_num).toString());

        // With no active network, login stops on the client before any request; the old network
        // info is put back afterwards.
        ShadowConnectivityManager network = shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE));
        NetworkInfo active = ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        network.setActiveNetworkInfo(null);
        login.performClick();
        assertEquals("当前无网络", ShadowToast.getTextOfLatestToast());
        network.setActiveNetworkInfo(active);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void passwordLoginChecksItsInput() throws Exception {
        TestBackend.start();
        TestBackend.login(RuntimeEnvironment.getApplication(), "13800000007");
        LoginActivity activity = start();
        screen(activity).findViewById(R.id.login_for_password_btn).performClick();
        View form = screen(activity);
        // An empty form gives an error on the phone field.
        form.findViewById(R.id.btn_login).performClick();
        assertEquals("请输入手机号", error(form, R.id.phone_num).toString());

        type(form, R.id.phone_num, "13800000007");
        // Five characters give the length error on the password field.
        type(form, R.id.password, "12345");
        form.findViewById(R.id.btn_login).performClick();
        assertEquals("密码至少6位", error(form, R.id.password).toString());

        // the account was made by code login and has no password yet
        type(form, R.id.password, "123456");
        form.findViewById(R.id.btn_login).performClick();
        TestBackend.waitFor(() -> error(form, R.id.password) != null);
        assertEquals("用户名或密码错误", error(form, R.id.password).toString());
        assertFalse(activity.isFinishing());
    }

    /** Waits for the toast a failed answer shows; the login form on top then has its progress gone. */
    private static View failedWith(String toast, LoginActivity activity) throws Exception {
        // The toast record is reset after the match, so a later wait for the same text cannot
        // match this toast again.
        TestBackend.waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
        View form = screen(activity);
        // The progress view is gone again, so the form can be used for another try.
        assertEquals(View.GONE, form.findViewById(R.id.login_progress).getVisibility());
        return form;
    }

    @Test
    public void codeLoginAndRegisterTakeANewTryAfterAFailure() throws Exception {
        BackendServer backend = TestBackend.start();
        LoginActivity activity = start();
        View form = screen(activity);
        fillCode(backend, form, "13800000008");
        // Status 0 on /acc/login is shown as a network error; fail(..., null) below removes that
        // failure again.
        backend.fail("/acc/login", 0);
        form.findViewById(R.id.login_btn).performClick();
        failedWith("网络异常", activity);
        // logged in, but the profile can't be had
        backend.fail("/acc/login", null);
        backend.fail("/user", 500);
        form.findViewById(R.id.login_btn).performClick();
        closeBonusDialog();
        failedWith("服务器错误", activity);
        backend.fail("/user", null);

        // From the same activity: password login, then register, for a second number.
        View register = openFromPasswordLogin(activity, R.id.btn_register);
        fillCode(backend, register, "13800000009");
        type(register, R.id.register_password, "secret9");
        backend.fail("/acc/reg", 0);
        register.findViewById(R.id.register).performClick();
        // Register stays disabled while its request runs and comes back enabled after the failure.
        assertFalse(register.findViewById(R.id.register).isEnabled());
        TestBackend.waitFor(register.findViewById(R.id.register)::isEnabled);
        backend.fail("/acc/reg", null);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void passwordLoginTakesANewTryAfterAFailure() throws Exception {
        BackendServer backend = TestBackend.start();
        TestBackend.login(RuntimeEnvironment.getApplication(), "13800000010");
        LoginActivity activity = start();
        // The reset form pushed on top of the password login.
        View reset = openFromPasswordLogin(activity, R.id.forget_password);
        fillCode(backend, reset, "13800000010");
        type(reset, R.id.register_password, "newpass10");
        // the new password logs in, but the profile can't be had
        backend.fail("/user", 500);
        reset.findViewById(R.id.submit).performClick();
        View form = failedWith("服务器错误", activity);
        backend.fail("/user", null);
        // The first retry meets a network failure; the second, with nothing failing, logs in with
        // the new password.
        backend.fail("/acc/login", 0);
        form.findViewById(R.id.btn_login).performClick();
        failedWith("网络异常", activity);
        backend.fail("/acc/login", null);
        form.findViewById(R.id.btn_login).performClick();
        assertLoggedIn(activity, "13800000010");
    }

    @Test
    public void loginDialogStartsLoginForMainActivity() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The same interaction that fragments send asks MainActivity to show the login prompt.
        main.onFragmentInteraction("LoginDialog", null);
        ShadowLooper.idleMainLooper();
        // The prompt's button starts LoginActivity for a result with the login request code.
        ShadowDialog.getLatestDialog().findViewById(R.id.login_btn).performClick();
        ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(LoginActivity.REQUEST_CODE_LOGIN, login.requestCode);
    }

    @Test
    public void backAtTheRootCancels() {
        LoginActivity activity = start();
        // Back on the first screen, with nothing to pop, finishes the activity with
        // RESULT_CANCELED.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
