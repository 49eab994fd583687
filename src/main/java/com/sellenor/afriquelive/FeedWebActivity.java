package com.sellenor.afriquelive;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sellenor.camnews.R;

/**
 * In-app page of an article: loads the "url" extra in a WebView, with "title" as the screen title.
 */
public class FeedWebActivity extends Activity {

    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feed_web);

        Bundle extras = getIntent().getExtras();
        String url = null;
        if (extras != null) {
            url = extras.getString("url");
            if (extras.getString("title") != null) {
                setTitle(extras.getString("title"));
            }
        }
        // The screen closes before any view is looked up, so mWebView stays null; onBackPressed
        // checks for that.
        if (url == null || url.equals("")) {
            finish();
            return;
        }

        mWebView = (WebView) findViewById(R.id.feedWebView);
        // Links of the page open in this same view.
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        // Back walks the page history first and leaves the screen only from the first page.
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
