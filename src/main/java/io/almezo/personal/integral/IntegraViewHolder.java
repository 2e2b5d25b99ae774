/*
 * Fills one points-record row from an Integral with its remark, its signed total and an
 * already-formatted time string. It holds an ItemClickListener and implements onClick, which
 * passes on the adapter position.
 */
package io.almezo.personal.integral;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import io.almezo.common.ItemClickListener;
import io.almezo.common.util.QmDateFormatter;
import io.almezo.models.Integral;
import io.almezo.personal.R;

import java.text.DecimalFormat;

public class IntegraViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private static final DecimalFormat priceFormat = new DecimalFormat("##0.0#");
    public ItemClickListener mListener;
    private TextView Time;
    private TextView Sum;
    private TextView Remark;

    private QmDateFormatter dateFormatter;

    public IntegraViewHolder(View itemView, ItemClickListener itemClickListener) {
        super(itemView);
        mListener = itemClickListener;
        Time = (TextView) itemView.findViewById(R.id.time_tv);
        Sum = (TextView) itemView.findViewById(R.id.integral_tv);
        Remark = (TextView) itemView.findViewById(R.id.remark_tv);
    }

    public void bind(Integral integral) {
        if (integral != null) {
            //备注
            if (integral.remark != null) {
                Remark.setText(integral.remark);
            }
            //金额
            if (integral.total > 0) {
                Sum.setText("+" + integral.total);
            } else {
                Sum.setText("" + integral.total);
            }

            //时间
            if (integral.time != null) {
                Time.setText(integral.time);
            }

        }
    }

    @Override
    public void onClick(View v) {
        if (mListener != null) {
            mListener.onItemClick(v, getAdapterPosition());
        }
    }
}
