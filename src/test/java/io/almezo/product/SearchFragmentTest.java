/*
 * Exercises the home search bar through MainActivity against TestBackend. open() resets AppState
 * and clears the "QM" preferences' SearchJson, so history starts empty for market m-xh before the
 * activity is built. Cases type a query and press Enter through enter(), read the history chips
 * through chips(), and wait on the visible names of the result grid through shows(). They cover
 * sorting and history saving, results that must stay correct after refused sorts, failed pages and
 * a page answered late, and the ten-entry history with its reset dialog.
 */
package io.almezo.product;

import static io.almezo.discovery.DiscoveryNewFragmentTest.texts;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;

import io.almezo.TestBackend;
import io.almezo.api.AlmezoVolleyClient;
import io.almezo.api.GsonRequest;
import io.almezo.backend.BackendServer;
import io.almezo.common.AppState;
import io.almezo.discovery.MarketMoreFragmentTest;
import io.almezo.discovery.MarketSearchResultFragment;
import io.almezo.product.market.MarketProductDetailFragment;
import io.almezo.schoolandroid.MainActivity;
import io.almezo.search.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/** Search from the home search bar: history chips in QM SearchJson, the result grid, its sorting and no-result view. */
@RunWith(RobolectricTestRunner.class)
public class SearchFragmentTest {
    /**
     * The three products the query "奶" returns, in time order and in sales order; a case passes
     * both lists to MarketMoreFragmentTest's shared check.
     */
    private static final List<String> MILK_BY_TIME = Arrays.asList("新人专享酸奶", "珍珠奶茶", "厚切吐司");
    private static final List<String> MILK_BY_SALES = Arrays.asList("珍珠奶茶", "厚切吐司", "新人专享酸奶");
    private MainActivity activity;
    private SharedPreferences qm;

