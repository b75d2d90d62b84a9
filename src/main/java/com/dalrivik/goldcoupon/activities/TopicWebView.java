/*
 * Web screen for the activity pages at Api.ACTIVITY_NEW_URL, titled "活动". Its web view client
 * keeps navigation here only for URLs that contain the start URL. Any other URL stops loading and
 * opens a new ActivityDetailWebView, with the URL in a "url" extra. onPageStarted repeats this
 * rule, so a load that did not pass through shouldOverrideUrlLoading is still sent out.
 */
package com.dalrivik.goldcoupon.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import com.dalrivik.goldcoupon.R;
import com.dalrivik.goldcoupon.config.Api;
import com.dalrivik.goldcoupon.utils.AzkHelper;
import com.dalrivik.goldcoupon.webkit.ActivityWebViewClient;
import com.dalrivik.goldcoupon.webkit.BaseProgressWebViewActivity;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;

public class TopicWebView extends BaseProgressWebViewActivity {

    @Override
    protected void onCreated() {
        super.onCreated();
        TextView titleTextView = (TextView) findViewById(R.id.title);
        titleTextView.setText("活动");
    }

    @Override
    protected void initStartUrl() {
        startUrl = Api.ACTIVITY_NEW_URL;
    }

    @Override
    protected ActivityWebViewClient createWebViewClient(PullToRefreshWebView mPullRefreshWebView) {
        return new BaseActivityWebViewClient(mPullRefreshWebView, this) {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returns true when the base client handled the URL or it was sent out, and false
                // only for URLs containing startUrl, which the web view then loads itself. For
                // example, startUrl with a query string added stays here.
                boolean value = true;
                AzkHelper.showLog("TopicWebView::shouldOverrideUrlLoading: " + url);
                if (!super.shouldOverrideUrlLoading(view, url)) {
                    if (!url.contains(TopicWebView.this.startUrl)) {
                        AzkHelper.showLog("跳转出去: " + url);
                        view.stopLoading();
                        Intent intent = new Intent(TopicWebView.this.getActivity(), ActivityDetailWebView.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("url", url);
                        intent.putExtras(bundle);
                        TopicWebView.this.startActivity(intent);
                    } else {
                        value = false;
                    }
                }
                return value;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                AzkHelper.showLog("TopicWebView::onPageStarted: " + url);
                // ActivityDetailWebView.intercept gets the URL first. When it does not handle it,
                // the same in-scope rule applies, and only in-scope pages reach the base
                // onPageStarted.
                if (!ActivityDetailWebView.intercept(view, url, TopicWebView.this.getActivity())) {
                    if (!url.contains(TopicWebView.this.startUrl)) {
                        AzkHelper.showLog("跳转出去: " + url);
                        view.stopLoading();
                        Intent intent = new Intent(TopicWebView.this.getActivity(), ActivityDetailWebView.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("url", url);
                        intent.putExtras(bundle);
                        TopicWebView.this.startActivity(intent);
                    } else {
                        super.onPageStarted(view, url, favicon);
                    }
                }
            }
        };
    }
}
