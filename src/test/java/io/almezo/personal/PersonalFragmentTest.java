/*
 * Robolectric tests drive MainActivity's Me tab and the screens it opens against a BackendServer
 * started for each test, then check the backend's own record through direct HTTP calls made with
 * the same account token. Every test begins in openMeTab, which registers a fresh phone number,
 * writes its token into the static AppState, and waits until the personal fragment shows that
 * number. The helpers top, open and dialog run the main looper before reading the fragment
 * container or the latest dialog, so work posted by a click has run before anything is asserted.
 * Permission requests reach the activity as started-for-result intents without a component:
 * gallery skips them and answer replies to them. AppState and Basket are static, so setup resets
 * what would otherwise carry over between tests.
 */
package io.almezo.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.almezo.TestBackend;
import io.almezo.backend.BackendServer;
import io.almezo.common.AppState;
import io.almezo.common.Basket;
import io.almezo.discovery.DiscoveryNewFragment;
import io.almezo.map.WebAfterSaleFragment;
import io.almezo.map.WebFragment;
import io.almezo.personal.about.PersonalAboutFragment;
import io.almezo.personal.coupons.ECouponsFragment;
import io.almezo.personal.settings.PersonalSettingsFragment;
import io.almezo.schoolandroid.MainActivity;
import io.almezo.schoolandroid.login.LoginActivity;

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
import org.robolectric.shadows.ShadowToast;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/** The Me tab against the backend: the account summary, its settings, and the pages it links to. */
@RunWith(RobolectricTestRunner.class)
public class PersonalFragmentTest {
    /**
     * Static so the count survives JUnit's new instance per test, giving each setup its own
     * account: the first test gets "1370000" + "0001" = 13700000001, the second 13700000002.
     */
    private static int phones;
    private BackendServer backend;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private String phone, token;

    /** A new account, logged in as SplashActivity leaves it, and the Me tab open. */
    @Before
    public void openMeTab() throws Exception {
        // A backend per test, so accounts, orders and forced failures never leak from one test
        // into the next.
        backend = TestBackend.start();
        // Basket is static; clearing it keeps one test's items out of the counts the logout test
        // asserts.
        Basket.clear();
        phone = "1370000" + String.format("%04d", ++phones);
        token = TestBackend.login(RuntimeEnvironment.getApplication(), phone);
        // AppState is filled in as a logged-in launch leaves it; User is cleared so the user shown
        // is loaded from this backend, not left over from an earlier test's account.
        AppState.Token = token;
        AppState.Username = phone;
        AppState.IsLoggedIn = true;
        AppState.User = null;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        activity.findViewById(io.almezo.schoolandroid.R.id.tab_personal).performClick();
        // Waiting for the username as well as the fragment means the user's answer has arrived
        // before any test reads the Me tab.
        TestBackend.waitFor(() -> top() instanceof PersonalFragment && phone.equals(text(top().getView(), R.id.txt_username)));
    }

    /**
     * Runs a second of main-looper time so posted fragment transactions and answer callbacks
     * complete, then reads whatever fragment occupies the container.
     */
    private Fragment top() {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return activity.getSupportFragmentManager().findFragmentById(io.almezo.schoolandroid.R.id.container);
    }

    /**
     * Throws ClassCastException if the id is not a TextView and NullPointerException if the view
     * lacks it, so a wrong id fails the test at once.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Opens a screen from the Me tab and waits until it is on top. */
    private View open(int button, Class<? extends Fragment> screen) {
        // The click goes to the current top fragment; the exact class is compared, so a subclass
        // of the expected screen fails.
        top().getView().findViewById(button).performClick();
        Fragment shown = top();
        assertEquals(screen, shown.getClass());
        return shown.getView();
    }

    private static Dialog dialog() {
        // Idling first lets a dialog posted by the last click be shown; when none was opened, the
        // previous dialog is returned, which tests use with assertSame to prove nothing new
        // appeared.
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    /** The backend's answer to a call with this account's token. */
    private JsonObject call(String method, String path, String body) throws Exception {
        // A null body sends the request without one; the answer must be a JSON object, since
        // getAsJsonObject throws on an array or a primitive.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(backend.baseUrl() + path)).header("token", token)
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        String answer = HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString()).body();
        return JsonParser.parseString(answer).getAsJsonObject();
    }

