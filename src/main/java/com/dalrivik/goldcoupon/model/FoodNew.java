/*
 * Serializable food model for lists, mapped by fastjson. Annotations on both accessors bind
 * snake_case keys. The nested shop and food story are typed objects, and the location is a numeric
 * array. The number types are mixed: wantCount, commentCount and tagCount are ints, while
 * likeCount and foodStoryCount are strings. Keep each type matched to the JSON it parses.
 */
package com.dalrivik.goldcoupon.model;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

public class FoodNew implements Serializable {
	/**
	 * An explicit serial version, so serialized instances do not depend on a computed id.
	 */
	private static final long serialVersionUID = -7132776220596058968L;
	private String id;
	private String name;
	private String imageUrl;
	private String largeImageUrl;
	private int wantCount;
	private String likeCount;
	private ShopNew shop;
	private String shopName;
	private String distance;
	private StoryNew foodStory;
	private int commentCount;
	private String foodStoryCount;
	/**
	 * C-style brackets on the name; this declares the same type as double[] loc.
	 */
	private double loc[];
	private String price;
	/**
	 * A string array under the plain key regions; it stays null when the key is absent.
	 */
	private String[] regions;
	private boolean isInTodo;
	/**
	 * Both booleans default to false when their keys are missing.
	 */
	private boolean isFoodTodosLimit;
	private boolean wanted;
	/**
	 * Defaults to 0 when tag_count is absent.
	 */
	private int tagCount;

	@JSONField(name = "tag_count")
	public int getTagCount() {
		return tagCount;
	}

	@JSONField(name = "tag_count")
	public void setTagCount(int tagCount) {
		this.tagCount = tagCount;
	}

	/**
	 * regions, price, id, name, shop, distance, loc and wanted carry no annotation, so each key is
	 * its bean name.
	 */
	public String[] getRegions() {
		return regions;
	}

	public void setRegions(String[] regions) {
		this.regions = regions;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	/**
	 * Without this key, fastjson would derive foodTodosLimit from the getter name.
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
	 * This binds is_in_todo, not the derived inTodo, in both directions.
	 */
	@JSONField(name = "is_in_todo")
	public boolean isInTodo() {
		return isInTodo;
	}

	@JSONField(name = "is_in_todo")
	public void setInTodo(boolean isInTodo) {
		this.isInTodo = isInTodo;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public boolean isWanted() {
		return wanted;
	}

	public void setWanted(boolean wanted) {
		this.wanted = wanted;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@JSONField(name = "shop_name")
	public String getShopName() {
		return shopName;
	}

	/**
	 * The parameter is named shop_name, but the key comes from the annotation, not from the
	 * parameter.
	 */
	@JSONField(name = "shop_name")
	public void setShopName(String shop_name) {
		this.shopName = shop_name;
	}

	/**
	 * A nested ShopNew under the key shop, separate from the flat shopName string.
	 */
	public ShopNew getShop() {
		return shop;
	}

	public void setShop(ShopNew shop) {
		this.shop = shop;
	}

	public String getDistance() {
		return distance;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}

	@JSONField(name = "want_count")
	public int getWantCount() {
		return wantCount;
	}

	@JSONField(name = "want_count")
	public void setWantCount(int wantCount) {
		this.wantCount = wantCount;
	}

	/**
	 * A string here, while wantCount and commentCount are ints.
	 */
	@JSONField(name = "like_count")
	public String getLikeCount() {
		return likeCount;
	}

	@JSONField(name = "like_count")
	public void setLikeCount(String likeCount) {
		this.likeCount = likeCount;
	}

	@JSONField(name = "comment_count")
	public int getCommentCount() {
		return commentCount;
	}

	@JSONField(name = "comment_count")
	public void setCommentCount(int commentCount) {
		this.commentCount = commentCount;
	}

	@JSONField(name = "large_image_url")
	public String getLargeImageUrl() {
		return largeImageUrl;
	}

	@JSONField(name = "large_image_url")
	public void setLargeImageUrl(String largeImageUrl) {
		this.largeImageUrl = largeImageUrl;
	}

	/**
	 * A string here, while FoodDetailNew reads the same key as an int.
	 */
	@JSONField(name = "food_story_count")
	public String getFoodStoryCount() {
		return foodStoryCount;
	}

	@JSONField(name = "food_story_count")
	public void setFoodStoryCount(String foodStoryCount) {
		this.foodStoryCount = foodStoryCount;
	}

	/**
	 * Returns the stored array reference itself, so writes by the caller change this object's loc.
	 */
	public double[] getLoc() {
		return loc;
	}

	public void setLoc(double[] loc) {
		this.loc = loc;
	}

	@JSONField(name = "image_url")
	public String getImageUrl() {
		return imageUrl;
	}

	@JSONField(name = "image_url")
	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	/**
	 * A single StoryNew, while FoodDetailNew's food_stories holds an array.
	 */
	@JSONField(name = "food_story")
	public StoryNew getFoodStory() {
		return foodStory;
	}

	@JSONField(name = "food_story")
	public void setFoodStory(StoryNew foodStory) {
		this.foodStory = foodStory;
	}

}
