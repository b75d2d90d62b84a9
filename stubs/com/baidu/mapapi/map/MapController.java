// Stand-in for the Baidu map SDK 2.x MapController: keeps the centre and zoom level of a MapView.
package com.baidu.mapapi.map;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MapController {

	private static final int MIN_ZOOM = 3;
	private static final int MAX_ZOOM = 19;
	/** Span in microdegrees that one screen shows at the closest zoom level. */
	private static final int MAX_ZOOM_SPAN = 2000;

	private GeoPoint center;
	private int zoom = 12;

	public void setCenter(GeoPoint center) {
		this.center = center;
	}

	public void animateTo(GeoPoint point) {
		center = point;
	}

	public void setZoom(int zoom) {
		this.zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
	}

	/** Picks the closest zoom level whose screen covers both spans; each level out doubles the span. */
	public void zoomToSpan(int latSpanE6, int lngSpanE6) {
		int span = Math.max(latSpanE6, lngSpanE6);
		int level = MAX_ZOOM;
		for (long covered = MAX_ZOOM_SPAN; covered < span && level > MIN_ZOOM; covered *= 2) {
			level--;
		}
		zoom = level;
	}
}
