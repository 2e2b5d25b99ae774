/*
 * Shows one channel's products in a two-column grid, fetched page by page through
 * AlmezoVolleyClient and ordered by the sort code held in MySort. onCreate builds the list and an
 * adapter that shares it, and onCreateView finds the views, wires the listeners in setView and
 * asks for the first page. DoRefesh replaces the list with page one of the current sort, while the
 * scroll listener calls LoadMoreFromApi to append pages at offset mList.size(). Clicks on the sort
 * bar go through onClick to SortSelect or PriceSortCilck, which restyle the bar and refresh;
 * isLoading holds off further sort changes until that refresh is answered.
 */
package io.almezo.discovery;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import io.almezo.api.AlmezoApiHandler;
import io.almezo.api.AlmezoVolleyClient;
import io.almezo.common.BaseFragment;
import io.almezo.common.ItemClickListener;
import io.almezo.models.Product;
import io.almezo.models.ProductList;

import java.util.ArrayList;

/**
 * 页面：点击频道进入频道详情页
 */
public class ChannelMoreFragment extends BaseFragment implements ItemClickListener, View.OnClickListener {
    public static final String TAG = "ShoppeMoreFragment";

    private RecyclerView mRecyclerView;
    /**
     * Shared by reference with mAdapter: DoRefesh clears and refills it, LoadMoreFromApi appends
     * to it, and each change is followed by notifyDataSetChanged, so adapter positions are valid
     * indexes here.
     */
    private ArrayList<Product> mList;
    private View mSortTime;
        private View mSortSale;
    private View mSortPriceDefault;
    private View mSortPriceTop;
    private View mSortPriceBottom;
    /**
     * Blocks sort changes while a refresh is pending. It is set in SortSelect and PriceSortCilck
     * and cleared when DoRefesh is answered.
     */
    private boolean isLoading;//加载标志
    private View mLoadMoreHintView;
    private View mAddLoadLayout;
    private ImageView mLoadMoreImg;
    private ImageView mAddLoadImg;
    private GridLayoutManager mLayoutManager;
    private DiscoverySaleAdapter mAdapter;
    private String mName;

    /**
     * Raised by the scroll listener before a page request so only one page load runs at a time;
     * LoadMoreFromApi lowers it when the request fails, comes back stale or brings items.
     */
    private boolean mIsLoadingMore = false;
    private boolean mNoMoreItems = false;
    /**
     * Sort code sent with every request: 0 after the time view, 1 after the sale view, 2 after the
     * gray or bottom price view, 3 after the top price view.
     */
    private int MySort = 0;
    private String mChannelID;//频道ID

    public static ChannelMoreFragment newInstance(String title, String channelID) {
        ChannelMoreFragment fragment = new ChannelMoreFragment();
        Bundle args = new Bundle();
        args.putString("Title", title);
        args.putString("ChannelID", channelID);
        fragment.setArguments(args);
        return fragment;
    }

    public String getTitle() {
       return mName != null ? mName : "全部";
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mName = getArguments().getString("Title");
        mChannelID = getArguments().getString("ChannelID");
        mList = new ArrayList<>();
        mAdapter = new DiscoverySaleAdapter(getContext(), mList);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.v(TAG, "onCreateView");
        setHasOptionsMenu(true);

        View rootView = inflater.inflate(R.layout.fragment_product_more, container, false);
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.market_more_product_list);
        mSortTime = rootView.findViewById(R.id.sort_time);
        mSortSale = rootView.findViewById(R.id.sort_sale);
        mSortPriceDefault = rootView.findViewById(R.id.sort_price_gray);
        mSortPriceTop = rootView.findViewById(R.id.sort_price_top);
        mSortPriceBottom =rootView.findViewById(R.id.sort_price_bottom);
        mLoadMoreImg =(ImageView)rootView.findViewById(R.id.loadmore_img);
        mLoadMoreHintView  = rootView.findViewById(R.id.loadmore_hint_layout);
        mAddLoadImg =(ImageView)rootView.findViewById(R.id.add_load_img);
        mAddLoadLayout  = rootView.findViewById(R.id.add_img_layout);

