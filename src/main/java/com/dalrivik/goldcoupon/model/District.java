/*
 * A Place that also holds a list of child Place entries, exposed through getStreets and
 * setStreets.
 */
package com.dalrivik.goldcoupon.model;

import java.util.ArrayList;

public class District extends Place {
	private static final long serialVersionUID = -4920287018847227379L;
	private ArrayList<Place> streets;

	public ArrayList<Place> getStreets() {
		return streets;
	}

	public void setStreets(ArrayList<Place> streets) {
		this.streets = streets;
	}
}
