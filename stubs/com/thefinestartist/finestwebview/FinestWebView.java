// Stand-in for the FinestWebView library (not served here): a small working version. The Builder keeps the
// settings the app gives and show(url) opens the page in FinestWebViewActivity, a plain WebView screen.
package com.thefinestartist.finestwebview;

import android.app.Activity;
import android.content.Intent;

public class FinestWebView {

    public static class Builder {

        private final Activity mActivity;
        private final Intent mIntent;

        public Builder(Activity activity) {
            mActivity = activity;
            mIntent = new Intent(activity, FinestWebViewActivity.class);
        }

        public Builder titleDefault(String title) {
            mIntent.putExtra(FinestWebViewActivity.EXTRA_TITLE, title);
            return this;
        }

        public Builder toolbarColorRes(int colorRes) {
            mIntent.putExtra(FinestWebViewActivity.EXTRA_TOOLBAR_COLOR, colorRes);
            return this;
        }

        public Builder statusBarColorRes(int colorRes) {
            mIntent.putExtra(FinestWebViewActivity.EXTRA_STATUS_BAR_COLOR, colorRes);
            return this;
        }

        public Builder titleColorRes(int colorRes) {
            mIntent.putExtra(FinestWebViewActivity.EXTRA_TITLE_COLOR, colorRes);
            return this;
        }

        // The screen has no icons (no back/forward/menu buttons), so the icon colours have nothing to tint.
        public Builder iconDefaultColorRes(int colorRes) {
            return this;
        }

        public Builder iconDisabledColorRes(int colorRes) {
            return this;
        }

        public Builder disableIconMenu(boolean disable) {
            return this;
        }

        public Builder updateTitleFromHtml(boolean update) {
            mIntent.putExtra(FinestWebViewActivity.EXTRA_UPDATE_TITLE, update);
            return this;
        }

        public Builder showUrl(boolean show) {
            mIntent.putExtra(FinestWebViewActivity.EXTRA_SHOW_URL, show);
            return this;
        }

        public Builder titleFont(String font) {
            mIntent.putExtra(FinestWebViewActivity.EXTRA_TITLE_FONT, font);
            return this;
        }

        public void show(String url) {
            mActivity.startActivity(new Intent(mIntent).putExtra(FinestWebViewActivity.EXTRA_URL, url));
        }
    }
}
