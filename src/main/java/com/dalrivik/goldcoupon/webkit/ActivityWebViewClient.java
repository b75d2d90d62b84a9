/*
 * WebViewClient for BaseProgressWebViewActivity. It first lets the activity's static intercept
 * claim a url, then hands tel:, mailto: and market: links to another app via ACTION_VIEW, and
 * otherwise lets the WebView load the url. It shows the view with id progress and calls the
 * activity's pageStarted hook when a page starts, and on finish it ends pull-to-refresh and hides
 * that view again.
 */
package com.dalrivik.goldcoupon.webkit;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalrivik.goldcoupon.R;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;

/**
 * BaseProgressWebViewActivity 的 WebViewClient：显示/隐藏加载进度，结束下拉刷新，
 * 拦截的地址和电话、邮件、应用市场链接不在网页中打开。
 */
public class ActivityWebViewClient extends WebViewClient {
	private static final String[] VIEW_SCHEMES = { "tel:", "mailto:", "market:" };

	private PullToRefreshWebView pullRefreshWebView;
	private BaseProgressWebViewActivity webViewActivity;
	private View progressView;

	public ActivityWebViewClient(PullToRefreshWebView pullRefreshWebView,
			BaseProgressWebViewActivity webViewActivity) {
		this.pullRefreshWebView = pullRefreshWebView;
		this.webViewActivity = webViewActivity;
		// Looked up once from the activity's layout; a layout without this id leaves it null,
		// hence the null checks.
		this.progressView = webViewActivity.findViewById(R.id.progress);
	}

	/**
	 * @return true 表示已处理（拦截或交给其他应用）
	 */
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (BaseProgressWebViewActivity.intercept(view, url, webViewActivity)) {
			return true;
		}
		for (String scheme : VIEW_SCHEMES) {
			// Prefix match is case-sensitive.
			if (url.startsWith(scheme)) {
				webViewActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				return true;
			}
		}
		// False lets the WebView load the url itself.
		return false;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		if (progressView != null) {
			progressView.setVisibility(View.VISIBLE);
		}
		webViewActivity.pageStarted();
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		// Ends the refresh state after every page load, whether or not a pull started it.
		pullRefreshWebView.onRefreshComplete();
		if (progressView != null) {
			progressView.setVisibility(View.GONE);
		}
	}
}
