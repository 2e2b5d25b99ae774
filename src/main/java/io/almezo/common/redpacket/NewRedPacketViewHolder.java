package io.almezo.common.redpacket;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import io.almezo.common.ItemClickListener;
import io.almezo.common.R;
import io.almezo.common.util.QmDateFormatter;
import io.almezo.models.RedPacket;

/**
 * Holds the four text views of one red packet row, fills them from a RedPacket in bind, and
 * reports taps on the row area to the listener together with the adapter position.
 */
public class NewRedPacketViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private TextView Time;
    private TextView Title;
    private TextView Money;
    private TextView UseRule;
    private View RedPacketItem;
    /**
     * May be null, in which case taps are ignored.
     */
    public ItemClickListener mListener;
    public NewRedPacketViewHolder(View itemView, ItemClickListener itemClickListener) {
        super(itemView);
        mListener = itemClickListener;
        Time = (TextView) itemView.findViewById(R.id.time);
        Title = (TextView) itemView.findViewById(R.id.title);
        Money = (TextView) itemView.findViewById(R.id.money);
        UseRule = (TextView) itemView.findViewById(R.id.use_rule);
        RedPacketItem = itemView.findViewById(R.id.red_packet_item);
        RedPacketItem.setOnClickListener(this);
    }

    public void bind(final RedPacket redPacket) {
        // Holders are recycled, so a null packet leaves the texts of whichever row this holder
        // showed before.
        if (redPacket != null) {
            Title.setText(redPacket.name);
            // Shows the start and end times joined by "至", both formatted with the shared
            // formatter.
            Time.setText(QmDateFormatter.dateFormat.format(redPacket.beginTime)+"至"+QmDateFormatter.dateFormat.format(redPacket.endTime));
            Money.setText(""+redPacket.firstValue);
            // type must not be null. Types other than these two leave the rule text unchanged, so
            // a recycled holder keeps its old rule; a "FullDown" packet with secondValue 50 shows
            // "满50元可用".
            if (redPacket.type.equals("NewUser")) {
                UseRule.setText("全额抵用");
            }
            if (redPacket.type.equals("FullDown")) {
                UseRule.setText("满"+redPacket.secondValue+"元可用");
            }
        }
    }

    @Override
    public void onClick(View v) {
        if(mListener!=null){
            // getAdapterPosition returns NO_POSITION (-1) when the item left the adapter before
            // the next layout, and the listener receives that value.
            mListener.onItemClick(v, getAdapterPosition());
        }
    }
}