    /** The user's logo as the backend has it, or null. */
    private String logo() {
        // Any failure of the call becomes an AssertionError, so callers such as the polling lambda
        // need not declare checked exceptions.
        try {
            JsonElement logo = call("GET", "/user", null).get("logo");
            return logo == null ? null : logo.getAsString();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The next screen started for a result, passing over permission requests; null if none. */
    private ShadowActivity.IntentForResult gallery() {
        ShadowActivity.IntentForResult next;
        // Permission requests are implicit intents with no component, so they are dropped until an
        // explicit screen or an empty queue (null) is reached.
        do next = shadowOf(activity).getNextStartedActivityForResult(); while (next != null && next.intent.getComponent() == null);
        return next;
    }

    /** Answers a permission request as the system's dialog does; returns the permission asked for. */
    private String answer(ShadowActivity.IntentForResult request, int result) {
        // Only the first requested permission is answered, since the results array has a single
        // entry; the reply always carries RESULT_OK, with the grant or denial in the results
        // extra.
        String[] asked = request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result}));
        return asked[0];
    }

    /** The gallery's answer: one picture, a copy of the default avatar. */
    private Intent picked() throws Exception {
        // The default avatar is copied to a temporary file so the upload reads a real picture
        // path, returned as a one-element "Images" list to match the picker's limit of one.
        Path picture = Files.createTempFile("avatar", ".png");
        Files.write(picture, Files.readAllBytes(Path.of("src/main/res/drawable/qm_logo_user.png")));
        return new Intent().putStringArrayListExtra("Images", new ArrayList<>(Arrays.asList(picture.toString())));
    }

    /**
     * A new account starts with no nickname, 50 coins and two red packets, and the to-ship badge
     * stays hidden while its count is zero.
     */
    @Test
    public void meTabShowsTheAccountAndOrderBadges() throws Exception {
        View me = top().getView();
        assertEquals("未填写昵称", text(me, R.id.txt_nickname));
        assertEquals("50", text(me, R.id.integral_tv));
        assertEquals("2", text(me, R.id.red_packet_count_tv));
        assertEquals("充值阡陌币，下单直接抵现", text(me, R.id.recharge_prompt));
        assertEquals("我的二维码", text(me, R.id.qr_name_tv));
        assertEquals(View.GONE, me.findViewById(R.id.wait_send_count).getVisibility());

        // two shops' orders paid in one go wait for shipping
        String address = call("POST", "/address", "{\"receiver\":\"张三\",\"telephone\":\"" + phone + "\",\"detail\":\"101室\","
                + "\"province\":{\"id\":\"p-zj\"},\"city\":{\"id\":\"c-hz\"},\"area\":{\"id\":\"a-xh\"}}").get("id").getAsString();
        // Format template for one shop's order of one item: the arguments are shop id, product id
        // and SKU id.
        String line = "{\"shop\":{\"id\":\"%s\"},\"orderProducts\":{\"items\":[{\"product\":{\"id\":\"%s\"},\"sku\":{\"id\":\"%s\"},\"num\":1}]}}";
        String order = call("POST", "/mainOrder", "{\"market\":{\"id\":\"m-xh\"},\"userAddress\":{\"id\":\"" + address + "\"},"
                + "\"orders\":{\"items\":[" + String.format(line, "shop-fruit", "p-apple", "k-apple-1") + ","
                + String.format(line, "shop-tea", "p-milktea", "k-milktea-m") + "]}}").get("id").getAsString();
        // One main order holding two shop orders is marked paid, so two orders await shipping.
        assertTrue(backend.markPaid(order));
        // the user leaves the app and comes back
        controller.pause().resume();
        // Pausing and resuming the activity makes the Me tab reload; the badge then shows 2, one
        // per shop order, while the to-receive badge stays hidden.
        TestBackend.waitFor(() -> top().getView().findViewById(R.id.wait_send_count).getVisibility() == View.VISIBLE);
        assertEquals("2", text(top().getView(), R.id.wait_send_count));
        assertEquals(View.GONE, top().getView().findViewById(R.id.wait_recevie_count).getVisibility());
    }

    /**
     * Returning to the home tab first leaves room for a later switch to the Me tab, which is what
     * starts the login.
     */
    @Test
    public void loggedOutMeTabAsksToLogIn() {
        activity.findViewById(io.almezo.schoolandroid.R.id.tab_main).performClick();
        // the tab bar takes one tap at a time (ButterKnife lets the next one through on the main looper)
        ShadowLooper.idleMainLooper();
        // Only the logged-in flag is cleared; the token stays, so the tab's decision rests on
        // IsLoggedIn alone.
        AppState.IsLoggedIn = false;
        activity.findViewById(io.almezo.schoolandroid.R.id.tab_personal).performClick();
        ShadowActivity.IntentForResult login;
        // Skips permission requests; without a null check the loop throws if the login screen was
        // never started.
        do login = shadowOf(activity).getNextStartedActivityForResult(); while (login.intent.getComponent() == null);
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(LoginActivity.REQUEST_CODE_LOGIN, login.requestCode);
        // After the login screen is started, the home fragment stays current rather than the Me
        // tab.
        ShadowLooper.idleMainLooper();
        assertTrue(activity.mCurrentFragment instanceof DiscoveryNewFragment);
    }

    /**
     * A nickname of spaces is refused locally with a toast and the dialog kept open; surrounding
     * spaces are trimmed before saving.
     */
    @Test
    public void nicknameIsChangedButNeverBlank() throws Exception {
        View settings = open(R.id.cover_btn, PersonalSettingsFragment.class);
        TestBackend.waitFor(() -> "未填写昵称".equals(text(settings, R.id.nick_name_tv)));

        settings.findViewById(R.id.nick_name_btn).performClick();
        Dialog edit = dialog();
        ((EditText) edit.findViewById(R.id.et1)).setText("   ");
        edit.findViewById(R.id.confirm_btn).performClick();
        assertEquals("昵称不能为空", ShadowToast.getTextOfLatestToast());
        assertTrue(edit.isShowing());

        // a refused change leaves the nickname as it was
        backend.fail("/user", 500);
        ((EditText) edit.findViewById(R.id.et1)).setText("小红");
        // With /user forced to answer 500 the save fails with the server-error toast, and neither
        // the screen nor AppState.User takes the new name; failing with null afterwards restores
        // normal answers.
        edit.findViewById(R.id.confirm_btn).performClick();
        TestBackend.waitFor(() -> "服务器错误".equals(ShadowToast.getTextOfLatestToast()));
        backend.fail("/user", null);
        assertEquals("未填写昵称", text(settings, R.id.nick_name_tv));
        assertNull(AppState.User.nickname);
        assertTrue(edit.isShowing());

        ((EditText) edit.findViewById(R.id.et1)).setText(" 小明 ");
        edit.findViewById(R.id.confirm_btn).performClick();
        TestBackend.waitFor(() -> !edit.isShowing());
        assertEquals("小明", text(settings, R.id.nick_name_tv));
        assertEquals("小明", call("GET", "/user", null).get("nickname").getAsString());
        // Back on the Me tab, the summary picks up the new nickname.
        activity.getSupportFragmentManager().popBackStackImmediate();
        TestBackend.waitFor(() -> "小明".equals(text(top().getView(), R.id.txt_nickname)));
    }

    @Test
    public void pickedAvatarIsUploadedAsTheUsersLogo() throws Exception {
        // the home tab's location request from the start, refused (it asks once more)
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, answer(shadowOf(activity).getNextStartedActivityForResult(), PackageManager.PERMISSION_DENIED));
        answer(shadowOf(activity).getNextStartedActivityForResult(), PackageManager.PERMISSION_DENIED);
        View settings = open(R.id.cover_btn, PersonalSettingsFragment.class);
        TestBackend.waitFor(() -> "未填写昵称".equals(text(settings, R.id.nick_name_tv)));
        // the Me tab asked for storage on the way; a "don't ask again" denial ends its asking
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, answer(shadowOf(activity).getNextStartedActivityForResult(), PackageManager.PERMISSION_DENIED));
        // After a denial, no further request is queued.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // the picker waits for the permission and opens once it is granted
        settings.findViewById(R.id.person_logo_btn).performClick();
        // Tapping the logo button queues exactly one new request and no picker until it is
        // answered.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // The shadow application grants the permission as well as the reply, so any later check of
        // it by the app also passes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        answer(request, PackageManager.PERMISSION_GRANTED);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(io.almezo.gallery.GalleryActivity.class.getName(), picker.intent.getComponent().getClassName());
        // The picker is limited to one picture.
        assertEquals(1, picker.intent.getIntExtra("Limit", 0));

        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, picked());
        // The upload is done once AppState.User.logo is set; that value must equal the backend's
        // logo, stored under its pictures path with an "up-" prefix.
        TestBackend.waitFor(() -> AppState.User.logo != null);
        String logo = call("GET", "/user", null).get("logo").getAsString();
        assertEquals(AppState.User.logo, logo);
        assertTrue(logo.startsWith(backend.baseUrl() + "/pictures/up-"));
    }

    @Test
    public void logoutClearsTheBasketAndLoginAndStartsAgainOnHome() throws Exception {
        // Basket entries are keyed by product id and SKU id joined with a comma; two are added so
        // logout has something to clear.
        Basket.putProductCount("p-apple,k-apple-1", 2);
        View settings = open(R.id.cover_btn, PersonalSettingsFragment.class);
        settings.findViewById(R.id.logout_btn).performClick();
        // Logout asks for confirmation before clearing the basket, the login state and the token
        // saved in the "QM" preferences.
        dialog().findViewById(R.id.btn_confirm).performClick();

        assertEquals(0, Basket.getTotalCount());
        assertFalse(AppState.IsLoggedIn);
        assertNull(AppState.Token);
        assertNull(activity.getSharedPreferences("QM", Context.MODE_PRIVATE).getString("Token", null));
        assertTrue(activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The intent the finishing activity started is launched as a fresh MainActivity, which
        // opens on the home tab.
        MainActivity again = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertTrue(again.mCurrentFragment instanceof DiscoveryNewFragment);
    }

    @Test
    public void aboutQrCodeAndHelpPagesOpen() {
        // The about page shows the version and title; each page is popped so the next button is
        // clicked on the Me tab again.
        View about = open(R.id.about_btn, PersonalAboutFragment.class);
        assertEquals("V1.1.1", text(about, R.id.version_tv));
        assertEquals("关于我们", activity.mToolbar.getTitle());
        activity.getSupportFragmentManager().popBackStackImmediate();

        View qr = open(R.id.qrcode_btn, WebFragment.class);
        assertEquals("我的二维码", activity.mToolbar.getTitle());
        WebView page = (WebView) qr.findViewById(R.id.web_view);
        // The QR page loads a URL carrying this account's phone number.
        assertEquals("https://www.campus-shop.example/school/myqr.html?mobile=" + phone, shadowOf(page).getLastLoadedUrl());
        activity.getSupportFragmentManager().popBackStackImmediate();

        open(R.id.feedback_btn, WebAfterSaleFragment.class);
        assertEquals("客服帮助", activity.mToolbar.getTitle());
        activity.getSupportFragmentManager().popBackStackImmediate();

        open(R.id.service_btn, WebAfterSaleFragment.class);
        assertEquals("客服帮助", activity.mToolbar.getTitle());
    }

    @Test
    public void applyingToStartAGroupNeedsTwoConfirmations() throws Exception {
        // Applying takes a first dialog and then a second confirmation before the request goes out
        // and succeeds.
        top().getView().findViewById(R.id.action_crowd).performClick();
        dialog().findViewById(R.id.confirm_btn).performClick();
        Dialog sure = dialog();
        // The dialog's content view serves as the root because text searches within a View.
        assertEquals("是否确定申请?", text(sure.findViewById(android.R.id.content), R.id.hint_content));
        sure.findViewById(R.id.btn_confirm).performClick();
        TestBackend.waitFor(() -> "申请成功".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void meTabAndSettingsWaitForTheUser() throws Exception {
        // The finally block lifts the forced failure even when an assertion fails part way.
        backend.fail("/user", 500);
        try {
            // the app started again while the user can't be loaded
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            activity.findViewById(io.almezo.schoolandroid.R.id.tab_personal).performClick();
            TestBackend.waitFor(() -> top() instanceof PersonalFragment);
            View coins = open(R.id.recharge_btn, ECouponsFragment.class);
            assertEquals("阡陌币:0", text(coins, R.id.qmb_count_tv));
            activity.getSupportFragmentManager().popBackStackImmediate();

            // The toast record is reset so the server-error toast awaited comes from the settings
            // screen, not from the Me tab's earlier load.
            ShadowToast.reset();
            View settings = open(R.id.cover_btn, PersonalSettingsFragment.class);
            TestBackend.waitFor(() -> "服务器错误".equals(ShadowToast.getTextOfLatestToast()));
            Dialog before = ShadowDialog.getLatestDialog();
            settings.findViewById(R.id.nick_name_btn).performClick();
            // Without a user, the nickname button opens no dialog, and with storage granted the
            // logo button still starts no picker.
            assertSame(before, dialog());
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
            settings.findViewById(R.id.person_logo_btn).performClick();
            assertNull(gallery());
        } finally {
            backend.fail("/user", null);
        }
    }

    @Test
    public void avatarUploadingWhenTheAppClosesStillBecomesTheLogo() throws Exception {
        // Storage is granted up front, so tapping the logo opens the picker directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        View settings = open(R.id.cover_btn, PersonalSettingsFragment.class);
        TestBackend.waitFor(() -> "未填写昵称".equals(text(settings, R.id.nick_name_tv)));
        settings.findViewById(R.id.person_logo_btn).performClick();
        ShadowActivity.IntentForResult picker = gallery();
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, picked());
        // The activity is destroyed just after the picture is returned; the upload still
        // completes, as polling the backend's logo shows.
        controller.pause().stop().destroy();
        TestBackend.waitFor(() -> logo() != null);
        assertTrue(logo().startsWith(backend.baseUrl() + "/pictures/up-"));
    }
}
