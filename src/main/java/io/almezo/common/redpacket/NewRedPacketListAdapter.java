package io.almezo.common.redpacket;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.almezo.common.ItemClickListener;
import io.almezo.common.R;
import io.almezo.models.RedPacket;

import java.util.ArrayList;

/**
 * Binds each RedPacket in the list to a NewRedPacketViewHolder inflated from item_new_red_packet.
 * The adapter keeps the caller's list object, so changes the caller makes to it appear only after
 * a notify call on the adapter.
 */
public class NewRedPacketListAdapter extends RecyclerView.Adapter<NewRedPacketViewHolder> {
    private Context mContext;
    private ArrayList<RedPacket> mList;
    private ItemClickListener mItemClickListener;

    public NewRedPacketListAdapter(Context context, ArrayList<RedPacket> list) {
        mContext = context;
        mList = list;
    }

    @Override
    public NewRedPacketViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_new_red_packet, parent, false);
        // The listener is copied into each holder when the holder is created, so
        // setItemClickListener affects only holders created after it is called.
        return new NewRedPacketViewHolder(view, mItemClickListener);
    }

    @Override
    public void onBindViewHolder(NewRedPacketViewHolder holder, int position) {
        RedPacket redPacket = mList.get(position);
        holder.bind(redPacket);
    }


    @Override
    public int getItemCount() {
        // The list must not be null; this is where a null list first fails.
        return mList.size();
    }

    public void setItemClickListener(ItemClickListener listener) {
        mItemClickListener = listener;
    }
}
