/*
 * Shows one shop's header (logo, name, description, order and browse counts) above a two-column
 * product grid that loads page by page. onCreate reads the shop ID and takes any shop cached in
 * DataStore. Creating the view binds the views, then starts the shop request and the first product
 * page together. The shop answer, success or failure, attaches the listeners. mIsLoadingMore and
 * mNoMoreItems are shared by the scroll listener and the paging callbacks: they keep one page
 * request in flight and stop at the server's total.
 */
package io.almezo.shop.market;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import io.almezo.api.AlmezoApiHandler;
import io.almezo.api.AlmezoVolleyClient;
import io.almezo.common.AppState;
import io.almezo.common.BaseFragment;
import io.almezo.common.Basket;
import io.almezo.common.ItemClickListener;
import io.almezo.data.DataStore;
import io.almezo.models.Product;
import io.almezo.models.ProductList;
import io.almezo.models.Shop;
import io.almezo.shop.R;
import io.almezo.shop.products.ShopDetailProductAdapter;

import java.util.ArrayList;

public class NewMarketShopDetailFragment extends BaseFragment implements View.OnClickListener, ItemClickListener
{
    public static final String TAG = NewMarketShopDetailFragment.class.getSimpleName();

    private String mShopID;
    private Shop mShop;

    private RecyclerView mProductListView;
    private TextView mShopAddress;

    private ShopDetailProductAdapter mProductAdapter;

    private ImageView mShopLogo;
    private TextView mShopName;
    private TextView mBrowseCount;
    private TextView mOrderCount;
    private NestedScrollView mNestedScrollView;
    private TextView mProductCount;

    private int mToolbarHeight;

    private ArrayList<Product> mProducts = new ArrayList<>();
    private GridLayoutManager mLayoutManager;

    private boolean mIsLoadingMore = false;
    private boolean mNoMoreItems = false;

    /**
     * The keys "ShopID" and "Height" must match the ones onCreate reads.
     */
    public static NewMarketShopDetailFragment newInstance(String shopID, int height) {
        NewMarketShopDetailFragment fragment = new NewMarketShopDetailFragment();
        Bundle args = new Bundle();
        args.putString("ShopID", shopID);
        args.putInt("Height", height);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public boolean shouldShowToolbarBottom() {
        return true;
    }

    @Override
    public String getTitle() {
        // The shop name is used once mShop is set, either from the DataStore copy read in onCreate
        // or from the fetched shop. Otherwise a fixed title is returned.
        return mShop != null ? mShop.name : "店铺详情";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onCreateOptionsMenu is not called for this fragment.
        setHasOptionsMenu(true);

        mShopID = getArguments().getString("ShopID");
        mToolbarHeight = getArguments().getInt("Height");
        // getInt returns 0 for a missing key, so both a missing height and an explicit 0 fall back
        // to 120.
        if(mToolbarHeight == 0) {
            mToolbarHeight = 120;
        }
        // This may return a shop stored by an earlier StoreShop, which lets the title and the call
        // action work before the fetch ends. The header views are filled only by updateShop after
        // the fetch.
        mShop = DataStore.from(getActivity()).GetShop(mShopID);

        // setupViews hands this instance to the adapter and getAllProducts changes it in place, so
        // it must not be reassigned after setupViews.
        mProducts = new ArrayList<>();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_shop_detail, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.action_call) {
            // With no shop known, false is returned without calling super.
            if(mShop == null) {
                return false;
            }

            Intent intent = new Intent("io.almezo.shop.service");
            startIntent(intent);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_shop_detail_market, container, false);
        bindViews(rootView);
        return rootView;
    }

    private void bindViews(View rootView) {
        mShopLogo = (ImageView) rootView.findViewById(R.id.shop_logo);
        mShopName = (TextView) rootView.findViewById(R.id.shop_name);
        mBrowseCount = (TextView) rootView.findViewById(R.id.browse_count);
        mOrderCount = (TextView) rootView.findViewById(R.id.order_count);
        mShopAddress = (TextView) rootView.findViewById(R.id.shop_address_tv);
        mProductListView = (RecyclerView) rootView.findViewById(R.id.product_list);
        mNestedScrollView = (NestedScrollView) rootView.findViewById(R.id.nestedScrollView);
        mProductCount = (TextView) rootView.findViewById(R.id.product_count);

        setupViews();
    }

    private void setupViews() {
        mProductListView.setHasFixedSize(true);
        // The grid sits inside a NestedScrollView, so its own scrolling is off. The scroll view's
        // listener drives paging instead.
        mProductListView.setNestedScrollingEnabled(false);
        mProductAdapter = new ShopDetailProductAdapter(getActivity(), mProducts);
        mLayoutManager = new GridLayoutManager(getContext(), 2);
        mProductListView.setLayoutManager(mLayoutManager);
        mProductListView.setAdapter(mProductAdapter);

        // Both requests start together, so a product page can arrive before the shop. Taps and
        // paging still wait for attachListeners.
        getShopData();
        getAllProducts(true);
    }

