/*
 * Hosts a market-selection flow: on creation it sets up the toolbar and places
 * SelectMarketFragment in the container. Fragments report back through FragmentListener callbacks
 * that set the toolbar title. Back and the toolbar both pop the fragment back stack first. With
 * the stack empty, the activity closes only once a "MarketID" value is stored in the "QM"
 * preferences, otherwise a toast asks the user to choose a market. It also receives AMap location
 * callbacks, logging results and stopping updates after a fix, and releases the location manager
 * in onPause.
 */
package io.almezo.landmark;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps.LocationSource;

import io.almezo.common.BaseFragment;
import io.almezo.common.FragmentListener;
import io.almezo.common.TransitionHelper;
import io.almezo.landmark.market.SelectMarketFragment;

public class LandmarkActivity extends AppCompatActivity implements FragmentListener,
        AMapLocationListener, View.OnClickListener, LocationSource {

    private static final String TAG = "LandmarkActivity";

    /**
     * Null unless assigned; onPause releases it and sets it back to null.
     */
    LocationManagerProxy mAMapLocManager;

    private Toolbar mToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_landmark);

        InitToolbar();
        InitView();
    }

    private void InitView(){
        SelectMarketFragment fragment = SelectMarketFragment.newInstance();
        TransitionHelper.with(this).replace(fragment).into(R.id.container);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
        }
    }

    private void InitToolbar(){
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_24dp);
        mToolbar.setTitleTextColor(Color.BLACK);
        mToolbar.setTitle("请选择");
    }

    /**
     * Lets content draw under the status bar: LAYOUT_STABLE with LAYOUT_FULLSCREEN extends the
     * layout behind the bar, and FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS lets the window paint the bar
     * itself. These flags need Lollipop (API 21), hence the version check.
     */
    public void initStatusBar(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }
    }

    @Override
    protected void onPause() {
        // removeUpdates stops callbacks to this activity before destroy; nulling the field
        // afterwards keeps a later pause from touching a destroyed manager.
        if (mAMapLocManager != null) {
            mAMapLocManager.removeUpdates(this);
            mAMapLocManager.destroy();
        }
        mAMapLocManager = null;
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is never called, so the activity closes only through the finish call
        // below.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0)
            getSupportFragmentManager().popBackStack();
        else{
            SharedPreferences sp = getSharedPreferences("QM", Context.MODE_PRIVATE);
            String marketID = sp.getString("MarketID", null);
            // Until a market ID has been stored, going back cannot leave this screen.
            if (marketID != null) {
                finish();
                // No enter animation for the screen revealed beneath; this one slides out
                // downward.
                overridePendingTransition(0, R.anim.abc_slide_out_bottom);
            } else
                Toast.makeText(this, "请先选择市场", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Every item selection, not only Up, takes the same path as onBackPressed before passing on to
     * super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        if (getSupportFragmentManager().getBackStackEntryCount() > 0)
            getSupportFragmentManager().popBackStack();
        else{
            SharedPreferences sp = getSharedPreferences("QM", Context.MODE_PRIVATE);
            String marketID = sp.getString("MarketID", null);
            if (marketID != null) {
                finish();
                overridePendingTransition(0, R.anim.abc_slide_out_bottom);
            } else
                Toast.makeText(this, "请先选择市场", Toast.LENGTH_SHORT).show();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onFragmentAttached(String tag) {

    }

    @Override
    public void onFragmentResumed(String tag, Bundle data) {
        // Maps fragment tags to toolbar titles; an unknown tag leaves the current title unchanged.
        switch (tag){
            case "SelectMarketFragment":
                mToolbar.setTitle("请选择");
                break;
            case "SelectCityFragment":
                mToolbar.setTitle("选择城市");
                break;
        }
    }

    @Override
    public void onFragmentResumed(BaseFragment fragment, Bundle data) {
        // Takes the title from the fragment itself, so BaseFragment subclasses need no tag entry
        // in the overload above.
        this.mToolbar.setTitle(fragment.getTitle());
    }

    @Override
    public void onFragmentInteraction(String tag, Intent result) {

    }

    @Override
    public void onFragmentInteraction(String tag, Fragment fragment, Intent result) {}

    @Override
    public boolean onFragmentIntent(Fragment fragment, Intent intent) {
        return false;
    }

    @Override
    public boolean onFragmentIntent(Fragment fragment, Intent intent, int requestCode) {
        return false;
    }

    @Override
    public void onClick(View v) {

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

    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        if (aMapLocation != null)
            Log.i(TAG, "AMap Loc: " + aMapLocation + "," + aMapLocation.getAddress());
        // Error code 0 is AMap's success code; getAMapException is called only after the null
        // check.
        if (aMapLocation != null
                && aMapLocation.getAMapException().getErrorCode() == 0) {
            //定位完成后停止定位
            if (aMapLocation.getLatitude() > 0 && aMapLocation.getLongitude() > 0) {
                // Reached only when both coordinates are positive, so only fixes north of the
                // equator and east of Greenwich stop the updates.
                mAMapLocManager.removeUpdates(this);
                Log.i(TAG, "Location: " + aMapLocation);
                String lat = "" + aMapLocation.getLatitude();
                String lon = "" + aMapLocation.getLongitude();
            }

        } else {
            Log.i(TAG, "Error Got Location: " + aMapLocation);
            // The error message is read only when a location object exists; with none, null is
            // logged.
            Log.e(TAG, "didn't get location: "
                    + (aMapLocation != null ? aMapLocation.getAMapException().getErrorMessage() : null));
        }
    }

    @Override
    public void activate(OnLocationChangedListener onLocationChangedListener) {

    }

    @Override
    public void deactivate() {

    }
}
