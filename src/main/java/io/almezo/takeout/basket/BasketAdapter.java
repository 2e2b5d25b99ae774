/*
 * Lays out the basket as one flat list that mixes shop header rows and product rows. data holds
 * the Shop and Product objects in display order, and mTypeList holds each position's view type,
 * rebuilt by initViewType from Basket's shops and their products. The two lists must match
 * position by position: onBindViewHolder casts data.get(position) to the class its type implies,
 * so initViewType has to run after data changes and before the next bind. Both holder types send
 * clicks to the shared mItemClickListener, and mIsEdit switches product rows into edit mode.
 */
package io.almezo.takeout.basket;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.almezo.common.Basket;
import io.almezo.common.ItemClickListener;
import io.almezo.models.Product;
import io.almezo.models.Shop;
import io.almezo.takeout.R;

import java.util.ArrayList;

public class BasketAdapter extends RecyclerView.Adapter {
    private final static int VIEW_TYPE_SHOP = 1;
    private final static int VIEW_TYPE_PRODUCT = 2;

    private boolean mIsEdit;
    private Fragment mFragment;
    private ArrayList<Object> data;
    /**
     * One entry per adapter position, either VIEW_TYPE_SHOP or VIEW_TYPE_PRODUCT; getItemViewType
     * reads it directly.
     */
    private  ArrayList<Integer> mTypeList = new  ArrayList<>();
    /**
     * Handed to each holder when it is created, so it must be set before the first layout; holders
     * that already exist keep the listener they got.
     */
    private ItemClickListener mItemClickListener;

    public BasketAdapter(Fragment fragment, ArrayList<Object> data){
        this.data = data;
        mFragment = fragment;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any viewType other than the two constants leaves holder null.
        RecyclerView.ViewHolder holder = null;
        View view;
        if(viewType == VIEW_TYPE_PRODUCT) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_basket_product, parent, false);
            holder = new BasketProductViewHolder(view,mItemClickListener);
        } else if(viewType == VIEW_TYPE_SHOP) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_basket_header, parent, false);
            holder = new BasketShopViewHolder(view,mItemClickListener);
        }
        return holder;
    }

    /**
     * Walks Basket's shops in order, adding a header entry and then one entry per product. For
     * example, shop A with two products and shop B with none gives [SHOP, PRODUCT, PRODUCT, SHOP],
     * and index ends at 3.
     */
    public void initViewType() {
        mTypeList.clear();
        ArrayList<Shop> shops = Basket.getShops();

        int index = -1;
        for (int i = 0; i < shops.size(); i++) {
            index++;
            Shop shop = shops.get(i);
            // 添加shop头
            mTypeList.add(index, VIEW_TYPE_SHOP);
            // 添加商品
            ArrayList<Product> pros = Basket.getProductsByShopID(shop.apiId);
            // A null product list still leaves the shop's header entry in place.
            if(pros != null)
                for (Product p : pros) {
                    index++;
                    mTypeList.add(index, VIEW_TYPE_PRODUCT);

                }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The type decides which holder class and data class to cast to, so a type that disagrees
        // with the data entry throws ClassCastException.
        int type = getItemViewType(position);
        switch (type) {
            case VIEW_TYPE_PRODUCT:
                BasketProductViewHolder vh = (BasketProductViewHolder) holder;
                Product product = (Product)data.get(position);
                vh.Bind(product, mFragment.getContext(),mIsEdit);
                break;
            case VIEW_TYPE_SHOP:
                BasketShopViewHolder bsvh = (BasketShopViewHolder) holder;
                Shop s = (Shop)data.get(position);
                bsvh.Bind(s, mFragment.getContext());
                break;
            default:
                break;
        }
    }

    @Override
    public int getItemViewType(int position) {
        return mTypeList.get(position);
    }

    @Override
    public int getItemCount() {
        // The count comes from data, not mTypeList, so a shorter mTypeList makes getItemViewType
        // throw IndexOutOfBoundsException.
        return data.size();
    }

    public void setItemClickListener(ItemClickListener listener
    ) {
        mItemClickListener = listener;
    }

    /**
     * Only read during onBindViewHolder, so rows change when they are next bound, not when this is
     * called.
     */
    public void setIsEdit(boolean v) {
        mIsEdit = v;
    }
}
