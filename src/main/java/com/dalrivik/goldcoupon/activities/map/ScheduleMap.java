/*
 * Shows scheduled food items near the user on a map. onCreate builds the map, clears its overlays,
 * adds the location layer and creates the marker overlay. requestGps then either reuses a fresh
 * location held by the app or starts the location client with a timeout. A fix or the timeout both
 * lead to doTask, whose callback turns the response into markers, converts them from GCJ to Baidu
 * coordinates and zooms to fit them. Tapping a marker opens a single or a scrolling multi-row
 * popup whose rows open the food detail screen. Tapping the map elsewhere removes both popups.
 */
package com.dalrivik.goldcoupon.activities.map;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dalrivik.goldcoupon.AzkApp;
import com.dalrivik.goldcoupon.R;
import com.dalrivik.goldcoupon.activities.FoodDetailActivity;
import com.dalrivik.goldcoupon.config.Api;
import com.dalrivik.goldcoupon.config.Constants;
import com.dalrivik.goldcoupon.http.Http;
import com.dalrivik.goldcoupon.http.Response;
import com.dalrivik.goldcoupon.interfaces.GPSLocate;
import com.dalrivik.goldcoupon.model.FoodNew;
import com.dalrivik.goldcoupon.model.Schedule;
import com.dalrivik.goldcoupon.model.ScheduleForMap;
import com.dalrivik.goldcoupon.task.DalrivikTask;
import com.dalrivik.goldcoupon.task.BaseAsyncTask;
import com.dalrivik.goldcoupon.utils.AzkHelper;
import com.dalrivik.goldcoupon.utils.ScreenMetrics;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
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
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ScheduleMap extends BaseBaiduMap implements GPSLocate, BDLocationListener {
	LocationClient mLocationClient;
	MyLocationOverlay myLocationOverlay;
	LocationData locData = null;
	private BDLocation bdLocation;
	private MyOverlay mOverlay;
	private DalrivikTask dalrivikTask;
	private Handler handler = new Handler();
	
	// 弹出框
	private ViewGroup popSingleView;
	private ViewGroup popMultipleView;
	private MapView.LayoutParams layoutParam;
	/**
	 * The popup offsets are converted from dip to pixels here, as field initializers, before
	 * onCreate runs. They are used with BOTTOM_CENTER anchoring at the tapped marker's point, 56dp
	 * along x and minus 50dp along y.
	 */
	private int x = ScreenMetrics.getDipToPxInt(56, this);
	private int y = -ScreenMetrics.getDipToPxInt(50, this);
	
	/**
	 * doHttp builds the GET request, and doSuccess receives the response body and draws the
	 * markers. Any parse or drawing error in doSuccess is only logged, so the map is left without
	 * markers.
	 */
	private DalrivikTask.AbstractHttpCallback httpCallback = new DalrivikTask.AbstractHttpCallback() {

		@Override
		public void doSuccess(String returnString) {
			try {
				// Null entries in the parsed array are dropped so that the sort and the loop below
				// never dereference null.
				List<ScheduleForMap> parsedList = JSONObject.parseObject(returnString, new TypeReference<ArrayList<ScheduleForMap>>(){});
				List<ScheduleForMap> dataList = new ArrayList<ScheduleForMap>();
				for (ScheduleForMap meMap: parsedList) {
					if (meMap != null) {
						dataList.add(meMap);
					}
				}
				
				// 按纬度从大到小排序
				int len = dataList.size();
				// Sorts by latitude, highest first, comparing the E6 difference cast to int. For
				// example, loc2 at latitude 31.2 and loc1 at 30.1 give 1100000, which is positive,
				// so meMap2 sorts ahead of meMap1.
				Collections.sort(dataList, new Comparator<ScheduleForMap>() {

					@Override
					public int compare(ScheduleForMap meMap1, ScheduleForMap meMap2) {
						double[] loc1 = meMap1.getLoc();
						double[] loc2 = meMap2.getLoc();
						return (int) (loc2[1] * 1E6 - loc1[1] * 1E6);
					}
				});
				AzkHelper.showLog("len: " + len);
	
				for (ScheduleForMap scheduleMap: dataList) {
					double[] loc = scheduleMap.getLoc();
					// getLoc is read as [longitude, latitude] and scaled to microdegrees. For
					// example, 31.234567 becomes 31234567.
					int latitude = (int) (loc[1] * 1E6);
					int longititude = (int) (loc[0] * 1E6);
					GeoPoint point_origin = new GeoPoint(latitude, longititude);
					// Server coordinates are treated as GCJ-02 and converted to Baidu coordinates
					// before drawing, so markers line up with the Baidu base map.
					GeoPoint point = CoordinateConvert.fromGcjToBaidu(point_origin);
					
					MyOverlayItem overlayItem = new MyOverlayItem(point, scheduleMap.getName(), "");
					overlayItem.setScheduleForMap(scheduleMap);
					
					// Every item goes into the single overlay created by initShopOverlay, so that
					// overlay must exist before any response arrives.
					mOverlay.addItem(overlayItem);
				}
	
				mapView.getOverlays().add(mOverlay);
				mapView.refresh();
				// fitPoints reads the converted Baidu points back from the overlay, not the raw
				// server values.
				fitPoints(mOverlay.getAllItem());
					
			} catch (Exception e) {
				AzkHelper.showErrorLog(e);
			}
			
		}
		
		// Builds a bounding box in microdegrees. The starting values are the opposite extremes, so
		// the first point sets all four edges. With an empty list, the center stays at (0,0) and
		// the spans become 198000000 by 396000000.
		private void fitPoints(List<OverlayItem> odiList) {
			// 初始状态
			int nwLat = -90000000; // 西北维度
			int nwLng = 180000000; // 西北经度
			int seLat = 90000000; // 东南维度
			int seLng = -180000000; // 东南经度

			// 如果有数据,根据数据获取适合的缩放和中心点
			for (OverlayItem item : odiList) {
				GeoPoint p = item.getPoint();
				nwLat = Math.max(nwLat, p.getLatitudeE6());
				nwLng = Math.min(nwLng, p.getLongitudeE6());
				seLat = Math.min(seLat, p.getLatitudeE6());
				seLng = Math.max(seLng, p.getLongitudeE6());
			}

			GeoPoint center = new GeoPoint((nwLat + seLat) / 2,
					(nwLng + seLng) / 2);

			// Pads each span by 10% so edge markers are not clipped. Latitudes 31000000 and
			// 31100000 differ by 100000, giving a span of 110000.
			int spanLatDelta = (int) (Math.abs(nwLat - seLat) * 1.1);
			int spanLngDelta = (int) (Math.abs(seLng - nwLng) * 1.1);

			mapController.setCenter(center);
			mapController.zoomToSpan(spanLatDelta, spanLngDelta);
		}
		
		@Override
		public Response doHttp(String... params) throws IOException {
			// Reads the app-wide location, not the activity field. lat and lng are sent only when
			// that location exists, so a request made after a failed fix carries no position.
			HashMap<String, Object> getHashMap = new HashMap<String, Object>();
			BDLocation bdLocation = AzkHelper.getApp(getActivity()).bdLocation;
			if (bdLocation != null) {
				AzkHelper.showLog("post with location");
				getHashMap.put("lat", bdLocation.getLatitude());
				getHashMap.put("lng", bdLocation.getLongitude());
			}
			return Http.get(Api.SCHEDULE_MAP).with(getHashMap).go();
		}
	};

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.schedule_map);
		initMapView();
		initLocationOverlay();
		initShopOverlay();
		initBaiduGps();
		requestGps();
	}
    
    @Override
	public void initMapView() {
		super.initMapView();

		// 设置初始缩放级别
		mapController.setZoom(16);
		
		// 地图点击弹出框
		popSingleView = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.overlay_single, null);
		popSingleView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				clickHandler(v);
			}
		});
		
		popMultipleView = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.overlay_multiple, null);
	}
	
	/**
	 * The tag is the FoodNew that initPopViewData or onTap attached to the clicked view. A view
	 * with no tag does nothing.
	 */
	private void clickHandler(View v) {
		if (v.getTag() != null) {
			FoodNew food = (FoodNew) v.getTag();
			Intent intent = new Intent(getActivity(), FoodDetailActivity.class);
			intent.putExtra("food_id", food.getId());
			startActivity(intent);
		}
	}
	
	private void initShopOverlay() {
		mOverlay = new MyOverlay(getResources().getDrawable(R.drawable.ic_marker_schedule), mapView);
	}

	/**
	 * Clears every overlay before adding the location layer, so it must run before the schedule
	 * overlay is added to the map.
	 */
	private void initLocationOverlay() {
		myLocationOverlay = new MyLocationOverlay(mapView);
		locData = new LocationData(); // 定位数据
		myLocationOverlay.setData(locData);
		mapView.getOverlays().clear();
		mapView.getOverlays().add(myLocationOverlay); // 添加定位图层
		myLocationOverlay.enableCompass(); // 启用指南针
		mapView.refresh();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels a pending request and stops locating, so no callback reaches the map after destruction.
		BaseAsyncTask.cancelTask(dalrivikTask);
		stopBaiduGps();
	}

	@Override
	public void initBaiduGps() {
		// Shares the app's location client and its last known location instead of creating a new
		// client.
		AzkApp app = AzkHelper.getApp(this);
		mLocationClient = app.mLocationClient;
		bdLocation = app.bdLocation;
	}

	@Override
	public void startBaiduGps() {
		// The started check keeps the listener from being registered twice. The timeout posted
		// here is removed again in stopBaiduGps.
		if (mLocationClient != null && !mLocationClient.isStarted()) {
			AzkHelper.showLog("startBaiduGps");
			mLocationClient.registerLocationListener(this); // 注册监听函数
			mLocationClient.start();
			// 启动超时handler
			handler.postDelayed(timeupHandler, Constants.GPS_TIMEOUT);
		}
	}
	
	@Override
	public void stopBaiduGps() {
		if (mLocationClient != null && mLocationClient.isStarted()) {
			AzkHelper.showLog("stopBaiduGps");
			mLocationClient.stop();
			mLocationClient.unRegisterLocationListener(this); // 注销监听函数
			handler.removeCallbacks(timeupHandler);
		}
	}

	@Override
	public void locateFailedHandler() {
		AzkHelper.showLog("locateFailedHandler");
		stopBaiduGps();
		failHandler();
	}
	
	private void failHandler() {
		AzkHelper.showToast(this, "读取不到当前地理位置");
		doTask();
	}

	@Override
	public void locateSucceedHandler() {
		
	}
	
	private void successHandler() {
		showLocationOverlay();
		doTask();
	}
	
	/**
	 * Cancels any earlier request so only one task at a time can add markers. The loading view is
	 * handed to the task.
	 */
	private void doTask() {
		BaseAsyncTask.cancelTask(dalrivikTask);
		dalrivikTask = new DalrivikTask(getActivity(), httpCallback);
		dalrivikTask.setLoading(findViewById(R.id.loading));
		dalrivikTask.execute("");
	}

	@Override
	public void onReceiveLocation(BDLocation location) {
		AzkHelper.showLog("onReceiveLocation");
		// Anything but a fix makes another request, and this repeats until a fix arrives or the timeout fires.
		if (location == null || !AzkHelper.isFix(location)) {
			AzkHelper.showLog("location == null || 定位失败");
			mLocationClient.requestLocation();
			return;
		}
		// 设置时间格式
		try {
			// Stamps the fix with the current local time, which requestGps later checks through
			// isFreshLocation.
			SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String time = sDateFormat.format(new Date());
			if (!TextUtils.isEmpty(time)) {
				location.setTime(time);
			}
			AzkHelper.showLog(time);
		} catch (Exception e) {
			AzkHelper.showErrorLog(e);
		}
		
		// 不再需要定位
		stopBaiduGps();
		// 保存至全局
		AzkApp app = AzkHelper.getApp(this);
		// Saved on the app so doHttp and later screens can reuse it without locating again.
		app.bdLocation = location;
		bdLocation = location;
		successHandler();
		AzkHelper.showLog("location: " + bdLocation.getLatitude() + ", " + bdLocation.getLongitude());
	}
	
	private void showLocationOverlay() {
		AzkHelper.showLog("showLocationOverlay");
		if (bdLocation != null) {
			// Converts the fix from GCJ to Baidu, then back to degrees for LocationData, so the
			// location layer and markers share one coordinate system.
			int latitude = (int) (bdLocation.getLatitude() * 1E6);
			int longititude = (int) (bdLocation.getLongitude() * 1E6);
			GeoPoint point_origin = new GeoPoint(latitude, longititude);
			GeoPoint point = CoordinateConvert.fromGcjToBaidu(point_origin);

			locData.latitude = (double) point.getLatitudeE6() / 1E6;
			locData.longitude = (double) point.getLongitudeE6() / 1E6;
			locData.accuracy = bdLocation.getRadius();
			locData.direction = bdLocation.getDerect();
			myLocationOverlay.setData(locData);
			mapView.refresh();
			mapController.setCenter(point);
		}
	}

	@Override
	public void onReceivePoi(BDLocation location) {
		
	}

	@Override
	public void requestGps() {
		stopBaiduGps();
		// A stored location is reused only if it exists, its latitude is not Double.MIN_VALUE, and
		// its time passes isFreshLocation. Otherwise a new fix is requested.
		if (bdLocation != null && bdLocation.getLatitude() != Double.MIN_VALUE && AzkHelper.isFreshLocation(bdLocation.getTime())) {
			AzkHelper.showLog("ExploreActivity location is fresh: " + bdLocation.getTime());
			successHandler();
		} else {
			startBaiduGps();
		}
	}
	
	private Runnable timeupHandler = new Runnable() {

		@Override
		public void run() {
			// Skips the failure path once the activity is finishing, so no toast or request starts
			// while it closes.
			if (!getActivity().isFinishing()) {
				AzkHelper.showLog("gps读取超时");
				locateFailedHandler();
			}
		}
	};
	
	private class MyOverlay extends ItemizedOverlay<OverlayItem> {
		public MyOverlay(Drawable mark, MapView mapView) {
			super(mark, mapView);
		}

		@Override
		public boolean onTap(int i) {
			MyOverlayItem item = (MyOverlayItem) getItem(i);
			ScheduleForMap scheduleMap = item.getScheduleForMap();
			ArrayList<Schedule> schedules = scheduleMap.getTodos();
			int len = schedules.size();
			layoutParam = new MapView.LayoutParams(
					MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT,
					item.getPoint(), x, y,
					MapView.LayoutParams.BOTTOM_CENTER);
			
			if (len == 1) {
				initPopViewData(item);
				mapView.addView(popSingleView, layoutParam);
			} else {
				ViewGroup listGroup = (ViewGroup) popMultipleView.findViewById(R.id.list);
				ScrollView scrollView = (ScrollView) popMultipleView.getChildAt(0);
				// Resets the scroll view to wrap content on every tap, so a fixed height from an
				// earlier, longer list does not carry over.
				popMultipleView.updateViewLayout(scrollView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
				listGroup.removeAllViews();
				
				int itemHeight = 0;
				int maxItemNum = 3;
				for (int index = 0; index < len; index++) {
					Schedule schedule = schedules.get(index);
					View itemOverlayView = LayoutInflater.from(
							getActivity()).inflate(R.layout.item_overlay_multiple, null);
					
					ImageView imageView = (ImageView) itemOverlayView.findViewById(R.id.image);
					TextView foodNameTextView = (TextView) itemOverlayView.findViewById(R.id.food_name);
					TextView shopNameTextView = (TextView) itemOverlayView.findViewById(R.id.shop_name);
					
					FoodNew food = schedule.getFood();
					ImageLoader.getInstance().displayImage(food.getImageUrl(), imageView);
					foodNameTextView.setText("" + food.getName());
					shopNameTextView.setText("" + scheduleMap.getName());
									
					// Only the first row is measured, and only when there are more than three
					// rows. With 5 rows of 60px, the scroll view is fixed at 180px and shows three
					// rows at a time.
					if (itemHeight == 0 && len > maxItemNum) {
						measureView(itemOverlayView);
						itemHeight = itemOverlayView.getMeasuredHeight();
						popMultipleView.updateViewLayout(scrollView, new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT, itemHeight * maxItemNum));
					}
					itemOverlayView.setTag(food);
					itemOverlayView.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							clickHandler(v);
						}
					});
					listGroup.addView(itemOverlayView);
				}
				
				mapView.addView(popMultipleView, layoutParam);
			}

			// Centers the tapped marker and returns true to mark the tap as handled.
			mapController.animateTo(item.getPoint());
			return true;
		}
		
		private void initPopViewData(MyOverlayItem item) {
			try {
				ImageView imageView = (ImageView) popSingleView.findViewById(R.id.image);
				TextView foodNameTextView = (TextView) popSingleView.findViewById(R.id.food_name);
				TextView shopNameTextView = (TextView) popSingleView.findViewById(R.id.shop_name);
				
				ScheduleForMap scheduleForMap = item.getScheduleForMap();
				Schedule schedule = scheduleForMap.getTodos().get(0);
				FoodNew food = schedule.getFood();
				ImageLoader.getInstance().displayImage(food.getImageUrl(), imageView);
				foodNameTextView.setText("" + food.getName());
				shopNameTextView.setText("" + scheduleForMap.getName());
				
				// 设置标签
				popSingleView.setTag(food);
			} catch (Exception e) {
				AzkHelper.showErrorLog(e);
			}
		}
		
		/**
		 * 测量View
		 */
		private void measureView(View child) {
			// Rows are inflated with a null parent, so their params are usually null and the
			// default is used. A positive height is measured exactly; otherwise the height is left
			// unspecified so the row reports its content height.
			ViewGroup.LayoutParams p = child.getLayoutParams();
			if (p == null) {
				p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			}

			int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
			int lpHeight = p.height;
			int childHeightSpec;
			if (lpHeight > 0) {
				childHeightSpec = View.MeasureSpec.makeMeasureSpec(lpHeight, View.MeasureSpec.EXACTLY);
			} else {
				childHeightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			}
			child.measure(childWidthSpec, childHeightSpec);

		}

		/**
		 * Removes both popups on a map tap and returns false so the tap is not consumed.
		 */
		@Override
		public boolean onTap(GeoPoint pt, MapView mMapView) {
			// 在此消除弹出框
			mapView.removeView(popSingleView);
			mapView.removeView(popMultipleView);
			return false;
		}
	}
	
	private class MyOverlayItem extends OverlayItem {
		
		private ScheduleForMap schedule;

		public MyOverlayItem(GeoPoint point, String title, String snippet) {
			super(point, title, snippet);
		}

		public ScheduleForMap getScheduleForMap() {
			return schedule;
		}

		public void setScheduleForMap(ScheduleForMap schedule) {
			this.schedule = schedule;
		}
	}
	
}
