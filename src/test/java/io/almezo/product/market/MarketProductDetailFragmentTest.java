/*
 * Opens the seed product p-apple in MainActivity through onFragmentIntent and waits until its name
 * has loaded. It checks that nothing is added before an SKU is chosen, that a chosen SKU goes into
 * the static Basket up to its stock, that a logged-out add asks for a login, and that four links
 * each push a screen that back returns from. open() resets AppState and Basket before each case
 * because both are static.
 */
package io.almezo.product.market;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import io.almezo.TestBackend;
import io.almezo.common.AppState;
import io.almezo.common.Basket;
import io.almezo.map.WebShareProductFragment;
import io.almezo.schoolandroid.MainActivity;
import io.almezo.schoolandroid.login.LoginActivity;
import io.almezo.search.R;
import io.almezo.shop.market.NewMarketShopDetailFragment;
import io.almezo.takeout.basket.BasketFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The product from the backend, its SKU into the basket, and the screens it links to. */
@RunWith(RobolectricTestRunner.class)
public class MarketProductDetailFragmentTest {
    private MainActivity activity;
    private View screen;

    /** Opens the seed's apples as a search result does, and waits for them. */
    @Before
    public void open() throws Exception {
        TestBackend.start();
        AppState.IsLoggedIn = false;
        Basket.clear();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.onFragmentIntent(null, new Intent("io.almezo.search.product").putExtra("ProductID", "p-apple"));
        // Waits for both the fragment and its loaded name, since the fragment can be on top before
        // the backend has answered.
        TestBackend.waitFor(() -> top() instanceof MarketProductDetailFragment
                && "红富士苹果".equals(text(top().getView(), R.id.product_name)));
        screen = top().getView();
    }

    private Fragment top() {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private void chooseSku(int position) {
        RecyclerView skus = (RecyclerView) screen.findViewById(R.id.sku_list);
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so this
        // needs the SKU list shown.
        skus.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.sku_item).performClick();
    }

    @Test
    public void chosenSkuGoesIntoTheBasketUpToItsStock() {
        // Before a choice the price shows the range of all SKUs, and adding does nothing even for
        // a logged-in user.
        assertEquals("¥6.8-18.8", text(screen, R.id.product_price));
        AppState.IsLoggedIn = true;
        screen.findViewById(R.id.add_basket_btn).performClick();
        assertEquals(0, Basket.getTotalCount());

        // The second SKU's price and stock replace the range; one add puts count 1 under
        // "p-apple,k-apple-3" and shows 1 on the page and on the tab bar.
        chooseSku(1);
        assertEquals("¥18.8", text(screen, R.id.product_price));
        assertEquals("库存80", text(screen, R.id.product_stock));
        screen.findViewById(R.id.add_basket_btn).performClick();
        assertEquals(Integer.valueOf(1), Basket.menu.get("p-apple,k-apple-3"));
        assertEquals("1", text(screen, R.id.product_count));
        assertEquals("1", text(activity.findViewById(R.id.tab_bar), R.id.basket_count));

        // With the count already at the stock of 80, another add leaves it at 80.
        Basket.putProductCount("p-apple,k-apple-3", 80);
        screen.findViewById(R.id.add_basket_btn).performClick();
        assertEquals(Integer.valueOf(80), Basket.menu.get("p-apple,k-apple-3"));
    }

    @Test
    public void loggedOutBasketAsksToLogIn() {
        // A chosen SKU while logged out opens the login dialog, which starts LoginActivity with
        // REQUEST_CODE_LOGIN, and the basket stays empty.
        chooseSku(0);
        screen.findViewById(R.id.add_basket_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.login_btn).performClick();
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(LoginActivity.REQUEST_CODE_LOGIN, login.requestCode);
        assertEquals(0, Basket.getTotalCount());
    }

    @Test
    public void linksOpenTheShopReviewsShareAndBasket() {
        AppState.IsLoggedIn = true;
        // links and screens are parallel arrays; each link must push its screen, and popping the
        // back stack returns to the same detail view for the next link.
        int[] links = {R.id.enter_shop_btn, R.id.review_all_btn, R.id.share_btn, R.id.basket_btn};
        Class<?>[] screens = {NewMarketShopDetailFragment.class, ReviewAllFragment.class,
                WebShareProductFragment.class, BasketFragment.class};
        for (int i = 0; i < links.length; i++) {
            screen.findViewById(links[i]).performClick();
            assertEquals(screens[i], top().getClass());
            activity.getSupportFragmentManager().popBackStackImmediate();
            assertEquals(MarketProductDetailFragment.class, top().getClass());
        }
    }
}
