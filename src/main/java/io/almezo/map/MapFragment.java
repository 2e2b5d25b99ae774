/*
 * Implements location handling for a map and defines the intent action names and extra keys that
 * child fragments, such as ActivityProductWebFragment, pass to startIntent. As the map's
 * LocationSource, activate starts network location updates and deactivate, also run from onPause,
 * stops and destroys the location manager. Each fix is stored, forwarded to the map's listener,
 * and the first one centres the camera at zoom 16. GetData reads the visible region and either
 * removes on-screen markers down to maxPageSize or requests the shops inside the region's corners.
 */
package io.almezo.map;

import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.location.LocationProviderProxy;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.Projection;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.VisibleRegion;

import io.almezo.api.AlmezoApiHandler;
import io.almezo.api.AlmezoVolleyClient;
import io.almezo.common.BaseFragment;
import io.almezo.models.ShopList;

import java.util.ArrayList;
import java.util.List;

public class MapFragment extends BaseFragment implements View.OnClickListener, LocationSource,AMapLocationListener {
    public static final String TAG = "MapFragment";
    public static final String NAMESPACE = "io.almezo.map";
    /**
     * Intent action strings used with startIntent; the ARG_ keys name the id extras that go with
     * the product and shop actions.
     */
    public static final String ACTION_SEARCH = "io.almezo.map.search";
    public static final String ACTION_PHONE = "io.almezo.map.phone";
    public static final String ARG_SHOP_ID = "ShopID";
    public static final String ARG_PRODUCT_ID = "ProductID";
    public static final String ACTION_SET_TITLE = "io.almezo.map.setTitle";
    public static final String ACTION_PRODUCT_DETAIL = "io.almezo.map.product";
    public static final String ACTION_SHOP_DETAIL = "io.almezo.map.shop";
    public static final String ACTION_SELF_SERVICE = "io.almezo.map.selfService.";
    public static final String ACTION_LOGIN = "io.almezo.map.login";
    public static final String ACTION_BASKET = "io.almezo.map.basket";
    public static final String ACTION_RECHARGE = "io.almezo.map.recharge";
    public static final String ACTION_UPDATE_BASKET = "io.almezo.map.update";
    public static final String ACTION_SHARE = "io.almezo.map.shareWeb";

    /**
     * Makes only the first fix after creation move the camera; deactivate does not reset it, so
     * resuming does not centre the map again.
     */
    private boolean isFirst = true;
    private static final int pageSize = 30;
    /**
     * Upper limit on markers kept on screen; above it GetData removes markers instead of
     * requesting more.
     */
    private static final int maxPageSize = 30;
    private String CurrentShopID;

    private OnLocationChangedListener mLocationListener;
    private LocationManagerProxy mAMapLocationManager;
    private AMapLocation aLocation;
    private UiSettings mUiSettings;
    private AMap aMap;

    private double mCurrentLat;
    private double mCurrentLng;

    private Marker marker;
    private Marker currentMarker;

    public MapFragment() {
    }

    public static MapFragment newInstance() {
        MapFragment fragment = new MapFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public boolean shouldShowToolbar() {
        return  false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_activity_product_web, container, false);
        return rootView;
    }

    /**
     * Does nothing while aMap is null; otherwise shows the scale, hides the zoom and my-location
     * buttons, makes this the location source and turns on the my-location layer.
     */
    private void initMap(){
        if (aMap == null) {
            return;
        }
        mUiSettings = aMap.getUiSettings();
        mUiSettings.setScaleControlsEnabled(true);
        mUiSettings.setZoomControlsEnabled(false);
        aMap.setLocationSource(this);
        aMap.getUiSettings().setMyLocationButtonEnabled(false);
        aMap.setMyLocationEnabled(true);
    }

    /**
     * Works on the current visible region, so it must run after the map has a projection.
     */
    private void GetData(){
        Projection projection = aMap.getProjection();
        VisibleRegion vr = projection.getVisibleRegion();
        LatLng near = vr.nearLeft;
        LatLng far = vr.farRight;
        List<Marker> saveMarkerList = aMap.getMapScreenMarkers();
        if(saveMarkerList.size() > maxPageSize){
            List<Marker> removeList = new ArrayList<Marker>();
            int duoyu = saveMarkerList.size() - maxPageSize;
            // Removes size minus maxPageSize markers from the front of the list. Example: 35
            // markers give duoyu 5, the loop collects 5 and breaks, and after removal 30 remain
            // with no request sent.
            for(Marker marker: saveMarkerList) {
                removeList.add(marker);
                if (--duoyu <= 0) {
                    break;
                }
            }
            System.gc();
            for(Marker markers: removeList) {
                markers.remove();
            }
            removeList.clear();
            saveMarkerList.clear();
            return;
        }
        if(saveMarkerList.size() <= maxPageSize){
            // The near-left corner supplies the minimum latitude and longitude and the far-right
            // corner the maximum; they are passed in the order miny, minx, maxy, maxx.
            String miny,maxy,minx,maxx;
            miny = String.valueOf(near.latitude);
            maxy = String.valueOf(far.latitude);
            minx = String.valueOf(near.longitude);
            maxx = String.valueOf(far.longitude);
            AlmezoVolleyClient.with(this).getMapShops(miny, minx, maxy, maxx, new AlmezoApiHandler<ShopList>() {
                @Override
                public void onSuccess(int statusCode, ShopList response) {

                }

                @Override
                public void onFailure(int statusCode, String response) {

                }
            });
        }
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Location updates stop while paused; because deactivate clears the manager, the next activate
     * creates a new one.
     */
    @Override
    public void onPause() {
        super.onPause();
        deactivate();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Keeps the latest listener, but creates and registers a manager only when none exists, so
     * repeated calls do not register twice. Updates come from the network provider every 20000 ms
     * or after a 10 m move.
     */
    @Override
    public void activate(OnLocationChangedListener onLocationChangedListener) {
        mLocationListener = onLocationChangedListener;
        if (mAMapLocationManager == null) {
            mAMapLocationManager = LocationManagerProxy.getInstance(getActivity());
            Log.i(TAG,"REquest Data");
            mAMapLocationManager.requestLocationData(LocationProviderProxy.AMapNetwork, 20000, 10, this);
        }
    }

    /**
     * The listener is cleared first so later fixes are not forwarded; the null check lets this run
     * safely when activate was never called.
     */
    @Override
    public void deactivate() {
        mLocationListener = null;
        if (mAMapLocationManager != null) {
            mAMapLocationManager.removeUpdates(this);
            mAMapLocationManager.destroy();
        }
        mAMapLocationManager = null;
    }

    /**
     * Required by the listener interface; location fixes are handled in the AMapLocation overload
     * below.
     */
    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }

    /**
     * Null fixes are ignored. Every fix is kept in aLocation and forwarded only while a listener
     * is set, which is not the case after deactivate.
     */
    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        if (aMapLocation != null) {
            aLocation = aMapLocation;
            if (mLocationListener != null) {
                mLocationListener.onLocationChanged(aLocation);
            }
            if(isFirst){
                isFirst = false;
                // Two separate camera updates: the first centres on the fix, the second sets zoom
                // level 16.
                aMap.moveCamera(CameraUpdateFactory.changeLatLng(new LatLng(aMapLocation.getLatitude(), aMapLocation.getLongitude())));
                aMap.moveCamera(CameraUpdateFactory.zoomTo(16));
            }
        }
    }
}
