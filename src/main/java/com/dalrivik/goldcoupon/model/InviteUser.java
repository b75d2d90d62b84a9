/*
 * Serializable invited-user record with id, screen name and avatar. It has getters only, and its
 * fields are named after the keys.
 */
package com.dalrivik.goldcoupon.model;

import java.io.Serializable;

public class InviteUser implements Serializable {
	private static final long serialVersionUID = -7060464034501933948L;

	private String id;
	private String screen_name;
	private String avatar;

	public String getId() {
		return id;
	}

	public String getScreen_name() {
		return screen_name;
	}

	public String getAvatar() {
		return avatar;
	}

}
