/*
 * Fills one shop header row with the shop's name and its logo, loaded through Glide, and passes
 * clicks on the header to the listener with the adapter position.
 */
package io.almezo.order.basket;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import io.almezo.common.AppState;
import io.almezo.common.ItemClickListener;
import io.almezo.models.Shop;
import io.almezo.order.R;

public class PrepayShopViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private TextView mShopName;
    private ImageView mShopImg;
    private View mItem;
    private ItemClickListener mItemClickListener;


    public PrepayShopViewHolder(View itemView, ItemClickListener l) {
        super(itemView);

        mItemClickListener = l;
        // Only the shop_header view responds to clicks.
        mItem = itemView.findViewById(R.id.shop_header);
        mShopName = (TextView) itemView.findViewById(R.id.shop_name);
        mShopImg = (ImageView) itemView.findViewById(R.id.shop_img);
        mItem.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (mItemClickListener != null) {
            mItemClickListener.onItemClick(v, getAdapterPosition());
        }
    }

    public void Bind(Shop shop, Context context) {
        // A null shop leaves the recycled views unchanged.
        if (shop != null) {
            mShopName.setText(shop.name);
            if (shop.logo != null) {
                // AppState.PICTURE_SMALL is appended to the logo URL. Memory and disk caching are
                // both off, so the logo is loaded again on every bind.
                Glide.with(context)
                        .load(shop.logo + AppState.PICTURE_SMALL)
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .into(mShopImg);
            } else {
                // With no logo the bundled grey drawable is loaded through Glide too. Loading into
                // the same ImageView replaces any request still pending on it from an earlier
                // binding.
                Glide.with(context)
                        .load(Integer.valueOf(R.drawable.qm_logo_gray))
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .into(mShopImg);
            }
        }
    }
}
