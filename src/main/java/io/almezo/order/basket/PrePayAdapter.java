/*
 * Lists the rows of the prepay screen. The row objects come from a caller-owned list of Shop and
 * Product entries, while each row's type comes from mTypeList, which initViewType builds from
 * Basket's selected shops. onBindViewHolder casts data.get(position) to whatever type mTypeList
 * gives for that position, so the data list must line up with the type list entry by entry.
 * Outside basket mode initViewType leaves mTypeList empty and no rows are shown.
 */
package io.almezo.order.basket;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.almezo.common.Basket;
import io.almezo.common.ItemClickListener;
import io.almezo.models.Product;
import io.almezo.models.Shop;
import io.almezo.order.R;

import java.util.ArrayList;

public class PrePayAdapter extends RecyclerView.Adapter {
    /**
     * The subtotal row also uses this type, so it is drawn by the product holder.
     */
    private static final int VIEW_TYPE_PRODUCT = 2;
    private static final int VIEW_TYPE_SHOP = 1;

    /**
     * The caller's list is kept by reference, not copied.
     */
    private ArrayList<Object> data;

    private ItemClickListener mItemClickListener;
    private boolean isBasket;

    private ArrayList<Integer> mTypeList = new ArrayList<>();
    private Fragment mFragment;

    public PrePayAdapter(Fragment fragment, ArrayList<Object> list, boolean isBasket) {
        this.isBasket = isBasket;
        this.data = list;
        this.mFragment = fragment;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        View v;
        if (viewType == VIEW_TYPE_PRODUCT) {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_prepay_product, parent, false);
            // The product holder gets isBasket so that it can show counts from Basket.
            holder = new PrepayProductViewHolder(v, mItemClickListener, isBasket);
        }
        else if (viewType == VIEW_TYPE_SHOP) {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_prepay_header, parent, false);
            holder = new PrepayShopViewHolder(v, mItemClickListener);
        }
        return holder;
    }

    public void initViewType() {
        // Clearing first lets repeated calls rebuild the list instead of appending to it.
        mTypeList.clear();
        if (isBasket) {
            // index starts at -1 and is incremented before each add, so every add goes on the end.
            // A shop with two selected products gives SHOP, PRODUCT, PRODUCT, PRODUCT, the last
            // being the subtotal.
            int index = -1;
            ArrayList<Shop> shops = Basket.getSelectedShops();
            for (int i = 0 ; i < shops.size() ; i ++) {
                Shop shop = shops.get(i);
                ArrayList<Product> products = Basket.getProductsByShopID(shop.apiId);
                // A shop whose product list is null adds no rows.
                if (products != null) {
                    boolean isSold = false;
                    for (Product p : products) {
                        // The shop is listed only if at least one product is both state-true and
                        // selected, but once listed, every selected product gets a row.
                        if (p.state && p.isSelect)
                            isSold = true;
                    }
                    if (isSold) {
                        index++;
                        mTypeList.add(index, VIEW_TYPE_SHOP);
                        for (Product p : products) {
                            if (p.isSelect) {
                                index++;
                                mTypeList.add(index, VIEW_TYPE_PRODUCT);
                            }
                        }
                        // trailing row for the shop's subtotal
                        index++;
                        mTypeList.add(index, VIEW_TYPE_PRODUCT);
                    }
                }
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (getItemViewType(position)) {
            case VIEW_TYPE_SHOP:
                PrepayShopViewHolder bsvh = (PrepayShopViewHolder) holder;
                // This cast holds only if data has a Shop at every position typed as a shop.
                Shop shop = (Shop) data.get(position);
                bsvh.Bind(shop, mFragment.getContext());
                break;
            case VIEW_TYPE_PRODUCT:
                PrepayProductViewHolder vh = (PrepayProductViewHolder) holder;
                Product product = (Product) data.get(position);
                vh.Bind(product, mFragment.getContext());
                break;
        }
    }

    @Override
    public int getItemViewType(int position) {
        return mTypeList.get(position);
    }

    @Override
    public int getItemCount() {
        // The count comes from mTypeList, which only basket mode fills, so getItemViewType never
        // reads past it; data must hold at least this many rows.
        return mTypeList.size();
    }

    public void setItemClickListener(ItemClickListener l) {
        // onCreateViewHolder passes the current listener to each holder it creates, so holders
        // created before this call keep the earlier listener.
        this.mItemClickListener = l;
    }
}
