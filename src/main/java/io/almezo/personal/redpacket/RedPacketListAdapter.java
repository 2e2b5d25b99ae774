/*
 * Shows the fragment's shared packet list as item_red_packet rows and passes its click listener to
 * each row holder. The list is held by reference, so changes the fragment makes appear after
 * notifyDataSetChanged.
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

public class RedPacketListAdapter  extends RecyclerView.Adapter<RedPacketViewHolder>{

    private Context mContext;
    private ArrayList<RedPacket> mList;
    /**
     * Handed to each holder at creation time, so it must be set before the first rows are created;
     * holders built earlier keep a null listener.
     */
    private ItemClickListener mItemClickListener;

    public RedPacketListAdapter(Context context, ArrayList<RedPacket> list) {
        mContext = context;
        mList = list;
    }

    @Override
    public RedPacketViewHolder onCreateViewHolder(ViewGroup parent,
                                                  int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_red_packet, parent, false);

        // Each holder keeps the listener it received here.
        return new RedPacketViewHolder(view, mItemClickListener);
    }

    @Override
    public void onBindViewHolder(RedPacketViewHolder holder,final int position) {
        RedPacket redPacket = mList.get(position);
        // Redraws the row from the packet's current usable and isSelect flags every time the row
        // is bound.
        holder.bind(redPacket);
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    public void setItemClickListener(ItemClickListener listener) {
        mItemClickListener = listener;
    }
}
