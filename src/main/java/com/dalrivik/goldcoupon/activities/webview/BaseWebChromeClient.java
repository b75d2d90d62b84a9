/*
 * Hides the loading dialog once the WebView reports a progress of 100. It does nothing while
 * loading is partial, when no dialog was passed in, when the dialog is already hidden, or when the
 * activity is finishing.
 */
package com.dalrivik.goldcoupon.activities.webview;

import android.app.Activity;
import android.app.Dialog;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * 页面加载完成（进度 100）时隐藏加载对话框。
 */
public class BaseWebChromeClient extends WebChromeClient {
	private Activity activity;
	private Dialog progressDialog;

	public BaseWebChromeClient(Activity activity, Dialog progressDialog) {
		this.activity = activity;
		this.progressDialog = progressDialog;
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		super.onProgressChanged(view, newProgress);
		if (newProgress == 100 && progressDialog != null && progressDialog.isShowing()
				&& !activity.isFinishing()) {
			progressDialog.hide();
		}
	}
}
