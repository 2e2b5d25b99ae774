/*
 * Opens product lists for a category, a section and a channel on the main activity, served by the
 * test backend, and checks how each list reacts to sort taps. It checks the order the backend
 * returns for each sort, the taps refused while a page loads, and recovery after failed requests.
 * Before each case the current market is set to m-xh in both AppState and the "QM" preferences,
 * ahead of the activity starting, so every list is read for that market. The shared helpers shows,
 * sortsAndWaits and refusedSortsLeaveNothing chain together, and the last is public so other tests
 * can reuse it.
 */
package io.almezo.discovery;

import static io.almezo.discovery.DiscoveryNewFragmentTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.android.volley.RequestQueue;

import io.almezo.TestBackend;
import io.almezo.api.AlmezoVolleyClient;
import io.almezo.backend.BackendServer;
import io.almezo.common.AppState;
import io.almezo.discovery.category.DiscoveryCategoryAllFragment;
import io.almezo.product.market.MarketProductDetailFragment;
import io.almezo.schoolandroid.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/** Product lists of a category (from the home grid or all categories), of a section and of a channel, with their sorting. */
@RunWith(RobolectricTestRunner.class)
public class MarketMoreFragmentTest {
    /**
     * The order a list shows when it opens and again after sort_time.
     */
    private static final List<String> BY_TIME = Arrays.asList("冷萃咖啡", "柠檬水", "珍珠奶茶");
    /**
     * The order after sort_sale; passed as the sales order when refusedSortsLeaveNothing runs on
     * these lists.
     */
    private static final List<String> BY_SALES = Arrays.asList("珍珠奶茶", "柠檬水", "冷萃咖啡");
    private MainActivity activity;

