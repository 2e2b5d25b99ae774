/*
 * Shows the products for one tag, read from the fragment arguments, in a two-column grid inside a
 * NestedScrollView, and pages them in from the server. onCreate builds the adapter over the
 * Products list; onCreateView binds the views, attaches listeners and starts the first load.
 * getData replaces or appends Products; mIsLoadingMore blocks overlapping requests, and
 * mNoMoreItems stops paging once the server total is reached. The scroll listener requests the
 * next page near the bottom and toggles a back-to-top button, and tapping an item opens the
 * product detail screen by intent.
 */
package io.almezo.discovery.pagerfragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.umeng.analytics.MobclickAgent;

import io.almezo.api.AlmezoApiHandler;
import io.almezo.api.AlmezoVolleyClient;
import io.almezo.common.BaseFragment;
import io.almezo.common.ItemClickListener;
import io.almezo.discovery.DiscoveryNewFragment;
import io.almezo.discovery.DiscoverySaleAdapter;
import io.almezo.discovery.R;
import io.almezo.models.Product;
import io.almezo.models.ProductList;

import java.util.ArrayList;

/**
 * 商品列表片段
 * */
public class ProductFragment extends BaseFragment implements ItemClickListener, View.OnClickListener {


    public static final String TAG = "ProductFragment";

    /** 正在加载更多 */
    private boolean mIsLoadingMore = false;

    /** 没有更多项目 */
    private boolean mNoMoreItems = false;

    /** 布局管理器 */
    private LinearLayoutManager mLayoutManager;

    /** RecyclerView 适配器 */
    private DiscoverySaleAdapter mAdapter;

    /** 商品数据 */
    private ArrayList<Product> Products = new ArrayList<Product>();


    private RecyclerView mRecyclerView;

    //下方加载更多框体 textlabel
    private View mLoadMoreHintView;
    //下方加载更多框体 图片

    private ImageView mLoadMoreImg;
    /**
     * Progress indicator shown during a full refresh, that is, a load from offset 0;
     * mLoadMoreHintView plays the same role when appending.
     */
    private ImageView mAddLoadImg;
    private View mAddLoadLayout;
    /**
     * End-of-list marker, shown once Products holds at least the server's total.
     */
    private View mNoMoreImg;

    /** 当前标例 api id */
    private String CurrentApiId;


    /**
     * Scroll container around the list; its scroll events drive both paging and the back-to-top
     * button.
     */
    private NestedScrollView mScrollView;

    /**
     * Display height in pixels; the back-to-top button appears after scrolling four fifths of it.
     */
    private int mHeight;

    private View mToTopBtn;

    @Override
    public boolean isEmbedded() {
        return true;
    }

    /**
     * The tag id travels in the arguments Bundle so that onCreate can read it back, including when
     * the system recreates the fragment.
     */
    public static ProductFragment newInstance(String apiId) {

        ProductFragment fragment = new ProductFragment();

        Bundle args = new Bundle();
        args.putString("apiId", apiId);

        fragment.setArguments(args);

        return fragment;
    }

