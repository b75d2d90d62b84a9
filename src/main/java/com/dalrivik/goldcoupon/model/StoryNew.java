/*
 * Represents one food photo together with its author, the dish, the shop and a list of comments,
 * plus counters and the viewer's own want flag. Snake_case JSON keys are bound through @JSONField
 * on both the getter and the setter. The whole graph is Java-serializable, so UserNew, FoodNew,
 * ShopNew and Comment must be serializable as well.
 */
package com.dalrivik.goldcoupon.model;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

/**
 * 一张美食照片。loc 是 JSON 数组字符串 [经度, 纬度]，created_at 格式 "yyyy-MM-dd HH:mm:ss"。
 */
public class StoryNew implements Serializable {
	private static final long serialVersionUID = -634972004225848656L;

	private String id;
	private String text;
	private String imageUrl;
	/**
	 * The timestamp stays a string; anything that compares times must parse it with the format
	 * given above.
	 */
	private String createdAt;
	/**
	 * Both counters are primitive ints, so a missing key reads as 0. commentCount is separate from
	 * comments, so the two can differ.
	 */
	private int wantCount;
	private int commentCount;
	/**
	 * The getter is isWanted rather than getWanted, as the bean convention requires for a boolean;
	 * the JSON key is therefore wanted.
	 */
	private boolean wanted;
	private Comment[] comments;
	/**
	 * This loc is text, while ShopNew.loc is a double array, so the two must be converted
	 * differently.
	 */
	private String loc;
	private UserNew user;
	private FoodNew food;
	private ShopNew shop;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	@JSONField(name = "image_url")
	public String getImageUrl() {
		return imageUrl;
	}

	@JSONField(name = "image_url")
	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	@JSONField(name = "created_at")
	public String getCreatedAt() {
		return createdAt;
	}

	@JSONField(name = "created_at")
	public void setCreatedAt(String createdAt) {
		this.createdAt = createdAt;
	}

	@JSONField(name = "want_count")
	public int getWantCount() {
		return wantCount;
	}

	@JSONField(name = "want_count")
	public void setWantCount(int wantCount) {
		this.wantCount = wantCount;
	}

	@JSONField(name = "comment_count")
	public int getCommentCount() {
		return commentCount;
	}

	@JSONField(name = "comment_count")
	public void setCommentCount(int commentCount) {
		this.commentCount = commentCount;
	}

	public boolean isWanted() {
		return wanted;
	}

	public void setWanted(boolean wanted) {
		this.wanted = wanted;
	}

	public Comment[] getComments() {
		return comments;
	}

	public void setComments(Comment[] comments) {
		this.comments = comments;
	}

	public String getLoc() {
		return loc;
	}

	public void setLoc(String loc) {
		this.loc = loc;
	}

	public UserNew getUser() {
		return user;
	}

	public void setUser(UserNew user) {
		this.user = user;
	}

	public FoodNew getFood() {
		return food;
	}

	public void setFood(FoodNew food) {
		this.food = food;
	}

	public ShopNew getShop() {
		return shop;
	}

	public void setShop(ShopNew shop) {
		this.shop = shop;
	}
}
