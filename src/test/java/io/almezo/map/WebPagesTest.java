/*
 * Runs the main activity logged in as a test user and opens the app's web screens: promo pages as
 * a Web home banner opens them, generic pages from the personal tab and the login screen, and
 * share screens. No web content loads; instead the cases drive the WebView shadow, fire
 * onPageStarted and onReceivedTitle themselves, and call the registered "productweb" bridge object
 * directly. A promo page's type decides which bar it shows. Bridge calls open screens, fill Basket
 * and are checked against the page's host. Sharing ends on a toast and a closed dialog because the
 * chat client is missing. Login before and logout after each case bracket the shared static state.
 */
package io.almezo.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import io.almezo.TestBackend;
import io.almezo.common.AppState;
import io.almezo.common.Basket;
import io.almezo.discovery.ad.DiscoveryAdPager;
import io.almezo.personal.coupons.ECouponsFragment;
import io.almezo.product.market.MarketProductDetailFragment;
import io.almezo.schoolandroid.MainActivity;
import io.almezo.schoolandroid.R;
import io.almezo.schoolandroid.login.LoginActivity;
import io.almezo.shop.market.NewMarketShopDetailFragment;
import io.almezo.takeout.basket.BasketFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/**
 * The app's own side of its web pages (the pages are outside addresses that load nothing here): promo
 * page bars and script bridge, generic pages, and sharing to WeChat, which is not installed here.
 */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {
    /**
     * promo appends a type such as normal, sell, recharge or share to this base.
     */
    private static final String PROMO = "https://www.shop.example/school/spring.html?type=";
    private MainActivity activity;

    @Before
    public void loggedIn() throws Exception {
        TestBackend.start();
        // The token is set before the activity is built, so the activity starts as this user.
        AppState.Token = TestBackend.login(RuntimeEnvironment.getApplication(), "13800000050");
        AppState.Username = "13800000050";
        AppState.IsLoggedIn = true;
        // Basket is static, so it is cleared so that counts such as getTotalCount() == 1 start
        // from zero.
        Basket.clear();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // AppState.User is filled in asynchronously, so no case starts until it holds this user.
        TestBackend.waitFor(() -> AppState.User != null && "13800000050".equals(AppState.User.username));
    }

    /** The app's own logout, so the next test finds no user. */
    @After
    public void logout() {
        activity.logout();
    }

    private Fragment top() {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private void back() {
        activity.getSupportFragmentManager().popBackStackImmediate();
    }

    /** Opens a promo page as a tapped home banner of type Web does. */
    private View promo(String type) {
        // AdType "Web" with an AdUrl is what a banner of that type carries.
        activity.onFragmentIntent(null, new Intent("io.almezo.discovery.activityAd").putExtra("AdType", "Web").putExtra("AdUrl", PROMO + type));
        assertTrue(top() instanceof ActivityProductWebFragment);
        return top().getView();
    }

    /** Taps the home banner's Web ad (m-xh's fourth; the pager holds a wrap-around copy at each end). */
    private View promoFromTheBanner() throws Exception {
        DiscoveryAdPager banner = (DiscoveryAdPager) activity.findViewById(R.id.ad_pager);
        // The pager is not moved until all six pages exist.
        TestBackend.waitFor(() -> banner.getAdapter() != null && banner.getAdapter().getCount() == 6);
        // false jumps without animation, so the current page is set before the tap.
        banner.setCurrentItem(4, false);
        banner.getChildAt(0).performClick();
        assertTrue(top() instanceof ActivityProductWebFragment);
        return top().getView();
    }

    private static void assertShown(View page, int... barsShown) {
        // Each bar must be VISIBLE exactly when it is listed in barsShown and GONE otherwise, so
        // passing none asserts that all three are hidden.
        int[] bars = {R.id.suspend_basket_btn, R.id.invite_layout, R.id.recharge_layout};
        for (int bar : bars) {
            boolean shown = false;
            for (int b : barsShown) shown |= b == bar;
            assertEquals(shown ? View.VISIBLE : View.GONE, page.findViewById(bar).getVisibility());
        }
    }

    /** The share dialog is up: sharing to the timeline or a chat ends in WeChat's absence. */
    private static void shareWithoutWeChat(int target) {
        // The looper is idled so the share dialog is actually showing before its target is looked
        // up.
        ShadowLooper.idleMainLooper();
        ShadowDialog.getLatestDialog().findViewById(target).performClick();
        assertEquals("您还未安装微信客户端", ShadowToast.getTextOfLatestToast());
        // The dialog closes even though the share failed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void promoPageBarFollowsItsType() {
        assertShown(promo("normal"));
        back();
        View sell = promo("sell");
        assertShown(sell, R.id.suspend_basket_btn);
        sell.findViewById(R.id.suspend_basket_btn).performClick();
        assertTrue(top() instanceof BasketFragment);
        back();
        // Two pops, one for the basket and one for the sell page, so the recharge page opens from
        // home rather than on top of the sell page.
        back();
        View recharge = promo("recharge");
        assertShown(recharge, R.id.recharge_layout);
        recharge.findViewById(R.id.recharge_btn).performClick();
        assertTrue(top() instanceof ECouponsFragment);
        back();
        View share = promo("share");
        assertShown(share, R.id.invite_layout);
        share.findViewById(R.id.invite_btn).performClick();
        shareWithoutWeChat(R.id.session_bt);
    }

    @Test
    public void promoPageScriptOpensScreensAndFillsTheBasket() throws Exception {
        View page = promoFromTheBanner();
        WebView web = (WebView) page.findViewById(R.id.web_view);
        // The banner's ad opens the sell type of the promo page.
        assertEquals(PROMO + "sell", shadowOf(web).getLastLoadedUrl());
        // what the WebView reports as the page loads
        shadowOf(web).getWebViewClient().onPageStarted(web, PROMO + "sell", null);
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "春季水果节");
        assertEquals("春季水果节", activity.mToolbar.getTitle());
        ActivityProductWebFragment.PrdouctWeb script =
                (ActivityProductWebFragment.PrdouctWeb) shadowOf(web).getJavascriptInterface("productweb");

        script.addCart("p-apple");
        TestBackend.waitFor(() -> Basket.getTotalCount() == 1);
        assertEquals("添加成功", ShadowToast.getTextOfLatestToast());
        // The basket keys entries by "product,sku"; adding p-apple put one of its k-apple-1 into
        // the basket.
        assertEquals(Integer.valueOf(1), Basket.menu.get("p-apple,k-apple-1"));
        assertEquals("1", ((TextView) page.findViewById(R.id.product_count)).getText().toString());
        assertEquals("1", ((TextView) activity.findViewById(R.id.basket_count)).getText().toString());
        script.addCart("p-mooncake");
        TestBackend.waitFor(() -> "该商品已下架!".equals(ShadowToast.getTextOfLatestToast()));
        // 280 is written directly so that the next add goes over the stock the backend reports;
        // that add is refused and the count stays at 280.
        Basket.putProductCount("p-apple,k-apple-1", 280);
        script.addCart("p-apple");
        TestBackend.waitFor(() -> "数量不能大于商品库存".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Integer.valueOf(280), Basket.menu.get("p-apple,k-apple-1"));

        script.goProduct("p-apple");
        assertTrue(top() instanceof MarketProductDetailFragment);
        back();
        script.goShop("shop-fruit");
        assertTrue(top() instanceof NewMarketShopDetailFragment);
        // the shop's answer is taken first: one that came after back() would reach a closed screen
        View logo = top().getView().findViewById(R.id.shop_logo);
        TestBackend.waitFor(logo::hasOnClickListeners);
        back();

        // a page of another host, reached by a link, gets no bridge
        shadowOf(web).getWebViewClient().onPageStarted(web, "https://elsewhere.example/x.html", null);
        // With the other host started, the bridge ignores goProduct and the promo page stays on
        // top.
        script.goProduct("p-apple");
        assertTrue(top() instanceof ActivityProductWebFragment);
    }

    /** Calls the page script's bridge as the WebView does: on a thread of its own, not the main one. */
    private static void onBridgeThread(Runnable call) throws InterruptedException {
        Thread bridge = new Thread(call);
        bridge.start();
        // join waits for the call to finish, and idling the looper then runs whatever it posted to
        // the main thread.
        bridge.join();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void loggedOutScriptAsksToLogIn() throws Exception {
        // Only the flag changes; the activity and the token from the setup stay as they were.
        AppState.IsLoggedIn = false;
        WebView web = (WebView) promo("sell").findViewById(R.id.web_view);
        shadowOf(web).getWebViewClient().onPageStarted(web, PROMO + "sell", null);
        ActivityProductWebFragment.PrdouctWeb script =
                (ActivityProductWebFragment.PrdouctWeb) shadowOf(web).getJavascriptInterface("productweb");
        onBridgeThread(() -> script.addCart("p-apple"));
        // The refused add shows a login dialog, and its button starts LoginActivity for a result.
        ShadowDialog.getLatestDialog().findViewById(R.id.login_btn).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // The add was refused, so the basket is still empty.
        assertEquals(0, Basket.getTotalCount());
        // the page's invite opens the share dialog
        onBridgeThread(script::invite);
        shareWithoutWeChat(R.id.session_bt);
    }

    @Test
    public void genericPagesShowTheirAddressAndTitle() {
        activity.findViewById(R.id.tab_personal).performClick();
        top().getView().findViewById(R.id.qrcode_btn).performClick();
        assertTrue(top() instanceof WebFragment);
        assertEquals("我的二维码", activity.mToolbar.getTitle());
        // The QR page's address carries the logged-in username as its mobile parameter.
        assertEquals("https://www.campus-shop.example/school/myqr.html?mobile=13800000050",
                shadowOf((WebView) top().getView().findViewById(R.id.web_view)).getLastLoadedUrl());
        back();

        top().getView().findViewById(R.id.recharge_btn).performClick();
        top().getView().findViewById(R.id.action_rule).performClick();
        assertTrue(top() instanceof WebFragment);
        assertEquals("规则", activity.mToolbar.getTitle());

        // LoginActivity is built on its own, and its agreement link opens a WebFragment in that
        // activity's container.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        login.findViewById(R.id.register_contract).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Fragment agreement = login.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(agreement instanceof WebFragment);
        assertEquals("https://www.shop.example/school/yhxy.html",
                shadowOf((WebView) agreement.getView().findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    @Test
    public void invitingFriendsAndSharingAProductNeedWeChat() throws Exception {
        activity.findViewById(R.id.tab_personal).performClick();
        top().getView().findViewById(R.id.share_btn).performClick();
        assertTrue(top() instanceof WebShareFragment);
        assertEquals("邀请好友", activity.mToolbar.getTitle());
        top().getView().findViewById(R.id.share_btn).performClick();
        shareWithoutWeChat(R.id.session_bt);

        activity.onFragmentIntent(null, new Intent("io.almezo.search.product").putExtra("ProductID", "p-apple"));
        TestBackend.waitFor(() -> top() instanceof MarketProductDetailFragment
                && "红富士苹果".equals(((TextView) top().getView().findViewById(R.id.product_name)).getText().toString()));
        top().getView().findViewById(R.id.share_btn).performClick();
        Fragment share = top();
        assertTrue(share instanceof WebShareProductFragment);
        // the dialog opens once the product has loaded
        TestBackend.waitFor(() -> {
            share.getView().findViewById(R.id.share_btn).performClick();
            return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
        });
        // This time the timeline target is tapped rather than a chat.
        shareWithoutWeChat(R.id.time_line_bt);
    }
}
