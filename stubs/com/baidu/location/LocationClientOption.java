// Stand-in for the Baidu location SDK's LocationClientOption: holds the options the app sets on its LocationClient.
package com.baidu.location;

public class LocationClientOption {

	private String prodName;
	private boolean openGps;
	private int priority;
	private String addrType;
	private String coorType;

	public void setProdName(String prodName) {
		this.prodName = prodName;
	}

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public void setAddrType(String addrType) {
		this.addrType = addrType;
	}

	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}
}
