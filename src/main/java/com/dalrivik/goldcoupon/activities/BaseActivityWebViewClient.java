/*
 * Adds no behaviour to ActivityWebViewClient. The constructor only forwards the pull-to-refresh
 * WebView and its hosting progress activity, which gives activity pages one shared type to
 * subclass.
 */
package com.dalrivik.goldcoupon.activities;

import com.dalrivik.goldcoupon.webkit.ActivityWebViewClient;
import com.dalrivik.goldcoupon.webkit.BaseProgressWebViewActivity;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;

/**
 * activities 包中网页的 WebViewClient，页面按需覆盖 shouldOverrideUrlLoading/onPageStarted。
 */
public class BaseActivityWebViewClient extends ActivityWebViewClient {

	public BaseActivityWebViewClient(PullToRefreshWebView pullRefreshWebView,
			BaseProgressWebViewActivity activity) {
		super(pullRefreshWebView, activity);
	}
}
