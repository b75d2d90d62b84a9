/*
 * Serializable photo reference with an id and an image URL. The image_url annotation on both
 * accessors keeps the JSON key the same when parsing and when serialising.
 */
package com.dalrivik.goldcoupon.model;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

/**
 * 菜的代表照片。
 */
public class FoodStoryPhoto implements Serializable {
	private static final long serialVersionUID = 1707882740434932669L;

	private String id;
	private String imageUrl;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@JSONField(name = "image_url")
	public String getImageUrl() {
		return imageUrl;
	}

	@JSONField(name = "image_url")
	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
}
