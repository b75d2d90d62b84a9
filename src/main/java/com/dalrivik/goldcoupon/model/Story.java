/*
 * Story model whose fields use snake_case key names. food, user, shop, comments and wanted_users
 * are kept as raw strings, while the counts are ints. Only wanted and want_count have setters.
 */
package com.dalrivik.goldcoupon.model;

public class Story {
	private String id;
	private String text;
	/**
	 * These related objects are unparsed strings; callers must decode them before reading any
	 * fields.
	 */
	private String food;
	private String user;
	private String shop;
	private String image_url;
	/**
	 * The ints default to 0 when the keys are missing.
	 */
	private int want_count;
	private int like_count;
	private int comment_count;
	private String distance;
	private String comments;
	private String created_at;
	/**
	 * A single string, unlike the double array in FoodNew and Region.
	 */
	private String loc;
	private boolean wanted;
	private String wanted_users;

	public String getWanted_users() {
		return wanted_users;
	}

	public String getLoc() {
		return loc;
	}

	public boolean isWanted() {
		return wanted;
	}

	public void setWanted(boolean wanted) {
		this.wanted = wanted;
	}

	public String getId() {
		return id;
	}

	public String getText() {
		return text;
	}

	public String getFood() {
		return food;
	}

	public String getUser() {
		return user;
	}

	public String getShop() {
		return shop;
	}

	public String getImage_url() {
		return image_url;
	}

	/**
	 * A camelCase getter over want_count, paired with setWantCount.
	 */
	public int getWantCount() {
		return want_count;
	}

	public void setWantCount(int want_count) {
		this.want_count = want_count;
	}

	public int getLikeCount() {
		return like_count;
	}

	public int getCommentCount() {
		return comment_count;
	}

	public String getDistance() {
		return distance;
	}

	public String getComments() {
		return comments;
	}

	public String getCreated_at() {
		return created_at;
	}

}