    @Before
    public void open() throws Exception {
        TestBackend.start();
        // AppState fields are static, so they are set here rather than assumed from whatever a
        // previous case left.
        AppState.IsLoggedIn = false;
        AppState.MarketID = "m-xh";
        AppState.OldMarketID = null;
        // commit writes synchronously, so the stored market is in place before the activity built
        // below reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("QM", Context.MODE_PRIVATE).edit()
                .putString("MarketID", "m-xh").commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Running the main looper for a second lets pending fragment transactions finish; without it
     * findFragmentById could still return the previous screen.
     */
    private Fragment top() {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Waits until the list shows these names, in this order. */
    private static void shows(RecyclerView list, List<String> names) throws Exception {
        // texts reads each shown row's name_text, so the match covers both the rows present and
        // their order, polled until it holds.
        TestBackend.waitFor(() -> texts(list, R.id.name_text).equals(names));
    }

    /** Taps the sort controls in turn and checks each order the backend gives. */
    private static void sortsAndWaits(View screen, RecyclerView list) throws Exception {
        // Each control is checked against the exact order it yields; the two price controls give
        // opposite orders.
        shows(list, BY_TIME);
        screen.findViewById(R.id.sort_sale).performClick();
        shows(list, BY_SALES);
        screen.findViewById(R.id.sort_price_gray).performClick();
        shows(list, Arrays.asList("柠檬水", "珍珠奶茶", "冷萃咖啡"));
        screen.findViewById(R.id.sort_price_top).performClick();
        shows(list, Arrays.asList("冷萃咖啡", "珍珠奶茶", "柠檬水"));
        // This leaves the list on the top price order, and refusedSortsLeaveNothing's first tap
        // then starts a gray price load from there.
        refusedSortsLeaveNothing(screen, list, BY_TIME, BY_SALES);
    }

    /** Sorts tapped while the list loads are refused and leave nothing behind; starts on sales or the top price arrow. */
    public static void refusedSortsLeaveNothing(View screen, RecyclerView list, List<String> byTime, List<String> bySales) throws Exception {
        // a sort while a price order's page loads is refused
        screen.findViewById(R.id.sort_price_gray).performClick();
        // Tapped while the gray price page is still loading, sort_time is refused, so it must not
        // become selected.
        screen.findViewById(R.id.sort_time).performClick();
        assertFalse(screen.findViewById(R.id.sort_time).isSelected());
        // Waiting for the overlay to go means the price page has finished, so the next taps start
        // from an idle list.
        TestBackend.waitFor(() -> screen.findViewById(R.id.add_img_layout).getVisibility() == View.GONE);
        // Clearing toasts means the assertion below can only see the toast from the second,
        // refused tap.
        ShadowToast.reset();
        // a second sort while the first one's page loads is refused
        screen.findViewById(R.id.sort_time).performClick();
        // sort_sale arrives while sort_time's page is loading, so it is refused with the busy
        // toast and the list settles on byTime.
        screen.findViewById(R.id.sort_sale).performClick();
        assertEquals("正在请求数据，请稍后...", ShadowToast.getTextOfLatestToast());
        shows(list, byTime);
        // the refused tap leaves no lock behind: a later sort re-sorts the list
        screen.findViewById(R.id.sort_time).performClick();
        // If the refused tap had left a loading lock set, this sales tap would be refused too and
        // the list would stay on byTime.
        screen.findViewById(R.id.sort_sale).performClick();
        shows(list, bySales);
        // nor is the refused sort taken: tapped again, it sorts the list
        screen.findViewById(R.id.sort_time).performClick();
        screen.findViewById(R.id.sort_sale).performClick();
        shows(list, byTime);
        // The sales tap just before was refused, so sales is still not the current sort and this
        // tap does re-sort the list.
        screen.findViewById(R.id.sort_sale).performClick();
        shows(list, bySales);
    }

    /** Lets the requests a case made fail through again, should the case stop before it does. */
    @After
    public void answerAgain() throws Exception {
        // fail with null lifts any failure on the categories path, the same call
        // allCategoriesOpenOne makes after its failing step, so a case that stops early leaves
        // nothing armed.
        TestBackend.start().fail("/market/m-xh/categorys", null);
    }

    @Test
    public void categoryFromTheHomeGridSortsAndOpensAProduct() throws Exception {
        RecyclerView grid = (RecyclerView) activity.findViewById(R.id.category_list);
        // Six grid cells means the categories have loaded; cell 2 opens the drink category's list
        // and cell 5 the all-categories screen.
        TestBackend.waitFor(() -> grid.getChildCount() == 6);
        grid.getChildAt(2).performClick();
        MarketMoreFragment more = (MarketMoreFragment) top();
        assertEquals("饮品", activity.mToolbar.getTitle().toString());
        RecyclerView list = (RecyclerView) more.getView().findViewById(R.id.market_more_list);
        sortsAndWaits(more.getView(), list);

        // refusedSortsLeaveNothing ends on BY_SALES, so row 0 is the milk tea, whose detail screen
        // must carry ProductID p-milktea.
        list.getChildAt(0).findViewById(R.id.product_item).performClick();
        TestBackend.waitFor(() -> top() instanceof MarketProductDetailFragment);
        assertEquals("p-milktea", top().getArguments().getString("ProductID"));
    }

    @Test
    public void allCategoriesOpenOne() throws Exception {
        RecyclerView grid = (RecyclerView) activity.findViewById(R.id.category_list);
        TestBackend.waitFor(() -> grid.getChildCount() == 6);
        // categories lost on the way: the overlay goes
        BackendServer server = TestBackend.start();
        // Status 0 arms a failure on the categories path before the tap, so the all-categories
        // screen's load fails; the check is that its overlay is still removed.
        server.fail("/market/m-xh/categorys", 0);
        grid.getChildAt(5).performClick();
        View overlay = top().getView().findViewById(R.id.add_img_layout);
        TestBackend.waitFor(() -> overlay.getVisibility() == View.GONE);
        server.fail("/market/m-xh/categorys", null);
        // The failed screen is popped so the next tap opens a fresh one now that the path answers
        // again.
        activity.getSupportFragmentManager().popBackStackImmediate();
        grid.getChildAt(5).performClick();
        RecyclerView all = (RecyclerView) top().getView().findViewById(R.id.category_all_list);
        assertEquals(DiscoveryCategoryAllFragment.class, top().getClass());
        TestBackend.waitFor(() -> texts(all, R.id.name_text).equals(Arrays.asList("水果", "零食", "饮品", "日用", "面包")));

        all.getChildAt(0).performClick();
        RecyclerView list = (RecyclerView) top().getView().findViewById(R.id.market_more_list);
        assertEquals("水果", activity.mToolbar.getTitle().toString());
        shows(list, Arrays.asList("赣南脐橙", "进口香蕉", "红富士苹果"));
    }

    @Test
    public void sectionAndChannelListsSort() throws Exception {
        // A null first argument to onFragmentIntent opens the screen straight from the intent's
        // action and extras, without a tap on the home page.
        activity.onFragmentIntent(null, new Intent("io.almezo.discovery.sectionMore").putExtra("Title", "爆款").putExtra("SectionID", "tag-hot"));
        SectionMoreFragment section = (SectionMoreFragment) top();
        RecyclerView list = (RecyclerView) section.getView().findViewById(R.id.market_more_product_list);
        shows(list, Arrays.asList("珍珠奶茶", "红富士苹果", "薯片"));
        section.getView().findViewById(R.id.sort_sale).performClick();
        shows(list, Arrays.asList("珍珠奶茶", "薯片", "红富士苹果"));
        // The section has its own orders, passed in, and it is left on sales as
        // refusedSortsLeaveNothing needs at its start.
        refusedSortsLeaveNothing(section.getView(), list, Arrays.asList("珍珠奶茶", "红富士苹果", "薯片"), Arrays.asList("珍珠奶茶", "薯片", "红富士苹果"));

        activity.onFragmentIntent(null, new Intent("io.almezo.discovery.shoppeMore").putExtra("Title", "饮品").putExtra("ChannelID", "cat-drink"));
        ChannelMoreFragment channel = (ChannelMoreFragment) top();
        assertEquals("饮品", activity.mToolbar.getTitle().toString());
        sortsAndWaits(channel.getView(), (RecyclerView) channel.getView().findViewById(R.id.market_more_product_list));
    }

    @Test
    public void failedPagesAndSortsEndTheirLoading() throws Exception {
        BackendServer server = TestBackend.start();
        // once armed (""), the backend fails a list's requests from its next page request on
        AtomicReference<String> failing = new AtomicReference<>();
        RequestQueue.RequestEventListener failFromPage = (request, event) -> {
            String path = URI.create(request.getUrl()).getPath();
            // Only URLs with offset= count as page requests; the failure is set on the path alone,
            // so later requests to the same path fail too, whatever their query.
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED && request.getUrl().contains("offset=") && failing.compareAndSet("", path))
                server.fail(path, 500);
        };
        AlmezoVolleyClient.with(activity).getRequestQueue().addRequestEventListener(failFromPage);
        try {
            // Each of the three actions opens a different list screen, and each goes through the
            // same failure and recovery.
            for (Intent open : Arrays.asList(new Intent("io.almezo.discovery.more").putExtra("Title", "饮品").putExtra("ChannelID", "cat-drink"),
                    new Intent("io.almezo.discovery.sectionMore").putExtra("Title", "爆款").putExtra("SectionID", "tag-hot"),
                    new Intent("io.almezo.discovery.shoppeMore").putExtra("Title", "饮品").putExtra("ChannelID", "cat-drink"))) {
                failing.set("");
                activity.onFragmentIntent(null, open);
                View screen = top().getView();
                // the failed page ends its hint, the failed refresh its loading view
                TestBackend.waitFor(() -> !failing.get().isEmpty() && screen.findViewById(R.id.loadmore_hint_layout).getVisibility() == View.GONE);
                // This sort's refresh hits the same failing path, so the overlay can only go if
                // the failure handler removes it.
                screen.findViewById(R.id.sort_sale).performClick();
                TestBackend.waitFor(() -> screen.findViewById(R.id.add_img_layout).getVisibility() == View.GONE);
                // getAndSet(null) both lifts the failure and disarms the listener, and it tells
                // the finally block that nothing is left to lift.
                server.fail(failing.getAndSet(null), null);
                // sorting goes on
                screen.findViewById(R.id.sort_time).performClick();
                // Being selected straight away shows that the failed sort left no loading lock
                // behind.
                assertTrue(screen.findViewById(R.id.sort_time).isSelected());
                TestBackend.waitFor(() -> screen.findViewById(R.id.add_img_layout).getVisibility() == View.GONE);
            }
        } finally {
            // The listener is removed so requests from later cases are not watched, and a failure
            // left armed by an aborted iteration is lifted.
            AlmezoVolleyClient.with(activity).getRequestQueue().removeRequestEventListener(failFromPage);
            if (failing.get() != null) server.fail(failing.get(), null);
        }
    }
}
