/*
 * Treats the user as logged in when either stored access token reports a valid session and the
 * application object's own login flag is also set.
 */
package com.dalrivik.goldcoupon.utils;

import android.app.Activity;

import com.dalrivik.goldcoupon.AzkApp;
import com.weibo.sdk.android.Oauth2AccessToken;

public class LoginUtils {

	public static boolean isLogin(Activity context) {
		return isSinaLogin(context) || isQQLogin(context);
	}

	public static boolean isQQLogin(Activity context) {
		// Each check needs both a valid stored token and the app-wide flag; a valid token alone
		// does not count as logged in.
		Oauth2AccessToken accessToken = AccessTokenKeeperForQQ
				.readAccessToken(context);
		AzkApp app = AzkHelper.getApp(context);
		return accessToken.isSessionValid() && app.isLogin();
	}

	public static boolean isSinaLogin(Activity context) {

		Oauth2AccessToken accessToken = AccessTokenKeeper
				.readAccessToken(context);

		AzkApp app = AzkHelper.getApp(context);

		return accessToken.isSessionValid() && app.isLogin();

	}
}