    /**
     * 创建片段
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //复位
        Products.clear();
        // Depends on the arguments set by newInstance; this id goes with every page request.
        CurrentApiId = getArguments().getString("apiId");
        // 实例化 RecyclerView 数据适配器
        mAdapter = new DiscoverySaleAdapter(getActivity(), Products);
    }

    /**
     * 创建试图
     * */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_discovery_product_list, container, false);


        //获取当前界面高度
        mHeight = getActivity().getWindowManager().getDefaultDisplay().getHeight();

        // Order matters: the listeners use views found by bindViews, and the first load shows
        // mAddLoadLayout, which must already be bound.
        bindViews(rootView);
        attachListeners();
        getData(true);

        return rootView;
    }

    /**
     * 绑定视图
     */
    private void bindViews(View mRootLayout) {

        mRecyclerView = (RecyclerView) mRootLayout.findViewById(R.id.product_list);

        mLoadMoreImg = (ImageView) mRootLayout.findViewById(R.id.loadmore_img);

        mLoadMoreHintView = mRootLayout.findViewById(R.id.loadmore_hint_layout);

        mAddLoadImg = (ImageView) mRootLayout.findViewById(R.id.add_load_img);
        mAddLoadLayout = mRootLayout.findViewById(R.id.add_img_layout);

        mNoMoreImg = mRootLayout.findViewById(R.id.img_no_more);

        mScrollView = (NestedScrollView) mRootLayout.findViewById(R.id.scroll_view);
        mToTopBtn = mRootLayout.findViewById(R.id.to_top_btn);


        Glide.with(getContext()).load(R.drawable.ic_load_more).into(mLoadMoreImg);
        Glide.with(getContext()).load(R.drawable.ic_load_more).into(mAddLoadImg);

        setupViews();

    }

    /**
     * Loads one page of products. A forceRefresh empties the list and requests from offset 0;
     * otherwise the request starts at the current list size, so the new page is appended.
     */
    public void getData(final boolean forceRefresh) {

        if (forceRefresh) {
            Products.clear();
            mAdapter.notifyDataSetChanged();
        }

        // 正在加载数据，避免频繁加载
        if (mIsLoadingMore) {
            return;
        }

        if (forceRefresh){
            mNoMoreItems = false;
        }

         // Set before the request goes out, so scroll events that arrive while it is in flight do
         // not start another one.
         mIsLoadingMore = true;

        // For example, with 20 products shown, the next request asks from offset 20.
        int offset = Products.size();

        if (forceRefresh) {
            offset = 0;
            mAddLoadLayout.setVisibility(View.VISIBLE);
        } else {
            mLoadMoreHintView.setVisibility(View.VISIBLE);
        }


        AlmezoVolleyClient
                .with(this)
                .getMarketProductWithTag(
                        CurrentApiId,   //标签ID
                        offset,
                        new AlmezoApiHandler<ProductList>() {

                            @Override
                            public void onSuccess(int statusCode, ProductList response) {

                                // Cleared first so that the next scroll near the bottom may
                                // request again.
                                mIsLoadingMore = false;

                                if (forceRefresh) {
                                    // Cleared again on success so that the refreshed page replaces
                                    // whatever the list holds instead of being appended to it.
                                    Products.clear();
                                    mAddLoadLayout.setVisibility(View.GONE);
                                } else {
                                    mNoMoreItems = false;
                                    mLoadMoreHintView.setVisibility(View.GONE);
                                }

                                if (response != null) {
                                    // A null or empty response adds nothing and leaves
                                    // mNoMoreItems false, so the next scroll near the bottom
                                    // requests again.
                                    if (response.items.size() != 0){
                                        Products.addAll( response.items );
                                        //设置标签，判断是否有更多商品
                                        if (Products.size() >= response.total){
                                            // For example, with a total of 25, a list of 20 keeps
                                            // paging. Once the next page brings it to 25, 25 >= 25
                                            // sets this flag and shows the end marker.
                                            mNoMoreItems = true;
                                            mNoMoreImg.setVisibility(View.VISIBLE);
                                        }else {
                                            mNoMoreItems = false;
                                            mNoMoreImg.setVisibility(View.GONE);
                                        }
                                    }else {
                                        if (forceRefresh) {
                                        }
                                    }
                                }

                                // Notified even when nothing was added, since a refresh has
                                // already cleared the list.
                                mAdapter.notifyDataSetChanged();

                            }

                            @Override
                            public void onFailure(int statusCode, String response) {
                                // On failure the list and mNoMoreItems stay as they were, so
                                // scrolling near the bottom retries from the same offset.
                                mIsLoadingMore = false;
                                mAddLoadLayout.setVisibility(View.GONE);
                                mLoadMoreHintView.setVisibility(View.GONE);
                            }
                        }
                );
    }

    /**
     * 配置视图控件
     */
    private void setupViews() {

        // 设定 RecyclerViw 大小固定
        mRecyclerView.setHasFixedSize(true);
        // The RecyclerView does not scroll on its own; the enclosing NestedScrollView scrolls it,
        // which is why paging listens to that view.
        mRecyclerView.setNestedScrollingEnabled(false);

        // 实例化两列的网格布局管理器
        mLayoutManager = new GridLayoutManager(getActivity(),2);

        // 将这个布局管理器赋予 mRecyclerView
        mRecyclerView.setLayoutManager(mLayoutManager);

        // 将适配器绑定
        mRecyclerView.setAdapter(mAdapter);

        // 优化动画效果
        RecyclerView.ItemAnimator animator = new DefaultItemAnimator();
        mRecyclerView.setItemAnimator(animator);
    }

    /**
     * 绑定监听器
     */
    private void attachListeners() {

        // 为数据适配器绑定点击监听事件
        mAdapter.setItemClickListener(this);

        // 为回到顶部按钮绑定事件
        mToTopBtn.setOnClickListener(this);

        mScrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {

                // The scroll view's last child is the content whose bottom edge is measured.
                View contentView = v.getChildAt(v.getChildCount() - 1);

                // Pixels of content still below the visible area. With a content bottom of 3000, a
                // view height of 1800 and scrollY 1100, 3000 - (1800 + 1100) = 100, which is under
                // 200 and loads the next page.
                int scrollDiff = (contentView.getBottom() - (v.getHeight() + v.getScrollY()));
                Log.e("ProductFragmentnb",(contentView.getBottom())+","+v.getHeight()+","+v.getScrollY()+","+scrollDiff);
                Log.e("ProductFragmentnb",mIsLoadingMore +","+mNoMoreItems);
                Log.e("ProductFragmentnb",scrollY+","+mHeight);
                //判断 滚动到底部 并且没有加载中 没有更多
                v.computeVerticalScrollRange();
                if (scrollDiff < 200
                        && !mIsLoadingMore
                        && !mNoMoreItems) {
                    getData(false);
                }

                //判断 是否到顶部，以便加入回到顶部按钮
                if ( scrollY >= (mHeight*4/5) ){
                    // On a 1920-pixel display the button shows from scrollY 1536 (1920 * 4 / 5)
                    // onward and hides above that.
                    mToTopBtn.setVisibility(View.VISIBLE);
                } else {
                    mToTopBtn.setVisibility(View.GONE);
                }

            }
        });
    }


    /**
     * 片段恢复
     */
    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * 处理点击事件
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == mToTopBtn.getId()) {
            Log.e(TAG,"mToTopBtn");
            // Jumps to the top at once. The parent, which must be a DiscoveryNewFragment for the
            // cast below, then expands its app bar.
            mScrollView.scrollTo(0, 0);
            mScrollView.smoothScrollTo(0,0);
            ((DiscoveryNewFragment) getParentFragment()).appBarExpand();
        }
    }

    /**
     * 当用户点击产品项目之后，系统需要跳转到新的路线
     *
     */
    @Override
    public void onItemClick(View view, int position) {

        //查看商品详情
        if (view.getId() == R.id.product_item) {
            // 获取商品数据传入详情界面
            Product p = Products.get(position);

            // Records an analytics event for the tap before building the detail intent, which
            // carries only the product's apiID.
            MobclickAgent.onEvent(getContext(),"flxdsg");
            // 绑索意图
            //新版 打开商品详情
            Intent intent = new Intent("io.almezo.discovery.product");

            // 传递数据
            intent.putExtra("ProductID", p.apiID);

            // 提交意图
            startIntent(intent);
        }
    }


}
