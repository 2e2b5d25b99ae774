/*
 * Registers the app with the WeChat Open SDK under AppState.WX_APP_ID whenever this receiver gets
 * a broadcast, creating a new API instance each time.
 */
package io.almezo.schoolandroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import io.almezo.common.AppState;

public class AppWxRegister extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        IWXAPI api = WXAPIFactory.createWXAPI(context, null);
        api.registerApp(AppState.WX_APP_ID);
    }
}
