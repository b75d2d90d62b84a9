package com.dalrivik.goldcoupon.model;

import java.util.ArrayList;

public class ScheduleForMap extends ShopNew {

	private static final long serialVersionUID = -8849210164559149581L;

	private ArrayList<Schedule> todos;

	public ArrayList<Schedule> getTodos() {
		return todos;
	}

	public void setTodos(ArrayList<Schedule> todos) {
		this.todos = todos;
	}
}
