/*
 * Shows a sharing-rules page in a WebView and lets the user share an invitation through the WeChat
 * SDK, either as a webpage to the timeline or as a mini program card to a chat. onCreate sends a
 * settings request. On success it stores the invite title and picture in AppState and starts a
 * background thread to download the picture. The downloaded bytes come back through handler into
 * mImgByte. share refuses to send until those bytes exist, so a tap before the download finishes
 * only shows a waiting toast.
 */
package io.almezo.map;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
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
import io.almezo.common.util.ShareDialog;
import io.almezo.common.util.WxUtil;
import io.almezo.models.SysSet;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class WebShareFragment extends BaseFragment implements View.OnClickListener {
    public static final String TAG = "WebShareFragment";

    private String mHref;

    private WebView mWebView;
    private ProgressBar progressBar;

    private View mShareBtn;

    /**
     * Thumbnail bytes for the share message. It stays null until the download result reaches
     * handler, and share checks it before building any message.
     */
    private byte[] mImgByte;
    /**
     * Message code that lets handleMessage recognise the download result.
     */
    public static final int HANDLE_GET_IMG = 102;

    public static WebShareFragment newInstance() {
        WebShareFragment fragment = new WebShareFragment();
        Bundle args = new Bundle();

        fragment.setArguments(args);
        return fragment;
    }

    public WebShareFragment() {

    }

    @Override
    public String getTitle() {
        return AppState.INVITE_NAME != null ? AppState.INVITE_NAME : "分享";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHref = "https://www.shop.example/school/sharerulenew.html";

        // Started here so the settings request and picture download can proceed while the view is
        // built and the page loads.
        getSysSet();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mRootLayout = inflater.inflate(R.layout.fragment_web_share, container, false);

        mWebView = (WebView) mRootLayout.findViewById(R.id.web_view);
        progressBar = (ProgressBar) mRootLayout.findViewById(R.id.progressBar);

        mShareBtn = mRootLayout.findViewById(R.id.share_btn);

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);  //不使用缓存，直接从网络中获取数据

        mShareBtn.setOnClickListener(this);

        mWebView.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });

        mWebView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                if (progress < 100 && progressBar.getVisibility() == View.GONE) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                progressBar.setProgress(progress);
                if (progress == 100) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });

        mWebView.loadUrl(mHref);

        return mRootLayout;
    }

    /**
     * Runs the network download off the calling thread. It then posts the byte array to handler
     * under HANDLE_GET_IMG, so mImgByte is assigned on the handler's thread and not on the worker
     * thread.
     */
    private void getImg(final String img) {
        new Thread() {
            @Override
            public void run() {
                byte[] data = WxUtil.decodeUriAsBitmapFromNet(img, 30);
                Log.e("WX ", "data length:" + data.length);
                Message message = new Message();
                message.obj = data;
                message.what = HANDLE_GET_IMG;
                handler.sendMessage(message);
            }
        }.start();
    }

    /**
     * The no-argument Handler binds to the looper of the thread that constructs this fragment.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HANDLE_GET_IMG:
                    mImgByte = (byte[]) msg.obj;
                    break;
            }
        }
    };

    /**
     * Returns true after stepping back in the WebView history, or false so the caller handles back
     * itself. Needs mWebView from onCreateView.
     */
    public boolean GoBack() {
        if (mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Checks first that the WeChat app is installed and that the thumbnail bytes are ready. Then
     * true builds a webpage share to the timeline, and false builds a mini program share to a
     * single chat.
     */
    private void share(boolean isTimeLine) {
        IWXAPI mIwxApi = WXAPIFactory.createWXAPI(getActivity(), AppState.WX_APP_ID, true);
        if (!mIwxApi.isWXAppInstalled()) {
            Toast.makeText(getActivity(), "您还未安装微信客户端", Toast.LENGTH_SHORT).show();
        } else {
            if(mImgByte == null) {
                Toast.makeText(getContext(), "正在获取分享图片资源，请稍后再试", Toast.LENGTH_SHORT).show();
            } else {
                //友盟统计
                if (!isTimeLine) {
                    MobclickAgent.onEvent(getContext(),"ljyq");
                }
                if(isTimeLine) {
                    WXWebpageObject webpage = new WXWebpageObject();
                    webpage.webpageUrl = "https://www.shop.example/downloadschool.html";
                    WXMediaMessage msg = new WXMediaMessage(webpage);
                    msg.title = AppState.InviteTitle;
                    msg.description = "鲜果集市是本地蔬果生鲜批发平台，批发市场直发，货品更新鲜，价格更便宜.";
                    if (mImgByte != null) {
                        msg.thumbData = mImgByte;
                    } else {
                        Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.logo_190);
                        msg.thumbData = WxUtil.bmpToByteArray(thumb, true);
                    }
                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                    req.transaction = "webpage";
                    req.message = msg;
                    req.scene = isTimeLine ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
                    mIwxApi.sendReq(req);
                } else {
                    WXMiniProgramObject appObject = new WXMiniProgramObject();
                    appObject.webpageUrl = "https://www.shop.example/downloadschool.html"; // 兼容低版本的网页链接
                    appObject.userName = AppState.VX_Mini_ProgramObjectUserName;
                    // If encoding throws, q stays empty and the path ends in "q=".
                    String q="";
                    try {
                        // The username is appended to the inner URL as-is, and the whole URL is
                        // then encoded once. That escapes its own "?" and "=" so they do not split
                        // the mini program path's query. For example, "a?b=c" becomes "a%3Fb%3Dc".
                        q = URLEncoder.encode("https://h5.shop.example/auth/phonesignup?mobile="+AppState.Username, "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    // The encoded URL travels as the single value of q inside the mini program
                    // page path.
                    appObject.path = "pages/auth/signup/signup?q="+q;
                    WXMediaMessage msg = new WXMediaMessage(appObject);
                    msg.title = AppState.InviteTitle;
                    msg.description = "鲜果集市是本地蔬果生鲜批发平台，批发市场直发，货品更新鲜，价格更便宜.";

                    if (mImgByte != null) {
                        msg.thumbData = mImgByte;
                    } else {
                        Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.logo_190);
                        msg.thumbData = WxUtil.bmpToByteArray(thumb, true);
                    }

                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                    // The chat share gets a timestamped transaction id, while the timeline share
                    // uses the plain type string.
                    req.transaction = buildTransaction("webpage");
                    req.message = msg;
                    req.scene = SendMessageToWX.Req.WXSceneSession;
                    mIwxApi.sendReq(req);
                }
            }
        }
    }

    /**
     * 获取唯一标示
     */
    private static String buildTransaction(final String type) {
        // Appends the current time in milliseconds to the type. For example, "webpage" at 12345 ms
        // gives "webpage12345", and a null type gives just "12345".
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    private void getSysSet() {
        AlmezoVolleyClient.with(this).getSysSet(new AlmezoApiHandler<SysSet>() {
            @Override
            public void onSuccess(int statusCode, SysSet response) {
                // A null response changes nothing, and the download starts only when a picture URL
                // is present. On failure nothing happens, so mImgByte stays null and share keeps
                // showing the waiting toast.
                if(response != null) {
                    AppState.InviteTitle = response.inviteTitle;
                    AppState.InvitePicture = response.invitePicture;
                    if(AppState.InvitePicture != null) {
                        getImg(AppState.InvitePicture);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, String response) {
            }
        });
    }

    @Override
    public void onClick(View v) {
        if(v == mShareBtn) {
            final ShareDialog shareDialog = new ShareDialog(getActivity(), "分享好友");
            // One listener serves both dialog buttons. It picks the scene by id and closes the
            // dialog after calling share.
            shareDialog.SetOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getId() == R.id.time_line_bt) {
                        share(true);
                        shareDialog.dismiss();
                    }
                    if (v.getId() == R.id.session_bt) {
                        share(false);
                        shareDialog.dismiss();
                    }
                }
            });
            shareDialog.show();
        }
    }
}
