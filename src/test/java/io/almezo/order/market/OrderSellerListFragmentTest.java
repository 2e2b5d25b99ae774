/*
 * Exercises the Me tab's order pager against the test backend: each status tab's list, paging,
 * rebinding of order cards, delivery tracking, confirming receipt and reviewing with a photo.
 * Orders are placed and paid by posting straight to the backend, and their status is moved with
 * the backend's ship, markPaid and confirm calls. The app then sees them only when a tab loads.
 * Tests open the pager from a Me-tab button, read laid-out order cards from the current page's
 * list and wait on async loads. Backend failures are injected per path and cleared with null.
 */
package io.almezo.order.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.MotionEvent;
import android.widget.EditText;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.almezo.TestBackend;
import io.almezo.backend.BackendServer;
import io.almezo.common.AppState;
import io.almezo.common.BaseFragment;
import io.almezo.discovery.DiscoveryNewFragment;
import io.almezo.gallery.GalleryActivity;
import io.almezo.models.Order;
import io.almezo.order.R;
import io.almezo.order.remark.RemarkFragment;
import io.almezo.product.market.MarketProductDetailFragment;
import io.almezo.shop.market.NewMarketShopDetailFragment;
import io.almezo.takeout.basket.BasketFragmentTest;
import io.almezo.order.logistics.OrderLogisticsListFragment;
import io.almezo.order.basket.PrePayFragmentTest;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/** My orders by status from the Me tab: paging, tracking, receipt, review, the shop and products. */
@RunWith(RobolectricTestRunner.class)
public class OrderSellerListFragmentTest {
    /**
     * Counts logins in this class so each test is a new user with no earlier orders.
     */
    private static int phones;
    /**
     * Kept so tests can inject failures and move orders through shipping and payment.
     */
    private BackendServer backend;
    private MainActivity activity;
    private ActivityController<MainActivity> controller;
    /**
     * The id of the in-range address made at login, which every placed order uses.
     */
    private String address;

    @After
    public void settle() throws Exception {
        BasketFragmentTest.settle();
    }

