/*
 * One shop in a diary day. The food_stories annotation on both accessors maps the snake_case JSON
 * key to foodStories in both directions.
 */
package com.dalrivik.goldcoupon.model;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.ArrayList;

/**
 * 日记里的一家店和在这家店发的照片。
 */
public class DiaryShop {
	private String id;
	private String name;
	private ArrayList<StoryNew> foodStories;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@JSONField(name = "food_stories")
	public ArrayList<StoryNew> getFoodStories() {
		return foodStories;
	}

	@JSONField(name = "food_stories")
	public void setFoodStories(ArrayList<StoryNew> foodStories) {
		this.foodStories = foodStories;
	}
}
