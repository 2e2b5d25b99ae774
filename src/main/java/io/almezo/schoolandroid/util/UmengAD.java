/*
 * Thin wrapper that configures Umeng analytics with the given key; the null third argument passes
 * no channel id.
 */
package io.almezo.schoolandroid.util;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;

/**
 * Starts Umeng analytics, which MainActivity's onResume/onPause and the screens' onEvent calls
 * report to.
 */
public class UmengAD {
    /**
     * Call once, from the Application, with the app key Umeng issued for this app.
     */
    public void start(Context context, String appKey) {
        MobclickAgent.startWithConfigure(new MobclickAgent.UMAnalyticsConfig(context, appKey, null));
    }
}
