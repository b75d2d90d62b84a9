/*
 * Serializable user profile: avatar URLs in three sizes, social counts as ints, and flags for
 * follow and push state. Each count except food_story_count has two getters, a snake_case one and
 * a camelCase one, over the same field. Only the unread message count, nickname and followed flag
 * can be set. The ints default to 0 and the booleans to false when a key is absent.
 */
package com.dalrivik.goldcoupon.model;

import java.io.Serializable;

public class User implements Serializable {
	private static final long serialVersionUID = -1985114748640896666L;

	private String id;
	/**
	 * Held alongside id, as a separate string.
	 */
	private String user_id;
	private String nickname;
	private String large_avatar_url;
	private String medium_avatar_url;
	private String small_avatar_url;
	private int food_story_count;
	private int want_count;
	private int like_count;
	private int following_count;
	private int follower_count;
	private String avatar_url;
	private String desc;
	private String weibo_url;
	private int unread_message_count;
	/**
	 * Mutable through setFollowed.
	 */
	private boolean followed;
	private boolean push_enabled;
	private int new_friend_count;

	public int getNew_friend_count() {
		return new_friend_count;
	}

	public String getWeibo_url() {
		return weibo_url;
	}

	public boolean isPush_enabled() {
		return push_enabled;
	}

	/**
	 * One of only three setters, with setNickname and setFollowed.
	 */
	public void setUnread_message_count(int unread_message_count) {
		this.unread_message_count = unread_message_count;
	}

	public int getUnread_message_count() {
		return unread_message_count;
	}

	public String getDesc() {
		return desc;
	}

	public String getSmall_avatar_url() {
		return small_avatar_url;
	}

	public String getMedium_avatar_url() {
		return medium_avatar_url;
	}

	public String getLarge_avatar_url() {
		return large_avatar_url;
	}

	/**
	 * getLike_count and getLikeCount return the same field; the want, following and follower
	 * counts have the same pairing.
	 */
	public int getLike_count() {
		return like_count;
	}

	public int getWant_count() {
		return want_count;
	}

	public int getFollowing_count() {
		return following_count;
	}

	public int getFollower_count() {
		return follower_count;
	}

	public String getId() {
		return id;
	}

	public int getFood_story_count() {
		return food_story_count;
	}

	/**
	 * The same value as getLike_count.
	 */
	public int getLikeCount() {
		return like_count;
	}

	public int getWantCount() {
		return want_count;
	}

	public int getFollowingCount() {
		return following_count;
	}

	public int getFollowerCount() {
		return follower_count;
	}

	public String getUser_id() {
		return user_id;
	}

	public String getAvatar_url() {
		return avatar_url;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public boolean isFollowed() {
		return followed;
	}

	public void setFollowed(boolean followed) {
		this.followed = followed;
	}

}
