/*
 * Robolectric tests cover the wallet screens reached from the Me tab: the red-packet pager, coin
 * recharge and coupon codes with their paged history, and earnings with withdrawals and invited
 * friends, all against a BackendServer started per test. Setup follows the same pattern as the Me
 * tab tests, waiting for the coin balance to show. backend.fail(path, status) forces answers for
 * one path and null restores them; status 0 yields the network-error toast and 500 the
 * server-error toast. Several tests destroy the activity right after a request and then settle,
 * checking the backend to prove the request still took effect. Paging is checked against a page
 * size of ten, including reloads that race with a page request.
 */
package io.almezo.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.almezo.TestBackend;
import io.almezo.backend.BackendServer;
import io.almezo.common.AppState;
import io.almezo.discovery.DiscoveryNewFragment;
import io.almezo.map.WebFragment;
import io.almezo.personal.coupons.ECouponsFragment;
import io.almezo.personal.redpacket.MyRedPacketPagerFragment;
import io.almezo.schoolandroid.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.concurrent.TimeUnit;

/** Red packets, coins (recharge, coupon codes, history) and earnings, reached from the Me tab. */
@RunWith(RobolectricTestRunner.class)
public class PersonalWalletTest {
    /**
     * Gives each test its own account: "1350000" + "0001" = 13500000001 for the first test.
     */
    private static int phones;
    private BackendServer backend;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private String phone, token;

    /** A new account (50 coins, two red packets), logged in as SplashActivity leaves it, on the Me tab. */
    @Before
    public void openMeTab() throws Exception {
        backend = TestBackend.start();
        phone = "1350000" + String.format("%04d", ++phones);
        token = TestBackend.login(RuntimeEnvironment.getApplication(), phone);
        AppState.Token = token;
        AppState.Username = phone;
        AppState.IsLoggedIn = true;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        activity.findViewById(io.almezo.schoolandroid.R.id.tab_personal).performClick();
        // Waiting for the balance of 50 ensures the user has loaded before tests read the Me tab.
        TestBackend.waitFor(() -> top() instanceof PersonalFragment && "50".equals(text(top().getView(), R.id.integral_tv)));
    }

