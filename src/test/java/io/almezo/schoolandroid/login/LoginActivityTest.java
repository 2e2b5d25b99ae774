package io.almezo.schoolandroid.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import io.almezo.TestBackend;
import io.almezo.backend.BackendServer;
import io.almezo.common.AppState;
import io.almezo.login.R;
import io.almezo.schoolandroid.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * Login ends with RESULT_OK and the user in AppState, whichever way it goes; Back ends without.
 * The login dialog starts it for the Activity.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /** The screen on top of the activity's container. */
    private static View screen(LoginActivity activity) {
        // Pushed screens slide in; the next push waits for that.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return activity.getSupportFragmentManager().findFragmentById(R.id.container).getView();
    }

    /** Types the phone, asks for an SMS code and types the one the backend sent. */
    private static void fillCode(BackendServer backend, View form, String phone) throws Exception {
        ((EditText) form.findViewById(R.id.register_username)).setText(phone);
        form.findViewById(R.id.get_verify_code).performClick();
        TestBackend.waitFor(() -> backend.codeFor(phone) != null);
        ((EditText) form.findViewById(R.id.register_verify_num)).setText(backend.codeFor(phone));
    }

    /** A new account is shown its bonus coins; closing that dialog goes on. */
    private static void closeBonusDialog() throws Exception {
        TestBackend.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_cancel).performClick();
    }

    private static void assertLoggedIn(LoginActivity activity, String phone) throws Exception {
        TestBackend.waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(phone, AppState.User.username);
        assertTrue(AppState.IsLoggedIn);
    }

    @Test
    public void codeLoginRegistersANewNumber() throws Exception {
        BackendServer backend = TestBackend.start();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View form = screen(activity);
        fillCode(backend, form, "13800000001");
        form.findViewById(R.id.login_btn).performClick();
        closeBonusDialog();
        assertLoggedIn(activity, "13800000001");
    }

    @Test
    public void registeringLogsInWithThePassword() throws Exception {
        BackendServer backend = TestBackend.start();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        screen(activity).findViewById(R.id.login_for_password_btn).performClick();
        screen(activity).findViewById(R.id.btn_register).performClick();
        View form = screen(activity);
        fillCode(backend, form, "13800000002");
        ((EditText) form.findViewById(R.id.register_password)).setText("secret1");
        form.findViewById(R.id.register).performClick();
        closeBonusDialog();
        // back on the password login, which logs in with the new account
        assertLoggedIn(activity, "13800000002");
        assertEquals("密码登录", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void loginDialogStartsLoginForMainActivity() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onFragmentInteraction("LoginDialog", null);
        ShadowLooper.idleMainLooper();
        ShadowDialog.getLatestDialog().findViewById(R.id.login_btn).performClick();
        ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(LoginActivity.REQUEST_CODE_LOGIN, login.requestCode);
    }

    @Test
    public void backAtTheRootCancels() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
