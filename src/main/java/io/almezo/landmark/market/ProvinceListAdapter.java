/*
 * Adapts a list of OpenProvince objects to the outer RecyclerView of the city picker, with one
 * item_province_city row per province. Each holder gets the adapter's context so it can build its
 * own city grid. The fragment given here is forwarded at bind time so that taps on nested cities
 * can report back to it. The fragment refills the shared list and then calls notifyDataSetChanged.
 */
package io.almezo.landmark.market;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.almezo.common.BaseFragment;
import io.almezo.common.ItemClickListener;
import io.almezo.landmark.R;
import io.almezo.models.OpenProvince;

import java.util.ArrayList;

public class ProvinceListAdapter extends RecyclerView.Adapter<ProvinceListViewHolder> {
    public static final String TAG = "ProvinceListAdapter";
    private Context mContext;
    private ArrayList<OpenProvince> mData;
    private ItemClickListener mItemClickListener;
    private BaseFragment mFrag;

    public ProvinceListAdapter(final Context context, BaseFragment frag, ArrayList<OpenProvince> openProvinces) {
        mFrag = frag;
        mContext = context;
        mData = openProvinces;
    }

    public void setItemClickListener(ItemClickListener listener) {
        mItemClickListener = listener;
    }

    @Override
    public ProvinceListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_province_city, parent, false);
        ProvinceListViewHolder viewHolder = new ProvinceListViewHolder(view, mItemClickListener, mContext);
        return viewHolder;
    }

    @Override public void onBindViewHolder(ProvinceListViewHolder holder, int position) {
        OpenProvince province = mData.get(position);
        // The fragment must be a SelectCityFragment, because the holder casts it when a city is
        // tapped.
        holder.bind(mContext, province, mFrag);
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }
}
