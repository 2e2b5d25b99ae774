/*
 * Drives the main activity through the select-market intent against the test backend. It waits for
 * three markets, taps the second and waits until the market list leaves the container. It then
 * checks that the pick reached both the static AppState and the "QM" preferences, and that the
 * activity itself stays open.
 */
package io.almezo.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import io.almezo.TestBackend;
import io.almezo.common.AppState;
import io.almezo.schoolandroid.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Picking a market from the list of all markets makes it current and goes back. */
@RunWith(RobolectricTestRunner.class)
public class MarketListFragmentTest {

    @Test
    public void pickedMarketBecomesCurrent() throws Exception {
        TestBackend.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.onFragmentIntent(null, new Intent("io.almezo.discovery.selectMarket"));
        // The view check comes first so the cast never runs on a missing list, and three rows
        // means the backend's markets have arrived, so the row tapped below exists.
        TestBackend.waitFor(() -> activity.findViewById(R.id.market_list) != null
                && ((RecyclerView) activity.findViewById(R.id.market_list)).getChildCount() == 3);

        RecyclerView list = (RecyclerView) activity.findViewById(R.id.market_list);
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.market_item).performClick();
        // The assertions run only after the list has left the container, so by then the pick has
        // been handled.
        TestBackend.waitFor(() -> !(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MarketListFragment));

        // Row 1 is the second market, which the checks below expect to be "m-gs" in both places.
        assertEquals("m-gs", AppState.MarketID);
        assertEquals("m-gs", activity.getSharedPreferences("QM", Context.MODE_PRIVATE).getString("MarketID", null));
        assertFalse(activity.isFinishing());
    }
}
