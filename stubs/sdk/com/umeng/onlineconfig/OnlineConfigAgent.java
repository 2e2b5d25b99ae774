package com.umeng.onlineconfig;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Umeng's online-config SDK (not served by any registry). There is no config service
 * here, so an update keeps the app's built-in values.
 */
public class OnlineConfigAgent {

    private static final OnlineConfigAgent INSTANCE = new OnlineConfigAgent();

    public static OnlineConfigAgent getInstance() {
        return INSTANCE;
    }

    public void updateOnlineConfig(Context context) {
        Log.i("OnlineConfigAgent", "no online config service: built-in values stay");
    }
}
