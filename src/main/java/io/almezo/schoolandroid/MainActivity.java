/*
 * Hosts the app's fragment container, toolbar and tab bar, and forwards fragment callbacks to
 * MainDelegate and TabBarDelegate. On creation it sets up the window and registers a receiver for
 * push broadcasts. It also registers the WeChat API, starts a version check and opens the first
 * tab, then pushes a product, shop or web fragment named in the launch message. Each resumed
 * fragment reports itself so the toolbar and tab bar can match it and so back handling knows whom
 * to ask. Login state moves between AppState and the "QM" preferences, and the basket is reloaded
 * from those preferences on every resume while logged in.
 */
package io.almezo.schoolandroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;
import com.umeng.onlineconfig.OnlineConfigAgent;

import io.almezo.api.AlmezoApiHandler;
import io.almezo.api.AlmezoVolleyClient;
import io.almezo.common.AppState;
import io.almezo.common.BaseFragment;
import io.almezo.common.Basket;
import io.almezo.common.DistanceProvider;
import io.almezo.common.FragmentListener;
import io.almezo.common.TransitionHelper;
import io.almezo.common.util.UpdateDialog;
import io.almezo.data.DataStore;
import io.almezo.data.DbHelper;
import io.almezo.map.WebFragment;
import io.almezo.models.Product;
import io.almezo.models.Version;
import io.almezo.product.market.MarketProductDetailFragment;
import io.almezo.schoolandroid.login.LoginActivity;
import io.almezo.shop.market.NewMarketShopDetailFragment;

import java.util.ArrayList;
import java.util.Set;

/**
 * Serves the fragments as their FragmentListener and DistanceProvider and receives WeChat
 * responses; onClick and onReq do nothing.
 */
public class MainActivity extends AppCompatActivity implements IWXAPIEventHandler, FragmentListener, DistanceProvider, View.OnClickListener {

    public static final String            TAG                = "MainActivity";
    private static final float            TARGET_HEAP_UTILIZATION = 0.75f;
    private              IWXAPI           mIwxApi;
    /**
     * Its OK result carries a FullAddress extra, which onActivityResult saves to the QM
     * preferences.
     */
    public static final int               REQUEST_CODE_SELECT_LANDMARK = 101;

    /**
     * Set by onFragmentResumed(String, Bundle); onBackPressed compares it with "WebFragment" to
     * decide whether the web view gets first claim on back.
     */
    public               String           mCurrentFragmentName;
    /**
     * Set by onFragmentResumed(BaseFragment, Bundle); the home button and the back key ask it
     * first whether it handled back itself.
     */
    public BaseFragment mCurrentFragment;
    /**
     * Created in onCreate; until then the forwarding callbacks skip it instead of calling it.
     */
    private MainDelegate mDelegate;

    public TabBarDelegate mTabDelegate;

    /**
     * Filled by ButterKnife.bind in onCreate, before TabBarDelegate is built, so the delegate
     * receives the bound view.
     */
    @Bind(R.id.tab_bar)
    ViewGroup            mTabBar;

    @Bind(R.id.toolbar)
    public Toolbar mToolbar;

    private AppCompatDialog dialog;
    private String mCurrentVersion;

