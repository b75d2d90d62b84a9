// Stand-in for the Baidu map SDK 2.x ItemizedOverlay: a layer holding marked items. Taps reach onTap from
// whoever calls it (this stand-in draws nothing and handles no touch).
package com.baidu.mapapi.map;

import android.graphics.drawable.Drawable;

import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.ArrayList;
import java.util.List;

public class ItemizedOverlay<T extends OverlayItem> extends Overlay {

	private final Drawable marker;
	private final MapView mapView;
	private final ArrayList<T> items = new ArrayList<T>();

	public ItemizedOverlay(Drawable marker, MapView mapView) {
		this.marker = marker;
		this.mapView = mapView;
	}

	public void addItem(T item) {
		items.add(item);
	}

	public void addItem(List<T> list) {
		items.addAll(list);
	}

	public T getItem(int index) {
		return items.get(index);
	}

	public ArrayList<T> getAllItem() {
		return items;
	}

	/** Called with the index of a tapped item; true when handled. */
	protected boolean onTap(int index) {
		return false;
	}

	/** Called with a tapped point of the map; true when handled. */
	public boolean onTap(GeoPoint point, MapView mapView) {
		return false;
	}
}
