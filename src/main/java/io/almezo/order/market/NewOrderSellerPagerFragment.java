/*
 * Hosts four order-list pages in a ViewPager with fixed tabs, opening on the index passed to
 * newInstance. Each page is an OrderSellerListFragment made for one status code and cached in a
 * field, either by getItem when first created or by instantiateItem when the child fragment
 * manager restores it. onResume and refreshSendEndData reach the cached pages through those fields
 * to reload them, skipping any that are still null. Every options menu item leads to the help
 * action.
 */
package io.almezo.order.market;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import io.almezo.api.AlmezoApiHandler;
import io.almezo.api.AlmezoVolleyClient;
import io.almezo.common.BaseFragment;
import io.almezo.models.SysSet;
import io.almezo.order.OrderFragment;
import io.almezo.order.R;

public class NewOrderSellerPagerFragment extends BaseFragment implements View.OnClickListener
{
    public static final String TAG = "NewOrderSellerPagerFragment";

    private ViewPager mViewPager;
    private TabLayout mSlidingTabLayout;
    private OrderSellerPagerAdapter mPagerAdapter;
    /**
     * Pages are created lazily in OrderSellerPagerAdapter.getItem, or restored by the child
     * manager, and cached here by instantiateItem. Each field stays null until the pager first
     * asks for that page.
     */
    private OrderSellerListFragment mSending;
    private OrderSellerListFragment mSendEnd;
    private OrderSellerListFragment mPayed;
    private OrderSellerListFragment mConfirm;

    /**
     * Tab to open first, from the Index argument; a missing argument reads as 0 from the Bundle.
     */
    private int mIndex;

    /**
     * Tab titles, read by getPageTitle by position; they are fields rather than constants so
     * getCountTest can replace them and have the tabs redrawn.
     */
    private String mTitle0 = "待发货";
    private String mTitle1 = "待收货";
    private String mTitle2 = "待评价";
    private String mTitle3 = "已完成";

    @Override
    public String getTitle()
    {
        return "订单";
    }

    /**
     * Returns a new instance of this fragment that opens on the tab
     * at the given index.
     */
    public static NewOrderSellerPagerFragment newInstance(int index)
    {
        NewOrderSellerPagerFragment fragment = new NewOrderSellerPagerFragment();
        Bundle args = new Bundle();
        args.putInt("Index", index);
        fragment.setArguments(args);
        return fragment;
    }

