/*
 * Holds the views of one order card and fills them from an Order in Bind. Its four action buttons
 * all report to a single ItemClickListener with the card's adapter position. Product rows inside
 * the card use their own nested adapter, which opens a product's detail screen through the given
 * fragment. Which action buttons appear depends on the order's status and its logistics flag.
 */
package io.almezo.order.market;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import io.almezo.common.BaseFragment;
import io.almezo.common.ItemClickListener;
import io.almezo.models.Order;
import io.almezo.models.Product;
import io.almezo.order.OrderFragment;
import io.almezo.order.R;

import java.text.DecimalFormat;

public class OrderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

    private static final DecimalFormat priceFormat = new DecimalFormat("##0.##");

    private RecyclerView list;
    private TextView mShopName;
    private TextView mOrderStatusTv;
    private TextView mOrderCreateTime;
    private TextView mReceiver;
    private TextView mPhone;
    private TextView mAddress;
    private TextView mRemark;
    private TextView mOrderPrice;
    private View mActionReviewBtn;
    private View mActionCheckBtn;
    private View mActionShop;
    private View mLogisticsBtn;
    private ItemClickListener mItemClickListener;
    /**
     * Every id looked up here must exist in the inflated layout, since the buttons and the product
     * list are used without null checks.
     */
    public OrderViewHolder(Context context, View itemView,ItemClickListener listener) {
        super(itemView);
        mItemClickListener = listener;

        mShopName = (TextView) itemView.findViewById(R.id.shop_name);
        mOrderStatusTv = (TextView) itemView.findViewById(R.id.order_status_tv);
        mOrderCreateTime = (TextView) itemView.findViewById(R.id.create_time_tv);
        mReceiver = (TextView) itemView.findViewById(R.id.receiver_tv);
        mPhone = (TextView) itemView.findViewById(R.id.phone_tv);
        mAddress = (TextView) itemView.findViewById(R.id.address_tv);
        mRemark = (TextView) itemView.findViewById(R.id.remark_tv);
        mOrderPrice = (TextView) itemView.findViewById(R.id.order_price);
        mActionReviewBtn = itemView.findViewById(R.id.action_remark);
        mActionShop = itemView.findViewById(R.id.action_shop);
        mLogisticsBtn=itemView.findViewById(R.id.action_logistics);
        mActionCheckBtn = itemView.findViewById(R.id.action_check);
        list = (RecyclerView) itemView.findViewById(R.id.product_list);
        list.setHasFixedSize(true);
        list.clearOnScrollListeners();
        // The nested list gets its layout manager once here; each Bind only swaps its adapter.
        list.setLayoutManager(new LinearLayoutManager(context));
        mActionReviewBtn.setOnClickListener(this);
        mActionCheckBtn.setOnClickListener(this);
        mActionShop.setOnClickListener(this);
        mLogisticsBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
          if (mItemClickListener!=null){
              // The listener tells which button was tapped from v's id.
              mItemClickListener.onItemClick(v,getAdapterPosition());
          }
    }

    /**
     * order.orderProducts and order.status must be non-null, as both are read further down without
     * checks.
     */
    public void Bind(final Order order , Context context, final BaseFragment fragment){
        if (order!=null){
            if (order.isShowLogistics==true){
                mLogisticsBtn.setVisibility(View.VISIBLE);
            }else{
                mLogisticsBtn.setVisibility(View.GONE);
            }
            if (!TextUtils.isEmpty(order.remark)) {
                mRemark.setVisibility(View.VISIBLE);
                mRemark.setText("备注：" + order.remark);
            } else {
                mRemark.setVisibility(View.GONE);
            }
            // A new nested adapter is built on every bind, over the order's own product list.
            OrderProductListAdapter adapter = new OrderProductListAdapter(context, order.orderProducts.items);
            adapter.setItemClickListener(new ItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    Intent intent = new Intent(OrderFragment.ACTION_PRODUCT_DETAIL);
                    Product product = order.orderProducts.items.get(position).product;
                    if(product!=null) {
                        boolean isFromOrder = false;
                        // productType must be non-null. Only "NewUser" sets the FromOrder extra to
                        // true.
                        if (product != null && product.productType.equals("NewUser")) {
                            isFromOrder = true;
                        }
                        intent.putExtra(OrderFragment.ARG_PRODUCT_ID, product.apiID);
                        intent.putExtra("FromOrder", isFromOrder);
                        fragment.startIntent(intent);
                    }
                }
            });
            list.setAdapter(adapter);
            // With no shop, the shop name keeps whatever a recycled card showed.
            if(order.shop!=null)
                mShopName.setText(order.shop.name);
            // Prints at most two decimals and drops trailing zeros: 12.0 prints "12元" and 12.5
            // prints "12.5元".
            mOrderPrice.setText(priceFormat.format(order.price) + "元");
            mOrderCreateTime.setText("下单：" + order.createTime);
            mReceiver.setText("收货人：" + order.receiver);
            // Concatenating with "" turns a null telephone into the text "null".
            mPhone.setText("" + order.telephone);
            mAddress.setText("收货地址：" + order.address);

            // Both buttons are hidden and the label cleared first, then set again by status,
            // because a recycled card keeps its previous visibility and text.
            mActionReviewBtn.setVisibility(View.GONE);
            mActionCheckBtn.setVisibility(View.GONE);
            mOrderStatusTv.setText("");
            // status must not be null. "Ship" and any status not listed here show no label, as on
            // a new card.
            if (order.status.equals("Pay")) {
                mOrderStatusTv.setText("配送中");
            }
            if (order.status.equals("Confirm")) {
                mOrderStatusTv.setText("已配送");
                mActionReviewBtn.setVisibility(View.VISIBLE);
            }
            // Only orders in this status show the check button, which OrderSellerListFragment
            // handles by confirming the order and removing it from the list.
            if(order.status.equals("Ship")) {
                // 发货状态
                mActionCheckBtn.setVisibility(View.VISIBLE);
            }
            if (order.status.equals("Refunding")) {
                mOrderStatusTv.setText("退款中");
            }
            if (order.status.equals("RefundFinish")) {
                mOrderStatusTv.setText("已退款");
            }


        }
    }






}
