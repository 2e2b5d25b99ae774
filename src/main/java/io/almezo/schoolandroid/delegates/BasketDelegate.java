/*
 * Turns fragment intents whose action begins with "io.almezo.takeout" into navigation inside
 * MainActivity. Shop detail, product detail and the pre-pay screen are pushed into R.id.container
 * through TransitionHelper. The go-main and update actions call the activity's mTabDelegate, and
 * the messages action may show a login dialog. The only shared state is the activity and its
 * support FragmentManager, both captured in the constructor.
 */
package io.almezo.schoolandroid.delegates;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import io.almezo.common.AppState;
import io.almezo.common.BaseFragment;
import io.almezo.common.FragmentListener;
import io.almezo.common.TransitionHelper;
import io.almezo.order.basket.PrePayFragment;
import io.almezo.product.market.MarketProductDetailFragment;
import io.almezo.schoolandroid.MainActivity;
import io.almezo.schoolandroid.R;
import io.almezo.schoolandroid.login.LoginDialogFragment;
import io.almezo.shop.market.NewMarketShopDetailFragment;

/**
 * Routes intents whose action starts with "io.almezo.takeout" to basket screens. The other
 * FragmentListener callbacks are empty, so attach, resume and interaction events are ignored here.
 */
public class BasketDelegate implements FragmentListener {

    /**
     * Host activity: its mToolbar height is passed to the detail screens, and its mTabDelegate
     * switches tabs and refreshes the basket count.
     */
    private MainActivity mActivity;
    /**
     * Support FragmentManager of the host, used only to add the login dialog fragment.
     */
    private FragmentManager mManager;

    public BasketDelegate(MainActivity activity) {
        mActivity = activity;
        mManager = activity.getSupportFragmentManager();
    }

    @Override
    public void onFragmentAttached(String tag) {

    }

    @Override
    public void onFragmentResumed(String action, Bundle params) {

    }

    @Override
    public void onFragmentResumed(BaseFragment fragment, Bundle params) {

    }

    @Override
    public void onFragmentInteraction(String tag, Intent intent) {

    }

    @Override
    public void onFragmentInteraction(String tag, Fragment fragment, Intent intent) {

    }

    @Override
    public boolean onFragmentIntent(Fragment fragment, Intent intent) {
        // Stays false throughout; only the messages, more and update branches return true, while
        // every other branch ends by returning this value.
        boolean intercepted = false;
        final String action = intent.getAction();
        if (action.startsWith("io.almezo.takeout")) {
            // Both IDs are read up front for every takeout action, and each is null when its extra
            // is absent.
            final String shopID = intent.getStringExtra("ShopID");
            final String productID = intent.getStringExtra("ProductID");
            switch (action) {

                case "io.almezo.takeout.shop.detail":
                    // Without a ShopID the method returns false before any fragment is built.
                    if (shopID == null) {
                        return false;
                    }
                    final BaseFragment shopDF = NewMarketShopDetailFragment.newInstance(shopID, mActivity.mToolbar.getHeight());
                    TransitionHelper.with(mActivity).push(shopDF).into(R.id.container);
                    break;
                case "io.almezo.takeout.product.detail":
                    if (productID == null) {
                        return false;
                    }
                    // The false flag and the toolbar height go to the product detail factory, the
                    // same call shape DiscoveryDelegate uses for non-bag products.
                    final BaseFragment mProductDF = MarketProductDetailFragment.newInstance(productID, false, mActivity.mToolbar.getHeight());
                    TransitionHelper.with(mActivity).push(mProductDF).into(R.id.container);
                    break;
                case "io.almezo.takeout.order.jiesuan": {
                    // A missing IsBasket defaults to true here, so an intent without the extra
                    // opens PrePayFragment.newInstance(true), whereas DiscoveryDelegate's jiesuan
                    // case defaults to false.
                    boolean IsBasket = intent.getBooleanExtra("IsBasket", true);
                    final BaseFragment jiesuanSF = PrePayFragment.newInstance(IsBasket);
                    TransitionHelper.with(mActivity).push(jiesuanSF).into(R.id.container);
                    break;
                }
                case "io.almezo.takeout.order.goMain":
                    // Index 0 selects the first tab.
                    mActivity.mTabDelegate.selectTab(0);
                    break;
                case "io.almezo.takeout.messages": {
                    // When logged out, the login dialog is added with no container view under an
                    // empty tag; when logged in nothing is shown, yet both paths return true.
                    if (!AppState.IsLoggedIn) {
                        final LoginDialogFragment frag = LoginDialogFragment.newInstance();
                        mManager.beginTransaction().add(frag, "").commit();
                        return true;
                    }
                    return true;
                }

                case "io.almezo.takeout.more":
                    return true;
                case "io.almezo.takeout.update":
                    mActivity.mTabDelegate.updateBasketCount();
                    return true;
            }
        }
        return intercepted;
    }

    @Override
    public boolean onFragmentIntent(Fragment fragment, Intent intent, int requestCode) {
        return false;
    }
}
