/*
 * Base for map screens. It holds the MapView found by id map_view and that view's controller, and
 * both stay null until a subclass calls initMapView after setting its content view.
 */
package com.dalrivik.goldcoupon.activities.map;

import com.dalrivik.goldcoupon.R;
import com.dalrivik.goldcoupon.activities.base.BaseActivity;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;

/**
 * 地图页面的基类。子类 setContentView 之后调用 initMapView()。
 */
public class BaseBaiduMap extends BaseActivity {

	protected MapView mapView;
	protected MapController mapController;

	/**
	 * 取布局中 id 为 map_view 的地图及其控制器
	 */
	protected void initMapView() {
		mapView = (MapView) findViewById(R.id.map_view);
		mapController = mapView.getController();
	}
}
