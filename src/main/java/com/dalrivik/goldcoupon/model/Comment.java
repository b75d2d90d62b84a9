/*
 * Serializable comment with its text, author and creation time. created_at is annotated on both
 * the getter and the setter, so parsing and serialising use the same JSON key.
 */
package com.dalrivik.goldcoupon.model;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

/**
 * 照片下的一条评论，created_at 格式 "yyyy-MM-dd HH:mm:ss"。
 */
public class Comment implements Serializable {
	private static final long serialVersionUID = -7063543553698025L;

	private String text;
	private UserNew user;
	private String createdAt;

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public UserNew getUser() {
		return user;
	}

	public void setUser(UserNew user) {
		this.user = user;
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
