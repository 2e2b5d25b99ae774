/*
 * Feeds a list of Flows records to a RecyclerView. Each row is inflated from item_earning_flows,
 * and FlowsViewHolder fills it in and handles its clicks. The list is held by reference, so a
 * caller that changes it must notify the adapter.
 */
package io.almezo.personal.earning;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.almezo.common.ItemClickListener;
import io.almezo.models.Flows;
import io.almezo.personal.R;

import java.util.ArrayList;

public class FlowsListAdapter  extends RecyclerView.Adapter<FlowsViewHolder> {
    /**
     * Handed to each holder only when the holder is created, so call setItemClickListener before
     * rows are first laid out; holders made earlier keep the old value, possibly null.
     */
    private ItemClickListener mItemClickListener;

    private ArrayList<Flows> mList;
    private Context mContext;

    public FlowsListAdapter(Context context, ArrayList<Flows> list) {
        this.mContext = context;
        this.mList = list;
    }

    @Override
    public FlowsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_earning_flows, parent, false);
        return new FlowsViewHolder(view, mItemClickListener);
    }

    @Override
    public void onBindViewHolder(FlowsViewHolder holder, int position) {
        Flows flows = mList.get(position);
        holder.bind(flows);
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        mItemClickListener = itemClickListener;
    }
}
