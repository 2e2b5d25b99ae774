/*
 * Shows one Flows record as a row with its remark, signed amount, coloured type label, date and
 * time. Taps on the flows_item view go to the ItemClickListener with the row's adapter position.
 * bind runs again on each reuse and overwrites every field it sets.
 */
package io.almezo.personal.earning;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import io.almezo.common.ItemClickListener;
import io.almezo.common.util.QmDateFormatter;
import io.almezo.models.Flows;
import io.almezo.personal.R;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

public class FlowsViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    /**
     * Prints at least one and at most two decimals: 5 shows as "5.0", 12.5 as "12.5" and -3.25 as
     * "-3.25".
     */
    private static final DecimalFormat priceFormat = new DecimalFormat("##0.0#");
    public ItemClickListener mListener;
    private TextView Date;
    private TextView Time;
    private TextView Sum;
    private TextView Type;
    private TextView Remark;
    private View FlowsItem;
    private QmDateFormatter dateFormatter;

    public FlowsViewHolder(View itemView, ItemClickListener itemClickListener) {
        super(itemView);
        mListener = itemClickListener;
        Date = (TextView) itemView.findViewById(R.id.flows_date_tv);
        Time = (TextView) itemView.findViewById(R.id.flows_time_tv);
        Sum = (TextView) itemView.findViewById(R.id.flows_sum_tv);
        Type = (TextView) itemView.findViewById(R.id.flows_type_tv);
        Remark = (TextView) itemView.findViewById(R.id.flows_remark_tv);
        FlowsItem = itemView.findViewById(R.id.flows_item);
        FlowsItem.setOnClickListener(this);
    }

    public void bind(Flows flows) {
        if (flows != null) {

            dateFormatter = QmDateFormatter.getInstance();

            Remark.setText(flows.remark);

            //金额
            if (flows.total > 0) {
                // Only a strictly positive total gets a "+"; a negative total already carries "-"
                // from the formatter, and zero shows as "0.0元" with no sign.
                Sum.setText("+" + priceFormat.format(flows.total) + "元");
            } else {
                Sum.setText(priceFormat.format(flows.total) + "元");
            }

            //类型
            if (flows.flowType.equals("Withdrawing")) {
                Type.setTextColor(Color.parseColor("#ef813f"));
            } else {
                Type.setTextColor(Color.parseColor("#888888"));
            }
            Type.setText(flows.typeName);

            //时间
            String datetime = dateFormatter.formatFlowsDate(flows.time);
            String datetime1[] = datetime.split(" ");
            // Uses the default locale and time zone, so 7 March 14:05 shows as "03-07" here and
            // "14:05" on the next line.
            Date.setText(new SimpleDateFormat("MM-dd").format(flows.time));
            Time.setText(new SimpleDateFormat("HH:mm").format(flows.time));

        }
    }

    @Override
    public void onClick(View v) {
        if (mListener != null) {
            mListener.onItemClick(v, getAdapterPosition());
        }
    }
}
