/*
 * Shows a fixed share page in a WebView and lets the user send the product named in newInstance to
 * WeChat, either as a web-page link on the timeline or as a mini-program card in a chat. onCreate
 * reads the product id and, when it is present, fetches the product. On success, a background
 * thread downloads the product's main picture and posts the bytes through handler, which stores
 * them in mImgByte. The share button opens a dialog only after the product has loaded, and share
 * refuses to send until the image bytes have also arrived, so the needed order is product, then
 * image, then share.
 */
package io.almezo.map;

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

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import io.almezo.api.AlmezoApiHandler;
import io.almezo.api.AlmezoVolleyClient;
import io.almezo.common.AppState;
import io.almezo.common.BaseFragment;
import io.almezo.common.util.ShareDialog;
import io.almezo.common.util.ToastUtil;
import io.almezo.common.util.WxUtil;
import io.almezo.models.Product;

public class WebShareProductFragment extends BaseFragment implements View.OnClickListener {

	public static final String TAG = "WebShareProductFragment";
	/**
	 * Set in onCreate and loaded into the WebView in onCreateView, which runs after onCreate.
	 */
	private String mHref;
	private WebView mWebView;

	private ProgressBar progressBar;
	private View mShareBtn;
	private String mProductID;
	private Product mProduct;
	/**
	 * Thumbnail bytes used as thumbData in both kinds of share; null until the download finishes,
	 * which share checks before sending.
	 */
	private byte[] mImgByte;
	/**
	 * The only message code handler acts on; any other code is ignored.
	 */
	public static final int HANDLE_GET_IMG = 102;

	/**
	 * Built with the no-argument constructor, so it binds to the Looper of the thread that
	 * constructs the fragment; handleMessage runs there, which keeps the write to mImgByte off the
	 * download thread.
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

	@Override
	public String getTitle() {
		return "分享";
	}

	/**
	 * Bundles the id under the key that onCreate reads back; a null id is accepted and only skips
	 * the product fetch.
	 */
	public static WebShareProductFragment newInstance(String productID) {
		WebShareProductFragment fragment = new WebShareProductFragment();
		Bundle args = new Bundle();
		args.putString("ProductID", productID);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHref = "https://www.shop.example/school/shareproduct.html";
		// Requires arguments to have been set, as newInstance does; without them getArguments
		// returns null and this line throws.
		mProductID = getArguments().getString("ProductID");
		if (mProductID != null)
			getProduct();
	}

