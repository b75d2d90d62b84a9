/*
 * Map screen with bus, car and walking route buttons, built on the shared map base activity.
 */
package com.dalrivik.goldcoupon.activities.map;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.dalrivik.goldcoupon.R;

public class RouteBaiduMap extends BaseBaiduMap {

	private Button busRouteButton;
	private Button carRouteButton;
	private Button walkRouteButton;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// The layout must be set before initMapView, which looks up the route buttons in it.
		setContentView(R.layout.show_route);

		initMapView();

	}

	@Override
	protected void initMapView() {
		super.initMapView();

		busRouteButton = (Button) findViewById(R.id.bus_route);
		carRouteButton = (Button) findViewById(R.id.car_route);
		walkRouteButton = (Button) findViewById(R.id.walk_route);

		busRouteButton.setOnClickListener(generateRouteListener());
		carRouteButton.setOnClickListener(generateRouteListener());
		walkRouteButton.setOnClickListener(generateRouteListener());

	}

	/**
	 * Each call builds a new listener that dispatches on the clicked view's id, so the three
	 * buttons get separate instances.
	 */
	private View.OnClickListener generateRouteListener() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {

				default:
					break;
				}
			}
		};
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}
}
