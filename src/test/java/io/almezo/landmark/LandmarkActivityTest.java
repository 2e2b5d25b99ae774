/*
 * Exercises LandmarkActivity, the city and market picker that the home page starts for a result,
 * against the test backend. reset stores market m-xh and city c-hz in AppState and the "QM"
 * preferences. openPicker builds MainActivity, taps its city control, pauses it and builds the
 * picker from the exact intent it sent. Cases pick a market, change city, or try to leave without
 * a market; homeShows then resumes the paused home activity and checks that its grid and city
 * label follow the choice, and feed reads its feed pages.
 */
package io.almezo.landmark;

import static io.almezo.discovery.DiscoveryNewFragmentTest.names;
import static io.almezo.discovery.DiscoveryNewFragmentTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import io.almezo.TestBackend;
import io.almezo.common.AppState;
import io.almezo.discovery.pagerfragment.ProductFragment;
import io.almezo.discovery.pagerfragment.RecommendFragment;
import io.almezo.landmark.market.SelectCityFragment;
import io.almezo.schoolandroid.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Choosing the city and market from the home page's city name, and the home page reloading for it. */
@RunWith(RobolectricTestRunner.class)
public class LandmarkActivityTest {
    private SharedPreferences qm;
    /**
     * Kept as a controller so the home activity can be paused while the picker runs and resumed
     * afterwards.
     */
    private ActivityController<MainActivity> main;
    /**
     * The intent the home activity sent, kept so a result can be handed back against it.
     */
    private Intent picker;
    private LandmarkActivity landmark;

    @Before
    public void reset() throws Exception {
        TestBackend.start();
        AppState.IsLoggedIn = false;
        AppState.OldMarketID = null;
        AppState.MarketID = "m-xh";
        qm = RuntimeEnvironment.getApplication().getSharedPreferences("QM", Context.MODE_PRIVATE);
        // clear() first, so no city or market left by another case survives.
        qm.edit().clear().putString("MarketID", "m-xh").putString("CityName", "杭州市").putString("CityID", "c-hz").commit();
    }

