/*
 * Home web page for activity listings, with a city label, a search entry, and location-based city
 * switching. The visible city comes from a JSON City saved in preferences. notFirstResume reloads
 * the page whenever that saved city has changed, for example after returning from SwitchCity. A
 * location lookup through the app's shared LocationClient may then offer to switch to the located
 * city, unless the user has already changed city once. The web view client keeps URLs that contain
 * startUrl in this page and opens every other URL in ActivityDetailWebView.
 */
package com.dalrivik.goldcoupon.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.dalrivik.goldcoupon.AzkApp;
import com.dalrivik.goldcoupon.R;
import com.dalrivik.goldcoupon.config.Api;
import com.dalrivik.goldcoupon.config.Constants;
import com.dalrivik.goldcoupon.interfaces.GPSLocate;
import com.dalrivik.goldcoupon.model.City;
import com.dalrivik.goldcoupon.utils.AzkHelper;
import com.dalrivik.goldcoupon.utils.StringUtils;
import com.dalrivik.goldcoupon.webkit.ActivityWebViewClient;
import com.dalrivik.goldcoupon.webkit.BaseProgressWebViewActivity;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ActivityWebView extends BaseProgressWebViewActivity implements
		GPSLocate, BDLocationListener {

	private String curCityName;
	private TextView cityTextView;
	private LocationClient mLocationClient;
	private BDLocation bdLocation;
	private Handler handler = new Handler();
	private String cityPrefKey;
	/**
	 * Set once the saved city differs on resume; from then on locateSucceedHandler never offers a
	 * GPS-based switch.
	 */
	private boolean cityHasChangedOnce;

	/**
	 * Fires after Constants.GPS_TIMEOUT if no fix has stopped the client; skipped if the activity
	 * is finishing.
	 */
	private Runnable timeupHandler = new Runnable() {

		@Override
		public void run() {
			if (!getActivity().isFinishing()) {
				AzkHelper.showLog("gps读取超时");
				locateFailedHandler();
			}
		}
	};

	@Override
	protected void setContentView() {
		setContentView(R.layout.activity_webview);
		cityPrefKey = getString(R.string.pref_city);
		cityTextView = (TextView) findViewById(R.id.switch_city);
		View searchFood = findViewById(R.id.search_food);
		if (cityTextView != null) {
			cityTextView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					startActivity(new Intent(getActivity(), SwitchCity.class));
					overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
				}
			});
		}

		if (searchFood != null) {
			searchFood.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					Intent it = new Intent(getActivity(), Search.class);
					startActivity(it);
				}
			});
		}

		// The saved city must be shown before the lookup starts, because locateSucceedHandler
		// compares the located city with curCityName.
		cityHandler();
		initBaiduGps();
		requestGps();
	}

	@Override
	protected void notFirstResume() {
		super.notFirstResume();
		try {
			String city = AzkHelper.getStringPref(getApplicationContext(),
					cityPrefKey);
			if (!TextUtils.isEmpty(city)) {
				AzkHelper.showLog("city json: " + city);
				City curCity = JSONObject.parseObject(city, City.class);
				String cityName = curCity.getName();
				AzkHelper.showLog("cityName: " + cityName);
				AzkHelper.showLog("curCityName: " + curCityName);
				// An empty curCityName counts as a change, so the first saved city also triggers a
				// reload.
				if (TextUtils.isEmpty(curCityName)
						|| !curCityName.equals(cityName)) {
					cityHasChangedOnce = true;
					AzkHelper.showLog(String.format("当前城市发生改变，%s -> %s", curCityName, cityName));
					setCityText(curCity.getName());
					// Scrolls to the top before reloading so the new city's page starts at its
					// head.
					webView.scrollTo(0, 0);
					webView.reload();
				}
			}
		} catch (Exception e) {
			AzkHelper.showErrorLog(e);
		}
	}

	private void cityHandler() {
		try {
			String city = AzkHelper.getStringPref(getApplicationContext(),
					cityPrefKey);
			if (!TextUtils.isEmpty(city)) {
				AzkHelper.showLog("city json: " + city);
				// Parsed with fastjson into City. A malformed value is caught below and logged,
				// and the label keeps its old text.
				City curCity = JSONObject.parseObject(city, City.class);
				setCityText(curCity.getName());
			}
		} catch (Exception e) {
			AzkHelper.showErrorLog(e);
		}
	}

	private void setCityText(String cityName) {
		this.curCityName = cityName;
		AzkHelper.showLog("当前城市：" + curCityName);
		cityTextView.setText(curCityName);
	}

	@Override
	protected void initStartUrl() {
		startUrl = Api.ACTIVITY_URL;
	}

	@Override
	protected void onRefreshReceiver(String action) {
		AzkHelper.showLog("following onRefreshReceiver: " + action);
		// Only an action containing the "home" string scrolls the page to the top; other actions
		// are ignored.
		if (action.contains(getString(R.string.home)) && pullRefreshWebView != null) {
			pullRefreshWebView.getRefreshableView().scrollTo(0, 0);
		}
	}

	@Override
	protected ActivityWebViewClient createWebViewClient(
			PullToRefreshWebView pullRefreshWebView) {
		return new BaseActivityWebViewClient(pullRefreshWebView, this){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean ret = false;
				AzkHelper.showLog("ActivityWebView::shouldOverrideUrlLoading: " + url);
				// If the base client handles the URL, this returns true. Otherwise a URL
				// containing startUrl returns false and loads here, and any other URL is stopped
				// and opened in ActivityDetailWebView. For example, startUrl followed by "?page=2"
				// stays in this page.
				boolean touchDomain = super.shouldOverrideUrlLoading(view, url);
				if (!touchDomain) {
					if (!url.contains(startUrl)) {
						AzkHelper.showLog("跳转出去: " + url);
						view.stopLoading();
						ret = true;
						Intent it = new Intent(getActivity(),
								ActivityDetailWebView.class);
						Bundle b = new Bundle();
						b.putString("url", url);
						it.putExtras(b);
						getActivity().startActivity(it);
					}
				} else {
					ret = true;
				}
				return ret;
			}
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				AzkHelper.showLog("ActivityWebView::onPageStarted: " + url);
				// When intercept returns true, nothing further happens, and super.onPageStarted is
				// not called either.
				boolean intercept = ActivityDetailWebView.intercept(view,
						url, getActivity());
				if (!intercept) {
					if (!url.contains(startUrl)) {
						AzkHelper.showLog("跳转出去: " + url);
						view.stopLoading();
						Intent it = new Intent(getActivity(),
								ActivityDetailWebView.class);
						Bundle b = new Bundle();
						b.putString("url", url);
						it.putExtras(b);
						getActivity().startActivity(it);
					} else {
						super.onPageStarted(view, url, favicon);
					}
				}
			}
		};
	}

	@Override
	public void requestGps() {
		// Stops any running lookup first, so startBaiduGps's idle check passes and a new timeout
		// is posted.
		stopBaiduGps();
		BDLocation location = this.bdLocation;
		// Unlike Splash, a cached fix also needs a city name, because locateSucceedHandler builds
		// the city from it.
		if (location != null && location.getLatitude() != Double.MIN_VALUE
				&& AzkHelper.isFreshLocation(location.getTime())
				&& location.getCity() != null) {
			AzkHelper.showLog("location is fresh: " + location.getTime());
			locateSucceedHandler();
		} else {
			startBaiduGps();
		}
	}

	@Override
	public void initBaiduGps() {
		AzkApp app = AzkHelper.getApp(this);
		mLocationClient = app.mLocationClient;
		// A snapshot of the app's last location; onReceiveLocation keeps this field and the app
		// copy in step.
		bdLocation = app.bdLocation;
	}

	@Override
	public void startBaiduGps() {
		if (mLocationClient != null && !mLocationClient.isStarted()) {
			AzkHelper.showLog("startBaiduGps");
			mLocationClient.registerLocationListener(this);
			mLocationClient.start();
			handler.postDelayed(timeupHandler, Constants.GPS_TIMEOUT);
		}
	}

	@Override
	public void stopBaiduGps() {
		if (mLocationClient != null && mLocationClient.isStarted()) {
			AzkHelper.showLog("stopBaiduGps");
			mLocationClient.stop();
			mLocationClient.unRegisterLocationListener(this);
			handler.removeCallbacks(timeupHandler);
		}
	}

	@Override
	public void locateSucceedHandler() {
		if (!cityHasChangedOnce) {
			final City city = new City();
			double longitude = bdLocation.getLongitude();
			double latitude = bdLocation.getLatitude();
			// Stored as longitude first, then latitude.
			double[] loc = new double[] { longitude, latitude };
			String cityName = bdLocation.getCity();
			cityName = StringUtils.getCity(cityName);
			city.setName(cityName);
			city.setLoc(loc);
			AzkHelper.showLog("city: " + cityName);

			// A prompt appears only when a city is already shown and the located name differs.
			// With no city shown, nothing is saved and nothing is shown.
			if (!TextUtils.isEmpty(curCityName) && !curCityName.equals(cityName)) {
				new AlertDialog.Builder(this)
						.setTitle("提示")
						.setMessage("系统定位到您在" + cityName + "，是否切换")
						.setPositiveButton("切换",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
										setCityText(city.getName());
										// On confirm, the city is saved as JSON under the same
										// preference key that cityHandler and notFirstResume read,
										// and the app's city cookie is updated before the reload.
										AzkHelper.setStringPref(
												getApplicationContext(),
												cityPrefKey,
												JSON.toJSONString(city));
										AzkApp app = AzkHelper
												.getApp(getActivity());
										app.setCityCookie(city);
										webView.scrollTo(0, 0);
										webView.reload();
									}
								})
						.setNegativeButton("取消", null).show();
			}
		}
	}

	@Override
	public void locateFailedHandler() {
		AzkHelper.showLog("locateFailedHandler");
		// A failed lookup only stops the client; the page keeps its current city.
		stopBaiduGps();
	}

	@Override
	public void onReceiveLocation(BDLocation location) {
		AzkHelper.showLog("onReceiveLocation");
		// Looser than in Splash: a result counts as usable if it has a fix or a city name. For
		// example, no fix but a city of "X" is accepted.
		if (location == null
				|| (!AzkHelper.isFix(location) && location
						.getCity() == null)) {
			AzkHelper.showLog("location == null || 定位失败");
			mLocationClient.requestLocation();
		} else {
			try {
				SimpleDateFormat sdf = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				String date = sdf.format(new Date());
				if (!TextUtils.isEmpty(date)) {
					// Overwrites the time with the receipt time, so later isFreshLocation checks
					// measure from now.
					location.setTime(date);
				}
				AzkHelper.showLog(date);
			} catch (Exception e) {
				AzkHelper.showErrorLog(e);
			}

			stopBaiduGps();
			AzkApp app = AzkHelper.getApp(this);
			app.bdLocation = location;
			bdLocation = location;
			locateSucceedHandler();
			AzkHelper.showLog("location: " + bdLocation.toString());
		}
	}

	@Override
	public void onReceivePoi(BDLocation location) {
		AzkHelper.showLog("onReceivePoi");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops unconditionally; stopBaiduGps does nothing if the client is already idle.
		stopBaiduGps();
	}
}
