/*
 * Turns intents sent by fragments into navigation inside MainActivity. onFragmentIntent matches
 * the intent action against fixed strings and builds the target fragment from the intent's extras.
 * It then pushes that fragment into R.id.container through TransitionHelper, or starts an activity
 * for login, logout or image picking. The constructor caches the activity and its support
 * FragmentManager, and this class keeps no other state. The lifecycle and interaction callbacks of
 * FragmentListener have empty bodies, so only the two onFragmentIntent overloads have any effect.
 */
package io.almezo.schoolandroid.delegates;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import io.almezo.common.BaseFragment;
import io.almezo.common.FragmentListener;
import io.almezo.common.KeyboardUtil;
import io.almezo.common.TransitionHelper;
import io.almezo.gallery.GalleryActivity;
import io.almezo.map.WebAfterSaleFragment;
import io.almezo.map.WebFragment;
import io.almezo.map.WebShareFragment;
import io.almezo.order.OrderRechargeSuccessFragment;
import io.almezo.order.market.NewOrderSellerPagerFragment;
import io.almezo.personal.MyInteralFragment;
import io.almezo.personal.PersonalEarningFragment;
import io.almezo.personal.PersonalInvitedListFragment;
import io.almezo.personal.about.PersonalAboutFragment;
import io.almezo.personal.address.PersonalAddressFragment;
import io.almezo.personal.coupons.ECouponsFragment;
import io.almezo.personal.redpacket.MyRedPacketPagerFragment;
import io.almezo.personal.settings.PersonalSettingsFragment;
import io.almezo.schoolandroid.MainActivity;
import io.almezo.schoolandroid.R;
import io.almezo.schoolandroid.login.LoginActivity;
import io.almezo.shop.ShopFavoritesFragment;

/**
 * Routes fragment requests whose action starts with "io.almezo.personal" to screens pushed into
 * R.id.container of MainActivity. Returning false leaves an action unclaimed.
 */
public class PersonalDelegate implements FragmentListener {

    /**
     * Host activity. It supplies the container for every push, the tab delegate, logout(), and the
     * context for each Intent built here.
     */
    private MainActivity mActivity;
    private FragmentManager mManager;

    public PersonalDelegate(MainActivity activity) {
        mActivity = activity;
        mManager = mActivity.getSupportFragmentManager();
    }

    /**
     * No-op, like the other resume and interaction callbacks below; none of them read their
     * arguments.
     */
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
        // The prefix test runs before any side effect, so an action from another area returns
        // false without touching the keyboard.
        if (!action.startsWith("io.almezo.personal")) {
            return false;
        }

        String shopID = intent.getStringExtra("ShopID");
        // Runs for every action that passes the prefix check and before the switch. The soft
        // keyboard is therefore dismissed even for cases that open no screen and for prefixed
        // actions that no case names.
        KeyboardUtil.hideKeyboard(mActivity);

