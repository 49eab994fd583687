// Stand-in for the FinestWebView library (not served here): the screen FinestWebView.Builder.show opens, built
// in code: a title bar (colours and font from the builder, optionally the URL below the title) over a WebView.
package com.thefinestartist.finestwebview;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

public class FinestWebViewActivity extends Activity {

    static final String EXTRA_URL = "url";
    static final String EXTRA_TITLE = "title";
    static final String EXTRA_TOOLBAR_COLOR = "toolbar_color_res";
    static final String EXTRA_STATUS_BAR_COLOR = "status_bar_color_res";
    static final String EXTRA_TITLE_COLOR = "title_color_res";
    static final String EXTRA_UPDATE_TITLE = "update_title_from_html";
    static final String EXTRA_SHOW_URL = "show_url";
    static final String EXTRA_TITLE_FONT = "title_font";

    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        String url = getIntent().getStringExtra(EXTRA_URL);
        int pad = (int) (12 * getResources().getDisplayMetrics().density);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // The bar holds only the title and the URL, with no buttons; the library's own screen also
        // puts close, back, forward and menu controls in its toolbar, which this stub leaves out.
        LinearLayout bar = new LinearLayout(this);
        bar.setOrientation(LinearLayout.VERTICAL);
        bar.setPadding(pad, pad, pad, pad);
        final TextView title = new TextView(this);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        title.setText(getIntent().getStringExtra(EXTRA_TITLE));
        TextView urlView = new TextView(this);
        urlView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        urlView.setText(url);
        urlView.setVisibility(getIntent().getBooleanExtra(EXTRA_SHOW_URL, true) ? View.VISIBLE : View.GONE);
        bar.addView(title);
        bar.addView(urlView);

        int toolbarColor = getIntent().getIntExtra(EXTRA_TOOLBAR_COLOR, 0);
        if (toolbarColor != 0)
            bar.setBackgroundColor(getResources().getColor(toolbarColor));
        int titleColor = getIntent().getIntExtra(EXTRA_TITLE_COLOR, 0);
        if (titleColor != 0) {
            title.setTextColor(getResources().getColor(titleColor));
            urlView.setTextColor(getResources().getColor(titleColor));
        }
        int statusBarColor = getIntent().getIntExtra(EXTRA_STATUS_BAR_COLOR, 0);
        if (statusBarColor != 0 && Build.VERSION.SDK_INT >= 21)
            getWindow().setStatusBarColor(getResources().getColor(statusBarColor));
        String font = getIntent().getStringExtra(EXTRA_TITLE_FONT);
        if (font != null)
            title.setTypeface(loadFont(font));

        mWebView = new WebView(this);
        mWebView.setWebViewClient(new WebViewClient());
        if (getIntent().getBooleanExtra(EXTRA_UPDATE_TITLE, true)) {
            mWebView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onReceivedTitle(WebView view, String pageTitle) {
                    title.setText(pageTitle);
                }
            });
        }
        root.addView(bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        root.addView(mWebView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);
        if (url != null)
            mWebView.loadUrl(url);
    }

    // The app keeps its fonts under assets/fonts/; a name that is found nowhere leaves the default font.
    private Typeface loadFont(String font) {
        for (String path : new String[]{"fonts/" + font, font}) {
            try {
                return Typeface.createFromAsset(getAssets(), path);
            } catch (RuntimeException e) {
                // try the next place
            }
        }
        return Typeface.DEFAULT;
    }

    @Override
    public void onBackPressed() {
        if (mWebView.canGoBack())
            mWebView.goBack();
        else
            super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        mWebView.destroy();
        super.onDestroy();
    }
}
