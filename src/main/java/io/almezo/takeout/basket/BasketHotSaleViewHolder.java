/*
 * Holds the views of one hot-sale product card and fills them from a Product. The constructor
 * looks up the child views once and registers itself as the click handler on product_item; bind
 * then sets name, price, unit, sold-out label, image, sell count, unit price, shop name and, for
 * GroupBuy products, the group sale count. A click reports the holder's position to the
 * ItemClickListener.
 */
package io.almezo.takeout.basket;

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
import io.almezo.takeout.R;

import java.text.DecimalFormat;

public class BasketHotSaleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    /**
     * Prints one or two decimal digits: 12 becomes "12.0" and 3.456 becomes "3.46". It is static,
     * so all holders share one formatter.
     */
    private static final DecimalFormat priceFormat = new DecimalFormat("##0.0#");
    private static final QmDateFormatter dateFormatter = new QmDateFormatter();

    private View mItem;
    private ImageView mImage;
    private TextView mName;
    private TextView mPrice;
    private TextView mUnivalence;
    private TextView mShopName;
    private TextView mSellNum;
    private TextView mUnitsTv;
    private TextView mGroupSaleNumTv;
    private ImageView mSoldOutLabel;


    private ItemClickListener mItemClickListener;

    public BasketHotSaleViewHolder(View itemView, ItemClickListener listener) {
        super(itemView);

        mItemClickListener = listener;

        mImage = (ImageView) itemView.findViewById(R.id.image);
        mName = (TextView) itemView.findViewById(R.id.name_text);
        mPrice = (TextView) itemView.findViewById(R.id.price_text);
        mShopName = (TextView) itemView.findViewById(R.id.shop_name_tv);
        mUnivalence = (TextView) itemView.findViewById(R.id.univalence_tv);
        mSellNum = (TextView) itemView.findViewById(R.id.sell_num);
        mGroupSaleNumTv = (TextView) itemView.findViewById(R.id.group_sale_num);
        mUnitsTv = (TextView) itemView.findViewById(R.id.units_text);
        mItem = itemView.findViewById(R.id.product_item);

        mSoldOutLabel = (ImageView) itemView.findViewById(R.id.label_sold_out);

        mItem.setOnClickListener(this);

    }

    public void bind(Context context, Product product) {

        if (product != null) {
            if (product.productType != null) {

                // Group-buy cards show the sold count followed by the unit, e.g. almezoSellNum 25
                // with unit "kg" gives "已售25kg"; other types hide that text.
                if (product.productType.equals("GroupBuy")) {

                    mGroupSaleNumTv.setVisibility(View.VISIBLE);
                    mGroupSaleNumTv.setText("已售" + product.almezoSellNum + product.unit);
                } else {
                    mGroupSaleNumTv.setVisibility(View.GONE);
                }
                if (product.productType.equals("LimitBuy")) {
                }
            }
            mName.setText(product.name);
            mPrice.setText(priceFormat.format(product.price));
            // With no unit the label is just "元".
            if (product.unit != null) {
                mUnitsTv.setText("元/" + product.unit);
            } else {
                mUnitsTv.setText("元");
            }
            // Only an exact count of 0 shows the sold-out label; any other value hides it.
            if (product.num == 0) {
                mSoldOutLabel.setVisibility(View.VISIBLE);
            } else {
                mSoldOutLabel.setVisibility(View.GONE);
            }
            // Loads the picture URL with the PICTURE_SMALL_MID suffix appended, and
            // DiskCacheStrategy.SOURCE keeps the downloaded original in Glide's disk cache.
            // Without a picture the gray logo is shown.
            if (product.mainPicture != null) {
                Glide.with(context)
                        .load(product.mainPicture + AppState.PICTURE_SMALL_MID).diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .into(mImage);
            } else {
                mImage.setImageResource(R.drawable.qm_logo_gray);
            }

            // findViewById returns null when the layout has no sell_num view, so the count is only
            // set if that view exists.
            if (mSellNum != null) {
                mSellNum.setText(product.sellNum + "人付款");
            }

            // A null unitPrice clears the text.
            if (product.unitPrice != null) {
                mUnivalence.setText(product.unitPrice);
                mUnivalence.setVisibility(View.VISIBLE);
            } else {
                mUnivalence.setText("");
            }
            // product.shop must not be null here; its name is wrapped in 【】 brackets.
            mShopName.setText("【" + product.shop.name + "】");
        }
    }


    @Override
    public void onClick(View v) {
        if (mItemClickListener != null) {
            mItemClickListener.onItemClick(v, getPosition());
        }
    }
}
