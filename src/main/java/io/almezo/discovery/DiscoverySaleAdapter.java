/*
 * Feeds Product items to a RecyclerView. It holds the caller's list by reference, inflates one
 * item layout per holder and passes each product to DiscoverySaleViewHolder.bind. Callers change
 * the list themselves and then notify the adapter.
 */
package io.almezo.discovery;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.almezo.common.ItemClickListener;
import io.almezo.models.Product;

import java.util.ArrayList;

/**
 * 商品列表的数据适配器
 * 功能：用于获取数据显示到商品列表显示组件中，其中包括 ：商品名、商品图片、销量、价格
 */
public class DiscoverySaleAdapter extends RecyclerView.Adapter<DiscoverySaleViewHolder> {
    public static final String TAG = "DiscoverySaleAdapter";

    private Context mContext;//需要的上下文
    private ArrayList<Product> mData;//商品
    private ItemClickListener mItemClickListener;//商品点击监听

    /**
     * mData is the caller's list, not a copy, so getItemCount and onBindViewHolder always see its
     * current contents.
     */
    public DiscoverySaleAdapter(Context context, ArrayList<Product> data) {
        mContext = context;
        mData = data;//数据
    }

    public void setItemClickListener(ItemClickListener listener) {
        mItemClickListener = listener;
    }

    @Override
    public DiscoverySaleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        //显示列表中的单项的行布局-单项布局映射成view
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_product_more, parent, false);
        // The listener is handed over when the holder is created, so setItemClickListener has to
        // run before the first holders are made; shop names are always bracketed here.
        DiscoverySaleViewHolder viewHolder = new DiscoverySaleViewHolder(view, mItemClickListener,true);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(DiscoverySaleViewHolder holder, int position) {
        Product product = mData.get(position);
        //列表显示组件的绑定-将商品数据对应到列表显示组件上：商品名、类型、价格、图片
        holder.bind(mContext, product);
    }

    @Override
    public int getItemCount() {
        //获取数据的数量-返回商品列表数据的长度
        return mData.size();
    }
}
