/*
 * Maps discovery-prefixed intents from fragments onto screen changes in MainActivity. Most cases
 * read their extras, build a fragment through its newInstance factory and push it into
 * R.id.container via TransitionHelper. Other cases call the activity's mTabDelegate or start an
 * activity. Both entry points share the activity and its support FragmentManager, captured at
 * construction. The two-argument form returns true for the discovery actions it recognises, while
 * the request-code form covers an action whose result must return to the calling fragment.
 */
package io.almezo.schoolandroid.delegates;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import io.almezo.common.BaseFragment;
import io.almezo.common.FragmentListener;
import io.almezo.common.TransitionHelper;
import io.almezo.discovery.ChannelMoreFragment;
import io.almezo.discovery.MarketListFragment;
import io.almezo.discovery.MarketMoreFragment;
import io.almezo.discovery.SectionMoreFragment;
import io.almezo.discovery.category.DiscoveryCategoryAllFragment;
import io.almezo.landmark.LandmarkActivity;
import io.almezo.map.ActivityProductWebFragment;
import io.almezo.map.WebAfterSaleFragment;
import io.almezo.map.WebFragment;
import io.almezo.order.basket.PrePayFragment;
import io.almezo.personal.redpacket.MyRedPacketPagerFragment;
import io.almezo.product.SearchFragment;
import io.almezo.product.market.MarketProductDetailFragment;
import io.almezo.schoolandroid.MainActivity;
import io.almezo.schoolandroid.R;
import io.almezo.schoolandroid.login.LoginActivity;
import io.almezo.shop.market.NewMarketShopDetailFragment;

/**
 * Handles intents whose action starts with "io.almezo.discovery". Most cases push a fragment into
 * R.id.container; some only update the tab bar or start another activity.
 */
public class DiscoveryDelegate implements FragmentListener {
    /**
     * Host activity: it supplies the toolbar height for detail screens, mTabDelegate for the
     * basket count and animation, and it launches LoginActivity.
     */
    private MainActivity mActivity;
    /**
     * Support FragmentManager of the host; several cases pass it to TransitionHelper.with instead
     * of the activity.
     */
    private FragmentManager mManager;

