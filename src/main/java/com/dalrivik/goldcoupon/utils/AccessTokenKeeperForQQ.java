/*
 * Stores a QQ login token by delegating to AccessTokenKeeper's shared logic, using its own
 * preference file name. This keeps a QQ login and a Weibo login apart, so clearing one leaves the
 * other saved.
 */
package com.dalrivik.goldcoupon.utils;

import android.content.Context;

import com.weibo.sdk.android.Oauth2AccessToken;

/**
 * 保存QQ登录的 token 和过期时间
 */
public class AccessTokenKeeperForQQ {

	/**
	 * This name must differ from the Weibo one, or the two logins would overwrite each other.
	 */
	private static final String PREFERENCES_NAME = "qq_access_token";

	public static void keepAccessToken(Context context, Oauth2AccessToken token) {
		AccessTokenKeeper.keepAccessToken(context, PREFERENCES_NAME, token);
	}

	public static void clear(Context context) {
		AccessTokenKeeper.clear(context, PREFERENCES_NAME);
	}

	public static Oauth2AccessToken readAccessToken(Context context) {
		return AccessTokenKeeper.readAccessToken(context, PREFERENCES_NAME);
	}
}
