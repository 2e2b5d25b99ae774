/*
 * Turns a shared product list into rows inflated from item_main_recommend, each one a
 * DiscoveryRecommentViewHolder bound to the product at its position. The owning fragment refills
 * that same list and calls notifyDataSetChanged to redraw.
 */
package io.almezo.discovery.market;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.almezo.common.ItemClickListener;
import io.almezo.discovery.R;
import io.almezo.models.Product;

import java.util.ArrayList;

/**
 * Market Main - Recommend Tab - RecyclerView Adapter
 *
 */
public class RecommendAdapter extends RecyclerView.Adapter<DiscoveryRecommentViewHolder> {


    /**
     * Const - 日志 Tag
     */
    public static final String TAG = "RecommendAdapter";


    /**
     * 产品数据
     */
    private ArrayList<Product> mData;

    /**
     * 点击事件的回调接口
     */
    private ItemClickListener mItemClickListener;

    /**
     * 上下文
     */
    private Activity mContext;


    /**
     * 构造函数
     *
     * @param context 上下文
     * @param data    推荐产品数据
     */
    public RecommendAdapter(Activity context, ArrayList<Product> data) {
        // Kept for every holder: it sizes the row image from the window width and is the Glide
        // context in bind.
        mContext = context;

        // 载入爆款数据
        mData = data;
    }

    /**
     * 设定回调函数接口
     *
     * @param listener 点击事件回调函数接口
     */
    public void setItemClickListener(ItemClickListener listener) {
        // Each holder copies the listener when it is created, so calling this after rows exist
        // does not reach those rows.
        mItemClickListener = listener;
    }


    @Override
    public DiscoveryRecommentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // 引用 RecyclerView 项目布局
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_main_recommend, parent, false);

        // new 一个 ViewHolder
        DiscoveryRecommentViewHolder viewHolder =
                new DiscoveryRecommentViewHolder(view, mItemClickListener, mContext);

        // 返回 ViewHolder
        return viewHolder;
    }


    @Override
    public void onBindViewHolder(DiscoveryRecommentViewHolder holder, int position) {
        // Guards a position beyond the list; binding null leaves that row's views as they were.
        if (position >= mData.size()) {
            holder.bind(mContext, null);
        } else {
            Product product = mData.get(position);
            holder.bind(mContext, product);
        }
    }


    @Override
    public int getItemCount() {
        // Counts the shared list live, so additions made by the fragment appear once it notifies.
        return mData.size();
    }


}
