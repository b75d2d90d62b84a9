// Stand-in for the Sina Weibo SDK 2.x SsoHandler: sign-in through the Weibo client, which here signs in the same
// local account as Weibo.authorize does.
package com.weibo.sdk.android.sso;

import android.app.Activity;
import android.content.Intent;

import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;

public class SsoHandler {

	private final Activity activity;
	private final Weibo weibo;

	public SsoHandler(Activity activity, Weibo weibo) {
		this.activity = activity;
		this.weibo = weibo;
	}

	public void authorize(WeiboAuthListener listener) {
		weibo.authorize(activity, listener);
	}

	/** The reply is delivered by authorize itself; no client activity returns a result here. */
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}
