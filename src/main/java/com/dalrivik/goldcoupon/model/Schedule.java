/*
 * Wraps one dish as a schedule entry; the food stays null until set, and serializing a Schedule
 * also serializes its FoodNew.
 */
package com.dalrivik.goldcoupon.model;

import java.io.Serializable;

/**
 * 行程里的一项：想去吃的菜。
 */
public class Schedule implements Serializable {
	private static final long serialVersionUID = 3520532623146686110L;

	private FoodNew food;

	public FoodNew getFood() {
		return food;
	}

	public void setFood(FoodNew food) {
		this.food = food;
	}
}
