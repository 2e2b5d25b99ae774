package com.amap.api.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.location.core.AMapLocException;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the old AMap location SDK (1.x; the served versions dropped this API), with only the
 * members the app calls. It stands for the device's positioning, which this host has not: each request
 * is answered once, on the main thread as the SDK does, with a fix that carries a positioning error, so
 * the app's own "locating failed" path runs.
 */
public class LocationManagerProxy {

    /** The error code the SDK gives when no fix could be had. */
    public static final int ERROR_NO_FIX = 12;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<AMapLocationListener> listeners = new ArrayList<>();

    public static LocationManagerProxy getInstance(Context context) {
        return new LocationManagerProxy();
    }

    /**
     * minTime and minDistance are ignored, so each call gets one answer, where the SDK keeps
     * sending fixes for a positive minTime.
     */
    public void requestLocationData(String provider, long minTime, float minDistance, final AMapLocationListener listener) {
        listeners.add(listener);
        final AMapLocation noFix = new AMapLocation(provider);
        noFix.setAMapException(new AMapLocException(ERROR_NO_FIX, "定位失败，无法获取位置"));
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listeners.contains(listener)) {
                    listener.onLocationChanged(noFix);
                }
            }
        });
    }

    public void removeUpdates(AMapLocationListener listener) {
        listeners.remove(listener);
    }

    public void destroy() {
        listeners.clear();
    }
}
