/*
 * Serializable pair of a deal id and its URL, with plain getters and setters.
 */
package com.dalrivik.goldcoupon.model;

import java.io.Serializable;

/**
 * 店铺的团购（大众点评团购 id 和网址）。
 */
public class Deal implements Serializable {
	private static final long serialVersionUID = -1353087062862179047L;

	private String id;
	private String url;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