    @Before
    public void open() throws Exception {
        TestBackend.start();
        // AppState is static and outlives each case in the JVM, so the login flag and market are
        // set again before every build.
        AppState.IsLoggedIn = false;
        AppState.MarketID = "m-xh";
        AppState.OldMarketID = null;
        qm = RuntimeEnvironment.getApplication().getSharedPreferences("QM", Context.MODE_PRIVATE);
        // commit() writes synchronously, so the activity built next already reads the market and
        // an empty history.
        qm.edit().putString("MarketID", "m-xh").remove("SearchJson").commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private Fragment top() {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private SearchFragment openSearch() {
        activity.findViewById(R.id.search_bar).performClick();
        return (SearchFragment) top();
    }

    private static void enter(View screen, String text) {
        EditText field = (EditText) screen.findViewById(R.id.search_field);
        field.setText(text);
        // Only the key-down of Enter is sent, so the search must start on that event alone.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    private static int chips(View screen) {
        // Each history entry is one child of the flexbox, so the child count is the number of
        // chips.
        return ((ViewGroup) screen.findViewById(R.id.flexbox_layout)).getChildCount();
    }

    private static void shows(RecyclerView list, List<String> names) throws Exception {
        // texts() reads the name_text of each visible row; the wait repeats until the rows match
        // the list in order.
        TestBackend.waitFor(() -> texts(list, R.id.name_text).equals(names));
    }

    @Test
    public void searchShowsSortedResultsAndKeepsTheQuery() throws Exception {
        View search = openSearch().getView();
        // With no saved history the whole history block is hidden.
        assertEquals(View.GONE, search.findViewById(R.id.flexbox_layout_all).getVisibility());
        // A query of only spaces starts no search: the search page stays on top.
        enter(search, "   ");
        assertEquals(SearchFragment.class, top().getClass());

        enter(search, "奶");
        MarketSearchResultFragment result = (MarketSearchResultFragment) top();
        RecyclerView list = (RecyclerView) result.getView().findViewById(R.id.market_search_result_list);
        shows(list, MILK_BY_TIME);
        result.getView().findViewById(R.id.sort_sale).performClick();
        shows(list, MILK_BY_SALES);
        // After a search, the query is saved in SearchJson as a JSON array, newest first.
        assertEquals("[\"奶\"]", qm.getString("SearchJson", null));

        enter(result.getView(), "榴莲");
        // A query with no match shows the empty layout and leaves no rows; the same result
        // fragment and list are reused for the new query.
        TestBackend.waitFor(() -> result.getView().findViewById(R.id.empty_data_layout).getVisibility() == View.VISIBLE);
        assertEquals(0, list.getChildCount());

        // back on the search page the query is a chip; tapping it searches again
        result.getView().findViewById(R.id.back_btn).performClick();
        assertEquals(SearchFragment.class, top().getClass());
        assertEquals(1, chips(search));
        ((ViewGroup) ((ViewGroup) search.findViewById(R.id.flexbox_layout)).getChildAt(0)).getChildAt(0).performClick();
        RecyclerView again = (RecyclerView) top().getView().findViewById(R.id.market_search_result_list);
        // A chip search opens a new result page, sorted by time again.
        shows(again, Arrays.asList("新人专享酸奶", "珍珠奶茶", "厚切吐司"));
        // Row 1 under time order is the second product of MILK_BY_TIME, whose id is checked below.
        again.getChildAt(1).findViewById(R.id.product_item).performClick();
        TestBackend.waitFor(() -> top() instanceof MarketProductDetailFragment);
        assertEquals("p-milktea", top().getArguments().getString("ProductID"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void resultsStayRightAfterRefusedSortsFailuresAndLatePages() throws Exception {
        BackendServer server = TestBackend.start();
        enter(openSearch().getView(), "奶");
        View screen = top().getView();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.market_search_result_list);
        // hint is the load-more footer under the list; loading is the overlay shown while a sort
        // loads.
        View hint = screen.findViewById(R.id.loadmore_hint_layout), loading = screen.findViewById(R.id.add_img_layout);
        shows(list, MILK_BY_TIME);
        screen.findViewById(R.id.sort_sale).performClick();
        shows(list, MILK_BY_SALES);
        // MarketMoreFragmentTest's shared check taps sorts while one is loading and expects
        // neither order to be left mixed.
        MarketMoreFragmentTest.refusedSortsLeaveNothing(screen, list, MILK_BY_TIME, MILK_BY_SALES);

        // every product (an empty query), ten a page: a page and a sort that fail end their loading
        enter(screen, "");
        TestBackend.waitFor(() -> list.getAdapter().getItemCount() == 10);
        // The list endpoint answers 500 until the null call below restores normal answers.
        server.fail("/market/m-xh/list/products", 500);
        toBottom(list);
        // The footer shows as soon as the next page is asked for, and must hide again once the 500
        // arrives.
        assertEquals(View.VISIBLE, hint.getVisibility());
        TestBackend.waitFor(() -> hint.getVisibility() == View.GONE);
        // A sort under the same failure must also end by hiding the overlay.
        screen.findViewById(R.id.sort_time).performClick();
        TestBackend.waitFor(() -> loading.getVisibility() == View.GONE);
        server.fail("/market/m-xh/list/products", null);

        // a page asked before a new sort whose answer comes after that sort's list is dropped; paging goes on
        AtomicBoolean holding = new AtomicBoolean(true);
        AtomicReference<Runnable> late = new AtomicReference<>();
        // Fires on the first queued request whose URL asks for offset=10, the second page;
        // getAndSet(false) limits it to that one request. answerOf() saves the original listener
        // before it is replaced, so the real answer can be delivered later through late.
        RequestQueue.RequestEventListener holdPage = (request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED && request.getUrl().contains("offset=10") && holding.getAndSet(false)) {
                Response.Listener<Object> answer = answerOf(request);
                ((GsonRequest<Object>) request).setListener(response -> late.set(() -> answer.onResponse(response)));
            }
        };
        AlmezoVolleyClient.with(activity).getRequestQueue().addRequestEventListener(holdPage);
        // The new sort asks for the first page first, and the scroll then asks for its second
        // page, which the listener holds back.
        screen.findViewById(R.id.sort_sale).performClick();
        TestBackend.waitFor(() -> loading.getVisibility() == View.GONE);
        toBottom(list);
        TestBackend.waitFor(() -> late.get() != null);
        // A further sort replaces the list before the held page is released.
        screen.findViewById(R.id.sort_time).performClick();
        TestBackend.waitFor(() -> loading.getVisibility() == View.GONE);
        // The late page belongs to the earlier sort, so it must be dropped: the footer stays
        // hidden and the list keeps ten rows.
        late.get().run();
        assertEquals(View.GONE, hint.getVisibility());
        assertEquals(10, list.getAdapter().getItemCount());
        // Paging still works after the dropped page: 13 means the next page added the last three
        // products.
        toBottom(list);
        TestBackend.waitFor(() -> list.getAdapter().getItemCount() == 13);
        // The listener is removed so later requests in the same queue are not held back.
        AlmezoVolleyClient.with(activity).getRequestQueue().removeRequestEventListener(holdPage);
    }

    @SuppressWarnings("unchecked")
    private static Response.Listener<Object> answerOf(Request<?> request) {
        try {
            // GsonRequest keeps its listener in the private field mListener, so it is read by
            // reflection; any reflection failure becomes an AssertionError and fails the case.
            Field listener = GsonRequest.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            return (Response.Listener<Object>) listener.get(request);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Scrolls the list up and then down to its end, where the next page is asked for. */
    private static void toBottom(RecyclerView list) {
        // Scrolling up first makes the scroll down a fresh move to the end even when the list
        // already sits at the bottom, so a load-more request is triggered each time.
        list.scrollBy(0, -100000);
        list.scrollBy(0, 100000);
    }

    @Test
    public void historyKeepsTenAndResetsAfterConfirming() throws Exception {
        // Ten saved queries, newest first, the most the history keeps.
        qm.edit().putString("SearchJson", "[\"q9\",\"q8\",\"q7\",\"q6\",\"q5\",\"q4\",\"q3\",\"q2\",\"q1\",\"q0\"]").commit();
        View search = openSearch().getView();
        assertEquals(10, chips(search));
        enter(search, "苹果");
        top().getView().findViewById(R.id.back_btn).performClick();
        assertEquals(SearchFragment.class, top().getClass());
        // The new query goes to the front and the oldest, "q0", falls off, so exactly ten remain.
        assertEquals("[\"苹果\",\"q9\",\"q8\",\"q7\",\"q6\",\"q5\",\"q4\",\"q3\",\"q2\",\"q1\"]", qm.getString("SearchJson", null));
        assertEquals("苹果", ((TextView) ((ViewGroup) ((ViewGroup) search.findViewById(R.id.flexbox_layout)).getChildAt(0)).getChildAt(0)).getText().toString());

        search.findViewById(R.id.reset_btn).performClick();
        // Cancelling the reset dialog keeps all ten chips.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
        assertEquals(10, chips(search));
        search.findViewById(R.id.reset_btn).performClick();
        // Confirming removes every chip, hides the history block and saves SearchJson as an empty
        // string rather than removing the key.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        assertEquals(0, chips(search));
        assertEquals(View.GONE, search.findViewById(R.id.flexbox_layout_all).getVisibility());
        assertEquals("", qm.getString("SearchJson", null));

        // With no history left, the reset button only shows a toast.
        search.findViewById(R.id.reset_btn).performClick();
        assertEquals("当前没有搜索记录", ShadowToast.getTextOfLatestToast());
    }
}
