/*
 * Shows the splash layout and records several values in the shared AppState: the device model, a
 * numeric app version, stored login values and an external cache path. It then starts a
 * PrefetchTask, which waits until the splash has been up for at least SPLASH_SHOW_TIME and then
 * opens MainActivity. mStartTime is set in onCreate before the task runs, because the task
 * measures elapsed time from it. When the location permission (request code 1) is granted, AMap
 * location updates start and another PrefetchTask runs. onPause stops and releases the location
 * manager.
 */
package io.almezo.schoolandroid.splash;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;

import io.almezo.api.AlmezoApiHandler;
import io.almezo.api.AlmezoVolleyClient;
import io.almezo.common.AppState;
import io.almezo.data.DataStore;
import io.almezo.models.User;
import io.almezo.schoolandroid.MainActivity;
import io.almezo.schoolandroid.R;

import java.io.File;
import java.util.Date;

public class SplashActivity extends Activity implements AMapLocationListener{
    private final static String TAG = "SplashActivity";
    /**
     * Minimum time, in milliseconds, that the splash stays visible, measured from mStartTime.
     */
    private static final int SPLASH_SHOW_TIME = 3000;

    /**
     * Set by both callbacks of prefetchUserInfo, so it marks that the user request finished, not
     * that it succeeded.
     */
    boolean isUserLoaded;
    private Date mStartTime;
    /**
     * Created only after the location permission is granted; null otherwise and after onPause.
     */
    LocationManagerProxy mAMapLocManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash2);

        // Build.MODEL is checked for null so AppState.PHONE_MODEL always ends up holding a string,
        // with "NoModel" as the fallback.
        String model = android.os.Build.MODEL;
        if (model != null) {
            AppState.PHONE_MODEL = model;
        } else {
            AppState.PHONE_MODEL = "NoModel";
        }

        PackageInfo pi = null;
        try {
            pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            // The first three dot-separated parts of versionName are joined and parsed, e.g.
            // "2.10.4" becomes "2104" and then 2104; with fewer than three parts AppState.Version
            // is left unchanged.
            String [] versionParts = pi.versionName.split("\\.");
            if(versionParts.length>=3){
                String version = versionParts[0] + versionParts[1] + versionParts[2];
                AppState.Version = Integer.parseInt(version);
            }

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Login and location values are loaded into AppState before PrefetchTask can open
        // MainActivity.
        loadSharedPreferences();

        // set folder for cache
        AppState.CachePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/almezo/";
        File dir = new File(AppState.CachePath);
        // mkdir creates only the last folder and its result is ignored, so an already existing
        // folder changes nothing.
        dir.mkdir();

        // Taken just before the task starts; doInBackground subtracts it from the current time to
        // know how much longer to wait.
        mStartTime = new Date();
        new PrefetchTask().execute();

        fullScreen(this);
    }

    private void fullScreen(Activity activity) {
        // Below KitKat nothing changes. On Lollipop and later the content is laid out behind a
        // transparent status bar that the window draws itself. On KitKat the status bar is only
        // made translucent, since setStatusBarColor needs Lollipop.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = activity.getWindow();
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(Color.TRANSPARENT);
            } else {
                Window window = activity.getWindow();
                WindowManager.LayoutParams winParams = window.getAttributes();
                winParams.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
                window.setAttributes(winParams);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 1, the fine location request, is handled; any other code does nothing
        // here.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mAMapLocManager = LocationManagerProxy.getInstance(this);
                    // Uses the "lbs" provider with updates at most every 1000 ms and no minimum
                    // distance, and this activity receives them as the listener.
                    mAMapLocManager.requestLocationData(
                            "lbs", 1000, 0, this);

                    new PrefetchTask().execute();

                } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // If the result was not a grant and the permission is still missing, the same
                    // request is issued again with code 1, so a denial leads to another prompt.
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            1);
                }
                return;
            }
        }

    }

    private void loadSharedPreferences(){
        // Reads the private "QM" preferences; each key yields null when absent.
        SharedPreferences sp = this.getSharedPreferences("QM", MODE_PRIVATE);
        AppState.MarketID = sp.getString("MarketID", null);
        AppState.CityID = sp.getString("CityID", null);

        AppState.Username = sp.getString("Username", null);
        AppState.Token = sp.getString("Token", null);

        Log.v(TAG, "Username: "+ AppState.Username);
        Log.v(TAG, "Token present: "+ (AppState.Token != null));
        // IsLoggedIn is only ever set to true here, so a missing token leaves whatever value
        // AppState already held.
        if(AppState.Token!=null){
            AppState.IsLoggedIn = true;
        }
        // apply writes the removal to disk asynchronously, but reads in this process already see
        // LastUpdateTime as absent.
        sp.edit().remove("LastUpdateTime").apply();
    }

    private void startSignalrService(){
    }

    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    protected void onPause() {
        // Updates are removed before destroy, and the field is nulled so a later permission grant
        // builds a fresh manager.
        if(mAMapLocManager!=null) {
            mAMapLocManager.removeUpdates(this);
            mAMapLocManager.destroy();
        }
        mAMapLocManager = null;
        super.onPause();
    }
    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
    }

    /**
     * doInBackground only waits on a worker thread; onPostExecute then runs on the UI thread.
     */
    private class PrefetchTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            try {
                // Keep the splash screen visible for at least SPLASH_SHOW_TIME ms
                Date now = new Date();
                // E.g. if onCreate work took 1200 ms, diff is 1200 and the thread sleeps 1800 ms;
                // if 3000 ms or more have passed, there is no sleep.
                long diff = now.getTime() - mStartTime.getTime();
                if(SPLASH_SHOW_TIME-diff>0){
                    Log.i(TAG, "Need to sleep: " + (SPLASH_SHOW_TIME-diff));
                    Thread.sleep(SPLASH_SHOW_TIME-diff);
                }
            } catch (InterruptedException e) {
                // An interrupted sleep still returns normally, so onPostExecute runs and the
                // splash simply ends early.
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            // The fade animations replace the default transition. finish removes the splash so
            // Back does not return to it.
            Intent intent = new Intent(SplashActivity.this, MainActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            SplashActivity.this.finish();
        }

        private void prefetchUserInfo(){
            // On success the full user is stored through DataStore; on failure the status and body
            // are only logged.
            AlmezoVolleyClient.with(SplashActivity.this).getUserFull(new AlmezoApiHandler<User>() {
                @Override
                public void onSuccess(int statusCode, User response) {
                    isUserLoaded = true;
                    DataStore.from(SplashActivity.this).StoreUser(response);
                }

                @Override
                public void onFailure(int statusCode, String response) {
                    Log.e(TAG, "Error: " + statusCode + " @ " +response);
                    isUserLoaded = true;
                }
            });
        }
    }
}
