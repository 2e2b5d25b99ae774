/*
 * Defines the action strings and argument keys that shop screens put into intents, and hosts a
 * pager screen. Each onResume refreshes the logged-in user from the server into both DataStore and
 * AppState.User. onCreateView inflates the pager layout and attaches a ShopPagerAdapter built on
 * the child fragment manager.
 */
package io.almezo.shop;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.almezo.api.AlmezoApiHandler;
import io.almezo.api.AlmezoVolleyClient;
import io.almezo.common.AppState;
import io.almezo.common.BaseFragment;
import io.almezo.data.DataStore;
import io.almezo.models.User;

public class ShopFragment extends BaseFragment {
    public static final String TAG = "ShopFragment";

    public static final String NAMESPACE = "io.almezo.shop";

    // Fragment arguments
    public static final String ARG_SHOP_ID = "ShopID";

    public static final String ACTION_LOGIN = "io.almezo.shop.login";
    public static final String ACTION_BASKET = "io.almezo.shop.basket";
    public static final String ACTION_DETAIL = "io.almezo.shop.detail";
    public static final String ACTION_PRODUCT_DETAIL = "io.almezo.shop.product.detail";
    public static final String ACTION_PHONE = "io.almezo.shop.phone";
    public static final String ACTION_INTRODUCTION = "io.almezo.shop.description";
    public static final String ACTION_SHOW_IMAGE = "io.almezo.shop.image.show";
    public static final String ARG_PRODUCT_ID = "ProductID";
    public static final String ARG_URL_LIST = "UrlList";
    public static final String ARG_INDEX = "Index";
    public static final String ARG_NUMBER = "Number";

    public static final String ACTION_EXPENSE = "io.almezo.shop.expense";
    public static final String ACTION_SERVICE = "io.almezo.shop.service";
    private ViewPager mViewPager;
    private ShopPagerAdapter mPagerAdapter;

    public static ShopFragment newInstance() {
        ShopFragment fragment = new ShopFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public ShopFragment() {
        // Required empty public constructor
    }

    @Override
    public void onResume() {
        super.onResume();
        updateUser();
    }

    /**
     * Skipped when logged out. On failure nothing is written, so the previously stored user stays
     * in place.
     */
    private void updateUser(){
        if (AppState.IsLoggedIn) {
            AlmezoVolleyClient.with(this).getUserFull(new AlmezoApiHandler<User>() {
                @Override
                public void onSuccess(int i, User user) {
                    // The user is written to both DataStore and AppState.User so the two stay in
                    // step.
                    DataStore.from(getActivity()).StoreUser(user);
                    AppState.User = user;
                }

                @Override
                public void onFailure(int i, String s) {
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_shop_pager, container, false);
        // Lets the host call this fragment's options-menu callbacks.
        setHasOptionsMenu(true);

        // The child manager is used because the pages live inside this fragment rather than
        // directly in the activity.
        mPagerAdapter = new ShopPagerAdapter(getChildFragmentManager());

        mViewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
        mViewPager.setAdapter(mPagerAdapter);
        // Gap in pixels between neighbouring pages.
        mViewPager.setPageMargin(40);

        return rootView;
    }

    /**
     * FragmentPagerAdapter keeps each page fragment it creates in the child manager and detaches
     * it, rather than destroying it, once it is off-screen.
     */
    class ShopPagerAdapter extends FragmentPagerAdapter {
        @SuppressWarnings("unused")
        private String TAG = "ShopPagerAdapter";

        public ShopPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 0;
        }

        @Override
        public Fragment getItem(int position) {
            return null;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "";
        }
    }
}
