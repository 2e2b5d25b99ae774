/*
 * Binds a list of shop preferences to favourite-shop rows, one ShopFavoriteItemViewHolder per row.
 * Each holder gets the adapter's click listener when it is created.
 */
package io.almezo.shop.favorites;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.drawee.backends.pipeline.Fresco;

import io.almezo.common.ItemClickListener;
import io.almezo.models.ShopPreference;
import io.almezo.shop.R;

import java.util.ArrayList;

public class ShopFavoritesAdapter extends RecyclerView.Adapter<ShopFavoriteItemViewHolder> {

    private Context mContext;
    private ItemClickListener mItemClickListener;
    private ArrayList<ShopPreference> mList;

    public ShopFavoritesAdapter(Context context, ArrayList<ShopPreference> list) {
        mContext = context;
        // The list is kept by reference, so the caller's later changes appear after a notify call.
        mList = list;
    }

    @Override
    public ShopFavoriteItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Fresco is initialized on every holder creation rather than once, always before the row
        // is inflated.
        Fresco.initialize(mContext);

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_shop_my_vip, parent, false);
        // The listener is captured here, so setItemClickListener must run before rows are first
        // created. Holders made earlier keep the old, possibly null, listener.
        return new ShopFavoriteItemViewHolder(view, mItemClickListener);
    }

    @Override
    public void onBindViewHolder(ShopFavoriteItemViewHolder holder, int position) {
        ShopPreference shop = mList.get(position);
        holder.bind(mContext, shop);
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    public void setItemClickListener(ItemClickListener listener) {
        mItemClickListener = listener;
    }
}
