/*
 * Opens a market's categories tab as a user does and checks its category list and product grid
 * against TestBackend. reset() clears AppState and the static Basket, open() saves the market to
 * the "QM" preferences before building MainActivity and tapping the tab, and the helpers
 * category(), names() and shows() read the screen and products fields that open() sets, so each
 * case calls open() first. Cases cover paging of 阡陌推荐, sorts refused while loading, answers that
 * never arrive, rows and categories rebuilt, an empty category, and adding to the basket with and
 * without a login. Two @After methods undo the login and any failing endpoint.
 */
package io.almezo.product.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;

import io.almezo.TestBackend;
import io.almezo.backend.BackendServer;
import io.almezo.common.AppState;
import io.almezo.common.Basket;
import io.almezo.models.Product;
import io.almezo.models.Shop;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The categories tab: 阡陌推荐 and each category of the market, sorted and paged, and its add-to-basket. */
@RunWith(RobolectricTestRunner.class)
public class CategoryFragmentTest {
    /**
     * All three are set by open(); before it runs they stay null.
     */
    private MainActivity activity;
    private View screen;
    private RecyclerView products;

    @Before
    public void reset() throws Exception {
        TestBackend.start();
        AppState.IsLoggedIn = false;
        AppState.OldMarketID = null;
        // Basket is static, so counts from an earlier case would otherwise carry over.
        Basket.clear();
    }

