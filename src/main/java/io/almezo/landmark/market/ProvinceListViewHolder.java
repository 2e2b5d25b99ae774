/*
 * Renders one province row: its name plus a nested three-column grid of its open cities. Each bind
 * builds a fresh CityListAdapter for that grid. The adapter's click handler stores the tapped
 * city's apiID in AppState.CityID and hands the city to the SelectCityFragment that owns the
 * province list.
 */
package io.almezo.landmark.market;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import io.almezo.common.AppState;
import io.almezo.common.BaseFragment;
import io.almezo.common.ItemClickListener;
import io.almezo.landmark.R;
import io.almezo.models.OpenCity;
import io.almezo.models.OpenProvince;

import java.util.ArrayList;

public class ProvinceListViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private TextView mName;
    private RecyclerView mRecyclerView;
    private GridLayoutManager mGridLayoutManager;
    private ItemClickListener mItemClickListener;

    public ProvinceListViewHolder(View itemView, ItemClickListener listener, Context context) {
        super(itemView);
        mItemClickListener = listener;
        mRecyclerView = (RecyclerView) itemView.findViewById(R.id.city_list);
        mName = (TextView) itemView.findViewById(R.id.province_name);
        mRecyclerView.setHasFixedSize(true);
        // The grid shows three cities per row; for example, seven cities fill rows of 3, 3 and 1.
        mGridLayoutManager = new GridLayoutManager(context, 3);
        mRecyclerView.setLayoutManager(mGridLayoutManager);
    }

    public void bind(Context context, OpenProvince openProvince, final BaseFragment fragment) {
        mName.setText(openProvince.name);
        // The list is final so the click handler below can read the same list the inner adapter
        // displays.
        final ArrayList<OpenCity> list = openProvince.openCitys.items;
        CityListAdapter mAdapter = new CityListAdapter(context, list);
        mAdapter.setItemClickListener(new ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                OpenCity city = list.get(position);
                // The ID is set here before selectCity, which sets it again but only when the
                // fragment holds a result list.
                AppState.CityID = list.get(position).apiID;
                ((SelectCityFragment) fragment).selectCity(city);
            }
        });
        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    public void onClick(View v) {
        if (mItemClickListener != null)
            mItemClickListener.onItemClick(v, getAdapterPosition());
    }
}
