package io.almezo.shop.market;

import static io.almezo.discovery.DiscoveryNewFragmentTest.texts;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import io.almezo.TestBackend;
import io.almezo.backend.BackendServer;
import io.almezo.common.AppState;
import io.almezo.map.WebAfterSaleFragment;
import io.almezo.product.market.MarketProductDetailFragment;
import io.almezo.schoolandroid.MainActivity;
import io.almezo.shop.R;
import io.almezo.shop.ShopIntroductionFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/** A shop from the home page's activity picture: its details and products, its introduction and pictures. */
@RunWith(RobolectricTestRunner.class)
public class NewMarketShopDetailFragmentTest {
    private MainActivity activity;

    private Fragment top() {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Taps the home page's second activity picture, which advertises the daily-goods shop. */
    private View openShop() throws Exception {
        View picture = activity.findViewById(R.id.main_activity_2);
        TestBackend.waitFor(() -> picture.getVisibility() == View.VISIBLE);
        picture.performClick();
        View shop = top().getView();
        TestBackend.waitFor(() -> text(shop, R.id.shop_name).equals("生活超市"));
        return shop;
    }

    /** Lets the requests a case made fail through again, should the case stop before it does. */
    @After
    public void answerAgain() throws Exception {
        TestBackend.start().fail("/shop/shop-daily", null);
    }

    private void start() throws Exception {
        TestBackend.start();
        AppState.MarketID = "m-xh";
        RuntimeEnvironment.getApplication().getSharedPreferences("QM", Context.MODE_PRIVATE).edit().putString("MarketID", "m-xh").commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void shopWhoseAnswerIsLostStillOpensItsIntroduction() throws Exception {
        start();
        openShop();
        activity.getSupportFragmentManager().popBackStackImmediate();
        // the shop is known from the first visit; the second gets no answer
        BackendServer server = TestBackend.start();
        server.fail("/shop/shop-daily", 0);
        activity.findViewById(R.id.main_activity_2).performClick();
        View logo = top().getView().findViewById(R.id.shop_logo);
        TestBackend.waitFor(logo::hasOnClickListeners);
        server.fail("/shop/shop-daily", null);
        logo.performClick();
        assertEquals(ShopIntroductionFragment.class, top().getClass());
    }

    @Test
    public void shopShowsItsProductsAndIntroduction() throws Exception {
        start();
        View shop = openShop();
        assertEquals("[店铺简介] 日用百货，面包早餐", text(shop, R.id.shop_address_tv));
        assertEquals("订单数：75", text(shop, R.id.order_count));
        String browsed = text(shop, R.id.browse_count);
        RecyclerView products = (RecyclerView) shop.findViewById(R.id.product_list);
        TestBackend.waitFor(() -> products.getChildCount() == 4);
        assertEquals(Arrays.asList("全麦面包", "厚切吐司", "洗发水", "抽纸"), texts(products, R.id.name_text));

        // the visit was counted: the next visit shows one browse more, under the shop's stored name
        activity.getSupportFragmentManager().popBackStackImmediate();
        View again = openShop();
        assertEquals("生活超市", activity.mToolbar.getTitle().toString());
        assertEquals((Integer.parseInt(browsed.replace("浏览过该店", "")) + 1) + "浏览过该店", text(again, R.id.browse_count));

        // the logo opens the introduction; its picture shows big
        again.findViewById(R.id.shop_logo).performClick();
        ShopIntroductionFragment intro = (ShopIntroductionFragment) top();
        TestBackend.waitFor(() -> text(intro.getView(), R.id.shop_introduction).equals("日用百货，面包早餐"));
        assertEquals("生活超市", text(intro.getView(), R.id.shop_name));
        intro.getView().findViewById(R.id.shop_logo).performClick();
        View big = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("1/1", text(big, R.id.page));
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();

        // a product opens in the shop (no way back into a shop), the menu's service opens the help page
        activity.getSupportFragmentManager().popBackStackImmediate();
        ((RecyclerView) again.findViewById(R.id.product_list)).getChildAt(1).findViewById(R.id.product_item).performClick();
        Fragment product = top();
        assertEquals(MarketProductDetailFragment.class, product.getClass());
        assertEquals("p-toast", product.getArguments().getString("ProductID"));
        assertEquals(View.GONE, product.getView().findViewById(R.id.enter_shop_btn).getVisibility());
        activity.getSupportFragmentManager().popBackStackImmediate();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        shadowOf(activity).clickMenuItem(R.id.action_call);
        assertEquals(WebAfterSaleFragment.class, top().getClass());
    }
}
