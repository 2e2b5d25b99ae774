/*
 * Shop header row in the basket list, showing the shop name and a selection button whose selected
 * state follows shop.isSelect. Both the whole header and the button send the clicked view and
 * adapter position to the shared listener, which tells them apart by view id.
 */
package io.almezo.takeout.basket;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import io.almezo.common.ItemClickListener;
import io.almezo.models.Shop;
import io.almezo.takeout.R;

public class BasketShopViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private ItemClickListener mItemClickListener;

    private View mItem;
    private View mSelectBtn;
    private TextView mShopName;

    public BasketShopViewHolder(View view, ItemClickListener listener) {
        super(view);

        mItemClickListener = listener;
        mItem = view.findViewById(R.id.shop_header);
        mSelectBtn = view.findViewById(R.id.shop_checbox);
        mShopName = (TextView) view.findViewById(R.id.shop_name);

        mItem.setOnClickListener(this);
        mSelectBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (mItemClickListener != null) {
            mItemClickListener.onItemClick(v, getAdapterPosition());
        }
    }

    /**
     * A null shop leaves the recycled view unchanged.
     */
    public void Bind(Shop shop, Context context) {
        if (shop != null) {
            // The selected state is set on every bind so a recycled header does not keep another
            // shop's selection.
            if(shop.isSelect){
                mSelectBtn.setSelected(true);
            }else {
                mSelectBtn.setSelected(false);
            }
            mShopName.setText(shop.name);
        }
    }

}