        switch (action) {
            case "io.almezo.personal.order":
                // When the Index extra is absent, 0 is passed to the order pager.
                int index = intent.getIntExtra("Index", 0);
                NewOrderSellerPagerFragment oslf = NewOrderSellerPagerFragment.newInstance(index);
                TransitionHelper.with(mActivity).push(oslf).into(R.id.container);
                // The order, qrcode, rule and web cases end with break rather than return. After
                // pushing their screen they fall through to the final return false.
                break;
            case "io.almezo.personal.qrcode":
                // The qrcode and rule cases are identical: both read url and title and open a
                // titled WebFragment.
                String qrUrl = intent.getStringExtra("url");
                String qrTitle = intent.getStringExtra("title");
                WebFragment qrWeb = WebFragment.newInstance(qrUrl, qrTitle);
                TransitionHelper.with(mActivity).push(qrWeb).into(R.id.container);
                break;
            case "io.almezo.personal.rule":
                String url = intent.getStringExtra("url");
                String title = intent.getStringExtra("title");
                WebFragment ruleWeb = WebFragment.newInstance(url, title);
                TransitionHelper.with(mActivity).push(ruleWeb).into(R.id.container);
                break;
            case "io.almezo.personal.web":
                String href = intent.getStringExtra("url");
                // Uses the one-argument factory, so no title extra is read for this case.
                WebFragment web = WebFragment.newInstance(href);
                TransitionHelper.with(mActivity).push(web).into(R.id.container);
                break;
            case "io.almezo.personal.share":
                return true;
            case "io.almezo.personal.logout":
                // Order matters here: the session is ended with logout(), the current activity is
                // finished, and then a fresh MainActivity is started.
                mActivity.logout();
                mActivity.finish();
                Intent logout = new Intent(mActivity, MainActivity.class);
                mActivity.startActivity(logout);
                // The new screen slides in from the bottom; an exit animation of 0 means the
                // finishing screen plays none.
                mActivity.overridePendingTransition(R.anim.abc_slide_in_bottom, 0);
                return true;
            case "io.almezo.personal.login":
                Intent loginIntent = new Intent(mActivity, LoginActivity.class);
                // The result comes back to MainActivity's onActivityResult under
                // LoginActivity.REQUEST_CODE_LOGIN, not to the requesting fragment.
                mActivity.startActivityForResult(loginIntent, LoginActivity.REQUEST_CODE_LOGIN);
                mActivity.overridePendingTransition(R.anim.abc_slide_in_bottom, 0);
                return true;
            case "io.almezo.personal.fav":
                ShopFavoritesFragment favFragment = ShopFavoritesFragment.newInstance();
                TransitionHelper.with(mActivity).push(favFragment).into(R.id.container);
                return true;
            case "io.almezo.personal.earning":
                PersonalEarningFragment earningFragment = PersonalEarningFragment.newInstance();
                TransitionHelper.with(mActivity).push(earningFragment).into(R.id.container);
                return true;

            case "io.almezo.personal.interalDetail":
                MyInteralFragment jfFragment = MyInteralFragment.newInstance();
                TransitionHelper.with(mActivity).push(jfFragment).into(R.id.container);
                return true;
            case "io.almezo.personal.eCoupon":
                // The qmbNum extra defaults to 0 when missing, and that value is passed as the
                // coupon fragment's argument.
                int num = intent.getIntExtra("qmbNum", 0);
                ECouponsFragment eCouponsFragment = ECouponsFragment.newInstance(num);
                TransitionHelper.with(mActivity).push(eCouponsFragment).into(R.id.container);
                return true;
            case "io.almezo.personal.redPacket":
                MyRedPacketPagerFragment myRedPacketPagerFragment = MyRedPacketPagerFragment.newInstance();
                TransitionHelper.with(mActivity).push(myRedPacketPagerFragment).into(R.id.container);
                return true;
            case "io.almezo.personal.invited":
                PersonalInvitedListFragment invitedListFragment = PersonalInvitedListFragment.newInstance();
                TransitionHelper.with(mActivity).push(invitedListFragment).into(R.id.container);
                return true;
            case "io.almezo.personal.address":
                PersonalAddressFragment addressFragment = PersonalAddressFragment.newInstance(null, true);
                TransitionHelper.with(mActivity).push(addressFragment).into(R.id.container);
                return true;
            case "io.almezo.personal.settings":
                PersonalSettingsFragment settingsFragment = PersonalSettingsFragment.newInstance();
                TransitionHelper.with(mActivity).push(settingsFragment).into(R.id.container);
                return true;
            case "io.almezo.personal.feedback":
                BaseFragment frag = WebAfterSaleFragment.newInstance();
                TransitionHelper.with(mActivity).push(frag).into(R.id.container);
                return true;
            case "io.almezo.personal.about":
                PersonalAboutFragment aboutFragment = PersonalAboutFragment.newInstance();
                TransitionHelper.with(mActivity).push(aboutFragment).into(R.id.container);
                return true;

            case "io.almezo.personal.shareWeb":
                BaseFragment shareF = WebShareFragment.newInstance();
                TransitionHelper.with(mActivity).push(shareF).into(R.id.container);
                return true;

            case "io.almezo.personal.goMain":
                // Switches MainActivity to tab 0 through its tab delegate instead of pushing a
                // fragment.
                mActivity.mTabDelegate.selectTab(0);
                return true;

            case "io.almezo.personal.rechargeSuccess":
                // OrderID is null when the extra is missing and is passed on unchecked.
                String orderID = intent.getStringExtra("OrderID");
                OrderRechargeSuccessFragment rechargeSuccessFragment = OrderRechargeSuccessFragment.newInstance(orderID);
                TransitionHelper.with(mActivity).push(rechargeSuccessFragment).into(R.id.container);
                return true;
        }

        // Reached by prefixed actions that no case names, and by the break cases above even though
        // they have already pushed a screen.
        return false;
    }

    @Override
    public boolean onFragmentIntent(Fragment fragment, Intent intent, int requestCode) {
        String action = intent.getAction();
        // Same prefix gate as the other overload, but without hiding the keyboard.
        if (!action.startsWith("io.almezo.personal")) {
            return false;
        }
        switch (action) {
            case "io.almezo.personal.image":
                // Passes a Limit extra of 1 to GalleryActivity.
                Intent galleryIntent = new Intent(mActivity, GalleryActivity.class);
                galleryIntent.putExtra("Limit", 1);
                // The activity is started from the fragment, so the support library returns the
                // result to that fragment's onActivityResult with the caller's requestCode.
                fragment.startActivityForResult(galleryIntent, requestCode);
                return true;
        }

        // Only the image action is handled with a request code; every other prefixed action
        // returns false.
        return false;
    }
}
