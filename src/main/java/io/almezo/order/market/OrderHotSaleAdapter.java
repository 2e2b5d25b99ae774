/*
 * Binds products from a shared list into hot-sale cards and hands each card holder the click
 * listener.
 */
package io.almezo.order.market;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.almezo.common.ItemClickListener;
import io.almezo.models.Product;
import io.almezo.order.R;

import java.util.ArrayList;

public class OrderHotSaleAdapter extends RecyclerView.Adapter<OrderHotSaleViewHolder>
{

    public static final String TAG = OrderHotSaleAdapter.class.getSimpleName();

    private Context mContext;
    private ArrayList<Product> mData;
    private ItemClickListener mItemClickListener;

    public OrderHotSaleAdapter(Context context, ArrayList<Product> data)
    {
        mContext = context;
        // The list is kept by reference, so the owner fills it and then calls
        // notifyDataSetChanged.
        mData = data;
    }

    /**
     * Holders receive the listener when they are created, so it must be set before the
     * RecyclerView builds its first holder; holders made earlier keep the old value.
     */
    public void setItemClickListener(ItemClickListener listener)
    {
        mItemClickListener = listener;
    }

    @Override
    public OrderHotSaleViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_order_hot_sale, parent, false);
        return new OrderHotSaleViewHolder(view, mItemClickListener);
    }

    @Override
    public void onBindViewHolder(OrderHotSaleViewHolder holder, int position)
    {
        // mContext from the constructor, not the parent's context, is passed to bind for image
        // loading.
        Product product = mData.get(position);
        holder.bind(mContext, product);
    }

    @Override
    public int getItemCount()
    {
        return mData.size();
    }
}