    @Before
    public void login() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        backend = TestBackend.start();
        String phone = "1390130" + String.format("%04d", ++phones);
        AppState.Token = TestBackend.login(app, phone);
        AppState.Username = phone;
        AppState.IsLoggedIn = true;
        AppState.MarketID = "m-xh";
        app.getSharedPreferences("QM", 0).edit().putString("MarketID", "m-xh").commit();
        // The address must exist before paidOrder, which sends its id as the order's userAddress.
        address = PrePayFragmentTest.address("张三", "a-xh", "s-zju");
    }

    /** Places and pays (as the test's own call) an order straight at the backend: per shop "shop product sku num …". */
    private void paidOrder(String... shops) throws Exception {
        StringBuilder orders = new StringBuilder();
        for (String shop : shops) {
            // The first word is the shop id and the rest come in threes of product, sku and count,
            // so a shop string must have 1 + 3n words or l[i + 2] runs past the end.
            String[] l = shop.split(" ");
            StringBuilder lines = new StringBuilder();
            // For "shop-fruit p-orange k-orange-5 1 p-banana k-banana-1 2", i is 1 then 4, giving
            // two lines: p-orange k-orange-5 with 1 and p-banana k-banana-1 with 2.
            for (int i = 1; i < l.length; i += 3)
                lines.append(i == 1 ? "" : ",").append("{\"product\":{\"id\":\"").append(l[i]).append("\"},\"sku\":{\"id\":\"")
                        .append(l[i + 1]).append("\"},\"num\":").append(l[i + 2]).append("}");
            // The count goes in unquoted as a JSON number, and the ids are spliced without
            // escaping.
            orders.append(orders.length() == 0 ? "" : ",").append("{\"shop\":{\"id\":\"").append(l[0])
                    .append("\"},\"orderProducts\":{\"items\":[").append(lines).append("]}}");
        }
        String body = "{\"market\":{\"id\":\"m-xh\"},\"userAddress\":{\"id\":\"" + address + "\"},\"payType\":\"Alipay\",\"orders\":{\"items\":[" + orders + "]}}";
        String answer = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(AppState.BASE_URL + "/mainOrder"))
                .header("token", AppState.Token).POST(HttpRequest.BodyPublishers.ofString(body)).build(),
                HttpResponse.BodyHandlers.ofString()).body();
        // Paying is done by the backend call directly, and must succeed or the test stops here.
        assertTrue(backend.markPaid(JsonParser.parseString(answer).getAsJsonObject().get("id").getAsString()));
    }

    /**
     * Orders come newest first, so index 0 is the last one placed in that state.
     */
    private String orderId(int state, int i) throws Exception {
        return PrePayFragmentTest.orders(state).get(i).getAsJsonObject().get("id").getAsString();
    }

    /** Opens the Me tab and taps one of its order buttons. */
    private NewOrderSellerPagerFragment openOrders(int button) {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        activity.findViewById(io.almezo.schoolandroid.R.id.tab_personal).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Each button opens the pager on a different status tab.
        top().getView().findViewById(button).performClick();
        return (NewOrderSellerPagerFragment) top();
    }

    private Fragment top() {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return activity.getSupportFragmentManager().findFragmentById(io.almezo.schoolandroid.R.id.container);
    }

    /**
     * Asks the pager adapter for the fragment at the current position, which holds that tab's
     * list.
     */
    private static Fragment page(NewOrderSellerPagerFragment pager) {
        ViewPager pages = (ViewPager) pager.getView().findViewById(R.id.viewpager);
        return (Fragment) pages.getAdapter().instantiateItem(pages, pages.getCurrentItem());
    }

    /** The order list of the pager's current tab, laid out. */
    private static RecyclerView list(NewOrderSellerPagerFragment pager) {
        RecyclerView list = (RecyclerView) page(pager).getView().findViewById(R.id.order_all1);
        // A fixed 480 by 800 size means only the rows that fit get holders, so scrolling decides
        // which cards exist and when the next page is asked for.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    /** The first order card of the current tab, once the (re)loaded list is laid out. */
    private static View card(NewOrderSellerPagerFragment pager) {
        // Idling first applies any reload that the adapter has not yet laid out.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return list(pager).findViewHolderForAdapterPosition(0).itemView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void ordersByStatusArePagedAndAnEmptyTabLeadsHome() throws Exception {
        // One order is shipped so it moves to the second tab, while the twelve below stay in the
        // first.
        paidOrder("shop-tea p-coffee k-coffee-1 1");
        backend.ship(orderId(10, 0));
        for (int i = 0; i < 12; i++) paidOrder("shop-daily p-toast k-toast-1 1");
        NewOrderSellerPagerFragment pager = openOrders(io.almezo.personal.R.id.action_order1);
        ViewPager pages = (ViewPager) pager.getView().findViewById(R.id.viewpager);
        assertEquals("待发货", pages.getAdapter().getPageTitle(0));
        // The first page holds 10 of the 12 orders.
        TestBackend.waitFor(() -> list(pager).getAdapter().getItemCount() == 10);
        // scrolled to the end, the next page comes
        list(pager).scrollBy(0, 100000);
        TestBackend.waitFor(() -> list(pager).getAdapter().getItemCount() == 12);
        // Scrolling back to the top is needed so position 0 has a holder again.
        list(pager).scrollBy(0, -100000);
        View card = card(pager);
        assertEquals("生活超市", text(card, R.id.shop_name));
        assertEquals("配送中", text(card, R.id.order_status_tv));
        assertEquals("收货人：张三", text(card, R.id.receiver_tv));
        assertEquals("12元", text(card, R.id.order_price));
        // the card's holder bound again to a shipped order keeps no label of the one before
        Order shipped = new Order();
        shipped.status = "Ship";
        ((OrderViewHolder) list(pager).findViewHolderForAdapterPosition(0)).Bind(shipped, activity, (BaseFragment) page(pager));
        assertEquals("", text(card, R.id.order_status_tv));

        // The second tab holds only the shipped order, whose card offers receipt and tracking.
        pages.setCurrentItem(1);
        TestBackend.waitFor(() -> list(pager).getAdapter().getItemCount() == 1);
        card = card(pager);
        assertEquals("茶饮站", text(card, R.id.shop_name));
        assertEquals(View.VISIBLE, card.findViewById(R.id.action_check).getVisibility());
        assertEquals(View.VISIBLE, card.findViewById(R.id.action_logistics).getVisibility());

        pages.setCurrentItem(2);
        // The third tab has no orders, so its empty view shows with a link home.
        TestBackend.waitFor(() -> page(pager).getView().findViewById(R.id.no_order_layout).getVisibility() == View.VISIBLE);
        page(pager).getView().findViewById(R.id.go_main).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(activity.mCurrentFragment instanceof DiscoveryNewFragment);
        // Only the current BaseFragment may be visible; the message names the fragment that breaks
        // this.
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof BaseFragment) assertEquals(f.getClass().getSimpleName(), f == activity.mCurrentFragment, !f.isHidden());
    }

    @Test
    public void tracksDeliveryConfirmsReceiptAndOpensShopAndProducts() throws Exception {
        paidOrder("shop-fruit p-orange k-orange-5 1 p-banana k-banana-1 2", "shop-snack p-chips k-chips-plain 1");
        // Index 1 is the fruit shop's order, with two products; only it is shipped.
        String shipped = orderId(10, 1);
        backend.ship(shipped);
        NewOrderSellerPagerFragment pager = openOrders(io.almezo.personal.R.id.action_order2);
        TestBackend.waitFor(() -> list(pager).getAdapter().getItemCount() == 1);
        View card = card(pager);
        RecyclerView products = (RecyclerView) card.findViewById(R.id.product_list);
        assertEquals(2, products.getAdapter().getItemCount());
        // The nested product list shows each line of the order, two for the fruit order.
        assertEquals("进口香蕉", text(products.findViewHolderForAdapterPosition(1).itemView, R.id.product_name2));

        products.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.product_item2).performClick();
        TestBackend.waitFor(() -> top() instanceof MarketProductDetailFragment
                && "进口香蕉".equals(text(top().getView(), io.almezo.search.R.id.product_name)));
        // Each detail screen is popped right away so the pager is on top again for the next card
        // tap.
        activity.getSupportFragmentManager().popBackStackImmediate();
        card(pager).findViewById(R.id.action_shop).performClick();
        TestBackend.waitFor(() -> top() instanceof NewMarketShopDetailFragment
                && ((RecyclerView) top().getView().findViewById(io.almezo.shop.R.id.product_list)).getAdapter().getItemCount() > 0
                && "鲜果时光".equals(text(top().getView(), io.almezo.shop.R.id.shop_name)));
        activity.getSupportFragmentManager().popBackStackImmediate();

        card(pager).findViewById(R.id.action_logistics).performClick();
        // Tracking opens synchronously, so the cast works before its data arrives.
        OrderLogisticsListFragment logistics = (OrderLogisticsListFragment) top();
        TestBackend.waitFor(() -> logistics.getView().findViewById(R.id.scrollview).getVisibility() == View.VISIBLE);
        assertEquals("物流公司: 校园配送", text(logistics.getView(), R.id.l_company_name));
        // Only the tracking number's prefix is checked.
        assertTrue(text(logistics.getView(), R.id.logistics_number).startsWith("快递单号: XY"));
        RecyclerView trail = (RecyclerView) logistics.getView().findViewById(R.id.logistics_list);
        assertEquals(2, trail.getAdapter().getItemCount());
        assertTrue(((RecyclerView) logistics.getView().findViewById(R.id.hot_sell_list)).getAdapter().getItemCount() > 0);
        activity.getSupportFragmentManager().popBackStackImmediate();
        // either request failing (an error, no answer) takes the loading image down and shows no content
        for (String failing : new String[] {"/order/" + shipped + "/logistics", "/market/m-xh/hot/products"}) {
            // The tracking path fails with 500 and the hot products path with no answer, one per
            // pass.
            backend.fail(failing, failing.startsWith("/order/") ? 500 : 0);
            card(pager).findViewById(R.id.action_logistics).performClick();
            View failed = top().getView();
            TestBackend.waitFor(() -> failed.findViewById(R.id.loading_img).getVisibility() == View.GONE);
            assertEquals(View.GONE, failed.findViewById(R.id.scrollview).getVisibility());
            backend.fail(failing, null);
            activity.getSupportFragmentManager().popBackStackImmediate();
        }

        // Confirming receipt through the dialog moves the order out of the shipped tab, leaving it
        // empty.
        card(pager).findViewById(R.id.action_check).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        TestBackend.waitFor(() -> list(pager).getAdapter().getItemCount() == 0);
        // State 30 holds the confirmed order.
        assertEquals("Confirm", PrePayFragmentTest.orders(30).get(0).getAsJsonObject().get("status").getAsString());
        ViewPager pages = (ViewPager) pager.getView().findViewById(R.id.viewpager);
        pages.setCurrentItem(2);
        TestBackend.waitFor(() -> list(pager).getAdapter().getItemCount() == 1);
        card = card(pager);
        assertEquals("已配送", text(card, R.id.order_status_tv));
        // A confirmed order shows in the third tab with a review action.
        assertEquals(View.VISIBLE, card.findViewById(R.id.action_remark).getVisibility());
    }

    @Test
    public void twoOrdersCheckedOneAfterTheOtherLeaveTheThird() throws Exception {
        paidOrder("shop-tea p-coffee k-coffee-1 1");
        paidOrder("shop-daily p-toast k-toast-1 1");
        paidOrder("shop-fruit p-orange k-orange-5 1");
        // Each ship call moves the newest paid order out of state 10, so index 0 is a different
        // order on each of the three passes.
        for (int i = 0; i < 3; i++) backend.ship(orderId(10, 0));
        NewOrderSellerPagerFragment pager = openOrders(io.almezo.personal.R.id.action_order2);
        TestBackend.waitFor(() -> list(pager).getAdapter().getItemCount() == 3);
        // The third card's shop is kept to check that the right card survives both confirmations.
        String third = text(list(pager).findViewHolderForAdapterPosition(2).itemView, R.id.shop_name);
        // the second is confirmed before the first one's answer comes
        for (int i = 0; i < 2; i++) {
            list(pager).findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.action_check).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        }
        TestBackend.waitFor(() -> list(pager).getAdapter().getItemCount() == 1);
        // The list kept only the order that was never confirmed.
        assertEquals(third, text(card(pager), R.id.shop_name));
    }

    @Test
    public void reviewsAnOrderWithTextAndAPhoto() throws Exception {
        paidOrder("shop-daily p-toast k-toast-2 1 p-bread k-bread-1 2");
        String id = orderId(10, 0);
        backend.ship(id);
        // Receipt is confirmed straight at the backend so the order starts in the third tab with
        // its review action.
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(AppState.BASE_URL + "/order/" + id + "/confirm"))
                .header("token", AppState.Token).POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());
        NewOrderSellerPagerFragment pager = openOrders(io.almezo.personal.R.id.action_order3);
        TestBackend.waitFor(() -> list(pager).getAdapter().getItemCount() == 1);
        card(pager).findViewById(R.id.action_remark).performClick();
        RecyclerView rows = (RecyclerView) top().getView().findViewById(R.id.remark_list);
        // One review row per order line, two here.
        assertEquals(2, rows.getAdapter().getItemCount());
        submit();
        assertEquals("请先评价一条商品", ShadowToast.getTextOfLatestToast());

        // a photo for the toast: the gallery's picture is uploaded to the backend
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.img_0).performClick();
        ShadowActivity.IntentForResult gallery = shadowOf(activity).getNextStartedActivityForResult();
        // The gallery is built with the same intent the app started, so its result can be handed
        // back as the answer to that request.
        Activity picker = Robolectric.buildActivity(GalleryActivity.class, gallery.intent).setup().get();
        Uri photo = Uri.parse("content://media/external/images/media/3");
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A 40 by 30 JPEG is made in memory and served for the content uri, so the picked photo
        // can be read and uploaded.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        shadowOf(picker.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(jpeg.toByteArray()));
        // The gallery gets the picked uri as the result of whatever picker it started.
        shadowOf(picker).receiveResult(shadowOf(picker).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(photo));
        // The gallery's own result code and data are passed back as the answer to the app's
        // original request.
        shadowOf(activity).receiveResult(gallery.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        TestBackend.waitFor(() -> rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.img_1).getVisibility() == View.VISIBLE);
        submit();
        // A photo without words is refused.
        assertEquals("图片要配上文字说明", ShadowToast.getTextOfLatestToast());

        EditText words = (EditText) rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.edit_text);
        words.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        // Only the first row gets words; the other row stays empty.
        words.setText("很新鲜");
        // the row's holder bound again to the other row: no picture, hint or text of the first, whose text stays
        RecyclerView.ViewHolder holder = rows.findViewHolderForAdapterPosition(0);
        rows.getAdapter().onBindViewHolder(holder, 1);
        assertEquals(View.GONE, holder.itemView.findViewById(R.id.img_1).getVisibility());
        assertEquals(View.VISIBLE, holder.itemView.findViewById(R.id.img_hint_layout).getVisibility());
        assertEquals("", words.getText().toString());
        // no answer: the review is not taken and the user is told
        backend.fail("/order/" + id + "/review", 0);
        submit();
        TestBackend.waitFor(() -> "提交失败，请重试".equals(ShadowToast.getTextOfLatestToast()));
        backend.fail("/order/" + id + "/review", null);
        // A failed submit keeps the review screen open so it can be sent again.
        assertTrue(top() instanceof RemarkFragment);
        submit();
        TestBackend.waitFor(() -> top() instanceof NewOrderSellerPagerFragment);
        // A successful review returns to the pager and grants 5 coins.
        assertEquals("提交成功! +5阡陌币", ShadowToast.getTextOfLatestToast());
        // State 40 holds reviewed orders, marked Finish.
        assertEquals("Finish", PrePayFragmentTest.orders(40).get(0).getAsJsonObject().get("status").getAsString());
        JsonObject review = reviews("p-toast").get(0).getAsJsonObject();
        assertEquals("很新鲜", review.get("content").getAsString());
        // The uploaded photo is stored under the backend's pictures path.
        assertTrue(review.get("pictureList").getAsString().startsWith(AppState.BASE_URL + "/pictures/up-"));
        TestBackend.waitFor(() -> list(pager).getAdapter().getItemCount() == 0);
        // away from the app and back: the reviewed card is gone from the reloaded tab
        controller.pause().resume();
        TestBackend.waitFor(() -> list(pager).getAdapter().getItemCount() == 0);
    }

    /** Taps the review screen's submit menu item. */
    private void submit() {
        // The review screen's menu lives on the activity toolbar, not in the fragment's view.
        Menu menu = activity.mToolbar.getMenu();
        for (int i = 0; i < menu.size(); i++)
            if ("提交".equals(menu.getItem(i).getTitle().toString())) ((MenuBuilder) menu).performItemAction(menu.getItem(i), 0);
        // Idling lets the submit's toast or screen change happen before the caller checks.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Sends no token, so it reads a product's public reviews, where the toast's new review appears
     * first.
     */
    private static JsonArray reviews(String productId) throws Exception {
        String answer = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(AppState.BASE_URL + "/product/" + productId + "/reviews")).build(),
                HttpResponse.BodyHandlers.ofString()).body();
        return JsonParser.parseString(answer).getAsJsonObject().getAsJsonArray("items");
    }
}
