/*
 * Routes requests coming from the activity's fragments. String-tagged interactions are handled
 * here directly: opening fragments, the dialer, a photo viewer or login screens, or showing and
 * hiding the tab bar. Intents are instead offered to a fixed list of feature delegates in turn.
 * The constructor builds that list once from the owning MainActivity, and the list order decides
 * which delegate gets first claim. onFragmentInteraction reads the activity's toolbar and tab
 * delegate, so both must exist before fragments start sending tags.
 */
package io.almezo.schoolandroid;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import io.almezo.common.BaseFragment;
import io.almezo.common.FragmentListener;
import io.almezo.common.TransitionHelper;
import io.almezo.gallery.PhotoViewer;
import io.almezo.map.WebFragment;
import io.almezo.personal.address.PersonalAddressEditFragment;
import io.almezo.schoolandroid.delegates.BasketDelegate;
import io.almezo.schoolandroid.delegates.CaptureDelegate;
import io.almezo.schoolandroid.delegates.ChatDelegate;
import io.almezo.schoolandroid.delegates.ConversationDelegate;
import io.almezo.schoolandroid.delegates.DiscoverDelegate;
import io.almezo.schoolandroid.delegates.DiscoveryDelegate;
import io.almezo.schoolandroid.delegates.ManageDelegate;
import io.almezo.schoolandroid.delegates.MapDelegate;
import io.almezo.schoolandroid.delegates.MultiCaptureDelegate;
import io.almezo.schoolandroid.delegates.OrderDelegate;
import io.almezo.schoolandroid.delegates.PersonalDelegate;
import io.almezo.schoolandroid.delegates.SearchDelegate;
import io.almezo.schoolandroid.delegates.ShelfDelegate;
import io.almezo.schoolandroid.delegates.ShopDelegate;
import io.almezo.schoolandroid.login.LoginActivity;
import io.almezo.schoolandroid.login.LoginDialogFragment;
import io.almezo.shop.market.NewMarketShopDetailFragment;

import java.util.ArrayList;
import java.util.Iterator;

public class MainDelegate implements FragmentListener {
    public static final String TAG = "MainDelegate";

    private MainActivity mActivity;

    private FragmentManager mManager;

    /**
     * Feature delegates that both onFragmentIntent overloads consult in insertion order; the first
     * one to return true ends the search.
     */
    private ArrayList<FragmentListener> mDelegates;

    public MainDelegate(MainActivity activity) {
        mActivity = activity;
        mManager = mActivity.getSupportFragmentManager();
        mDelegates = new ArrayList<>();
        // Each delegate gets the same activity, and add order is priority: a delegate added
        // earlier wins when two could claim the same intent.
        mDelegates.add(new ManageDelegate(mActivity));
        mDelegates.add(new DiscoveryDelegate(mActivity));
        mDelegates.add(new SearchDelegate(mActivity));
        mDelegates.add(new MapDelegate(mActivity));
        mDelegates.add(new ShopDelegate(mActivity));
        mDelegates.add(new PersonalDelegate(mActivity));
        mDelegates.add(new ShelfDelegate(mActivity));
        mDelegates.add(new ConversationDelegate(mActivity));
        mDelegates.add(new ChatDelegate(mActivity));
        mDelegates.add(new OrderDelegate(mActivity));
        mDelegates.add(new MultiCaptureDelegate(mActivity));
        mDelegates.add(new CaptureDelegate(mActivity));
        mDelegates.add(new DiscoverDelegate(mActivity));
        mDelegates.add(new BasketDelegate(mActivity));
    }

    /**
     * Attach and resume notifications need no work here; only interactions and intents are routed.
     */
    @Override
    public void onFragmentAttached(String tag) {

    }

    @Override
    public void onFragmentResumed(String tag, Bundle args) {

    }

    @Override
    public void onFragmentResumed(BaseFragment fragment, Bundle args) {

    }