    /**
     * From Lollipop on, lets content extend under the status bar while the window paints the
     * status bar background itself in a fixed colour; on older versions nothing changes.
     */
    public void initView() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor("#e33030"));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before content is set, so this call comes ahead of
        // setContentView.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);

        // Runs before any request is made here, so the version check below already goes to a debug
        // override URL when one is stored.
        initBaseUrl();
        setVolumeControlStream(AudioManager.STREAM_MUSIC);


        // Registered once for the activity's life and unregistered in onDestroy.
        registerMessageReceiver();

        Basket.mContext = this;

        OnlineConfigAgent.getInstance().updateOnlineConfig(this);

        regToWx();
        // Must run before the delegates and setSupportActionBar below, which read mTabBar and
        // mToolbar.
        ButterKnife.bind(this);

        getVersion();

        mDelegate = new MainDelegate(this);
        mTabDelegate = new TabBarDelegate(this, mTabBar);

        setSupportActionBar(mToolbar);

        // The indicator only appears while the back stack is non-empty, as setupBackStack
        // arranges.
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_24dp);
        mToolbar.setTitleTextColor(Color.BLACK);

        setupBackStack();
        // The first tab is opened before any pushed fragment, so a fragment named by the message
        // lands on top of it.
        mTabDelegate.selectTab(0);

        Intent intent = getIntent();
        if (intent != null) {
            // A notification launch carries text of the form kind@@id; for example "Shop@@7"
            // splits into "Shop" and "7" and pushes the detail for shop 7, while an unknown kind
            // pushes nothing.
            String message = intent.getStringExtra(KEY_MESSAGE);
            if (!TextUtils.isEmpty(message)) {


                String[] strArray = message.split("@@");
                if (strArray.length > 0) {
                    if (strArray[0].equals("Product")) {
                        String productID = strArray[1];
                        PushProduct(productID);
                    }
                    if (strArray[0].equals("Shop")) {
                        String shopID = strArray[1];
                        PushShop(shopID);
                    }
                    if (strArray[0].equals("Web")) {
                        String href = strArray[1];
                        PushWeb(href);
                    }
                }
            }
        }

    }

    /**
     * Only when AppState.isDebug is set, a BaseUrl saved in QM preferences replaces
     * AppState.BASE_URL; an empty or absent value keeps the default.
     */
    private void initBaseUrl() {
        if (AppState.isDebug) {
            SharedPreferences sp = getSharedPreferences("QM", Context.MODE_PRIVATE);
            String url = sp.getString("BaseUrl", "");
            Log.e("Main url", url);
            if (!url.isEmpty()) {
                AppState.BASE_URL = url;
            }
        }
    }

    /**
     * Rebuilds the basket from a JSON product list stored in QM preferences under the current
     * AppState.MarketID, so each market keeps its own basket. The basket is cleared first so
     * repeated resumes do not add the stored products twice. With nothing stored the basket stays
     * empty and the tab count is not refreshed.
     */
    private void getBasket() {
        Basket.clear();
        Gson gson = new Gson();
        SharedPreferences sp = getSharedPreferences("QM", Context.MODE_PRIVATE);
        String productListStr = sp.getString(AppState.MarketID, "");
        if (!productListStr.isEmpty()) {
            Log.e("productListStr", productListStr);
            ArrayList<Product> productList = gson.fromJson(productListStr, new TypeToken<ArrayList<Product>>() {
            }.getType());
            Log.e("size", "" + productList.size());
            for (int i = 0; i < productList.size(); i++) {
                Product p = productList.get(i);
                Basket.nativeAdd(p);
            }

            mTabDelegate.updateBasketCount();
        }
    }

    /**
     * Creates the WeChat API object for AppState.WX_APP_ID and registers that same id with it.
     */
    private void regToWx() {
        mIwxApi = WXAPIFactory.createWXAPI(this, AppState.WX_APP_ID, true);
        mIwxApi.registerApp(AppState.WX_APP_ID);
    }

    /**
     * Pushes a product detail fragment into the container; the current toolbar height is handed to
     * the fragment.
     */
    private void PushProduct(String id) {

        MarketProductDetailFragment proDetailFrag = MarketProductDetailFragment.newInstance(id, false, mToolbar.getHeight());
        TransitionHelper.with(this)
                .push(proDetailFrag)
                .into(R.id.container);
    }

    /**
     * Pushes a shop detail fragment into the container, also handing it the toolbar height.
     */
    private void PushShop(String id) {
        NewMarketShopDetailFragment detailFrag = NewMarketShopDetailFragment.newInstance(id, mToolbar.getHeight());
        TransitionHelper.with(this)
                .push(detailFrag)
                .into(R.id.container);
    }

    /**
     * Pushes a web fragment for the given address; a null address pushes nothing.
     */
    private void PushWeb(String id) {
        if (id != null) {
            WebFragment webFragment = WebFragment.newInstance(id);
            TransitionHelper.with(this)
                    .push(webFragment)
                    .into(R.id.container);
        }
    }

    /**
     * Shows the up arrow while any back stack entry exists and hides it at the root. For example,
     * pushing one detail fragment makes the count 1 and the arrow appears; popping it back to 0
     * hides it.
     */
    private void setupBackStack() {
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                } else {
                    getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                }
            }
        });
    }

    /**
     * Home does nothing when the current fragment consumes back itself or the back stack is empty;
     * otherwise it pops one entry. Home always reports handled, and other items go to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                if ((mCurrentFragment != null && mCurrentFragment.onBackClicked()) ||
                        getSupportFragmentManager().getBackStackEntryCount() <= 0) {
                } else {
                    getSupportFragmentManager().popBackStack();
                }
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }


    /**
     * Reads the installed version name, then asks the server for version info. Older than
     * upgradeVersion shows an update dialog that cannot be cancelled. Otherwise, older than
     * currentVersion shows one without that setCancelable(false) call. For example, installed
     * 1.2.0 with upgradeVersion 1.3 compares 1=1 then 2<3, so the forced dialog appears. A failed
     * request is ignored.
     */
    public void getVersion() {

        try {
            PackageManager manager = this.getPackageManager();
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            mCurrentVersion = info.versionName;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        AlmezoVolleyClient.with(this).getVersion(new AlmezoApiHandler<Version>() {
            @Override
            public void onSuccess(int statusCode, Version response) {
                if (response != null) {
                    Version version = response;
                    if (compareVersion(mCurrentVersion, version.upgradeVersion) < 0) {

                        UpdateDialog dialog = new UpdateDialog(MainActivity.this, version, mCurrentVersion, true);
                        dialog.setCancelable(false);
                        dialog.show();
                    } else if (compareVersion(mCurrentVersion, version.currentVersion) < 0) {
                        UpdateDialog dialog = new UpdateDialog(MainActivity.this, version, mCurrentVersion, false);
                        dialog.show();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, String response) {
            }
        });

    }

    /**
     * Compares dotted versions part by part as numbers, a missing part counting as 0, so 1.10.0 is
     * newer than 1.9.0.
     */
    private static int compareVersion(String a, String b) {
        // The dots are escaped because split takes a regular expression; a part that is not a
        // number makes parseInt throw NumberFormatException.
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            // A shorter version is padded with zeros, so "1.2" against "1.2.0" compares 1=1, 2=2,
            // 0=0 and returns 0.
            int c = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
            if (c != 0) return c;
        }
        return 0;
    }

    /**
     * Empties the basket and refreshes its tab count, and clears the login fields in AppState. It
     * then removes the stored Username, Token and LastRefreshTime from QM preferences; commit
     * writes them before returning.
     */
    public void logout() {
        Basket.clear();
        mTabDelegate.updateBasketCount();
        AppState.IsLoggedIn = false;
        AppState.Token = null;
        AppState.Username = null;
        AppState.User = null;

        SharedPreferences sp = getSharedPreferences("QM", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.remove("Username");
        editor.remove("Token");
        editor.remove("LastRefreshTime");
        editor.commit();
    }

    /**
     * Logs every result, then handles the landmark picker and the login screen before passing the
     * result to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult: " + requestCode + ", " + resultCode + ", " + data);
        // An OK result from the landmark picker stores its FullAddress extra in QM preferences.
        if (requestCode == REQUEST_CODE_SELECT_LANDMARK && resultCode == RESULT_OK) {
            String landmarkName = data.getStringExtra("FullAddress");
            SharedPreferences sp = getSharedPreferences("QM", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("FullAddress", landmarkName);
            editor.commit();
        }

        // A successful login needs AppState.User to be set already, because its username is read
        // here. The user is marked logged in, the username and token are saved to QM preferences,
        // and the user is stored through DataStore.
        if (requestCode == LoginActivity.REQUEST_CODE_LOGIN && resultCode == RESULT_OK) {
            Log.v(TAG, "Login Result");
            AppState.IsLoggedIn = true;
            AppState.Username = AppState.User.username;

            SharedPreferences sp = getSharedPreferences("QM", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();

            if (sp.getString("1", null) == null) {
                editor.putString("1", null);
                editor.putString("2", null);
                editor.putString("3", null);
                editor.putString("4", null);
                editor.putString("5", null);
            }

            editor.putString("Username", AppState.Username);
            editor.putString("Token", AppState.Token);

            editor.commit();

            DataStore.from(this)
                    .StoreUser(AppState.User);
        }

        // Passed on so the superclass can deliver results to fragments that started activities.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * These callbacks all forward to MainDelegate once onCreate has created it and do nothing
     * before that.
     */
    @Override
    public void onFragmentAttached(String id) {
        if (mDelegate != null) {
            mDelegate.onFragmentAttached(id);
        }
    }

    @Override
    public void onFragmentInteraction(String id, Intent intent) {
        Log.i(TAG, "FragmentInteraction: " + id + " @ " + intent);
        if (mDelegate != null) {
            mDelegate.onFragmentInteraction(id, intent);
        }
    }

    @Override
    public void onFragmentInteraction(String id, Fragment from, Intent intent) {
        if (mDelegate != null) {
            mDelegate.onFragmentInteraction(id, from, intent);
        }
    }

    /**
     * Reports false while no delegate exists, so the caller sees the intent as not handled.
     */
    @Override
    public boolean onFragmentIntent(Fragment fragment, Intent intent) {
        return mDelegate != null && mDelegate.onFragmentIntent(fragment, intent);
    }

    @Override
    public boolean onFragmentIntent(Fragment fragment, Intent intent, int requestCode) {
        return mDelegate != null && mDelegate.onFragmentIntent(fragment, intent, requestCode);
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Straight-line distance from AMapUtils between the two points, rounded to the nearest whole
     * number; for example 152.6 becomes 153.
     */
    @Override
    public int getDistance(double fromLat, double fromLng, double toLat, double toLng) {
        return Math.round(AMapUtils.calculateLineDistance(new LatLng(fromLat, fromLng), new LatLng(toLat, toLng)));
    }

    /**
     * Each resumed fragment sets the toolbar's visibility and title. It also sets the toolbar's
     * activated state, activated when the fragment wants no bottom toolbar, and shows or hides the
     * tab bar.
     */
    @Override
    public void onFragmentResumed(BaseFragment fragment, Bundle data) {
        Log.i(TAG, "onFragResumed @ " + fragment);
        mCurrentFragment = fragment;
        mToolbar.setVisibility(fragment.shouldShowToolbar() ? View.VISIBLE : View.GONE);
        mToolbar.setActivated(!fragment.shouldShowToolbarBottom());
        mToolbar.setTitle(fragment.getTitle());

        Log.i("getTitle:", fragment.getTitle());
        if (fragment.shouldShowTabBar()) {
            mTabDelegate.showTabBar();
        } else {
            mTabDelegate.hideTabBar();
        }

        // Paired with unregisterReceiver in onPause; this receiver listens for
        // "io.almezo.gotMessage" broadcasts.
        registerReceiver(mBroadcastReceiver, new IntentFilter("io.almezo.gotMessage"));
    }

    /**
     * Keeps only the name; onBackPressed uses it to recognise the web fragment.
     */
    @Override
    public void onFragmentResumed(String id, Bundle data) {
        Log.i(TAG, "FragmentResumed: " + id);
        mCurrentFragmentName = id;
    }

    /**
     * When the web fragment is current, it goes back in its own history first, and if it could,
     * back stops there. Any error while finding or casting the fragment falls through to the
     * normal back.
     */
    @Override
    public void onBackPressed() {
        if (mCurrentFragmentName.equals("WebFragment")) {
            try {
                WebFragment frag = (WebFragment) getSupportFragmentManager().findFragmentById(R.id.container);
                if (frag.GoBack()) {
                    return;
                }
            }catch (Exception e){

            }
        } else {
            Log.i(TAG, "onBack " + mCurrentFragmentName);
        }
        super.onBackPressed();
    }

    /**
     * Time of the last back press at a tab-bar screen that showed the exit toast; 0 means none
     * yet.
     */
    private long mExitTime = 0;

    /**
     * On a screen with the tab bar, the first back press shows a toast and a second press within
     * 2000 ms exits the process. For example, presses at 10000 and 11500 exit, while presses at
     * 10000 and 12500 toast again. Elsewhere the current fragment gets first claim on back. The
     * back key is always reported as consumed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mCurrentFragment.shouldShowTabBar()) {
                if ((System.currentTimeMillis() - mExitTime) > 2000) {
                    Toast.makeText(this, "再按一次退出阡陌", Toast.LENGTH_SHORT).show();
                    mExitTime = System.currentTimeMillis();
                } else {
                    System.exit(0);
                    finish();
                }
            } else {
                Log.i(TAG, "onKeyDown " + mCurrentFragment);
                if (!mCurrentFragment.onBackClicked()) {
                    super.onBackPressed();
                }
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * True between onResume and onPause; static so it can be read without an instance.
     */
    public static boolean isForeground = false;

    public static final String MESSAGE_RECEIVED_ACTION = "io.almezo.schoolandroid.MESSAGE_RECEIVED_ACTION";
    public static final String KEY_TITLE = "title";
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_EXTRAS = "extras";

    /**
     * Message codes that mHandler reacts to; other codes go straight to the base Handler.
     */
    public static final int HANDLE_TOAST = 102;
    public static final int HANDLE_UPDATE_BASKET = 108;

    private MessageReceiver mMessageReceiver;


    /**
     * Closed in onPause, onStop and onDestroy whenever it has been set.
     */
    private DbHelper db;
    private BroadcastReceiver mBroadcastReceiver = new MessageBroadcastReceiver();

    /**
     * Counts broadcasts received while logged in into unreadCount, capped at 99; for example a
     * 100th message leaves it at 99.
     */
    private class MessageBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (AppState.IsLoggedIn) {
                unreadCount++;

                if (unreadCount > 99) {
                    unreadCount = 99;
                }

                if (unreadCount == 0) {

                }
            }
        }
    }

    /**
     * Starts at 0 and stays within 0 to 99 through the cap in MessageBroadcastReceiver.
     */
    private int unreadCount;
    /**
     * Created during activity construction on the main thread, so it uses that thread's looper and
     * posted toast or basket-refresh requests run on the UI thread.
     */
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            if (msg.what == HANDLE_TOAST) {
                ToastError((String) msg.obj);
            }

            if (msg.what == HANDLE_UPDATE_BASKET) {
                mTabDelegate.updateBasketCount();
            }

            super.handleMessage(msg);
        }
    };
    /**
     * Shows one fixed toast text whatever str holds.
     */
    public void ToastError(String str) {
        Toast.makeText(this, "连接小二失败", Toast.LENGTH_SHORT).show();
    }


    /**
     * While logged in, reloads the basket and sets the JPush alias to the username when the stored
     * alias differs. The alias is read from this activity's own preferences, not from QM, and an
     * absent entry reads as "null".
     */
    @Override
    public void onResume() {
        super.onResume();
        isForeground = true;
        if (AppState.IsLoggedIn) {
            getBasket();
            SharedPreferences sp = getPreferences(MODE_PRIVATE);
            String JPushAliasLocal = sp.getString("JPushAlias", "null");
            if (!JPushAliasLocal.equals(AppState.Username)) {
                JPushInterface.setAlias(getApplicationContext(), AppState.Username, new TagAliasCallback() {
                    @Override
                    public void gotResult(int code, String s, Set<String> set) {
                        // Only a result code of 0 is logged.
                        if (code == 0) {
                            Log.e("JPushInterface.setAlias", s);
                        }
                    }
                });
            }
        }

        MobclickAgent.onResume(this);
        JPushInterface.onResume(this);
    }

    /**
     * Unregisters the receiver registered in onFragmentResumed, closes db if it was set, then
     * reports the pause to the analytics and push SDKs.
     */
    @Override
    public void onPause() {
        isForeground = false;

        unregisterReceiver(mBroadcastReceiver);

        if (db != null) {
            db.close();
        }
        super.onPause();
        MobclickAgent.onPause(this);
        JPushInterface.onPause(this);
    }

    @Override
    public void onStop() {
        if (db != null) {
            db.close();
        }
        super.onStop();
    }


    /**
     * Undoes the registration made by registerMessageReceiver in onCreate.
     */
    @Override
    public void onDestroy() {
        unregisterReceiver(mMessageReceiver);

        if (db != null) {
            db.close();
        }
        super.onDestroy();
    }


    @Override
    public void onReq(BaseReq baseReq) {

    }

    /**
     * For a share-to-WeChat response, shows a success or failure toast and then finishes the
     * activity; other response types are ignored.
     */
    @Override
    public void onResp(BaseResp baseResp) {
        if (baseResp.getType() == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
            if (baseResp.errCode == BaseResp.ErrCode.ERR_OK) {
                Toast.makeText(MainActivity.this, "分享成功", Toast.LENGTH_SHORT).show();

            } else {
                Toast.makeText(MainActivity.this, "分享失败", Toast.LENGTH_SHORT).show();
            }

            finish();
        }
    }

    public class MessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (MESSAGE_RECEIVED_ACTION.equals(intent.getAction())) {
                String messge = intent.getStringExtra(KEY_MESSAGE);
                if (!TextUtils.isEmpty(messge)) {

                    String[] strArray = messge.split("@@");
                    if (strArray.length > 0) {
                        if (strArray[0].equals("Product")) {
                            String productID = strArray[1];
                            PushProduct(productID);
                        }
                        if (strArray[0].equals("Shop")) {
                            String shopID = strArray[1];
                            PushShop(shopID);
                        }
                        if (strArray[0].equals("Web")) {
                            String href = strArray[1];
                            PushWeb(href);
                        }
                    }
                }
            }
        }
    }


    /**
     * The high priority places this receiver among the first to get an ordered broadcast of this
     * action.
     */
    public void registerMessageReceiver() {
        mMessageReceiver = new MessageReceiver();
        IntentFilter filter = new IntentFilter();
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        filter.addAction(MESSAGE_RECEIVED_ACTION);
        // Only senders holding the app's own signature permission (the app's push receiver) reach it.
        registerReceiver(mMessageReceiver, filter, Manifest.permission.JPUSH_MESSAGE, null);
    }


}
