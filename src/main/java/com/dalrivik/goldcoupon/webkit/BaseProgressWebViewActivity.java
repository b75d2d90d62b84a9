/*
 * Base activity that hosts a pull-to-refresh WebView, exposes itself to page scripts, and loads
 * startUrl once the subclass hooks have run. Subclasses customise it through setContentView,
 * initStartUrl, createWebViewClient, onCreated and pageStarted. Share details pushed from a page
 * script are stored in the w* fields and signalled through pageStarted.
 */
package com.dalrivik.goldcoupon.webkit;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.TextView;

import com.dalrivik.goldcoupon.R;
import com.dalrivik.goldcoupon.activities.base.BaseWebViewActivity;
import com.dalrivik.goldcoupon.activities.webview.BaseWebViewClient;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;

/**
 * 可下拉刷新、带加载进度的网页。
 * 顺序：setContentView() → initStartUrl() → createWebViewClient() → onCreated() → 加载 startUrl。
 */
public class BaseProgressWebViewActivity extends BaseWebViewActivity {

	protected PullToRefreshWebView pullRefreshWebView;
	protected String startUrl;

	// 页面通过 setShareData 提供的微信分享信息
	protected String wUrl;
	protected String wTittleString;
	protected String wDescString;
	protected String wImageString;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A layout set by an override must still contain R.id.webview for the lookup below.
		setContentView();
		initStartUrl();

		pullRefreshWebView = (PullToRefreshWebView) findViewById(R.id.webview);
		webView = pullRefreshWebView.getRefreshableView();
		// Runs after webView is assigned so the inherited setup has a view to configure.
		initWebView();
		// Page scripts reach setShareData through this global name.
		webView.addJavascriptInterface(this, "BaseProgressWebViewActivity");
		webView.setWebViewClient(createWebViewClient(pullRefreshWebView));

		onCreated();
		webView.loadUrl(startUrl);
	}

	/**
	 * 默认布局，标题取 intent 的 "title"
	 */
	protected void setContentView() {
		setContentView(R.layout.webview_detail);
		String title = getIntent().getStringExtra("title");
		TextView titleTextView = (TextView) findViewById(R.id.title);
		// A missing "title" extra or missing title view keeps the layout's own text.
		if (title != null && titleTextView != null) {
			titleTextView.setText(title);
		}
	}

	/**
	 * 默认打开 intent 的 "url"
	 */
	protected void initStartUrl() {
		startUrl = getIntent().getStringExtra("url");
	}

	protected ActivityWebViewClient createWebViewClient(PullToRefreshWebView pullRefreshWebView) {
		return new ActivityWebViewClient(pullRefreshWebView, this);
	}

	protected void onCreated() {
	}

	/**
	 * 页面开始加载时，以及页面提供分享信息后调用
	 */
	protected void pageStarted() {
	}

	/**
	 * 页面脚本调用：BaseProgressWebViewActivity.setShareData(url, title, desc, image)
	 */
	@JavascriptInterface
	public void setShareData(final String url, final String title, final String desc,
			final String image) {
		// Script-interface calls arrive on a WebView background thread, so the fields and the hook
		// are updated on the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				wUrl = url;
				wTittleString = title;
				wDescString = desc;
				wImageString = image;
				// pageStarted therefore runs both from ActivityWebViewClient.onPageStarted and
				// here, so overrides must tolerate repeated calls and share fields that are still
				// null.
				pageStarted();
			}
		});
	}

	/**
	 * 由 App 自己处理的地址：拦截哪些、怎么处理，都和 BaseWebViewClient 一样（网页登录页 → 登录界面）。
	 * @return true 表示已处理，调用方不再加载
	 */
	public static boolean intercept(WebView view, String url, Activity activity) {
		// A new BaseWebViewClient is built for each call, with null as its second argument. When
		// it claims the url, stopLoading halts the WebView's current load.
		boolean intercepted = new BaseWebViewClient(activity, null).shouldOverrideUrlLoading(view, url);
		if (intercepted) {
			view.stopLoading();
		}
		return intercepted;
	}
}
