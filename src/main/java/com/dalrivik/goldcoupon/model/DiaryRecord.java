/*
 * Pairs a list of DiaryItem entries with one UserNew. It has plain accessors and no JSON key
 * annotations, so the keys are diary and user.
 */
package com.dalrivik.goldcoupon.model;

import java.util.ArrayList;

public class DiaryRecord {
	private ArrayList<DiaryItem> diary;
	private UserNew user;

	public ArrayList<DiaryItem> getDiary() {
		return diary;
	}

	public void setDiary(ArrayList<DiaryItem> diary) {
		this.diary = diary;
	}

	public UserNew getUser() {
		return user;
	}

	public void setUser(UserNew user) {
		this.user = user;
	}
}
