/*
 * Fills one product row from a Product and passes taps on the row to two optional listeners. Bind
 * hides the remove control and the count, loads or resets the image, writes the name, then shows a
 * price range, a single price or "店询", and writes the unit suffix last. onClick calls the plain
 * listener first, then the animation listener, which also gets the product image view.
 */
package io.almezo.shop.market;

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
import io.almezo.shop.R;

import java.text.DecimalFormat;

public class ProductViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {


    public ItemClickListener mListener;

    public ItemClickAnimationListener mAnimationListener;
    public ImageView product_image;
    public TextView product_name;
    public TextView product_price;
    public TextView original_price;
    public TextView count;
    public TextView sellNum;
    public View add;
    public View remove;
    public View shelfItem;
    /**
     * Shared by all rows; 3 formats as "3.0", 12.5 as "12.5" and 9.99 as "9.99".
     */
    private static final DecimalFormat priceFormat = new DecimalFormat("##0.0#");

    public ProductViewHolder(View itemView, ItemClickListener listener, ItemClickAnimationListener animationListener) {
        super(itemView);

        mListener = listener;

        // Either listener may be null; onClick then skips it.
        mAnimationListener = animationListener;
        product_image = (ImageView) itemView.findViewById(R.id.commodity_image);
        product_name = (TextView) itemView.findViewById(R.id.commodity_name_tv);
        product_price = (TextView) itemView.findViewById(R.id.commodity_price_tv);
        original_price = (TextView) itemView.findViewById(R.id.origin_price_tv);
        count = (TextView) itemView.findViewById(R.id.product_count);
        sellNum = (TextView) itemView.findViewById(R.id.commodity_sell_num);
        add = itemView.findViewById(R.id.action_add);
        remove = itemView.findViewById(R.id.action_remove);
        shelfItem = itemView.findViewById(R.id.commodity_item);
        shelfItem.setOnClickListener(this);
    }

    public void Bind(Product product, Context context) {
        //绑定数据
        sellNum.setText("库存：" + product.num);
        // Reset on every bind so a recycled row never keeps these views shown for another product.
        remove.setVisibility(View.GONE);
        count.setVisibility(View.GONE);
        if (product.mainPicture != null) {
            // The small-picture suffix is appended to the URL, and with memory and disk caching
            // both skipped the picture is fetched again on each bind.
            Glide.with(context).load(product.mainPicture + AppState.PICTURE_SMALL)
                    .skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).into(product_image);
        } else {
            // Clearing cancels a load still pending for this recycled view, so it cannot replace
            // the default picture afterwards.
            Glide.clear(product_image);
            product_image.setImageResource(R.drawable.img_product_dft);
        }

        // A null name shows as the text "null" instead of keeping the previous row's name.
        product_name.setText(String.valueOf(product.name));
        // A positive maxPrice shows a range; with no range a zero or negative price shows "店询" and
        // hides add. A priced product shows add again.
        if (product.maxPrice > 0) {
            // For example price 10 and maxPrice 25 give "10.0 ~ 25.0 元".
            product_price.setText(priceFormat.format(product.price) + " ~ " + priceFormat.format(product.maxPrice) + " 元");
            if (add.getVisibility() != View.VISIBLE) {
                add.setVisibility(View.VISIBLE);
            }
        } else if (product.price > 0) {
            product_price.setText(priceFormat.format(product.price) + " 元");
            if (add.getVisibility() != View.VISIBLE) {
                add.setVisibility(View.VISIBLE);
            }
        } else {
            product_price.setText("店询");
            original_price.setText("");
            if (add.getVisibility() != View.GONE) {
                add.setVisibility(View.GONE);
            }
        }

        // Runs after the price branches, so it sets the final text of original_price in every
        // case; unit "kg" gives "/kg".
        if (!TextUtils.isEmpty(product.unit)) {
            original_price.setText("/" + product.unit);
        } else {
            original_price.setText("");
        }
    }

    @Override
    public void onClick(View v) {
        if (mListener != null) {
            mListener.onItemClick(v, getPosition());
        }
        if (mAnimationListener != null) {
            mAnimationListener.onItemClick(v, product_image, getPosition());
        }
    }
}