    /** Opens the market's categories tab as the user does, from the tab bar. */
    private void open(String market) throws Exception {
        AppState.MarketID = market;
        RuntimeEnvironment.getApplication().getSharedPreferences("QM", Context.MODE_PRIVATE).edit()
                .putString("MarketID", market).commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.tab_order).performClick();
        // The fragment switch after the tab click may be posted, so the case waits until
        // mCurrentFragment is the categories fragment before reading its view.
        TestBackend.waitFor(() -> activity.mCurrentFragment instanceof CategoryFragment);
        screen = activity.mCurrentFragment.getView();
        products = (RecyclerView) screen.findViewById(R.id.product_list);
    }

    private void category(int position) throws Exception {
        ListView list = (ListView) screen.findViewById(R.id.category_list);
        // Waits until the row is laid out so getChildAt(position) is not null; the position also
        // serves as the item id in the click.
        TestBackend.waitFor(() -> list.getChildCount() > position);
        list.performItemClick(list.getChildAt(position), position, position);
    }

    private List<String> names() {
        List<String> l = new ArrayList<>();
        // Only the rows laid out in the grid are read, so this is what the user sees, not the
        // adapter's full data.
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
        // AppState is static, so a login set by one case would reach the next.
        AppState.IsLoggedIn = false;
        AppState.Token = null;
        AppState.User = null;
    }

    /** Lets the requests a case made fail through again, should the case stop before it does. */
    @After
    public void answerAgain() throws Exception {
        // fail(path, null) restores normal answers on every endpoint a case may break, so a case
        // that stops early leaves no failing path behind.
        for (String path : new String[] {"/market/m-xh/list/products", "/market/m-xh/home/products", "/sku/product/"})
            TestBackend.start().fail(path, null);
    }

    @Test
    public void recommendPagesAndACategorySorts() throws Exception {
        open("m-xh");
        ListView list = (ListView) screen.findViewById(R.id.category_list);
        // Six rows: 阡陌推荐 first, then the market's categories.
        TestBackend.waitFor(() -> list.getChildCount() == 6);
        assertEquals("阡陌推荐", ((TextView) list.getChildAt(0).findViewById(R.id.text)).getText().toString());
        // 阡陌推荐 shows a first page of ten; scrolling the outer NestedScrollView to its end loads
        // the next page, bringing the total to eleven.
        TestBackend.waitFor(() -> products.getChildCount() == 10);
        ((NestedScrollView) screen.findViewById(R.id.scroll_view)).scrollTo(0, 100000);
        TestBackend.waitFor(() -> products.getChildCount() == 11);

        category(3);
        shows(Arrays.asList("冷萃咖啡", "柠檬水", "珍珠奶茶"));
        // The sale tap starts a load, and the price tap during it is refused with the wait toast;
        // the list ends in sales order.
        screen.findViewById(R.id.sort_sale).performClick();
        screen.findViewById(R.id.sort_price_gray).performClick();
        assertEquals("正在请求数据，请稍后...", ShadowToast.getTextOfLatestToast());
        shows(Arrays.asList("珍珠奶茶", "柠檬水", "冷萃咖啡"));
        // a sale tap refused while time loads leaves time and sale working
        screen.findViewById(R.id.sort_time).performClick();
        screen.findViewById(R.id.sort_sale).performClick();
        shows(Arrays.asList("冷萃咖啡", "柠檬水", "珍珠奶茶"));
        screen.findViewById(R.id.sort_time).performClick();
        screen.findViewById(R.id.sort_sale).performClick();
        // a price tap refused while sales load changes no sort: the same control sorts next
        screen.findViewById(R.id.sort_price_gray).performClick();
        shows(Arrays.asList("珍珠奶茶", "柠檬水", "冷萃咖啡"));
        screen.findViewById(R.id.sort_price_gray).performClick();
        shows(Arrays.asList("柠檬水", "珍珠奶茶", "冷萃咖啡"));
        screen.findViewById(R.id.sort_price_top).performClick();
        shows(Arrays.asList("冷萃咖啡", "珍珠奶茶", "柠檬水"));
        // The empty hint stays hidden while the category has products.
        assertEquals(View.GONE, screen.findViewById(R.id.no_product_hint).getVisibility());
    }

    @Test
    public void answersThatNeverComeEndTheLoading() throws Exception {
        BackendServer server = TestBackend.start();
        open("m-xh");
        View overlay = screen.findViewById(R.id.add_img_layout);
        TestBackend.waitFor(() -> products.getChildCount() == 10);
        // first pages lost on the way: the overlay goes and the sorts answer again
        server.fail("/market/m-xh/list/products", 0);
        category(3);
        TestBackend.waitFor(() -> overlay.getVisibility() == View.GONE);
        screen.findViewById(R.id.sort_sale).performClick();
        TestBackend.waitFor(() -> overlay.getVisibility() == View.GONE);
        server.fail("/market/m-xh/list/products", null);
        // Once normal answers return, a sort works again, so the failed loads left no stuck state.
        screen.findViewById(R.id.sort_price_gray).performClick();
        shows(Arrays.asList("柠檬水", "珍珠奶茶", "冷萃咖啡"));
        // 阡陌推荐 loads from the home endpoint, so that path is broken separately.
        server.fail("/market/m-xh/home/products", 0);
        category(0);
        TestBackend.waitFor(() -> overlay.getVisibility() == View.GONE);
        server.fail("/market/m-xh/home/products", null);

        // a product's SKU lost on the way: the overlay goes and nothing is added
        AppState.Token = TestBackend.login(activity, "13900000112");
        AppState.IsLoggedIn = true;
        server.fail("/sku/product/", 0);
        products.getChildAt(0).findViewById(R.id.action_add).performClick();
        // The overlay shows at the tap and must hide even though the SKU answer never arrives,
        // with nothing added.
        assertEquals(View.VISIBLE, overlay.getVisibility());
        TestBackend.waitFor(() -> overlay.getVisibility() == View.GONE);
        assertEquals(0, Basket.getTotalCount());
    }

    @Test
    public void rowsAndCategoriesShowNothingLeftOver() throws Exception {
        open("m-xh");
        TestBackend.waitFor(() -> products.getChildCount() == 10);
        // a row bound again to a product with no picture and no price keeps neither of the last one's
        CategoryProductViewHolder row = (CategoryProductViewHolder) products.findViewHolderForAdapterPosition(0);
        TestBackend.waitFor(() -> row.product_image.getDrawable() instanceof GlideDrawable);
        Product bare = new Product();
        bare.shop = new Shop();
        row.Bind(bare, activity);
        assertFalse(row.product_image.getDrawable() instanceof GlideDrawable);
        assertEquals("", row.product_price.getText().toString());

        // a view made again lists each category once
        ListView list = (ListView) screen.findViewById(R.id.category_list);
        TestBackend.waitFor(() -> list.getAdapter().getCount() == 6);
        Fragment categories = activity.mCurrentFragment;
        // Detach and attach with commitNow rebuild the fragment's view at once, and the extra idle
        // lets any late list update finish before the count is read.
        activity.getSupportFragmentManager().beginTransaction().detach(categories).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(categories).commitNow();
        ListView again = (ListView) categories.getView().findViewById(R.id.category_list);
        TestBackend.waitFor(() -> again.getChildCount() == 6);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Still six after the rebuild, so the categories are not added a second time.
        assertEquals(6, again.getAdapter().getCount());
    }

    @Test
    public void categoryWithoutProductsShowsTheHint() throws Exception {
        // In market m-gs, category 3 has no products and category 1 has one.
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
        // Logged out, the add tap shows a login dialog; its button starts LoginActivity for a
        // result and nothing is added.
        products.getChildAt(0).findViewById(R.id.action_add).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.login_btn).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
        assertEquals(0, Basket.getTotalCount());

        AppState.Token = TestBackend.login(activity, "13900000111");
        AppState.IsLoggedIn = true;
        // Two taps on the same row add two units of its first SKU, stored under the key "product
        // id,SKU id", and the tab bar count follows.
        products.getChildAt(0).findViewById(R.id.action_add).performClick();
        products.getChildAt(0).findViewById(R.id.action_add).performClick();
        TestBackend.waitFor(() -> Basket.getTotalCount() == 2);
        assertEquals(Integer.valueOf(2), Basket.menu.get("p-coffee,k-coffee-1"));
        TestBackend.waitFor(() -> "2".equals(((TextView) activity.findViewById(R.id.basket_count)).getText().toString()));
    }
}
