/*
 * Adapts a list of Inviter records to a RecyclerView using item_inviter rows, which
 * InviterViewHolder fills. The row count is read from the list's current size, so the caller must
 * send a notify call for edits to that list to show.
 */
package io.almezo.personal.earning;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.almezo.common.ItemClickListener;
import io.almezo.models.Inviter;
import io.almezo.personal.R;

import java.util.ArrayList;

public class InviterListAdapter extends RecyclerView.Adapter<InviterViewHolder> {
    /**
     * Read only in onCreateViewHolder, so a listener set after rows exist reaches only holders
     * created afterwards.
     */
    private ItemClickListener mItemClickListener;

    private ArrayList<Inviter> mList;
    private Context mContext;

    public InviterListAdapter(Context context, ArrayList<Inviter> list) {
        this.mContext = context;
        this.mList = list;
    }

    @Override
    public InviterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_inviter, parent, false);
        return new InviterViewHolder(view, mItemClickListener);
    }

    @Override
    public void onBindViewHolder(InviterViewHolder holder, int position) {
        Inviter inviter = mList.get(position);
        holder.bind(inviter);
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        mItemClickListener = itemClickListener;
    }
}
