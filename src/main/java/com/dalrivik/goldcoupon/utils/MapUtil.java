/*
 * Opens a shop location in an external map app or in the in-app ShowAddress screen, and renders a
 * View to a Bitmap. Both showMap and showInMap build a geo: URI with createMapUri and prefer an
 * installed Google Maps activity. Otherwise they let the system pick its default handler, and when
 * that handler is a Baidu activity the point is first converted with convertToBaiduLatLng and the
 * URI is rebuilt. They differ only when no app can handle the URI: showMap falls back to
 * goMapInApp, while showInMap shows a toast.
 */
package com.dalrivik.goldcoupon.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Pair;
import android.view.View;

import com.dalrivik.goldcoupon.activities.map.ShowAddress;
import com.baidu.mapapi.utils.CoordinateConvert;
import com.baidu.platform.comapi.basestruct.GeoPoint;

import org.json.JSONArray;

import java.util.List;
import java.util.Locale;

public class MapUtil {
	public static Uri createMapUri(String title, double lat, double lng) {
		// The map centre is 0,0 and the point goes in the query. %f prints six decimals with a dot
		// in any locale, e.g. 39.915123,116.403963.
		final String location = "geo:0,0?q=%f,%f(商户位置)";
		final String uri = String.format(Locale.US, location, lat, lng);		
		Uri map = Uri.parse(uri);
		AzkHelper.showLog("uri: " + map);
		return map;
	}

	public static Pair<Double, Double> convertToBaiduLatLng(
			double sourceLatitude, double sourceLongitude) {
		// GeoPoint takes coordinates as integer millionths of a degree, so each value is scaled by
		// 1E6. The cast truncates toward zero, e.g. 39.9151237 becomes 39915123, so any precision
		// past six decimals is lost.
		int latitude = (int) (sourceLatitude * 1E6);
		int longititude = (int) (sourceLongitude * 1E6);
		GeoPoint point_origin = new GeoPoint(latitude, longititude);
		GeoPoint point = CoordinateConvert.fromGcjToBaidu(point_origin);
		// Dividing by 1e6 turns the converted E6 integers back into degrees, returned as
		// (latitude, longitude).
		double latBaidu = point.getLatitudeE6() / 1e6;
		double lngBaidu = point.getLongitudeE6() / 1e6;
		return new Pair<Double, Double>(latBaidu,
				lngBaidu);
	}

	public static void showMap(Context context, String shopName,
			String shopAddress, JSONArray locArray) {
		try {
			// The array holds longitude at index 0 and latitude at index 1, e.g. [116.40, 39.91].
			// A short array or a non-numeric entry throws, the error is logged, and no map is
			// shown.
			double lat = locArray.getDouble(1);
			double lng = locArray.getDouble(0);
			showMap(context, shopName, shopAddress, lat, lng);
		} catch (Exception e) {
			AzkHelper.showErrorLog(e);
		}
	}
    public static void goRounte(Context context,double slat,double slng,double dlat, double dlng){
    }

	public static void showMap(Context context, String shopName,
			String shopAddress, double lat, double lng) {
		Uri map = createMapUri(shopName, lat, lng);
		Intent mapIntent = new Intent(Intent.ACTION_VIEW, map);

		PackageManager packageManager = context.getPackageManager();
		final String GOOGLE_MAPS_PACKAGE_NAME = "com.google.android.apps.maps";
		AzkHelper.showLog("----------------------");
		// Lists every activity that can view the geo URI, so Google Maps can be picked directly
		// even when another app is the default.
		List<ResolveInfo> resolves = packageManager.queryIntentActivities(
				mapIntent, PackageManager.MATCH_DEFAULT_ONLY);
		for (ResolveInfo resolve : resolves) {
			ActivityInfo activity = resolve.activityInfo;
			String packageName = activity.packageName;
			boolean isValid = packageName
					.equals(GOOGLE_MAPS_PACKAGE_NAME);
			if ((packageName != null) && isValid) {
				AzkHelper.showLog("用谷歌地图打开");
				// Setting the class name makes the intent explicit, so no chooser appears and
				// Google Maps receives the unconverted coordinates.
				mapIntent.setClassName(packageName, activity.name);
				context.startActivity(mapIntent);
				return;
			}
		}

		// Reached only when Google Maps is not among the handlers; this asks for the single
		// activity the system would use for the intent.
		ResolveInfo mInfo = packageManager.resolveActivity(mapIntent,
				PackageManager.MATCH_DEFAULT_ONLY);

		if ( (mInfo == null) ) {			
			goMapInApp(context, shopName, shopAddress, lat, lng);		
		} else {
			// Baidu apps are recognised by "com.baidu" anywhere in the activity class name, and
			// only they get converted coordinates.
			if(mInfo.activityInfo.name.contains("com.baidu")){
			try {
				AzkHelper.showLog("转换前经纬度: " + lat + ", " + lng);
				Pair<Double, Double> baiduPair = convertToBaiduLatLng(lat, lng);
				double latBaidu = baiduPair.first;
				double lngBaidu = baiduPair.second;
				AzkHelper.showLog("转换后经纬度: " + latBaidu + ", " + lngBaidu);
				mapIntent.setData(createMapUri(shopName,
						latBaidu, lngBaidu));
			} catch (Exception e) {
				// If the conversion fails, the original URI stays on the intent and the map still
				// opens below.
				AzkHelper.showErrorLog(e);
			}
			}
			
			context.startActivity(mapIntent);
		}
	}

