/*
 * Shows the current market's recommended products in a single-column list inside a
 * NestedScrollView, paging them in from the server, and lets the user open a product or add it to
 * the cart. getData fills the shared Products list, guarded by the mIsLoadingMore and mNoMoreItems
 * flags. The scroll listener asks for more near the bottom, and the adapter redraws from that same
 * list. Add-to-cart sends anonymous users to a login dialog. Otherwise it fetches the product's
 * first SKU, puts one unit in the Basket, and has the parent DiscoveryNewFragment animate the add
 * and refresh the cart tab.
 */
package io.almezo.discovery.pagerfragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.umeng.analytics.MobclickAgent;

import io.almezo.api.AlmezoApiHandler;
import io.almezo.api.AlmezoVolleyClient;
import io.almezo.common.AppState;
import io.almezo.common.BaseFragment;
import io.almezo.common.Basket;
import io.almezo.common.ItemClickListener;
import io.almezo.discovery.DiscoveryNewFragment;
import io.almezo.discovery.R;
import io.almezo.discovery.market.RecommendAdapter;
import io.almezo.models.Product;
import io.almezo.models.ProductList;
import io.almezo.models.ProductSku;

import java.util.ArrayList;

/**
 * Serves both as the adapter's ItemClickListener, for row and add-button taps, and as the
 * back-to-top button's click listener.
 */
public class RecommendFragment extends BaseFragment implements ItemClickListener, View.OnClickListener {


    public static final String TAG = "RecommendFragment";

    /** 正在加载更多 */
    private boolean mIsLoadingMore = false;

    /** 没有更多项目 */
    private boolean mNoMoreItems = false;

    /** 布局管理器 */
    private LinearLayoutManager mLayoutManager;

    /** RecyclerView 适配器 */
    private RecommendAdapter mAdapter;

    /** 推荐产品数据 */
    private ArrayList<Product> Products = new ArrayList<Product>();


    private RecyclerView mRecyclerView;

    //下方加载更多框体 textlabel
    private View mLoadMoreHintView;
    //下方加载更多框体 图片

    private ImageView mLoadMoreImg;
    private ImageView mAddLoadImg;
    /**
     * Doubles as the progress overlay for the first page load and for add-to-cart requests.
     */
    private View mAddLoadLayout;
    private View mNoMoreImg;

    private NestedScrollView mScrollView;

    /**
     * Display height in pixels; scrolling past four fifths of it reveals the back-to-top button.
     */
    private int mHeight;

    private View mToTopBtn;

    @Override
    public boolean isEmbedded() {
        return true;
    }

    /**
     * Takes no arguments; the market comes from AppState.MarketID when each request is made.
     */
    public static RecommendFragment newInstance() {

        RecommendFragment fragment = new RecommendFragment();

        return fragment;
    }

