/*
 * Holds the views of one category product row and fills them from a Product: the shop name in
 * brackets, the sold-out badge and add-button state by stock, a Glide thumbnail, a price or price
 * range, and a unit label. Taps on the whole row and taps on the add control both come to this
 * holder's onClick. It passes them first to the item click listener and then to the animation
 * listener, which also receives the product image view. Both get the holder's position.
 */
package io.almezo.product.market;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import io.almezo.common.AppState;
import io.almezo.common.ItemClickAnimationListener;
import io.almezo.common.ItemClickListener;
import io.almezo.models.Product;
import io.almezo.search.R;

import java.text.DecimalFormat;

public class CategoryProductViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    /**
     * Keeps at least one and at most two decimals, so 19 prints as 19.0 and 3.14159 as 3.14.
     */
    private static final DecimalFormat priceFormat = new DecimalFormat("##0.0#");

    public ImageView product_image;
    public TextView product_name;
    public TextView product_price;
    public TextView original_price;
    public TextView sellNum;
    public ImageView mImgSaleOut;
    public View add;
    public ImageView mAddView;
    public View shelfItem;

    public ItemClickListener mListener;
    public ItemClickAnimationListener mAnimationListener;

    /**
     * Either listener may be null, because onClick checks each one before calling it. The row and
     * the add control share one onClick, so listeners must tell them apart by the view they
     * receive.
     */
    public CategoryProductViewHolder(View itemView, ItemClickListener listener, ItemClickAnimationListener animListener) {
        super(itemView);
        mListener = listener;
        mAnimationListener = animListener;

        product_image = (ImageView) itemView.findViewById(R.id.commodity_image);
        product_name = (TextView) itemView.findViewById(R.id.commodity_name_tv);
        product_price = (TextView) itemView.findViewById(R.id.commodity_price_tv);
        original_price = (TextView) itemView.findViewById(R.id.origin_price_tv);
        sellNum = (TextView) itemView.findViewById(R.id.commodity_sell_num);
        add = itemView.findViewById(R.id.action_add);
        mAddView = (ImageView) itemView.findViewById(R.id.add_img);
        mImgSaleOut = (ImageView) itemView.findViewById(R.id.img_sale_out);
        shelfItem = itemView.findViewById(R.id.commodity_item);
        shelfItem.setOnClickListener(this);
        add.setOnClickListener(this);

    }

    /**
     * product.shop must be non-null, since its name is read without a check.
     */
    public void Bind(Product product, Context context) {
        sellNum.setText("【" + product.shop.name + "】");

        // A stock of zero or below shows the sold-out badge, grays the add icon and disables the
        // add control so it no longer reports clicks.
        if (product.num > 0) {
            mImgSaleOut.setVisibility(View.GONE);
            mAddView.setImageResource(R.drawable.ic_add_color);
            add.setEnabled(true);
        } else {
            mImgSaleOut.setVisibility(View.VISIBLE);
            mAddView.setImageResource(R.drawable.ic_add_gray);
            add.setEnabled(false); // 售完
        }
        // The small-size suffix from AppState is appended to the picture address. Both the memory
        // cache and the disk cache are skipped, so every bind fetches the image again.
        if (product.mainPicture != null) {
            Glide.with(context)
                    .load(product.mainPicture + AppState.PICTURE_SMALL)
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(product_image);
        } else {
            // Clearing cancels a load still pending from an earlier binding of this recycled
            // holder, so that load cannot replace the placeholder afterwards.
            Glide.clear(product_image);
            product_image.setImageResource(R.drawable.img_product_dft);
        }

        product_name.setText(String.valueOf(product.name));

        // A positive maxPrice shows a range, e.g. 9.9 and 19 give "9.9 ~ 19.0". Otherwise the
        // price shows only when positive, and is cleared when not.
        if (product.maxPrice > 0) {
            product_price.setText(priceFormat.format(product.price) + " ~ " + priceFormat.format(product.maxPrice));
            if (add.getVisibility() != View.VISIBLE) {
            }
        } else {
            if (product.price > 0) {
                product_price.setText(priceFormat.format(product.price));
                if (add.getVisibility() != View.VISIBLE) {
                }
            } else {
                product_price.setText("");
            }
        }

        // A null or empty unit clears the label; otherwise it reads as yuan per unit, for example
        // unit 斤 gives 元/斤.
        if (!TextUtils.isEmpty(product.unit)) {
            original_price.setText("元/" + product.unit);
        } else {
            original_price.setText("");
        }
    }

    @Override
    public void onClick(View v) {
        // Both listeners receive the same position, and the animation listener is still called
        // after the item listener returns.
        if (mListener != null)
            mListener.onItemClick(v, getPosition());

        if (mAnimationListener != null) {
            mAnimationListener.onItemClick(v, product_image, getPosition());
        }
    }
}
