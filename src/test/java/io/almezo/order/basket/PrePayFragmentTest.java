/*
 * Drives the checkout page end to end under Robolectric against the test backend. Each test logs
 * in as a fresh user, creates addresses with direct HTTP calls, fills the basket and opens the
 * page from the basket tab. The tests then read the fare, full-down, red packet, coin and payable
 * labels while waiting on async loads with TestBackend.waitFor. Placed orders are checked through
 * the backend's own order list. The static address and orders helpers are shared with the order
 * list tests, and both rely on AppState.Token being set by login first.
 */
package io.almezo.order.basket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.almezo.TestBackend;
import io.almezo.backend.BackendServer;
import io.almezo.common.AppState;
import io.almezo.common.Basket;
import io.almezo.common.TransitionHelper;
import io.almezo.models.Product;
import io.almezo.models.Shop;
import io.almezo.order.OrderPaySuccessFragment;
import io.almezo.order.R;
import io.almezo.personal.address.PersonalAddressFragment;
import io.almezo.personal.redpacket.RedPacketFragment;
import io.almezo.schoolandroid.MainActivity;
import io.almezo.takeout.basket.BasketFragment;
import io.almezo.takeout.basket.BasketFragmentTest;

import org.junit.After;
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

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/** Checkout from the basket (address and fare, red packet, coins, remark, pay type) and placing the order. */
@RunWith(RobolectricTestRunner.class)
public class PrePayFragmentTest {
    /**
     * Counts logins across the class so each test gets its own phone suffix and therefore its own
     * user.
     */
    private static int phones;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private View screen;

    /**
     * Runs the basket tests' shared teardown after every test here.
     */
    @After
    public void settle() throws Exception {
        BasketFragmentTest.settle();
    }

