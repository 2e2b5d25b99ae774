/*
 * Feeds a product list into RecyclerView rows built from the item_main_net_red layout, using
 * DiscoveryRecommentViewHolder for the image, stock state and clicks. The list is held by
 * reference, so the owner changes it and then calls a notify method to redraw.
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

/** Market Main - Recommend Tab - RecyclerView Adapter */
public class NetRedAdapter extends RecyclerView.Adapter<DiscoveryRecommentViewHolder> {


    /** Const - 日志 Tag */
    public static final String TAG = "RecommendAdapter";


    /** 产品数据 */
    private ArrayList<Product> mData;

    /** 点击事件的回调接口 */
    private ItemClickListener mItemClickListener;

    /** 上下文 */
    private Activity mContext;


    /**
     * 构造函数
     *
     * @param context   上下文
     * @param data      推荐产品数据
     */
    public NetRedAdapter(Activity context, ArrayList<Product> data) {
        // The Activity serves both as the Glide context in bind and for measuring the display
        // width in each new holder.
        mContext = context;

        // 载入爆款数据
        mData = data;
    }

    /**
     * 设定回调函数接口
     *
     * @param listener  点击事件回调函数接口
     */
    public void setItemClickListener(ItemClickListener listener) {
        // The listener is handed to each holder inside onCreateViewHolder, so only holders created
        // after this call receive it.
        mItemClickListener = listener;
    }


    @Override
    public DiscoveryRecommentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // 引用 RecyclerView 项目布局
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_main_net_red, parent, false);

        // new 一个 ViewHolder
        DiscoveryRecommentViewHolder viewHolder =
                new DiscoveryRecommentViewHolder(view, mItemClickListener, mContext);

        // 返回 ViewHolder
        return viewHolder;
    }


    @Override
    public void onBindViewHolder(DiscoveryRecommentViewHolder holder, int position) {
        // Positions past the end bind null, which leaves that row's views unchanged.
        if (position >= mData.size()) {
            holder.bind(mContext, null);
        } else {
            Product product = mData.get(position);
            holder.bind(mContext, product);
        }
    }


    @Override
    public int getItemCount() {
        // Reads the shared list directly, so the count follows changes the owner makes before
        // notifying.
        return mData.size();
    }



}