    /**
     * 创建片段
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // onCreate runs before onCreateView, so the adapter exists before setupViews attaches it
        // and before getData notifies it.
        super.onCreate(savedInstanceState);
        //复位
        Products.clear();
        // 实例化 RecyclerView 数据适配器
        mAdapter = new RecommendAdapter(getActivity(), this.Products);
    }

    /**
     * 创建试图
     * */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_discovery_product_list, container, false);


        //获取当前界面高度
        mHeight = getActivity().getWindowManager().getDefaultDisplay().getHeight();

        // Listeners need the views found by bindViews, and the first load needs mAddLoadLayout
        // bound, so these three calls keep this order.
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
     * Loads one page. forceRefresh empties the list and asks from offset 0; otherwise the request
     * starts at the list's current size and the result is appended.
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

        // Raised before the request so that scroll events during it cannot start a second one.
        mIsLoadingMore = true;

        // For example, after two pages of 10 the list holds 20, so the next request asks from
        // offset 20.
        int offset = Products.size();

        if (forceRefresh) {
            offset = 0;
            mAddLoadLayout.setVisibility(View.VISIBLE);
        } else {
            mLoadMoreHintView.setVisibility(View.VISIBLE);
        }


        // Requests by market id, with the fixed arguments "0" and 10 plus the running offset; the
        // list length alone decides where the next request starts.
        AlmezoVolleyClient
                .with(this)
                .getMarketProductByType(
                        AppState.MarketID,
                        "0",
                        10,
                        offset,
                        new AlmezoApiHandler<ProductList>() {

                            @Override
                            public void onSuccess(int statusCode, ProductList response) {

                                // Cleared first so a later scroll near the bottom can request
                                // again.
                                mIsLoadingMore = false;

                                if (forceRefresh) {
                                    // Emptied again so the refreshed result replaces the list
                                    // rather than being added to it.
                                    Products.clear();
                                    mAddLoadLayout.setVisibility(View.GONE);
                                } else {
                                    mNoMoreItems = false;
                                    mLoadMoreHintView.setVisibility(View.GONE);
                                }

                                if (response != null) {
                                    // A null or empty response adds nothing and leaves
                                    // mNoMoreItems false, so paging is tried again on the next
                                    // scroll.
                                    if (response.items.size() != 0) {
                                        Products.addAll(response.items);
                                        //设置标签，判断是否有更多商品
                                        if (Products.size() >= response.total) {
                                            // For example, with a total of 15, a list of 10 keeps
                                            // paging; the next page brings it to 15, and 15 >= 15
                                            // stops further requests and shows the end marker.
                                            mNoMoreItems = true;
                                            mNoMoreImg.setVisibility(View.VISIBLE);
                                        } else {
                                            mNoMoreItems = false;
                                            mNoMoreImg.setVisibility(View.GONE);
                                        }
                                    }else {
                                        if (forceRefresh) {
                                        }
                                    }
                                }

                                // Notified in every success case, since a refresh has already
                                // cleared the list.
                                mAdapter.notifyDataSetChanged();

                            }

                            @Override
                            public void onFailure(int statusCode, String response) {
                                // A failed request leaves the list and mNoMoreItems as they were,
                                // so the same offset is retried on the next scroll.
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
        // Nested scrolling is off, so the enclosing NestedScrollView moves the list and its
        // listener drives paging.
        mRecyclerView.setNestedScrollingEnabled(false);
        // 实例化垂直布局管理器，这里的 RecyclerView 为垂直滚动
        mLayoutManager = new LinearLayoutManager(getActivity());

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

                View contentView = v.getChildAt(v.getChildCount() - 1);

                // Pixels of content left below the viewport: a content bottom of 2500, a view
                // height of 1800 and scrollY 550 give 2500 - 2350 = 150, under 200, so the next
                // page loads.
                int scrollDiff = (contentView.getBottom() - (v.getHeight() + v.getScrollY()));

                //判断 滚动到底部 并且没有加载中 没有更多
                v.computeVerticalScrollRange();
                if (scrollDiff < 200
                        && !mIsLoadingMore
                        && !mNoMoreItems) {
                    getData(false);
                }

                //判断 是否到顶部，以便加入回到顶部按钮
                if ( scrollY >= (mHeight*4/5) ){
                    // With a 1920-pixel display the button appears from scrollY 1536 (1920 * 4 /
                    // 5) and hides above that.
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
            // Jumps straight to the top. The parent, which must be a DiscoveryNewFragment for the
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
    public void onItemClick(final View view, final int position) {

        //查看商品详情
        if (view.getId() == R.id.recommend_item) {

            // Logs the tap for analytics, then reads the product at the holder's position; a null
            // list entry ends the handler without opening anything.
            MobclickAgent.onEvent(getContext(),"jstj");
            final Product p = Products.get(position);
            if (p==null) {
                return;
            }
            // 绑索意图
            Intent intent = new Intent("io.almezo.discovery.product");

            // 传递数据
            intent.putExtra("ProductID", p.apiID);

            // 提交意图
            startIntent(intent);
        }

        //加入购物车
        if (view.getId() == R.id.action_add) {
            // Anonymous users get a login prompt instead of a cart request, and nothing is added
            // to the basket on this path.
            if (!AppState.IsLoggedIn){
                final AppCompatDialog dialog = new AppCompatDialog(getContext());
                dialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_productbuy_login);
                dialog.setCancelable(true);
                View cancel = dialog.findViewById(R.id.btn_cancel);
                View confirm = dialog.findViewById(R.id.login_btn);

                // One listener serves both dialog buttons, told apart by id; the login button
                // opens the login screen by intent action and then closes the dialog.
                View.OnClickListener clickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (v.getId() == R.id.btn_cancel)
                            dialog.dismiss();
                        if (v.getId() == R.id.login_btn){
                            Intent intent = new Intent("io.almezo.discovery.login");
                            startIntent(intent);
                            dialog.dismiss();
                        }
                    }
                };
                cancel.setOnClickListener(clickListener);
                confirm.setOnClickListener(clickListener);

                dialog.show();

            } else {

                // Final so that the SKU callback can attach its result to this same product
                // object.
                final Product p = Products.get(position);

                // The progress layout is hidden again when a non-null SKU arrives or the request
                // fails.
                mAddLoadLayout.setVisibility(View.VISIBLE);
                //加入购物车
                String id = p.apiID;
                // Fetches the product's first SKU by apiID; the basket is only touched if that
                // call returns one.
                AlmezoVolleyClient.with(getContext()).getFirstSkuByProductID(id,new AlmezoApiHandler<ProductSku>() {
                    @Override
                    public void onSuccess(int statusCode, ProductSku response) {
                        if (response != null) {

                            mAddLoadLayout.setVisibility(View.GONE);
                            // 添加商品到购物车
                            p.sku = response;
                            // The SKU is set before Basket.add so the basket entry carries it, and
                            // one unit is added per tap. The parent fragment then animates the add
                            // from the tapped view and refreshes the bottom tab bar's cart.
                            Basket.add(p, 1 );
                            ((DiscoveryNewFragment) getParentFragment()).addCart(view,p);
                            //更新底部tabbar购物车
                            ((DiscoveryNewFragment) getParentFragment()).updateTabbar();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String response) {
                        // A failed lookup only hides the progress overlay; the basket is left
                        // unchanged.
                        mAddLoadLayout.setVisibility(View.GONE);
                    }
                });
            }
        }
    }


}
