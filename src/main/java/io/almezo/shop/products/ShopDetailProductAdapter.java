/*
 * Supplies product rows to a RecyclerView: each row is inflated from item_shop_product and filled
 * by ShopDetailProductViewHolder from the list given at construction.
 */
package io.almezo.shop.products;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.almezo.common.ItemClickListener;
import io.almezo.models.Product;
import io.almezo.shop.R;

import java.util.ArrayList;

public class ShopDetailProductAdapter extends RecyclerView.Adapter<ShopDetailProductViewHolder> {

    public static final String TAG="DiscoverySaleAdapter";

    private Context mContext;
    private ArrayList<Product> mData;
    private ItemClickListener mItemClickListener;


    public ShopDetailProductAdapter (Context context, ArrayList<Product> dataset){
        mContext = context;
        // The list is kept as passed, not copied, so the caller's later changes appear once the
        // adapter is notified.
        mData = dataset;
    }

    /**
     * Holders read the listener only when they are created, so set it before the first layout;
     * rows made earlier keep the old one.
     */
    public void setItemClickListener(ItemClickListener itemClickListener) {
        mItemClickListener = itemClickListener;
    }

    @Override
    public ShopDetailProductViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_shop_product, parent, false);
        ShopDetailProductViewHolder viewHolder = new ShopDetailProductViewHolder(view, mItemClickListener, true);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ShopDetailProductViewHolder holder, int position) {


        Product product = mData.get(position);

        holder.bind(mContext, product);
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }


}
