/*
 * Binds one red packet to a row, dimming unusable packets and showing the selection mark, and
 * forwards taps on the row's item view to a listener along with the adapter position.
 */
package io.almezo.personal.redpacket;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import io.almezo.common.ItemClickListener;
import io.almezo.common.util.QmDateFormatter;
import io.almezo.models.RedPacket;
import io.almezo.personal.R;

public class RedPacketViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private TextView Time;
    private TextView Title;
    private TextView Money;
    private TextView Unit;
    private TextView UseRule;
    private View RedPacketItem ;
    private ImageView mIsSelect ;
    /**
     * May be null; onClick then ignores taps.
     */
    public ItemClickListener mListener;

    public RedPacketViewHolder(View itemView,ItemClickListener itemClickListener) {
        super(itemView);
        mListener = itemClickListener;
        Time = (TextView)itemView.findViewById(R.id.time);
        Title = (TextView)itemView.findViewById(R.id.title);
        Money = (TextView)itemView.findViewById(R.id.money);
        Unit = (TextView)itemView.findViewById(R.id.unit);
        UseRule = (TextView)itemView.findViewById(R.id.use_rule);
        RedPacketItem=  itemView.findViewById(R.id.red_packet_item);
        mIsSelect = (ImageView)itemView.findViewById(R.id.is_select);
        // Only the item view listens for clicks, so the view handed to the listener is always
        // red_packet_item, which the fragment checks for.
        RedPacketItem.setOnClickListener(this);
    }

    public void bind(RedPacket redPacket){
        if(redPacket!=null){
            // Usable packets get enabled views and a visible selection mark. Unusable ones get
            // disabled views, so the item view no longer delivers clicks, and the mark is hidden.
            if(redPacket.usable){
                RedPacketItem.setEnabled(true);
                Time.setEnabled(true);
                Title.setEnabled(true);
                UseRule.setEnabled(true);
                Money.setEnabled(true);
                Unit.setEnabled(true);
                mIsSelect.setVisibility(View.VISIBLE);
            }else{
                RedPacketItem.setEnabled(false);
                Time.setEnabled(false);
                Title.setEnabled(false);
                UseRule.setEnabled(false);
                Money.setEnabled(false);
                Unit.setEnabled(false);
                mIsSelect.setVisibility(View.GONE);
            }
            // Both branches are set explicitly because recycled rows keep the state of the packet
            // they showed last.
            if(redPacket.isSelect){
                mIsSelect.setSelected(true);
            }else{
                mIsSelect.setSelected(false);
            }
            Title.setText(redPacket.name);
            // Begin and end times are formatted with the shared formatter and joined by "至".
            Time.setText(QmDateFormatter.dateFormat.format(redPacket.beginTime)+"至"+QmDateFormatter.dateFormat.format(redPacket.endTime));
            Money.setText(""+redPacket.firstValue);
            // Only the NewUser and FullDown types set the rule text; for FullDown, a secondValue
            // of 30 gives 满30元可用.
            if(redPacket.type.equals("NewUser")) {
                UseRule.setText("全额抵用");
            }
            if (redPacket.type.equals("FullDown")){
                UseRule.setText("满"+redPacket.secondValue+"元可用");
            }

        }

    }

    @Override
    public void onClick(View v) {
        if (mListener != null) {
            // getAdapterPosition gives the row's current index, which the fragment uses to index
            // mList.
            mListener.onItemClick(v, getAdapterPosition());
        }
    }
}
