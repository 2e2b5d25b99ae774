/*
 * Shows a fixed help page in an embedded WebView above two service buttons, and turns taps on
 * those buttons into intents passed to startIntent. onCreateView inflates the layout, configures
 * the WebView, starts the page load and stores the views, so GoBack and onClick depend on it
 * having run first. Self-service depends on the shared login flag in AppState: when the user is
 * logged out, a dialog offers to cancel or to send the login intent instead.
 */
package io.almezo.map;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import io.almezo.common.AppState;
import io.almezo.common.BaseFragment;

public class WebAfterSaleFragment extends BaseFragment implements View.OnClickListener {
    public static final String TAG = "WebAfterSaleFragment";

    /**
     * Start page, loaded again each time onCreateView builds the view.
     */
    private String mHref = "https://www.shop.example/school/help/help.html";

    private WebView mWebView;
    private View mSelfService;
    private View mPhoneService;
    private ProgressBar progressBar;

    public static WebAfterSaleFragment newInstance() {
        WebAfterSaleFragment fragment = new WebAfterSaleFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public static WebAfterSaleFragment newInstance(String href, String title) {
        WebAfterSaleFragment fragment = new WebAfterSaleFragment();
        Bundle args = new Bundle();

        args.putString("href", href);
        args.putString("title", title);

        fragment.setArguments(args);
        return fragment;
    }

    public WebAfterSaleFragment() {

    }

    @Override
    public String getTitle() {
        return "客服帮助";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mRootLayout = inflater.inflate(R.layout.fragment_service_web, container, false);

        mWebView = (WebView) mRootLayout.findViewById(R.id.web_view);
        progressBar = (ProgressBar) mRootLayout.findViewById(R.id.progressBar);

        mSelfService = mRootLayout.findViewById(R.id.action_self_service);
        mPhoneService = mRootLayout.findViewById(R.id.action_phone_service);

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);  //不使用缓存，直接从网络中获取数据

        mSelfService.setOnClickListener(this);
        mPhoneService.setOnClickListener(this);

        // Loading the URL here and returning true keeps every link navigation inside this WebView
        // instead of handing it to another app.
        mWebView.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });

        mWebView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                // Shows the bar again when a later load starts after an earlier one hid it. For
                // example, 30 makes it visible and sets 30, and 100 fills it and then hides it.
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
     * Lets the host consume a back press. Returns true after stepping back in the WebView history,
     * or false when there is no history so the caller handles back itself. Call it only after
     * onCreateView has set mWebView.
     */
    public boolean GoBack() {
        if (mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onClick(View v) {
        if (v == mSelfService) {
            Intent intent;
            // When logged out, a dialog takes the place of the self-service intent, and one
            // listener tells its two buttons apart by id.
            if(!AppState.IsLoggedIn) {
                final AppCompatDialog dialog = new AppCompatDialog(getContext());
                dialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_chat_login);
                // Cancelable, so the back key also closes the dialog without sending any intent.
                dialog.setCancelable(true);
                final View back = dialog.findViewById(R.id.btn_cancel);
                final View submit = dialog.findViewById(R.id.login_btn);
                View.OnClickListener clickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(v.getId() == R.id.btn_cancel) {
                            dialog.dismiss();
                        }
                        // Sends the login intent and closes the dialog. Self-service is not
                        // retried afterwards, so the user must tap it again once logged in.
                        if(v.getId() == R.id.login_btn) {
                            Intent intent = new Intent(MapFragment.ACTION_LOGIN);
                            startIntent(intent);
                            dialog.dismiss();
                        }
                    }
                };

                back.setOnClickListener(clickListener);
                submit.setOnClickListener(clickListener);

                dialog.show();
            } else {
                intent = new Intent(MapFragment.ACTION_SELF_SERVICE);
                startIntent(intent);
            }
        }
        // Phone service has no login check and always sends its intent.
        if (v == mPhoneService) {
            Intent intent = new Intent(MapFragment.ACTION_PHONE);
            startIntent(intent);
        }
    }
}
