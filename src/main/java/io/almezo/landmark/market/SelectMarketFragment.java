/*
 * Lets the user choose a market in a city, then saves the choice and finishes the activity. The
 * city comes from one of three sources. The first is the saved QM preferences, used when a market
 * was already chosen. The second is a network fix from the AMap location library, reverse-geocoded
 * to a City through AlmezoVolleyClient. The third is a two-entry list filled by SelectCityFragment
 * and read back in onResume. Every path ends in getMarketListByCity, which refills the shared
 * market list, preselects its first market in AppState.MarketID and writes the market, city name
 * and city ID back to preferences.
 */
package io.almezo.landmark.market;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.location.LocationProviderProxy;

import io.almezo.api.AlmezoApiHandler;
import io.almezo.api.AlmezoVolleyClient;
import io.almezo.common.AppState;
import io.almezo.common.BaseFragment;
import io.almezo.common.ItemClickListener;
import io.almezo.common.TransitionHelper;
import io.almezo.landmark.R;
import io.almezo.models.City;
import io.almezo.models.Market;
import io.almezo.models.MarketList;

import java.util.ArrayList;

public class SelectMarketFragment extends BaseFragment
        implements AMapLocationListener, View.OnClickListener, ItemClickListener {
    public static final String TAG = "SelectMarketFragment";

    private ArrayList<Market> mList;
    /**
     * Created only when the select-city button is tapped and passed to SelectCityFragment, which
     * appends the city ID and then the name.
     */
    private ArrayList<String> mCityList;
    private RecyclerView mRecyclerView;
    private MarketListAdapter mAdapter;
    private LocationManagerProxy mAMapLocManager;
    /**
     * Set by geocoding, by the picker result, or from preferences once a market list loads. Once
     * it is non-null, later geocode results do not replace it.
     */
    private String mCityName;
    private String mCityID;
    private View mSelectCityBtn;
    private TextView mCityNameTv;

    public static SelectMarketFragment newInstance() {
        final SelectMarketFragment fragment = new SelectMarketFragment();
        final Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        mList = new ArrayList<Market>();
        mAdapter = new MarketListAdapter(getActivity(), mList);
        // The location proxy is obtained here but released and nulled in onPause, so it exists
        // only until the first pause.
        mAMapLocManager = LocationManagerProxy.getInstance(getActivity());
        super.onCreate(savedInstanceState);
    }

    @Override public String getTitle() {
        return "请选择";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_select_market, container, false);
        BindView(rootView);
        BindListener();
        return rootView;
    }

    private void BindView(View rootView) {
        mCityNameTv = (TextView)rootView.findViewById(R.id.city_name_tv);
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.market_list);
        mSelectCityBtn = rootView.findViewById(R.id.select_city_btn);

        // With no chosen market, location updates are requested from the AMap network provider
        // every 2000 ms with no minimum distance. Otherwise the saved city is shown and its
        // markets are loaded directly.
        if (AppState.MarketID == null)
            mAMapLocManager.requestLocationData(LocationProviderProxy.AMapNetwork, 2000, 0, this);
        else {
            SharedPreferences sp = getActivity().getSharedPreferences("QM", Context.MODE_PRIVATE);
            String name = sp.getString("CityName", null);
            String cityID = sp.getString("CityID", null);
            mCityNameTv.setText(name);
            getMarketListByCity(cityID);
        }
    }

    private void BindListener() {
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecyclerView.setHasFixedSize(true);

        mAdapter.setItemClickListener(this);
        mSelectCityBtn.setOnClickListener(this);
    }

    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        if (aMapLocation != null)
            Log.i(TAG, "AMap Loc: " + aMapLocation + "," + aMapLocation.getAddress());

        // Saved preferences win over the fix: if both a city name and an ID are stored, that city
        // is used and the location is ignored.
        SharedPreferences sp = getActivity().getSharedPreferences("QM", Context.MODE_PRIVATE);
        String name = sp.getString("CityName", null);
        String id = sp.getString("CityID", null);

        if (name != null && id != null ) {
            getMarketListByCity(id);
            mCityNameTv.setText(name);
        } else if (aMapLocation != null && aMapLocation.getAMapException().getErrorCode() == 0) {
            // A fix with latitude or longitude at or below zero is skipped, and updates stay
            // active while waiting for another fix.
            if (aMapLocation.getLatitude() <= 0 || aMapLocation.getLongitude() <= 0)
                return;

            // Further updates stop once a usable fix arrives.
            mAMapLocManager.removeUpdates(this);
            Log.i(TAG, "Location: " + aMapLocation);
            // The coordinates are sent as decimal strings; for example, 31.2 becomes "31.2".
            String lat = "" + aMapLocation.getLatitude();
            String lng = "" + aMapLocation.getLongitude();
            if (mCityName == null)
                getGeocode(lat, lng);
        } else {
            Log.i(TAG, "Error Got Location: " + aMapLocation);
            Log.e(TAG, "didn't get location: "
                    + (aMapLocation != null ? aMapLocation.getAMapException().getErrorMessage() : null));
            Toast.makeText(getActivity(), "初始化定位失败，请手动选择城市", Toast.LENGTH_SHORT).show();
            mCityNameTv.setText("定位失败，手动选择");
        }
    }

    private void getGeocode(String lat, String lng) {
        if (lat != null && lng != null)
            AlmezoVolleyClient.with(this).getGeocode(lat, lng, new AlmezoApiHandler<City>() {
                @Override public void onSuccess(int statusCode, City response){
                    // A City without an apiID counts as a failure, and the label shows the failure
                    // text.
                    if (response.apiID != null) {
                        // This is checked again because the city may have been set while the
                        // request was in flight, for example by the picker result.
                        if (mCityName == null) {
                            mCityNameTv.setText(response.name);
                            mCityName = response.name;
                            mCityID = response.apiID;
                            getMarketListByCity(response.apiID);
                        }
                    } else
                        mCityNameTv.setText("获取城市失败，手动选择");
                }
                @Override public void onFailure(int statusCode, String response) {
                    mCityNameTv.setText("获取城市失败，手动选择");
                }
            });
        else
            mCityNameTv.setText("获取城市失败，手动选择");
    }

    private void getMarketListByCity(String cityID) {
        AlmezoVolleyClient.with(getContext()).getMarketListByCity(cityID, new AlmezoApiHandler<MarketList>() {
            @Override
            public void onSuccess(int statusCode, MarketList response) {
                if (response != null) {
                    mList.clear();
                    mList.addAll(response.items);
                    // An empty result only refreshes the list; the saved market and city stay
                    // unchanged.
                    if (mList.size() > 0) {
                        Market market = mList.get(0);
                        // The first market becomes the default choice until the user taps another.
                        AppState.MarketID = market.apiID;

                        SharedPreferences sp = getActivity().getSharedPreferences("QM", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putString("MarketID", market.apiID);
                        // Missing in-memory city values are filled from preferences, defaulting to
                        // empty strings, so the write below keeps the saved city when none was set
                        // in memory.
                        mCityName = mCityName == null? sp.getString("CityName",""):mCityName;
                        mCityID = mCityID == null? sp.getString("CityID", "") : mCityID;
                        editor.putString("CityName", mCityName);
                        editor.putString("CityID", mCityID);
                        editor.commit();
                    }
                    mAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(int statusCode, String response) {

            }
        });
    }

    @Override public void onLocationChanged(Location location) {

    }

    @Override public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override public void onProviderEnabled(String provider) {

    }

    @Override public void onProviderDisabled(String provider) {

    }

    @Override public void onPause() {
        if (mAMapLocManager != null) {
            // The null check together with the reset below makes a second pause do nothing.
            mAMapLocManager.removeUpdates(this);
            mAMapLocManager.destroy();
        }
        mAMapLocManager = null;
        super.onPause();
    }

    @Override
    public void onResume() {
        // Exactly two entries means SelectCityFragment appended a city ID and a name. The list is
        // not cleared, so the same city is applied again on each later resume.
        if (mCityList != null && mCityList.size() == 2) {
            mCityID = mCityList.get(0);
            getMarketListByCity(mCityID);
            mCityName = mCityList.get(1);
            mCityNameTv.setText(mCityName);
        }
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        if (v == mSelectCityBtn) {
            // A fresh list is made on each tap so that an earlier pick cannot push the size past
            // two.
            mCityList = new ArrayList<String>();
            SelectCityFragment fragment = SelectCityFragment.newInstance(mCityList);
            TransitionHelper.with(this).push(fragment).into(R.id.container);
        }
    }

    @Override public void onItemClick(View view, int position) {
        Market market = mList.get(position);
        if (AppState.MarketID != null && !AppState.MarketID.equals(market.apiID)) {
        }
        // The selection is kept both in AppState and in the QM preferences, together with the
        // in-memory city fields.
        AppState.MarketID = market.apiID;


        SharedPreferences sp = getActivity().getSharedPreferences("QM", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("MarketID", market.apiID);
        editor.putString("CityName", mCityName);
        editor.putString("CityID", mCityID);
        editor.commit();

        // The refresh moves the highlight to the tapped row before the activity closes.
        mAdapter.notifyDataSetChanged();

        getActivity().finish();
    }
}
