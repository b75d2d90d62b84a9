// Stand-in for the Baidu location SDK's LocationClient: a location device that reports the position given by
// the system property "baidu.location" ("lat,lng,city,address"; unset = a fixed point in 上海, empty = no fix,
// a bare number = a failed result with that SDK code, e.g. 62) to its registered listeners on the main looper.
// start() reports at once; requestLocation() answers a second later, as a new scan takes a while.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

	private static final String DEFAULT_FIX = "31.2304,121.4737,上海市,上海市黄浦区人民大道";
	/** What requestLocation returns when the client is not started. */
	private static final int NOT_STARTED = 6;
	private static final long SCAN_MS = 1000;

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option;
	private String ak;
	private boolean started;

	public LocationClient(Context context) {
		this.context = context;
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void setAK(String ak) {
		this.ak = ak;
	}

	public boolean isStarted() {
		return started;
	}

	public void registerLocationListener(BDLocationListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void unRegisterLocationListener(BDLocationListener listener) {
		listeners.remove(listener);
	}

	public void start() {
		started = true;
		handler.post(deliver);
	}

	public void stop() {
		started = false;
		handler.removeCallbacks(deliver);
	}

	public int requestLocation() {
		if (!started) {
			return NOT_STARTED;
		}
		handler.postDelayed(deliver, SCAN_MS);
		return 0;
	}

	private final Runnable deliver = new Runnable() {

		@Override
		public void run() {
			BDLocation location = readFix();
			if (!started || location == null) {
				return;
			}
			// A copy, since listeners stop the client and unregister from inside the callback.
			for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
				listener.onReceiveLocation(location);
			}
		}
	};

	private static BDLocation readFix() {
		String setting = System.getProperty("baidu.location", DEFAULT_FIX);
		if (TextUtils.isEmpty(setting)) {
			return null;
		}
		String[] parts = setting.split(",", 4);
		if (parts.length == 1) {
			return new BDLocation(Integer.parseInt(parts[0].trim()));
		}
		return new BDLocation(Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()),
				parts.length > 2 ? parts[2] : null, parts.length > 3 ? parts[3] : null);
	}
}