    public NewOrderSellerPagerFragment()
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mIndex = getArguments().getInt("Index");
    }

    @Override
    public boolean shouldShowTabBar()
    {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_order_pager, container,
                false);
        // Needed for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
        bindViews(rootView);
        // Runs after bindViews has set the adapter, so the pager already knows its four pages when
        // asked to move to mIndex.
        mViewPager.setCurrentItem(mIndex);
        return rootView;
    }

    private void bindViews(View rootView)
    {
        mViewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
        mSlidingTabLayout = (TabLayout) rootView.findViewById(R.id.sliding_tabs);
        // Fixed mode spreads the four tabs evenly across the width instead of letting them scroll.
        mSlidingTabLayout.setTabMode(TabLayout.MODE_FIXED);
        setupViews();
    }

    private void setupViews()
    {
        // The child fragment manager keeps the pages nested in this fragment, so they are saved
        // and restored with it.
        mPagerAdapter = new OrderSellerPagerAdapter(getChildFragmentManager());
        mViewPager.setAdapter(mPagerAdapter);
        final int selectedColor = Color.parseColor("#e33030");
        final int normalColor = Color.parseColor("#AAAAAA");
        mSlidingTabLayout.setSelectedTabIndicatorColor(selectedColor);
        mSlidingTabLayout.setTabTextColors(normalColor, selectedColor);
        // setupWithViewPager builds the tabs from the adapter's page titles and keeps tab and page
        // selection in step; it comes after setAdapter so there are titles to read.
        mSlidingTabLayout.setupWithViewPager(mViewPager);
        mSlidingTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener()
        {
            @Override
            public void onTabSelected(TabLayout.Tab tab)
            {
                // Each case moves the pager to the page at the selected tab's position.
                switch (tab.getPosition())
                {
                    case 0:
                    {
                        mViewPager.setCurrentItem(tab.getPosition());
                        if(mPayed == null){

                        }
                    }
                    break;
                    case 1:
                    {
                        mViewPager.setCurrentItem(tab.getPosition());
                        if(mSending == null){

                        }
                    }
                    break;
                    case 2:
                    {
                        mViewPager.setCurrentItem(tab.getPosition());
                        if(mSendEnd == null){

                        }
                    }
                    break;
                    case 3:
                    {
                        mViewPager.setCurrentItem(tab.getPosition());
                        if(mConfirm == null){

                        }
                    }
                    break;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab)
            {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab)
            {

            }
        });
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Reloads every page created so far each time this fragment resumes, calling getData(true)
        // on each non-null page.
        if(mSendEnd != null)
            mSendEnd.getData(true);
        if(mSending != null)
            mSending.getData(true);
        if(mPayed != null)
            mPayed.getData(true);
        if(mConfirm != null)
            mConfirm.getData(true);
    }

    /**
     * Reloads only the page at position 2, the one created with status code 30, and does nothing
     * if that page has not been created yet.
     */
    public void refreshSendEndData(){
        if(mSendEnd != null)
            mSendEnd.getData(true);
    }

    @Override
    public void onClick(View v)
    {

    }

    private void getCountTest(){
        // On success the response body is not read; the four titles are overwritten and
        // notifyDataSetChanged makes the tab layout rebuild its tabs from getPageTitle.
        AlmezoVolleyClient.with(getContext()).getSysSet(new AlmezoApiHandler<SysSet>()
        {
            @Override
            public void onSuccess(int statusCode, SysSet response)
            {
                mTitle0 = "待发货(0)";
                mTitle1 = "待发货(1)";
                mTitle2 = "待发货(2)";
                mTitle3 = "待发货(3)";
                mPagerAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(int statusCode, String response)
            {

            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        inflater.inflate(R.menu.menu_order_service, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // Every menu item leads to the help action here, whatever its id, and the base class
        // result is returned.
        Intent intent = new Intent(OrderFragment.ACTION_HELP);
        startIntent(intent);
        return super.onOptionsItemSelected(item);
    }


    /**
     * FragmentPagerAdapter keeps each page fragment in the child manager once created, so getItem
     * is only called for a position that has no fragment there yet.
     */
    class OrderSellerPagerAdapter extends FragmentPagerAdapter
    {
        public OrderSellerPagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public Fragment getItem(int position)
        {
            Fragment fragment = null;
            // Positions 0 to 3 map to status codes 10, 20, 30 and 40; the null check reuses a page
            // already held in a field instead of making a second instance.
            switch (position)
            {
                case 0:
                    if(mPayed == null){
                        mPayed = OrderSellerListFragment.newInstance("10");
                    }
                    fragment = mPayed;
                    break;
                case 1:
                    if(mSending == null){
                        mSending = OrderSellerListFragment.newInstance("20");
                    }
                    fragment = mSending;
                    break;
                case 2:
                    if(mSendEnd == null){
                        mSendEnd = OrderSellerListFragment.newInstance("30");
                    }
                    fragment = mSendEnd;
                    break;
                case 3:
                    if(mConfirm == null){
                        mConfirm = OrderSellerListFragment.newInstance("40");
                    }
                    fragment = mConfirm;
                    break;
            }
            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            // A page the child manager restored (after rotation or a process restart) comes back
            // without getItem, so it is cached here too.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            if (position == 0) mPayed = (OrderSellerListFragment) fragment;
            if (position == 1) mSending = (OrderSellerListFragment) fragment;
            if (position == 2) mSendEnd = (OrderSellerListFragment) fragment;
            if (position == 3) mConfirm = (OrderSellerListFragment) fragment;
            return fragment;
        }

        @Override
        public int getCount()
        {
            // Must match the four cases in getItem, instantiateItem and getPageTitle; a higher
            // count would make getItem return null.
            return 4;
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            // Positions outside 0 to 3 fall through to the base class title.
            return position == 0 ? mTitle0
                    : position == 1 ? mTitle1
                    : position == 2 ? mTitle2
                            : position == 3 ? mTitle3 : super.getPageTitle(position);
        }
    }
}
