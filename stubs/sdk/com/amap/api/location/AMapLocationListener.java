package com.amap.api.location;

/** Stand-in for the old AMap location SDK's listener (see LocationManagerProxy). */
public interface AMapLocationListener extends android.location.LocationListener {
    void onLocationChanged(AMapLocation location);
}