    /** The home page, then a tap on its city name, which starts the picker for a result. */
    private void openPicker() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        RecyclerView categories = (RecyclerView) main.get().findViewById(R.id.category_list);
        // The tap waits for the home grid, so the picker is opened from a fully loaded page.
        TestBackend.waitFor(() -> categories.getChildCount() == 6);
        main.get().findViewById(R.id.select_market_btn).performClick();
        picker = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        assertEquals(LandmarkActivity.class.getName(), picker.getComponent().getClassName());
        // The home activity is paused as it would be behind the picker; homeShows resumes it, so
        // the reload is checked across a real pause and resume.
        main.pause();
        landmark = Robolectric.buildActivity(LandmarkActivity.class, picker).setup().get();
    }

    private RecyclerView markets(List<String> names) throws Exception {
        RecyclerView list = (RecyclerView) landmark.findViewById(R.id.market_list);
        // Polls until the market names match in order, then returns the list so a row can be
        // tapped.
        TestBackend.waitFor(() -> texts(list, R.id.market_name).equals(names));
        return list;
    }

    /** Back on the home page: it shows the city and the chosen market's categories. */
    private void homeShows(String city, List<String> categories) throws Exception {
        // Resuming first means the grid and label are read after the lifecycle step that must pick
        // up the new market.
        main.resume();
        RecyclerView grid = (RecyclerView) main.get().findViewById(R.id.category_list);
        TestBackend.waitFor(() -> texts(grid, R.id.name_text).equals(categories));
        assertEquals(city, ((TextView) main.get().findViewById(R.id.city_name_tv)).getText().toString());
    }

    /** The names a home feed page shows (a tag page by its tag), or null while it isn't there. */
    private List<String> feed(Class<? extends Fragment> page, String tag) {
        // Feed pages are child fragments of mCurrentFragment; a page counts only once its view
        // exists, and a tag page only when its "apiId" argument equals the tag.
        for (Fragment f : ((Fragment) main.get().mCurrentFragment).getChildFragmentManager().getFragments())
            if (page.isInstance(f) && f.getView() != null && (tag == null || tag.equals(f.getArguments().getString("apiId"))))
                return tag == null ? names(f)
                        : texts((RecyclerView) f.getView().findViewById(R.id.product_list), R.id.name_text);
        // null lets waitFor keep polling until the page has been created.
        return null;
    }

    @Test
    public void aMarketOfTheCityIsChosenAndHomeReloads() throws Exception {
        openPicker();
        assertEquals("杭州市", ((TextView) landmark.findViewById(R.id.city_name_tv)).getText().toString());
        // Row 1 is the second market, which the checks below expect to be m-gs.
        markets(Arrays.asList("西湖校园店", "拱墅校园店")).getChildAt(1).findViewById(R.id.market_item).performClick();
        assertTrue(landmark.isFinishing());
        assertEquals("m-gs", qm.getString("MarketID", null));
        assertEquals("m-gs", AppState.MarketID);
        // No activity result is delivered in this case, so the home page must pick up m-gs from
        // its resume alone.
        homeShows("杭州市", Arrays.asList("饮品", "零食", "水果", "全部分类"));

        // the feeds are the new market's too: the recommend page and the page of its first tag
        TabLayout tabs = (TabLayout) main.get().findViewById(R.id.tabLayout);
        // Selecting tab 1 is what creates its feed pages, so feed can find them.
        TestBackend.waitFor(() -> tabs.getTabCount() == 3);
        tabs.getTabAt(1).select();
        TestBackend.waitFor(() -> Arrays.asList("曲奇饼干", "可乐").equals(feed(RecommendFragment.class, null))
                && Arrays.asList("可乐").equals(feed(ProductFragment.class, "tag-gs-hot")));
    }

    @Test
    public void anotherCityIsChosen() throws Exception {
        openPicker();
        landmark.findViewById(R.id.select_city_btn).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(landmark.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SelectCityFragment);
        RecyclerView provinces = (RecyclerView) landmark.findViewById(R.id.province_list);
        TestBackend.waitFor(() -> texts(provinces, R.id.province_name).equals(Arrays.asList("浙江省", "江苏省")));
        // Province 1 is the second province, whose city list holds a single city.
        RecyclerView cities = (RecyclerView) provinces.getChildAt(1).findViewById(R.id.city_list);
        assertEquals(Arrays.asList("南京市"), texts(cities, R.id.city_name));
        cities.getChildAt(0).findViewById(R.id.city_item).performClick();

        // back on the markets of the chosen city; its first market is kept until another is tapped
        markets(Arrays.asList("南京校园店"));
        assertEquals("南京市", ((TextView) landmark.findViewById(R.id.city_name_tv)).getText().toString());
        assertEquals("c-nj", qm.getString("CityID", null));
        assertEquals("m-nj", qm.getString("MarketID", null));
        ((RecyclerView) landmark.findViewById(R.id.market_list)).getChildAt(0).findViewById(R.id.market_item).performClick();
        assertTrue(landmark.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(landmark).getResultCode());

        // Unlike the first case, the result is handed back explicitly, with null data.
        shadowOf(main.get()).receiveResult(picker, Activity.RESULT_OK, null);
        homeShows("南京市", Arrays.asList("水果", "日用", "全部分类"));
    }

    @Test
    public void leavingWithoutAMarketIsRefused() throws Exception {
        // Preferences and AppState are both emptied, so the picker starts with no market and no
        // stored city.
        qm.edit().clear().commit();
        AppState.MarketID = null;
        landmark = Robolectric.buildActivity(LandmarkActivity.class).setup().get();
        // With no stored city, the label ends on the location-failure text and a toast is shown.
        TestBackend.waitFor(() -> "定位失败，手动选择".equals(((TextView) landmark.findViewById(R.id.city_name_tv)).getText().toString()));
        assertEquals("初始化定位失败，请手动选择城市", ShadowToast.getTextOfLatestToast());

        landmark.onBackPressed();
        assertEquals("请先选择市场", ShadowToast.getTextOfLatestToast());
        // Reset between the two exits, so the second assertion sees only the toast from the home
        // button.
        ShadowToast.reset();
        shadowOf(landmark).clickMenuItem(android.R.id.home);
        assertEquals("请先选择市场", ShadowToast.getTextOfLatestToast());
        assertFalse(landmark.isFinishing());

        landmark.findViewById(R.id.select_city_btn).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        RecyclerView provinces = (RecyclerView) landmark.findViewById(R.id.province_list);
        TestBackend.waitFor(() -> provinces.getChildCount() == 2);
        ((RecyclerView) provinces.getChildAt(0).findViewById(R.id.city_list)).getChildAt(0).findViewById(R.id.city_item).performClick();
        markets(Arrays.asList("西湖校园店", "拱墅校园店"));
        // Choosing the city alone saved its first market, m-xh, so back now finishes the picker.
        landmark.onBackPressed();
        assertTrue(landmark.isFinishing());
        assertEquals("m-xh", qm.getString("MarketID", null));
    }
}
