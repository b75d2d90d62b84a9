/*
 * Describes one shop row in a search result, with its price, the category and region labels it
 * belongs to, distance, and an optional coupon. Only avg_price needs a @JSONField mapping; the
 * other keys match the field names.
 */
package com.dalrivik.goldcoupon.model;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 搜索结果里的一家店。
 */
public class ShopSearch {
	private String id;
	private String name;
	private String avgPrice;
	/**
	 * The categories and regions arrays are null when absent from the JSON, so callers must check
	 * them before iterating.
	 */
	private String[] categories;
	private String[] regions;
	private String distance;
	/**
	 * coupon stays null for a shop that has none, so any display code must check it.
	 */
	private Coupon coupon;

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

	@JSONField(name = "avg_price")
	public String getAvgPrice() {
		return avgPrice;
	}

	@JSONField(name = "avg_price")
	public void setAvgPrice(String avgPrice) {
		this.avgPrice = avgPrice;
	}

	public String[] getCategories() {
		return categories;
	}

	public void setCategories(String[] categories) {
		this.categories = categories;
	}

	public String[] getRegions() {
		return regions;
	}

	public void setRegions(String[] regions) {
		this.regions = regions;
	}

	public String getDistance() {
		return distance;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}

	public Coupon getCoupon() {
		return coupon;
	}

	public void setCoupon(Coupon coupon) {
		this.coupon = coupon;
	}
}
