/*
 * Shows one address on a map. The lat, lng, name and address extras are read, lat and lng default
 * to 0, and the point is converted from GCJ to Baidu. A single marker is drawn there and the map
 * is centered on it. Tapping the marker shows a dialog with the name and address. The open-in-map
 * button hands the unconverted coordinates to MapUtil.showInMap.
 */
package com.dalrivik.goldcoupon.activities.map;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.dalrivik.goldcoupon.R;
import com.dalrivik.goldcoupon.utils.AzkHelper;
import com.dalrivik.goldcoupon.utils.MapUtil;
import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.mapapi.utils.CoordinateConvert;
import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.ArrayList;

public class ShowAddress extends BaseBaiduMap {
    
	@Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.show_address);
        initMapView();

        double lat = getIntent().getDoubleExtra("lat", 0);
        double lng = getIntent().getDoubleExtra("lng", 0);
        AzkHelper.showLog("lat:" + lat + ", lng:" + lng);
        
        String name = getIntent().getStringExtra("name");
        if (!TextUtils.isEmpty(name)) {
        	TextView titleTextView = (TextView) findViewById(R.id.actionbar_title);
        	titleTextView.setText(name);
        }

        // Scales degrees to microdegrees, so 39.915 becomes 39915000.
        int latitude = (int) (lat * 1E6);
        int longititude = (int) (lng * 1E6);

        GeoPoint point_origin = new GeoPoint(latitude, longititude);
        GeoPoint point = CoordinateConvert.fromGcjToBaidu(point_origin);

        Drawable mark = getResources().getDrawable(R.drawable.icon_marka);
        
        PlacesItemizedOverlay placesItemizedOverlay = new PlacesItemizedOverlay(mark, this, mapView);

        String address = getIntent().getStringExtra("address");
        // Both texts pass through getDefaultText, so they are never empty, and the check in onTap
        // always lets the dialog open.
        placesItemizedOverlay.items.add(new OverlayItem(point, getDefaultText(name), getDefaultText(address)));

        // The same list is kept in items because onTap looks up the tapped entry by its index
        // there.
        placesItemizedOverlay.addItem(placesItemizedOverlay.items);
        mapView.getOverlays().add(placesItemizedOverlay);
        configMapView(point);
        
        // 打开到地图里
 		View openInMapview = findViewById(R.id.open_in_map);
 		if (openInMapview != null) {
 			openInMapview.setOnClickListener(new View.OnClickListener() {
 				
 		        @Override
 				public void onClick(View v) {
 		        	// Passes the original GCJ values and the raw name and address, which may be
 		        	// null, not the converted point or the placeholder text.
 		        	MapUtil.showInMap(getActivity(), name, address, lat, lng);
 				}
 			});
 		}
    }

    /**
     * Empty, null or the literal string "null" becomes the placeholder. For example, "null" gives
     * 暂无.
     */
    private String getDefaultText(String text) {
    	return TextUtils.isEmpty(text) || text.equals("null") ? "暂无" : text;
    }
    
    private void configMapView(final GeoPoint point){
        MapController mapController=mapView.getController();
        mapController.setCenter(point);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
	class PlacesItemizedOverlay extends ItemizedOverlay<OverlayItem> {
		public ArrayList<OverlayItem> items = new ArrayList<OverlayItem>();

		@SuppressWarnings("deprecation")
		public PlacesItemizedOverlay(Drawable marker, Context context, MapView mapView) {
			super(marker, mapView);
		}

		@Override
		protected boolean onTap(int index) {
			// The index matches the order of the list passed to addItem, which here holds one
			// item.
			OverlayItem item = items.get(index);
			String title = item.getTitle();
			String message = item.getSnippet();
			if (!TextUtils.isEmpty(title) || !TextUtils.isEmpty(message)) {
		        AlertDialog.Builder dialog = new AlertDialog.Builder(ShowAddress.this);
		        dialog.setTitle(title);
		        dialog.setMessage(message);
		        // The dialog can be closed by touching outside it.
		        AlertDialog alertDialog = dialog.show();
		        alertDialog.setCanceledOnTouchOutside(true);
			}
			
			return true;
		}
	}
}
