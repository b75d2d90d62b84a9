/*
 * Shows in a web view the "url" passed in the intent bundle, with an optional "title" in the
 * action bar. The chrome client, the view client and doRefresh all share one progress dialog,
 * which is closed on destroy. On Android 4.2 and later the activity is exposed to page JavaScript
 * as "ShowWebView". A result with request code 6 and a "url" extra loads that URL. After each page
 * load the inner client tells toggleAction whether history has moved past its first entry.
 */
package com.dalrivik.goldcoupon.activities.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrivik.goldcoupon.R;
import com.dalrivik.goldcoupon.activities.base.BaseWebViewActivity;
import com.dalrivik.goldcoupon.utils.AzkHelper;
import com.dalrivik.goldcoupon.utils.DialogUtils;
import com.dalrivik.goldcoupon.utils.UIUtil;

public class ShowWebView extends BaseWebViewActivity {

	private TextView titleTextView;
	/**
	 * Shared by both clients and by doRefresh, and closed in onDestroy.
	 */
	private Dialog oDialog;

	private String inTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview);

		Bundle bundle = getIntent().getExtras();
		if (bundle == null) {
			Toast.makeText(ShowWebView.this, "没有设置出传递bundle", Toast.LENGTH_LONG).show();
			finish();
		} else {
			String url = bundle.getString("url");
			if (TextUtils.isEmpty(url)) {
				Toast.makeText(ShowWebView.this, "url为空", Toast.LENGTH_LONG).show();
				finish();
			}

			// The dialog must exist before handleWebView, because both clients receive it.
			oDialog = DialogUtils.initDialog(this);

			handleTitle(bundle);

			handleWebView(url);

			// Must come after handleWebView, which assigns webView.
			UIUtil.backToTopWebView(this, webView);
		}
	}

	private void handleTitle(Bundle bundle) {
		inTitle = bundle.getString("title");
		titleTextView = (TextView) findViewById(R.id.actionbar_title);
		// With no title extra, the layout's text stays.
		if (inTitle != null) {
			titleTextView.setText(inTitle);
		}
	}

	@SuppressLint("JavascriptInterface")
	private void handleWebView(String url) {
		webView = (WebView) findViewById(R.id.webview);
		// Called after webView is assigned, so that the base setup acts on this view.
		initWebView();
		webView.setWebChromeClient(new BaseWebChromeClient(this, oDialog));
		webView.setWebViewClient(new AzkWebViewClient(this, oDialog));
		// Below Android 4.2 a page could reach every public method of this activity, and through it
		// Java reflection; from 4.2 on it reaches only @JavascriptInterface methods.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			webView.addJavascriptInterface(this, "ShowWebView");
		}
		webView.loadUrl(url);
	}

	/**
	 * An overload that takes a View, so a layout click can start a refresh.
	 */
	public void doRefresh(View v) {
		doRefresh();
	}

	public void doRefresh() {
		if (webView != null) {
			// Hidden again by AzkWebViewClient when the reloaded page finishes.
			oDialog.show();
			webView.reload();
		}
	}

	public void toggleAction(boolean showRefresh) {
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		DialogUtils.closeDialog(oDialog);
	}

	@Override
	public void goBack(View v) {
		onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.refresh, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		switch (itemId) {
			case R.id.refresh:
				doRefresh();
				break;
			default:
				break;
		}

		// The super result is returned even after a refresh is handled.
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		AzkHelper.showLog("注册 登录 onActivityResult: " + requestCode);
		// Only request code 6 with returned data is acted on.
		if (requestCode == 6 && data != null) {
			String url = data.getStringExtra("url");
			AzkHelper.showLog("url:" + url);
			webView.loadUrl(url);
		}
	}

	/**
	 * Hides the shared dialog after the base client's finish handling.
	 */
	private class AzkWebViewClient extends BaseWebViewClient {

		public AzkWebViewClient(Activity activity, Dialog dialog) {
			super(activity, dialog);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			if (oDialog != null) {
				oDialog.hide();
			}

			if (webView != null) {
				// A copy of the history in which index 0 is the first page loaded.
				WebBackForwardList webBackForwardList = webView.copyBackForwardList();
				AzkHelper.showLog(
						"webBackForwardList.getCurrentIndex(): " + webBackForwardList.getCurrentIndex());
				if (webBackForwardList != null) {
					// Passes true once the user has navigated beyond the first history entry.
					ShowWebView.this.toggleAction(webBackForwardList.getCurrentIndex() != 0);
				}
			}
		}
	}
}