        Glide.with(getContext()).load(R.drawable.ic_load_more).into(mLoadMoreImg);
        Glide.with(getContext()).load(R.drawable.ic_load_more).into(mAddLoadImg);

        setView();

        // The first request uses MySort as it stands, which is 0 on a new fragment, and does not
        // set isLoading, so the SortSelect call below is not blocked.
        DoRefesh();


        // Selects the time view; if it was not already selected, this sets isLoading and calls
        // DoRefesh again with the same sort, so a fresh view issues two first-page requests.
        SortSelect(1);

        return rootView;
    }

    private void setView() {
        mRecyclerView.setHasFixedSize(true);

        // 设置滚动到底部的监听
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // With nothing laid out, -1 is returned, and -1 >= 0 - 2 still passes the test
                // below, so an empty grid asks for a page at offset 0.
                int lastVisibleItem = mLayoutManager.findLastVisibleItemPosition();
                int totalItemCount = mLayoutManager.getItemCount();
                Log.v(TAG, "Scroll " + lastVisibleItem + "/" + totalItemCount);

                // 当剩余2个item时加载下一页
                if (lastVisibleItem >= totalItemCount - 2 && !mIsLoadingMore && !mNoMoreItems) {
                    // Example: with 20 items, reaching index 18 gives 18 >= 18 and starts a load;
                    // the flag is raised before the call, so further scroll events do nothing
                    // until the request ends.
                    mIsLoadingMore = true;
                    LoadMoreFromApi();
                }

                super.onScrolled(recyclerView, dx, dy);
            }
        });

        mLayoutManager = new GridLayoutManager(getActivity(), 2);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.setItemClickListener(this);

        mSortTime.setOnClickListener(this);
        mSortSale.setOnClickListener(this);
        mSortPriceDefault.setOnClickListener(this);
        mSortPriceTop.setOnClickListener(this);
        mSortPriceBottom.setOnClickListener(this);
    }


    /**
     * Fetches page one (offset 0) for MySort. A non-empty reply replaces the whole list, while an
     * empty reply leaves the previous items on screen. Either answer clears isLoading and hides
     * the refresh indicator, which is what lets the next sort change through.
     */
    private void DoRefesh(){
        Log.e("DoRefesh: ",""+MySort);
        mNoMoreItems=false;
        mAddLoadLayout.setVisibility(View.VISIBLE);

        // 从Vley获取商品列表
        AlmezoVolleyClient.with(this).getShoppeProductMoreByChannelID(mChannelID,MySort,0, new AlmezoApiHandler<ProductList>() {
            @Override
            public void onSuccess(int statusCode, ProductList response) {
                if (response.items.size() > 0) {
                    mList.clear();
                    mList.addAll(response.items);
                    mAdapter.notifyDataSetChanged();
                }

                isLoading = false;
                mAddLoadLayout.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(int statusCode, String response) {
                isLoading = false;
                mAddLoadLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Asks for the page after the items already held, using mList.size() as the offset, and
     * appends it. sort records MySort at request time so the reply can be checked against the sort
     * in effect when it arrives.
     */
    private void LoadMoreFromApi() {

        mLoadMoreHintView.setVisibility(View.VISIBLE);
        final int sort = MySort;
        // 从Vley加载更多商品
        AlmezoVolleyClient.with(this).getShoppeProductMoreByChannelID(mChannelID,MySort,mList.size(), new AlmezoApiHandler<ProductList>() {
            @Override
            public void onSuccess(int statusCode, ProductList response) {
                mLoadMoreHintView.setVisibility(View.GONE);
                // A page asked under an earlier sort belongs to no list shown now: it is dropped.
                if (sort != MySort) {
                    mIsLoadingMore = false;
                    return;
                }
                // An empty page leaves mIsLoadingMore set, so it stops further scroll loads.
                if (response.items.size() > 0) {
                    mIsLoadingMore = false;
                    mNoMoreItems = false;
                    // mList.size() is read before addAll, so it is the count before this page.
                    // Example: 20 held, count 20, total 35 gives 40 >= 35 and paging stops; with a
                    // total of 60 it goes on.
                    if (mList.size() + response.count >= response.total) {
                        mNoMoreItems = true;
                    }
                    mList.addAll(response.items);
                    mAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(int statusCode, String response) {
                mLoadMoreHintView.setVisibility(View.GONE);
                mIsLoadingMore = false;
            }
        });
    }

    @Override
    public void onItemClick(View view, int position) {
        Product p = mList.get(position);
        onProductClick(p);
    }

    private void onProductClick(Product p) {
        // Opens the product screen through an intent action, passing the product's apiID under
        // "ProductID".
        Intent intent = new Intent("io.almezo.discovery.product");
        intent.putExtra("ProductID", p.apiID);
        startIntent(intent);
    }
//------------以下是排序选项-------------------------




    @Override
    public void onClick(View v) {
        // A click on the view of the sort already in effect does nothing. Otherwise MySort changes
        // only when no refresh is pending; while one is, MySort keeps its value and the sort
        // method shows a wait toast instead.
        if(v == mSortTime){
            if(MySort == 0 ){
                return;
            }else{
                if (!isLoading) { MySort=0; }
                SortSelect(1);
            }
        }
        if(v == mSortSale){
            if(MySort == 1 ){
                return;
            }else{
                if (!isLoading) { MySort=1; }
                SortSelect(2);
            }
        }
        // Gray and bottom both select code 2, and PriceSortCilck(0) then shows the top view, so
        // clicking the visible price view flips the code: gray → 2 (top shown) → 3 (bottom shown)
        // → 2.
        if(v == mSortPriceDefault || v ==mSortPriceBottom){
            if(MySort == 2 ){
                return;
            }else{
                if (!isLoading) { MySort=2; }
                PriceSortCilck(0);
            }
        }
        if(v == mSortPriceTop){
            if( MySort == 3 ){
                return;
            }else{
                if (!isLoading) { MySort=3; }
                PriceSortCilck(1);
            }
        }

    }
    /**
     * Switches to a non-price sort. It resets the price toggle to its gray view and selects the
     * time view for num 1 or the sale view for num 2. If that view is already selected it returns
     * before refreshing; otherwise it sets isLoading and refreshes with the MySort the caller set.
     */
    private void SortSelect(int num){
        if(isLoading){
            Toast.makeText(getContext(),"正在请求数据，请稍后...",Toast.LENGTH_SHORT).show();
        }else{
            mSortPriceDefault.setVisibility(View.VISIBLE);
            mSortPriceTop.setVisibility(View.GONE);
            mSortPriceBottom. setVisibility(View.GONE);

            if (num ==1){
                if(mSortTime.isSelected()){
                    return;
                }else{
                    mSortTime.setSelected(true);
                    mSortSale.setSelected(false);
                }
            }

            if (num==2){
                if(mSortSale.isSelected()){
                    return;
                }else{
                    mSortSale.setSelected(true);
                    mSortTime.setSelected(false);
                }
            }

            isLoading=true;
            DoRefesh();
        }
    }

    /**
     * Clears both other selections and hides the gray view, then shows top for num 0 or bottom for
     * num 1. When the wanted view already shows, it returns early and no request is made;
     * otherwise it sets isLoading and calls DoRefesh.
     */
    private void PriceSortCilck(int num){
        if(isLoading){
            Toast.makeText(getContext(),"正在请求数据，请稍后...",Toast.LENGTH_SHORT).show();
        }else{

            mSortSale.setSelected(false);
            mSortTime.setSelected(false);
            mSortPriceDefault.setVisibility(View.GONE);

            if (num==0){
                if(mSortPriceTop.getVisibility()== View.VISIBLE){
                    return;
                }else{
                    mSortPriceTop.setVisibility(View.VISIBLE);
                    mSortPriceBottom. setVisibility(View.GONE);
                }
            }

            if (num==1){
                if(mSortPriceBottom.getVisibility() == mSortPriceBottom.VISIBLE){
                    return;
                }else{
                    mSortPriceBottom.setVisibility(View.VISIBLE);
                    mSortPriceTop.setVisibility(View.GONE);
                }
            }
            isLoading=true;
            DoRefesh();
        }
    }

}
