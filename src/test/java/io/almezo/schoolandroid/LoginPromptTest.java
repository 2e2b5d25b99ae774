/*
 * Covers the login prompt from each entry point that needs a user, and what a login made from it
 * leaves behind. loggedOut() clears both the static AppState fields and the stored "QM"
 * preferences, so no earlier login can be restored. After each test, logout() uses the activity's
 * own logout. The first test walks the tabs and screens, and each time expects a prompt dialog
 * whose button starts LoginActivity for a result. The second test finishes a login and hands the
 * result back to MainActivity by hand. It then clears the statics to stand for a new process and
 * checks that SplashActivity restores the user from storage.
 */
package io.almezo.schoolandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import io.almezo.TestBackend;
import io.almezo.backend.BackendServer;
import io.almezo.common.AppState;
import io.almezo.common.Basket;
import io.almezo.discovery.pagerfragment.RecommendFragment;
import io.almezo.map.ActivityProductWebFragment;
import io.almezo.map.WebAfterSaleFragment;
import io.almezo.personal.PersonalFragment;
import io.almezo.product.market.CategoryFragment;
import io.almezo.schoolandroid.login.LoginActivity;
import io.almezo.schoolandroid.splash.SplashActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** Each place that needs a login asks for it; a login made there is kept across a restart. */
@RunWith(RobolectricTestRunner.class)
public class LoginPromptTest {
    /**
     * The MainActivity of the current test, built fresh by loggedOut(); logout() and every step
     * read it.
     */
    private MainActivity activity;

    @Before
    public void loggedOut() throws Exception {
        TestBackend.start();
        AppState.IsLoggedIn = false;
        AppState.Token = null;
        AppState.Username = null;
        // The basket is static too, and the first test ends by asserting it is still empty.
        Basket.clear();
        // Token and Username are the stored entries that the splash restores in the second test,
        // so removing them makes the start truly logged out; commit() writes them before the
        // activity is built.
        RuntimeEnvironment.getApplication().getSharedPreferences("QM", Context.MODE_PRIVATE).edit()
                .remove("Token").remove("Username").commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The app's own logout, so the next test finds no user. */
    @After
    public void logout() {
        activity.logout();
    }

    private Fragment top() {
        // Lets pending fragment transactions commit before the container is read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** The first product of a list once the backend has filled it. */
    private static View firstItem(View screen) throws Exception {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.product_list);
        // The list fills from the backend asynchronously, so the wait is for row 0 to be laid out,
        // not just for adapter items.
        TestBackend.waitFor(() -> list.findViewHolderForAdapterPosition(0) != null);
        return list.findViewHolderForAdapterPosition(0).itemView;
    }

    /** The login the user was just sent to, started so that MainActivity gets its result. */
    private Intent startedLogin() {
        // Takes the next start-for-result off the recorded queue, so each call checks exactly one
        // start and none is counted twice.
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        // The request code is what routes LoginActivity's result back to MainActivity.
        assertEquals(LoginActivity.REQUEST_CODE_LOGIN, login.requestCode);
        return login.intent;
    }

    /** A login prompt is up: its login button sends the user to LoginActivity. */
    private void loginFromPrompt() {
        // The prompt is shown from posted work, so the queue is run before the latest dialog is
        // read.
        ShadowLooper.idleMainLooper();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        prompt.findViewById(R.id.login_btn).performClick();
        // The login button closes the prompt as well as starting the login.
        assertFalse(prompt.isShowing());
        startedLogin();
    }

    @Test
    public void everyPlaceThatNeedsALoginAsksForIt() throws Exception {
        // home: add a recommended product
        Fragment home = top();
        // The recommend page is a child fragment of the home fragment and gets its view later, so
        // the wait is on both conditions.
        TestBackend.waitFor(() -> home.getChildFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof RecommendFragment && f.getView() != null));
        Fragment recommend = home.getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof RecommendFragment).findFirst().get();
        // Adding to the basket while logged out brings up the prompt instead.
        firstItem(recommend.getView()).findViewById(R.id.action_add).performClick();
        loginFromPrompt();

