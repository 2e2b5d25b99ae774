/*
 * Shows a market's categories in a left list and the products of the chosen category in a right
 * list, with sort tabs, paging on scroll and add-to-basket. onCreate builds the two lists and
 * adapters once, and onCreateView wires views, starts the first product load through SortSelect(1)
 * and fetches the categories. Every product load goes through getData, which picks the
 * recommended-products request when mCategoryID is empty and the per-category request otherwise.
 * The flags isLoading, mIsLoadingMore and mNoMoreItems are shared between the sort handlers, the
 * scroll listener and the request callbacks. Together they keep requests from overlapping and stop
 * paging at the end.
 */
package io.almezo.product.market;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.makeramen.roundedimageview.RoundedImageView;

import io.almezo.api.AlmezoApiHandler;
import io.almezo.api.AlmezoVolleyClient;
import io.almezo.common.AppState;
import io.almezo.common.BaseFragment;
import io.almezo.common.Basket;
import android.support.v7.widget.DividerItemDecoration;
import io.almezo.common.ItemClickListener;
import io.almezo.models.Category;
import io.almezo.models.CategoryList;
import io.almezo.models.Product;
import io.almezo.models.ProductList;
import io.almezo.models.ProductSku;
import io.almezo.search.R;

import java.util.ArrayList;

/**
 * Fragment that is its own click listener for the header and sort views, and the item click
 * listener for the product adapter.
 */
public class CategoryFragment extends BaseFragment implements View.OnClickListener,ItemClickListener {
    private View mSearchField;
    private View mMessageButton;
    private NestedScrollView mScrollView;
    private RecyclerView mRecyclerView;
    private ListView mCategoryList;
    private LinearLayoutManager mLayoutManager;
    /**
     * Index 0 is always the fixed entry added in onCreate; server categories follow it from index
     * 1.
     */
    private ArrayList<Category> mCategorys;
    /**
     * Backs the product adapter directly, so it is cleared and refilled in place rather than
     * replaced.
     */
    private ArrayList<Product> mProducts;
    private CategoryListAdapter mCategoryAdapter;
    private CatrgoryProductsAdapter mCategoryProductAdapter;
    private View mSortTime;
    private View mSortSale;
    private View mSortPriceDefault;
    private View mSortPriceTop;
    private View mSortPriceBottom;
    private View mLoadMoreHintView;
    private View mAddLoadLayout;
    /**
     * Sort code sent with every product request: 0 time, 1 sales, 2 and 3 are the two price orders
     * set in onClick.
     */
    private int MySort = 0;
    private ImageView mLoadMoreImg;
    private ImageView mAddLoadImg;
    /**
     * True while a next-page request is in flight, so the scroll listener does not fire a second
     * one.
     */
    private boolean mIsLoadingMore;
    /**
     * True while a first-page load started by SortSelect is pending; sort clicks are refused while
     * it is set.
     */
    private boolean isLoading;
    /**
     * Set once a page brings the list up to the server's total, which stops further paging until
     * the next first-page load.
     */
    private boolean mNoMoreItems = false;
    private View mTab2;
    private RelativeLayout mRl;
    private PathMeasure mPathMeasure;
    /**
     * An empty id means the fixed first entry is selected and the recommended-products request is
     * used.
     */
    private String mCategoryID = "";
    /**
     * Reused buffer that PathMeasure.getPosTan fills with the x and y of each animation frame.
     */
    private float [] mCurrentPosition = new float[2];
    private View mNoProductHint;

