/*
 * Immutable latitude/longitude pair in degrees, with a haversine distance in metres on a sphere of
 * radius EARTH_RADIUS.
 */
package com.dalrivik.goldcoupon.utils;

/**
 * 一个经纬度（度）。
 */
public class LatLng {
	private static final double EARTH_RADIUS = 6378137.0; // 米

	private final double lat;
	private final double lng;

	public LatLng(double lat, double lng) {
		this.lat = lat;
		this.lng = lng;
	}

	/**
	 * 两点间的球面距离（haversine），单位米。
	 */
	public static double getDistance(LatLng start, LatLng end) {
		double lat1 = Math.toRadians(start.lat);
		double lat2 = Math.toRadians(end.lat);
		double dLat = lat2 - lat1;
		double dLng = Math.toRadians(end.lng - start.lng);

		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		// Min keeps floating-point rounding of sqrt(a) just above 1 from making asin return NaN
		// near antipodal points. Two points one degree of latitude apart give about 111,319 m.
		return 2 * EARTH_RADIUS * Math.asin(Math.min(1.0, Math.sqrt(a)));
	}
}
