/*
 * Carries a shop picked for a photo post, with every value kept as received text.
 */
package com.dalrivik.goldcoupon.model;

/**
 * 发照片时选的店。由 ShopParser 按字段名填充，字段名就是 JSON 的 key；
 * loc 存 JSON 数组字符串 [经度, 纬度]。
 */
public class Shop {
	/**
	 * There are no setters or constructor, so these fields stay null unless written reflectively;
	 * loc and distance must be parsed by callers before use.
	 */
	private String id;
	private String name;
	private String address;
	private String loc;
	private String distance;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getAddress() {
		return address;
	}

	public String getLoc() {
		return loc;
	}

	public String getDistance() {
		return distance;
	}
}
