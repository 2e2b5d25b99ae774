/*
 * Handles navigation requests whose action starts with io.almezo.search. onFragmentIntent reads
 * the shop and product IDs from the extras once, then each case acts on them. Cases push a shop,
 * product, review, search, share or web screen into R.id.container, show photos, open the dialer,
 * start login or update the basket count through the tab delegate. Some cases return true after
 * acting; others break and reach the final return false, as do null-guarded cases when their ID is
 * missing. The requestCode overload and the lifecycle callbacks do nothing.
 */
package io.almezo.schoolandroid.delegates;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;

import io.almezo.common.BaseFragment;
import io.almezo.common.FragmentListener;
import io.almezo.common.TransitionHelper;
import io.almezo.discovery.MarketSearchResultFragment;
import io.almezo.gallery.PhotoViewer;
import io.almezo.map.WebAfterSaleFragment;
import io.almezo.map.WebFragment;
import io.almezo.map.WebShareProductFragment;
import io.almezo.product.SearchFragment;
import io.almezo.product.market.MarketProductDetailFragment;
import io.almezo.product.market.ReviewAllFragment;
import io.almezo.schoolandroid.MainActivity;
import io.almezo.schoolandroid.R;
import io.almezo.schoolandroid.login.LoginActivity;
import io.almezo.shop.ShopIntroductionFragment;
import io.almezo.shop.market.NewMarketShopDetailFragment;

import java.util.ArrayList;

/**
 * Routes actions prefixed "io.almezo.search". Several cases reach the same shop and product
 * screens as ShopDelegate under search names.
 */
public class SearchDelegate implements FragmentListener {

    private MainActivity mActivity;
    /**
     * Used by the reviewAll, help and web cases, which call TransitionHelper.with with the manager
     * rather than the activity.
     */
    private FragmentManager mManager;

    public SearchDelegate(MainActivity activity) {
        mActivity = activity;
        mManager = mActivity.getSupportFragmentManager();
    }

    @Override
    public void onFragmentAttached(String action) {

    }

    @Override
    public void onFragmentResumed(String action, Bundle data) {

    }

    @Override
    public void onFragmentResumed(BaseFragment fragment, Bundle data) {

    }

    @Override
    public void onFragmentInteraction(String action, Intent data) {

    }

    @Override
    public void onFragmentInteraction(String action, Fragment fragment, Intent data) {

    }

    @Override
    public boolean onFragmentIntent(Fragment fragment, Intent intent) {
        String action = intent.getAction();
        if (!action.startsWith("io.almezo.search")) {
            return false;
        }

        String shopID = intent.getStringExtra("ShopID");
        // Either ID may be null. The description, shop.detail and reviewAll cases check it, while
        // product and shareProduct pass productID on as it is.
        String productID = intent.getStringExtra("ProductID");

        switch (action) {
            case "io.almezo.search.update":
                // Only updates the basket count, without navigating; the break makes the method
                // return false.
                mActivity.mTabDelegate.updateBasketCount();
                break;

            case "io.almezo.search.description":
                if (shopID != null) {
                    ShopIntroductionFragment introductionFrag = ShopIntroductionFragment.newInstance(shopID);
                    TransitionHelper.with(mActivity).push(introductionFrag).into(R.id.container);
                    return true;
                }
                break;
            case "io.almezo.search.shop.detail":
                if (shopID != null) {
                    // The toolbar height is read at call time and passed to the detail screen;
                    // Android reports 0 if the toolbar has not been laid out yet.
                    NewMarketShopDetailFragment detailFrag = NewMarketShopDetailFragment.newInstance(shopID, mActivity.mToolbar.getHeight());
                    TransitionHelper.with(mActivity).push(detailFrag).into(R.id.container);
                    return true;
                }
                break;
            case "io.almezo.search.product":
                // Always passes false for the in-shop flag, whereas ShopDelegate reads it from the
                // InShop extra.
                MarketProductDetailFragment proDetailFrag = MarketProductDetailFragment.newInstance(productID, false, mActivity.mToolbar.getHeight());
                TransitionHelper.with(mActivity).push(proDetailFrag).into(R.id.container);
                return true;
            case "io.almezo.search.shareProduct":
                WebShareProductFragment shareFrag = WebShareProductFragment.newInstance(productID);
                TransitionHelper.with(mActivity).push(shareFrag).into(R.id.container);
                // Ends with break after the push, so the method returns false; the service case
                // does the same.
                break;
            case "io.almezo.search.search":
                String query = intent.getStringExtra("QueryString");
                MarketSearchResultFragment resultFrag = MarketSearchResultFragment.newInstance(query);
                TransitionHelper.with(mActivity).push(resultFrag).into(R.id.container);
                return true;
            case "io.almezo.search.preSearch":
                BaseFragment searchFragment = SearchFragment.newInstance();
                // The only case in this class that uses present instead of push.
                TransitionHelper.with(mActivity).present(searchFragment).into(R.id.container);
                return true;
            case "io.almezo.search.call":
                String number = intent.getStringExtra("Number");
                // TextUtils.isEmpty treats both null and "" as empty. Either way the case returns
                // true, so a missing Number extra claims the action without opening anything.
                if (!TextUtils.isEmpty(number)) {
                    // ACTION_DIAL only opens the dialer with the number filled in; it does not
                    // place the call.
                    Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));
                    mActivity.startActivity(callIntent);
                }
                return true;
            case "io.almezo.search.reviewAll":
                if (productID != null) {
                    ReviewAllFragment reviewFragment = ReviewAllFragment.newInstance(productID);
                    TransitionHelper.with(mManager).push(reviewFragment).into(R.id.container);
                    return true;
                }
                break;
            case "io.almezo.search.help":
                WebAfterSaleFragment helpFragment = WebAfterSaleFragment.newInstance();
                TransitionHelper.with(mManager).push(helpFragment).into(R.id.container);
                return true;
            case "io.almezo.search.service":
                BaseFragment frag = WebAfterSaleFragment.newInstance();
                TransitionHelper.with(mActivity).push(frag).into(R.id.container);
                break;
            case "io.almezo.search.image.show":
                ArrayList<String> urls = intent.getStringArrayListExtra("UrlList");
                // The starting position defaults to 0 when Index is missing.
                int order = intent.getIntExtra("Index", 0);
                PhotoViewer.with(mActivity).show(urls, order);
                return true;
            case "io.almezo.search.web":
                // The key here is Url with a capital U, unlike url in PersonalDelegate. A missing
                // extra falls through to return false.
                String href = intent.getStringExtra("Url");
                if (href != null) {
                    WebFragment webFragment = WebFragment.newInstance(href);
                    TransitionHelper.with(mManager).push(webFragment).into(R.id.container);
                    return true;
                }
                break;
            case "io.almezo.search.login":
                Intent loginIntent = new Intent(mActivity, LoginActivity.class);
                mActivity.startActivityForResult(loginIntent, LoginActivity.REQUEST_CODE_LOGIN);
                mActivity.overridePendingTransition(R.anim.abc_slide_in_bottom, 0);
                return true;
        }
        return false;
    }

    @Override
    public boolean onFragmentIntent(Fragment fragment, Intent intent, int requestCode) {
        // Never claims an intent that carries a request code.
        return false;
    }
}
