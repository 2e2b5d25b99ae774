/*
 * Shows one Recharge package as a coin count and a price, plus a selection mark and a selected
 * state taken from the record's isSelect flag. Taps on recharge_item reach the ItemClickListener
 * with the adapter position. While the adapter flag is off the view is disabled, and a disabled
 * Android view delivers no clicks.
 */
package io.almezo.personal.integral;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import io.almezo.common.ItemClickListener;
import io.almezo.common.util.QmDateFormatter;
import io.almezo.models.Recharge;
import io.almezo.personal.R;

import java.text.DecimalFormat;

public class RechargeQmMoneyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private static final DecimalFormat priceFormat = new DecimalFormat("##0.0#");
    public ItemClickListener mListener;
    private TextView mQmMoney;
    private TextView mPrice;
    private View mItem;
    private ImageView mIsSelect;

    private QmDateFormatter dateFormatter;

    public RechargeQmMoneyViewHolder(View itemView, ItemClickListener itemClickListener) {
        super(itemView);
        mListener = itemClickListener;
        mQmMoney = (TextView) itemView.findViewById(R.id.qm_money_tv);
        mPrice = (TextView) itemView.findViewById(R.id.price_tv);
        mItem = itemView.findViewById(R.id.recharge_item);
        mIsSelect = (ImageView) itemView.findViewById(R.id.is_select);
        mItem.setOnClickListener(this);
    }

    public void bind(Recharge qmMoney, boolean isEnable) {
        if (qmMoney != null) {
            // priceFormat is not applied, so num 100 with price 9.9 shows "100币" and "售价:9.9元".
            mQmMoney.setText(qmMoney.num + "币");
            mPrice.setText("售价:" + qmMoney.price + "元");

            if (isEnable) {
                if (qmMoney.isSelect) {
                    mIsSelect.setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE rather than GONE keeps the mark's space, so the row layout does
                    // not shift when selection changes.
                    mIsSelect.setVisibility(View.INVISIBLE);
                }
                mItem.setSelected(qmMoney.isSelect);
            } else {
                // When disabled, only the mark is hidden; the selected state keeps whatever value
                // the view last had.
                mIsSelect.setVisibility(View.INVISIBLE);
            }
            mItem.setEnabled(isEnable);
        }
    }

    @Override
    public void onClick(View v) {
        if (mListener != null) {
            mListener.onItemClick(v, getAdapterPosition());
        }
    }
}
