/*
 * Renders one Inviter record as a row with a masked-username message, a date and a time. Taps on
 * flows_item are forwarded to the ItemClickListener with the row's adapter position.
 */
package io.almezo.personal.earning;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import io.almezo.common.ItemClickListener;
import io.almezo.common.util.QmDateFormatter;
import io.almezo.models.Inviter;
import io.almezo.personal.R;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

public class InviterViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private static final DecimalFormat priceFormat = new DecimalFormat("##0.0#");
    public ItemClickListener mListener;
    private TextView Date;
    private TextView Time;
    private TextView Remark;
    private View FlowsItem;
    private QmDateFormatter dateFormatter;

    public InviterViewHolder(View itemView, ItemClickListener itemClickListener) {
        super(itemView);
        mListener = itemClickListener;
        Date = (TextView) itemView.findViewById(R.id.flows_date_tv);
        Time = (TextView) itemView.findViewById(R.id.flows_time_tv);
        Remark = (TextView) itemView.findViewById(R.id.inviter_remark_tv);
        FlowsItem = itemView.findViewById(R.id.flows_item);
        FlowsItem.setOnClickListener(this);
    }

    public void bind(Inviter inviter) {
        if (inviter != null) {

            dateFormatter = QmDateFormatter.getInstance();

            // toUser and its username must be non-null, and the username at least 11 characters
            // long, or substring throws. Characters 3 to 6 become four asterisks and anything past
            // index 10 is dropped, so "abcdefghijk" gives "账号:abc****hijk注册成功".
            Remark.setText("账号:"+inviter.toUser.username.substring(0, 3)+"****"+inviter.toUser.username.substring(7, 11)+"注册成功");

            //时间
            String datetime = dateFormatter.formatFlowsDate(inviter.time);
            String datetime1[] = datetime.split(" ");
            // Default locale and time zone apply; 7 March 14:05 yields "03-07" here and "14:05"
            // below.
            Date.setText(new SimpleDateFormat("MM-dd").format(inviter.time));
            Time.setText(new SimpleDateFormat("HH:mm").format(inviter.time));

        }
    }

    @Override
    public void onClick(View v) {
        if (mListener != null) {
            // While the adapter is mid-update, getAdapterPosition returns RecyclerView.NO_POSITION
            // (-1), and that value is passed on unchanged.
            mListener.onItemClick(v, getAdapterPosition());
        }
    }
}
