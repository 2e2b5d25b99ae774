/*
 * Loads one order's tracking events and a list of hot products with two independent requests
 * started in onCreate, and shows them on one scrolling screen once both have succeeded. Both
 * adapters are built in onCreate around the fragment's own lists, so each success callback fills
 * its list in place and notifies its adapter. Views are bound later in onCreateView, and the
 * callbacks and afterLoad use those views, so responses are expected to arrive after the view
 * exists. A click on a hot product sends a product-detail intent carrying that product's id.
 */
package io.almezo.order.logistics;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import io.almezo.api.AlmezoApiHandler;
import io.almezo.api.AlmezoVolleyClient;
import io.almezo.common.AppState;
import io.almezo.common.BaseFragment;
import io.almezo.common.ItemClickListener;
import io.almezo.models.Logistics;
import io.almezo.models.LogisticsList;
import io.almezo.models.Product;
import io.almezo.models.ProductList;
import io.almezo.order.OrderFragment;
import io.almezo.order.R;
import io.almezo.order.market.OrderHotSaleAdapter;

import java.util.ArrayList;

/**
 * Shows the tracking events for one order above a two-column grid of hot products. The loading
 * image stays up until both requests have succeeded or one has failed.
 */
public class OrderLogisticsListFragment extends BaseFragment
{
    public static final String TAG = "OrderLogisticsListFragment";

    private RecyclerView mRecyclerView;
    private RecyclerView mHotListView;
    private ImageView mLoadingMoreImg;
    private TextView mCompanyNameTV;
    private TextView mLNumberTV;
    private NestedScrollView mScrollView;
    private OrderLogiticsListAdapter mAdapter;
    private LinearLayoutManager mLayoutManager;
    private OrderHotSaleAdapter mOrderHotSaleAdapter;

    /**
     * Order id, company name and tracking number, read back from the arguments in onCreate; the
     * order id keys the tracking request and the other two only label the header.
     */
    private String mOrderID;
    private String mLNumber;
    private String mCName;

    /**
     * Both lists are shared by reference with the adapters created in onCreate, so they must be
     * changed in place and never reassigned.
     */
    private ArrayList<Logistics> mLogisticsList = new ArrayList<>();
    private ArrayList<Product> mHotList = new ArrayList<>();
    /**
     * Set only in the success callbacks. A failed request leaves its flag false, so afterLoad
     * never shows the content; the failure only takes the loading image down.
     */
    private boolean mLogiticsLoaded = false;
    private boolean mHotProductLoaded = false;

    public OrderLogisticsListFragment(){}

