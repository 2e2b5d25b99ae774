/*
 * Adapts a list of RedPacket models to a RecyclerView: each row is inflated from
 * item_my_red_packet and filled by MyRedPacketViewHolder.bind with the context, the packet at that
 * position and one adapter-wide state string. The list is kept by reference, so the owner changes
 * it and then calls notifyDataSetChanged.
 */
package io.almezo.personal.redpacket;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.almezo.common.ItemClickListener;
import io.almezo.models.RedPacket;
import io.almezo.personal.R;

import java.util.ArrayList;

public class MyRedPacketListAdapter extends RecyclerView.Adapter<MyRedPacketViewHolder> {
    private ItemClickListener mItemClickListener;
    private Context mContext;
    private ArrayList<RedPacket> mList;
    /**
     * Defaults to "0", which matches none of the codes bind checks, so rows bound before setState
     * keep their layout's enabled and visibility settings.
     */
    private String mState = "0";

    public MyRedPacketListAdapter( Context ctx,ArrayList<RedPacket> list) {
        mContext=ctx;
        mList=list;
    }


    @Override
    public MyRedPacketViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_my_red_packet, parent, false);
        // The listener is handed to each holder when it is created, so a later
        // setItemClickListener reaches only holders created after it.
        return new MyRedPacketViewHolder(view,mItemClickListener);
    }

    @Override
    public void onBindViewHolder(MyRedPacketViewHolder holder, int position) {
        RedPacket redPacket = mList.get(position);
        holder.bind(mContext, redPacket, mState);
    }


    @Override
    public int getItemCount() {
        return mList.size();
    }

    public void setItemClickListener(ItemClickListener listener) {
        mItemClickListener = listener;
    }


    public void setState(String state) {
        mState = state;
    }
}