        // categories: add a product
        activity.findViewById(R.id.tab_order).performClick();
        // The order tab opens the category screen, whose first product is then added.
        assertTrue(top() instanceof CategoryFragment);
        firstItem(top().getView()).findViewById(R.id.action_add).performClick();
        loginFromPrompt();

        // basket tab asks first, Me goes straight to the login
        activity.findViewById(R.id.tab_basket).performClick();
        loginFromPrompt();
        // The Me tab skips the prompt and starts LoginActivity at once.
        activity.findViewById(R.id.tab_personal).performClick();
        startedLogin();
        // Neither the basket tab nor the Me tab switched screens while logged out: the category
        // screen is still on top.
        assertTrue(top() instanceof CategoryFragment);

        // the help page's self-service, and a promo page's bar
        activity.findViewById(R.id.tab_main).performClick();
        // The home screen's message button opens the help page.
        top().getView().findViewById(R.id.message_btn).performClick();
        assertTrue(top() instanceof WebAfterSaleFragment);
        top().getView().findViewById(R.id.action_self_service).performClick();
        loginFromPrompt();
        // An ad intent of type Web opens the promo page at the given URL; its floating basket
        // button is the last entry point checked.
        activity.onFragmentIntent(null, new Intent("io.almezo.discovery.activityAd").putExtra("AdType", "Web")
                .putExtra("AdUrl", "https://www.shop.example/school/spring.html?type=sell"));
        assertTrue(top() instanceof ActivityProductWebFragment);
        top().getView().findViewById(R.id.suspend_basket_btn).performClick();
        loginFromPrompt();
        // None of the tries above put anything in the basket, so every one of them was stopped by
        // the prompt.
        assertEquals(0, Basket.getTotalCount());
    }

    @Test
    public void loginFromAPromptIsKeptAcrossARestart() throws Exception {
        // Keeps the backend at hand, because the SMS code has to be read from it.
        BackendServer backend = TestBackend.start();
        activity.findViewById(R.id.tab_personal).performClick();
        Intent started = startedLogin();

        // Built from the intent MainActivity started, so LoginActivity sees what it was started
        // with.
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class, started).setup();
        LoginActivity login = controller.get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        View form = login.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        ((EditText) form.findViewById(R.id.register_username)).setText("13800000021");
        form.findViewById(R.id.get_verify_code).performClick();
        // The code is sent asynchronously, so the test waits until the backend holds one for this
        // number.
        TestBackend.waitFor(() -> backend.codeFor("13800000021") != null);
        ((EditText) form.findViewById(R.id.register_verify_num)).setText(backend.codeFor("13800000021"));
        form.findViewById(R.id.login_btn).performClick();
        TestBackend.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // A new number gets the bonus dialog first; closing it lets the login finish.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
        TestBackend.waitFor(login::isFinishing);
        // Robolectric does not deliver results between activities, so the login's result is handed
        // to MainActivity the way the system would.
        shadowOf(activity).receiveResult(started, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        // The token from this login, compared below with the one restored at the next start.
        String token = AppState.Token;
        controller.pause().stop().destroy();

        // the process ends; the next start finds the login where it left it
        AppState.IsLoggedIn = false;
        AppState.Token = null;
        AppState.Username = null;
        // The checks run right after setup(), so the splash restores the login during its creation
        // and does not wait for the network.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertTrue(AppState.IsLoggedIn);
        assertEquals("13800000021", AppState.Username);
        assertEquals(token, AppState.Token);
        Intent[] main = new Intent[1];
        // A one-element array, because the lambda can only assign through an effectively final
        // variable.
        TestBackend.waitFor(() -> (main[0] = shadowOf(splash).getNextStartedActivity()) != null);
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class, main[0]).setup().get();
        restarted.findViewById(R.id.tab_personal).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Logged in, the Me tab now switches to PersonalFragment instead of starting the login.
        assertTrue(restarted.mCurrentFragment instanceof PersonalFragment);
    }
}
