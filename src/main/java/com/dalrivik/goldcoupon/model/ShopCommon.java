/*
 * Holds a shop's full public details, including its price, rating, contact data, and the coupon
 * and deal attached to it. fastjson maps the snake_case JSON keys onto the camelCase properties
 * through @JSONField on each accessor pair. The class is Java-serializable, so Coupon and Deal
 * must be serializable too whenever they are non-null.
 */
package com.dalrivik.goldcoupon.model;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

/**
 * 店铺的公共信息。loc 为 [经度, 纬度]，reservation 是订座网址。
 */
public class ShopCommon implements Serializable {
	private static final long serialVersionUID = 4563101810500307878L;

	private String id;
	private String name;
	private String address;
	/**
	 * Unlike Shop.loc, which is text, this is already a numeric array, so no parsing is needed.
	 */
	private double[] loc;
	private String tel;
	/**
	 * The average price is kept as a string, so any formatting in the JSON value passes through
	 * unchanged.
	 */
	private String avgPrice;
	/**
	 * This is a primitive int, so a missing key leaves 0, which cannot be told apart from a real
	 * zero rating.
	 */
	private int dpAvgRating;
	private Coupon coupon;
	private String reservation;
	private Deal deal;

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

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public double[] getLoc() {
		return loc;
	}

	public void setLoc(double[] loc) {
		this.loc = loc;
	}

	public String getTel() {
		return tel;
	}

	public void setTel(String tel) {
		this.tel = tel;
	}

	/**
	 * The same name sits on the getter and the setter so that parsing and serializing use one key;
	 * dropping either side makes a round trip lose the value.
	 */
	@JSONField(name = "avg_price")
	public String getAvgPrice() {
		return avgPrice;
	}

	@JSONField(name = "avg_price")
	public void setAvgPrice(String avgPrice) {
		this.avgPrice = avgPrice;
	}

	@JSONField(name = "dp_avg_rating")
	public int getDpAvgRating() {
		return dpAvgRating;
	}

	@JSONField(name = "dp_avg_rating")
	public void setDpAvgRating(int dpAvgRating) {
		this.dpAvgRating = dpAvgRating;
	}

	public Coupon getCoupon() {
		return coupon;
	}

	public void setCoupon(Coupon coupon) {
		this.coupon = coupon;
	}

	public String getReservation() {
		return reservation;
	}

	public void setReservation(String reservation) {
		this.reservation = reservation;
	}

	public Deal getDeal() {
		return deal;
	}

	public void setDeal(Deal deal) {
		this.deal = deal;
	}
}
