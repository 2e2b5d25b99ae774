package io.almezo.discovery.category;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.almezo.common.ItemClickListener;
import io.almezo.discovery.R;
import io.almezo.models.Knowledge;

import java.util.ArrayList;

public class DiscoveryKnowledgeAdapter extends RecyclerView.Adapter<DiscoveryKnowledgeViewHolder>
{
    public final static String TAG = "DiscoveryKnowledgeAdapter";

    private Activity mContext;
    private ArrayList<Knowledge> mData = null;
    private ItemClickListener mItemClickListener;

    /**
     * Needs an Activity, not just a Context, because each holder reads the window's display width.
     * The list is held by reference and must not be null.
     */
    public DiscoveryKnowledgeAdapter(Activity context, ArrayList<Knowledge> data)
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
    public DiscoveryKnowledgeViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // create a new view
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_knowledge, parent, false);
        // The listener is captured when the holder is created. Set it before the first layout,
        // because holders that already exist keep the old value.
        DiscoveryKnowledgeViewHolder viewHolder = new DiscoveryKnowledgeViewHolder(mContext,view, mItemClickListener);
        return viewHolder;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(DiscoveryKnowledgeViewHolder holder, int position)
    {
        // Entries may be null; bind then leaves the recycled view's contents as they were.
        Knowledge knowledge = mData.get(position);
        holder.bind(mContext, knowledge);
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount()
    {
        return mData.size();
    }
}