	private void getProduct() {
		AlmezoVolleyClient.with(this).getProduct(mProductID, new AlmezoApiHandler<Product>() {
			@Override
			public void onSuccess(int statusCode, Product response) {
				// A null product leaves mProduct unset, so the share button keeps doing nothing.
				if (response != null) {
					mProduct = response;
					getImg(response.mainPicture);
				}
			}

			// Failure is ignored: mProduct and mImgByte stay null and the share button has no
			// effect.
			@Override
			public void onFailure(int statusCode, String response) {

			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View mRootLayout = inflater.inflate(R.layout.fragment_web_share_product, container, false);
		mWebView = (WebView) mRootLayout.findViewById(R.id.web_view);
		progressBar = (ProgressBar) mRootLayout.findViewById(R.id.progressBar);
		mShareBtn = mRootLayout.findViewById(R.id.share_btn);
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);//设置使用够执行JS脚本
		// Skips the cache, so each load fetches the page from the network.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		mShareBtn.setOnClickListener(this);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loads every link in this same WebView instead of passing it on; returning true
				// tells the WebView the load was handled here.
				view.loadUrl(url);
				return true;
			}
		});
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				// Shows the bar again when a new load starts after an earlier one finished, then
				// hides it at 100; for example, progress 40 after a completed load makes the bar
				// visible and sets it to 40.
				if (progress < 100 && progressBar.getVisibility() == ProgressBar.GONE) {
					progressBar.setVisibility(ProgressBar.VISIBLE);
				}
				progressBar.setProgress(progress);
				if (progress == 100) {
					progressBar.setVisibility(ProgressBar.GONE);
				}
			}
		});
		mWebView.loadUrl(mHref);
		return mRootLayout;
	}

	/**
	 * Downloads off the main thread and hands the result back through handler; 30 is passed to
	 * WxUtil unchanged.
	 */
	private void getImg(final String url) {
		new Thread() {
			public void run() {
				byte[] data = WxUtil.decodeUriAsBitmapFromNet(url, 30);
				Log.e("WX ", "data length:" + data.length);
				// mImgByte is written only in handleMessage, never on this thread.
				Message message = new Message();
				message.obj = data;
				message.what = HANDLE_GET_IMG;
				handler.sendMessage(message);
			};
		}.start();
	}

	/**
	 * Steps back in the WebView history and returns true, or returns false when there is no
	 * history so the caller can handle the back press itself.
	 */
	public boolean GoBack() {
		boolean state = false;
		if (mWebView.canGoBack()) {
			mWebView.goBack();
			state = true;
		}
		return state;
	}

	/**
	 * A new API object is made on each call; true sends a web-page link to the timeline, false
	 * sends a mini-program card to a single chat.
	 */
	private void share(boolean shareTimeline) {
		IWXAPI mIwxApi = WXAPIFactory.createWXAPI(getActivity(), AppState.WX_APP_ID, true);
		// Stops with a toast if the WeChat client is missing or the thumbnail has not arrived yet;
		// mProduct is non-null here because onClick opens the dialog only after it has loaded.
		if (!mIwxApi.isWXAppInstalled()) {
			ToastUtil.toast(getContext(), "您还未安装微信客户端");
			return;
		} else if (mImgByte == null) {
			ToastUtil.toast(getContext(), "正在获取分享图片资源，请稍后再试");
			return;
		}

		if (shareTimeline) {
			WXWebpageObject webpage = new WXWebpageObject();
			webpage.webpageUrl = "https://www.shop.example/downloadschool.html";
			WXMediaMessage msg = new WXMediaMessage(webpage);
			// Example: name Apple, unit kg and price 3.5 give "Apple/kg 只需要3.5元"; price is a
			// double, so 3 prints as 3.0.
			msg.title = mProduct.name + "/" + mProduct.unit + " 只需要" + mProduct.price + "元";
			msg.description = "h5.shop.example";
			msg.thumbData = mImgByte;
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = "webpage";
			req.message = msg;
			req.scene = shareTimeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
			mIwxApi.sendReq(req);
		} else {
			WXMiniProgramObject miniProgramObj = new WXMiniProgramObject();
			miniProgramObj.webpageUrl = "https://h5.shop.example/product/" + mProductID; // 兼容低版本的网页链接
			miniProgramObj.userName = AppState.VX_Mini_ProgramObjectUserName;     // 小程序原始id
			// The username parameter is added only when a user name is known; for example, id 7
			// and market 2 give pages/product/product?id=7&marketid=2.
			if (AppState.Username == null) {
				miniProgramObj.path = "pages/product/product?id=" + mProductID + "&marketid=" + AppState.MarketID;            //小程序页面路径
			} else {
				miniProgramObj.path = "pages/product/product?id=" + mProductID + "&marketid=" + AppState.MarketID + "&username=" + AppState.Username;            //小程序页面路径
			}

			WXMediaMessage msg = new WXMediaMessage(miniProgramObj);
			msg.title = mProduct.name + "/" + mProduct.unit + " 只需要" + mProduct.price + "元";
			msg.description = "h5.shop.example";                  // 小程序消息描述
			msg.thumbData = mImgByte;                      // 小程序消息封面图片

			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = "webpage";
			// Mini-program cards are sent to a chat session only.
			req.scene = SendMessageToWX.Req.WXSceneSession;
			req.message = msg;

			mIwxApi.sendReq(req);
		}
	}

	private static String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}

	@Override
	public void onClick(View v) {
		// Taps made before the product loads are ignored.
		if (v == mShareBtn) {
			if (mProduct != null) {
				final ShareDialog shareDialog = new ShareDialog(getActivity(), "分享好友");
				shareDialog.SetOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Each dialog button sends its own kind of share and then dismisses the
						// dialog; any other view does nothing.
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
}
