// Stand-in for the QQ connect SDK's Tencent: signs in a local account. login hands the listener, on the main
// looper, the token of the account given by the system properties "qq.openid" (default 20001), "qq.token"
// (default qq-token-<openid>, the token this service issues for that account) and "expires_in" (seconds,
// default 86400).
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {

	private final String appId;
	private String openId;
	private String accessToken;
	private String expiresIn;

	private Tencent(String appId) {
		this.appId = appId;
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(appId);
	}

	/** The reply is delivered by login itself; no QQ activity returns a result here. */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void setOpenId(String openId) {
		this.openId = openId;
	}

	public void setAccessToken(String accessToken, String expiresIn) {
		this.accessToken = accessToken;
		this.expiresIn = expiresIn;
	}

	/**
	 * activity and scope are ignored and no consent screen appears, so only onComplete is ever
	 * called; the SDK shows QQ's or a web authorization page for the scope and may report onCancel
	 * or onError.
	 */
	public void login(Activity activity, String scope, final IUiListener listener) {
		final JSONObject response = new JSONObject();
		try {
			String openid = System.getProperty("qq.openid", "20001");
			response.put("openid", openid);
			response.put("access_token", System.getProperty("qq.token", "qq-token-" + openid));
			response.put("expires_in", System.getProperty("expires_in", "86400"));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				listener.onComplete(response);
			}
		});
	}
}
