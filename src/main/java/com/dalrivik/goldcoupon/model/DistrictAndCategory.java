/*
 * Holds the district list and the plain string category list for the explore filters; either list
 * stays null if absent.
 */
package com.dalrivik.goldcoupon.model;

import java.util.ArrayList;

/**
 * 发现页的筛选项：区域和分类。
 */
public class DistrictAndCategory {
	private ArrayList<District> districts;
	private ArrayList<String> categories;

	public ArrayList<District> getDistricts() {
		return districts;
	}

	public void setDistricts(ArrayList<District> districts) {
		this.districts = districts;
	}

	public ArrayList<String> getCategories() {
		return categories;
	}

	public void setCategories(ArrayList<String> categories) {
		this.categories = categories;
	}
}
