/*
 * Hosts three MyRedPacketListFragment tabs in a ViewPager linked to a TabLayout. The tabs are
 * created lazily with state codes "10", "20" and "30", and their titles carry counts from
 * getRedPacketCount. Each resume fetches the counts again and forces a reload of every list
 * created so far. The options menu sends an intent carrying a url and a title.
 */
package io.almezo.personal.redpacket;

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
import io.almezo.models.RedPacketCount;
import io.almezo.personal.R;

public class MyRedPacketPagerFragment extends BaseFragment implements View.OnClickListener {
    public static final String TAG=MyRedPacketPagerFragment.class.getSimpleName();
    private ViewPager mViewPager;
    private TabLayout mSlidingTabLayout;
    private OrderSellerPagerAdapter mPagerAdapter;
    /**
     * Set by the pager adapter's getItem the first time each page is requested, and null until
     * then, so onResume skips lists that do not exist yet.
     */
    private MyRedPacketListFragment mUnused;
    private MyRedPacketListFragment mUsed;
    private MyRedPacketListFragment mLose;


    /**
     * getPageTitle reads these titles; getTabCounts replaces them with versions that have the
     * count in brackets.
     */
    private String mTitle0="未使用";
    private String mTitle1="已使用";
    private String mTitle2="已过期";


    @Override
    public String getTitle() {
        return "我的红包";
    }

    public static MyRedPacketPagerFragment newInstance() {
        MyRedPacketPagerFragment fragment = new MyRedPacketPagerFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean shouldShowTabBar() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_my_red_packet_pager, container, false);
        // Without this call the fragment's onCreateOptionsMenu would not be invoked.
        setHasOptionsMenu(true);
        bindViews(rootView);
        return rootView;
    }

    private void bindViews(final View rootView) {
        mViewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
        mSlidingTabLayout= (TabLayout) rootView.findViewById(R.id.sliding_tabs);
        // MODE_FIXED lays out all three tabs at once instead of in a scrolling strip.
        mSlidingTabLayout.setTabMode(TabLayout.MODE_FIXED);
        setupViews();
    }

    private void setupViews() {
        // The child fragment manager is used because the list pages are nested inside this
        // fragment.
        mPagerAdapter=new OrderSellerPagerAdapter(getChildFragmentManager());
        mViewPager.setAdapter(mPagerAdapter);
        int color = Color.parseColor("#e33030");
        int colorNormal = Color.parseColor("#AAAAAA");
        mSlidingTabLayout.setSelectedTabIndicatorColor(color);
        mSlidingTabLayout.setTabTextColors(colorNormal,color);
        mSlidingTabLayout.setupWithViewPager(mViewPager);
        mSlidingTabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Selecting a tab moves the pager to the page with the same index.
                switch (tab.getPosition()){
                    case 0:
                        mViewPager.setCurrentItem(tab.getPosition());
                        if(mUnused==null){

                        }
                        break;
                    case 1:
                        mViewPager.setCurrentItem(tab.getPosition());
                        if(mUsed==null){

                        }
                        break;
                    case 2:
                        mViewPager.setCurrentItem(tab.getPosition());
                        if(mLose==null){

                        }
                        break;
                    case 3:
                        mViewPager.setCurrentItem(tab.getPosition());
                        break;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The counts are fetched on every resume, so titles follow changes made on other screens.
        getTabCounts();
        // 让各列表重新加载数据
        if(mLose!=null){
            mLose.getData(true);
        }
        if(mUsed!=null){
            mUsed.getData(true);
        }
        if(mUnused!=null){
            mUnused.getData(true);
        }
    }

    @Override
    public void onClick(View v) {

    }

    private void getTabCounts(){
        AlmezoVolleyClient.with(getContext())
                .getRedPacketCount(new AlmezoApiHandler<RedPacketCount>() {
                    @Override
                    public void onSuccess(int statusCode, RedPacketCount response) {
                        // With noUse of 3, the first title becomes the unused label followed by
                        // "(3)". notifyDataSetChanged makes the linked TabLayout read getPageTitle
                        // again.
                        mTitle0="未使用("+response.noUse+")";
                        mTitle1="已使用("+response.hasUse+")";
                        mTitle2="已过期("+response.expired+")";
                        mPagerAdapter.notifyDataSetChanged();
                    }

                    // On failure the titles keep their previous text.
                    @Override
                    public void onFailure(int statusCode, String response) {

                    }
                });
    }

    /**
     * FragmentPagerAdapter calls getItem only when no fragment is held for a position, and the
     * result is cached in the outer fields so that onResume can reach each list.
     */
    class OrderSellerPagerAdapter extends FragmentPagerAdapter {

        public OrderSellerPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment=null;
            // Position 0 maps to "10", 1 to "20" and 2 to "30", the same codes
            // MyRedPacketViewHolder.bind checks; any other position returns null.
            switch (position){
                case 0:
                    if(mUnused==null){
                        mUnused=MyRedPacketListFragment.newInstance("10");
                    }
                    fragment=mUnused;
                    break;
                case 1:
                    if(mUsed==null){
                        mUsed=MyRedPacketListFragment.newInstance("20");
                    }
                    fragment=mUsed;
                    break;
                case 2:
                    if(mLose==null){
                        mLose=MyRedPacketListFragment.newInstance("30");
                    }
                    fragment=mLose;
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Positions past 2 fall back to the superclass title.
            return position == 0
                    ? mTitle0
                    : position == 1
                    ? mTitle1
                    : position == 2 ? mTitle2 : super.getPageTitle(position);
        }
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_red_packet_rule, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The selected item's id is not checked, so any menu item sends this same intent with its
        // "url" and "title" extras.
        Intent intent=new Intent("io.almezo.personal.rule");
        intent.putExtra("url","https://www.shop.example/school/redbag.html");
        intent.putExtra("title","使用说明");
        startIntent(intent);
        return super.onOptionsItemSelected(item);
    }
}
