/*
 * Shows the device's position on a Baidu map. On create it sets up the map, takes the shared
 * location client from the app object, and then either reuses a recent location cached on the app
 * or starts the client with a timeout. The first callback, or the timeout, stops the client. A fix
 * is cached on the app and drawn; any other outcome only stops locating. Drawing converts the
 * cached coordinates from GCJ to Baidu, replaces every overlay with a location overlay and a flag
 * marker, and centres the map on that point.
 */
package com.dalrivik.goldcoupon.activities.map;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;

import com.dalrivik.goldcoupon.AzkApp;
import com.dalrivik.goldcoupon.R;
import com.dalrivik.goldcoupon.config.Constants;
import com.dalrivik.goldcoupon.interfaces.GPSLocate;
import com.dalrivik.goldcoupon.utils.AzkHelper;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.LocationData;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationOverlay;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.mapapi.utils.CoordinateConvert;
import com.baidu.platform.comapi.basestruct.GeoPoint;

public class ShowCurrentLocation extends BaseBaiduMap implements GPSLocate,
		BDLocationListener {

	/**
	 * Created with the activity, so the timeout runs on the thread that created the activity.
	 */
	private Handler handler = new Handler();
	// 任务方法
	private Runnable timeupHandler = new Runnable() {
		@Override
		public void run() {
			if (!getActivity().isFinishing()) {
				AzkHelper.showLog("gps读取超时");
				locateFailedHandler();
			}
		}
	};

	/**
	 * Taken from the app object rather than created here, so every register and start must be
	 * matched by a stop and an unregister.
	 */
	private LocationClient mLocationClient;
	private AzkApp app;

	/**
	 * Exists only so an ItemizedOverlay can be built with the flag marker.
	 */
	class OverlayTest extends ItemizedOverlay<OverlayItem> {
		public OverlayTest(Drawable marker, MapView mapView) {
			super(marker, mapView);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.show_current_location);

		// The map view must exist before requestGps, because a fresh cached location is drawn at
		// once.
		initMapView();

		// This sets app, which requestGps reads next.
		initBaiduGps();

		requestGps();
	}

	@Override
	public void onReceiveLocation(BDLocation location) {
		AzkHelper.showLog("onReceiveLocation");
		// Stopping first cancels the timeout and unregisters this listener, so only one callback
		// is handled per request.
		stopBaiduGps();
		// When there is no fix, the older cached location on the app is left as it was.
		if (location != null && AzkHelper.isFix(location)) {
			app.bdLocation = location;
			locateSucceedHandler();
		} else {
			locateFailedHandler();
		}
	}

	@Override
	public void onReceivePoi(BDLocation arg0) {
	}

	@Override
	public void initBaiduGps() {
		app = AzkHelper.getApp(this);
		mLocationClient = app.mLocationClient;
	}

	@Override
	public void requestGps() {
		if (app.bdLocation != null
				&& AzkHelper.isFreshLocation(app.bdLocation.getTime())) {
			AzkHelper.showLog("location is refresh: " + app.bdLocation.getTime());
			locateSucceedHandler();
		} else {
			startBaiduGps();
		}
	}

	@Override
	public void startBaiduGps() {
		// The isStarted guard stops a second call from registering the listener twice and posting
		// a second timeout.
		if (null != mLocationClient && !mLocationClient.isStarted()) {
			AzkHelper.showLog("startBaiduGps");
			// 注册监听函数
			mLocationClient.registerLocationListener(this);
			// 开启定位
			mLocationClient.start();
			handler.postDelayed(timeupHandler, Constants.GPS_TIMEOUT);
		}
	}

	@Override
	public void stopBaiduGps() {
		if (null != mLocationClient && mLocationClient.isStarted()) {
			AzkHelper.showLog("stopBaiduGps");
			// 结束定位
			mLocationClient.stop();
			mLocationClient.unRegisterLocationListener(this);
			handler.removeCallbacks(timeupHandler);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The client is shared, so it must be stopped here; otherwise it would keep calling back
		// into a destroyed activity.
		stopBaiduGps();
	}

	@Override
	public void locateFailedHandler() {
		AzkHelper.showLog("locateFailedHandler");
		stopBaiduGps();
	}

	@Override
	public void locateSucceedHandler() {
		AzkHelper.showLog("locateSucceedHandler");
		AzkHelper.showLog("location: " + app.bdLocation.getLatitude() + ", "
				+ app.bdLocation.getLongitude());
		// Degrees become integer microdegrees, truncated by the cast. For example, 39.915123
		// becomes 39915123.
		int latitude = (int) (app.bdLocation.getLatitude() * 1e6);
		int longititude = (int) (app.bdLocation.getLongitude() * 1e6);
		GeoPoint point_origin = new GeoPoint(latitude,longititude);
		GeoPoint point=CoordinateConvert.fromGcjToBaidu(point_origin);

		MyLocationOverlay myLocationOverlay = new MyLocationOverlay(mapView);
		LocationData locData = new LocationData();
		// Converts the Baidu-frame microdegrees back to degrees for LocationData.
		locData.latitude = point.getLatitudeE6() / 1e6;
		locData.longitude = point.getLongitudeE6() / 1e6;
		myLocationOverlay.setData(locData);
		// Clearing first means repeated successes replace the old overlays instead of stacking
		// them.
		mapView.getOverlays().clear();
		mapView.getOverlays().add(myLocationOverlay);
		mapView.refresh();
		mapView.getController()
				.animateTo(
						new GeoPoint((int) (locData.latitude * 1e6),
								(int) (locData.longitude * 1e6)));

		// The flag marker sits on the same converted point as the location overlay.
		OverlayItem item1 = new OverlayItem(point, "item1", "item1");
		OverlayTest itemOverlay = new OverlayTest(getResources().getDrawable(
				R.drawable.ic_marker_flag), mapView);
		mapView.getOverlays().add(itemOverlay);
		itemOverlay.addItem(item1);

		// A second refresh is needed because the marker was added after the first one.
		mapView.refresh();
	}

}
