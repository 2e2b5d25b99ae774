/*
 * Adapts a list of OpenCity objects to a RecyclerView, with one item_city row per city.
 * Highlighting of the chosen city is left to CityListViewHolder. The list is held by reference, so
 * the owner must call a notify method after changing it. Each holder captures the click listener
 * when it is created, so setItemClickListener has to be called before the rows are first laid out.
 */
package io.almezo.landmark.market;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.almezo.common.ItemClickListener;
import io.almezo.landmark.R;
import io.almezo.models.OpenCity;

import java.util.ArrayList;

public class CityListAdapter extends RecyclerView.Adapter<CityListViewHolder> {
    public static final String TAG = "CityListAdapter";
    private Context mContext;
    private ArrayList<OpenCity> mData;
    private ItemClickListener mItemClickListener;

    public CityListAdapter(final Context context, ArrayList<OpenCity> cities) {
        mContext = context;
        mData = cities;
    }

    public void setItemClickListener(ItemClickListener listener) {
        mItemClickListener = listener;
    }

    @Override
    public CityListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_city, parent, false);
        // A holder created before a listener is set keeps a null listener and ignores clicks.
        CityListViewHolder viewHolder = new CityListViewHolder(view, mItemClickListener);
        return viewHolder;
    }

    @Override public void onBindViewHolder(CityListViewHolder holder, int position) {
        OpenCity city = mData.get(position);
        holder.bind(city);
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }
}
