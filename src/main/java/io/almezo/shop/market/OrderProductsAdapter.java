/*
 * Adapts a product list to RecyclerView rows built from item_order_product, passing each product
 * and the context to ProductViewHolder.Bind. The click and animation listeners are handed to each
 * holder when it is created, so both setters need to run before the list first creates rows.
 */
package io.almezo.shop.market;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.almezo.common.ItemClickAnimationListener;
import io.almezo.common.ItemClickListener;
import io.almezo.models.Product;
import io.almezo.shop.R;

import java.util.ArrayList;

public class OrderProductsAdapter extends RecyclerView.Adapter
{
    private static final int TYPE_PRODUCT = 101;
    private static final int TYPE_EMPTY = 102;

    private ItemClickListener mItemClickListener;
    public ItemClickAnimationListener mAnimationListener;
    private Context mContext;
    private ArrayList<Product> mList;

    public OrderProductsAdapter(Context context, ArrayList<Product> data)
    {
        mContext = context;
        mList = data;
    }

    @Override
    public int getItemViewType(int position)
    {
        // Every position reports the product type, so each row is a product row and an empty list
        // shows no rows.
        return TYPE_PRODUCT;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // The holder stays null for any type the switch does not handle. getItemViewType only ever
        // yields TYPE_PRODUCT.
        RecyclerView.ViewHolder holder = null;

        switch (viewType)
        {
            case TYPE_PRODUCT:
                View view = LayoutInflater.from(mContext).inflate(R.layout.item_order_product, parent, false);
                holder = new ProductViewHolder(view, mItemClickListener, mAnimationListener);
                break;
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        switch (getItemViewType(position))
        {
            case TYPE_PRODUCT:
                Product product = mList.get(position);
                // The cast holds because product positions get their holders from the TYPE_PRODUCT
                // branch.
                ProductViewHolder pvh = (ProductViewHolder) holder;
                pvh.Bind(product, mContext);
                break;
        }
    }

    @Override
    public int getItemCount()
    {
        return mList.size();
    }

    /**
     * The listener reaches only holders created after this call, because each holder receives it
     * in its constructor.
     */
    public void SetItemClickListener(ItemClickListener listener)
    {
        mItemClickListener = listener;
    }
    /**
     * Like the click listener, this reaches only holders created afterwards.
     */
    public void SetItemClickAnimationListener(ItemClickAnimationListener listener)
    {
        mAnimationListener = listener;
    }
}
