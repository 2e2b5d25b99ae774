/*
 * Lists Recharge packages and hands each row its record together with one adapter-wide enabled
 * flag. That flag decides whether rows are clickable and show their selection mark. setEnabled
 * only stores the flag, so already-bound rows change only after the caller triggers a rebind.
 */
package io.almezo.personal.integral;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.almezo.common.ItemClickListener;
import io.almezo.models.Recharge;
import io.almezo.personal.R;

import java.util.ArrayList;

/**
 * 充值页面 recyclerView Adapter
 */
public class RechargeListAdapter extends RecyclerView.Adapter<RechargeQmMoneyViewHolder> {
    private ItemClickListener mItemClickListener;

    private ArrayList<Recharge> mList;
    private Context mContext;

    /**
     * Defaults to false, so every row binds disabled with its mark hidden until setEnabled(true)
     * is called and the rows are rebound.
     */
    private boolean mEnabled;

    public RechargeListAdapter(Context context, ArrayList<Recharge> list) {
        this.mContext = context;
        this.mList = list;
    }

    @Override
    public RechargeQmMoneyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recharge, parent, false);
        return new RechargeQmMoneyViewHolder(view, mItemClickListener);
    }

    @Override
    public void onBindViewHolder(RechargeQmMoneyViewHolder holder, int position) {
        Recharge qmMoney = mList.get(position);
        holder.bind(qmMoney, mEnabled);
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    /**
     * Read only when holders are created, so set it before the list's first layout.
     */
    public void setItemClickListener(ItemClickListener itemClickListener) {
        mItemClickListener = itemClickListener;
    }

    public void setEnabled(boolean enabled) {
        this.mEnabled = enabled;
    }
}
