/*
 * Adapts a list of ProductSku options to rows inflated from the SKU item layout, each bound by
 * ProductSkuViewHolder. The click listener is passed to holders when they are created, so it
 * should be set before the list first shows rows. The list is kept by reference and must be
 * non-null for getItemCount.
 */
package io.almezo.product.market;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.almezo.common.BaseFragment;
import io.almezo.common.ItemClickListener;
import io.almezo.models.ProductSku;
import io.almezo.search.R;

import java.util.ArrayList;

public class ProductSkuAdapter<T> extends RecyclerView.Adapter<ProductSkuViewHolder> {
    private Context context;
    private ArrayList<ProductSku> mList;
    private ItemClickListener mItemClickListener;
    private BaseFragment mFragment;

    public ProductSkuAdapter(Context context, BaseFragment fragment, ArrayList<ProductSku> skus) {
        this.context = context;
        mList = skus;
        this.mFragment = fragment;
    }

    /**
     * With this constructor mFragment stays null.
     */
    public ProductSkuAdapter(Context context, ArrayList<ProductSku> skus) {
        this.context = context;
        mList = skus;
    }

    @Override
    public ProductSkuViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View mConvertView = LayoutInflater.from(context).inflate(R.layout.item_product_sku, parent, false);
        ProductSkuViewHolder myViewHolder = new ProductSkuViewHolder(context, mConvertView, mItemClickListener);
        return myViewHolder;
    }

    public void setItemClickListener(ItemClickListener listener) {
        this.mItemClickListener = listener;
    }

    @Override
    public void onBindViewHolder(ProductSkuViewHolder holder, int position) {
        ProductSku sku = mList.get(position);
        // A null entry is skipped, and the recycled holder keeps showing whatever it last bound.
        if (sku != null) {
            holder.Bind(sku, context);
        }
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }
}
