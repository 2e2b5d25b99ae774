/*
 * Adapts a list of RemarkBean rows to RecyclerView items: each item inflates item_do_remark into a
 * RemarksViewHolder and binds the bean at its position, passing the context and fragment through
 * to the holder. The list is held by reference, so rows its owner adds later show once
 * notifyDataSetChanged is called.
 */
package io.almezo.order.remark;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.almezo.common.BaseFragment;
import io.almezo.common.ItemClickListener;
import io.almezo.models.RemarkBean;
import io.almezo.order.R;

import java.util.ArrayList;

public class OrderRemarksAdapter<T> extends RecyclerView.Adapter<RemarksViewHolder> {
    private Context context;
    private ArrayList<RemarkBean> mList;
    private ItemClickListener mItemClickListener;
    private BaseFragment mFragment;


    public OrderRemarksAdapter(Context context, BaseFragment fragment, ArrayList<RemarkBean> OrderList) {
        this.context = context;
        this.mList = OrderList;
        this.mFragment = fragment;
    }

    @Override
    public RemarksViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_do_remark, parent, false);
        // The listener is handed over only when a holder is created, so setItemClickListener has
        // to run before the first layout; holders built earlier keep a null listener.
        return new RemarksViewHolder(context, view, mItemClickListener);
    }

    // 为Item设置点击监听
    public void setItemClickListener(ItemClickListener listener) {
        this.mItemClickListener = listener;
    }


    @Override
    public void onBindViewHolder(RemarksViewHolder holder, int position) {
        final RemarkBean order = mList.get(position);
        if (order != null) {
            holder.Bind(order, this.context, this.mFragment,position);
        }
    }


    @Override
    public int getItemCount() {
        return this.mList.size();
    }
}
