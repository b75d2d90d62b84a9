/*
 * Start-up screen that gets a location fix, waits at least two seconds in total, and then opens
 * the next screen. It reuses the app-wide location if that is still fresh. Otherwise it starts the
 * app's shared LocationClient, with this activity as listener and a timeout runnable posted on the
 * same Handler. The cached path, a fix and a timeout all end in doJump, which pads the wait, and
 * then jump, which picks the next screen and finishes this one.
 */
package com.dalrivik.goldcoupon;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.dalrivik.goldcoupon.activities.SplashAD;
import com.dalrivik.goldcoupon.activities.SwitchCity;
import com.dalrivik.goldcoupon.activities.base.BaseActivity;
import com.dalrivik.goldcoupon.config.Constants;
import com.dalrivik.goldcoupon.interfaces.GPSLocate;
import com.dalrivik.goldcoupon.task.DalrivikTask;
import com.dalrivik.goldcoupon.task.BaseAsyncTask;
import com.dalrivik.goldcoupon.utils.AzkHelper;
import com.dalrivik.goldcoupon.utils.FileCache;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Splash extends BaseActivity implements GPSLocate, BDLocationListener {

	/**
	 * Time requestGps started, and the base for doJump's two-second minimum.
	 */
	private long startTime;
	private LocationClient mLocationClient;
	private Handler handler = new Handler();
	private DalrivikTask couponsTask;
	/**
	 * Set once jump() runs, and read by onDestroy.
	 */
	private boolean jumped;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		initBaiduGps();
		requestGps();
	}

	@Override
	public void initBaiduGps() {
		AzkApp app = AzkHelper.getApp(this);
		mLocationClient = app.mLocationClient;
	}

	@Override
	public void requestGps() {
		// Taken before either branch, so the minimum display time counts the location lookup too.
		startTime = System.currentTimeMillis();
		BDLocation bdLocation = AzkHelper.getApp(this).bdLocation;
		// Double.MIN_VALUE is treated as "no latitude", so an unset location falls through to a
		// new lookup.
		if (bdLocation != null && bdLocation.getLatitude() != Double.MIN_VALUE
				&& AzkHelper.isFreshLocation(bdLocation.getTime())) {
			AzkHelper.showLog("Splash location is refresh: "
					+ bdLocation.getTime());
			doJump();
		} else {
			startBaiduGps();
		}
	}

	@Override
	public void startBaiduGps() {
		// Only acts when the client exists and is idle, so a second call cannot register the
		// listener twice or post a second timeout.
		if (mLocationClient != null && !mLocationClient.isStarted()) {
			AzkHelper.showLog("startBaiduGps");
			mLocationClient.registerLocationListener(this);
			mLocationClient.start();
			// If no usable fix arrives within Constants.GPS_TIMEOUT, timeupHandler routes to
			// locateFailedHandler, so the splash never waits forever.
			handler.postDelayed(timeupHandler, Constants.GPS_TIMEOUT);
		}
	}

	@Override
	public void locateSucceedHandler() {

	}

	@Override
	public void stopBaiduGps() {
		// Mirrors startBaiduGps: it only acts while the client runs, so calling it after a fix or
		// a timeout does nothing.
		if (mLocationClient != null && mLocationClient.isStarted()) {
			AzkHelper.showLog("stopBaiduGps");
			mLocationClient.stop();
			mLocationClient.unRegisterLocationListener(this);
			handler.removeCallbacks(timeupHandler);
		}
	}

	@Override
	public void locateFailedHandler() {
		stopBaiduGps();
		String tips = "\u8bfb\u53d6\u4e0d\u5230\u5f53\u524d\u5730\u7406\u4f4d\u7f6e, \u8bf7\u68c0\u67e5\u5b9a\u4f4d\u8bbe\u7f6e\u662f\u5426\u5173\u95ed\u4e86GPS";
		AzkHelper.showLog(tips);
		// A failed lookup still moves on; the app simply keeps whatever location it had before.
		doJump();
	}

	@Override
	public void onReceiveLocation(BDLocation location) {
		AzkHelper.showLog("进入onReceiveLocation");
		if (location == null
				|| (!AzkHelper.isFix(location))) {
			// A null or unfixed result is not accepted; it asks for another update, and the
			// timeout still bounds the total wait.
			mLocationClient.requestLocation();
		} else {
			try {
				// Overwrites the fix time with the local receipt time, which is the value later
				// isFreshLocation checks read from app.bdLocation.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");     
				String date = sdf.format(new Date());  
				if(!TextUtils.isEmpty(date)){
					location.setTime(date);
				}
				AzkHelper.showLog(date);
			} catch (Exception e) {
				AzkHelper.showErrorLog(e);
			}
			
			AzkHelper.showLog("address: " + location.getAddrStr());
			stopBaiduGps();
			AzkApp app = AzkHelper.getApp(this);
			app.bdLocation = location;
			doJump();
		}
	}

	/**
	 * Keeps the splash up for at least 2000 ms from startTime. For example, a fix after 600 ms
	 * posts jump() with a delay of 1400 ms, while a fix after 2500 ms jumps at once.
	 */
	private void doJump() {
		long millisecond = 2000;
		long diff = System.currentTimeMillis() - startTime;
		if (diff < millisecond) {
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					jump();
				}
			}, millisecond - diff);
		} else {
			jump();
		}
	}

	private void jump() {
		jumped = true;
		// The ad screen opens only if a welcome image URL is saved and FileCache already has a
		// file for it. Otherwise the normal route applies.
		String imgUrl = AzkHelper.getStringPref(this, getString(R.string.pref_welcome_image));
		if (!TextUtils.isEmpty(imgUrl)) {
			FileCache fileCache = new FileCache(this);
			File f = fileCache.getFile(imgUrl);
			if (f != null) {
				AzkHelper.goIntent(this, SplashAD.class);
			} else {
				jumpTo();
			}
		} else {
			jumpTo();
		}
		// Called on every branch, so Splash is never left in the back stack.
		finish();
	}

	private void jumpTo() {
		boolean showGuide = AzkHelper.showGuide(this);
		if (showGuide) {
			// The guide comes first. Without it, a saved city opens the main screen, and no saved
			// city opens SwitchCity.
			AzkHelper.goIntent(getActivity(), Guide.class);
		} else {
			String cityKey = getString(R.string.pref_city);
			String city = AzkHelper.getStringPref(getApplicationContext(), cityKey);
			if (TextUtils.isEmpty(city)) {
				startActivity(new Intent(getActivity(), SwitchCity.class));
			} else {
				AzkHelper.goMainActivity(this);
			}
		}
	}

	@Override
	public void onReceivePoi(BDLocation location) {

	}

	private Runnable timeupHandler = new Runnable() {

		@Override
		public void run() {
			// Skipped if the activity is already finishing, so a late timeout cannot trigger a
			// second jump.
			if (!getActivity().isFinishing()) {
				AzkHelper.showLog("gps读取超时");
				locateFailedHandler();
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		BaseAsyncTask.cancelTask(couponsTask);
		// Drops the pending timeout and any delayed jump() that doJump posted, so neither runs
		// after destruction.
		handler.removeCallbacksAndMessages(null);
		// Left before the jump: stop this screen's location lookup. After the jump it was already
		// stopped, and the next screen may have started the shared client again.
		if (!jumped) {
			stopBaiduGps();
		}
	}
}
