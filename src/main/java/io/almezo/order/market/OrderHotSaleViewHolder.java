/*
 * Fills one hot-sale card from a Product: name, formatted price with unit, sold-out badge, image,
 * payment count, unit price, shop name and, for group-buy items, a sold count. Clicks on the
 * card's inner product_item view are passed to the listener with the holder's position.
 */
package io.almezo.order.market;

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
import io.almezo.order.R;

import java.text.DecimalFormat;

public class OrderHotSaleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
{

    private ItemClickListener mItemClickListener;
    private View mItem;
    private ImageView mImage;
    private TextView mName;
    private TextView mPrice;
    private TextView mUnivalence;
    private TextView mSellNum;
    private TextView mShopName;
    private TextView mUnitsTv;
    private TextView mGroupSaleNumTv;
    private ImageView mSoldOutLabel;
    /**
     * The pattern gives one or two decimal places: 12 becomes 12.0, 0.5 stays 0.5 and 3.456 rounds
     * to 3.46.
     */
    private static final DecimalFormat priceFormat = new DecimalFormat("##0.0#");
    private static final QmDateFormatter dateFormatter = new QmDateFormatter();

    public OrderHotSaleViewHolder(View itemView, ItemClickListener listener)
    {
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
        // Clicks are taken from the inner product_item view, not from itemView as a whole.
        mItem.setOnClickListener(this);
    }

    public void bind(Context context, Product product)
    {
        if (product != null)
        {
            // With a null productType the group-sale label's visibility is left as the previous
            // binding on this recycled holder set it.
            if (product.productType != null)
            {
                if (product.productType.equals("GroupBuy"))
                {
                    mGroupSaleNumTv.setVisibility(View.VISIBLE);
                    mGroupSaleNumTv.setText("已售" + product.almezoSellNum + product.unit);
                }
                else
                    mGroupSaleNumTv.setVisibility(View.GONE);
                if (product.productType.equals("LimitBuy"))
                {
                }
            }
            mName.setText(product.name);
            mPrice.setText(priceFormat.format(product.price));
            if (product.unit != null)
            {
                mUnitsTv.setText("元/" + product.unit);
            }
            else
            {
                mUnitsTv.setText("元");
            }
            // A stock count of exactly 0 shows the sold-out badge; any other value, negative
            // included, hides it.
            if (product.num == 0)
            {
                mSoldOutLabel.setVisibility(View.VISIBLE);
            }
            else
            {
                mSoldOutLabel.setVisibility(View.GONE);
            }
            // The small-mid suffix from AppState is appended to the picture URL, the memory cache
            // is skipped and the source data is cached on disk. Without a picture a grey logo is
            // shown instead.
            if (product.mainPicture != null)
                Glide.with(context).load(product.mainPicture + AppState.PICTURE_SMALL_MID).skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE).into(mImage);
            else
                mImage.setImageResource(R.drawable.qm_logo_gray);

            // The null check lets layouts without a sell_num view bind without failing.
            if (mSellNum != null)
                mSellNum.setText(product.sellNum + "人付款");
            if (product.unitPrice != null)
            {
                mUnivalence.setText(product.unitPrice);
                mUnivalence.setVisibility(View.VISIBLE);
            }
            else
            {
                mUnivalence.setText("");
            }
            // product.shop must be non-null; a null shop throws a NullPointerException here.
            mShopName.setText("【" + product.shop.name + "】");
        }
    }

    @Override
    public void onClick(View v)
    {
        if (mItemClickListener != null)
        {
            // getPosition gives the holder's current position, which the fragment uses to index
            // its hot list.
            mItemClickListener.onItemClick(v, getPosition());
        }
    }
}
