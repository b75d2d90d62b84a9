/*
 * A WebViewClient that keeps the web view away from URLs beginning with the login prefix and opens
 * the app's login activity instead. It checks for that prefix when a link is followed, when a page
 * starts and when a page finishes. It also shows the progress dialog while other pages load and
 * turns three network errors into toasts.
 */
package com.dalrivik.goldcoupon.activities.webview;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Message;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalrivik.goldcoupon.R;
import com.dalrivik.goldcoupon.config.Api;
import com.dalrivik.goldcoupon.utils.AzkHelper;

import java.util.HashMap;

public class BaseWebViewClient extends WebViewClient {

	private final String TAG = "webview";
	private Activity activity;
	private Dialog progressDialog;
	/**
	 * Maps each URL to the time in milliseconds at which it was last intercepted in onPageStarted.
	 * Entries are never removed.
	 */
	private HashMap<String, Long> checkInterceptedHashMap = new HashMap<String, Long>();
	/**
	 * Entries are matched as prefixes with startsWith.
	 */
	private String[] interceptArray = {
			Api.BASE_URL + "/login"
	};

	public BaseWebViewClient(Activity activity, Dialog progressDialog) {
		this.activity = activity;
		this.progressDialog = progressDialog;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Returning true stops the WebView from loading the URL itself.
		if (isIntercepted(url)) {
			interceptHandler(view, url);
			return true;
		}
		return super.shouldOverrideUrlLoading(view, url);
	}

	private boolean isIntercepted(String url) {
		for (String interceptString : interceptArray) {
			// For example, BASE_URL + "/login?from=x" matches.
			if (url.startsWith(interceptString)) {
				AzkHelper.showLog(TAG, "拦截： " + url);
				return true;
			}
		}
		return false;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		long now;
		AzkHelper.showLog(TAG, "onPageStarted:" + url);
		
		// 同一个被拦截的地址在1秒内重复加载时直接取消
		if (checkInterceptedHashMap.containsKey(url)) {
			// Elapsed time since the last interception. For example, stored 10000 and now 10400
			// gives 400, which is under 1000, so loading stops.
			now = System.currentTimeMillis() - checkInterceptedHashMap.get(url);
			if (now < 1000) {
				AzkHelper.showLog(TAG, "onPageStarted: 限定时间内重复加载，取消加载， " + now);
				view.stopLoading();
				return;
			}
		}
		
		boolean intercept = isIntercepted(url);
		if (intercept) {
			view.stopLoading();
			interceptHandler(view, url);
			now = System.currentTimeMillis();
			// This records the time that the one-second guard above compares against.
			checkInterceptedHashMap.put(url, now);
			if (progressDialog != null) {
				progressDialog.hide();
			}
		} else {
			if (progressDialog != null) {
				progressDialog.show();
			}
			super.onPageStarted(view, url, favicon);
		}
	}

	private void interceptHandler(WebView view, String url) {
		// Every intercept entry contains this text, so each intercepted URL opens the login
		// activity.
		if (url.contains(Api.BASE_URL + "/login")) {
			Intent loginIntent = new Intent(activity.getString(R.string.action_login));
			activity.startActivity(loginIntent);
		}
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description,
			String failingUrl) {
		AzkHelper.showErrorLog(TAG, "onReceivedError: " + failingUrl);
		// These three codes get a toast in place of the default handling; all other codes go to
		// super.
		if ((WebViewClient.ERROR_HOST_LOOKUP == errorCode)
				|| (WebViewClient.ERROR_TIMEOUT == errorCode)
				|| (WebViewClient.ERROR_CONNECT == errorCode)) {
			if (WebViewClient.ERROR_TIMEOUT == errorCode) {
				AzkHelper.showToast(activity, "网络连接超时");
			}
			if (WebViewClient.ERROR_HOST_LOOKUP == errorCode) {
				AzkHelper.showToast(activity, "域名解析出错了");
			}
			if (WebViewClient.ERROR_CONNECT == errorCode) {
				AzkHelper.showToast(activity, "连接服务器失败了");
			}
		} else {
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
	}

	@Override
	public void onFormResubmission(WebView view, Message dontResend,
			Message resend) {
		// Resends the form data every time, without asking the user.
		resend.sendToTarget();
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		AzkHelper.showLog(TAG, "onPageFinished: " + url);
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.hide();
		}
		super.onPageFinished(view, url);
		// If an intercepted page still finished loading, it is left by going back, or by closing
		// the activity when there is no history.
		if (isIntercepted(url)) {
			AzkHelper.showLog(TAG, "onPageFinished 检测到当前url已被拦截，执行goBack");
			if (view.canGoBack()) {
				view.goBack();
			} else if (!activity.isFinishing()) {
				activity.finish();
			}
		}
	}
}
