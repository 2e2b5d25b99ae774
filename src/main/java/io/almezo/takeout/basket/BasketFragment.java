/*
 * Shows the shopping basket: a list of shops and their products held in the shared Basket store, a
 * two-column grid of hot-selling products, and a bottom tray with the selected total, the selected
 * count and a tiered discount hint. On resume it reloads the saved basket when logged in, rebuilds
 * mList from Basket.getAllList(), and resumeView recomputes mSumPrice and mNum from the selected
 * products. Click handlers then adjust those two running values, either step by step or by a full
 * recompute in updateTotalPrice. HintFullDown reads mSumPrice and mFullDownList to pick the
 * reached and next discount tier and rewrites the total text, so it runs after each change to
 * mSumPrice. updateProduct refreshes price, name, stock and availability from the server, and when
 * asked by the checkout button it opens the checkout screen.
 */
package io.almezo.takeout.basket;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.widget.NestedScrollView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;

import io.almezo.api.AlmezoApiHandler;
import io.almezo.api.AlmezoVolleyClient;
import io.almezo.common.AppState;
import io.almezo.common.BaseFragment;
import io.almezo.common.Basket;
import android.support.v7.widget.DividerItemDecoration;
import io.almezo.common.ItemClickListener;
import io.almezo.common.util.ToastUtil;
import io.almezo.models.FullDown;
import io.almezo.models.FullDownList;
import io.almezo.models.NewOrderProduct;
import io.almezo.models.NewOrderProductList;
import io.almezo.models.Product;
import io.almezo.models.ProductList;
import io.almezo.models.Shop;
import io.almezo.models.SysSet;
import io.almezo.takeout.R;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Serves as the item click listener for both adapters and as the click listener for the
 * select-all, checkout, clear-unavailable and go-main views.
 */
public class BasketFragment extends BaseFragment implements ItemClickListener, View.OnClickListener {
    public static final String TAG = "BasketFragment";

    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    private GridLayoutManager mGridLayoutManager;

    private BasketHotSaleAdapter mBasketHotSaleAdapter;
    private BasketAdapter mAdapter; //购物车适配器

    public static final String ACTION_MORE = "io.almezo.takeout.more";
    public static final String ACTION_UPDATE_BASKET = "io.almezo.takeout.update";
    private View mBottomViews;
    private View mBottomTray;
    private TextView mSumPriceTv;
    private TextView mConfirmOrderBtn;
    private RecyclerView mHotRecyclerView;  //热门商品
    /**
     * Holds Shop and Product entries mixed, in the order Basket.getAllList() returns them.
     * onItemClick casts an entry by the id of the clicked view, so each position must point at an
     * entry of the matching type.
     */
    private ArrayList<Object> mList = new ArrayList<>();
    private ArrayList<Product> mHotList = new ArrayList<>();
    /**
     * Sum of price times count over selected products. resumeView and updateTotalPrice rebuild it
     * from scratch, and the click handlers add or subtract single contributions from it.
     */
    private BigDecimal mSumPrice = new BigDecimal(BigInteger.ZERO);
    /**
     * Set by shouldShowTabBar and read by updataView to show or hide the bottom tray.
     */
    private boolean shouldShowTray = true;
    /**
     * True when some product has state false. updataView uses it to show the layout that offers to
     * clear those products.
     */
    private boolean ShouldShowLayout = false;
    /**
     * Set in updateProduct when a product that was selected turns out unavailable. The checkout
     * path reads it to show a toast instead of moving on.
     */
    private boolean ShowHint = false;

    private View mNoProduct;  //商品列表为空的显示
    /**
     * Total count of the selected products, shown on the checkout button. Checkout is refused
     * while it is 0.
     */
    private int mNum;
    private BasketItemTouchListener mTouchListener;
    private SwipeRefreshLayout mSwipeRefreshLayout; //下拉刷新
    private View mSelectAllBtn; //全选
    private View mFilterLayout;
    private int mSoldOutNum;  //售罄数量
    private View mActionFilter;  //一键清除失效商品
    private Menu mMenu;
    /**
     * Mirrors the edit/done toggle in the options menu. Checkout is refused while it is true.
     */
    private boolean isEdit;
    private NestedScrollView mNestedScrollView;
    private View mGoMain;
    private boolean mIsOpenFullDown = false;
    /**
     * Formats with one decimal place and at least one integer digit. For example 12.34 becomes
     * "12.3" and 25 becomes "25.0".
     */
    DecimalFormat df = new DecimalFormat("##0.0");
    private TextView mDownTv;
    /**
     * Highest tier whose threshold full the total has reached, or null when the total is below the
     * first tier.
     */
    public FullDown mCurrentFullDonw;
    /**
     * First tier the total has not reached yet, or null once every tier is reached.
     */
    public FullDown mNextFullDown;
    /**
     * Tiers added by getSysSet. HintFullDown walks them in list order and stops at the first
     * threshold above the total, so the search expects them sorted by ascending full.
     */
    public ArrayList<FullDown> mFullDownList = new ArrayList<>();
    private TextView mFullDownContent;
    public boolean mHasNextFullDown = true;