    @Override
    public void onFragmentInteraction(String tag, Intent args) {
        // Each tag is tested by its own if rather than else-if, so every tag string is compared on
        // every call even after a match; a tag that matches none does nothing beyond this log
        // line.
        Log.i(TAG, "FragmentInteraction: " + tag + " @ " + args);
        if (tag.equals("ShopDetail")) {
            if (args != null) {
                String shopID = args.getStringExtra("ShopID");
                // Passes the toolbar's current height in pixels along with the shop ID; a missing
                // ShopID extra passes null to newInstance.
                NewMarketShopDetailFragment frag = NewMarketShopDetailFragment.newInstance(shopID, mActivity.mToolbar.getHeight());
                TransitionHelper.with(mManager).push(frag).into(R.id.container);
            }
        }

        if (tag.equals("Phone")) {
            if (args != null) {
                String number = args.getStringExtra("Number");
                // A missing or empty number skips the dialer; ACTION_DIAL only fills the number
                // into the dialer, so no call starts without the user and no call permission is
                // needed.
                if (number != null && !number.equals("")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL,
                        Uri.parse("tel:" + number));
                    mActivity.startActivity(intent);
                }
            }
        }

        if (tag.equals("Web")) {
            if (args != null) {
                String href = args.getStringExtra("Url");
                WebFragment frag = WebFragment.newInstance(href);
                TransitionHelper.with(mManager).push(frag).into(R.id.container);
            }
        }

        // The tab bar toggles read no extras, so they run even when args is null.
        if (tag.equals("ShowTabBar")) {
            mActivity.mTabDelegate.showTabBar();
        }

        if (tag.equals("HideTabBar")) {
            mActivity.mTabDelegate.hideTabBar();
        }

        if (tag.equals("ShowPhoto")) {
            if (args != null) {
                ArrayList<String> urls = args.getStringArrayListExtra("UrlList");
                // Index defaults to 0, so a request without it opens the first URL of the list.
                int order = args.getIntExtra("Index", 0);
                PhotoViewer.with(mActivity)
                    .show(urls, order);
            }
        }

        if (tag.equals("ShowPhotoLocal")) {
            if (args != null) {
                String localPath = args.getStringExtra("LocalPath");
                PhotoViewer.with(mActivity)
                    .showLocal(localPath);
            }
        }

        if (tag.equals("ShowPhotoBig")) {
            if (args != null) {
                String remoteUrl = args.getStringExtra("RemoteUrl");
                PhotoViewer.with(mActivity)
                    .showRemote(remoteUrl);
            }
        }


        // Starts LoginActivity for a result with REQUEST_CODE_LOGIN, so the outcome returns
        // through the activity; the login screen slides in from the bottom and the current screen
        // gets no exit animation.
        if (tag.equals("Login")) {
            Intent intent = new Intent(mActivity, LoginActivity.class);
            mActivity.startActivityForResult(intent, LoginActivity.REQUEST_CODE_LOGIN);
            mActivity.overridePendingTransition(R.anim.abc_slide_in_bottom, 0);

        }

        if (tag.equals("LoginDialog")) {
            LoginDialogFragment frag = LoginDialogFragment.newInstance();
            // The login dialog fragment is added without a container view and with an empty tag.
            mManager.beginTransaction()
                .add(frag, "")
                .commit();
        }

        // Adding an address needs no extras; editing requires args and passes AddressID, which is
        // null if that extra is absent.
        if (tag.equals("PersonalAddAddress")) {
            BaseFragment frag = PersonalAddressEditFragment.newInstance();
            TransitionHelper.with(mActivity).push(frag).into(R.id.container);
        }

        if (tag.equals("PersonalEditAddress")) {
            if (args != null) {
                String addressID = args.getStringExtra("AddressID");
            BaseFragment frag = PersonalAddressEditFragment.newInstance(addressID);
            TransitionHelper.with(mActivity).push(frag).into(R.id.container);
            }
        }
    }

    @Override
    public void onFragmentInteraction(String tag, Fragment fragment, Intent args) {

    }

    @Override
    public boolean onFragmentIntent(Fragment fragment, Intent intent) {
        // Returns false without asking any delegate when the intent or its action is null;
        // otherwise result holds the last answer, which is true only if some delegate claimed the
        // intent.
        boolean result = false;
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                for (FragmentListener delegate : mDelegates) {
                    result = delegate.onFragmentIntent(fragment, intent);
                    if (result)
                        break;
                }
            }
        }
        return result;
    }

    @Override
    public boolean onFragmentIntent(Fragment fragment, Intent intent, int requestCode) {
        boolean result = false;
        // Same chain as the two-argument overload, but a requestCode of 0 or below returns false
        // before any delegate is asked.
        if (intent != null && requestCode > 0) {
            String action = intent.getAction();
            if (action != null) {
                for (FragmentListener delegate : mDelegates) {
                    result = delegate.onFragmentIntent(fragment, intent, requestCode);
                    if (result)
                        break;
                }
            }
        }
        return result;
    }
}
