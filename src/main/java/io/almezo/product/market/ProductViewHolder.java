/*
 * Fills one product row from a Product: name, formatted price, unit label, sold-out badge, buyer
 * count, thumbnail and shop name. The constructor flag decides whether the shop name is wrapped in
 * 【】. Taps on the product item pass the holder position to the listener, if one was given.
 */
package io.almezo.product.market;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import io.almezo.common.AppState;
import io.almezo.common.ItemClickListener;
import io.almezo.common.util.QmDateFormatter;
import io.almezo.models.Product;
import io.almezo.search.R;

import java.text.DecimalFormat;

public class ProductViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    /**
     * Prints one or two decimals, for example 5 as 5.0 and 3.14159 as 3.14.
     */
    private static final DecimalFormat priceFormat = new DecimalFormat("##0.0#");
    private static final QmDateFormatter dateFormatter = new QmDateFormatter();
    private ItemClickListener mItemClickListener;
    private View mItem;
    private ImageView mImage;
    private TextView mSellNum;
    private TextView mName;
    private TextView mPrice;
    private TextView mShopName;
    private TextView mUnitsTv;
    private ImageView mSoldOutLabel;
    private boolean mBracketShopName;

    public ProductViewHolder(View itemView, ItemClickListener listener, boolean bracketShopName) {
        super(itemView);
        mItemClickListener = listener;
        mBracketShopName = bracketShopName;
        mImage = (ImageView) itemView.findViewById(R.id.image);
        mName = (TextView) itemView.findViewById(R.id.name_text);
        mPrice = (TextView) itemView.findViewById(R.id.price_text);
        mShopName = (TextView) itemView.findViewById(R.id.shop_name_tv);
        mSellNum = (TextView) itemView.findViewById(R.id.sell_num);
        mUnitsTv = (TextView) itemView.findViewById(R.id.units_text);
        mItem = itemView.findViewById(R.id.product_item);
        mSoldOutLabel = (ImageView) itemView.findViewById(R.id.label_sold_out);
        mItem.setOnClickListener(this);
    }

    /**
     * 绑定数据源
     */
    public void bind(Context context, Product product) {
        // A null product leaves every view as it was last bound.
        if (product != null) {
            mName.setText(product.name);
            mPrice.setText(priceFormat.format(product.price));

            // A null unit shows just 元, and unit 斤 gives 元/斤.
            if (product.unit != null) {
                mUnitsTv.setText("元/" + product.unit);
            } else {
                mUnitsTv.setText("元");
            }

            // Only a stock of exactly zero shows the sold-out label; any other value, negative
            // included, hides it.
            if (product.num == 0) {
                mSoldOutLabel.setVisibility(View.VISIBLE);
            } else {
                mSoldOutLabel.setVisibility(View.GONE);
            }
            // The buyer-count view may be missing from the layout, which leaves mSellNum null. For
            // example, sellNum 12 reads 12人付款.
            if (mSellNum != null) {
                mSellNum.setText(product.sellNum + "人付款");
            }
            // The small-mid size suffix is appended to the picture address and both caches are
            // skipped. With no picture, the default product image is shown instead.
            if (product.mainPicture != null) {
                Glide.with(context)
                        .load(product.mainPicture + AppState.PICTURE_SMALL_MID)
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .into(mImage);
            } else {
                mImage.setImageResource(R.drawable.img_product_dft);
            }
            // product.shop must be non-null on both branches.
            if (mBracketShopName) {
                mShopName.setText("【" + product.shop.name + "】");
            } else {
                mShopName.setText(product.shop.name);
            }

        }
    }

    @Override
    public void onClick(View v) {
        if (mItemClickListener != null) {
            mItemClickListener.onItemClick(v, getPosition());
        }
    }
}
