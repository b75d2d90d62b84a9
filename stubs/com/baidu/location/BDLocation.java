// Stand-in for the Baidu location SDK's BDLocation: one network fix as LocationClient reports it, or a failed
// result carrying only the SDK's code for the failure (62 no fix, 63 network error, 167 server error...).
package com.baidu.location;

import java.text.SimpleDateFormat;
import java.util.Date;

public class BDLocation {

	/** The SDK's code for a network fix. */
	private static final int TYPE_NET_WORK_LOCATION = 161;

	private final double latitude;
	private final double longitude;
	private final String city;
	private final String addrStr;
	private final float radius = 40f;
	private String time;
	private int locType = TYPE_NET_WORK_LOCATION;

	BDLocation(double latitude, double longitude, String city, String addrStr) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.city = city;
		this.addrStr = addrStr;
		this.time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/** A failed result as the SDK gives it: no position (Double.MIN_VALUE), no address. */
	BDLocation(int locType) {
		this(Double.MIN_VALUE, Double.MIN_VALUE, null, null);
		this.locType = locType;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public int getLocType() {
		return locType;
	}

	public String getAddrStr() {
		return addrStr;
	}

	public String getCity() {
		return city;
	}

	public float getRadius() {
		return radius;
	}

	/** A network fix has no heading. */
	public float getDerect() {
		return 0f;
	}

	@Override
	public String toString() {
		return "BDLocation[" + latitude + "," + longitude + " " + city + " " + addrStr + " time=" + time
				+ " type=" + getLocType() + " radius=" + radius + "]";
	}
}
