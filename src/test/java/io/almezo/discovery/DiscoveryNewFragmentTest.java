/*
 * Opens MainActivity under Robolectric against TestBackend and checks the home screen,
 * DiscoveryNewFragment, from end to end: categories, the ad banner, the recommend and tag feeds,
 * the basket, the red-packet dialog, help, and opening a product. reset clears the static
 * AppState, the Basket and the QM preferences before each case. open then builds the activity and
 * takes the home from mCurrentFragment. Child pages are found by scanning the home's child
 * fragment manager for fragments that have a view, and TestBackend.waitFor holds each step until
 * the screen catches up. Failures are set with server.fail and lifted by passing null, both inside
 * the cases and again in answerAgain, because the same backend serves later cases.
 */
package io.almezo.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.widget.NestedScrollView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;

import io.almezo.TestBackend;
import io.almezo.backend.BackendServer;
import io.almezo.common.AppState;
import io.almezo.common.Basket;
import io.almezo.discovery.market.DiscoveryRecommentViewHolder;
import io.almezo.discovery.pagerfragment.ProductFragment;
import io.almezo.discovery.pagerfragment.RecommendFragment;
import io.almezo.map.WebAfterSaleFragment;
import io.almezo.models.Product;
import io.almezo.personal.redpacket.MyRedPacketPagerFragment;
import io.almezo.schoolandroid.MainActivity;
import io.almezo.schoolandroid.login.LoginActivity;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/** The home tab against the backend: ads, categories, the recommend and tag feeds, basket, red packets, help. */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryNewFragmentTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private DiscoveryNewFragment home;

    @Before
    public void reset() throws Exception {
        TestBackend.start();
        // AppState fields are static, so an earlier case's login or market would otherwise leak
        // into this one.
        AppState.IsLoggedIn = false;
        AppState.Token = null;
        AppState.MarketID = "m-xh";
        AppState.OldMarketID = null;
        Basket.clear();
        // commit writes synchronously, so the market and city are already stored when open runs;
        // the city name set here is what the header shows later.
        prefs().edit().clear().putString("MarketID", "m-xh").putString("CityName", "杭州市").commit();
    }

    private static android.content.SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("QM", Context.MODE_PRIVATE);
    }

    private void open() {
        // setup drives the activity through create, start and resume, so the home exists and has
        // started loading once this returns.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        home = (DiscoveryNewFragment) activity.mCurrentFragment;
    }

    private ProductFragment tagPage(String apiId) {
        for (Fragment f : home.getChildFragmentManager().getFragments())
            if (f instanceof ProductFragment && apiId.equals(f.getArguments().getString("apiId")) && f.getView() != null) return (ProductFragment) f;
        return null;
    }

    private <T extends Fragment> T child(Class<T> type) {
        for (Fragment f : home.getChildFragmentManager().getFragments())
            if (type.isInstance(f) && f.getView() != null) return type.cast(f);
        return null;
    }

    private RecyclerView feed() throws Exception {
        // The recommend page is added asynchronously, so its view is read only after it appears.
        TestBackend.waitFor(() -> child(RecommendFragment.class) != null);
        return (RecyclerView) child(RecommendFragment.class).getView().findViewById(R.id.product_list);
    }

    /** The names of the products a recommend page holds (its cards show only their posters). */
    @SuppressWarnings("unchecked")
    public static List<String> names(Fragment recommend) {
        List<String> l = new ArrayList<>();
        try {
            // Reflection reaches the private Products list because the cards show only posters. If
            // that field changes, this throws an AssertionError.
            Field products = RecommendFragment.class.getDeclaredField("Products");
            products.setAccessible(true);
            for (io.almezo.models.Product p : (List<io.almezo.models.Product>) products.get(recommend))
                l.add(p.name);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return l;
    }

    public static List<String> texts(RecyclerView list, int id) {
        List<String> l = new ArrayList<>();
        // Only laid-out children are read, so the list holds the visible rows, not the whole
        // adapter.
        for (int i = 0; i < list.getChildCount(); i++)
            l.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        return l;
    }

    private Fragment top() {
        // Lets fragment transactions posted to the main looper commit before the container is
        // read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Leaves no login behind for the tests that run next in this JVM. */
    @After
    public void logOut() {
        AppState.IsLoggedIn = false;
        AppState.Token = null;
        AppState.User = null;
    }

    /** Lets the requests a case made fail through again, should the case stop before it does. */
    @After
    public void answerAgain() throws Exception {
        // Passing null lifts any failure a case may have set on each of these paths, even when the
        // case stopped before lifting it itself.
        for (String path : new String[] {"/market/m-xh/home/products", "/market/tag/", "/sku/product/"})
            TestBackend.start().fail(path, null);
    }

    @Test
    public void homeShowsAdsCategoriesAndPagedFeedsAndRefreshes() throws Exception {
        open();
        View page = home.getView();
        RecyclerView categories = (RecyclerView) page.findViewById(R.id.category_list);
        // Waiting for all six entries shows that the category request has come back and been
        // bound.
        TestBackend.waitFor(() -> categories.getChildCount() == 6);
        assertEquals(Arrays.asList("水果", "零食", "饮品", "日用", "面包", "全部分类"), texts(categories, R.id.name_text));
        // The tip strip holds one child per ad, so four children show that the ads have arrived.
        TestBackend.waitFor(() -> ((android.view.ViewGroup) page.findViewById(R.id.ad_pager_tip)).getChildCount() == 4);
        assertEquals(View.VISIBLE, page.findViewById(R.id.banner).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.main_activity_1).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.main_activity_2).getVisibility());
        assertEquals("杭州市", ((TextView) page.findViewById(R.id.city_name_tv)).getText().toString());

        // the recommend feed: product posters, ten a page, the next page on scrolling down
        RecyclerView feed = feed();
        TestBackend.waitFor(() -> feed.getChildCount() == 10);
        assertEquals("冷萃咖啡", names(child(RecommendFragment.class)).get(0));
        NestedScrollView scroll = (NestedScrollView) child(RecommendFragment.class).getView().findViewById(R.id.scroll_view);
        scroll.scrollTo(0, 100000);
        // Scrolling to the bottom loads the next page. An eleventh card means that page held a
        // single product, after which the no-more marker shows.
        TestBackend.waitFor(() -> feed.getChildCount() == 11);
        assertEquals("抽纸", names(child(RecommendFragment.class)).get(10));
        assertEquals(View.VISIBLE, child(RecommendFragment.class).getView().findViewById(R.id.img_no_more).getVisibility());

        // pulling down reloads the page: the feed starts again from its first page
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) page.findViewById(R.id.swipeRefreshLayout);
        // The refresh listener is private in SwipeRefreshLayout, so it is called directly to act
        // out a pull without touch events. Setting refreshing to true first means the wait below
        // proves the home turned it off again.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // Back to ten cards: the feed restarted from its first page rather than appending.
        TestBackend.waitFor(() -> !swipe.isRefreshing() && feed.getChildCount() == 10);

        // one feed per tag
        TabLayout tabs = (TabLayout) page.findViewById(R.id.tabLayout);
        assertEquals(4, tabs.getTabCount());
        assertEquals("爆款", tabs.getTabAt(1).getText().toString());
        // Index 1 is the first tag, the one whose feed is tag-hot.
        tabs.getTabAt(1).select();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ProductFragment hot = tagPage("tag-hot");
        RecyclerView hotList = (RecyclerView) hot.getView().findViewById(R.id.product_list);
        TestBackend.waitFor(() -> hotList.getChildCount() == 3);
        assertEquals(Arrays.asList("珍珠奶茶", "红富士苹果", "薯片"), texts(hotList, R.id.name_text));

        // pulling down while that tag page shows makes the page anew, which loads its feed again
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // A different instance from hot proves that the refresh rebuilt the page rather than
        // reusing it.
        TestBackend.waitFor(() -> tagPage("tag-hot") != null && tagPage("tag-hot") != hot);
        RecyclerView again = (RecyclerView) tagPage("tag-hot").getView().findViewById(R.id.product_list);
        TestBackend.waitFor(() -> texts(again, R.id.name_text).equals(Arrays.asList("珍珠奶茶", "红富士苹果", "薯片")));

        // the banner's timer ends with the screen
        Field mTimer = DiscoveryNewFragment.class.getDeclaredField("mTimer");
        mTimer.setAccessible(true);
        // The timer is read before destroy, while the home still holds it.
        Timer timer = (Timer) mTimer.get(home);
        controller.pause().stop().destroy();
        try {
            // Timer.schedule throws IllegalStateException once the timer is cancelled, so reaching
            // fail means destroy never cancelled it.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                }
            }, 60000);
            fail("the banner timer outlives its screen");
        } catch (IllegalStateException ended) {
            // a cancelled timer takes no task
        }
    }

    @Test
    public void recommendCardGoesIntoTheBasketOnlyWhenLoggedIn() throws Exception {
        open();
        RecyclerView feed = feed();
        TestBackend.waitFor(() -> feed.getChildCount() == 10);
        // While logged out, adding to the basket shows a login dialog. Its button starts
        // LoginActivity, and the basket stays empty.
        feed.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.action_add).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.login_btn).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, Basket.getTotalCount());

        // Logs in through the backend and sets the static flags directly, without going through
        // LoginActivity.
        AppState.Token = TestBackend.login(activity, "13900000101");
        AppState.IsLoggedIn = true;
        feed.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.action_add).performClick();
        TestBackend.waitFor(() -> Basket.getTotalCount() == 1);
        // Basket keys join the product id and the SKU id with a comma, and the value is the
        // quantity.
        assertEquals(Integer.valueOf(1), Basket.menu.get("p-bread,k-bread-1"));
        TestBackend.waitFor(() -> "1".equals(((TextView) activity.findViewById(R.id.basket_count)).getText().toString()));
        // The basket is also saved in the preferences under the market id as its key.
        assertTrue(prefs().getString("m-xh", "").contains("k-bread-1"));
    }

    @Test
    public void answersThatNeverComeEndTheLoading() throws Exception {
        // Failures set on this server hit every request whose path starts with the given prefix,
        // until they are lifted with null.
        BackendServer server = TestBackend.start();
        // the network is lost as the home opens: the recommend and tag feeds end their overlays
        server.fail("/market/m-xh/home/products", 0);
        server.fail("/market/tag/", 0);
        open();
        feed();
        View overlay = child(RecommendFragment.class).getView().findViewById(R.id.add_img_layout);
        // The overlay going away shows that the failed request ended the loading instead of
        // leaving the overlay up.
        TestBackend.waitFor(() -> overlay.getVisibility() == View.GONE);
        TabLayout tabs = (TabLayout) home.getView().findViewById(R.id.tabLayout);
        TestBackend.waitFor(() -> tabs.getTabCount() == 4);
        tabs.getTabAt(1).select();
        TestBackend.waitFor(() -> child(ProductFragment.class) != null);
        View tagOverlay = child(ProductFragment.class).getView().findViewById(R.id.add_img_layout);
        TestBackend.waitFor(() -> tagOverlay.getVisibility() == View.GONE);
        // The failures are lifted before the second open, so the fresh home loads its first page
        // normally.
        server.fail("/market/tag/", null);
        server.fail("/market/m-xh/home/products", null);

        // a next page lost on the way ends its hint; a SKU lost on the way ends the overlay
        open();
        RecyclerView feed = feed();
        TestBackend.waitFor(() -> feed.getChildCount() == 10);
        View page = child(RecommendFragment.class).getView();
        // Only the next-page request fails, after the first page has loaded.
        server.fail("/market/m-xh/home/products", 0);
        ((NestedScrollView) page.findViewById(R.id.scroll_view)).scrollTo(0, 100000);
        // The hint shows at once on scrolling, before the failing request returns, so the wait
        // that follows proves the failure hides it.
        assertEquals(View.VISIBLE, page.findViewById(R.id.loadmore_hint_layout).getVisibility());
        TestBackend.waitFor(() -> page.findViewById(R.id.loadmore_hint_layout).getVisibility() == View.GONE);
        server.fail("/market/m-xh/home/products", null);
        AppState.Token = TestBackend.login(activity, "13900000103");
        AppState.IsLoggedIn = true;
        // A logged-in add fetches the product's SKUs first. Failing that request must still hide
        // the overlay and leave the basket empty.
        server.fail("/sku/product/", 0);
        feed.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.action_add).performClick();
        assertEquals(View.VISIBLE, page.findViewById(R.id.add_img_layout).getVisibility());
        TestBackend.waitFor(() -> page.findViewById(R.id.add_img_layout).getVisibility() == View.GONE);
        assertEquals(0, Basket.getTotalCount());

        // a card bound again to a product with no poster keeps no old poster
        DiscoveryRecommentViewHolder card = (DiscoveryRecommentViewHolder) feed.findViewHolderForAdapterPosition(0);
        ImageView poster = (ImageView) card.itemView.findViewById(R.id.recommend_img);
        // Waits until the real poster is in place, so the next check proves that binding again
        // cleared it.
        TestBackend.waitFor(() -> poster.getDrawable() instanceof GlideDrawable);
        card.bind(activity, new Product());
        assertFalse(poster.getDrawable() instanceof GlideDrawable);
    }

    @Test
    public void newRedPacketsShowOnResumeAndHelpOpens() throws Exception {
        String phone = "13900000102";
        // The login happens before open, so the home finds the new red packets when it resumes and
        // shows the dialog.
        AppState.Token = TestBackend.login(RuntimeEnvironment.getApplication(), phone);
        AppState.Username = phone;
        AppState.IsLoggedIn = true;
        open();
        TestBackend.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        RecyclerView packets = (RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_red_packet_list);
        TestBackend.waitFor(() -> packets.getChildCount() == 2);
        ShadowDialog.getLatestDialog().findViewById(R.id.get_now_btn).performClick();
        assertEquals(MyRedPacketPagerFragment.class, top().getClass());

        // Popping back to the home makes its message button reachable again.
        activity.getSupportFragmentManager().popBackStackImmediate();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        home.getView().findViewById(R.id.message_btn).performClick();
        assertEquals(WebAfterSaleFragment.class, top().getClass());
    }

    @Test
    public void productOpensFromTheFeedAndFromAPush() throws Exception {
        open();
        RecyclerView feed = feed();
        TestBackend.waitFor(() -> feed.getChildCount() == 10);
        // The third card holds p-yogurt, and clicking it opens the detail page with that product's
        // id.
        feed.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.recommend_item).performClick();
        assertEquals(io.almezo.product.market.MarketProductDetailFragment.class, top().getClass());
        assertEquals("p-yogurt", top().getArguments().getString("ProductID"));

        // A second activity is started with a message extra; the text after the @@ separator is
        // the id of the product opened straight away.
        activity = Robolectric.buildActivity(MainActivity.class,
                new android.content.Intent().putExtra(MainActivity.KEY_MESSAGE, "Product@@p-apple")).setup().get();
        assertEquals("p-apple", top().getArguments().getString("ProductID"));
    }
}