    /**
     * Called once the shop's answer comes, so logo clicks, product clicks and paging stay off until
     * then. After a failed answer mShop may still be null, and the logo then does nothing.
     */
    private void attachListeners() {
        mShopLogo.setOnClickListener(this);
        mProductAdapter.setItemClickListener(this);
        // rows made before the shop loaded hold no listener: the list makes them again
        mProductListView.setAdapter(mProductAdapter);

        mNestedScrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener()
        {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY)
            {
                // With 20 products (positions 0 to 19), loading starts once position 18 or later
                // is visible, since 18 >= 20 - 2.
                int lastVisibleItem = mLayoutManager.findLastVisibleItemPosition();
                int totalItemCount = mLayoutManager.getItemCount();
                if (lastVisibleItem >= totalItemCount - 2 && !mIsLoadingMore && !mNoMoreItems)
                {
                    getAllProducts(false);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateToolbar();
    }

    private void getAllProducts(boolean force)
    {
        Log.e("getAllProducts", "" + force);
        // Only one page request runs at a time. A call made while one is pending is dropped, even
        // a forced reload.
        if (mIsLoadingMore) {
            return;
        }
        mIsLoadingMore = true;

        // A forced load starts over from offset 0. The cleared list appears when the answer's
        // notifyDataSetChanged runs.
        if (force) {
            mNoMoreItems = false;
            mProducts.clear();
        }

        int start = 0;
        if (!force)
        {
            // Otherwise the offset is the count already held. For example, with 20 products
            // loaded, the next request starts at 20.
            start = mProducts.size();
        }

        AlmezoVolleyClient.with(this).getShopProducts(mShopID, start
                , new AlmezoApiHandler<ProductList>() {
                    @Override
                    public void onSuccess(int statusCode, ProductList response) {
                        mIsLoadingMore = false;
                        mNoMoreItems = false;

                        // The size is taken before addAll, so response.count is added to it.
                        // Example: 20 held, a page of 10 and a total of 30 give 20 + 10 >= 30, so
                        // paging stops.
                        if (mProducts.size() + response.count >= response.total) {
                            mNoMoreItems = true;
                        }
                        mProducts.addAll(response.items);
                        mProductAdapter.notifyDataSetChanged();
                    }
                    @Override
                    public void onFailure(int statusCode, String response) {
                        // A failure clears only the loading flag. mNoMoreItems is unchanged, so
                        // the next scroll near the end retries.
                        mIsLoadingMore = false;
                    }
                });
    }

    private void updateToolbar()
    {
        // The badge is refreshed on each resume, not when the basket changes. A count of 0 or less
        // hides it.
        int num = Basket.getTotalCount();
        if (num > 0) {
            mProductCount.setText("" + num);
            mProductCount.setVisibility(View.VISIBLE);
        } else {
            mProductCount.setVisibility(View.GONE);
        }
    }

    private void updateShop(Shop shop) {
        if(shop != null) {
            mShopName.setText(shop.name);
            if(shop.logo != null) {
                Glide.with(getActivity())
                        .load(shop.logo + AppState.PICTURE_SMALL)
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .into(mShopLogo);
            } else {
                mShopLogo.setImageResource(R.drawable.qm_logo_gray);
            }

            // The description is shown in mShopAddress after a fixed label. A null description
            // leaves only the label.
            String address = "[店铺简介] ";
            if(shop.description != null) {
                address += shop.description;
            }

            mShopAddress.setText(address);
            mOrderCount.setText("订单数：" + shop.orderCount);
            String browse = shop.browseCount + "浏览过该店";
            mBrowseCount.setText(browse);
        }
    }

    private void getShopData() {
        AlmezoVolleyClient.with(this).getShop(mShopID, new AlmezoApiHandler<Shop>() {
            @Override
            public void onSuccess(int statusCode, Shop response) {
                // The browse is recorded only after the shop loads, and the result of that call is
                // ignored either way.
                AlmezoVolleyClient.with(getContext()).addShopBrowse(mShopID, new AlmezoApiHandler<Shop>() {
                    @Override
                    public void onSuccess(int statusCode, Shop response) {

                    }

                    @Override
                    public void onFailure(int statusCode, String response) {

                    }
                });

                // The fresh copy is stored for a later DataStore lookup in onCreate. mShop is set
                // before attachListeners, so the logo click sees it.
                DataStore.from(getContext()).StoreShop(response);
                mShop = response;
                updateShop(response);
                attachListeners();
            }
            @Override
            public void onFailure(int statusCode, String response) {
                attachListeners();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // The extra passed on is the shop's apiId, not mShopID.
        if(v.getId() == R.id.shop_logo && mShop != null) {
            Intent intent = new Intent("io.almezo.shop.description");
            intent.putExtra("ShopID", mShop.apiId);
            startIntent(intent);
        }
    }

    private void onProductClick(Product p) {
        Intent intent = new Intent("io.almezo.shop.product.detail");
        intent.putExtra("ProductID", p.apiID);
        startIntent(intent);
    }

    @Override
    public void onItemClick(View view, int position) {
        // Only taps on the product_item view open details. The position indexes mProducts, the
        // list handed to the adapter in setupViews.
        if (view.getId() == R.id.product_item) {
            Product product = mProducts.get(position);
            onProductClick(product);
        }
    }
}