    /**
     * Runs a second of main-looper time so posted transactions and answers complete, then reads
     * the container's fragment.
     */
    private Fragment top() {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return activity.getSupportFragmentManager().findFragmentById(io.almezo.schoolandroid.R.id.container);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Reads from the row's view holder, which is null for a row not laid out yet, so callers go
     * through shown or idle the looper first.
     */
    private static String text(RecyclerView list, int position, int id) {
        return text(list.findViewHolderForAdapterPosition(position).itemView, id);
    }

    /**
     * Idles first so a dialog posted by the last click is shown; with no new dialog it returns the
     * previous one.
     */
    private static Dialog dialog() {
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    /** Taps the screen's toolbar menu entry. */
    private void tapMenu() {
        // The first toolbar menu item is dispatched through onMenuItemSelected on the options
        // panel, the path a real tap takes.
        MenuItem item = activity.mToolbar.getMenu().getItem(0);
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
    }

    /**
     * Waits for exactly n adapter items, then idles so the new rows get view holders; returns the
     * list so calls can chain.
     */
    private static RecyclerView shown(RecyclerView list, int n) throws Exception {
        TestBackend.waitFor(() -> list.getAdapter().getItemCount() == n);
        ShadowLooper.idleMainLooper();
        return list;
    }

    /** Lets answers still on their way arrive (the looper runs for a second). */
    private static void settle() throws InterruptedException {
        // The condition only turns true once a wall-clock second has passed, so waitFor keeps
        // going for that whole second.
        long end = System.currentTimeMillis() + 1000;
        TestBackend.waitFor(() -> System.currentTimeMillis() > end);
    }

    /** The user leaves the app and comes back while the list's reload finds no rows (a new account's): none stay shown. */
    private void emptiedOnReturn(RecyclerView list) throws Exception {
        // Rows must be shown first so that reaching zero proves they were removed; the second
        // account's number swaps digits 1-4: 13500000001 becomes "1359" + "0000001" = 13590000001.
        TestBackend.waitFor(() -> list.getChildCount() > 0);
        // Only AppState's token is swapped, so the reload on resume asks as the empty new account
        // while the test's own token field is kept for restoring afterwards.
        AppState.Token = TestBackend.login(RuntimeEnvironment.getApplication(), "1359" + phone.substring(4));
        controller.pause().resume();
        TestBackend.waitFor(() -> list.getChildCount() == 0);
        AppState.Token = token;
    }

    /**
     * Back in the app the list of n rows (all loaded, more than a page) reloads, while a scroll asks for
     * the page after them: that page no longer fits the reloaded list and must not end its paging.
     */
    private void pagesOnAfterAReloadWithAPageAsked(RecyclerView list, int n) throws Exception {
        // Scrolling to the last row and settling lets every page load; the resume then starts a
        // reload, and the one-pixel scroll makes the list ask for the next page while that reload
        // runs.
        list.scrollToPosition(n - 1);
        settle();
        controller.pause().resume();
        list.scrollBy(0, -1);
        // The list's parent is the SwipeRefreshLayout; its spinner stopping marks the reload's
        // end.
        TestBackend.waitFor(() -> !((SwipeRefreshLayout) list.getParent()).isRefreshing());
        settle();
        // Going back to the top and then to row 9, the last of a first page of ten, asks for the
        // next page again; paging must still reach n rows.
        list.scrollToPosition(0);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        list.scrollToPosition(9);
        shown(list, n);
    }

    /** Taps a recharge amount once the grid has laid out its cards again. */
    private static void tapCard(RecyclerView amounts, int position) {
        // Idling first lets the grid rebind its cards, since a view holder can be missing right
        // after a change.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        amounts.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.recharge_item).performClick();
    }

    /**
     * Checks the web page on top, then pops it so the caller continues on the screen that opened
     * it.
     */
    private void assertWebPage(String title, String url) {
        Fragment page = top();
        assertEquals(WebFragment.class, page.getClass());
        assertEquals(title, activity.mToolbar.getTitle());
        assertEquals(url, org.robolectric.Shadows.shadowOf((android.webkit.WebView) page.getView().findViewById(R.id.web_view)).getLastLoadedUrl());
        activity.getSupportFragmentManager().popBackStackImmediate();
    }

    /** The backend's answer to a call with this account's token (or none). */
    private JsonObject call(String token, String method, String path, String body) throws Exception {
        // A null token sends no token header, which registration calls for new friends rely on.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(backend.baseUrl() + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (token != null) request.header("token", token);
        String answer = HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString()).body();
        return JsonParser.parseString(answer).getAsJsonObject();
    }

    /**
     * Tab titles carry the count per state; both unused packets are listed with their rules.
     */
    @Test
    public void redPacketsAreListedByStateWithTheirRules() throws Exception {
        top().getView().findViewById(R.id.red_packet_layout_btn).performClick();
        assertTrue(top() instanceof MyRedPacketPagerFragment);
        View pager = top().getView();
        TabLayout tabs = (TabLayout) pager.findViewById(R.id.sliding_tabs);
        TestBackend.waitFor(() -> "未使用(2)".equals(String.valueOf(tabs.getTabAt(0).getText())));
        assertEquals("已使用(0)", tabs.getTabAt(1).getText());
        assertEquals("已过期(0)", tabs.getTabAt(2).getText());
        RecyclerView unused = shown((RecyclerView) pager.findViewById(R.id.red_packet_list), 2);
        assertEquals("满30减8", text(unused, 0, R.id.title));
        assertEquals("满30元可用", text(unused, 0, R.id.use_rule));
        assertEquals("全额抵用", text(unused, 1, R.id.use_rule));

        tabs.getTabAt(1).select();
        ShadowLooper.idleMainLooper();
        ViewPager pages = (ViewPager) pager.findViewById(R.id.viewpager);
        // The ViewPager's second child is taken as the used page, which must show its empty layout
        // and no rows.
        View used = pages.getChildAt(1);
        TestBackend.waitFor(() -> used.findViewById(R.id.no_redpacket_layout).getVisibility() == View.VISIBLE);
        assertEquals(0, ((RecyclerView) used.findViewById(R.id.red_packet_list)).getAdapter().getItemCount());

        // The menu opens the usage rules page.
        tapMenu();
        assertWebPage("使用说明", "https://www.shop.example/school/redbag.html");

        tabs.getTabAt(0).select();
        // the list's late answer (its next, empty page) may still redraw it
        TestBackend.waitFor(() -> unused.findViewHolderForAdapterPosition(0) != null);
        // Tapping use_now on an unused packet returns to the home screen.
        unused.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.use_now).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.mCurrentFragment instanceof DiscoveryNewFragment);
    }

    @Test
    public void redPacketListsEndTheirSpinnerOnAnEmptyOrFailedAnswer() throws Exception {
        // an answer with no body (204 No Content), then a failed one
        for (int status : new int[]{204, 500}) {
            // For both statuses the list's loading layout must end up hidden; then failure is
            // lifted and the screen popped before the next round.
            backend.fail("/user/redBags", status);
            top().getView().findViewById(R.id.red_packet_layout_btn).performClick();
            View list = ((ViewPager) top().getView().findViewById(R.id.viewpager)).getChildAt(0);
            TestBackend.waitFor(() -> list.findViewById(R.id.add_img_layout).getVisibility() == View.GONE);
            backend.fail("/user/redBags", null);
            activity.getSupportFragmentManager().popBackStackImmediate();
        }
    }

    @Test
    public void aPacketUsedForAnOrderMovesToTheUsedTab() throws Exception {
        // The second unused packet (state=10) is read straight from the backend and spent on an
        // order, so the tabs should read used 1 and unused 1.
        String packet = call(token, "GET", "/user/redBags?state=10", null).getAsJsonArray("items").get(1).getAsJsonObject().get("id").getAsString();
        order(address(), packet);

        top().getView().findViewById(R.id.red_packet_layout_btn).performClick();
        View pager = top().getView();
        TabLayout tabs = (TabLayout) pager.findViewById(R.id.sliding_tabs);
        TestBackend.waitFor(() -> "已使用(1)".equals(String.valueOf(tabs.getTabAt(1).getText())));
        assertEquals("未使用(1)", tabs.getTabAt(0).getText());
        tabs.getTabAt(1).select();
        ShadowLooper.idleMainLooper();
        // The used row shows its used label and hides use_now.
        RecyclerView used = shown((RecyclerView) ((ViewPager) pager.findViewById(R.id.viewpager)).getChildAt(1).findViewById(R.id.red_packet_list), 1);
        View row = used.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("新人红包", text(row, R.id.title));
        assertEquals(View.VISIBLE, row.findViewById(R.id.red_packet_used_lable).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.use_now).getVisibility());
    }

    @Test
    public void rechargeOrderIsPlacedForAChosenAmountAndStaysUnpaid() throws Exception {
        top().getView().findViewById(R.id.recharge_btn).performClick();
        assertTrue(top() instanceof ECouponsFragment);
        ECouponsFragment coins = (ECouponsFragment) top();
        View screen = coins.getView();
        assertEquals("阡陌币:50", text(screen, R.id.qmb_count_tv));
        RecyclerView amounts = shown((RecyclerView) screen.findViewById(R.id.recharge_list), 3);
        assertEquals("520币", text(amounts, 1, R.id.qm_money_tv));
        assertEquals("售价:50.0元", text(amounts, 1, R.id.price_tv));
        assertEquals(phone, text(screen, R.id.phone_et));

        // Recharging with no amount chosen only shows a toast.
        screen.findViewById(R.id.recharge_by_money_btn).performClick();
        assertEquals("请先选择一个充值面额", ShadowToast.getTextOfLatestToast());

        EditText recipient = (EditText) screen.findViewById(R.id.phone_et);
        // A seven-digit recipient shows the 11-digit hint, and with an amount chosen recharging
        // opens no dialog.
        recipient.setText("1390000");
        assertEquals("请输入11位手机号", text(screen, R.id.empty_hint_tv));
        Dialog before = ShadowDialog.getLatestDialog();
        tapCard(amounts, 1);
        screen.findViewById(R.id.recharge_by_money_btn).performClick();
        assertSame(before, dialog());
        // An unregistered number gets its own hint, while the account's own number hides the hint
        // (INVISIBLE, not GONE).
        recipient.setText("13900009999");
        TestBackend.waitFor(() -> text(screen, R.id.empty_hint_tv).startsWith("该账号未注册"));
        recipient.setText(phone);
        TestBackend.waitFor(() -> screen.findViewById(R.id.empty_hint_tv).getVisibility() == View.INVISIBLE);

        tapCard(amounts, 1);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The chosen card shows its selection mark.
        assertEquals(View.VISIBLE, amounts.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.is_select).getVisibility());
        // Status 0 makes the backend call fail and shows the network-error toast; with failure
        // lifted, a second attempt places the order.
        backend.fail("/mainOrder/recharge", 0);
        screen.findViewById(R.id.recharge_by_money_btn).performClick();
        dialog().findViewById(R.id.pay_type_alipay).performClick();
        TestBackend.waitFor(() -> "网络异常".equals(ShadowToast.getTextOfLatestToast()));
        backend.fail("/mainOrder/recharge", null);
        screen.findViewById(R.id.recharge_by_money_btn).performClick();
        dialog().findViewById(R.id.pay_type_alipay).performClick();
        // mOrderID, read by reflection, is set once the order exists.
        TestBackend.waitFor(() -> ReflectionHelpers.getField(coins, "mOrderID") != null);
        // the payment provider answers here without paying
        TestBackend.waitFor(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
        // The order's price equals the card's 50.0, and it stays unpaid, so the balance is still
        // 50.
        JsonObject order = call(token, "GET", "/mainOrder/" + ReflectionHelpers.getField(coins, "mOrderID"), null);
        assertEquals(50.0, order.get("price").getAsDouble(), 0);
        assertFalse(order.get("isPay").getAsBoolean());
        assertEquals(50, call(token, "GET", "/user", null).get("jf").getAsInt());

        // a code redeemed just before the app is closed still counts
        screen.findViewById(R.id.recharge_type_ecoupons_btn).performClick();
        ((EditText) screen.findViewById(R.id.code_tv)).setText("SPRING20");
        // A code redeemed right before destruction still counts: 50 + 20 = 70 coins after
        // settling.
        screen.findViewById(R.id.recharge_by_ecoupons_btn).performClick();
        controller.pause().stop().destroy();
        settle();
        assertEquals(70, call(token, "GET", "/user", null).get("jf").getAsInt());
    }

    /** An address in the m-xh market's area, straight into the backend. */
    private String address() throws Exception {
        // An address in the area the m-xh market serves, made through the backend directly.
        return call(token, "POST", "/address", "{\"receiver\":\"张三\",\"telephone\":\"" + phone + "\",\"detail\":\"101室\","
                + "\"province\":{\"id\":\"p-zj\"},\"city\":{\"id\":\"c-hz\"},\"area\":{\"id\":\"a-xh\"}}").get("id").getAsString();
    }

    /** Places an order for one apple from shop-fruit (optionally with a red packet) and answers its id. */
    private String order(String address, String packet) throws Exception {
        // A null packet leaves the redBag field out entirely.
        return call(token, "POST", "/mainOrder", "{\"market\":{\"id\":\"m-xh\"},\"userAddress\":{\"id\":\"" + address + "\"},"
                + (packet == null ? "" : "\"redBag\":{\"id\":\"" + packet + "\"},")
                + "\"orders\":{\"items\":[{\"shop\":{\"id\":\"shop-fruit\"},\"orderProducts\":{\"items\":[{\"product\":{\"id\":\"p-apple\"},"
                + "\"sku\":{\"id\":\"k-apple-1\"},\"num\":1}]}}]}}").get("id").getAsString();
    }

    /**
     * An unknown code is refused, a network failure shows its toast, and then CAMPUS50 lifts the
     * balance from 50 to 100.
     */
    @Test
    public void couponCodeAddsCoinsToTheBalanceAndPagedHistory() throws Exception {
        top().getView().findViewById(R.id.qmb_btn).performClick();
        View screen = top().getView();
        screen.findViewById(R.id.recharge_type_ecoupons_btn).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.recharge_by_ecoupons_layout).getVisibility());
        EditText code = (EditText) screen.findViewById(R.id.code_tv);
        code.setText("NOSUCHCODE");
        screen.findViewById(R.id.recharge_by_ecoupons_btn).performClick();
        TestBackend.waitFor(() -> "兑换码无效".equals(ShadowToast.getTextOfLatestToast()));
        code.setText("CAMPUS50");
        backend.fail("/user/coupon", 0);
        screen.findViewById(R.id.recharge_by_ecoupons_btn).performClick();
        TestBackend.waitFor(() -> "网络异常".equals(ShadowToast.getTextOfLatestToast()));
        backend.fail("/user/coupon", null);
        screen.findViewById(R.id.recharge_by_ecoupons_btn).performClick();
        TestBackend.waitFor(() -> "阡陌币:100".equals(text(screen, R.id.qmb_count_tv)));
        assertEquals("充值成功", ShadowToast.getTextOfLatestToast());

        screen.findViewById(R.id.action_rule).performClick();
        // The rules link opens its web page.
        assertWebPage("规则", "https://www.points-app.example/school/pointrule.html");

        // nine paid orders earn coins each: eleven entries, more than the first page of ten
        String address = address();
        // Nine paid orders add nine shopping rewards to the coupon and registration entries:
        // eleven, one more than a page of ten.
        for (int i = 0; i < 9; i++) assertTrue(backend.markPaid(order(address, null)));
        screen.findViewById(R.id.detail_btn).performClick();
        assertTrue(top() instanceof MyInteralFragment);
        assertEquals("明细", activity.mToolbar.getTitle());
        // History lists newest first: shopping rewards, then the code's +50 at row 9, then the
        // registration reward at row 10, reached by a second page.
        RecyclerView history = shown((RecyclerView) top().getView().findViewById(R.id.integral_list), 10);
        assertEquals("购物奖励", text(history, 0, R.id.remark_tv));
        assertEquals("+9", text(history, 0, R.id.integral_tv));
        history.scrollToPosition(9);
        shown(history, 11).scrollToPosition(10);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("兑换码充值", text(history, 9, R.id.remark_tv));
        assertEquals("+50", text(history, 9, R.id.integral_tv));
        assertEquals("新用户注册奖励", text(history, 10, R.id.remark_tv));

        pagesOnAfterAReloadWithAPageAsked(history, 11);
    }

    /** A friend registers with this account as the inviter, which earns it the invite reward. */
    private void invite(String friend) throws Exception {
        // Asks for a code for the friend's number, then registers with backend.codeFor's code and
        // this account as inviter.
        call(null, "GET", "/acc/code?phone=" + friend, null);
        call(null, "POST", "/acc/reg", "{\"username\":\"" + friend + "\",\"password\":\"secret1\",\"confirmPassword\":\"secret1\","
                + "\"code\":\"" + backend.codeFor(friend) + "\",\"invitePhone\":\"" + phone + "\"}");
    }

    @Test
    public void earningsAreWithdrawnToTheAlipayAccountSetFirst() throws Exception {
        // Each friend number changes digit 7 of the account's: 13500000001 gives "1" + "350000" +
        // "1" + "001" = 13500001001, and 13500002001 for the second.
        invite("1" + phone.substring(1, 7) + "1" + phone.substring(8));
        invite("1" + phone.substring(1, 7) + "2" + phone.substring(8));
        // The intent's action chooses the screen opened; two invites at 5.0 each give 10.0
        // available and in total.
        activity.onFragmentIntent(null, new Intent("io.almezo.personal.earning"));
        assertTrue(top() instanceof PersonalEarningFragment);
        View screen = top().getView();
        RecyclerView flows = shown((RecyclerView) screen.findViewById(R.id.earning_list), 2);
        // the totals come in their own answer, which may arrive after the flows
        TestBackend.waitFor(() -> "10.0元".equals(text(screen, R.id.money_tv)));
        assertEquals("10.0元", text(screen, R.id.total_money_tv));
        assertEquals("2人", text(screen, R.id.invited_num));
        assertEquals("+5.0元", text(flows, 0, R.id.flows_sum_tv));
        assertEquals("邀请奖励", text(flows, 0, R.id.flows_type_tv));

        // withdrawing asks for the account first
        screen.findViewById(R.id.action_withdraw).performClick();
        // The account dialog checks the account first, then the name; only when both are set does
        // it close and hide action_set.
        Dialog account = dialog();
        account.findViewById(R.id.confirm_btn).performClick();
        assertEquals("请正确输入支付宝账号", ShadowToast.getTextOfLatestToast());
        ((EditText) account.findViewById(R.id.alipay_account_et)).setText("zhangsan@example.com");
        account.findViewById(R.id.confirm_btn).performClick();
        assertEquals("请正确输入支付宝姓名", ShadowToast.getTextOfLatestToast());
        ((EditText) account.findViewById(R.id.alipay_name_et)).setText("张三");
        account.findViewById(R.id.confirm_btn).performClick();
        TestBackend.waitFor(() -> !account.isShowing());
        assertEquals("zhangsan@example.com", text(screen, R.id.alipay_account));
        assertEquals(View.GONE, screen.findViewById(R.id.action_set).getVisibility());

        screen.findViewById(R.id.action_withdraw).performClick();
        Dialog withdraw = dialog();
        // Withdrawal checks run in order: empty, then more than the 10.0 available.
        assertEquals("提现金额须为整数元，1-3个工作日到账", text(withdraw.findViewById(android.R.id.content), R.id.withdraw_hint));
        withdraw.findViewById(R.id.confirm_btn).performClick();
        assertEquals("请输入提现金额", ShadowToast.getTextOfLatestToast());
        ((EditText) withdraw.findViewById(R.id.money_et)).setText("11");
        withdraw.findViewById(R.id.confirm_btn).performClick();
        assertEquals("提现金额不能大于可提现金额", ShadowToast.getTextOfLatestToast());
        ((EditText) withdraw.findViewById(R.id.money_et)).setText("99999999999");
        // 99999999999 exceeds the int range and still gets the too-large toast.
        withdraw.findViewById(R.id.confirm_btn).performClick();
        assertEquals("提现金额不能大于可提现金额", ShadowToast.getTextOfLatestToast());
        ((EditText) withdraw.findViewById(R.id.money_et)).setText("6");
        // A withdrawal of 6 adds a third flow of -6.0 in progress on top and leaves 10 - 6 = 4.0
        // available.
        withdraw.findViewById(R.id.confirm_btn).performClick();
        TestBackend.waitFor(() -> flows.getAdapter().getItemCount() == 3);
        assertEquals("申请提现成功", ShadowToast.getTextOfLatestToast());
        TestBackend.waitFor(() -> "4.0元".equals(text(screen, R.id.money_tv)));
        ShadowLooper.idleMainLooper();
        assertEquals("-6.0元", text(flows, 0, R.id.flows_sum_tv));
        assertEquals("提现中", text(flows, 0, R.id.flows_type_tv));

        // The menu opens the earnings rules page.
        tapMenu();
        assertWebPage("说明", "https://www.app.example/school/theruleofmoney.html");

        screen.findViewById(R.id.invited_btn).performClick();
        // The invited list shows both friends registered, then empties when it reloads as another
        // account.
        assertTrue(top() instanceof PersonalInvitedListFragment);
        assertEquals("已成功邀请", activity.mToolbar.getTitle());
        RecyclerView invited = shown((RecyclerView) top().getView().findViewById(R.id.invited_list), 2);
        assertTrue(text(invited, 0, R.id.inviter_remark_tv).endsWith("注册成功"));
        emptiedOnReturn(invited);
        // The earnings list gets the same empty-on-return check after popping back.
        activity.getSupportFragmentManager().popBackStackImmediate();
        View again = top().getView();
        emptiedOnReturn((RecyclerView) again.findViewById(R.id.earning_list));

        // a withdrawal asked for just before the app is closed still goes through
        controller.pause().resume();
        // The resume reloads with the own token restored; then 1 is withdrawn and the activity
        // destroyed, leaving 4 - 1 = 3.0 remaining.
        TestBackend.waitFor(() -> "4.0元".equals(text(again, R.id.money_tv)) && again.findViewById(R.id.action_set).getVisibility() == View.GONE);
        again.findViewById(R.id.action_withdraw).performClick();
        Dialog last = dialog();
        ((EditText) last.findViewById(R.id.money_et)).setText("1");
        last.findViewById(R.id.confirm_btn).performClick();
        controller.pause().stop().destroy();
        settle();
        assertEquals(3.0, call(token, "GET", "/user/flowCount", null).get("remain").getAsDouble(), 0);
    }

    @Test
    public void invitesAndTheirRewardsPageOnAfterAFailedOrStalePage() throws Exception {
        // Eleven friends numbered "1351" + three-digit index + the account's last four digits,
        // 13510000001 for index 0, give eleven invites.
        for (int i = 0; i < 11; i++) invite("1351" + String.format("%03d", i) + phone.substring(7));
        activity.onFragmentIntent(null, new Intent("io.almezo.personal.invited"));
        RecyclerView invited = shown((RecyclerView) top().getView().findViewById(R.id.invited_list), 10);
        // The next page fails with 500; once failure is lifted, scrolling away and back must ask
        // for that page again.
        backend.fail("/user/invites", 500);
        invited.scrollToPosition(9);
        TestBackend.waitFor(() -> "服务器错误".equals(ShadowToast.getTextOfLatestToast()));
        backend.fail("/user/invites", null);
        invited.scrollToPosition(0);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        invited.scrollToPosition(9);
        shown(invited, 11);
        pagesOnAfterAReloadWithAPageAsked(invited, 11);

        // the eleven invite rewards page the same way
        activity.getSupportFragmentManager().popBackStackImmediate();
        activity.onFragmentIntent(null, new Intent("io.almezo.personal.earning"));
        RecyclerView flows = shown((RecyclerView) top().getView().findViewById(R.id.earning_list), 10);
        flows.scrollToPosition(9);
        pagesOnAfterAReloadWithAPageAsked(shown(flows, 11), 11);

        // an Alipay account set just before the app is closed is kept
        top().getView().findViewById(R.id.action_set).performClick();
        // An account set right before destruction is kept in the backend.
        Dialog account = dialog();
        ((EditText) account.findViewById(R.id.alipay_account_et)).setText("lisi@example.com");
        ((EditText) account.findViewById(R.id.alipay_name_et)).setText("李四");
        account.findViewById(R.id.confirm_btn).performClick();
        controller.pause().stop().destroy();
        settle();
        assertEquals("lisi@example.com", call(token, "GET", "/user", null).get("alipayAccount").getAsString());
    }
}