    public DiscoveryDelegate(MainActivity activity) {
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
        final String action = intent.getAction();
        boolean intercepted = false;
        if (action.startsWith("io.almezo.discovery")) {
            // Any action with the discovery prefix counts as handled from here on. Branches that
            // cannot act return false explicitly, and the default case returns false for
            // unrecognised discovery actions.
            intercepted = true;
            // ProductID is read once for all branches, but only the product case uses it.
            final String productID = intent.getStringExtra("ProductID");
            switch (action) {

                case "io.almezo.discovery.selectMarket": {
                    MarketListFragment marketFrg = MarketListFragment.newInstance();
                    TransitionHelper.with(mActivity).push(marketFrg).into(R.id.container);

                    break;

                }

                case "io.almezo.discovery.search":
                    BaseFragment searchFragment = SearchFragment.newInstance();
                    // Uses present instead of push, unlike the other fragment branches.
                    TransitionHelper.with(mActivity).present(searchFragment).into(R.id.container);
                    break;
                case "io.almezo.discovery.more": {
                    // Title is passed through as read and may be null, while ChannelID and Place
                    // fall back to empty strings. Example: Title "Snacks", Place "north" and no
                    // ChannelID yield MarketMoreFragment.newInstance("Snacks", "north", ""), with
                    // place given before the category ID.
                    String mTitle = intent.getStringExtra("Title");
                    String mCategoryID = "";
                    if (intent.getStringExtra("ChannelID") != null) {
                        mCategoryID = intent.getStringExtra("ChannelID");
                    }
                    String mPlace = "";
                    if (intent.getStringExtra("Place") != null) {
                        mPlace = intent.getStringExtra("Place");
                    }
                    MarketMoreFragment moreFragment = MarketMoreFragment.newInstance(mTitle, mPlace, mCategoryID);
                    TransitionHelper.with(mActivity).push(moreFragment).into(R.id.container);

                    break;

                }
                case "io.almezo.discovery.myRedpacket": {
                    MyRedPacketPagerFragment myRedPacketPagerFragment = MyRedPacketPagerFragment.newInstance();
                    TransitionHelper.with(mActivity).push(myRedPacketPagerFragment).into(R.id.container);
                    break;
                }
                case "io.almezo.discovery.updateBasket":
                    // Only refreshes the basket count through mTabDelegate; no fragment is pushed.
                    mActivity.mTabDelegate.updateBasketCount();
                    break;
                /**
                 * 添加购物车动画
                 * */
                case "io.almezo.discovery.animation":
                    mActivity.mTabDelegate.AddAnimation();
                    break;
                case "io.almezo.discovery.sectionMore": {
                    String sectionTitle = intent.getStringExtra("Title");
                    // A missing SectionID becomes an empty string before it reaches
                    // SectionMoreFragment; the title gets no default.
                    String mSectionID = "";
                    if (intent.getStringExtra("SectionID") != null) {
                        mSectionID = intent.getStringExtra("SectionID");
                    }
                    SectionMoreFragment sectionMoreFragment = SectionMoreFragment.newInstance(sectionTitle, mSectionID);
                    TransitionHelper.with(mActivity).push(sectionMoreFragment).into(R.id.container);

                    break;
                }
                case "io.almezo.discovery.shoppeMore": {
                    String shoppeTitle = intent.getStringExtra("Title");
                    String mShoppeID = "";
                    // This branch reads ChannelID as the shoppe ID for ChannelMoreFragment and
                    // uses an empty string when it is absent.
                    if (intent.getStringExtra("ChannelID") != null) {
                        mShoppeID = intent.getStringExtra("ChannelID");
                    }
                    ChannelMoreFragment shoppeMoreFragment = ChannelMoreFragment.newInstance(shoppeTitle, mShoppeID);
                    TransitionHelper.with(mActivity).push(shoppeMoreFragment).into(R.id.container);
                    break;
                }

                case "io.almezo.discovery.categoryAll": {
                    DiscoveryCategoryAllFragment categoryAllFragment = DiscoveryCategoryAllFragment.newInstance();
                    TransitionHelper.with(mActivity).push(categoryAllFragment).into(R.id.container);
                    break;
                }

                case "io.almezo.discovery.shop":
                    // A missing ShopID returns false, so the intent is not reported as handled
                    // even though intercepted was already set.
                    String shopID = intent.getStringExtra("ShopID");
                    if (shopID != null) {
                        final BaseFragment shopDetailFragment = NewMarketShopDetailFragment.newInstance(shopID, mActivity.mToolbar.getHeight());
                        // TransitionHelper receives the FragmentManager here rather than the
                        // activity; the target is still R.id.container.
                        TransitionHelper.with(mManager).push(shopDetailFragment).into(R.id.container);
                    } else {
                        return false;
                    }

                    break;
                case "io.almezo.discovery.product":
                    // IsBag picks the factory overload. True gives newInstance(productID, true)
                    // with no toolbar height, while false, also the default, gives
                    // newInstance(productID, false, toolbarHeight). A missing ProductID returns
                    // false.
                    boolean mIsBag = intent.getBooleanExtra("IsBag", false);
                    if (productID != null) {
                        if (mIsBag) {
                            final BaseFragment productDetailFragment = MarketProductDetailFragment.newInstance(productID, true);
                            TransitionHelper.with(mManager).push(productDetailFragment).into(R.id.container);
                        } else {
                            final BaseFragment productDetailFragment = MarketProductDetailFragment.newInstance(productID, false, mActivity.mToolbar.getHeight());
                            TransitionHelper.with(mManager).push(productDetailFragment).into(R.id.container);
                        }
                    } else {
                        return false;
                    }
                    break;
                case "io.almezo.discovery.jiesuan": {
                    // IsBasket defaults to false here, and this branch ends with return false
                    // after the push instead of break.
                    boolean IsBasket = intent.getBooleanExtra("IsBasket", false);
                    final BaseFragment jiesuanSF = PrePayFragment.newInstance(IsBasket);
                    TransitionHelper.with(mActivity).push(jiesuanSF).into(R.id.container);
                    return false;
                }
                case "io.almezo.discovery.ad": {
                    // AdType selects the screen and AdUrl carries its argument: a URL for Web, but
                    // a shop ID or product ID for Shop and Product. Any other AdType returns
                    // false. The comparison is case-sensitive, so "web" lands in that last branch.
                    String mAdType = intent.getStringExtra("AdType");
                    String mAdUrl = intent.getStringExtra("AdUrl");
                    if (mAdType.equals("Web")) {
                        final WebFragment frag = WebFragment.newInstance(mAdUrl);
                        TransitionHelper.with(mManager).push(frag).into(R.id.container);
                    } else if (mAdType.equals("Shop")) {
                        final BaseFragment shopDetailFragment = NewMarketShopDetailFragment.newInstance(mAdUrl, mActivity.mToolbar.getHeight());
                        TransitionHelper.with(mManager).push(shopDetailFragment).into(R.id.container);
                    } else if (mAdType.equals("Product")) {
                        final BaseFragment productf = MarketProductDetailFragment.newInstance(mAdUrl, false, mActivity.mToolbar.getHeight());
                        TransitionHelper.with(mManager).push(productf).into(R.id.container);
                    } else {
                        return false;
                    }
                    break;
                }

                case "io.almezo.discovery.activityAd": {
                    // Same dispatch as the ad case, except that Web opens
                    // ActivityProductWebFragment instead of WebFragment.
                    String mAdType = intent.getStringExtra("AdType");
                    String mAdUrl = intent.getStringExtra("AdUrl");
                    if (mAdType.equals("Web")) {
                        final ActivityProductWebFragment frag = ActivityProductWebFragment.newInstance(mAdUrl);
                        TransitionHelper.with(mManager).push(frag).into(R.id.container);
                    } else if (mAdType.equals("Shop")) {
                        final BaseFragment shopDetailFragment = NewMarketShopDetailFragment.newInstance(mAdUrl, mActivity.mToolbar.getHeight());
                        TransitionHelper.with(mManager).push(shopDetailFragment).into(R.id.container);
                    } else if (mAdType.equals("Product")) {
                        final BaseFragment productf = MarketProductDetailFragment.newInstance(mAdUrl, false, mActivity.mToolbar.getHeight());
                        TransitionHelper.with(mManager).push(productf).into(R.id.container);
                    } else {
                        return false;
                    }
                    break;
                }

                case "io.almezo.discovery.login": {
                    Intent loginIntent = new Intent(mActivity, LoginActivity.class);
                    // Started from the activity with REQUEST_CODE_LOGIN, so the result arrives in
                    // MainActivity's onActivityResult. The bottom slide-in enter animation is
                    // paired with 0, which means no exit animation.
                    mActivity.startActivityForResult(loginIntent, LoginActivity.REQUEST_CODE_LOGIN);
                    mActivity.overridePendingTransition(R.anim.abc_slide_in_bottom, 0);
                    break;
                }

                case "io.almezo.discovery.help":
                    final WebAfterSaleFragment webFragment = WebAfterSaleFragment.newInstance();
                    TransitionHelper.with(mManager).push(webFragment).into(R.id.container);
                    break;

                default:
                    return false;
            }
        }

        return intercepted;
    }

    /**
     * Overload for intents that expect a result. Only "io.almezo.discovery.selectCityAmdMarket" is
     * handled; every other action returns false.
     */
    @Override
    public boolean onFragmentIntent(Fragment fragment, Intent intent, int requestCode) {
        final String action = intent.getAction();
        boolean intercepted = false;
        if (action.startsWith("io.almezo.discovery")) {
            switch (action) {
                case "io.almezo.discovery.selectCityAmdMarket": {
                    // A fresh explicit intent to LandmarkActivity, so no extras from the incoming
                    // intent are forwarded.
                    final Intent newIntent = new Intent();
                    newIntent.setClass(mActivity, LandmarkActivity.class);
                    // Started from the requesting fragment rather than the activity, so the result
                    // returns to that fragment's onActivityResult under the caller's requestCode.
                    fragment.startActivityForResult(newIntent, requestCode);
                    // Same bottom slide-in enter animation as the login case.
                    mActivity.overridePendingTransition(R.anim.abc_slide_in_bottom, 0);
                    intercepted = true;
                    break;
                }
            }
        }
        return intercepted;
    }
}
