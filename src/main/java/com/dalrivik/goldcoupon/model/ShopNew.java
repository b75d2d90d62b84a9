/*
 * Holds the short form of a shop embedded in photos, dishes and schedule entries: where it is, how
 * far away, and how many deals it has. The deal_count key is mapped through @JSONField on both
 * accessors.
 */
package com.dalrivik.goldcoupon.model;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

/**
 * 照片、菜和行程里带的店铺。loc 为 [经度, 纬度]。
 */
public class ShopNew implements Serializable {
	private static final long serialVersionUID = -3818906283888128147L;

	private String name;
	private String city;
	private String district;
	/**
	 * distance is kept as received text; AzkHelper.getShowDistance expects meters as a double, so
	 * a caller would have to parse this first.
	 */
	private String distance;
	private double[] loc;
	/**
	 * This is a primitive int, so an absent deal_count parses as 0.
	 */
	private int dealCount;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getDistrict() {
		return district;
	}

	public void setDistrict(String district) {
		this.district = district;
	}

	public String getDistance() {
		return distance;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}

	public double[] getLoc() {
		return loc;
	}

	public void setLoc(double[] loc) {
		this.loc = loc;
	}

	/**
	 * The annotation must stay on both the getter and the setter, or reading and writing would use
	 * different keys.
	 */
	@JSONField(name = "deal_count")
	public int getDealCount() {
		return dealCount;
	}

	@JSONField(name = "deal_count")
	public void setDealCount(int dealCount) {
		this.dealCount = dealCount;
	}
}
