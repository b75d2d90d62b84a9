/*
 * Food detail model with getters only. Stories, extra images and want users are kept as raw
 * strings, and the shop as a ShopCommon. The counts are ints that stay 0 unless they are filled
 * in.
 */
package com.dalrivik.goldcoupon.model;

public class FoodDetail {
	private String name;
	private ShopCommon shop;
	/**
	 * This is unparsed text; FoodDetailNew holds the same data as typed arrays.
	 */
	private String food_stories;
	private String more_food_images;
	private String short_want_users;
	private String popular_image_url;
	private int want_count;
	private int food_story_count;

	public String getPopular_image_url() {
		return popular_image_url;
	}

	public String getName() {
		return name;
	}

	public ShopCommon getShop() {
		return shop;
	}

	public String getFood_stories() {
		return food_stories;
	}

	public int getWant_count() {
		return want_count;
	}

	public String getShort_want_users() {
		return short_want_users;
	}

	public String getMore_food_images() {
		return more_food_images;
	}

	public int getFood_story_count() {
		return food_story_count;
	}
}
