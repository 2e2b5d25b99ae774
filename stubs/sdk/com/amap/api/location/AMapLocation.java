package com.amap.api.location;

import com.amap.api.location.core.AMapLocException;

/** Stand-in for the old AMap location SDK's fix (see LocationManagerProxy). */
public class AMapLocation extends android.location.Location {

    private String address;
    private AMapLocException exception = new AMapLocException(0, "success");

    public AMapLocation(String provider) {
        super(provider);
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public AMapLocException getAMapException() {
        return exception;
    }

    public void setAMapException(AMapLocException exception) {
        this.exception = exception;
    }
}
