// Stand-in for the Baidu map SDK 2.x BMapManager. Its key check always refuses (no key is made): init reports
// permission error 300 to the listener and returns false.
package com.baidu.mapapi;

import android.content.Context;

public class BMapManager {

	/** The SDK's code for a key that failed the check. */
	private static final int PERMISSION_CHECK_ERROR = 300;

	private final Context context;

	public BMapManager(Context context) {
		this.context = context;
	}

	public boolean init(String key, MKGeneralListener listener) {
		if (listener != null) {
			listener.onGetPermissionState(PERMISSION_CHECK_ERROR);
		}
		return false;
	}

	public void destroy() {
	}
}