    /**
     * Attaches an empty arguments bundle.
     */
    public static BasketFragment newInstance() {
        BasketFragment fragment = new BasketFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The tab bar and the bottom tray show only when the back stack is empty. The answer is also
     * kept in shouldShowTray for updataView.
     */
    @Override
    public boolean shouldShowTabBar() {
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            shouldShowTray = false;
            return false;
        } else {
            shouldShowTray = true;
            return true;
        }
    }

    /**
     * The adapters are built here, before any view exists. They share mList and mHotList by
     * reference, which is why the code refreshes those lists in place with clear/addAll and
     * notifyDataSetChanged instead of replacing them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAdapter = new BasketAdapter(this, mList);
        mAdapter.initViewType();
        mAdapter.setItemClickListener(this);

        mBasketHotSaleAdapter = new BasketHotSaleAdapter(getContext(), mHotList);
        mBasketHotSaleAdapter.setItemClickListener(this);
    }

    /**
     * InitView must run before BindListener and updateProduct, because both use the views it looks
     * up. setHasOptionsMenu makes the edit menu appear.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_basket, container, false);
        setHasOptionsMenu(true);
        InitView(rootView);
        BindListener();
        updateProduct(false);/**更新购物车选中数据**/
        return rootView;
    }

    /**
     * Joins the sku ids of Basket.getProducts() in order, for example 7, 9 and 12 become "7,9,12".
     * Each response item is then matched to the product at the same index, so the server's items
     * must follow that order and may not outnumber the basket.
     */
    private void updateProduct(boolean ShouldNext) {
        String skuIDs = "";
        final ArrayList<Product> list = Basket.getProducts();
        if (list.size() > 0) {
            for (int i=0;i<list.size();i++) {
                if (i == 0) {
                    skuIDs = skuIDs + list.get(i).sku.apiID;
                } else {
                    skuIDs = skuIDs + "," + list.get(i).sku.apiID;
                }
            }
        }

        // With an empty basket no request is sent and the settings fetch is skipped too. Only the
        // refresh spinner is stopped.
        if (skuIDs.length() == 0) {
            mSwipeRefreshLayout.setRefreshing(false);
        } else {
            AlmezoVolleyClient.with(this).getSkuListByIDs(skuIDs, new AlmezoApiHandler<NewOrderProductList>() {
                @Override
                public void onSuccess(int statusCode, NewOrderProductList response) {
                    mSwipeRefreshLayout.setRefreshing(false);
                    // The counter is reset so each response counts unavailable products afresh.
                    mSoldOutNum = 0;
                    if (response != null && response.items.size() > 0) {
                        ShouldShowLayout = false;
                        for (int i=0;i<response.items.size();i++) {
                            NewOrderProduct nop = response.items.get(i);
                            // Pairs by index with the list captured before the request, not by id.
                            Product p = list.get(i);
                            p.sku.price = nop.sku.price;
                            p.sku.name = nop.sku.name;
                            p.sku.num = nop.sku.num;
                            p.state = nop.state;
                            p.name = nop.product.name;
                            // An unavailable product is deselected. If it had been selected,
                            // ShowHint is raised so a pending checkout stops with a toast.
                            if (!nop.state) {
                                mSoldOutNum = mSoldOutNum + 1;
                                if (p.isSelect) {
                                    ShowHint = true;
                                }
                                p.isSelect = false;
                                ShouldShowLayout = true;
                            }
                        }
                    }
                    // The list is rebuilt even when the response is null or empty.
                    mList.clear();
                    mList.addAll(Basket.getAllList());
                    mAdapter.initViewType();
                    mAdapter.notifyDataSetChanged();
                    updataView();
                    // Recomputes the totals, because unavailable products may have just been
                    // deselected.
                    resumeView();
                    // ShouldNext is true only when the checkout button is pressed. Either the hint
                    // toast shows and ShowHint is cleared, so the next tap can go on, or an
                    // analytics event is logged and the checkout intent starts.
                    if (ShouldNext) {
                        if (ShowHint) {
                            ToastUtil.toast(getContext(), "有商品下架，已为您刷新");
                            ShowHint = false;
                        } else {
                            MobclickAgent.onEvent(getContext(), "js");
                            Intent intent = new Intent("io.almezo.takeout.order.jiesuan");
                            startIntent(intent);
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, String response) {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            });
            // Sent right after the sku request is issued, without waiting for its answer, so the
            // two responses may arrive in either order.
            getSysSet();
        }
    }

    /**
     * Runs in two steps: first the system settings, then the discount tiers only if full-down is
     * enabled, followed by HintFullDown. Failures are ignored and the previous state stays.
     */
    private void getSysSet() {
        AlmezoVolleyClient.with(this).getSysSet(new AlmezoApiHandler<SysSet>() {
            @Override
            public void onSuccess(int statusCode, SysSet response) {
                if(response!=null) {
                    mIsOpenFullDown = response.isOpenFullDown;
                    if(mIsOpenFullDown) {
                        AlmezoVolleyClient.with(getContext()).getFullDownList(new AlmezoApiHandler<FullDownList>() {
                            @Override
                            public void onSuccess(int statusCode, FullDownList response) {
                                // A response with null items leaves the tiers and the display
                                // untouched.
                                if(response.items != null){
                                    mFullDownList.addAll(response.items);
                                    HintFullDown();
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, String response) {

                            }
                        });
                    }

                }
            }

            @Override
            public void onFailure(int statusCode, String response) {

            }
        });
    }

    /**
     * Worked example with tiers (full 20, down 3) and (full 50, down 10). A total of 35 passes
     * tier 0 and stops at tier 1, so current is tier 0, next is tier 1, and the screen shows 3
     * off, "再凑15.0元立减10元" and "32.0元". A total of 60 reaches the last tier, so current is (50,10),
     * next is null and the hint hides. A total of 10 stops at i=0, so current is null. With an
     * empty tier list the loop does nothing and the tier fields keep their earlier values.
     */
    private void HintFullDown() {
       if(mIsOpenFullDown){
           // Starts as the undiscounted total and is lowered only when a reached tier exists.
           BigDecimal afterDown = new BigDecimal(mSumPrice.doubleValue());
           for (int i = 0; i < mFullDownList.size(); i++) {
               final FullDown fulldown = mFullDownList.get(i);
               // Compares in double: a negative difference means this tier's threshold is not yet
               // met.
               if(mSumPrice.doubleValue()-fulldown.full<0) {
                   mNextFullDown = fulldown;
                   if(i == 0) {
                       mCurrentFullDonw = null;
                   } else {
                       mCurrentFullDonw = mFullDownList.get(i-1);
                   }
                   mHasNextFullDown = true;
                   break;
               } else {
                   // The total has met every threshold, so the last tier is current and there is
                   // no next tier.
                   if(i == mFullDownList.size()-1){
                       mCurrentFullDonw = fulldown;
                       mHasNextFullDown = false;
                       mNextFullDown = null;
                   }
               }
           }
           if(mCurrentFullDonw != null) {
               mDownTv.setText("已优惠:"+mCurrentFullDonw.down+"元");
               mDownTv.setVisibility(View.VISIBLE);
               // Subtracts the discount of the reached tier from the selected total.
               afterDown = mSumPrice.subtract(new BigDecimal(mCurrentFullDonw.down));
           } else {
               mDownTv.setVisibility(View.GONE);
           }
           if (mHasNextFullDown) {
               if(mNextFullDown != null) {
                   // The remaining amount to the next threshold, for example 50 - 35 = 15 gives
                   // "15.0".
                   BigDecimal nextFull = new BigDecimal(mNextFullDown.full-mSumPrice.doubleValue());
                   mGoMain.setVisibility(View.VISIBLE);
                   mFullDownContent.setText("再凑"+df.format(nextFull.doubleValue())+"元立减"+mNextFullDown.down+"元");
               }
           } else {
               mGoMain.setVisibility(View.GONE);
           }
           // Falls back to "0.00元" when the formatted value is a single character or begins with
           // '.'. The same check appears wherever the total text is set after a subtraction.
           if (df.format(afterDown).length() > 1) {
               if (df.format(afterDown).charAt(0) == '.') {
                   mSumPriceTv.setText("0.00元");
               } else {
                   mSumPriceTv.setText(df.format(afterDown) + "元");
               }
           } else {
               mSumPriceTv.setText("0.00元");
           }
       } else {
           // With full-down disabled, both discount views hide and the total text stays as the
           // caller set it.
           mGoMain.setVisibility(View.GONE);
           mDownTv.setVisibility(View.GONE);
       }
    }

    /**
     * Sets ShouldShowLayout to true if any product has state false. The delete path calls it
     * before updataView so the clear-unavailable layout matches the basket.
     */
    private void checkSoldOutProduct(ArrayList<Product> list) {
        ShouldShowLayout = false;
        for (Product p : list) {
            if (!p.state) { //有售罄的商品，显示一键清除
                ShouldShowLayout = true;
            }
        }
    }

    /**
     * The basket list sits inside a NestedScrollView with its own nested scrolling turned off and
     * auto-measure on, so it grows to fit its content and the outer view scrolls it together with
     * the hot grid.
     */
    private void InitView(View rootView) {
        mLayoutManager = new LinearLayoutManager(getActivity());
        mLayoutManager.setSmoothScrollbarEnabled(true);
        mLayoutManager.setAutoMeasureEnabled(true);
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.basket_list);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setNestedScrollingEnabled(false);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mAdapter);
        mTouchListener = new BasketItemTouchListener(getContext(), mRecyclerView);
        mRecyclerView.addOnItemTouchListener(mTouchListener);

        // Two columns for the hot-selling grid.
        mGridLayoutManager = new GridLayoutManager(getActivity(), 2);
        mGridLayoutManager.setSmoothScrollbarEnabled(true);
        mGridLayoutManager.setAutoMeasureEnabled(true);
        mHotRecyclerView = (RecyclerView) rootView.findViewById(R.id.hot_sell_list);
        mHotRecyclerView.setHasFixedSize(true);
        mRecyclerView.setNestedScrollingEnabled(false);
        mRecyclerView.setFocusableInTouchMode(false);
        mHotRecyclerView.setLayoutManager(mGridLayoutManager);
        mHotRecyclerView.setAdapter(mBasketHotSaleAdapter);
        mHotRecyclerView.setFocusableInTouchMode(false);
        mRecyclerView.requestFocus();
        mHotRecyclerView.requestFocus();

        mSelectAllBtn = rootView.findViewById(R.id.select_all_btn);
        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.SwipeRefreshLayout);
        mBottomViews = rootView.findViewById(R.id.bottom_views);

        mBottomTray = rootView.findViewById(R.id.bottom_tray);
        mSumPriceTv = (TextView) rootView.findViewById(R.id.sum_price);

        mConfirmOrderBtn = (TextView) rootView.findViewById(R.id.confirm_order_btn);
        mDownTv = (TextView) rootView.findViewById(R.id.down_tv);
        mFullDownContent = (TextView) rootView.findViewById(R.id.fulldown_content);
        mNoProduct = rootView.findViewById(R.id.no_product);
        mFilterLayout = rootView.findViewById(R.id.filter_layout);
        mActionFilter = rootView.findViewById(R.id.action_filter);
        mNestedScrollView = (NestedScrollView) rootView.findViewById(R.id.scroll_view);
        mGoMain = rootView.findViewById(R.id.go_main);
    }

    /**
     * All four clickable views go to this fragment's onClick, which tells them apart by view or by
     * id. Pull to refresh calls updateProduct(false), which refreshes the data without starting
     * checkout.
     */
    private void BindListener() {
        //点击全选
        mSelectAllBtn.setOnClickListener(this);

        mGoMain.setOnClickListener(this);

        //点击结算，跳转订单结算
        mConfirmOrderBtn.setOnClickListener(BasketFragment.this);

        mActionFilter.setOnClickListener(BasketFragment.this);

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                updateProduct(false);
            }
        });

        mNestedScrollView.setNestedScrollingEnabled(true);
        mNestedScrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {

            }
        });
    }

    /**
     * Clears Basket first, so reloading does not add the same products twice. It then rebuilds
     * Basket from the JSON saved in the "QM" preferences.
     */
    private void getBasket() {
        Basket.clear();
        Gson gson = new Gson();
        SharedPreferences sp = getActivity().getSharedPreferences("QM", Context.MODE_PRIVATE);
        // The stored basket is a JSON array of Product kept per market under AppState.MarketID.
        String productListStr = sp.getString(AppState.MarketID, "");
        // An empty or missing entry adds nothing, so the basket stays empty.
        if(!productListStr.isEmpty()) {
            Log.e("productListStr",productListStr);
            // The TypeToken keeps the generic element type, so Gson builds Product objects rather
            // than maps.
            ArrayList<Product> list = gson.fromJson(productListStr, new TypeToken<ArrayList<Product>>() {}.getType());
            Log.e("size",""+list.size());
            for (int i = 0 ; i < list.size(); i++) {
                Product p = list.get(i);
                Basket.nativeAdd(p);
            }
        }
        if (mAdapter != null){
            mAdapter.notifyDataSetChanged();
        }
        // The server refresh runs only while AppState.OrderID is null.
        if (AppState.OrderID == null) {
            updateProduct(false); /**更新购物车选中数据**/
        }

    }

    /**
     * Runs in this order: reload the saved basket, fetch the hot products, show zero totals,
     * rebuild mList, set visibility, then let resumeView recompute the totals from the current
     * selections. Edit mode is turned off each time.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (AppState.IsLoggedIn) {
            getBasket();
        }

        getData();
        // The reset to zero shows briefly and is then overwritten by resumeView a few steps later.
        mSumPrice = new BigDecimal("0");
        mNum = 0;

        if (df.format(mSumPrice).length() > 1) {
            if (df.format(mSumPrice).charAt(0) == '.') {
                mSumPriceTv.setText("0.00元");
            } else {
                mSumPriceTv.setText(df.format(mSumPrice) + "元");
            }
        } else {
            mSumPriceTv.setText("0.00元");
        }

        mConfirmOrderBtn.setText("结算(" + String.valueOf(mNum) + ")");

        mList.clear();
        mList.addAll(Basket.getAllList());
        mAdapter.initViewType();
        mAdapter.notifyDataSetChanged();
        updataView();
        resumeView();
        if (mAdapter != null) {
            mAdapter.setIsEdit(false);
            mAdapter.notifyDataSetChanged();
            if (mRecyclerView != null && mTouchListener != null) {
            }
        }
        isEdit = false;

    }

    /**
     * On success the hot list is cleared even if the response is empty, so the grid empties too. A
     * failure keeps the previous items.
     */
    private void getHotProduct() {
        AlmezoVolleyClient.with(getContext()).getHotProducts(AppState.MarketID, new AlmezoApiHandler<ProductList>() {
            @Override
            public void onSuccess(int statusCode, ProductList response) {
                mHotList.clear();
                if (response != null && response.items.size() > 0) {
                    mHotList.addAll(response.items);
                }
                mBasketHotSaleAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(int statusCode, String response) {
            }
        });
    }

    /**
     * Recomputes the totals from scratch. Example: A at 12.5 × 2 selected and B at 8 × 1 not
     * selected gives mSumPrice 25 and mNum 2; B makes hasUnselected true, so the select-all button
     * is left as it was.
     */
    public void resumeView() {
        ArrayList<Product> list = Basket.getProducts();
        // An empty basket hides the filter layout right away; the loop below then finds nothing
        // and hides it again.
        if (list.size() == 0) mFilterLayout.setVisibility(View.GONE);
        boolean filterSouldShow = false;
        boolean hasUnselected = false;
        mNum = 0;
        mSumPrice = BigDecimal.ZERO;
        for (Product p : list) {
            if (!p.state) {
                filterSouldShow = true;
            }
            if (!p.isSelect) {
                hasUnselected = true;
            } else {
                int cnt = Basket.getCount(p);
                mSumPrice = mSumPrice.add(new BigDecimal(p.sku.price).multiply(new BigDecimal(cnt)));
                mNum = mNum + cnt;
            }
        }
        if (filterSouldShow) {
            mFilterLayout.setVisibility(View.VISIBLE);
        } else {
            mFilterLayout.setVisibility(View.GONE);
        }
        // This can only switch select-all on. Clearing it is left to checkSelectAll and the
        // select-all handler.
        if (!hasUnselected && list.size() > 0) {
            mSelectAllBtn.setSelected(true);
        }

        // Shows the plain total first; HintFullDown may then replace it with the discounted total.
        mSumPriceTv.setText(df.format(mSumPrice) + "元");
        HintFullDown();
        mConfirmOrderBtn.setText("结算(" + String.valueOf(mNum) + ")");

    }


    public void getData() {
        getHotProduct();
    }

    // 控制View的隐藏与显示
    private void updataView() {
        // Tray visibility follows the last answer given by shouldShowTabBar.
        if (shouldShowTray) {
            mBottomTray.setVisibility(View.VISIBLE);
        } else {
            mBottomTray.setVisibility(View.GONE);
        }

        if (ShouldShowLayout) {
            mFilterLayout.setVisibility(View.VISIBLE);
        } else {
            mFilterLayout.setVisibility(View.GONE);
        }

        // An empty basket shows the placeholder, hides the list and the bottom views, and resets
        // the menu title and the adapter's edit mode to non-edit.
        if (mList.size() == 0) {
            mNoProduct.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.GONE);
            mBottomViews.setVisibility(View.GONE);
            if (mMenu != null && mMenu.findItem(R.id.action_edit) != null) {
                mMenu.findItem(R.id.action_edit).setTitle("编辑");
                if (mAdapter != null) {
                    mAdapter.setIsEdit(false);
                    mAdapter.notifyDataSetChanged();
                }
            }

        } else {
            mNoProduct.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
            mBottomViews.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Sends each click to a handler by the clicked view's id. For basket rows position indexes
     * mList, while for the hot grid item (product_item) it indexes mHotList.
     */
    @Override
    public void onItemClick(View view, int position) {

        if (view.getId() == R.id.shop_header) {
            Shop shop = (Shop) mList.get(position);
            if (shop != null) {
                Intent intent = new Intent("io.almezo.takeout.shop.detail");
                intent.putExtra("ShopID", shop.apiId);
                startIntent(intent);
            }
        }

        // Basket rows open the detail screen with OriginalID, while hot items below pass apiID.
        if (view.getId() == R.id.click_container) {
            Product product = (Product) mList.get(position);
            if (product != null) {
                Intent intent = new Intent("io.almezo.takeout.product.detail");
                intent.putExtra("ProductID", product.OriginalID);
                startIntent(intent);
            }
        }

        if (view.getId() == R.id.product_item) {
            Product product = mHotList.get(position);
            if (product != null) {
                Intent intent = new Intent("io.almezo.takeout.product.detail");
                intent.putExtra("ProductID", product.apiID);
                startIntent(intent);
            }
        }
        //单选店铺中的商品
        if (view.getId() == R.id.product_checkbox) {
            // The view's selected state tells which way the toggle goes. Deselecting also clears
            // matching products, by apiID, in the shop's list and in Basket.allProductList, so
            // every copy of the same product agrees.
            Product p;
            p = (Product) mList.get(position);
            boolean anySelected = false;
            final ArrayList<Product> list = Basket.getProductsByShopID(p.shop.apiId);

            //判断是否选中，如果选中，则执行取消选中操作
            if (view.isSelected()) {
                // The shop flag is cleared here and then set again below if another product in
                // that shop is still selected.
                p.isSelect = false;
                p.shop.isSelect = false;
                for (int i = 0; i < list.size(); i++) {
                    Product p2 = list.get(i);
                    if (p2.apiID.equals(p.apiID)) {
                        p2.isSelect = false;
                        p2.shop.isSelect = false;
                    }
                }
                // 显示全部商品的时候，同步其他相同的商品
                for (int i = 0; i < Basket.allProductList.size(); i++) {
                    Product product = Basket.allProductList.get(i);
                    if (product.apiID.equals(p.apiID)) {
                        product.isSelect = false;
                        product.shop.isSelect = false;
                    }
                }
                // Removes just this product's share, for example 12.5 × 2 takes 25 off the total.
                int cnt = Basket.getCount(p);
                mSumPrice = mSumPrice.subtract(new BigDecimal(p.sku.price).multiply(new BigDecimal(cnt)));
                mNum = mNum - cnt;

                if (df.format(mSumPrice).length() > 1) {
                    if (df.format(mSumPrice).charAt(0) == '.') {
                        mSumPriceTv.setText("0.00元");
                    } else {
                        mSumPriceTv.setText(df.format(mSumPrice) + "元");
                    }
                } else {
                    mSumPriceTv.setText("0.00元");
                }

                mConfirmOrderBtn.setText("结算(" + String.valueOf(mNum) + ")");

                // Stops at the first product in the shop that is still selected.
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i).isSelect) {
                        anySelected = true;
                        break;
                    } else {
                        anySelected = false;
                    }
                }
                if (anySelected) {
                    final ArrayList<Shop> shops = Basket.getShops();
                    for (int i = 0; i < shops.size(); i++) {
                        Shop s = shops.get(i);
                        if (s.apiId.equals(p.shop.apiId)) {
                            if (!s.isSelect) {
                                s.isSelect = true;
                            }
                        }
                    }
                } else {
                    final ArrayList<Shop> shops = Basket.getShops();
                    for (int i = 0; i < shops.size(); i++) {
                        Shop s = shops.get(i);
                        if (s.apiId.equals(p.shop.apiId)) {
                            s.isSelect = false;
                        }
                    }
                }
                //else 是否选中，如果没选中，执行选中操作
            } else {
                // Selecting adds price times count and marks the product's shop as selected.
                p.isSelect = true;
                int cnt = Basket.getCount(p);
                mSumPrice = mSumPrice.add(new BigDecimal(p.sku.price).multiply(new BigDecimal(cnt)));
                mNum = mNum + cnt;
                mSumPriceTv.setText(df.format(mSumPrice) + "元");
                mConfirmOrderBtn.setText("结算(" + String.valueOf(mNum) + ")");
                final ArrayList<Shop> shops = Basket.getShops();
                for (Shop s : shops
                        ) {
                    if (s.apiId.equals(p.shop.apiId)) {
                        s.isSelect = true;
                    }
                }
            }

            checkSelectAll(); //更新商品选中情况，有一个商品没有选中时，全选显示未全选；反之，显示全选

            // Refreshes the discount display for the new total, then saves the selection state to
            // storage.
            HintFullDown();

            Basket.SaveToNative();
        }

        //单选店铺是否选中
        if (view.getId() == R.id.shop_checbox) {
            // Deselecting a shop subtracts and deselects each of its selected products. Selecting
            // adds only products that are available and not already selected. Example: A (10 × 2,
            // selected), B (5 × 1, not selected) and C (unavailable) add 5 for B only, and C stays
            // unselected.
            Shop shop = (Shop) mList.get(position);
            final ArrayList<Product> list = Basket.getProductsByShopID(shop.apiId);
            //判断店铺是否选中，如果选中，则执行取消选中操作
            if (view.isSelected()) {
                shop.isSelect = false;
                for (int i = 0; i < list.size(); i++) {
                    Product p = list.get(i);
                    p.shop.isSelect = false;
                    if (p.isSelect) {
                        int cnt = Basket.getCount(p);
                        mSumPrice = mSumPrice.subtract(new BigDecimal(p.sku.price).multiply(new BigDecimal(cnt)));
                        mNum = mNum - cnt;
                        if (df.format(mSumPrice).length() > 1) {
                            if (df.format(mSumPrice).charAt(0) == '.') {
                                mSumPriceTv.setText("0.00元");
                            } else {
                                mSumPriceTv.setText(df.format(mSumPrice) + "元");
                            }
                        } else {
                            mSumPriceTv.setText("0.00元");
                        }
                        mConfirmOrderBtn.setText("结算(" + String.valueOf(mNum) + ")");
                        p.isSelect = false;
                    }
                }
                // else 店铺未选中，则执行店铺选中
            } else {
                shop.isSelect = true;
                for (int i = 0; i < list.size(); i++) {
                    Product p = list.get(i);
                    p.shop.isSelect = true;
                    if (p.state && !p.isSelect) {
                        int cnt = Basket.getCount(p);
                        mSumPrice = mSumPrice.add(new BigDecimal(p.sku.price).multiply(new BigDecimal(cnt)));
                        mNum = mNum + cnt;
                        mSumPriceTv.setText(df.format(mSumPrice) + "元");
                        mConfirmOrderBtn.setText("结算(" + String.valueOf(mNum) + ")");
                        p.isSelect = true;
                    }
                }
            }

            checkSelectAll(); //更新商品选中情况，有一个商品没有选中时，全选显示未全选；反之，显示全选

            HintFullDown();
            Basket.SaveToNative();
        }

        //删除商品
        if (view.getId() == R.id.item_delete || view.getId() == R.id.edit_delete) {
            // A selected product's contribution is subtracted before removal, while Basket still
            // knows its count.
            final Product p = (Product) mList.get(position);
            if (p.isSelect) {
                int cnt = Basket.getCount(p);
                mSumPrice = mSumPrice.subtract(new BigDecimal(p.sku.price).multiply(new BigDecimal(cnt)));
                mNum = mNum - cnt;
                if (df.format(mSumPrice).length() > 1) {
                    if (df.format(mSumPrice).charAt(0) == '.') {
                        mSumPriceTv.setText("0.00元");
                    } else {
                        mSumPriceTv.setText(df.format(mSumPrice) + "元");
                    }
                } else {
                    mSumPriceTv.setText("0.00元");
                }
                mConfirmOrderBtn.setText("结算(" + String.valueOf(mNum) + ")");
            }
            Basket.removeProduct(p);
            // Sends the ACTION_UPDATE_BASKET intent through startIntent so others can hear of the
            // change.
            updateTabbar();
            mList.clear();
            // checkSelectAll reads Basket.getProducts(), not mList, so calling it while mList is
            // empty still gives the right answer.
            checkSelectAll();
            mList.addAll(Basket.getAllList());
            mAdapter.initViewType();
            mAdapter.notifyDataSetChanged();
            checkSoldOutProduct(Basket.getProducts());
            updataView();

            HintFullDown();
        }
        //编辑模式下，编辑商品， 弹出Dialog框
        if (view.getId() == R.id.basket_edit_product_count) {
            // Opens a dialog to type a new quantity for this product.
            final Product p = (Product) mList.get(position);
            final AppCompatDialog dialog = new AppCompatDialog(getContext());
            dialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_change_count);
            dialog.setCancelable(true);
            final EditText productCount = (EditText) dialog.findViewById(R.id.product_count);
            final View cancel = dialog.findViewById(R.id.cancel_btn);
            final View confirm = dialog.findViewById(R.id.confirm_btn);
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The confirm button is disabled at once so one entry cannot be applied twice.
                    // Only the over-stock branch enables it again.
                    confirm.setEnabled(false);
                    if (v.getId() == R.id.cancel_btn) {
                        dialog.dismiss();
                    }
                    if (v.getId() == R.id.confirm_btn) {
                        String s = productCount.getText().toString().trim();
                        // Empty input shows a toast, and the dialog then closes without any
                        // change.
                        if (s.equals("")) {
                            if (getContext() != null) {
                                ToastUtil.toast(getContext(), "请输入数量");
                            }
                        } else {
                            int input = Integer.parseInt(s);
                            // Input above stock is replaced in the field by the stock value, and
                            // the dialog stays open for another try.
                            if (input > p.sku.num) {
                                productCount.setText("" + p.sku.num);
                                ToastUtil.toast(getContext(), "输入数量不能大于商品库存");
                                confirm.setEnabled(true);
                                return;
                            } else {
                                int count = Basket.getCount(p);
                                // Applies only the difference. For example count 3 and input 5
                                // adds 2, while input 1 removes 2. The totals are then recomputed
                                // in full.
                                int diff = input - count;
                                if (diff > 0) {
                                    Basket.add(p, diff);
                                } else if (diff < 0) {
                                    Basket.remove(p, -diff);
                                }

                                mList.clear();
                                checkSelectAll();
                                mList.addAll(Basket.getAllList());
                                mAdapter.initViewType();
                                mAdapter.notifyDataSetChanged();
                                updataView();
                                updateTotalPrice();
                                updateTabbar();
                            }
                        }
                        dialog.dismiss();
                    }
                }
            };
            cancel.setOnClickListener(clickListener);
            confirm.setOnClickListener(clickListener);
            dialog.show();
        }
        // The quantity stays at 1 or more: when the count is below 2 the tap only shows a toast.
        if (view.getId() == R.id.order_product_count_cut_down) {
            final Product p = (Product) mList.get(position);
            int count = Basket.getCount(p);

            if (count < 2) {
                ToastUtil.toast(getContext(), "不能再减了");
                return;
            }
            Basket.remove(p);

            mList.clear();
            checkSelectAll();
            mList.addAll(Basket.getAllList());
            mAdapter.initViewType();
            mAdapter.notifyDataSetChanged();
            updataView();

            updateTotalPrice();
            updateTabbar();
        }

        // The quantity is capped at the stock sku.num. At the cap the tap only shows a toast.
        if (view.getId() == R.id.order_product_count_cut_up) {
            final Product p = (Product) mList.get(position);
            int count = Basket.getCount(p);

            if (count >= p.sku.num) {
                ToastUtil.toast(getContext(), "没有更多了");
                return;
            }
            Basket.add(p, 1);


            mList.clear();
            checkSelectAll();
            mList.addAll(Basket.getAllList());
            mAdapter.initViewType();
            mAdapter.notifyDataSetChanged();
            updataView();

            updateTotalPrice();
            updateTabbar();
        }
    }

    private void updateTabbar() {
        Intent intent = new Intent(ACTION_UPDATE_BASKET);
        startIntent(intent);
    }

    /**
     * After a removal, i steps back so the same index is checked again. When removal shrinks this
     * list, this keeps an unavailable product right after another from being skipped.
     */
    private void clearSoldOutProduct() {
        ArrayList<Product> list = Basket.getProducts();
        for (int i = 0; i < list.size(); i++) {
            Product p = list.get(i);
            if (!p.state) {
                Basket.removeProduct(p);
                i = i - 1;
            }
        }

        // With unavailable products gone, the clear layout is hidden and the list and totals are
        // rebuilt.
        ShouldShowLayout = false;
        mList.clear();
        checkSelectAll();
        mList.addAll(Basket.getAllList());
        mAdapter.initViewType();
        mAdapter.notifyDataSetChanged();
        updataView();
        updateTotalPrice();
        updateTabbar();
    }

    @Override
    public String getTitle() {
        return "购物车";
    }

    /**
     * Handles the view clicks wired in BindListener: clearing unavailable products goes through a
     * confirm dialog, go-main sends an intent, then come select-all and checkout.
     */
    @Override
    public void onClick(View v) {

        if (v == mActionFilter) { //一键清除售罄商品
            final AppCompatDialog dialog = new AppCompatDialog(getActivity());
            dialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_default_hint);
            dialog.setCancelable(true);

            final View confirm = dialog.findViewById(R.id.btn_confirm);
            final View cancel = dialog.findViewById(R.id.btn_cancel);

            final View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The buttons are told apart by id, since this inner listener's parameter
                    // hides the outer v.
                    if (v.getId() == confirm.getId()) {
                        clearSoldOutProduct();
                        dialog.dismiss();
                    }
                    if (v.getId() == cancel.getId()) {
                        dialog.dismiss();
                    }
                }
            };

            confirm.setOnClickListener(listener);
            cancel.setOnClickListener(listener);
            dialog.show();
        }

        if (v == mGoMain) {
            Intent intent = new Intent("io.almezo.takeout.order.goMain");
            startIntent(intent);
        }


        //全选
        if (v.getId() == mSelectAllBtn.getId()) {

            //购物车无商品时，点击全选没有反应
            if (mList.size() == 0) return;
            // Unselecting all sets the totals to zero. Selecting all adds only products that are
            // available and not yet selected, for example 10 × 2 already selected plus a newly
            // selected 5 × 1 raises 20 to 25, and then tells Basket to select everything.
            if (mSelectAllBtn.isSelected()) {
                mSelectAllBtn.setSelected(false);
                Basket.selectAllOrNull(false);
                mSumPrice = BigDecimal.ZERO;
                mNum = 0;
                mSumPriceTv.setText(df.format(mSumPrice) + "元");
                mConfirmOrderBtn.setText("结算(" + String.valueOf(mNum) + ")");
            } else {
                mSelectAllBtn.setSelected(true);
                ArrayList<Product> list = Basket.getProducts();
                for (int i = 0; i < list.size(); i++) {
                    Product p = list.get(i);
                    if (p.state && !p.isSelect) {
                        int cnt = Basket.getCount(p);
                        mSumPrice = mSumPrice.add(new BigDecimal(p.sku.price).multiply(new BigDecimal(cnt)));
                        mNum = mNum + cnt;
                        mSumPriceTv.setText(df.format(mSumPrice) + "元");
                        mConfirmOrderBtn.setText("结算(" + String.valueOf(mNum) + ")");
                    }
                }
                Basket.selectAllOrNull(true);

            }

            // Refreshes the discount display for the new total before the list redraws.
            HintFullDown();

            mAdapter.notifyDataSetChanged();

        } else if (v.getId() == mConfirmOrderBtn.getId()) {
            // ShowHint is cleared so only this tap's server refresh can stop the checkout.
            // Checkout is refused while editing or when nothing is selected; otherwise
            // updateProduct(true) checks availability before going on.
            ShowHint = false;
            if (isEdit) {
                ToastUtil.toast(getContext(), "请先完成编辑");
            } else if (mNum == 0) {
                ToastUtil.toast(getContext(), "请选择商品");
            } else {
                updateProduct(true);
            }
        }


    }

    /**
     * True only when every product is selected. An empty basket leaves it false, so the button
     * shows unselected. Each product's flag is logged.
     */
    private void checkSelectAll() {
        boolean isSelectAll = false;
        ArrayList<Product> list = Basket.getProducts();
        for (int i = 0; i < list.size(); i++) {
            Product p = list.get(i);
            Log.e("BasketD", "" + p.isSelect);
            if (!p.isSelect) {
                isSelectAll = false;
                break;
            } else {
                isSelectAll = true;
            }
        }
        if (isSelectAll) {
            mSelectAllBtn.setSelected(true);
        } else {
            mSelectAllBtn.setSelected(false);
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Recomputes the count and total from the selected products. The total text is written only
     * inside the loop, so with nothing selected the old text stays until HintFullDown rewrites it,
     * which it does only when full-down is enabled.
     */
    private void updateTotalPrice() {
        ArrayList<Product> products = Basket.getProducts();
        mSumPrice = new BigDecimal("0");
        mNum = 0;
        for (int i = 0; i < products.size(); i++) {
            Product p = products.get(i);
            if (p.isSelect) {
                int count = Basket.getCount(p);
                mNum = mNum + count;
                mSumPrice = mSumPrice.add(new BigDecimal(p.sku.price).multiply(new BigDecimal(count)));
                mSumPriceTv.setText(df.format(mSumPrice) + "元");
            }
        }

        HintFullDown();
        mConfirmOrderBtn.setText("结算(" + String.valueOf(mNum) + ")");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Keeps the menu so updataView can reset the edit title once the basket empties.
        inflater.inflate(R.menu.menu_basket_edit, menu);
        mMenu = menu;
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Switches between edit and done by comparing the item's current title text. An empty list
     * shows a toast and returns false without changing mode.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (mList.size() == 0) {
            if (getActivity() != null) {
                ToastUtil.toast(getContext(), "暂时没有可编辑的商品");
            }
            return false;
        } else {
            if (mAdapter != null) {
                if (item.getTitle().toString().equals("编辑")) {
                    item.setTitle("完成");
                    mAdapter.setIsEdit(true);
                    isEdit = true;
                    mAdapter.notifyDataSetChanged();
                } else if (item.getTitle().toString().equals("完成")) {
                    item.setTitle("编辑");
                    mAdapter.setIsEdit(false);
                    isEdit = false;
                    mAdapter.notifyDataSetChanged();
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