    /** A new user (50 coins, red packets 5 and 8-from-30) with an empty basket in m-xh. */
    @Before
    public void login() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        TestBackend.start();
        // The counter is padded to four digits, so the first test logs in as 1390120 followed by
        // 0001, the second with 0002.
        String phone = "1390120" + String.format("%04d", ++phones);
        AppState.Token = TestBackend.login(app, phone);
        AppState.Username = phone;
        AppState.IsLoggedIn = true;
        AppState.MarketID = "m-xh";
        AppState.CityID = "c-hz";
        AppState.OrderID = null;
        // commit writes synchronously, so the market and the removal of the m-xh and PayType
        // entries are in place before the activity is built.
        app.getSharedPreferences("QM", 0).edit().putString("MarketID", "m-xh").remove("m-xh").remove("PayType").commit();
        Basket.clear();
        Basket.mContext = app;
    }

    /** Adds an address in an area (a-xh is delivered to, a-gs is not) straight at the backend; answers its id. */
    public static String address(String receiver, String area, String school) throws Exception {
        // The values are spliced into the JSON unescaped, so receiver, area and school must not
        // contain quotes or backslashes.
        String city = "{\"id\":\"c-hz\"}", body = "{\"receiver\":\"" + receiver + "\",\"telephone\":\"13700000000\",\"detail\":\"101室\","
                + "\"province\":{\"id\":\"p-zj\"},\"city\":" + city + ",\"area\":{\"id\":\"" + area + "\"},\"school\":{\"id\":\"" + school + "\"}}";
        String answer = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(AppState.BASE_URL + "/address"))
                .header("token", AppState.Token).POST(HttpRequest.BodyPublishers.ofString(body)).build(),
                HttpResponse.BodyHandlers.ofString()).body();
        // Only the new address's id is returned, which PrePay's picker and the order tests refer
        // to.
        return JsonParser.parseString(answer).getAsJsonObject().get("id").getAsString();
    }

    /** The user's orders in a state (0 unpaid, 10 paid) as the backend stored them, newest first. */
    public static JsonArray orders(int state) throws Exception {
        // Sends the logged-in token, so it only sees the current test user's orders, which is why
        // each test's order counts start at zero.
        String answer = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(AppState.BASE_URL + "/user/orders?state=" + state))
                .header("token", AppState.Token).build(), HttpResponse.BodyHandlers.ofString()).body();
        return JsonParser.parseString(answer).getAsJsonObject().getAsJsonArray("items");
    }

    /** Opens the basket tab and checks out its selected lines. */
    private void checkOut() throws Exception {
        // setup runs the activity through create, start and resume, so the tab bar exists before
        // the click.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        activity.findViewById(io.almezo.schoolandroid.R.id.tab_basket).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        View basket = top().getView();
        // Waits for the confirm button to leave its empty-count label, meaning the basket has
        // loaded its selected lines; clicking earlier would check out nothing.
        TestBackend.waitFor(() -> !"结算(0)".equals(text(basket, io.almezo.takeout.R.id.confirm_order_btn)));
        basket.findViewById(io.almezo.takeout.R.id.confirm_order_btn).performClick();
        TestBackend.waitFor(() -> top() instanceof PrePayFragment);
        // Kept so the single-argument text helper reads labels of the checkout page.
        screen = top().getView();
    }

    /**
     * Idling the main looper first lets pending fragment transactions commit, so the fragment in
     * the container is the current one.
     */
    private Fragment top() {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return activity.getSupportFragmentManager().findFragmentById(io.almezo.schoolandroid.R.id.container);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private String text(int id) {
        return text(screen, id);
    }

    /** Taps a row of the list on top (address picker or red packets). */
    private void pick(int listId, int position, int id) {
        laidOut((RecyclerView) top().getView().findViewById(listId)).findViewHolderForAdapterPosition(position).itemView.findViewById(id).performClick();
    }

    /**
     * The height is left unspecified so the list grows to its content and every position gets a
     * holder, not only those fitting a screen.
     */
    private static RecyclerView laidOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        list.layout(0, 0, 480, list.getMeasuredHeight());
        return list;
    }

    @Test
    public void fillsInAddressFareRedPacketCoinsRemarkAndPayType() throws Exception {
        // Two selected lines from two shops, 30.8 in all.
        BasketFragmentTest.put("p-apple", "k-apple-3", 1);
        BasketFragmentTest.put("p-milktea", "k-milktea-m", 1);
        checkOut();
        // 30.8: full-down 30/3, fare 3 (free from 39), the best red packet (8 from 30), 50 coins = 5 yuan
        TestBackend.waitFor(() -> "请先添加收货地址".equals(text(R.id.fare_num_tv)) && "22.8元".equals(text(R.id.final_price_tv)));
        assertEquals("30.8元", text(R.id.total_price_tv));
        assertEquals("2张可用", text(R.id.can_use_count));
        assertEquals("-8.0元", text(R.id.red_packet_num_tv));
        assertEquals("-3元", text(R.id.down_num_tv));
        assertEquals("22.8元", text(R.id.final_price_tv));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.prepay_haveno_address).getVisibility());
        screen.findViewById(R.id.pay_btn).performClick();
        assertEquals("请先选择地址", ShadowToast.getTextOfLatestToast());

        // the fare row opens the picker: an address out of range, then one in range
        address("张三", "a-xh", "s-zju");
        address("李四", "a-gs", "s-hzcc");
        screen.findViewById(R.id.fare_layout).performClick();
        TestBackend.waitFor(() -> top() instanceof PersonalAddressFragment
                && ((RecyclerView) top().getView().findViewById(io.almezo.personal.R.id.address_list)).getAdapter().getItemCount() == 2);
        pick(io.almezo.personal.R.id.address_list, 0, io.almezo.personal.R.id.click_container);
        // An out-of-range address replaces the fare with the range notice instead of an amount.
        TestBackend.waitFor(() -> top() instanceof PrePayFragment && text(R.id.fare_num_tv).startsWith("配送范围限制"));
        assertEquals("联系人：李四", text(R.id.receiver_txt));
        screen.findViewById(R.id.address_btn).performClick();
        TestBackend.waitFor(() -> top() instanceof PersonalAddressFragment
                && ((RecyclerView) top().getView().findViewById(io.almezo.personal.R.id.address_list)).getAdapter().getItemCount() == 2);
        // Position 1 is the address added first, which is inside the area, so the fare becomes
        // 3.0.
        pick(io.almezo.personal.R.id.address_list, 1, io.almezo.personal.R.id.click_container);
        TestBackend.waitFor(() -> top() instanceof PrePayFragment && "3.0元".equals(text(R.id.fare_num_tv)));
        assertEquals("联系人：张三", text(R.id.receiver_txt));
        // The free-fare gap is 39 − 30.8 = 8.2.
        assertEquals("运费(满39.0包邮，还差8.2元)", text(R.id.fare_hint_tv));

        // another red packet, then none
        screen.findViewById(R.id.red_packet_layout).performClick();
        TestBackend.waitFor(() -> top() instanceof RedPacketFragment
                && ((RecyclerView) top().getView().findViewById(io.almezo.personal.R.id.red_packet_list)).getAdapter().getItemCount() == 2);
        // The list shows the 8 packet first, so position 1 is the 5 one: 30.8 − 3 + 3 − 5 = 25.8.
        pick(io.almezo.personal.R.id.red_packet_list, 1, io.almezo.personal.R.id.red_packet_item);
        TestBackend.waitFor(() -> top() instanceof PrePayFragment && "-5元".equals(text(R.id.red_packet_num_tv)));
        assertEquals("25.8元", text(R.id.final_price_tv));
        screen.findViewById(R.id.red_packet_layout).performClick();
        TestBackend.waitFor(() -> top() instanceof RedPacketFragment);
        // Choosing none drops the packet, leaving 30.8 − 3 + 3 = 30.8.
        top().getView().findViewById(io.almezo.personal.R.id.nonuse_btn).performClick();
        TestBackend.waitFor(() -> top() instanceof PrePayFragment && "未使用".equals(text(R.id.red_packet_num_tv)));
        assertEquals("30.8元", text(R.id.final_price_tv));

        // The coin toggle takes the 50 coins' 5 yuan off the 30.8, giving 25.8.
        screen.findViewById(R.id.toggle_bt).performClick();
        assertEquals("25.8元", text(R.id.sum_price));
        screen.findViewById(R.id.pay_type_wx).performClick();
        assertTrue(screen.findViewById(R.id.pay_type_wx).isSelected());
        // The chosen pay type is remembered in preferences, with 1 for this button.
        assertEquals(1, activity.getSharedPreferences("QM", 0).getInt("PayType", 0));
    }

    @Test
    public void totalTakesFullDownFreeFareRedPacketAndCoins() throws Exception {
        // The address is in range, so the fare is decided by the 39 free-fare threshold.
        address("张三", "a-xh", "s-zju");
        BasketFragmentTest.put("p-apple", "k-apple-3", 2);
        BasketFragmentTest.put("p-milktea", "k-milktea-m", 2);
        BasketFragmentTest.put("p-apple", "k-apple-1", 1);
        // The third line is deselected and saved, so checkout sums only the first two shops'
        // lines, 61.6.
        Basket.getProducts().get(2).isSelect = false;
        Basket.SaveToNative();
        checkOut();
        // 61.6: full-down 60/8, no fare from 39, red packet 8, coins 5
        TestBackend.waitFor(() -> "免邮".equals(text(R.id.fare_num_tv)) && "45.6元".equals(text(R.id.final_price_tv)));
        assertEquals("实付满60减8元", text(R.id.full_down_content_tv));
        screen.findViewById(R.id.toggle_bt).performClick();
        // With coins, 45.6 − 5 = 40.6.
        assertEquals("40.6元", text(R.id.sum_price));

        // rows: fruit shop, apple, subtotal, tea shop, milk tea, subtotal; a subtotal's holder bound again to a product
        RecyclerView rows = laidOut((RecyclerView) screen.findViewById(R.id.basket_list));
        // Position 2 is the first shop's subtotal row; rebinding its holder to position 4, a
        // product row, must show the sku and reset the price color.
        RecyclerView.ViewHolder holder = rows.findViewHolderForAdapterPosition(2);
        rows.getAdapter().onBindViewHolder(holder, 4);
        assertEquals(View.VISIBLE, holder.itemView.findViewById(R.id.sku_name).getVisibility());
        assertEquals(Color.parseColor("#333333"), ((TextView) holder.itemView.findViewById(R.id.product_price)).getCurrentTextColor());
    }

    @Test
    public void aPageNotFromTheBasketTakesTheCoinToggleAndTypesNoRows() throws Exception {
        // the fare does not come, so the payable stays the empty selection's 0
        BackendServer backend = TestBackend.start();
        backend.fail("/market/m-xh/fare", 500);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Pushed directly with false instead of coming from the basket, so there are no selected
        // lines and the subtotal is 0.
        TransitionHelper.with(activity).push(PrePayFragment.newInstance(false)).into(io.almezo.schoolandroid.R.id.container);
        // The coin balance label is used as the sign that the page's own loads have finished.
        TestBackend.waitFor(() -> top() instanceof PrePayFragment && "(余50)".equals(text(top().getView(), R.id.total_jf_tv)));
        screen = top().getView();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.jf_layout).getVisibility());
        screen.findViewById(R.id.toggle_bt).performClick();
        // Passing null clears the failure so later tests get fares again.
        backend.fail("/market/m-xh/fare", null);
        // Even with the toggle on, coins cannot take a 0 payable below 0.
        assertEquals("0.0元", text(R.id.sum_price));

        // the page's list given rows outside the basket lists none of them
        ArrayList<Object> given = new ArrayList<>();
        given.add(new Shop());
        given.add(new Product());
        RecyclerView rows = (RecyclerView) screen.findViewById(R.id.basket_list);
        rows.setAdapter(new PrePayAdapter(top(), given, false));
        assertEquals(0, laidOut(rows).getChildCount());
    }

    /** Where the device writes decimal commas, the shop subtotals and the total still come out. */
    @Test
    public void checksOutWhereDecimalsTakeAComma() throws Exception {
        // The default locale is saved and restored in finally so later tests keep their decimal
        // points.
        Locale shown = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            BasketFragmentTest.put("p-apple", "k-apple-3", 1);
            BasketFragmentTest.put("p-milktea", "k-milktea-m", 1);
            checkOut();
            // Same amounts as the first test, 22.8 and 30.8, formatted with a comma under the
            // German locale.
            TestBackend.waitFor(() -> "22,8元".equals(text(R.id.final_price_tv)));
            assertEquals("30,8元", text(R.id.total_price_tv));
        } finally {
            Locale.setDefault(shown);
        }
    }

    @Test
    public void placedOrderStaysUnpaidWhenAlipayFails() throws Exception {
        address("张三", "a-xh", "s-zju");
        BasketFragmentTest.put("p-orange", "k-orange-2", 1);
        BasketFragmentTest.put("p-chips", "k-chips-plain", 2);
        BasketFragmentTest.put("p-chips", "k-chips-tomato", 1);
        checkOut();
        // 38.3 − full-down 3 + fare 3 − red packet 8
        TestBackend.waitFor(() -> "3.0元".equals(text(R.id.fare_num_tv)) && "30.3元".equals(text(R.id.final_price_tv)));
        ((TextView) screen.findViewById(R.id.remark_et)).setText("放门口");
        // no answer: the button comes back and nothing is stored
        BackendServer backend = TestBackend.start();
        // Status 0 makes the backend give no answer to the order request.
        backend.fail("/mainOrder", 0);
        screen.findViewById(R.id.pay_btn).performClick();
        // The pay button is disabled while placing and is enabled again once the request fails.
        TestBackend.waitFor(() -> screen.findViewById(R.id.pay_btn).isEnabled());
        backend.fail("/mainOrder", null);
        // The unanswered request left no order, so the retry below stores only one set.
        assertEquals(0, orders(0).size());
        screen.findViewById(R.id.pay_btn).performClick();
        TestBackend.waitFor(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
        // Payment failing leaves no current order id behind, while the orders stay unpaid.
        assertEquals(null, AppState.OrderID);

        // stored as shown, one order a shop, unpaid
        JsonArray orders = orders(0);
        // One stored order per shop; newest first puts the snack shop at index 0.
        assertEquals(2, orders.size());
        JsonObject snack = orders.get(0).getAsJsonObject(), fruit = orders.get(1).getAsJsonObject();
        assertEquals("零食小铺", snack.getAsJsonObject("shop").get("name").getAsString());
        assertEquals("Unpaid", snack.get("status").getAsString());
        assertEquals("放门口", snack.get("remark").getAsString());
        JsonArray snackLines = snack.getAsJsonObject("orderProducts").getAsJsonArray("items");
        assertEquals("薯片 原味 x2, 薯片 番茄味 x1", line(snackLines, 0) + ", " + line(snackLines, 1));
        assertEquals("赣南脐橙 2斤装 x1", line(fruit.getAsJsonObject("orderProducts").getAsJsonArray("items"), 0));
        // The shop orders' prices add up to the payable shown, 30.3.
        assertEquals(30.3, snack.get("price").getAsDouble() + fruit.get("price").getAsDouble(), 0.001);
    }

    @Test
    public void weChatIsNotInstalledAndOnlyTheTestsCallPaysTheOrder() throws Exception {
        address("张三", "a-xh", "s-zju");
        BasketFragmentTest.put("p-coffee", "k-coffee-1", 3);
        BasketFragmentTest.put("p-tissue", "k-tissue-3", 1);
        // Only the coffee line is checked out; the tissue line stays in the basket, so one line
        // remains after paying.
        Basket.getProducts().get(1).isSelect = false;
        Basket.SaveToNative();
        checkOut();
        // 48 − full-down 3, no fare, red packet 8
        TestBackend.waitFor(() -> "37.0元".equals(text(R.id.final_price_tv)));
        screen.findViewById(R.id.pay_type_wx).performClick();
        screen.findViewById(R.id.pay_btn).performClick();
        TestBackend.waitFor(() -> "您还未安装微信客户端".equals(ShadowToast.getTextOfLatestToast()));
        // The order id is set even though the WeChat client is missing, and is used to pay it
        // below.
        String id = AppState.OrderID;
        assertEquals("Unpaid", orders(0).get(0).getAsJsonObject().get("status").getAsString());

        // back from elsewhere, the order is asked for again: paid by the test's own call only
        assertTrue(TestBackend.start().markPaid(id));
        // Pausing and resuming makes the page ask for the order again and find it paid.
        controller.pause().resume();
        TestBackend.waitFor(() -> top() instanceof OrderPaySuccessFragment && "37.0元".equals(text(top().getView(), R.id.order_price)));
        // 37 coins are given for 37.0 paid, and at 10 coins a yuan they are worth 3.7.
        assertEquals("送您37阡陌币,下次可抵扣3.7元", ((TextView) ShadowDialog.getLatestDialog().findViewById(io.almezo.common.R.id.content_tv)).getText().toString());
        assertEquals(1, Basket.getTotalCount());
        // The tab badge shows the one unselected line left in the basket.
        assertEquals("1", text(activity.findViewById(io.almezo.schoolandroid.R.id.tab_bar), io.almezo.schoolandroid.R.id.basket_count));
        assertEquals("Pay", orders(10).get(0).getAsJsonObject().get("status").getAsString());
        top().getView().findViewById(R.id.detail_btn).performClick();
        assertTrue(top() instanceof BasketFragment);
        // The remaining line is unselected, so the basket's confirm button counts zero.
        assertEquals("结算(0)", text(top().getView(), io.almezo.takeout.R.id.confirm_order_btn));
    }

    @Test
    public void coinsCoverTheRestAndAZeroTotalIsPaidAtOnce() throws Exception {
        address("张三", "a-xh", "s-zju");
        BasketFragmentTest.put("p-bread", "k-bread-1", 1);
        checkOut();
        // 6.5 + fare 3 − red packet 5 (the 8 needs 30) = 4.5, less than the coins' 5 yuan
        TestBackend.waitFor(() -> "4.5元".equals(text(R.id.final_price_tv)) && "4.5元".equals(text(R.id.jf_money_tv)));
        // Only 45 of the 50 coins are offered, as 4.5 yuan covers the payable at 10 coins a yuan.
        assertEquals("可使用45.0阡陌币抵扣", text(R.id.jf_tv));
        screen.findViewById(R.id.toggle_bt).performClick();
        assertEquals("0.0元", text(R.id.sum_price));
        // With a 0.0 payable, paying goes straight to the success page without a pay client.
        screen.findViewById(R.id.pay_btn).performClick();
        TestBackend.waitFor(() -> top() instanceof OrderPaySuccessFragment && "0.0元".equals(text(top().getView(), R.id.order_price)));
        // Paying empties the basket of the one checked-out line.
        assertEquals(0, Basket.getTotalCount());
        assertEquals("Pay", orders(10).get(0).getAsJsonObject().get("status").getAsString());
    }

    /**
     * Formats a stored order line as product, sku and quantity, for example a name, a sku and x2.
     */
    private static String line(JsonArray lines, int i) {
        JsonObject l = lines.get(i).getAsJsonObject();
        return l.get("productName").getAsString() + " " + l.get("skuName").getAsString() + " x" + l.get("num").getAsInt();
    }
}
