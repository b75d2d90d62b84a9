/*
 * A ShopNew subtype that adds a list of StoryNew entries for map display.
 */
package com.dalrivik.goldcoupon.model;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.ArrayList;

public class MeMap extends ShopNew {
	private static final long serialVersionUID = 5616010087190845185L;

	private ArrayList<StoryNew> foodStories;

	/**
	 * The accessors are named stories, but this annotation keeps the JSON key food_stories in both
	 * directions.
	 */
	@JSONField(name = "food_stories")
	public ArrayList<StoryNew> getStories() {
		return foodStories;
	}

	@JSONField(name = "food_stories")
	public void setStories(ArrayList<StoryNew> stories) {
		this.foodStories = stories;
	}
}
