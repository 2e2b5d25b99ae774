package io.almezo.product.market;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import io.almezo.TestBackend;
import io.almezo.common.AppState;
import io.almezo.common.Basket;
import io.almezo.schoolandroid.MainActivity;
import io.almezo.schoolandroid.login.LoginActivity;
import io.almezo.search.R;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The categories tab: 阡陌推荐 and each category of the market, sorted and paged, and its add-to-basket. */
@RunWith(RobolectricTestRunner.class)
public class CategoryFragmentTest {
    private MainActivity activity;
    private View screen;
    private RecyclerView products;

    @Before
    public void reset() throws Exception {
        TestBackend.start();
        AppState.IsLoggedIn = false;
        AppState.OldMarketID = null;
        Basket.clear();
    }

    /** Opens the market's categories tab as the user does, from the tab bar. */
    private void open(String market) throws Exception {
        AppState.MarketID = market;
        RuntimeEnvironment.getApplication().getSharedPreferences("QM", Context.MODE_PRIVATE).edit()
                .putString("MarketID", market).commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.tab_order).performClick();
        TestBackend.waitFor(() -> activity.mCurrentFragment instanceof CategoryFragment);
        screen = activity.mCurrentFragment.getView();
        products = (RecyclerView) screen.findViewById(R.id.product_list);
    }

    private void category(int position) throws Exception {
        ListView list = (ListView) screen.findViewById(R.id.category_list);
        TestBackend.waitFor(() -> list.getChildCount() > position);
        list.performItemClick(list.getChildAt(position), position, position);
    }

    private List<String> names() {
        List<String> l = new ArrayList<>();
        for (int i = 0; i < products.getChildCount(); i++)
            l.add(((TextView) products.getChildAt(i).findViewById(R.id.commodity_name_tv)).getText().toString());
        return l;
    }

    private void shows(List<String> names) throws Exception {
        TestBackend.waitFor(() -> names().equals(names));
    }

    /** Leaves no login behind for the tests that run next in this JVM. */
    @After
    public void logOut() {
        AppState.IsLoggedIn = false;
        AppState.Token = null;
        AppState.User = null;
    }

    @Test
    public void recommendPagesAndACategorySorts() throws Exception {
        open("m-xh");
        ListView list = (ListView) screen.findViewById(R.id.category_list);
        TestBackend.waitFor(() -> list.getChildCount() == 6);
        assertEquals("阡陌推荐", ((TextView) list.getChildAt(0).findViewById(R.id.text)).getText().toString());
        TestBackend.waitFor(() -> products.getChildCount() == 10);
        ((NestedScrollView) screen.findViewById(R.id.scroll_view)).scrollTo(0, 100000);
        TestBackend.waitFor(() -> products.getChildCount() == 11);

        category(3);
        shows(Arrays.asList("冷萃咖啡", "柠檬水", "珍珠奶茶"));
        screen.findViewById(R.id.sort_sale).performClick();
        screen.findViewById(R.id.sort_price_gray).performClick();
        assertEquals("正在请求数据，请稍后...", ShadowToast.getTextOfLatestToast());
        shows(Arrays.asList("珍珠奶茶", "柠檬水", "冷萃咖啡"));
        screen.findViewById(R.id.sort_price_top).performClick();
        shows(Arrays.asList("冷萃咖啡", "珍珠奶茶", "柠檬水"));
        assertEquals(View.GONE, screen.findViewById(R.id.no_product_hint).getVisibility());
    }

    @Test
    public void categoryWithoutProductsShowsTheHint() throws Exception {
        open("m-gs");
        category(3);
        TestBackend.waitFor(() -> screen.findViewById(R.id.no_product_hint).getVisibility() == View.VISIBLE);
        assertEquals(0, products.getChildCount());
        category(1);
        shows(Arrays.asList("可乐"));
        assertEquals(View.GONE, screen.findViewById(R.id.no_product_hint).getVisibility());
    }

    @Test
    public void rowGoesIntoTheBasketOnlyWhenLoggedIn() throws Exception {
        open("m-xh");
        TestBackend.waitFor(() -> products.getChildCount() == 10);
        products.getChildAt(0).findViewById(R.id.action_add).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.login_btn).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
        assertEquals(0, Basket.getTotalCount());

        AppState.Token = TestBackend.login(activity, "13900000111");
        AppState.IsLoggedIn = true;
        products.getChildAt(0).findViewById(R.id.action_add).performClick();
        products.getChildAt(0).findViewById(R.id.action_add).performClick();
        TestBackend.waitFor(() -> Basket.getTotalCount() == 2);
        assertEquals(Integer.valueOf(2), Basket.menu.get("p-coffee,k-coffee-1"));
        TestBackend.waitFor(() -> "2".equals(((TextView) activity.findViewById(R.id.basket_count)).getText().toString()));
    }
}
