/*
 * Groups one search response: filter choices (regions, categories) alongside result lists of
 * dishes or shops.
 */
package com.dalrivik.goldcoupon.model;

import java.util.ArrayList;

/**
 * 搜索结果：可筛选的区域和分类，以及菜或店的列表。
 */
public class SearchResult {
	/**
	 * None of these lists is initialised here, so each stays null until its setter runs; callers
	 * must check before iterating.
	 */
	private ArrayList<Region> regions;
	private ArrayList<String> categories;
	private ArrayList<FoodNew> foods;
	private ArrayList<ShopSearch> shops;

	public ArrayList<Region> getRegions() {
		return regions;
	}

	public void setRegions(ArrayList<Region> regions) {
		this.regions = regions;
	}

	public ArrayList<String> getCategories() {
		return categories;
	}

	public void setCategories(ArrayList<String> categories) {
		this.categories = categories;
	}

	public ArrayList<FoodNew> getFoods() {
		return foods;
	}

	public void setFoods(ArrayList<FoodNew> foods) {
		this.foods = foods;
	}

	public ArrayList<ShopSearch> getShops() {
		return shops;
	}

	public void setShops(ArrayList<ShopSearch> shops) {
		this.shops = shops;
	}
}
