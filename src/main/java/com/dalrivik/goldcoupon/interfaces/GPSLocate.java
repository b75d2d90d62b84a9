/*
 * Contract for a location component, with setup, start, request and stop calls plus separate
 * success and failure callbacks.
 */
package com.dalrivik.goldcoupon.interfaces;

public interface GPSLocate {
	void initBaiduGps();

	void startBaiduGps();

	void requestGps();

	void stopBaiduGps();
	
	void locateSucceedHandler();
	
	void locateFailedHandler();
}
