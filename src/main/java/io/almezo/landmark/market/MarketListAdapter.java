/*
 * Adapts a list of Market objects to a RecyclerView using item_select_market_new rows, each bound
 * by MarketListViewHolder with the adapter's context. The caller's list is kept by reference. The
 * listener set through setItemClickListener only reaches holders created after the call.
 */
package io.almezo.landmark.market;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.almezo.common.ItemClickListener;
import io.almezo.landmark.R;
import io.almezo.models.Market;

import java.util.ArrayList;

public class MarketListAdapter extends RecyclerView.Adapter<MarketListViewHolder> {
    public static final String TAG = "MarketListAdapter";
    private Context mContext;
    private ArrayList<Market> mData;
    private ItemClickListener mItemClickListener;

    public MarketListAdapter(final Context context, ArrayList<Market> markets) {
        mContext = context;
        mData = markets;
    }

    public void setItemClickListener(ItemClickListener listener) {
        mItemClickListener = listener;
    }

    @Override
    public MarketListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_select_market_new, parent, false);
        MarketListViewHolder viewHolder = new MarketListViewHolder(view, mItemClickListener);
        return viewHolder;
    }

    /**
     * The list is read live, so a position is valid only while the list still has that index. A
     * position at or beyond the current size takes the null branch instead of calling get.
     */
    @Override public void onBindViewHolder(MarketListViewHolder holder, int position) {
        if (position >= mData.size())
            holder.bind(mContext, null);
        else {
            Market market = mData.get(position);
            holder.bind(mContext, market);
        }
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }
}
