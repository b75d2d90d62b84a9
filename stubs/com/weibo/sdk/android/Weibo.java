// Stand-in for the Sina Weibo SDK 2.x Weibo: signs in a local account. authorize hands the listener, on the main
// looper, the token of the account given by the system properties "weibo.uid" (default 10001), "weibo.token"
// (default weibo-token-<uid>, the token this service issues for that account) and "expires_in" (seconds,
// default 86400).
package com.weibo.sdk.android;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class Weibo {

	private static Weibo instance;

	private final String appKey;
	private final String redirectUrl;

	private Weibo(String appKey, String redirectUrl) {
		this.appKey = appKey;
		this.redirectUrl = redirectUrl;
	}

	public static synchronized Weibo getInstance(String appKey, String redirectUrl) {
		if (instance == null) {
			instance = new Weibo(appKey, redirectUrl);
		}
		return instance;
	}

	/**
	 * No login dialog is shown and only onComplete is ever called; the SDK opens a Weibo web login
	 * page that may also end in onCancel or an error.
	 */
	public void authorize(Context context, final WeiboAuthListener listener) {
		final Bundle values = new Bundle();
		String uid = System.getProperty("weibo.uid", "10001");
		values.putString("access_token", System.getProperty("weibo.token", "weibo-token-" + uid));
		values.putString("expires_in", System.getProperty("expires_in", "86400"));
		values.putString("uid", uid);
		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				listener.onComplete(values);
			}
		});
	}
}