    /**
     * The three values go into the arguments Bundle rather than fields so the framework can
     * rebuild the fragment with them; onCreate reads them back.
     */
    public static OrderLogisticsListFragment newInstance(String orderID, String cName, String lNumber){
        OrderLogisticsListFragment fragment = new OrderLogisticsListFragment();
        Bundle args = new Bundle();
        args.putString(OrderFragment.ARG_ORDER_ID, orderID);
        args.putString(OrderFragment.ARG_COMPANY_NAME, cName);
        args.putString(OrderFragment.ARG_LOGISTICS_NUMBER, lNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mOrderID = getArguments().getString(OrderFragment.ARG_ORDER_ID);
        mCName = getArguments().getString(OrderFragment.ARG_COMPANY_NAME);
        mLNumber = getArguments().getString(OrderFragment.ARG_LOGISTICS_NUMBER);
        // The adapters are made before getData so the success callbacks always have an adapter to
        // notify.
        mAdapter = new OrderLogiticsListAdapter(getContext(), mLogisticsList);
        mOrderHotSaleAdapter = new OrderHotSaleAdapter(getContext(), mHotList);
        getData();
    }

    @Override
    public String getTitle()
    {
        return "物流详情";
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    public void getData(){
        // Tracking events are appended to the list the adapter already holds; a null item list
        // still counts as loaded, so an order with no events shows an empty timeline.
        AlmezoVolleyClient.with(getContext()).getLogistics(mOrderID, new AlmezoApiHandler<LogisticsList>() {
            @Override
            public void onSuccess(int statusCode, LogisticsList response) {
                if(response.items != null){
                    mLogisticsList.addAll(response.items);
                }
                mAdapter.notifyDataSetChanged();
                mLogiticsLoaded = true;
                afterLoad();
            }

            @Override
            public void onFailure(int statusCode, String response) {
                mLoadingMoreImg.setVisibility(View.GONE);
            }
        });

        AlmezoVolleyClient.with(getContext()).getHotProducts(AppState.MarketID, new AlmezoApiHandler<ProductList>() {
            @Override
            public void onSuccess(int statusCode, ProductList response) {
                // The hot list is cleared before it is filled, and a null or empty response leaves
                // it empty but still marks the request as loaded.
                mHotList.clear();
                if(response != null && response.items != null && response.items.size() > 0){
                    mHotList.addAll(response.items);
                }
                mOrderHotSaleAdapter.notifyDataSetChanged();
                mHotProductLoaded = true;
                afterLoad();
            }

            @Override
            public void onFailure(int statusCode, String response) {
                mLoadingMoreImg.setVisibility(View.GONE);
            }
        });
    }

    // Shows the content only once both requests have finished
    private void afterLoad(){
        // Each success calls this, so the second response to arrive shows the content: if tracking
        // finishes first the flags are true and false and nothing happens, and when hot products
        // finish they are both true and the scroll view appears.
        if(mHotProductLoaded && mLogiticsLoaded){
            mScrollView.setVisibility(View.VISIBLE);
            mLoadingMoreImg.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The click listener must be on the hot-sale adapter before the grid creates its first
        // holder, since each holder takes the listener when it is built; attaching it here, before
        // the view is laid out, meets that.
        View rootView = inflater.inflate(R.layout.fragment_order_logistics, container, false);
        bindViews(rootView);
        attachListeners();
        return rootView;
    }

    private void bindViews(View mRootLayout) {
        mRecyclerView = (RecyclerView) mRootLayout.findViewById(R.id.logistics_list);
        mHotListView = (RecyclerView) mRootLayout.findViewById(R.id.hot_sell_list);
        mScrollView = (NestedScrollView) mRootLayout.findViewById(R.id.scrollview);
        mCompanyNameTV = (TextView)mRootLayout.findViewById(R.id.l_company_name);
        mLNumberTV = (TextView)mRootLayout.findViewById(R.id.logistics_number);
        mLoadingMoreImg = (ImageView)mRootLayout.findViewById(R.id.loading_img);
        // Glide loads the loading drawable into the image, which stays visible until afterLoad or
        // a failure callback hides it.
        Glide.with(getContext()).load(R.drawable.ic_load_more).into(mLoadingMoreImg);
        setupViews();
    }

    private void setupViews() {
        // Turns off the over-scroll glow on the outer scroll view; the check only passes on API
        // level 9 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
            mScrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mHotListView.setHasFixedSize(true);
        // Hot products are laid out two per row, while the tracking events use the vertical linear
        // layout above.
        mHotListView.setLayoutManager(new GridLayoutManager(getContext(), 2));
        mHotListView.setAdapter(mOrderHotSaleAdapter);
        // The header labels come from the arguments; a null company name or number is concatenated
        // as the text null.
        mCompanyNameTV.setText("物流公司: " + mCName);
        mLNumberTV.setText("快递单号: " + mLNumber);
    }

    private void attachListeners(){
        mOrderHotSaleAdapter.setItemClickListener(new ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The position indexes mHotList directly because it is the same list the hot-sale
                // adapter shows.
                Product p = mHotList.get(position);
                String id = p.apiID;
                Intent intent = new Intent(OrderFragment.ACTION_PRODUCT_DETAIL);
                intent.putExtra(OrderFragment.ARG_PRODUCT_ID, id);
                startIntent(intent);
            }
        });
    }
}
