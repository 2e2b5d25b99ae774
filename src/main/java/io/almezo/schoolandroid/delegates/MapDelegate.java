/*
 * Dispatches fragment intents for MainActivity by exact action string. It keeps the activity and
 * its support FragmentManager from construction. onFragmentIntent filters by action prefix, then a
 * switch opens the login activity, opens the dialer, pushes or presents fragments into
 * R.id.container through TransitionHelper, retitles the toolbar or refreshes the basket count. The
 * boolean result is true only for login, product, shop and search, and false for every other case,
 * even those that show a screen.
 */
package io.almezo.schoolandroid.delegates;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import io.almezo.common.AppState;
import io.almezo.common.BaseFragment;
import io.almezo.common.FragmentListener;
import io.almezo.common.TransitionHelper;
import io.almezo.map.WebShareFragment;
import io.almezo.personal.coupons.ECouponsFragment;
import io.almezo.personal.settings.PersonalFeedbackFragment;
import io.almezo.product.SearchFragment;
import io.almezo.product.market.MarketProductDetailFragment;
import io.almezo.schoolandroid.MainActivity;
import io.almezo.schoolandroid.R;
import io.almezo.schoolandroid.login.LoginActivity;
import io.almezo.shop.market.NewMarketShopDetailFragment;
import io.almezo.takeout.basket.BasketFragment;

/**
 * Routes intents whose action starts with "io.almezo.map" to screens hosted in MainActivity's
 * R.id.container; all other callbacks are no-ops.
 */
public class MapDelegate implements FragmentListener {

    private MainActivity mActivity;
    private FragmentManager mManager;

    public MapDelegate(MainActivity activity) {
        mActivity = activity;
        // The manager is read once here; the product and shop cases pass it to
        // TransitionHelper.with, while the other fragment cases pass the activity itself.
        mManager = activity.getSupportFragmentManager();
    }

    @Override
    public void onFragmentAttached(String TAG) {

    }

    @Override
    public void onFragmentResumed(String TAG, Bundle bundle) {

    }

    @Override
    public void onFragmentResumed(BaseFragment fragment, Bundle bundle) {

    }

    @Override
    public void onFragmentInteraction(String TAG, Intent intent) {

    }

    @Override
    public void onFragmentInteraction(String TAG, Fragment source, Intent intent) {

    }

    @Override
    public boolean onFragmentIntent(Fragment sender, Intent intent) {
        String action = intent.getAction();
        // Actions outside the prefix are reported as unhandled without touching any screen.
        if (!action.startsWith("io.almezo.map"))
            return false;
        switch (intent.getAction()) {
            case "io.almezo.map.login":
                Intent loginIntent = new Intent(mActivity, LoginActivity.class);
                // Using REQUEST_CODE_LOGIN routes the login result back to MainActivity's
                // onActivityResult rather than to this delegate.
                mActivity.startActivityForResult(loginIntent, LoginActivity.REQUEST_CODE_LOGIN);
                // Slides the login screen up from the bottom; 0 gives the current activity no exit
                // animation.
                mActivity.overridePendingTransition(R.anim.abc_slide_in_bottom, 0);
                return true;
            case "io.almezo.map.phone":
                // ACTION_DIAL with a "tel:" URI opens the dialer with AppState.ServicePhone filled
                // in but does not place the call.
                Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + AppState.ServicePhone));
                mActivity.startActivity(dialIntent);
                return false;
            case "io.almezo.map.product":
                // The product id comes from the "ProductID" string extra of the incoming intent.
                BaseFragment baseFragment = MarketProductDetailFragment.newInstance(intent.getStringExtra("ProductID"), false);
                TransitionHelper.with(mManager).push(baseFragment).into(R.id.container);
                return true;
            case "io.almezo.map.recharge":
                baseFragment = ECouponsFragment.newInstance(AppState.User.jf);
                TransitionHelper.with(mActivity).push(baseFragment).into(R.id.container);
                return false;
            case "io.almezo.map.basket":
                baseFragment = BasketFragment.newInstance();
                TransitionHelper.with(mActivity).push(baseFragment).into(R.id.container);
                return false;
            case "io.almezo.map.shop":
                String shopID = intent.getStringExtra("ShopID");
                // The shop screen receives the toolbar's current pixel height, which is 0 if the
                // toolbar has not been laid out yet.
                baseFragment = NewMarketShopDetailFragment.newInstance(shopID, mActivity.mToolbar.getHeight());
                TransitionHelper.with(mManager).push(baseFragment).into(R.id.container);
                return true;
            case "io.almezo.map.search":
                baseFragment = SearchFragment.newInstance();
                // Search is shown with present rather than the push used by the other fragment
                // cases.
                TransitionHelper.with(mActivity).present(baseFragment).into(R.id.container);
                return true;
            case "io.almezo.map.selfService.":
                PersonalFeedbackFragment feedbackFragment = PersonalFeedbackFragment.newInstance();
                TransitionHelper.with(mActivity).push(feedbackFragment).into(R.id.container);
                return false;
            case "io.almezo.map.shareWeb":
                baseFragment = WebShareFragment.newInstance();
                TransitionHelper.with(mActivity).push(baseFragment).into(R.id.container);
                return false;
            case "io.almezo.map.setTitle":
                // The title text comes from the "Title" string extra.
                mActivity.mToolbar.setTitle(intent.getStringExtra("Title"));
                return false;
            case "io.almezo.map.update":
                // Asks the tab delegate to recount the basket, with no fragment change.
                mActivity.mTabDelegate.updateBasketCount();
                return false;
        }
        // Actions that pass the prefix check but match no case also end up here and return false.
        return false;
    }

    @Override
    public boolean onFragmentIntent(Fragment sender, Intent intent, int requestCode) {
        // Intents sent with a request code are never handled by this delegate.
        return false;
    }
}
