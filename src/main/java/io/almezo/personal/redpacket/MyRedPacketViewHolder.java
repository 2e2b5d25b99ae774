/*
 * Holds one red packet row's views and fills them from a RedPacket according to the list's state
 * code. Code "10" enables the row and shows the use-now button. Codes "20" and "30" disable it,
 * hide the button and show the used or the expired label. Any other code leaves these settings as
 * they were. Clicks on the row or the button go to the listener with the adapter position.
 */
package io.almezo.personal.redpacket;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import io.almezo.common.ItemClickListener;
import io.almezo.common.util.QmDateFormatter;
import io.almezo.models.RedPacket;
import io.almezo.personal.R;

public class MyRedPacketViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private TextView Time;
    private TextView Title;
    private TextView Money;
    private TextView Unit;
    private TextView UseRule;
    private View RedPacketItem;
    private TextView UseNowBtn;
    private ImageView mLoseLable;
    private ImageView mUsedLable;
    /**
     * Set once by the constructor; when it is null, clicks are ignored.
     */
    public ItemClickListener mListener;

    public MyRedPacketViewHolder(View itemView, ItemClickListener itemClickListener) {
        super(itemView);
        mListener=itemClickListener;
        Time=(TextView) itemView.findViewById(R.id.time);
        Title=(TextView) itemView.findViewById(R.id.title);
        Money=(TextView) itemView.findViewById(R.id.money);
        Unit=(TextView) itemView.findViewById(R.id.unit);
        UseRule=(TextView) itemView.findViewById(R.id.use_rule);
        RedPacketItem= itemView.findViewById(R.id.red_packet_item);
        UseNowBtn=(TextView) itemView.findViewById(R.id.use_now);
        mLoseLable= (ImageView) itemView.findViewById(R.id.red_packet_lose_lable);
        mUsedLable= (ImageView) itemView.findViewById(R.id.red_packet_used_lable);
        // The row and the button share one onClick, and the listener tells them apart by view id.
        RedPacketItem.setOnClickListener(this);
        UseNowBtn.setOnClickListener(this);
    }

    public void bind(Context context, RedPacket redPacket,String state) {
        if (redPacket != null){
            // state must be non-null, since equals is called on it. Each branch sets every flag
            // and label because holders are reused for other rows.
            if(state.equals("10")){
                RedPacketItem.setEnabled(true);
                Time.setEnabled(true);
                Title.setEnabled(true);
                UseRule.setEnabled(true);
                Money.setEnabled(true);
                Unit.setEnabled(true);
                UseNowBtn.setVisibility(View.VISIBLE);
                mLoseLable.setVisibility(View.GONE);
                mUsedLable.setVisibility(View.GONE);
            }
            if(state.equals("20")){
                RedPacketItem.setEnabled(false);
                Time.setEnabled(false);
                Title.setEnabled(false);
                UseRule.setEnabled(false);
                Money.setEnabled(false);
                Unit.setEnabled(false);
                UseNowBtn.setVisibility(View.GONE);
                mLoseLable.setVisibility(View.GONE);
                mUsedLable.setVisibility(View.VISIBLE);
            }
            if(state.equals("30")){
                RedPacketItem.setEnabled(false);
                Time.setEnabled(false);
                Title.setEnabled(false);
                UseRule.setEnabled(false);
                Money.setEnabled(false);
                Unit.setEnabled(false);
                UseNowBtn.setVisibility(View.GONE);
                mLoseLable.setVisibility(View.VISIBLE);
                mUsedLable.setVisibility(View.GONE);
            }
            Title.setText(redPacket.name);
            // Both dates use the shared formatter and are joined by the range character, giving
            // "begin至end".
            Time.setText(QmDateFormatter.dateFormat.format(redPacket.beginTime)+"至"+QmDateFormatter.dateFormat.format(redPacket.endTime));
            // Adding "" turns firstValue into a String before setText, whatever its type.
            Money.setText(""+redPacket.firstValue);
            // A type other than NewUser or FullDown leaves UseRule's text unchanged, which on a
            // reused holder is the previous row's text.
            if(redPacket.type.equals("NewUser")){
                UseRule.setText("全额抵用");
            }
            if(redPacket.type.equals("FullDown")){
                UseRule.setText("满"+redPacket.secondValue+"元可用");
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (mListener != null) {
            // getAdapterPosition gives the row's current place in the adapter; the fragment's
            // handler acts only on the view id.
            mListener.onItemClick(v, getAdapterPosition());
        }
    }
}
