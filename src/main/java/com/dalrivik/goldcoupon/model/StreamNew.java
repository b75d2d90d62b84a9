/*
 * Carries one feed entry: who acted, what the action was, and the photo it touched, with its own
 * created_at key mapped through @JSONField.
 */
package com.dalrivik.goldcoupon.model;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

/**
 * 动态：actor 对 object（照片）做了 verb（"want" 是想吃，其余是发布）。
 */
public class StreamNew implements Serializable {
	private static final long serialVersionUID = -2846695337977893255L;

	/**
	 * verb is compared as a raw string. Any value other than want counts as posting, so a new verb
	 * would be shown as a post unless callers check for it.
	 */
	private String verb;
	private UserNew actor;
	/**
	 * object is a full StoryNew, so serializing a StreamNew also serializes that photo's user,
	 * food, shop and comments.
	 */
	private StoryNew object;
	private String createdAt;

	public String getVerb() {
		return verb;
	}

	public void setVerb(String verb) {
		this.verb = verb;
	}

	public UserNew getActor() {
		return actor;
	}

	public void setActor(UserNew actor) {
		this.actor = actor;
	}

	public StoryNew getObject() {
		return object;
	}

	public void setObject(StoryNew object) {
		this.object = object;
	}

	@JSONField(name = "created_at")
	public String getCreatedAt() {
		return createdAt;
	}

	@JSONField(name = "created_at")
	public void setCreatedAt(String createdAt) {
		this.createdAt = createdAt;
	}
}
