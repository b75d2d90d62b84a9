/*
 * Serializable shop model that extends ShopCommon with a list of DpComment reviews under
 * dp_comments and a list of FoodPhoto entries under foods. Both lists are null when their keys are
 * missing.
 */
package com.dalrivik.goldcoupon.model;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.util.ArrayList;

public class FoodShop extends ShopCommon implements Serializable {
	private static final long serialVersionUID = 5459964951428692719L;

	private ArrayList<DpComment> dpComments;
	private ArrayList<FoodPhoto> foods;

	/**
	 * The key is annotated on both accessors; without it, the bean name dpComments would be used.
	 */
	@JSONField(name = "dp_comments")
	public ArrayList<DpComment> getDpComments() {
		return dpComments;
	}

	@JSONField(name = "dp_comments")
	public void setDpComments(ArrayList<DpComment> dpComments) {
		this.dpComments = dpComments;
	}

	public ArrayList<FoodPhoto> getFoods() {
		return foods;
	}

	public void setFoods(ArrayList<FoodPhoto> foods) {
		this.foods = foods;
	}

}
