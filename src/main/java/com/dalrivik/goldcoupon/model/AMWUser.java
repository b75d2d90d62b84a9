/*
 * Holds the user record returned by sign-in: id, nickname, auth token, whether the account is new,
 * and avatar URL. It has no setters, so its fields are filled directly.
 */
package com.dalrivik.goldcoupon.model;

/**
 * 登录接口返回的用户。由 AMWUserParser 按字段名填充，字段名就是 JSON 的 key。
 * auth_token 用作之后请求的 HTTP Basic 密码。
 */
public class AMWUser {
	private String id;
	private String nickname;
	private String auth_token;
	private boolean new_user;
	private String avatar_url;

	public String getId() {
		return id;
	}

	public String getNickname() {
		return nickname;
	}

	public String getAuth_token() {
		return auth_token;
	}

	public boolean isNew_user() {
		return new_user;
	}

	public String getAvatar_url() {
		return avatar_url;
	}
}
