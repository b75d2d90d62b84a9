/*
 * Typed food detail model. The shop is a ShopNew, and stories, extra images and wanting users are
 * arrays. fastjson binds most camelCase properties to snake_case keys through annotations on both
 * accessors. name, shop and wanted carry no annotation, so their keys are their bean names.
 * Boolean flags use is-prefixed getters, which would otherwise give the property names inTodo and
 * foodTodosLimit.
 */
package com.dalrivik.goldcoupon.model;

import com.alibaba.fastjson.annotation.JSONField;

public class FoodDetailNew {
	private String name;
	private ShopNew shop;
	/**
	 * These arrays stay null when the JSON has no matching key, so check for null before reading
	 * length or indexing.
	 */
	private StoryNew[] foodStories;
	private String[] moreFoodImages;
	private UserNew[] shortWantUsers;
	private String popularImageUrl;
	/**
	 * Primitive ints default to 0, so a missing key cannot be told apart from a real count of
	 * zero.
	 */
	private int wantCount;
	private int foodStoryCount;
	private boolean wanted;
	private boolean isInTodo;
	private boolean isFoodTodosLimit;

	/**
	 * This pins the key to is_food_todos_limit; from isFoodTodosLimit alone, fastjson would derive
	 * foodTodosLimit.
	 */
	@JSONField(name = "is_food_todos_limit")
	public boolean isFoodTodosLimit() {
		return isFoodTodosLimit;
	}

	@JSONField(name = "is_food_todos_limit")
	public void setFoodTodosLimit(boolean isFoodTodosLimit) {
		this.isFoodTodosLimit = isFoodTodosLimit;
	}

	/**
	 * Unannotated, so the JSON key is wanted.
	 */
	public boolean isWanted() {
		return wanted;
	}

	public void setWanted(boolean wanted) {
		this.wanted = wanted;
	}

	/**
	 * This keeps the key is_in_todo instead of the derived inTodo; the setter carries the same
	 * name so that parsing matches.
	 */
	@JSONField(name = "is_in_todo")
	public boolean isInTodo() {
		return isInTodo;
	}

	@JSONField(name = "is_in_todo")
	public void setInTodo(boolean isInTodo) {
		this.isInTodo = isInTodo;
	}

	@JSONField(name = "popular_image_url")
	public String getPopularImageUrl() {
		return popularImageUrl;
	}

	@JSONField(name = "popular_image_url")
	public void setPopularImageUrl(String popularImageUrl) {
		this.popularImageUrl = popularImageUrl;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ShopNew getShop() {
		return shop;
	}

	public void setShop(ShopNew shop) {
		this.shop = shop;
	}

	@JSONField(name = "food_stories")
	public StoryNew[] getFoodStories() {
		return foodStories;
	}

	@JSONField(name = "food_stories")
	public void setFoodStories(StoryNew[] foodStories) {
		this.foodStories = foodStories;
	}

	@JSONField(name = "want_count")
	public int getWantCount() {
		return wantCount;
	}

	@JSONField(name = "want_count")
	public void setWantCount(int wantCount) {
		this.wantCount = wantCount;
	}

	@JSONField(name = "food_story_count")
	public int getFoodStoryCount() {
		return foodStoryCount;
	}

	@JSONField(name = "food_story_count")
	public void setFoodStoryCount(int foodStoryCount) {
		this.foodStoryCount = foodStoryCount;
	}

	/**
	 * A short list of UserNew entries; the full list is not held in this model.
	 */
	@JSONField(name = "short_want_users")
	public UserNew[] getShortWantUsers() {
		return shortWantUsers;
	}

	@JSONField(name = "short_want_users")
	public void setShortWantUsers(UserNew[] shortWantUsers) {
		this.shortWantUsers = shortWantUsers;
	}

	@JSONField(name = "more_food_images")
	public String[] getMoreFoodImages() {
		return moreFoodImages;
	}

	@JSONField(name = "more_food_images")
	public void setMoreFoodImages(String[] moreFoodImages) {
		this.moreFoodImages = moreFoodImages;
	}

}
