/*
 * Holds the views of one favourite-shop row and fills the name, order count and image from a
 * ShopPreference. The constructor looks up every view and sends clicks on three of them (the click
 * container, delete and top) to one shared ItemClickListener, together with the row's current
 * adapter position. bind resets the image and text colour before loading, because rows are
 * recycled.
 */
package io.almezo.shop.favorites;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import io.almezo.common.AppState;
import io.almezo.common.ItemClickListener;
import io.almezo.models.ShopPreference;
import io.almezo.shop.R;

import java.text.DecimalFormat;

public class ShopFavoriteItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    public static final String TAG = ShopFavoriteItemViewHolder.class.getSimpleName();

    public ItemClickListener mListener;

    public TextView ShopName;
    public TextView DiscountOrAmount;
    public TextView mOrderCount;

    public ImageView ShopImage;

    public View ShopItem;
    public View IconVisit;
    public View IconPay;

    public View PercentLayout;
    public TextView PercentTv;

    public View ClickContainer;
    public TextView Delete;
    public TextView Top;

    /**
     * This format is shared by all holders and gives one or two decimals. For example, 3 formats
     * as "3.0" and 3.456 as "3.46".
     */
    private static DecimalFormat priceFormat = new DecimalFormat("##0.0#");

    public ShopFavoriteItemViewHolder(View itemView, ItemClickListener listener) {
        super(itemView);
        mListener = listener;
        ShopName = (TextView) itemView.findViewById(R.id.name_text);
        DiscountOrAmount = (TextView) itemView.findViewById(R.id.discount_amount_tv);
        mOrderCount = (TextView) itemView.findViewById(R.id.order_count_tv);
        ShopImage = (ImageView) itemView.findViewById(R.id.shop_image);
        ClickContainer = itemView.findViewById(R.id.click_container);
        ShopItem = itemView.findViewById(R.id.shop_item);
        IconVisit = itemView.findViewById(R.id.visit_icon);
        IconPay = itemView.findViewById(R.id.pay_icon);
        PercentLayout = itemView.findViewById(R.id.vip_percent_layout);
        PercentTv = (TextView) itemView.findViewById(R.id.vip_percent_tv);
        Delete = (TextView) itemView.findViewById(R.id.item_cancel);
        Top = (TextView) itemView.findViewById(R.id.item_top);
        // Only these three views forward clicks. The listener receives the clicked view itself, so
        // it can tell them apart by id.
        ClickContainer.setOnClickListener(this);
        Delete.setOnClickListener(this);
        Top.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The listener is null if the adapter had none when this holder was created. The position
        // is read at click time, so it can be RecyclerView.NO_POSITION (-1) while the row is being
        // removed.
        if (mListener != null) {
            mListener.onItemClick(v, getAdapterPosition());
        }
    }

    /**
     * A null preference leaves the row as an earlier bind left it.
     */
    public void bind(Context context, ShopPreference spn) {
        if (spn != null) {
            ShopName.setText(spn.shop.name);
            mOrderCount.setText("订单量：" + spn.shop.orderCount);

            // The image is reset before the Glide request, so until the load completes the row
            // does not show a previous shop's image.
            ShopImage.setImageResource(R.drawable.img_product_dft);

            // The text colour is set on every bind, so a reused row always starts from the same
            // colour.
            DiscountOrAmount.setTextColor(Color.parseColor("#999999"));

            if (spn.shop.logo != null) {
                // The logo URL gets the small-picture suffix, and both caches are skipped.
                String asset = spn.shop.logo + AppState.PICTURE_SMALL;
                Glide.with(context)
                        .load(asset)
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .into(ShopImage);
            } else {
                // The gray fallback also goes through Glide, so it replaces any request still
                // pending on this ImageView from an earlier bind.
                Glide.with(context)
                        .load(R.drawable.qm_logo_gray)
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .into(ShopImage);
            }
        }
    }
}
