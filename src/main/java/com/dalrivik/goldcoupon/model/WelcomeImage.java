/*
 * Welcome-image record with an id and three Android image URLs; it has no setters, so a reflective
 * field copy such as DalrivikParser's fills it.
 */
package com.dalrivik.goldcoupon.model;

public class WelcomeImage {
	private String id;
	private String android_small_url;
	private String android_medium_url;
	private String android_large_url;
	
	public String getId() {
		return id;
	}
	public String getAndroid_small_url() {
		return android_small_url;
	}
	public String getAndroid_medium_url() {
		return android_medium_url;
	}
	public String getAndroid_large_url() {
		return android_large_url;
	}
}
