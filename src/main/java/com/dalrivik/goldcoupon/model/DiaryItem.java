/*
 * Diary day with its date kept as a raw JSON string; callers must parse fdate themselves to get
 * month and day.
 */
package com.dalrivik.goldcoupon.model;

import java.util.ArrayList;

/**
 * 美食日记的一天：fdate 是 JSON 字符串 {month, day}，shops 是当天去过的店。
 */
public class DiaryItem {
	private String fdate;
	private ArrayList<DiaryShop> shops;

	public String getFdate() {
		return fdate;
	}

	public void setFdate(String fdate) {
		this.fdate = fdate;
	}

	public ArrayList<DiaryShop> getShops() {
		return shops;
	}

	public void setShops(ArrayList<DiaryShop> shops) {
		this.shops = shops;
	}
}
