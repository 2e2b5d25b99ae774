/*
 * Shows a seller's orders filtered by the state passed to newInstance, loading them from the
 * order-list API in pages and appending more as the user scrolls to the end. The fragment owns the
 * Orders list and the adapter reads the same list, so each change is followed by a notify call.
 * Taps on buttons inside an order card come back through onItemClick with the view and position.
 * They open logistics, the shop, a contact dialog, a review, or a dialog for checking an order. A
 * review started from a card records that card's position in resultList, which onResume reads to
 * mark that order as confirmed.
 */
package io.almezo.order.market;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import io.almezo.api.AlmezoApiHandler;
import io.almezo.api.AlmezoVolleyClient;
import io.almezo.common.BaseFragment;
import io.almezo.common.ItemClickListener;
import io.almezo.models.Order;
import io.almezo.models.OrderList;
import io.almezo.models.OrderProduct;
import io.almezo.models.OrderRemark;
import io.almezo.models.Result;
import io.almezo.order.OrderFragment;
import io.almezo.order.R;

import java.util.ArrayList;

public class OrderSellerListFragment extends BaseFragment implements ItemClickListener,View.OnClickListener {
    public static final String TAG = "OrderSellerListFragment";

    private OrderSellerListNewAdapter mAdapter;

    private View mNoOrderLayout;
    private LinearLayoutManager mLayoutManager;

    /**
     * Guards against overlapping requests: it is set when a request starts and cleared by either
     * callback.
     */
    private boolean mIsLoadingMore = false;
    /**
     * Set once the loaded count reaches the server's total. While set, the scroll listener asks
     * for no more pages.
     */
    private boolean mNoMoreItems = false;

    private RecyclerView mRecyclerView;
    /**
     * Order state sent with each list request. onCreate replaces it with the "State" argument.
     */
    private String CurrentState ="0";


    private ArrayList<Order> Orders = new ArrayList<>();
    /**
     * Set by the review action to a list whose first entry is the tapped card's position as text,
     * and handed to the review screen.
     */
    private ArrayList<String> resultList;
    @Override
    public boolean isEmbedded() {
        return true;
    }


    public static OrderSellerListFragment newInstance(String state) {
        OrderSellerListFragment fragment = new OrderSellerListFragment();
        Bundle args = new Bundle();
        // Stores the state under "State", the key onCreate reads back.
        args.putString("State", state);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() returns null unless arguments were set, so a fragment created without
        // newInstance or its own "State" argument fails here.
        CurrentState=getArguments().getString("State");
        // The adapter is built before any view exists and shares the Orders list, so later
        // additions and clears reach it through notify calls alone.
        mAdapter = new OrderSellerListNewAdapter(getContext(), this,Orders);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_order_list1, container, false);
        bindViews(rootView);
        attachListeners();
        // Loads the first page from offset 0 each time the view is created.
        getData(true);

