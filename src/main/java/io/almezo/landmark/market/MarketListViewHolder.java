/*
 * Shows one market's name and highlights the row whose apiID matches AppState.MarketID, the market
 * chosen elsewhere in the app. Row clicks are passed on with the adapter position.
 */
package io.almezo.landmark.market;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import io.almezo.common.AppState;
import io.almezo.common.ItemClickListener;
import io.almezo.landmark.R;
import io.almezo.models.Market;

public class MarketListViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private TextView mName;
    private View mItem;
    private ItemClickListener mItemClickListener;

    public MarketListViewHolder(View itemView, ItemClickListener listener) {
        super(itemView);
        mItemClickListener = listener;
        mName = (TextView) itemView.findViewById(R.id.market_name);
        mItem = itemView.findViewById(R.id.market_item);
        mItem.setOnClickListener(this);
    }

    public void bind(Context context, Market market) {
        // The selection is reset first so a recycled row does not keep the highlight of its
        // previous market.
        mItem.setSelected(false);
        mName.setText(market.name);
        // Checking MarketID for null keeps the match false until some market has been chosen.
        if (AppState.MarketID != null && AppState.MarketID.equals(market.apiID))
            mItem.setSelected(true);
    }

    @Override
    public void onClick(View v) {
        if (mItemClickListener != null)
            mItemClickListener.onItemClick(v, getAdapterPosition());
    }
}
