/*
 * Adapts a list of RemarkBean reviews to rows inflated from the review item layout and bound by
 * ReviewViewHolder. Each holder also receives the fragment given to the three-argument
 * constructor, or null from the two-argument one. The click listener is passed into holders when
 * they are created, so it must be set before rows are made. The list is held by reference and must
 * be non-null.
 */
package io.almezo.product.market;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.almezo.common.BaseFragment;
import io.almezo.common.ItemClickListener;
import io.almezo.models.RemarkBean;
import io.almezo.search.R;

import java.util.ArrayList;

public class ReviewAllAdapter<T> extends RecyclerView.Adapter<ReviewViewHolder> {
    private Context context;
    private ArrayList<RemarkBean> mList;
    private ItemClickListener mItemClickListener;
    private BaseFragment mFragment;

    public ReviewAllAdapter(Context context, BaseFragment fragment, ArrayList<RemarkBean> remarks) {
        this.context = context;
        mList = remarks;
        this.mFragment = fragment;
    }

    public ReviewAllAdapter(Context context, ArrayList<RemarkBean> remarks) {
        this.context = context;
        mList = remarks;
    }

    @Override
    public ReviewViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View mConvertView = LayoutInflater.from(context).inflate(R.layout.item_review, parent, false);
        ReviewViewHolder myViewHolder = new ReviewViewHolder(context, mConvertView, mItemClickListener);
        return myViewHolder;
    }

    public void setItemClickListener(ItemClickListener listener) {
        this.mItemClickListener = listener;
    }

    @Override
    public void onBindViewHolder(ReviewViewHolder holder, int position) {
        RemarkBean remark = mList.get(position);
        if (remark != null) {
            // A null review is skipped, and the recycled holder keeps its earlier content.
            holder.Bind(remark, context, mFragment);
        }
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }
}
