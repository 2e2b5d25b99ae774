/*
 * Application subclass with multidex support that, at process start, initializes JPush in debug
 * mode, registers the WX app ID through an IWXAPI, and starts UmengAD with an app key.
 */
package io.almezo.schoolandroid;

import android.support.multidex.MultiDexApplication;

import cn.jpush.android.api.JPushInterface;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import io.almezo.common.AppState;
import io.almezo.schoolandroid.util.UmengAD;

public class MyApplication extends MultiDexApplication {

    private IWXAPI mIwxApi;

    @Override
    public void onCreate() {
        super.onCreate();
        //开启JPush调试模式
        JPushInterface.setDebugMode(true);
        JPushInterface.init(this);

        regToWx();

        UmengAD umengAD = new UmengAD();
        umengAD.start(getApplicationContext(), "YOUR_UMENG_APP_KEY");
    }

    /**
     * Keeps the created IWXAPI in a field and calls registerApp on it with the same ID used to
     * create it.
     */
    private void regToWx() {
        //通过WXAPIFactory工厂，获取IWXAPI的实例
        mIwxApi = WXAPIFactory.createWXAPI(this, AppState.WX_APP_ID, true);
        //将应用的appId注册到微信
        mIwxApi.registerApp(AppState.WX_APP_ID);
    }

}
