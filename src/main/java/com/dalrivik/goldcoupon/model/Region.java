/*
 * Serializable region record: a numeric location, a district name under the key district_name, and
 * a list of neighborhood Place entries. fastjson maps the district name through annotations on
 * both accessors, and the other two properties by their bean names.
 */
package com.dalrivik.goldcoupon.model;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.util.ArrayList;

public class Region implements Serializable {
	private static final long serialVersionUID = -846706389733890904L;

	/**
	 * Coordinates as a numeric array; the getter returns this same array, not a copy.
	 */
	private double[] loc;
	private String districtName;
	private ArrayList<Place> neighborhoods;

	public double[] getLoc() {
		return loc;
	}

	public void setLoc(double[] loc) {
		this.loc = loc;
	}

	/**
	 * The annotation on both accessors keeps parsing and writing on district_name rather than
	 * districtName.
	 */
	@JSONField(name = "district_name")
	public String getDistrictName() {
		return districtName;
	}

	@JSONField(name = "district_name")
	public void setDistrictName(String districtName) {
		this.districtName = districtName;
	}

	public ArrayList<Place> getNeighborhoods() {
		return neighborhoods;
	}

	public void setNeighborhoods(ArrayList<Place> neighborhoods) {
		this.neighborhoods = neighborhoods;
	}
}
