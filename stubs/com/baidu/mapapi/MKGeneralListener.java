// Stand-in for the Baidu map SDK 2.x MKGeneralListener: told about the network and the key check by BMapManager.
package com.baidu.mapapi;

public interface MKGeneralListener {

	void onGetNetworkState(int error);

	void onGetPermissionState(int error);
}
