/*
 * Adapts a list of Product to category product rows. Every position reports the product view type,
 * so each row is inflated from the category product layout and bound through
 * CategoryProductViewHolder.Bind. The click and animation listeners are copied into each holder
 * when it is created. They must therefore be set before rows are first laid out, and holders
 * created earlier keep the listeners they were given.
 */
package io.almezo.product.market;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.almezo.common.ItemClickAnimationListener;
import io.almezo.common.ItemClickListener;
import io.almezo.models.Product;
import io.almezo.search.R;

import java.util.ArrayList;

public class CatrgoryProductsAdapter extends RecyclerView.Adapter {
    private ArrayList<Product> mList;
    private Context mContext;
    private ItemClickListener mItemClickListener;
    public ItemClickAnimationListener mAnimationListener;
    private final static int TYPE_EMPTY = 102;
    private final static int TYPE_PRODUCT = 101;

    public CatrgoryProductsAdapter(Context context, ArrayList<Product> data) {
        mContext = context;
        // The list is held by reference, so later changes to it appear once the adapter is
        // notified. It must be non-null, because getItemCount calls size on it.
        mList = data;
    }

    @Override
    public int getItemViewType(int position) {
        return TYPE_PRODUCT;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // A view type other than TYPE_PRODUCT would return a null holder. getItemViewType only
        // ever returns TYPE_PRODUCT.
        RecyclerView.ViewHolder holder = null;
        View v;

        switch (viewType) {
            case TYPE_PRODUCT:
                v = LayoutInflater.from(mContext).inflate(R.layout.item_category_product, parent, false);
                holder = new CategoryProductViewHolder(v, mItemClickListener, mAnimationListener);
                break;
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (getItemViewType(position)) {
            case TYPE_PRODUCT:
                Product product = mList.get(position);
                CategoryProductViewHolder pvh = (CategoryProductViewHolder) holder;
                pvh.Bind(product, mContext);
                break;
        }
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    public void SetItemClickListener(ItemClickListener listener) {
        this.mItemClickListener = listener;
    }

    public void SetItemClickAnimationListener(ItemClickAnimationListener listener) {
        this.mAnimationListener = listener;
    }
}
