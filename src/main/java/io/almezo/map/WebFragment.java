/*
 * Shows a web page given by URL, with an optional title, inside an embedded WebView and reports
 * load progress in a progress bar. The factories store both values in the arguments, onCreate
 * copies them into fields, and onCreateView loads the URL.
 */
package io.almezo.map;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import io.almezo.common.BaseFragment;

public class WebFragment extends BaseFragment implements View.OnClickListener {
    public static final String TAG = "WebFragment";

    /**
     * Both are read from the arguments in onCreate. The title is null when the one-argument
     * factory was used.
     */
    private String mHref;
    private String mTitle;

    private WebView mWebView;
    private ProgressBar progressBar;

    public static WebFragment newInstance(String href) {
        WebFragment fragment = new WebFragment();
        Bundle args = new Bundle();

        args.putString("href", href);

        fragment.setArguments(args);
        return fragment;
    }

    public static WebFragment newInstance(String href, String title) {
        WebFragment fragment = new WebFragment();
        Bundle args = new Bundle();

        args.putString("href", href);
        args.putString("title", title);

        fragment.setArguments(args);
        return fragment;
    }

    public WebFragment() {

    }

    @Override
    public String getTitle() {
        // For example, newInstance(href) leaves mTitle null, so the title becomes "Web".
        return mTitle != null ? mTitle : "Web";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Relies on the fragment being built through a newInstance factory, since both of them set
        // an arguments Bundle.
        mHref = getArguments().getString("href");
        mTitle = getArguments().getString("title");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mRootLayout = inflater.inflate(R.layout.fragment_web3, container, false);

        mWebView = (WebView) mRootLayout.findViewById(R.id.web_view);
        progressBar = (ProgressBar) mRootLayout.findViewById(R.id.progressBar);

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);  //不使用缓存，直接从网络中获取数据

        // Returning true after loading the URL here keeps followed links inside this WebView.
        mWebView.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });

        mWebView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                // Shows the bar again when a new load starts below 100, and hides it once progress
                // reaches 100.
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
     * Returns true when it stepped back in the page history and false when there is none, leaving
     * the back press to the caller. Needs mWebView from onCreateView.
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
    }
}
