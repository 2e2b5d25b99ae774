/*
 * Handles navigation intents whose action starts with io.almezo.shop. onFragmentIntent reads
 * ShopID and ProductID once, then each case acts on them. A case either pushes a screen into
 * R.id.container through TransitionHelper, shows photos with PhotoViewer, opens the dialer or
 * starts LoginActivity. Cases that need an ID or a number check it first and return false when it
 * is missing. Basket and service break after their push, so they report false too, and the
 * requestCode overload and lifecycle callbacks do nothing.
 */
package io.almezo.schoolandroid.delegates;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import io.almezo.common.BaseFragment;
import io.almezo.common.FragmentListener;
import io.almezo.common.TransitionHelper;
import io.almezo.gallery.PhotoViewer;
import io.almezo.map.WebAfterSaleFragment;
import io.almezo.product.market.MarketProductDetailFragment;
import io.almezo.schoolandroid.MainActivity;
import io.almezo.schoolandroid.R;
import io.almezo.schoolandroid.login.LoginActivity;
import io.almezo.shop.ShopIntroductionFragment;
import io.almezo.shop.market.NewMarketShopDetailFragment;
import io.almezo.takeout.basket.BasketFragment;

import java.util.ArrayList;

/**
 * Routes actions prefixed "io.almezo.shop" to shop, product, basket and photo screens, and to the
 * dialer.
 */
public class ShopDelegate implements FragmentListener {

    private MainActivity mActivity;
    private FragmentManager mManager;

    public ShopDelegate(MainActivity activity) {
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
        if (!action.startsWith("io.almezo.shop")) {
            return false;
        }

        String shopID = intent.getStringExtra("ShopID");
        String productID = intent.getStringExtra("ProductID");

        switch (action) {
            case "io.almezo.shop.detail":
                if (shopID != null) {
                    NewMarketShopDetailFragment shopDetailFragment = NewMarketShopDetailFragment.newInstance(shopID, mActivity.mToolbar.getHeight());
                    // Pushes through the FragmentManager rather than the activity, as
                    // product.detail does. The toolbar height is read at this moment and is 0
                    // before layout.
                    TransitionHelper.with(mManager).push(shopDetailFragment).into(R.id.container);
                    return true;
                }
                break;
            case "io.almezo.shop.product.detail":
                if (productID != null) {
                    // InShop defaults to true when the extra is absent.
                    boolean inShop = intent.getBooleanExtra("InShop", true);
                    MarketProductDetailFragment productDetailFragment = MarketProductDetailFragment.newInstance(productID, inShop, mActivity.mToolbar.getHeight());
                    TransitionHelper.with(mManager).push(productDetailFragment).into(R.id.container);
                    return true;
                }
                break;
            case "io.almezo.shop.basket":
                BasketFragment basketFragment = BasketFragment.newInstance();
                TransitionHelper.with(mActivity).push(basketFragment).into(R.id.container);
                // Ends with break after the push, so the method returns false; the service case
                // does the same.
                break;
            case "io.almezo.shop.expense":
                String UserName = intent.getStringExtra("UserName");
                // Claims the action when both ShopID and UserName are present, without opening any
                // screen; otherwise the method returns false.
                if (shopID != null && UserName != null) {
                    return true;
                }
                break;
            case "io.almezo.shop.description":
                if (shopID != null) {
                    ShopIntroductionFragment introductionFrag = ShopIntroductionFragment.newInstance(shopID);
                    TransitionHelper.with(mActivity).push(introductionFrag).into(R.id.container);
                    return true;
                }
                break;
            case "io.almezo.shop.image.show":
                ArrayList<String> urls = intent.getStringArrayListExtra("UrlList");
                // The starting position defaults to 0 when Index is missing.
                int order = intent.getIntExtra("Index", 0);
                PhotoViewer.with(mActivity).show(urls, order);
                return true;
            case "io.almezo.shop.service":
                WebAfterSaleFragment serviceF = WebAfterSaleFragment.newInstance();
                TransitionHelper.with(mActivity).push(serviceF).into(R.id.container);
                break;
            case "io.almezo.shop.phone":
                String number = intent.getStringExtra("Number");
                if (number != null && !number.trim().equals("")) {// 判断电话号码这个字符串是否为空
                    // ACTION_DIAL opens the dialer with the number filled in rather than placing
                    // the call.
                    Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));
                    mActivity.startActivity(dialIntent);
                    return true;
                }
                // A null or whitespace-only number (trim() empties it) lands here and the method
                // returns false. SearchDelegate's call case returns true in the same situation.
                break;
            case "io.almezo.shop.login":
                Intent loginIntent = new Intent(mActivity, LoginActivity.class);
                // The login result returns to MainActivity's onActivityResult under
                // LoginActivity.REQUEST_CODE_LOGIN.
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
