/*
 * Adapts the fragment's list of orders to cards, inflating one card per order. It hands the data
 * binding to OrderViewHolder.Bind together with the context and the owning fragment. The list is
 * held by reference, so the fragment's changes appear after its notify calls.
 */
package io.almezo.order.market;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.almezo.common.BaseFragment;
import io.almezo.common.ItemClickListener;
import io.almezo.models.Order;
import io.almezo.order.R;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class OrderSellerListNewAdapter extends RecyclerView.Adapter<OrderViewHolder> {

    private ItemClickListener mItemClickListener;
    private BaseFragment mFragment;
    private ArrayList<Order> mList;
    private Context context;
    private SimpleDateFormat sdf;
    private static final DecimalFormat priceFormat = new DecimalFormat("##0.##");

    public OrderSellerListNewAdapter(Context context, BaseFragment fragment, ArrayList<Order> OrderList) {
        this.context = context;
        mList = OrderList;
        mFragment = fragment;
        sdf = new SimpleDateFormat("yy/MM/dd HH:mm");
    }

    /* (non-Javadoc)
     * @see android.support.v7.widget.RecyclerView.Adapter#onCreateViewHolder(android.view.ViewGroup, int)
     */
    @Override
    public OrderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_order_new, parent, false);
        // The listener is read as each card is created, so setItemClickListener must be called
        // before the first layout. Cards made earlier keep a null listener and ignore taps.
        return new OrderViewHolder(context, view, mItemClickListener);
    }


    public void setItemClickListener(ItemClickListener listener){
        mItemClickListener = listener;
    }


	/* (non-Javadoc)
     * @see android.support.v7.widget.RecyclerView.Adapter#onBindViewHolder(android.support.v7.widget.RecyclerView.ViewHolder, int)
     */
    @Override
    public void onBindViewHolder(final OrderViewHolder holder,final int position) {
        Order order = mList.get(position);
        // A null entry leaves the recycled card showing its previous order.
        if (order != null) {
            holder.Bind(order, context,mFragment);

        }
    }

    /* (non-Javadoc)
     * @see android.support.v7.widget.RecyclerView.Adapter#getItemCount()
     */
    @Override
    public int getItemCount() {
        return mList.size();
    }

}
