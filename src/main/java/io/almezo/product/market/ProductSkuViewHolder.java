/*
 * Shows one SKU option's name and reflects its stock and selection. Options in stock are enabled
 * and show their isSelect state, while those out of stock are disabled and forced to unselected.
 * Taps on the item view report the adapter position to the listener, if one was given.
 */
package io.almezo.product.market;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import io.almezo.common.ItemClickListener;
import io.almezo.models.ProductSku;
import io.almezo.search.R;

public class ProductSkuViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private TextView mName;
    private ItemClickListener mItemClickListener;
    private View mItem;

    public ProductSkuViewHolder(Context context, View itemView, ItemClickListener listener) {
        super(itemView);
        mItemClickListener = listener;
        mName = (TextView) itemView.findViewById(R.id.sku_name);
        mItem = itemView.findViewById(R.id.sku_item);
        mItem.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (mItemClickListener != null) {
            // getAdapterPosition returns NO_POSITION (-1) while the adapter is mid-update, and
            // that value reaches the listener unchanged.
            mItemClickListener.onItemClick(v, this.getAdapterPosition());
        }
    }

    public void Bind(ProductSku productSku, Context context) {
        if (productSku != null) {
            // A null name leaves the text from this holder's previous binding in place.
            if (productSku.name != null) {
                mName.setText(productSku.name);
            }

            if (productSku.num > 0) {
                mItem.setSelected(productSku.isSelect);
                mItem.setEnabled(true);
                mName.setEnabled(true);
            } else {
                mItem.setEnabled(false);
                mName.setEnabled(false);
                mItem.setSelected(false);
            }
        }
    }
}
