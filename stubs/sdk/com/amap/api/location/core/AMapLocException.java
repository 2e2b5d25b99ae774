package com.amap.api.location.core;

/** Stand-in for the old AMap location SDK's error of a fix (see LocationManagerProxy). 0 means no error. */
public class AMapLocException extends Exception {

    private final int errorCode;

    public AMapLocException(int errorCode, String errorMessage) {
        super(errorMessage);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return getMessage();
    }
}
