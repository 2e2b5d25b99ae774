/*
 * Shows a web page in a WebView, picks a floating control (basket, invite or recharge) from a
 * query marker in the start address, and exposes a JavaScript bridge named "productweb" that opens
 * product or shop screens, starts sharing or adds a product to the basket. Bridge calls only take
 * effect on pages whose host matches the start address: onPageStarted sets mBridgeEnabled for each
 * navigation and every bridge method checks it first. Navigation, title and basket changes leave
 * this fragment as intents passed to startIntent with MapFragment action names. For the invite
 * variant, a settings request fills the shared invite title and picture, and the picture bytes
 * reach mImgByte through the handler; share() will not proceed until they have arrived.
 */
package io.almezo.map;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatDialog;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;

import io.almezo.api.AlmezoApiHandler;
import io.almezo.api.AlmezoVolleyClient;
import io.almezo.common.AppState;
import io.almezo.common.BaseFragment;
import io.almezo.common.Basket;
import io.almezo.common.util.ShareDialog;
import io.almezo.common.util.WxUtil;
import io.almezo.models.Product;
import io.almezo.models.ProductSku;
import io.almezo.models.SysSet;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ActivityProductWebFragment extends BaseFragment implements View.OnClickListener {
    public static final String TAG = "ActivityProductWebFragment";
    /**
     * Message code for the downloaded invite picture; getImg sends it and the handler stores the
     * bytes.
     */
    public static final int HANDLE_GET_IMG = 102;

    private WebView mWebView;
    private String mHref;
    private String mTitle;
    private Context mContext;
    private View mSuspendBasketButton;
    private TextView mProductCount;
    /**
     * Number of units of the current product already in the basket, read in addBasket before one
     * more is added.
     */
    private int CurrentProductNum;
    private ProductSku mSku;
    private Product mProduct;
    private View mInviteBtn;
    private View mInviteLayout;
    private View mRechargeBtn;
    private View mRechargeLayout;
    private ProgressBar progressBar;
    /**
     * Thumbnail bytes for share messages; null until the download finishes, and share() refuses to
     * run while it is null.
     */
    private byte[] mImgByte;
    /**
     * Written by onPageStarted and read by bridge methods on the WebView's JavaScript thread, so
     * volatile makes the newest value visible there.
     */
    private volatile boolean mBridgeEnabled;
    /**
     * Bound to the looper of the thread that constructs the fragment; messages posted from the
     * download thread are handled there, so mImgByte is set on that thread.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == HANDLE_GET_IMG) {
                mImgByte =  (byte[]) msg.obj;
            }
        }
    };

    /**
     * The start address is stored under "href" and read back in onCreate, so the fragment must be
     * created with that argument, otherwise getArguments() is null there.
     */
    public static ActivityProductWebFragment newInstance(String href) {
        ActivityProductWebFragment fragment = new ActivityProductWebFragment();
        Bundle arguments = new Bundle();
        arguments.putString("href", href);
        fragment.setArguments(arguments);
        return fragment;
    }

    public ActivityProductWebFragment() {}

    @Override
    public String getTitle() {
        // A loading placeholder is returned until onReceivedTitle has supplied the page title.
        return (mTitle != null) ? mTitle : "加载中...";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHref = getArguments().getString("href");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mRootLayout = inflater.inflate(R.layout.fragment_activity_product_web, container, false);
        mWebView = (WebView) mRootLayout.findViewById(R.id.web_view);
        progressBar = (ProgressBar)mRootLayout.findViewById(R.id.progressBar);
        mSuspendBasketButton = mRootLayout.findViewById(R.id.suspend_basket_btn);
        mInviteBtn = mRootLayout.findViewById(R.id.invite_btn);
        mInviteLayout = mRootLayout.findViewById(R.id.invite_layout);
        mRechargeBtn = mRootLayout.findViewById(R.id.recharge_btn);
        mRechargeLayout = mRootLayout.findViewById(R.id.recharge_layout);
        mProductCount = (TextView) mRootLayout.findViewById(R.id.product_count);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Page scripts reach the PrdouctWeb methods under this name, e.g.
        // productweb.goProduct(id).
        mWebView.addJavascriptInterface(new PrdouctWeb(), "productweb");
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link is loaded in this same WebView; returning true tells the WebView the
                // load was already handled.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                mBridgeEnabled = isHrefHost(url);
                super.onPageStarted(view, url, favicon);
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                mTitle = title;
                // Each received title goes out through startIntent with ACTION_SET_TITLE and the
                // extra "Title".
                Intent intent = new Intent(MapFragment.ACTION_SET_TITLE);
                intent.putExtra("Title", mTitle);
                startIntent(intent);
            }

            @Override
            public void onProgressChanged(WebView view, int progress) {
                // The bar is shown again when a new load reports less than 100 after having been
                // hidden, and hidden once progress reaches 100.
                if(progress < 100 && progressBar.getVisibility() == ProgressBar.GONE){
                    progressBar.setVisibility(View.VISIBLE);
                }
                progressBar.setProgress(progress);
                if(progress == 100) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
        // Only the first matching marker applies, and it must directly follow '?':
        // "page?type=share" shows the invite layout and fetches settings, while
        // "page?id=1&type=share" matches nothing. "?type=normal" and unmatched addresses show no
        // floating control.
        if(mHref.contains("?type=sell")){
            mSuspendBasketButton.setVisibility(View.VISIBLE);
        }else if(mHref.contains("?type=share")){
            mInviteLayout.setVisibility(View.VISIBLE);
            getSysSet();
        }else if(mHref.contains("?type=recharge")){
            mRechargeLayout.setVisibility(View.VISIBLE);
        }else if(mHref.contains("?type=normal")){
        }

        // All three buttons get listeners even when their layouts stay hidden.
        mWebView.loadUrl(mHref);
        initListener();
        return mRootLayout;
    }

    /**
     * Compares only the host parts, ignoring case; scheme, port and path are not checked, so http
     * and https on the same host both pass. A null url, null mHref or an address without a host
     * gives false.
     */
    private boolean isHrefHost(String url) {
        if (url == null || mHref == null) {
            return false;
        }
        String host = Uri.parse(url).getHost();
        String hrefHost = Uri.parse(mHref).getHost();
        return host != null && hrefHost != null && host.equalsIgnoreCase(hrefHost);
    }

    private void initListener() {
        mSuspendBasketButton.setOnClickListener(this);
        mInviteBtn.setOnClickListener(this);
        mRechargeBtn.setOnClickListener(this);
    }

    /**
     * Returns true when the press was used to go back in the WebView history, false when there is
     * no history, leaving the press to the caller.
     */
    public boolean GoBack() {
        if (mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return false;
    }

    /**
     * On success the invite title and picture go into AppState fields and the picture download
     * starts. On failure nothing is stored, so mImgByte stays null and share() keeps showing its
     * wait toast.
     */
    private void getSysSet() {
        AlmezoVolleyClient.with(this).getSysSet(new AlmezoApiHandler<SysSet>() {
            @Override
            public void onSuccess(int statusCode, SysSet response) {
                if (response != null) {
                    AppState.InviteTitle = response.inviteTitle;
                    AppState.InvitePicture = response.invitePicture;
                    if(AppState.InvitePicture != null){
                        getImg(AppState.InvitePicture);
                    }
                }
            }
            @Override
            public void onFailure(int statusCode, String response) {
            }
        });
    }

    private void updateTabbar() {
        Intent intent = new Intent(MapFragment.ACTION_UPDATE_BASKET);
        startIntent(intent);
    }

    /**
     * The badge shows the total basket count and is hidden at zero; it runs on resume and after
     * each add, so changes made on other screens appear when returning here.
     */
    private void updateSuspend() {
        int num = Basket.getTotalCount();
        if (num > 0) {
            mProductCount.setText("" + num);
            mProductCount.setVisibility(View.VISIBLE);
        } else {
            mProductCount.setVisibility(View.GONE);
        }

    }

    /**
     * Login prompt: the login button sends ACTION_LOGIN and closes the dialog, cancel only closes
     * it.
     */
    private void showDialog() {
        final AppCompatDialog dialog = new AppCompatDialog(this.getContext());

        dialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_productbuy_login);
        dialog.setCancelable(true);
        View cancelBtn = dialog.findViewById(R.id.btn_cancel);
        View loginBtn = dialog.findViewById(R.id.login_btn);
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.btn_cancel) {
                    dialog.dismiss();
                }
                if (v.getId() == R.id.login_btn) {
                    Intent intent = new Intent(MapFragment.ACTION_LOGIN);
                    startIntent(intent);
                    dialog.dismiss();
                }
            }
        };
        cancelBtn.setOnClickListener(clickListener);
        loginBtn.setOnClickListener(clickListener);
        dialog.show();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateSuspend();
    }

    @Override
    public void onClick(View v) {
        // While logged out, any click opens the login prompt, whichever button was pressed.
        if (!AppState.IsLoggedIn) {
            showDialog();
        }else{
            if (v == mSuspendBasketButton) {
                Intent intent = new Intent(MapFragment.ACTION_BASKET);
                startIntent(intent);
            }
            if (v == mInviteBtn) {
                showShareDialog();
            }
            if (v == mRechargeBtn) {
                Intent intent = new Intent(MapFragment.ACTION_RECHARGE);
                startIntent(intent);
            }
            // The share-target ids are checked here as well as in the share dialog's own listener.
            if(v.getId() == R.id.time_line_bt){
                share(true);
            }
            if(v.getId() == R.id.session_bt){
                share(false);
            }
        }
    }

    /**
     * Fetches the product by the id from the page, takes its first SKU and adds one unit, unless
     * the product is inactive or the basket already holds mProduct.num units. Example: num 5 with
     * 5 already in the basket shows the stock toast and adds nothing; with 4 it adds one, making
     * 5.
     */
    private void addBasket(String str) {
        AlmezoVolleyClient.with(this.getContext()).getProduct(str, new AlmezoApiHandler<Product>() {
            @Override
            public void onSuccess(int statusCode, Product response) {
                mProduct = response;
                mSku = mProduct.skus.items.get(0);
                if (mProduct.state == false) {
                    Toast.makeText(ActivityProductWebFragment.this.getContext(), "该商品已下架!", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (mSku == null) {
                    Toast toast =  Toast.makeText(ActivityProductWebFragment.this.getContext(),"请先选择规格", Toast.LENGTH_SHORT);
                    toast.setGravity( Gravity.CENTER, 0, 0 );
                    toast.show();
                    return;
                }
                // The basket counts per product and SKU, so the first SKU is set before counting.
                mProduct.sku = mSku;
                CurrentProductNum = Basket.getCount(mProduct);
                if (CurrentProductNum >= mProduct.num) {
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), "数量不能大于商品库存", Toast.LENGTH_LONG).show();
                    } else {
                        CurrentProductNum = mProduct.num;
                    }
                    return;
                }
                CurrentProductNum++;
                // A fresh SKU carrying only price, apiID and name is attached before Basket.add,
                // so the basket entry does not hold the fetched SKU object itself.
                mProduct.sku = new ProductSku();
                mProduct.sku.price = mSku.price;
                mProduct.sku.apiID = mSku.apiID;
                mProduct.sku.name = mSku.name;
                mProduct.isSelect = true;
                Basket.add(mProduct, 1);
                updateSuspend();
                updateTabbar();
                Toast.makeText(getActivity(), "添加成功", Toast.LENGTH_SHORT).show();

            }

            @Override
            public void onFailure(int statusCode, String response) {

            }
        });
    }

    /**
     * The timeline button shares with isTimeLine true and the session button with false; the
     * dialog closes after either choice.
     */
    private void showShareDialog(){
        final ShareDialog shareDialog = new ShareDialog(getActivity(), "好友分享");
        shareDialog.SetOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(v.getId() == R.id.time_line_bt){
                    share(true);
                    shareDialog.dismiss();
                }
                if(v.getId() == R.id.session_bt){
                    share(false);
                    shareDialog.dismiss();
                }
            }
        });
        shareDialog.show();
    }

    /**
     * Appends the current time in milliseconds to the type, e.g. "webpage" at 12345 gives
     * "webpage12345"; a null type gives only the time.
     */
    private static String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * The download runs on a new thread, and its bytes are handed to the handler instead of being
     * written to the field directly.
     */
    private void getImg(final String url){
        new Thread(){
            public void run() {
                byte[] data = WxUtil.decodeUriAsBitmapFromNet(url, 30); // decode图片
                Log.e("WX ","data length:"+data.length);
                Message msg = new Message();
                msg.obj = data;
                msg.what = HANDLE_GET_IMG;
                handler.sendMessage(msg);
            }
        }.start();
    }

    /**
     * Needs the client app to be installed and the picture to be downloaded. The timeline target
     * posts a web page link; the session target posts a mini program card whose path carries the
     * user's signup address, and only that target logs the analytics event.
     */
    private void share(boolean isTimeLine){
        IWXAPI mIwxApi = WXAPIFactory.createWXAPI(getActivity(),AppState.WX_APP_ID,true);
        if(!mIwxApi.isWXAppInstalled()){
            Toast.makeText(getActivity(),"您还未安装微信客户端",Toast.LENGTH_SHORT).show();
            return;
        }
        if(mImgByte == null){
            Toast.makeText(getContext(),"正在获取分享图片资源，请稍后再试",Toast.LENGTH_SHORT).show();
            return;
        }
        if(!isTimeLine){
            MobclickAgent.onEvent(getContext(), "ljyq");
        }
        if(isTimeLine) {
            WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = "https://www.shop.example/downloadschool.html";
            WXMediaMessage msg = new WXMediaMessage(webpage);
            msg.title = AppState.InviteTitle;
            msg.description = "示例商城是本地蔬果生鲜批发平台，批发市场直发，货品更新鲜，价格更便宜.";
            if(mImgByte != null){
                msg.thumbData = mImgByte;
            }else{
                Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.logo_190);
                msg.thumbData = WxUtil.bmpToByteArray(thumb, true);
            }
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            // The timeline request uses the fixed transaction "webpage", while the session request
            // gets a time-based one from buildTransaction.
            req.transaction = "webpage";
            req.message = msg;
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
            mIwxApi.sendReq(req);
        }else{
            WXMiniProgramObject miniProgramObj = new WXMiniProgramObject();
            miniProgramObj.webpageUrl = "https://www.shop.example/downloadschool.html"; // 兼容低版本的网页链接
            miniProgramObj.userName = AppState.VX_Mini_ProgramObjectUserName;     // 小程序原始id
            String url = "";
            try {
                // Encoding keeps the whole address, including its own '?' and '=', as the single
                // value of q in the mini program path.
                url = URLEncoder.encode("https://h5.shop.example/auth/phonesignup?mobile="+AppState.Username,"utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            miniProgramObj.path = "pages/auth/signup/signup?q="+url;    // 小程序页面路径
            WXMediaMessage msg = new WXMediaMessage(miniProgramObj);
            msg.title = AppState.InviteTitle;                    // 小程序消息title
            msg.description = "示例商城是本地蔬果生鲜批发平台，批发市场直发，货品更新鲜，价格更便宜.";               // 小程序消息desc
            if(mImgByte != null){
                msg.thumbData = mImgByte;
            }else{
                Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.logo_190);
                msg.thumbData = WxUtil.bmpToByteArray(thumb, true);                  // 小程序消息封面图片
            }
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = buildTransaction("webpage");
            req.message = msg;
            req.scene = SendMessageToWX.Req.WXSceneSession;
            mIwxApi.sendReq(req);
        }
    }

    public class PrdouctWeb {

        @JavascriptInterface
        public void goProduct(String str) {
            if (!mBridgeEnabled) {
                return;
            }
            // The id string from the page is passed on unchanged as ARG_PRODUCT_ID.
            Intent intent = new Intent(MapFragment.ACTION_PRODUCT_DETAIL);
            intent.putExtra(MapFragment.ARG_PRODUCT_ID, str);
            startIntent(intent);
        }

        @JavascriptInterface
        public void goShop(String str) {
            if (!mBridgeEnabled) {
                return;
            }
            Intent intent = new Intent(MapFragment.ACTION_SHOP_DETAIL);
            intent.putExtra(MapFragment.ARG_SHOP_ID, str);
            startIntent(intent);
        }

        @JavascriptInterface
        public void invite(){
            if (!mBridgeEnabled) {
                return;
            }
            // The WebView calls this on its own thread; the dialog is built on the main one.
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    showShareDialog();
                }
            });
        }

        @JavascriptInterface
        public void addCart(String str) {
            if (!mBridgeEnabled) {
                return;
            }
            // When logged out, the prompt is posted to the view's thread; when logged in,
            // addBasket starts its request straight from the bridge thread and handles the result
            // in its callback.
            if (!AppState.IsLoggedIn) {
                mWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        showDialog();
                    }
                });
            }else{
                addBasket(str);
            }
        }
    }
}
