/*
 * Holds a named place with a coordinate pair. It is Java-serializable, and both fields stay null
 * until their setters run.
 */
package com.dalrivik.goldcoupon.model;

import java.io.Serializable;

/**
 * 有名字和位置的地方（城市、商圈、街道）。loc 为 [经度, 纬度]。
 */
public class Place implements Serializable {
	/**
	 * The UID is fixed, so changing it makes earlier serialized Place objects fail to deserialize.
	 */
	private static final long serialVersionUID = -2390272159950079278L;

	private String name;
	private double[] loc;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public double[] getLoc() {
		return loc;
	}

	public void setLoc(double[] loc) {
		this.loc = loc;
	}
}
