package com.amap.api.location;

/** Stand-in for the old AMap location SDK's provider names (see LocationManagerProxy). */
public class LocationProviderProxy {
    public static final String AMapNetwork = "lbs";
}
