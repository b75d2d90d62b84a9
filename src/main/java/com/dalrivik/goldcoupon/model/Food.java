/*
 * Food item model whose private fields are named exactly like snake_case keys. It is read mostly
 * through getters; only is_in_todo and large_image_url have setters. Counts, shop and loc are all
 * plain strings, so callers must parse them before using them as numbers or objects.
 */
package com.dalrivik.goldcoupon.model;

public class Food {
	private String id;
	private String name;
	private String image_url;
	private String large_image_url;
	/**
	 * These counts are strings here, while FoodNew keeps wantCount as an int; parse them before
	 * doing arithmetic.
	 */
	private String want_count;
	private String like_count;
	private String shop;
	private String shop_name;
	private String distance;
	private String food_story;
	private String comment_count;
	private String food_story_count;
	/**
	 * The location is a single string here, whereas FoodNew and Region hold loc as a double array.
	 */
	private String loc;
	private boolean is_in_todo;

	/**
	 * The odd bean name isIs_in_todo comes straight from the field name is_in_todo.
	 */
	public boolean isIs_in_todo() {
		return is_in_todo;
	}

	public void setIs_in_todo(boolean is_in_todo) {
		this.is_in_todo = is_in_todo;
	}

	public String getFood_story() {
		return food_story;
	}

	public String getShop() {
		return shop;
	}

	public String getComment_count() {
		return comment_count;
	}

	public String getLarge_image_url() {
		return large_image_url;
	}

	public void setLarge_image_url(String large_image_url) {
		this.large_image_url = large_image_url;
	}

	public String getImage_url() {
		return image_url;
	}

	public String getLoc() {
		return loc;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getShop_name() {
		return shop_name;
	}

	public String getDistance() {
		return distance;
	}

	/**
	 * A camelCase getter over a snake_case field; getLikeCount and getStoryCount follow the same
	 * pattern.
	 */
	public String getWantCount() {
		return want_count;
	}

	public String getLikeCount() {
		return like_count;
	}

	public String getStoryCount() {
		return food_story_count;
	}
}
