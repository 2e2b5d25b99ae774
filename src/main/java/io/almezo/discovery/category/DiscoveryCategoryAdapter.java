package io.almezo.discovery.category;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.almezo.common.ItemClickListener;
import io.almezo.discovery.R;
import io.almezo.models.Category;

import java.util.ArrayList;

/**
 * Category List Adapter
 */

public class DiscoveryCategoryAdapter extends RecyclerView.Adapter<DiscoveryCategoryViewHolder>
{
    public final static String TAG = "DiscoveryCategoryAdapter";

    private Context mContext;
    private ArrayList<Category> mData = null;
    private ItemClickListener mItemClickListener;

    /**
     * The list is held by reference, not copied. The owner changes it and must call the notify
     * methods. It must not be null, since getItemCount reads its size.
     */
    public DiscoveryCategoryAdapter(Context context, ArrayList<Category> data)
    {
        mContext = context;
        mData = data;
    }

    public void setItemClickListener(ItemClickListener listener)
    {
        mItemClickListener = listener;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public DiscoveryCategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // create a new view
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_discovery_category, parent, false);
        // The listener is captured when the holder is created. Set it before the first layout,
        // because holders that already exist keep the old value.
        DiscoveryCategoryViewHolder viewHolder = new DiscoveryCategoryViewHolder(view, mItemClickListener);
        return viewHolder;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(DiscoveryCategoryViewHolder holder, int position)
    {
        // A null entry is passed on to bind, which shows the fallback "全部" tile.
        Category category = mData.get(position);
        holder.bind(mContext, category);
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount()
    {
        return mData.size();
    }
}
