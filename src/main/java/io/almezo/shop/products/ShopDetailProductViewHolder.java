/*
 * Fills a product card from a Product and reports taps on the card with the holder's position.
 * bind writes the unit-price label, the name, the formatted price with a "元" or "元/unit" suffix, a
 * sold-out badge when stock is exactly zero, the paid count when the layout has that view, and the
 * main picture or a default one.
 */
package io.almezo.shop.products;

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
import io.almezo.shop.R;

import java.text.DecimalFormat;

public class ShopDetailProductViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    /**
     * For example 3 formats as "3.0" and 9.99 as "9.99".
     */
    private static final DecimalFormat priceFormat = new DecimalFormat("##0.0#");
    private static final QmDateFormatter dateFormatter = new QmDateFormatter();


    private ItemClickListener mItemClickListener;
    private boolean mBracketShopName;

    private ImageView mImage;
    private TextView mName;
    private TextView mPrice;
    private TextView mUnivalence;
    private TextView mSellNum;
    private View mItem;
    private ImageView mSoldOutLabel;
    private TextView mUnitsTv;


    public ShopDetailProductViewHolder(View itemView, ItemClickListener itemClickListener, boolean bracketShopName) {
        super(itemView);
        mItemClickListener = itemClickListener;
        mBracketShopName = bracketShopName;

        mImage = (ImageView) itemView.findViewById(R.id.image);
        mName = (TextView) itemView.findViewById(R.id.name_text);
        mPrice = (TextView) itemView.findViewById(R.id.price_text);
        mUnivalence = (TextView) itemView.findViewById(R.id.univalence_tv);
        mSellNum = (TextView) itemView.findViewById(R.id.sell_num);
        mItem = itemView.findViewById(R.id.product_item);
        mSoldOutLabel = (ImageView) itemView.findViewById(R.id.label_sold_out);
        mUnitsTv = (TextView) itemView.findViewById(R.id.units_text);
        mItem.setOnClickListener(this);
    }

    public void bind(Context context, Product product) {
        // A null product leaves every view as the previous binding left it.
        if (product != null) {
            if (product.unitPrice != null) {
                mUnivalence.setText(product.unitPrice);
                mUnivalence.setVisibility(View.VISIBLE);
            } else {
                mUnivalence.setText("");
            }

            mName.setText(product.name);
            mPrice.setText(priceFormat.format(product.price));
            // Unit "kg" gives "元/kg"; with no unit only "元" follows the price.
            if (product.unit != null) {
                mUnitsTv.setText("元/" + product.unit);
            } else {
                mUnitsTv.setText("元");
            }

            // Only a stock of exactly zero shows the badge; any other value, negative included,
            // hides it.
            if (product.num == 0) {
                mSoldOutLabel.setVisibility(View.VISIBLE);
            } else {
                mSoldOutLabel.setVisibility(View.GONE);
            }


            // findViewById returns null when the inflated layout has no sell_num view, so the paid
            // count is written only when that view exists.
            if (mSellNum != null) {
                mSellNum.setText(product.sellNum + "人付款");
            }


            if (product.mainPicture != null) {
                // SOURCE keeps the downloaded picture in Glide's disk cache, so binding the same
                // product again reads it from disk instead of the network.
                Glide.with(context).load(product.mainPicture + AppState.PICTURE_SMALL_MID)
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE).into(mImage);
            } else {
                //如果没有图片，则直接使用默认背景
                mImage.setImageResource(R.drawable.img_product_dft);
            }
        }
    }


    @Override
    public void onClick(View v) {
        // The position is read at tap time, so it reflects where the row sits then, not where it
        // was bound.
        if (mItemClickListener != null) {
            mItemClickListener.onItemClick(v, getPosition());
        }
    }
}
