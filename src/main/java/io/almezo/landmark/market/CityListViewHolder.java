/*
 * Shows one city name and marks its row selected when the city's apiID equals the shared
 * AppState.CityID. Clicks on the row go to the listener along with the holder's adapter position.
 */
package io.almezo.landmark.market;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import io.almezo.common.AppState;
import io.almezo.common.ItemClickListener;
import io.almezo.landmark.R;
import io.almezo.models.OpenCity;

public class CityListViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private TextView mName;
    private View mItem;
    private ItemClickListener mItemClickListener;

    public CityListViewHolder(View itemView, ItemClickListener listener) {
        super(itemView);
        mItemClickListener = listener;
        mName = (TextView) itemView.findViewById(R.id.city_name);
        mItem = itemView.findViewById(R.id.city_item);
        mItem.setOnClickListener(this);
    }

    public void bind(OpenCity city) {
        // The selection is cleared first because a recycled holder can still carry the state of
        // the city it showed before.
        mItem.setSelected(false);
        mName.setText(city.name);
        if (AppState.CityID != null) {
            if (AppState.CityID.equals(city.apiID))
                mItem.setSelected(true);
        } else
            Log.e("CityID","null");
    }

    @Override
    public void onClick(View v) {
        if (mItemClickListener != null)
            mItemClickListener.onItemClick(v, getAdapterPosition());
    }
}