	/**
	 * Uses the same handler selection as showMap. The only difference is the no-handler branch,
	 * which shows a "no map app installed" toast instead of opening the in-app map.
	 */
	public static void showInMap(Context context, String shopName,
			String shopAddress, double lat, double lng) {
		Uri map = createMapUri(shopName, lat, lng);
		Intent mapIntent = new Intent(Intent.ACTION_VIEW, map);

		PackageManager packageManager = context.getPackageManager();
		final String GOOGLE_MAPS_PACKAGE_NAME = "com.google.android.apps.maps";
		AzkHelper.showLog("----------------------");
		List<ResolveInfo> resolves = packageManager.queryIntentActivities(
				mapIntent, PackageManager.MATCH_DEFAULT_ONLY);
		for (ResolveInfo resolve : resolves) {
			ActivityInfo activity = resolve.activityInfo;
			String packageName = activity.packageName;
			boolean isValid = packageName
					.equals(GOOGLE_MAPS_PACKAGE_NAME);
			if ((packageName != null) && isValid) {
				AzkHelper.showLog("用谷歌地图打开");
				mapIntent.setClassName(packageName, activity.name);
				context.startActivity(mapIntent);
				return;
			}
		}

		ResolveInfo mInfo = packageManager.resolveActivity(mapIntent,
				PackageManager.MATCH_DEFAULT_ONLY);
		if (mInfo == null) {
			AzkHelper.showToast(context, "没有安装地图软件");
		} else {
			if(mInfo.activityInfo.name.contains("com.baidu")){
			try {
				AzkHelper.showLog("转换前经纬度: " + lat + ", " + lng);
				Pair<Double, Double> baiduPair = convertToBaiduLatLng(lat, lng);
				double latBaidu = baiduPair.first;
				double lngBaidu = baiduPair.second;
				AzkHelper.showLog("转换后经纬度: " + latBaidu + ", " + lngBaidu);
				mapIntent.setData(createMapUri(shopName,
						latBaidu, lngBaidu));
			} catch (Exception e) {
				AzkHelper.showErrorLog(e);
			}
		}
			
			context.startActivity(mapIntent);

		}
	}
	
	public static void goMapInApp(Context context, String shopName,
			String shopAddress, double lat, double lng){
		AzkHelper.showLog("no relative activity");
		// Opens the app's own ShowAddress screen, passing the raw coordinates and shop text as
		// extras under the keys lat, lng, name and address.
		Intent mapIntentDefault = new Intent(context, ShowAddress.class);
		mapIntentDefault.putExtra("lat", lat);
		mapIntentDefault.putExtra("lng", lng);
		mapIntentDefault.putExtra("name", shopName);
		mapIntentDefault.putExtra("address", shopAddress);

		context.startActivity(mapIntentDefault);
	}
	public static Bitmap getBitmapFromView(View view){
		// Drops any earlier cache so the bitmap reflects the view as measured and laid out below.
		// The returned bitmap is the view's own drawing cache, so the next call to this method
		// destroys it.
		view.destroyDrawingCache();
		
		// UNSPECIFIED specs let the view report its natural size, which also works for a view that
		// has not been attached to a window.
		view.measure(View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED), View.MeasureSpec
				.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		
		view.layout(0, 0, view.getMeasuredWidth(),
				view.getMeasuredHeight());
		view.setDrawingCacheEnabled(true);
		return view.getDrawingCache(true);
	}
}
