/*
 * Shows a list of hot-sale products, one item_basket_hot_sale card per Product, filled by
 * BasketHotSaleViewHolder.bind with the Context passed to the constructor.
 */
package io.almezo.takeout.basket;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.almezo.common.ItemClickListener;
import io.almezo.models.Product;
import io.almezo.takeout.R;

import java.util.ArrayList;

public class BasketHotSaleAdapter extends RecyclerView.Adapter<BasketHotSaleViewHolder> {
    public static final String TAG = "DiscoverySaleAdapter";

    private ArrayList<Product> mData;
    private Context mContext;
    private ItemClickListener mItemClickListener;

    /**
     * The list reference is stored as is, so later changes the caller makes to it appear here
     * after the adapter is notified.
     */
    public BasketHotSaleAdapter(Context context, ArrayList<Product> data) {
        mContext = context;
        mData = data;
    }

    /**
     * Each holder keeps the listener it gets at creation, so this must be called before the first
     * layout.
     */
    public void setItemClickListener(ItemClickListener listener) {
        mItemClickListener = listener;
    }

    @Override
    public BasketHotSaleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_basket_hot_sale, parent, false);
        BasketHotSaleViewHolder viewHolder = new BasketHotSaleViewHolder(view, mItemClickListener);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(BasketHotSaleViewHolder holder, int position) {
        Product product = mData.get(position);
        holder.bind(mContext, product);
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }
}
