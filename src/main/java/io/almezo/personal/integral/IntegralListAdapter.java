/*
 * Binds a list of Integral records to a RecyclerView through item_integral rows and
 * IntegraViewHolder. The list is kept by reference and its size is read on every getItemCount
 * call. Adding or removing records therefore needs a notify call from the caller.
 */
package io.almezo.personal.integral;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.almezo.common.ItemClickListener;
import io.almezo.models.Integral;
import io.almezo.personal.R;

import java.util.ArrayList;

public class IntegralListAdapter extends RecyclerView.Adapter<IntegraViewHolder> {
    /**
     * Passed to holders only as they are created, so a listener set later never reaches rows that
     * already exist.
     */
    private ItemClickListener mItemClickListener;

    private ArrayList<Integral> mList;
    private Context mContext;

    public IntegralListAdapter(Context context, ArrayList<Integral> list) {
        this.mContext = context;
        this.mList = list;
    }

    @Override
    public IntegraViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_integral, parent, false);
        return new IntegraViewHolder(view, mItemClickListener);
    }

    @Override
    public void onBindViewHolder(IntegraViewHolder holder, int position) {
        Integral integral = mList.get(position);
        holder.bind(integral);
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        mItemClickListener = itemClickListener;
    }
}
