package io.almezo.takeout.basket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.google.gson.Gson;

import io.almezo.TestBackend;
import io.almezo.common.AppState;
import io.almezo.common.Basket;
import io.almezo.models.Product;
import io.almezo.models.ProductSku;
import io.almezo.schoolandroid.MainActivity;
import io.almezo.takeout.R;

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

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.concurrent.TimeUnit;

/** The basket tab: lines by shop with fresh prices, counts, edit mode, selection, sold-out lines. */
@RunWith(RobolectricTestRunner.class)
public class BasketFragmentTest {
    private MainActivity activity;
    private View screen;

    @Before
    public void login() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        TestBackend.start();
        AppState.Token = TestBackend.login(app, "13901100001");
        AppState.Username = "13901100001";
        AppState.IsLoggedIn = true;
        AppState.MarketID = "m-xh";
        AppState.OrderID = null;
        app.getSharedPreferences("QM", 0).edit().putString("MarketID", "m-xh").remove("m-xh").commit();
        Basket.clear();
        Basket.mContext = app;
    }

    /**
     * Lets the answers still on their way arrive while this test's screens are up: Volley's queue
     * outlives the test, and a late answer would reach the next test's screens.
     */
    public static void settle() throws Exception {
        for (int i = 0; i < 5; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
    }

    @After
    public void settleAnswers() throws Exception {
        settle();
    }

    /** Puts n of a product's SKU into the basket as the product screen does. */
    public static void put(String productId, String skuId, int n) throws Exception {
        String json = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create(AppState.BASE_URL + "/product/" + productId)).build(), HttpResponse.BodyHandlers.ofString()).body();
        Product p = new Gson().fromJson(json, Product.class);
        for (ProductSku sku : p.skus.items)
            if (sku.apiID.equals(skuId)) p.sku = sku;
        Basket.add(p, n);
    }

    private void openBasket() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(io.almezo.schoolandroid.R.id.tab_basket).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        screen = activity.mCurrentFragment.getView();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private RecyclerView list() {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.basket_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        list.layout(0, 0, 480, list.getMeasuredHeight());
        return list;
    }

    /** Clicks a view of the basket row at position. */
    private void click(int position, int id) {
        list().findViewHolderForAdapterPosition(position).itemView.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private String row(int position, int id) {
        return text(list().findViewHolderForAdapterPosition(position).itemView, id);
    }

    private void edit() {
        activity.mToolbar.getMenu().performIdentifierAction(R.id.action_edit, 0);
    }

    @Test
    public void showsLinesByShopWithFreshPricesHotProductsAndFullDownHint() throws Exception {
        put("p-apple", "k-apple-3", 1);
        put("p-milktea", "k-milktea-m", 2);
        put("p-apple", "k-apple-1", 1);
        Basket.getProducts().get(0).sku.price = 1;  // a price from an earlier visit
        openBasket();
        RecyclerView hot = (RecyclerView) screen.findViewById(R.id.hot_sell_list);
        TestBackend.waitFor(() -> hot.getAdapter().getItemCount() > 0 && text(screen, R.id.fulldown_content).length() > 0);
        assertEquals(5, list().getAdapter().getItemCount());
        assertEquals("鲜果时光", row(0, R.id.shop_name));
        assertEquals("18.8 元", row(1, R.id.product_price));
        assertEquals("x1", row(2, R.id.product_num));
        assertEquals("茶饮站", row(3, R.id.shop_name));
        assertEquals("x2", row(4, R.id.product_num));
        // 18.8 + 6.8 + 2 × 12 = 49.6 reaches 30/3; 60/8 is 10.4 away
        assertEquals("结算(4)", text(screen, R.id.confirm_order_btn));
        assertEquals("46.6元", text(screen, R.id.sum_price));
        assertEquals("已优惠:3元", text(screen, R.id.down_tv));
        assertEquals("再凑10.4元立减8元", text(screen, R.id.fulldown_content));
        assertEquals("4", text(activity.findViewById(io.almezo.schoolandroid.R.id.tab_bar), io.almezo.schoolandroid.R.id.basket_count));

        // kept per market: a restart finds it again; another market has its own (empty) basket
        Basket.clear();
        openBasket();
        assertEquals(5, list().getAdapter().getItemCount());
        AppState.MarketID = "m-gs";
        openBasket();
        assertEquals(0, list().getAdapter().getItemCount());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.no_product).getVisibility());
        edit();
        assertEquals("暂时没有可编辑的商品", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRowBoundAgainShowsItsOwnSkuAndPicture() throws Exception {
        put("p-apple", "k-apple-3", 1);
        openBasket();
        BasketProductViewHolder row = (BasketProductViewHolder) list().findViewHolderForAdapterPosition(1);
        ImageView picture = (ImageView) row.itemView.findViewById(R.id.product_img);
        TestBackend.waitFor(() -> picture.getDrawable() instanceof GlideDrawable);
        Product plain = new Product();
        plain.apiID = "p-plain,k-plain";
        plain.state = true;
        row.Bind(plain, activity, false);
        assertFalse(picture.getDrawable() instanceof GlideDrawable);
        assertEquals(View.GONE, row.itemView.findViewById(R.id.sku_name).getVisibility());
        row.Bind(Basket.getProducts().get(0), activity, false);
        assertEquals(View.VISIBLE, row.itemView.findViewById(R.id.sku_name).getVisibility());
        assertEquals("(3斤装)", text(row.itemView, R.id.sku_name));
    }

    @Test
    public void countsStayBetweenOneAndTheStock() throws Exception {
        put("p-apple", "k-apple-3", 1);
        put("p-milktea", "k-milktea-m", 2);
        openBasket();
        TestBackend.waitFor(() -> "结算(3)".equals(text(screen, R.id.confirm_order_btn)));
        edit();
        click(1, R.id.order_product_count_cut_down);
        assertEquals("不能再减了", ShadowToast.getTextOfLatestToast());
        click(3, R.id.order_product_count_cut_up);
        assertEquals("3", row(3, R.id.basket_edit_product_count));
        assertEquals("结算(4)", text(screen, R.id.confirm_order_btn));
        assertEquals("51.8元", text(screen, R.id.sum_price));

        // a typed count above the stock (80) is clamped and the dialog stays; none changes nothing
        click(1, R.id.basket_edit_product_count);
        AppCompatDialog dialog = (AppCompatDialog) ShadowDialog.getLatestDialog();
        EditText count = (EditText) dialog.findViewById(R.id.product_count);
        count.setText("100");
        dialog.findViewById(R.id.confirm_btn).performClick();
        assertEquals("输入数量不能大于商品库存", ShadowToast.getTextOfLatestToast());
        assertEquals("80", count.getText().toString());
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.confirm_btn).performClick();
        assertEquals(Integer.valueOf(80), Basket.menu.get("p-apple,k-apple-3"));
        assertEquals("结算(83)", text(screen, R.id.confirm_order_btn));
        click(1, R.id.order_product_count_cut_up);
        assertEquals("没有更多了", ShadowToast.getTextOfLatestToast());
        click(1, R.id.basket_edit_product_count);
        dialog = (AppCompatDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.confirm_btn).performClick();
        assertEquals("请输入数量", ShadowToast.getTextOfLatestToast());
        assertEquals(Integer.valueOf(80), Basket.menu.get("p-apple,k-apple-3"));

        screen.findViewById(R.id.confirm_order_btn).performClick();
        assertEquals("请先完成编辑", ShadowToast.getTextOfLatestToast());
        // the counts are stored for the market
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("QM", 0).getString("m-xh", "").contains("\"basketNum\":80"));
    }

    @Test
    public void selectsDeletesAndClearsSoldOutLines() throws Exception {
        put("p-apple", "k-apple-3", 1);
        put("p-milktea", "k-milktea-m", 2);
        put("p-lemon", "k-lemon-1", 1);
        put("p-mooncake", "k-mooncake-1", 1);
        openBasket();
        TestBackend.waitFor(() -> screen.findViewById(R.id.filter_layout).getVisibility() == View.VISIBLE);
        // the off-sale moon cakes are marked and left out of the total
        assertEquals(View.VISIBLE, list().findViewHolderForAdapterPosition(6).itemView.findViewById(R.id.failure_label).getVisibility());
        assertEquals("结算(4)", text(screen, R.id.confirm_order_btn));

        click(2, R.id.shop_checbox);
        assertEquals("结算(1)", text(screen, R.id.confirm_order_btn));
        assertEquals("18.8元", text(screen, R.id.sum_price));
        click(1, R.id.product_checkbox);
        assertEquals("结算(0)", text(screen, R.id.confirm_order_btn));
        screen.findViewById(R.id.confirm_order_btn).performClick();
        assertEquals("请选择商品", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.select_all_btn).performClick();
        assertEquals("结算(4)", text(screen, R.id.confirm_order_btn));

        // a swipe to the left opens the lemonade's row on its delete button
        View lemon = list().findViewHolderForAdapterPosition(4).itemView;
        float y = lemon.getTop() + lemon.getHeight() / 2f;
        int[] moves = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < moves.length; i++)
            list().dispatchTouchEvent(MotionEvent.obtain(0, i * 10, moves[i], 400 - 150 * i, y, 0));
        assertTrue(((ViewGroup.MarginLayoutParams) lemon.findViewById(R.id.container).getLayoutParams()).leftMargin < 0);
        lemon.findViewById(R.id.item_delete).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(6, list().getAdapter().getItemCount());
        assertEquals("结算(3)", text(screen, R.id.confirm_order_btn));

        screen.findViewById(R.id.action_filter).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        assertEquals(4, list().getAdapter().getItemCount());
        assertEquals(View.GONE, screen.findViewById(R.id.filter_layout).getVisibility());
        assertEquals(3, Basket.getTotalCount());
    }
}
