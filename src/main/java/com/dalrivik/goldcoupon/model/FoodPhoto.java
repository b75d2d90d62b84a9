/*
 * Serializable food entry shown on a shop page. Its snake_case JSON keys map to camelCase
 * accessors through annotations placed on both the getter and the setter, so reading and writing
 * stay symmetric.
 */
package com.dalrivik.goldcoupon.model;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

/**
 * 店铺页里的一道菜：代表照片、最新一条评论、想吃数和是否在行程里。
 */
public class FoodPhoto implements Serializable {
	private static final long serialVersionUID = -4177040240304261550L;

	private String id;
	private String name;
	private String price;
	private int commentCount;
	private int wantCount;
	private String[] tags;
	/**
	 * The accessors isInTodo and setInTodo would otherwise form the bean property inTodo, so the
	 * annotation is what ties them to is_in_todo.
	 */
	private boolean isInTodo;
	private Comment comment;
	/**
	 * Nested object read from food_story. It stays null when the key is absent, so callers must
	 * check before reading the image URL.
	 */
	private FoodStoryPhoto foodStory;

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

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	@JSONField(name = "comment_count")
	public int getCommentCount() {
		return commentCount;
	}

	@JSONField(name = "comment_count")
	public void setCommentCount(int commentCount) {
		this.commentCount = commentCount;
	}

	@JSONField(name = "want_count")
	public int getWantCount() {
		return wantCount;
	}

	@JSONField(name = "want_count")
	public void setWantCount(int wantCount) {
		this.wantCount = wantCount;
	}

	public String[] getTags() {
		return tags;
	}

	public void setTags(String[] tags) {
		this.tags = tags;
	}

	@JSONField(name = "is_in_todo")
	public boolean isInTodo() {
		return isInTodo;
	}

	@JSONField(name = "is_in_todo")
	public void setInTodo(boolean isInTodo) {
		this.isInTodo = isInTodo;
	}

	public Comment getComment() {
		return comment;
	}

	public void setComment(Comment comment) {
		this.comment = comment;
	}

	@JSONField(name = "food_story")
	public FoodStoryPhoto getFoodStory() {
		return foodStory;
	}

	@JSONField(name = "food_story")
	public void setFoodStory(FoodStoryPhoto foodStory) {
		this.foodStory = foodStory;
	}
}
