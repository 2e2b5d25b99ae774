/*
 * Lets the user pick a city from provinces loaded from the server, each shown with a grid of its
 * cities. The caller supplies a result list through newInstance. selectCity appends the chosen
 * city's apiID and then its name to the list read from the arguments, and records the ID in
 * AppState.CityID. It then sets RESULT_OK on the activity and pops this fragment off the back
 * stack.
 */
package io.almezo.landmark.market;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.almezo.api.AlmezoApiHandler;
import io.almezo.api.AlmezoVolleyClient;
import io.almezo.common.AppState;
import io.almezo.common.BaseFragment;
import io.almezo.common.ItemClickListener;
import io.almezo.landmark.R;
import io.almezo.models.OpenCity;
import io.almezo.models.OpenProvince;
import io.almezo.models.OpenProvinceList;

import java.util.ArrayList;

public class SelectCityFragment extends BaseFragment implements ItemClickListener {
    public static final String TAG = "SelectCityFragment";

    private ArrayList<OpenProvince> mList;
    /**
     * Holds the result list taken from the arguments. It stays null when no list was given, and
     * then selectCity only refreshes and closes.
     */
    private ArrayList<String> mDataList;

    private RecyclerView mRecyclerView;
    private ProvinceListAdapter mAdapter;
    private TextView mCityNameTv;

    public static SelectCityFragment newInstance(final ArrayList<String> list) {
        final SelectCityFragment fragment = new SelectCityFragment();
        final Bundle args = new Bundle();
        args.putSerializable("List", list);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The adapter is built around this empty list in onCreate so that getData can later refill
        // it in place.
        mList = new ArrayList<OpenProvince>();
        mAdapter = new ProvinceListAdapter( getContext(),this,mList);
        if (getArguments().getSerializable("List") != null)
            mDataList = (ArrayList<String>) getArguments().getSerializable("List");
        super.onCreate(savedInstanceState);
    }

    @Override public String getTitle() {
        return "选择城市";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_select_city, container, false);
        BindView(rootView);
        BindListener();
        return rootView;
    }

    private void BindView(View rootView) {
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.province_list);
        mCityNameTv = (TextView)rootView.findViewById(R.id.select_city);
        mCityNameTv.setSelected(true);
        // Shows the last saved city name from the QM preferences, or null when none has been
        // saved.
        String name = getActivity().getSharedPreferences("QM", Context.MODE_PRIVATE).getString("CityName", null);
        mCityNameTv.setText(name);
    }

    private void BindListener() {
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecyclerView.setHasFixedSize(true);

    }

    @Override
    public void onResume() {
        // Provinces are reloaded on every resume, and the list contents are replaced rather than
        // appended to.
        getData();
        super.onResume();
    }
    private void getData() {
        AlmezoVolleyClient.with(getContext()).getOpenProvinceList(new AlmezoApiHandler<OpenProvinceList>() {
            @Override
            public void onSuccess(int statusCode, OpenProvinceList response) {
                if (response != null) {
                    mList.clear();
                    mList.addAll(response.items);
                    mAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(int statusCode, String response) {

            }
        });
    }

    @Override public void onItemClick(View view, int position) {
    }
    public void selectCity(OpenCity city) {
        if (mDataList != null) {
            // The order matters: the reader expects index 0 to hold the ID and index 1 the name.
            mDataList.add(city.apiID);
            mDataList.add(city.name);
            AppState.CityID = city.apiID;
        }
        mAdapter.notifyDataSetChanged();
        getActivity().setResult(Activity.RESULT_OK);
        getFragmentManager().popBackStack();

    }
}
