/*
 * Fills one product row or the subtotal row. It shows the name, the SKU name in parentheses when
 * there is one, and the SKU price when there is one or the product price otherwise. In basket mode
 * it also shows the count from Basket. A row named "小计" is drawn as the subtotal, with a red price
 * and no count. Clicks on the row pass the adapter position to the listener.
 */
package io.almezo.order.basket;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import io.almezo.common.Basket;
import io.almezo.common.ItemClickListener;
import io.almezo.models.Product;
import io.almezo.order.R;

import java.text.DecimalFormat;

public class PrepayProductViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private TextView ProductName;
    private TextView ProductSkuName;
    private TextView ProductPrice;
    private TextView ProductNum;
    private View ProductItem;

    private ItemClickListener mItemClickListener;
    private boolean isBasket;
    private static final DecimalFormat priceFormat = new DecimalFormat("##0.0#");

    public PrepayProductViewHolder(View itemView, ItemClickListener l, boolean isBasket) {
        super(itemView);
        this.isBasket = isBasket;
        mItemClickListener = l;
        ProductItem = itemView.findViewById(R.id.click_container);
        ProductName = (TextView) itemView.findViewById(R.id.product_name);
        ProductSkuName = (TextView) itemView.findViewById(R.id.sku_name);
        ProductPrice = (TextView) itemView.findViewById(R.id.product_price);
        ProductNum = (TextView) itemView.findViewById(R.id.product_num);
        // Clicks are caught only on the click_container view.
        ProductItem.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (mItemClickListener != null) {
            // getAdapterPosition returns RecyclerView.NO_POSITION (-1) while the row is being
            // removed, and the listener receives that value unchanged.
            mItemClickListener.onItemClick(v, getAdapterPosition());
        }
    }

    @SuppressLint("ResourceAsColor")
    public void Bind(Product product, Context context) {
        // A null product leaves the views holding whatever they showed from their previous
        // binding.
        if (product != null) {
            String name = product.name;
            ProductName.setText(name);

            if (product.sku != null) {
                ProductSkuName.setText("(" + product.sku.name + ")");
                ProductSkuName.setVisibility(View.VISIBLE);
            } else {
                ProductSkuName.setVisibility(View.GONE);
            }
            if (product.sku != null) {
                ProductPrice.setText(priceFormat.format(product.sku.price) + " 元");
            } else {
                ProductPrice.setText(priceFormat.format(product.price) + " 元");
            }
            // the subtotal row shows no count and a highlighted price
            if (!product.name.equals("小计")) {
                ProductNum.setVisibility(View.VISIBLE);
                // The colour and visibility are reset on every bind because views are recycled.
                // Without this, a recycled subtotal view would keep its red price and hidden
                // count.
                ProductPrice.setTextColor(Color.parseColor("#333333"));
                // Outside basket mode the count text is never set, so it keeps its layout or
                // earlier text.
                if (isBasket) {
                    ProductNum.setText(Basket.getCount(product) + "");
                }
            } else {
                ProductPrice.setTextColor(Color.parseColor("#E33030"));
                ProductNum.setVisibility(View.GONE);
            }
        }
    }


}