    /**
     * Creates the fragment with an empty argument bundle, as no arguments are read.
     */
    public static CategoryFragment newInstance() {
        CategoryFragment fragment = new CategoryFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public boolean shouldShowToolbar() { return false;  }

    @Override
    public boolean shouldShowTabBar() { return true; }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The lists and adapters are built here rather than in onCreateView, so they keep their
        // data when the view is recreated.
        super.onCreate(savedInstanceState);
        mProducts = new ArrayList<>();
        mCategorys = new ArrayList<>();

        // Adds the fixed first category, which has no apiId, before any server data arrives; the
        // item click handler treats position 0 as this entry.
        Category category = new Category();
        category.name= "阡陌推荐";
        mCategorys.add(category);

        mCategoryAdapter = new CategoryListAdapter(getContext(), mCategorys);
        mCategoryProductAdapter = new CatrgoryProductsAdapter(getContext(), mProducts);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_category, container, false);
        initView(rootView);
        initListener();
        // Selects the time tab and starts the first product load; mCategoryID is still empty here,
        // so recommended products are fetched.
        SortSelect(1);
        getCategoryList();
        return rootView;
    }

    private void initView(View rootView){
        mSearchField = rootView.findViewById(R.id.search_field);
        mMessageButton = rootView.findViewById(R.id.message_btn);
        mLoadMoreHintView = rootView.findViewById(R.id.loadmore_hint_layout);
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.product_list);
        mScrollView = (NestedScrollView) rootView.findViewById(R.id.scroll_view);
        mSortTime = rootView.findViewById(R.id.sort_time);
        mSortSale = rootView.findViewById(R.id.sort_sale);
        mSortPriceDefault = rootView.findViewById(R.id.sort_price_gray);
        mSortPriceTop = rootView.findViewById(R.id.sort_price_top);
        mSortPriceBottom = rootView.findViewById(R.id.sort_price_bottom);
        mCategoryList = (ListView) rootView.findViewById(R.id.category_list);

        mLoadMoreImg = (ImageView) rootView.findViewById(R.id.loadmore_img);
        mAddLoadImg = (ImageView)rootView.findViewById(R.id.add_load_img);
        mTab2 = rootView.findViewById(R.id.tab_2);

        mRl = (RelativeLayout) rootView.findViewById(R.id.rl);
        mNoProductHint = rootView.findViewById(R.id.no_product_hint);
        mAddLoadLayout = rootView.findViewById(R.id.add_img_layout);
        // The product list sits inside the NestedScrollView and does not scroll itself, so paging
        // is driven by the outer scroll listener.
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setNestedScrollingEnabled(false);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);

        mRecyclerView.setAdapter(mCategoryProductAdapter);

        mCategoryList.setVerticalScrollBarEnabled(false);
        mCategoryList.setAdapter(mCategoryAdapter);

        // Turns off the over-scroll glow on both scrolling views.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            mRecyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
            mScrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        }
        //加载中动画图片
        Glide.with(getContext()).load(R.drawable.ic_load_more).into(mLoadMoreImg);
        Glide.with(getContext()).load(R.drawable.ic_load_more).into(mAddLoadImg);
    }

    private void initListener(){
        mMessageButton.setOnClickListener(this);
        mSearchField.setOnClickListener(this);
        mSortTime.setOnClickListener(this);
        mSortSale.setOnClickListener(this);
        mSortPriceDefault.setOnClickListener(this);
        mSortPriceTop.setOnClickListener(this);
        mSortPriceBottom.setOnClickListener(this);

        mCategoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping the already selected category does nothing, so no duplicate request is
                // made.
                if (mCategoryAdapter.SelectedItem != position) {
                    if (position == 0){
                        mCategoryID = "";
                    }else {
                        Category category = mCategorys.get(position);
                        mCategoryID = category.apiId;
                    }
                    mCategoryAdapter.SelectedItem = position;
                    mCategoryAdapter.notifyDataSetChanged();
                    getData();
                    // The tapped row is centred after the load starts; see changeTextLocation.
                    changeTextLocation(view);
                }
            }
        });

        mScrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                //-------------------------取得内容view--------------------------------//
                View contentView = v.getChildAt(v.getChildCount() - 1);
                //-------------------------可见区域底部距离内容view底部的距离--------------------------------//
                int diff = (contentView.getBottom()-(v.getHeight()+v.getScrollY()));

                v.computeVerticalScrollRange();
                //-------------------------接近底部时加载更多--------------------------------//
                if(diff < 220 && !mIsLoadingMore && !mNoMoreItems){
                    // Set before the request, so the next scroll events skip this branch until a
                    // callback clears it.
                    mIsLoadingMore = true;
                    LoadMoreFromApi();
                }
            }
        });
        // Routes product row and add-button clicks to onItemClick.
        mCategoryProductAdapter.SetItemClickListener(this);
    }

    /**
     * Scrolls the category list by the distance between the row's centre and the list's centre.
     * For example, a row with top 600 and height 100 in an 800 px list gives 600 - 400 + 50 = 250
     * px down, over 1000 ms.
     */
    private void changeTextLocation(View view){
        // 将点选的分类滚动到列表中间
        int contentHeight = view.getTop() - getScrollViewMiddle() + getViewheight(view)/2;
        mCategoryList.smoothScrollBy(contentHeight,1000);
    }
    private int scrollViewHeight;
    /**
     * Cached half of the list height; while the height still reads 0, it is measured again on the
     * next call.
     */
    private int getScrollViewMiddle(){
        if(scrollViewMiddle == 0){
            scrollViewMiddle = getScrollViewheight()/2;
        }
        return scrollViewMiddle;
    }
    private int scrollViewMiddle;

    /**
     * scrollViewHeight caches the category list's height in pixels.
     */
    private int getScrollViewheight(){
        if(scrollViewHeight == 0){
            scrollViewHeight = mCategoryList.getBottom() - mCategoryList.getTop();
        }
        return scrollViewHeight;
    }

    /**
     * Height of a laid-out view in pixels; 0 before layout.
     */
    private int getViewheight(View view){
        return view.getBottom() - view.getTop();
    }

    /**
     * Loads the first page of market products by type, replacing the current list; the fourth
     * argument is the offset, which is 0 here and mProducts.size() in LoadMoreFromApi.
     */
    private void getProductByType(String isRecommend){
        mNoMoreItems = false;
        mAddLoadLayout.setVisibility(View.VISIBLE);
        AlmezoVolleyClient.with(this).getMarketProductByType(AppState.MarketID, isRecommend, 10, 0,
                MySort,new AlmezoApiHandler<ProductList>() {
                    @Override
                    public void onSuccess(int statusCode, ProductList response) {
                        // A successful response replaces the list, shows the empty hint when no
                        // items arrive, and resets both paging flags so scrolling can page again.
                        mAddLoadLayout.setVisibility(View.GONE);
                        mProducts.clear();
                        isLoading = false;
                        if (response.items.size()>0){
                            mProducts.addAll(response.items);
                            mNoProductHint.setVisibility(View.GONE);
                        }else{
                            mNoProductHint.setVisibility(View.VISIBLE);
                        }
                        mCategoryProductAdapter.notifyDataSetChanged();
                        mIsLoadingMore = false;
                        mNoMoreItems = false;
                    }

                    @Override
                    public void onFailure(int statusCode, String response) {
                        // On failure the old products stay in the list, but the empty hint is
                        // shown.
                        mAddLoadLayout.setVisibility(View.GONE);
                        isLoading = false;
                        mNoProductHint.setVisibility(View.VISIBLE);
                    }
                });
    }
    /**
     * Fetches the market's categories and appends them after the fixed first entry.
     */
    private void getCategoryList(){
        AlmezoVolleyClient.with(this).getCategories(AppState.MarketID, 0, 999,
                new AlmezoApiHandler<CategoryList>() {
                    @Override
                    public void onSuccess(int statusCode, CategoryList response) {
                        if (response != null) {
                            // Selection is reset to the fixed entry, because the rows after it are
                            // replaced.
                            mCategoryAdapter.SelectedItem = 0;
                            // Removes indices 1 to the end, keeping the fixed entry; on a list of
                            // size 1 this clears nothing. Repeated loads therefore do not
                            // duplicate categories.
                            mCategorys.subList(1, mCategorys.size()).clear();
                            mCategorys.addAll(response.items);
                            mCategoryAdapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String response) {
                    }
                });
    }
    /**
     * The single entry point for first-page loads, used by category taps and sort changes; the
     * category id picks the request.
     */
    private void getData(){
        if (mCategoryID.equals("")){
            getProductByType("0");
        }else{
            DoRefesh();
        }
    }

    /**
     * Loads the first page for mCategoryID with the current sort at offset 0, replacing the list
     * the same way getProductByType does.
     */
    private void DoRefesh() {
        Log.e("DoRefesh: ", "" + MySort);
        mAddLoadLayout.setVisibility(View.VISIBLE);
        mNoMoreItems = false;
        AlmezoVolleyClient.with(this).getMarketProductWithCategory(AppState.MarketID, mCategoryID,
                MySort, 0, new AlmezoApiHandler<ProductList>() {
                    @Override
                    public void onSuccess(int statusCode, ProductList response) {
                        mAddLoadLayout.setVisibility(View.GONE);
                        isLoading = false;
                        mProducts.clear();
                        if (response.items.size() > 0) {
                            mProducts.addAll(response.items);
                            mNoProductHint.setVisibility(View.GONE);
                        }else{
                            mNoProductHint.setVisibility(View.VISIBLE);
                        }

                        mIsLoadingMore = false;
                        mNoMoreItems = false;
                        mCategoryProductAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onFailure(int statusCode, String response) {
                        // On failure the previous products and hint are left as they were.
                        mAddLoadLayout.setVisibility(View.GONE);
                        isLoading = false;
                    }
                });
    }

    /**
     * Handles the price tabs: num 0 shows the top arrow view and num 1 the bottom one, and each
     * hides the other and the neutral price view. A second tap on the arrow already shown returns
     * without loading.
     */
    private void PriceSortCilck(int num){
        if (isLoading){
            Toast.makeText(getContext(),"正在请求数据，请稍后...",Toast.LENGTH_SHORT).show();
        }else {
            mSortSale.setSelected(false);
            mSortTime.setSelected(false);
            mSortPriceDefault.setVisibility(View.GONE);
            if (num == 0) {
                if (mSortPriceTop.getVisibility() == View.VISIBLE) {
                    return;
                }
                mSortPriceTop.setVisibility(View.VISIBLE);
                mSortPriceBottom.setVisibility(View.GONE);
            }
            if (num == 1) {
                if (mSortPriceBottom.getVisibility() == View.VISIBLE) {
                    return;
                }
                mSortPriceBottom.setVisibility(View.VISIBLE);
                mSortPriceTop.setVisibility(View.GONE);
            }
            getData();
        }
    }

    /**
     * Handles the time (num 1) and sales (num 2) tabs: it resets the price views to the neutral
     * one, marks the chosen tab, and returns early if that tab was already selected.
     */
    private void SortSelect(int num) {
        if (isLoading) {
            Toast.makeText(getContext(), "正在请求数据，请稍后...", Toast.LENGTH_SHORT).show();
        } else {
            mSortPriceDefault.setVisibility(View.VISIBLE);
            mSortPriceTop.setVisibility(View.GONE);
            mSortPriceBottom.setVisibility(View.GONE);
            if (num == 1) {
                if (mSortTime.isSelected()) {
                    return;
                }
                mSortTime.setSelected(true);
                mSortSale.setSelected(false);
            }
            if (num == 2) {
                if (mSortSale.isSelected()) {
                    return;
                }
                mSortSale.setSelected(true);
                mSortTime.setSelected(false);
            }
            // Set before the request and cleared in the first-page callbacks. While it is set,
            // any sort tap only shows the wait toast.
            isLoading = true;
            getData();
        }
    }

    /**
     * Requests the next page at offset mProducts.size() from the same endpoint as the first page,
     * chosen by mCategoryID, and appends the result.
     */
    private void LoadMoreFromApi() {
        mLoadMoreHintView.setVisibility(View.VISIBLE);
        if (mCategoryID.equals("")){
            AlmezoVolleyClient.with(this).getMarketProductByType(AppState.MarketID, "0", 10,
                    mProducts.size(),MySort,new AlmezoApiHandler<ProductList>() {
                        @Override
                        public void onSuccess(int statusCode, ProductList response) {
                            mLoadMoreHintView.setVisibility(View.GONE);
                            if (response.items.size() > 0) {
                                mIsLoadingMore = false;
                                mNoMoreItems = false;
                                // End check: for example, with 20 loaded, a page count of 10 and a
                                // total of 30, 20 + 10 >= 30, so paging stops after this page.
                                if (mProducts.size() + response.count >= response.total){
                                    mNoMoreItems = true;
                                }
                                mProducts.addAll(response.items);
                                mCategoryProductAdapter.notifyDataSetChanged();
                            }
                        }
                        @Override
                        public void onFailure(int statusCode, String response) {
                            // A failed page clears both flags, so the next scroll near the bottom
                            // retries it.
                            mLoadMoreHintView.setVisibility(View.GONE);
                            mIsLoadingMore = false;
                            mNoMoreItems = false;
                        }
                    });
        } else {
            AlmezoVolleyClient.with(this).getMarketProductWithCategory(AppState.MarketID, mCategoryID,
                    MySort, mProducts.size(),new AlmezoApiHandler<ProductList>() {
                        @Override
                        public void onSuccess(int statusCode, ProductList response) {
                            mLoadMoreHintView.setVisibility(View.GONE);
                            if (response.items.size() > 0) {
                                mIsLoadingMore = false;
                                mNoMoreItems = false;
                                if (mProducts.size() + response.count >= response.total) {
                                    mNoMoreItems = true;
                                }
                                mProducts.addAll(response.items);
                                mCategoryProductAdapter.notifyDataSetChanged();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, String response) {
                            mLoadMoreHintView.setVisibility(View.GONE);
                            mIsLoadingMore = false;
                            mNoMoreItems = false;
                        }
                    });
        }
    }
    /**
     * Flies a round 78 x 78 thumbnail of the product from the tapped view to the tab view, then
     * sends the order animation intent and removes the thumbnail.
     */
    private void addCart(final View iv,final Product product){
        final RoundedImageView goods = new RoundedImageView(getActivity());
        goods.setCornerRadius(1000);
        Glide.with(getContext()).load(product.mainPicture +
                AppState.PICTURE_SMALL).skipMemoryCache(false).diskCacheStrategy(DiskCacheStrategy.SOURCE).into(goods);
        RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(78,78);
        // Added with no position rules, so it sits at the layout's top-left, and the animation
        // moves it with translations measured from that corner.
        mRl.addView(goods,params);

        int parent[] = new int[2];
        mRl.getLocationInWindow(parent);

        int start[] = new int[2];
        iv.getLocationInWindow(start);

        int end[] = new int[2];
        mTab2.getLocationInWindow(end);

        // Start and end are the centres of the tapped view and of mTab2, made relative to mRl and
        // moved by half the thumbnail so that its centre lands on them.
        float startX = start[0]-parent[0]+iv.getWidth()/2-params.width/2;
        float startY = start[1]-parent[1]+iv.getHeight()/2-params.height/2;
        float toX = end[0]-parent[0]+mTab2.getWidth()/2-params.width/2;
        float toY = end[1]-parent[1]+mTab2.getHeight()/2-params.height/2;

        Path path = new Path();
        path.moveTo(startX,startY);
        // Quadratic curve whose control point is halfway across in x and 500 px above the start,
        // which makes the thumbnail arc upward before it drops to the tab.
        path.quadTo((startX+toX)*1.0f/2,startY-500,toX,toY);
        Log.e("animation", ""+((startX+toX)*1.0f/2)+","+(startY/2)+","+toX+","+toY);
        mPathMeasure = new PathMeasure(path,false);

        // Animates the distance along the path from 0 to its full length over 800 ms at constant
        // speed.
        final ValueAnimator valueAnimator = ValueAnimator.ofFloat(0,mPathMeasure.getLength());
        valueAnimator.setDuration(800);
        valueAnimator.setInterpolator(new LinearInterpolator());

        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                // Turns the distance into an x, y point on the curve and applies it as
                // translation.
                mPathMeasure.getPosTan(value,mCurrentPosition,null);
                goods.setTranslationX(mCurrentPosition[0]);
                goods.setTranslationY(mCurrentPosition[1]);
            }
        });
        valueAnimator.start();
        valueAnimator.addListener(new ValueAnimator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }
            @Override
            public void onAnimationEnd(Animator animation) {
                Intent intent = new Intent("io.almezo.order.animation");
                startIntent(intent);
                mRl.removeView(goods);
            }
            @Override
            public void onAnimationCancel(Animator animation) {
            }
            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
    }
    @Override
    public void onClick(View v) {
        // These checks are independent ifs; since v is one view, only one of them matches.
        if (v == mMessageButton){
            Intent intent = new Intent("io.almezo.search.help");
            startIntent(intent);
        }
        if (v == mSearchField){
            Intent intent = new Intent("io.almezo.search.preSearch");
            startIntent(intent);
        }
        if (v == mSortTime){
            // Each sort tab returns early when its code is already active, and MySort changes only
            // when no first-page load is pending, so the code and the tab highlight stay matched
            // while SortSelect refuses the click.
            if (MySort == 0) {
                return;
            }
            if (!isLoading) { MySort = 0; }
            SortSelect(1);
        }
        if (v == mSortSale){
            if (MySort == 1) {
                return;
            }
            if (!isLoading) { MySort = 1; }
            SortSelect(2);
        }
        // The neutral and bottom-arrow price views both select code 2 and show the top arrow; the
        // top-arrow view selects code 3 and shows the bottom arrow.
        if (v == mSortPriceDefault || v==mSortPriceBottom){
            if (MySort == 2){ return; }
            if (!isLoading) { MySort = 2; }
            PriceSortCilck(0);
        }
        if (v == mSortPriceTop){
            if (MySort == 3) { return; }
            if (!isLoading) { MySort = 3; }
            PriceSortCilck(1);
        }
    }

    @Override
    public void onItemClick(final View view, final int position) {
        // Product row tap: opens the product screen with its apiID.
        if (view.getId() == R.id.commodity_item){
            final Product p = mProducts.get(position);
            String productID = p.apiID;
            Intent intent = new Intent("io.almezo.search.product");
            intent.putExtra("ProductID", productID);
            startIntent(intent);
        }
        if(view.getId() == R.id.action_add){
            // Logged-out users get a dialog offering login instead of the basket request.
            if (!AppState.IsLoggedIn){
                final AppCompatDialog dialog = new AppCompatDialog(getContext());
                dialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_productbuy_login);
                dialog.setCancelable(true);
                final View cancel = dialog.findViewById(R.id.btn_cancel);
                final View confirm = dialog.findViewById(R.id.login_btn);
                View.OnClickListener clickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (v.getId() == R.id.btn_cancel){
                            dialog.dismiss();
                        }
                        if (v.getId() == R.id.login_btn){
                            Intent intent = new Intent("io.almezo.search.login");
                            startIntent(intent);
                            dialog.dismiss();
                        }
                    }
                };
                cancel.setOnClickListener(clickListener);
                confirm.setOnClickListener(clickListener);
                dialog.show();
            }else {

                // Looks up the product's first SKU, attaches it to the product and adds one unit
                // to the basket; the fly animation and tab bar update run only after that
                // succeeds.
                mAddLoadLayout.setVisibility(View.VISIBLE);
                final Product p = mProducts.get(position);
                String productID = p.apiID;
                AlmezoVolleyClient.with(getContext()).getFirstSkuByProductID(productID, new AlmezoApiHandler<ProductSku>() {
                    @Override
                    public void onSuccess(int statusCode, ProductSku response) {
                        if (response != null){
                            mAddLoadLayout.setVisibility(View.GONE);
                            p.sku = response;
                            Basket.add(p, 1);
                            addCart(view, p);
                            updateTabbar();
                        }
                    }
                    @Override
                    public void onFailure(int statusCode, String response) {
                        mAddLoadLayout.setVisibility(View.GONE);
                    }
                });
            }
        }
    }
    /**
     * Sends the intent that asks the host to refresh the tab bar after a basket change.
     */
    private void updateTabbar(){
        Intent intent = new Intent("io.almezo.search.update");
        startIntent(intent);
    }
}
