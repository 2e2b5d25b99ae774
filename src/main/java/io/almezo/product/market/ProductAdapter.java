/*
 * Adapts a list of Product to rows inflated from the product item layout. Each row is bound
 * through ProductViewHolder.bind with the shop name shown in brackets. The click listener is
 * handed to each holder at creation, so it should be set before rows are first created.
 */
package io.almezo.product.market;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.almezo.common.ItemClickListener;
import io.almezo.models.Product;
import io.almezo.search.R;

import java.util.ArrayList;

public class ProductAdapter extends RecyclerView.Adapter<ProductViewHolder> {
    public static final String TAG = "ProductAdapter";

    private Context mContext;
    private ArrayList<Product> mData;
    private ItemClickListener mItemClickListener;

    public ProductAdapter(Context context, ArrayList<Product> mList) {
        mContext = context;
        mData = mList;
    }

    public void setItemClickListener(ItemClickListener listener) {
        mItemClickListener = listener;
    }

    @Override
    public ProductViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        // The view is inflated against the parent without attaching to it, so the parent supplies
        // layout params and the RecyclerView adds the view itself.
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_product, viewGroup, false);
        ProductViewHolder viewHolder = new ProductViewHolder(v, mItemClickListener, true);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ProductViewHolder viewHolder, int i) {
        Product product = mData.get(i);
        viewHolder.bind(mContext, product);
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }
}