        return rootView;
    }

    private View mGoMain;
    private ImageView mLoadMoreImg;
    private View mLoadMoreHintView;
    private ImageView mAddLoadImg;
    private View mAddLoadLayout;

    private void bindViews(View mRootLayout) {

        mNoOrderLayout = mRootLayout.findViewById(R.id.no_order_layout);
        mRecyclerView = (RecyclerView) mRootLayout.findViewById(R.id.order_all1);
        mGoMain = mRootLayout.findViewById(R.id.go_main);
        mLoadMoreImg = (ImageView) mRootLayout.findViewById(R.id.loadmore_img);
        mLoadMoreHintView = mRootLayout.findViewById(R.id.loadmore_hint_layout);
        mAddLoadImg = (ImageView) mRootLayout.findViewById(R.id.add_load_img);
        mAddLoadLayout = mRootLayout.findViewById(R.id.add_img_layout);

        Glide.with(getContext()).load(R.drawable.ic_load_more).into(mLoadMoreImg);
        Glide.with(getContext()).load(R.drawable.ic_load_more).into(mAddLoadImg);

        setupViews();
    }
    /**
     * Requests one page of orders. With forceRefresh it scrolls to the top, resets the end-of-list
     * flag and starts at offset 0, while the current orders stay shown until the reply replaces
     * them. Without forceRefresh it asks for the page after the orders already held. A call made
     * while a request is running does nothing except the scroll.
     */
    public void getData(final boolean forceRefresh) {
         if (forceRefresh)
            mRecyclerView.scrollToPosition(0);
        if (!mIsLoadingMore) {
            if (forceRefresh)
                mNoMoreItems = false;

            mIsLoadingMore = true;
            // Paging is by count: with 20 orders held, the next request starts at offset 20.
            int offset = Orders.size();
            if (forceRefresh) {
                mAddLoadLayout.setVisibility(View.VISIBLE);
                offset = 0;
            } else {
                mLoadMoreHintView.setVisibility(View.VISIBLE);
            }
            AlmezoVolleyClient.with(getContext()).getUserOrderList(
                    CurrentState,
                    offset,
                    new AlmezoApiHandler<OrderList>() {
                        @Override
                        public void onSuccess(int statusCode, OrderList response) {
                            mIsLoadingMore = false;
                            if (forceRefresh) {
                                // Old orders are dropped only here, on success, so a failed
                                // refresh leaves them in place.
                                Orders.clear();
                                // resultList's index (the reviewed card) pointed into the old orders
                                resultList = null;
                                mAddLoadLayout.setVisibility(View.GONE);
                            } else {
                                // Reset here and set again below when the reply carries items.
                                mNoMoreItems = false;
                                mLoadMoreHintView.setVisibility(View.GONE);
                            }
                            if (response != null) {
                                if (response.items.size() != 0) {
                                    if(mNoOrderLayout.getVisibility()==View.VISIBLE)
                                        mNoOrderLayout.setVisibility(View.GONE);
                                    Orders.addAll(response.items);
                                    // For example, with a total of 45, holding 40 keeps loading
                                    // possible, and reaching 45 stops it.
                                    if (Orders.size() >= response.total) {
                                        mNoMoreItems = true;
                                    } else {
                                        mNoMoreItems = false;
                                    }
                                } else if (forceRefresh) { //空时显示空内容
                                    mNoOrderLayout.setVisibility(View.VISIBLE);
                                }
                            }

                            // A full rebind is used because a refresh may have replaced every row.
                            mAdapter.notifyDataSetChanged();

                        }

                        @Override
                        public void onFailure(int statusCode, String response) {
                            // Clearing the flag lets a later scroll or refresh try again.
                            mIsLoadingMore = false;
                            showNetworkToast();
                        }
                    }
            );
        }

    }

    private void setupViews() {
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
    }

    private void attachListeners() {
        mAdapter.setItemClickListener(this);
        mGoMain.setOnClickListener(this);

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener(){
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Starts a load once the last item is visible: with 20 rows, reaching index 19
                // calls getData(false), unless a load is running or everything is loaded.
                int lastVisibleItem = mLayoutManager.findLastVisibleItemPosition();
                int totalItemCount = mLayoutManager.getItemCount();
                if (lastVisibleItem >= totalItemCount-1
                        && !mIsLoadingMore && !mNoMoreItems
                        ) {
                    getData(false);
                }
                super.onScrolled(recyclerView, dx, dy);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to the fragment, for example after the review screen. It needs at
        // least two entries and parses the first, the reviewed card's position, as an int.
        if (resultList!=null&&resultList.size()>1){
            int position=Integer.parseInt(resultList.get(0));
            // Only the local copy changes. On rebind, status "Confirm" makes the card show the
            // review button.
            Orders.get(position).status="Confirm";
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Dispatches on the id of the tapped button inside the card. The ids are tested one after
     * another, and position is the card's adapter position, used directly as an index into Orders.
     */
    @Override
    public void onItemClick(View view, int position) {
        if (view.getId()==R.id.action_logistics){
            final Order o = Orders.get(position);
            String orderID = o.apiID;
            String logistics=o.logistics;
            String waybill=o.waybill;
            //物流查看
            Intent intent = new Intent(OrderFragment.ACTION_LOGISTICS);
            intent.putExtra(OrderFragment.ARG_ORDER_ID, orderID);
            intent.putExtra(OrderFragment.ARG_COMPANY_NAME, logistics);
            intent.putExtra(OrderFragment.ARG_LOGISTICS_NUMBER, waybill);
            startIntent(intent);
        }

        if (view.getId()==R.id.commodity_details_tv) {
            final Order order = Orders.get(position);
            final AppCompatDialog dialog = new AppCompatDialog(view.getContext());
            dialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);//去掉标题栏
            dialog.setContentView(R.layout.dialog_chat);
            dialog.setCancelable(true);
            dialog.show();
            TextView callBtn = (TextView) dialog.findViewById(R.id.call_btn);
            callBtn.setText("拨打电话");
            callBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //电话查看
                    Intent intent = new Intent(OrderFragment.ACTION_PHONE);
                    // order and dialog are captured at tap time, so the dialog acts on the order
                    // that was tapped even if the list changes while it is open.
                    intent.putExtra(OrderFragment.ARG_PHONE, order.shop.telephone);
                    startIntent(intent);
                    dialog.dismiss();
                }
            });
            TextView addressBtn = (TextView) dialog.findViewById(R.id.map_btn);
            addressBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without a map URL the dialog stays open and only a toast is shown, and only
                    // while the fragment is attached.
                    if (order.shop.map==null) {
                        if (getActivity()!=null)
                            Toast.makeText(getActivity(), "该商家暂无地图",Toast.LENGTH_SHORT).show();
                    }else {
                        //地图查看
                        Intent intent = new Intent(OrderFragment.ACTION_MAP);
                        intent.putExtra(OrderFragment.ARG_MAP_URL, order.shop.map);
                        startIntent(intent);
                        dialog.dismiss();
                    }
                }
            });

            View cancel = dialog.findViewById(R.id.cancel_btn);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                        dialog.dismiss();
                }
            });
        }
        if(view.getId()==R.id.action_shop){
            final Order order = Orders.get(position);
            //进入店铺
            Intent intent = new Intent(OrderFragment.ACTION_ORDER_GO_SHOP);
            intent.putExtra(OrderFragment.ARG_SHOP_ID, order.shop.apiId);
            startIntent(intent);
        }
        if (view.getId()==R.id.action_remark){
            final Order order = Orders.get(position);
            // The static OrderRemark collection is reset and then given every product of this
            // order, so it holds only this order's products when the review screen opens.
            OrderRemark.Reset();
            for (OrderProduct p : order.orderProducts.items) {
                OrderRemark.add(p);
            }
            //传递List,去评论
            resultList =  new ArrayList<>();
            // The position is stored as text because the list travels as a string-array extra;
            // onResume parses it back.
            resultList.add(position+"");
            Intent intent = new Intent(OrderFragment.ACTION_REMARK);
            intent.putStringArrayListExtra("ResultList", resultList);
            intent.putExtra(OrderFragment.ARG_ORDER_ID, order.apiID);
            startIntent(intent);
        }
        if (view.getId()==R.id.action_check){
            final Order order = Orders.get(position);
            final AppCompatDialog dialog = new AppCompatDialog(getActivity());
            dialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);//去掉标题栏
            dialog.setContentView(R.layout.dialog_check_order);
            dialog.setCancelable(true);
            View confirm = dialog.findViewById(R.id.btn_confirm);
            View cancel = dialog.findViewById(R.id.btn_cancel);
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // confirm and cancel are compared by id, so one listener serves both buttons.
                    if (v.getId() == confirm.getId()) {
                        AlmezoVolleyClient.with(OrderSellerListFragment.this).checkOrder(
                                order.apiID,
                                new AlmezoApiHandler<Result>() {
                                    @Override
                                    public void onSuccess(int statusCode, Result response) {
                                        // The checked order leaves this list, found by its id: the
                                        // list may have changed since the tap. The parent must be a
                                        // NewOrderSellerPagerFragment, or the cast below throws
                                        // ClassCastException.
                                        for (int i = 0; i < Orders.size(); i++) {
                                            if (order.apiID.equals(Orders.get(i).apiID)) {
                                                Orders.remove(i);
                                                mAdapter.notifyItemRemoved(i);
                                                break;
                                            }
                                        }
        ((NewOrderSellerPagerFragment)getParentFragment()).refreshSendEndData();
                                    }

                                    @Override
                                    public void onFailure(int statusCode, String response) {

                                    }
                                }
                        );
                        // The dialog closes as soon as the request is sent, without waiting for
                        // the reply. A failed check leaves the list unchanged.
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
    }
    @Override
    public void onClick(View v) {
        if (v==mGoMain){
            Intent intent = new Intent(OrderFragment.ACTION_GO_MAIN);
            startIntent(intent);
        }
    }

}
