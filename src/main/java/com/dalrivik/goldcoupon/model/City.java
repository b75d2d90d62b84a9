/*
 * Serializable city record holding id, display name, coordinates and the index letter.
 * SwitchCityAdapter groups its rows by the first character of section.
 */
package com.dalrivik.goldcoupon.model;

import java.io.Serializable;

/**
 * 城市，loc 为 [经度, 纬度]；section 是拼音索引字母。
 */
public class City implements Serializable {
	private static final long serialVersionUID = 3376919224308496218L;

	private String id;
	private String name;
	private double[] loc;
	private String section;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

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

	public String getSection() {
		return section;
	}

	public void setSection(String section) {
		this.section = section;
	}
}
