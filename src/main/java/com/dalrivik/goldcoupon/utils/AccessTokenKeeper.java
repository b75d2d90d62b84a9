/*
 * Persists a Weibo OAuth token string and its expiry time in private SharedPreferences. The
 * package-private overloads take the preference file name, which lets AccessTokenKeeperForQQ reuse
 * the same read, write and clear logic under a different file. The public methods fix the name to
 * the Weibo file.
 */
package com.dalrivik.goldcoupon.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.weibo.sdk.android.Oauth2AccessToken;

/**
 * 保存新浪微博登录的 token 和过期时间（QQ 的见 AccessTokenKeeperForQQ，存在另一个文件里）
 */
public class AccessTokenKeeper {

	private static final String PREFERENCES_NAME = "weibo_access_token";
	private static final String KEY_TOKEN = "token";
	private static final String KEY_EXPIRES_TIME = "expiresTime";

	public static void keepAccessToken(Context context, Oauth2AccessToken token) {
		keepAccessToken(context, PREFERENCES_NAME, token);
	}

	public static void clear(Context context) {
		clear(context, PREFERENCES_NAME);
	}

	/**
	 * 没有保存过时 token 为空
	 */
	public static Oauth2AccessToken readAccessToken(Context context) {
		return readAccessToken(context, PREFERENCES_NAME);
	}

	/**
	 * Only the token string and the expiry time are stored; no other Oauth2AccessToken data
	 * survives a save and read.
	 */
	static void keepAccessToken(Context context, String name, Oauth2AccessToken token) {
		SharedPreferences pref = context.getSharedPreferences(name, Context.MODE_PRIVATE);
		// commit writes synchronously, so the values are on disk before this method returns, at
		// the cost of blocking the calling thread.
		pref.edit().putString(KEY_TOKEN, token.getToken())
				.putLong(KEY_EXPIRES_TIME, token.getExpiresTime()).commit();
	}

	static void clear(Context context, String name) {
		// Clearing wipes the whole named file, which holds only these two keys.
		context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().commit();
	}

	/**
	 * This never returns null: with nothing saved, the result has an empty token string and an
	 * expiry of 0, so callers must check the token's content rather than compare the result with
	 * null.
	 */
	static Oauth2AccessToken readAccessToken(Context context, String name) {
		SharedPreferences pref = context.getSharedPreferences(name, Context.MODE_PRIVATE);
		Oauth2AccessToken token = new Oauth2AccessToken(pref.getString(KEY_TOKEN, ""), "");
		// The stored expiry is applied after construction, replacing whatever the constructor set
		// from its second argument.
		token.setExpiresTime(pref.getLong(KEY_EXPIRES_TIME, 0));
		return token;
	}
}
