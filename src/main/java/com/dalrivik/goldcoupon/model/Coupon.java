/*
 * Serializable coupon record holding an id, a URL and a description. fastjson maps each camelCase
 * property to a snake_case JSON key. The mapping is declared on both the getter and the setter, so
 * serializing and parsing use the same key.
 */
package com.dalrivik.goldcoupon.model;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

public class Coupon implements Serializable {
	/**
	 * An explicit serial version, so Java serialization does not compute one from the class shape.
	 */
	private static final long serialVersionUID = 7602925679580232399L;

	private String couponId;
	private String couponUrl;
	private String couponDescription;

	/**
	 * Without this key, the bean name couponId would be used, and reading and writing would no
	 * longer match coupon_id.
	 */
	@JSONField(name = "coupon_id")
	public String getCouponId() {
		return couponId;
	}

	@JSONField(name = "coupon_id")
	public void setCouponId(String couponId) {
		this.couponId = couponId;
	}

	@JSONField(name = "coupon_url")
	public String getCouponUrl() {
		return couponUrl;
	}

	@JSONField(name = "coupon_url")
	public void setCouponUrl(String couponUrl) {
		this.couponUrl = couponUrl;
	}

	@JSONField(name = "coupon_description")
	public String getCouponDescription() {
		return couponDescription;
	}

	@JSONField(name = "coupon_description")
	public void setCouponDescription(String couponDescription) {
		this.couponDescription = couponDescription;
	}
}
