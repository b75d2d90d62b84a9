/*
 * Serializable review excerpt with text, author nickname and review id. Each camelCase property is
 * bound to a snake_case JSON key on both accessors, so parsing and writing agree.
 */
package com.dalrivik.goldcoupon.model;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

public class DpComment implements Serializable {
	private static final long serialVersionUID = 2175502929195602176L;

	private String textExcerpt;
	private String userNickname;
	private String reviewId;

	/**
	 * Both the getter and the setter carry text_excerpt; if either one drops it, that direction
	 * falls back to the bean name textExcerpt.
	 */
	@JSONField(name = "text_excerpt")
	public String getTextExcerpt() {
		return textExcerpt;
	}

	@JSONField(name = "text_excerpt")
	public void setTextExcerpt(String textExcerpt) {
		this.textExcerpt = textExcerpt;
	}

	@JSONField(name = "user_nickname")
	public String getUserNickname() {
		return userNickname;
	}

	@JSONField(name = "user_nickname")
	public void setUserNickname(String userNickname) {
		this.userNickname = userNickname;
	}

	@JSONField(name = "review_id")
	public String getReviewId() {
		return reviewId;
	}

	@JSONField(name = "review_id")
	public void setReviewId(String reviewId) {
		this.reviewId = reviewId;
	}

}
