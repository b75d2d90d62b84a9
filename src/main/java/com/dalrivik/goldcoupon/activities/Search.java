/*
 * Runs a search screen that needs the user's location before it queries the server. Submitting the
 * text box either reuses a fresh cached location or starts the Baidu location client, which is
 * bounded by a timeout. Once located, a paged search request is built from the query, location,
 * sort order and search type. Its food or shop results fill a pull-to-refresh list that supports
 * reload and load-more. The region, category, order and type popups change the last request map
 * (lastHashMap) or the labels it is read from, then resend it. The fields page, isLoadingMore,
 * fromSearch and lastHashMap carry state between the callbacks.
 */
package com.dalrivik.goldcoupon.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalrivik.goldcoupon.AzkApp;
import com.dalrivik.goldcoupon.R;
import com.dalrivik.goldcoupon.activities.base.BaseActivity;
import com.dalrivik.goldcoupon.adapter.RegionAdapter;
import com.dalrivik.goldcoupon.adapter.SearchShopResultAdapter;
import com.dalrivik.goldcoupon.adapter.StreetAdapter;
import com.dalrivik.goldcoupon.adapter.TagFoodAdapter;
import com.dalrivik.goldcoupon.config.Api;
import com.dalrivik.goldcoupon.config.Constants;
import com.dalrivik.goldcoupon.http.ErrorHandler;
import com.dalrivik.goldcoupon.http.Http;
import com.dalrivik.goldcoupon.http.Response;
import com.dalrivik.goldcoupon.interfaces.GPSLocate;
import com.dalrivik.goldcoupon.model.FoodNew;
import com.dalrivik.goldcoupon.model.Place;
import com.dalrivik.goldcoupon.model.Region;
import com.dalrivik.goldcoupon.model.SearchResult;
import com.dalrivik.goldcoupon.model.ShopSearch;
import com.dalrivik.goldcoupon.task.BaseAsyncTask;
import com.dalrivik.goldcoupon.task.CommonTask;
import com.dalrivik.goldcoupon.utils.AzkHelper;
import com.dalrivik.goldcoupon.utils.ScreenMetrics;
import com.dalrivik.goldcoupon.utils.StringUtils;
import com.alibaba.fastjson.JSONObject;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Implements GPSLocate for the locate cycle, and BDLocationListener so the screen can register
 * itself with the app's shared location client.
 */
public class Search extends BaseActivity implements GPSLocate, BDLocationListener {
	private BDLocation bdLocation;
	private LocationClient mLocationClient;
	private PullToRefreshListView mListView;
	private View emptyView;
	private TextView filterTypeTextView;
	private EditText searchEditText;
	private TagFoodAdapter searchFoodAdapter;
	private SearchShopResultAdapter searchShopAdapter;
	private PopupWindow popupWindow;
	private TextView resultFilterRegionTextView;
	private TextView resultFilterCategoryTextView;
	private TextView resultFilterOrderTextView;
	private View loadingView;
	private TextView loadingTextView;
	private View searchContentView;
	private View resultFilterWrapperView;
	/**
	 * Sort order sent as order_by: DISTANCE becomes "distance" and HOT becomes "want".
	 * resetFilterView sets it back to DISTANCE.
	 */
	private FoodType foodType = FoodType.DISTANCE;
	/**
	 * Labels of the order popup. Index 0 maps to DISTANCE and any other index to HOT, and
	 * resetFilterView shows index 0.
	 */
	private String[] orders = new String[] {"按距离", "按人气"};
	/**
	 * Filled from the response of a new search and read by the region and category popups, so both
	 * popups are empty before the first result arrives.
	 */
	private ArrayList<Region> curRegions = new ArrayList<Region>();
	private ArrayList<String> curCategories = new ArrayList<String>();
	/**
	 * The empty-state children that showEmptyView switches between; exactly one of them is visible
	 * when the empty container shows.
	 */
	private int [] emptyResIds = new int[] {
			R.id.empty_nothing, R.id.empty_locate, 
			R.id.empty_timeout, R.id.empty_server,
			R.id.empty_network
	};
	/**
	 * Page number that doHttp writes into every request. Any new search or filter resets it to 1,
	 * and loadMore increments it.
	 */
	private int page = 1;
	private int perPage = 25;
	/**
	 * The map most recently sent by doHttp. Filters and loadMore put keys into this same object,
	 * so region, coordinates and category persist across refreshes until a new search builds a
	 * fresh map.
	 */
	private HashMap<String, Object> lastHashMap;
	/**
	 * At most one search is in flight; doSearchTask cancels the previous task before starting
	 * another.
	 */
	private CommonTask<HashMap<String, Object>> searchTask;
	private Handler handler = new Handler();
	/**
	 * True from a submit in the text box until end() of the next request. It forces the loading
	 * mask and makes doSuccess reset the filter bar and take new region and category lists.
	 */
	private boolean fromSearch;
	/**
	 * True while a pull-up page load runs. It makes doSuccess append instead of replacing the
	 * adapter, and lets doFailed roll page back.
	 */
	private boolean isLoadingMore;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);
		initView();
		initBaiduGps();
		
		// Runs after initView has found loadingView; before that, hideLoadingMask would do
		// nothing.
		hideLoadingMask();
	}

	/** 初始化界面. */
	private void initView() {
		initEmptyView();
		initFilterView();
		
		filterTypeTextView = (TextView) findViewById(R.id.filter_type);
		filterTypeTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTypeFilter();
			}
		});
		
		loadingView = findViewById(R.id.loading);
		loadingTextView = (TextView) findViewById(R.id.loading_text);
		
		searchEditText = (EditText) findViewById(R.id.search_edit);
		searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Any editor action starts a new search from page 1. The query is only sent after
				// requestGps has a location.
				page = 1;
				fromSearch = true;
				requestGps();
				// Returning false leaves the editor's default action handling in place.
				return false;
			}
		});
		
		// Focus and the soft keyboard are requested 200 ms later rather than during onCreate.
		searchEditText.postDelayed(new Runnable() {
			public void run() {
				searchEditText.requestFocus();
				AzkHelper.showImm(searchEditText, getApplicationContext());
			}
		}, 200);
		
		initListView();
	}

	private void initFilterView() {
		resultFilterWrapperView = findViewById(R.id.result_filter);
		resultFilterRegionTextView = (TextView) findViewById(R.id.region_filter_text);
		resultFilterRegionTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPopuWindowPlace();
			}
		});
		
		resultFilterCategoryTextView = (TextView) findViewById(R.id.category_filter_text);
		resultFilterCategoryTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPopuWindowCategory();
			}
		});
		
		resultFilterOrderTextView = (TextView) findViewById(R.id.order_filter_text);
		resultFilterOrderTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPopuWindowOrder();
			}
		});
		
		searchContentView = findViewById(R.id.search_content);
		
		resetFilterView();
	}
	
	/**
	 * Restores the filter bar labels. Clearing the region tag means the place popup opens with no
	 * district checked.
	 */
	private void resetFilterView() {
		resultFilterRegionTextView.setText("附近");
		resultFilterRegionTextView.setTag(null);
		resultFilterCategoryTextView.setText("菜系");
		resultFilterOrderTextView.setText(orders[0]);
		foodType = FoodType.DISTANCE;
	}
	
	/** 弹出行政区 */
	private void showPopuWindowPlace() {
		closePopupWindow();
		View popView = LayoutInflater.from(this).inflate(R.layout.filter_place, null);
		
		ListView districtListView = (ListView) popView.findViewById(R.id.district_list);
		// Districts come from the latest search response held in curRegions.
		final RegionAdapter districtAdapter = new RegionAdapter(curRegions, this);
		districtListView.setAdapter(districtAdapter);
		String curPlaceName = "";
		// The tag holds the street name picked last; it stays null until a street is chosen.
		if (resultFilterRegionTextView.getTag() != null) {
			curPlaceName = resultFilterRegionTextView.getTag().toString();
		}
		AzkHelper.showLog("curPlaceName: " + curPlaceName);
		
		// The adapter's own lookup by place name; -1 skips the pre-selection block below.
		int districtPos = districtAdapter.getCheckedPosition(curPlaceName);
		AzkHelper.showLog("checkedPos: " + districtPos);
		
		final ListView streetListView = (ListView) popView.findViewById(R.id.street_list);
		final StreetAdapter streetAdapter = new StreetAdapter(new ArrayList<Place>(), this);
		streetListView.setAdapter(streetAdapter);
		
		if (districtPos > -1) {
			districtListView.setItemChecked(districtPos, true);
			districtListView.setSelection(districtPos);
			Region district = districtAdapter.getItem(districtPos);
			// The street column shows the neighborhoods of the pre-selected district, and the
			// stored name is then looked up among them.
			streetAdapter.replaceAll(district.getNeighborhoods());
			
			int streetCheckedPos = streetAdapter.getCheckedPosition(curPlaceName);
			AzkHelper.showLog("streetCheckedPos: " + streetCheckedPos);
			
			streetListView.setItemChecked(streetCheckedPos, true);
			streetListView.setSelection(streetCheckedPos);
		}
		
		districtListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Region district = districtAdapter.getItem(position);
				// Picking a district only fills the street column; a search starts only when a
				// street is picked.
				streetAdapter.replaceAll(district.getNeighborhoods());
				streetListView.setItemChecked(-1, true);
			}
		});
		
		streetListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Place place = streetAdapter.getItem(position);
				String placeName = place.getName();
				AzkHelper.showLog("street: " + placeName);
				
				// Without a previous request there is nothing to filter, so the popup stays open
				// and nothing is sent.
				if (lastHashMap == null) {
					AzkHelper.showErrorLog("streetListView::lastHashMap null");
				} else {
					// Not a copy: the keys below go into lastHashMap itself, so later refreshes
					// and page loads keep them.
					HashMap<String, Object> getHashMap = lastHashMap;
					double[] loc = place.getLoc();
					if (loc != null) {
						// The place location is ordered longitude first. For example, loc {121.47,
						// 31.23} sends district_lat 31.23 and district_lng 121.47.
						getHashMap.put("district_lat", loc[1]);
						getHashMap.put("district_lng", loc[0]);
					}
					getHashMap.put("region", placeName);
					
					page = 1;
					doSearchTask(getHashMap);
					
					// Storing the name in the tag lets the next popup re-check this district and
					// street.
					resultFilterRegionTextView.setTag(placeName);
					resultFilterRegionTextView.setText("" + placeName);
					closePopupWindow();
				}
			}
		});
		// initPopuWindow sizes and shows the popup and replaces the popupWindow field.
		initPopuWindow(popView);
	}
	
	private void showPopuWindowOrder() {
		closePopupWindow();
		
		View popView = LayoutInflater.from(this).inflate(R.layout.filter_order, null);
		ListView orderListView = (ListView) popView.findViewById(R.id.order_list);
		ArrayAdapter<String> orderAdapter = new ArrayAdapter<String>(this,
					R.layout.item_district, orders);
		orderListView.setAdapter(orderAdapter);
		// Pre-checks the row whose label equals the one now shown on the order button.
		String curOrder = resultFilterOrderTextView.getText().toString();
		for (int i = 0; i < orders.length; i++) {
			if (curOrder.equals(orders[i])) {
				orderListView.setItemChecked(i, true);
				break;
			}
		}
		orderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				final String order = orders[position];
				resultFilterOrderTextView.setText(order);
				// Position 0 ("按距离") selects DISTANCE; any other position selects HOT.
				foodType = position == 0 ? FoodType.DISTANCE : FoodType.HOT;
				
				popupWindow.dismiss();
				// doHttp reads foodType when the request is built, so the refresh sends the new
				// order_by from page 1.
				doRefresh();
			}
		});
		
		initPopuWindow(popView);
	}
	
	private void showPopuWindowCategory() {
		closePopupWindow();
		
		View popView = LayoutInflater.from(this).inflate(R.layout.filter_order, null);
		ListView orderListView = (ListView) popView.findViewById(R.id.order_list);
		ArrayAdapter<String> orderAdapter = new ArrayAdapter<String>(this, 
				R.layout.item_district, curCategories);
		orderListView.setAdapter(orderAdapter);
		String curCategory = "";
		// The text is only matched once a category was picked; the default label has no tag and so
		// checks no row.
		if (resultFilterCategoryTextView.getTag() != null) {
			curCategory = resultFilterCategoryTextView.getText().toString();
		}
		
		// Pre-checks and scrolls to the row equal to the current category label.
		for (int i = 0; i < curCategories.size(); i++) {
			if (curCategory.equals(curCategories.get(i))) {
				orderListView.setItemChecked(i, true);
				orderListView.setSelection(i);
				break;
			}
		}
		
		orderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				final String category = curCategories.get(position);
				resultFilterCategoryTextView.setText(category);
				resultFilterCategoryTextView.setTag(category);
				
				closePopupWindow();
				
				if (lastHashMap == null) {
					AzkHelper.showErrorLog("streetListView::lastHashMap null");
				} else {
					// Adds category to the shared request map, so it stays in place for later
					// refreshes and page loads.
					HashMap<String, Object> getHashMap = lastHashMap;
					getHashMap.put("category", category);
					
					page = 1;
					doSearchTask(getHashMap);
				}
			}
		});
		
		initPopuWindow(popView);
	}
	
	private void initPopuWindow(final View popView) {
		final View contentView = popView.findViewById(R.id.content);
		final View closeView = popView.findViewById(R.id.close);
		closeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closePopupWindow();
			}
		});
		
		// The popup content is as tall as the measured search content minus getDipToPxInt(50). For
		// example, a measured height of 1200 with a conversion result of 100 gives 1100.
		int contentHeight = searchContentView.getMeasuredHeight();
		int emptyAreaHeight = 50;
		contentView.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, 
				contentHeight - ScreenMetrics.getDipToPxInt(emptyAreaHeight, this)));
		// A full-screen, focusable popup anchored below the filter bar; the keyboard is hidden so
		// it does not cover the list.
		popupWindow = new PopupWindow(popView, 
				ScreenMetrics.getScreenWidthPX(), 
				ScreenMetrics.getScreenHeightPX(), true);
		popupWindow.setBackgroundDrawable(getResources().getDrawable(R.color.bg_popupwindow));
		popupWindow.setOutsideTouchable(true);
		popupWindow.showAsDropDown(resultFilterWrapperView);
		AzkHelper.hideImm(searchEditText, getApplicationContext());
	}
	
	/** 初始化空数据显示的View */
	private void initEmptyView() {
		emptyView = findViewById(R.id.empty);
	}
	
	/**
	 * Shows the child matching resId and hides the others. An id outside emptyResIds hides every
	 * child yet still shows the container.
	 */
	private void showEmptyView(int resId) {
		for (int i = 0; i < emptyResIds.length; i++) {
			final int curId = emptyResIds[i];
			View curView = findViewById(curId);
			curView.setVisibility(curId == resId ? View.VISIBLE : View.GONE);
		}
		
		emptyView.setVisibility(View.VISIBLE);
	}
	
	private void initListView() {
		mListView = (PullToRefreshListView) findViewById(R.id.list);
		// BOTH enables pull-down, which reloads page 1, and pull-up, which loads the next page.
		mListView.setMode(PullToRefreshBase.Mode.BOTH);
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				doRefresh();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				loadMore();
			}
		});
		
		mListView.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (lastHashMap != null) {
					try {
						// The type of the last request decides how the row is cast. Food rows pass
						// food_id and all other types pass shop_id; a failed cast or a missing
						// type is only logged.
						if (((String)lastHashMap.get("type")).equals("food")) {
							FoodNew foodNew = (FoodNew) parent.getAdapter().getItem(position);
							Intent intent = new Intent(getActivity(), FoodDetailActivity.class);
							intent.putExtra("food_id", foodNew.getId());
							startActivity(intent);
						} else {
							ShopSearch shop = (ShopSearch) parent.getAdapter().getItem(position);
							Intent intent = new Intent(getActivity(), FoodDetailActivity.class);
							intent.putExtra("shop_id", shop.getId());
							startActivity(intent);
						}
					} catch (Exception e) {
						AzkHelper.showErrorLog(e);
					}
				}
			}
		});
	}

	/**
	 * Does nothing before the first search. Otherwise it requests the next page with the same
	 * filters, and doSuccess appends the rows.
	 */
	private void loadMore() {
		if (lastHashMap != null) {
			// For example, page 2 becomes 3. If that request fails, doFailed sets it back to 2 so
			// the next pull-up asks for 3 again.
			page += 1;
			isLoadingMore = true;
			lastHashMap.put("page", page);
			doSearchTask(lastHashMap);
		}
	}

	/**
	 * Safe to call when no popup exists or it is already dismissed, so each show method calls it
	 * first.
	 */
	private void closePopupWindow() {
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
	}
	
	private void showTypeFilter() {
		closePopupWindow();
		View popView = LayoutInflater.from(this).inflate(R.layout.filter_type, null);
		
		View closeView = popView.findViewById(R.id.close);
		closeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
			}
		});
		
		ListView orderListView = (ListView) popView.findViewById(R.id.order_list);
		// Labels for dish name, shop name and address; getTypeString maps them to the request
		// type.
		final String[] types = new String[] {"菜名", "店名", "地址"};
		ArrayAdapter<String> orderAdapter = new ArrayAdapter<String>(this, 
				R.layout.item_district, types);
		orderListView.setAdapter(orderAdapter);
		String curFilterText = filterTypeTextView.getText().toString();
		for (int i = 0; i < types.length; i++) {
			if (curFilterText.equals(types[i])) {
				orderListView.setItemChecked(i, true);
				break;
			}
		}
		orderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String text = types[position];
				// Only the label changes. No search is sent, and the new type is read by doHttp on
				// the next request.
				filterTypeTextView.setText(text);
				closePopupWindow();
				searchEditText.post(new Runnable() {
					public void run() {
						searchEditText.requestFocus();
						AzkHelper.showImm(searchEditText, getApplicationContext());
					}
				});
			}
		});
		popupWindow = new PopupWindow(popView, 
				ScreenMetrics.getScreenWidthPX(), 
				ScreenMetrics.getScreenHeightPX(), true);
		popupWindow.setBackgroundDrawable(getResources().getDrawable(R.color.bg_popupwindow));
		popupWindow.setOutsideTouchable(true);
		View searchWrapper = findViewById(R.id.search_wrapper);
		popupWindow.showAsDropDown(searchWrapper);
		AzkHelper.hideImm(searchEditText, getApplicationContext());
	}
	
	/** 定位包含地理位置信息的结构化信息 */
	@Override
	public void onReceiveLocation(BDLocation location) {
		AzkHelper.showLog("onReceiveLocation");
		
		// A null location goes to the retry branch below.
		String city = location != null ? location.getCity() : null;
		
		// A fix only counts when it is one of the SDK's fixes and carries a city. Anything else asks
		// the client again; the timeout runnable ends this retry loop.
		if (location != null && AzkHelper.isFix(location) && city != null) {
			//时间
			try {
				// The fix is stamped with the current local time, which requestGps later checks
				// with isFreshLocation.
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String formatTime = df.format(new Date());//new Date()为获取当前系统时间
				if (!TextUtils.isEmpty(formatTime)) {
					location.setTime(formatTime);
				}
				AzkHelper.showLog(formatTime);
			} catch (Exception e) {
				AzkHelper.showErrorLog(e);
			}
			
			// Stopping first also removes the timeout, so locateFailedHandler cannot fire after
			// this success.
			stopBaiduGps();
			AzkApp app = AzkHelper.getApp(this);
			// Also stored on the app object, where initBaiduGps picks it up the next time this
			// screen is created.
			app.bdLocation = location;
			bdLocation = location;
			
			locateSucceedHandler();
		} else {
			if (location != null) {
				AzkHelper.showLog("location.getLocType(): " + location.getLocType());
			}
			
			mLocationClient.requestLocation();
		}
	}

	/** 定位PoiLocation */
	@Override
	public void onReceivePoi(BDLocation location) {
	}
	
	@Override
	public void initBaiduGps() {
		// Shares the app's location client and last known location instead of creating its own.
		AzkApp app = AzkHelper.getApp(this);
		mLocationClient = app.mLocationClient;
		bdLocation = app.bdLocation;
	}
	
	@Override
	public void requestGps() {
		AzkHelper.showLog("requestGps");
		// Ends any running locate attempt, including its timeout, before a new one starts.
		stopBaiduGps();
		
		AzkHelper.hideImm(searchEditText, getApplicationContext());
		
		showLoadingMask("定位中...");
		// A cached location is reused only when its latitude is not Double.MIN_VALUE and
		// isFreshLocation accepts its time; otherwise a new fix is requested.
		if (bdLocation != null && bdLocation.getLatitude() != Double.MIN_VALUE
				&& AzkHelper.isFreshLocation(bdLocation.getTime())) {
			AzkHelper.showLog("location is fresh: " + bdLocation.getTime());
			locateSucceedHandler();
		} else {
			startBaiduGps();
		}
	}
	
	@Override
	public void startBaiduGps() {
		// Starting only when the client is not running keeps a single listener registration and a
		// single pending timeout.
		if (mLocationClient != null && !mLocationClient.isStarted()) {
			AzkHelper.showLog("startBaiduGps");
			mLocationClient.registerLocationListener(this);
			mLocationClient.start();
			
			handler.postDelayed(timeupHandler, Constants.GPS_TIMEOUT);
		}
	}
	
	@Override
	public void stopBaiduGps() {
		// Undoes every step of startBaiduGps, and only when the client was started.
		if (mLocationClient != null && mLocationClient.isStarted()) {
			AzkHelper.showLog("stopBaiduGps");
			mLocationClient.stop();
			mLocationClient.unRegisterLocationListener(this);
			
			handler.removeCallbacks(timeupHandler);
		}
	}
	
	/**
	 * Posted for Constants.GPS_TIMEOUT by startBaiduGps, and removed by stopBaiduGps on success or
	 * destroy.
	 */
	private Runnable timeupHandler = new Runnable() {
		@Override
		public void run() {
			// Skipped while the activity is finishing, so no empty view is shown on a closing
			// screen.
			if (!getActivity().isFinishing()) {
				AzkHelper.showLog("gps读取超时");
				locateFailedHandler();
			}
		}
	};
	
	@Override
	public void locateSucceedHandler() {
		AzkHelper.showLog("定位成功");
		hideLoadingMask();
		// Sends the text-box query; an empty query sends nothing.
		doSearchTask();
	}
	
	@Override
	public void locateFailedHandler() {
		stopBaiduGps();
		hideLoadingMask();
		// The locate error replaces any list content with the locate empty state.
		showEmptyView(R.id.empty_locate);
	}
	
	private void showLoadingMask() {
		if (loadingView != null) {
			loadingView.setVisibility(View.VISIBLE);
		}
	}
	
	private void showLoadingMask(String text) {
		if (loadingTextView != null && !TextUtils.isEmpty(text)) {
			loadingTextView.setText(text);
		}
		showLoadingMask();
	}
	
	private void hideLoadingMask() {
		if (loadingView != null) {
			loadingView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * With a previous request it resends that map at the current page; otherwise it starts over
	 * with page 1 and a new locate.
	 */
	public void doRefresh(View v) {
		if (lastHashMap != null) {
			doSearchTask(lastHashMap);
		} else {
			page = 1;
			requestGps();
		}
	}
	
	/**
	 * Resends the last map from page 1. If no search has run yet, lastHashMap is null and
	 * doSearchTask only logs.
	 */
	private void doRefresh() {
		page = 1;
		doSearchTask(lastHashMap);
	}
	
	/**
	 * Builds a fresh map holding only the name, so filters from earlier searches are dropped;
	 * doHttp adds the rest.
	 */
	private void doSearchTask() {
		String searchText = searchEditText.getText().toString();
		AzkHelper.showLog("searchText: " + searchText);
		
		if (!StringUtils.isEmpty(searchText)) {
			HashMap<String, Object> getHashMap = new HashMap<String, Object>();
			getHashMap.put("name", searchText);
			doSearchTask(getHashMap);
		}
	}
	
	private void doSearchTask(HashMap<String, Object> getHashMap) {
		if (getHashMap == null) {
			AzkHelper.showErrorLog("getHashMap null");
		} else {
			BaseAsyncTask.cancelTask(searchTask);
			searchTask = new CommonTask<HashMap<String,Object>>(this, foodCallback);
			// The full loading mask hides for pull-down and pull-up loads, which use the list's
			// own indicator, unless a new search was just submitted.
			if ((!isLoadingMore && !mListView.isRefreshing()) || fromSearch) {
				showLoadingMask("搜索中...");
				searchTask.setLoading(loadingView);
			}
			// Passes true to setErrorHandler; failures then arrive in doFailed or doError below.
			searchTask.setErrorHandler(true);
			searchTask.execute(getHashMap);
		}
	}
	
	@Override
	protected void onDestroy() {
		// Cancels the search and stops locating, so neither callback touches views after destroy.
		BaseAsyncTask.cancelTask(searchTask);
		stopBaiduGps();
		super.onDestroy();
	}
	
	private CommonTask.AbstractHttpCallback<HashMap<String, Object>> foodCallback = 
			new CommonTask.AbstractHttpCallback<HashMap<String, Object>>() {
		// Kept so doSuccess can read the type that was actually sent with this request.
		private HashMap<String, Object> getHashMap;

		@Override
		public Response doHttp(HashMap<String, Object>... params)
				throws IOException {
			getHashMap = params[0];
			// Recorded before the request is sent, so filters and paging work from this map even
			// if the request fails.
			lastHashMap = getHashMap;
			// Without a location the request carries no lat, lng or city.
			if (bdLocation != null) {
				getHashMap.put("lat", bdLocation.getLatitude());
				getHashMap.put("lng", bdLocation.getLongitude());
				
				String cityText = StringUtils.getCity(bdLocation.getCity());
				getHashMap.put("city", cityText);
			}
			getHashMap.put("order_by", foodType == FoodType.DISTANCE ? "distance" : "want"); 
			getHashMap.put("per_page", perPage);
			// The page field wins over any page key already in the map, such as the one loadMore
			// put.
			getHashMap.put("page", page);
			
			// The type comes from the visible label at send time. An empty label means "food", and
			// a label getTypeString does not know gives null.
			String searchType = filterTypeTextView.getText().toString();
			searchType = getTypeString(searchType);
			getHashMap.put("type", searchType);
			
			// The finished map becomes the query parameters of a GET to the search endpoint.
			return Http.get(Api.SEARCH).with(getHashMap).go();
		}

		@Override
		public void doSuccess(String ret) {
			AzkHelper.showLog("ret: " + ret);
			AzkHelper.hideImm(searchEditText, getApplicationContext());
			
			// An empty body only shows a toast; the list keeps its current content.
			if (TextUtils.isEmpty(ret)) {
				AzkHelper.showToast(getApplicationContext(), "返回内容为空");
			} else {
				try {
					String searchType = (String) getHashMap.get("type");
					
					SearchResult searchResult = JSONObject.parseObject(ret, SearchResult.class);
					
					// Only the first response after a submit resets the filters and replaces the
					// region and category lists; refreshes and filter changes keep them.
					if (fromSearch) {
						resetFilterView();
						
						curRegions = searchResult.getRegions();
						curCategories = searchResult.getCategories();
						
						resultFilterWrapperView.setVisibility(View.VISIBLE);
					}
					
					int size = 0;
					
					// The empty view is attached on the first response, so the list shows no empty
					// state before a search.
					if (mListView.getRefreshableView().getEmptyView() == null) {
						mListView.getRefreshableView().setEmptyView(emptyView);
					}
					
					if (searchType.equals("food")) {
						ArrayList<FoodNew> foods = searchResult.getFoods();
						
						// Appends on a page load. When no adapter exists yet, it falls through and
						// builds a new one.
						if (isLoadingMore && searchFoodAdapter != null) {
							searchFoodAdapter.addAll(foods);
						} else {
							size = foods.size();
							AzkHelper.showLog("mListView.setAdapter(searchFoodAdapter): " + size);
							searchFoodAdapter = new TagFoodAdapter(foods, getActivity());
							mListView.setAdapter(searchFoodAdapter);
						}
						
					} else {
						ArrayList<ShopSearch> shops = searchResult.getShops();
						// The shop size is counted on every path, but the zero check below ignores
						// it during page loads.
						size = shops.size();
						if (isLoadingMore && searchShopAdapter != null) {
							searchShopAdapter.addAll(shops);
						} else {
							AzkHelper.showLog("mListView.setAdapter(searchShopAdapter): " + size);
							searchShopAdapter = new SearchShopResultAdapter(shops, getActivity());
							mListView.setAdapter(searchShopAdapter);
						}
					}
					
					// Only a first page with no rows shows the nothing-found state; an empty extra
					// page leaves the list as it is.
					if (!isLoadingMore && size == 0) {
						showEmptyView(R.id.empty_nothing);
					}
				} catch (Exception e) {
					AzkHelper.showErrorLog(e);
					// A parse failure, or a null type or list, ends in the nothing-found state
					// instead of a crash.
					showEmptyView(R.id.empty_nothing);
				}
			}
		}
		
		@Override
		public void end() {
			// Runs after success and failure alike. It stops the pull indicator and clears both
			// one-shot flags for the next request.
			super.end();
			mListView.onRefreshComplete();
			if (isLoadingMore) {
				isLoadingMore = false;
			}
			
			if (fromSearch) {
				fromSearch = false;
			}
		}
		
		@Override
		public void doFailed(String ret) {
			super.doFailed(ret);
			
			// Rolls back the increment made by loadMore, so the failed page is requested again.
			if (isLoadingMore) {
				page -= 1;
			}
		}
		
		@Override
		public void doError(int code, String msg) {
			AzkHelper.showLog("doError: " + code);
			// Any status of 500 or above shows the server empty state plus a toast with the
			// message.
			if (code >= 500) {
				AzkHelper.showLog("showEmptyView(R.id.empty_server)");
				showEmptyView(R.id.empty_server);
				ErrorHandler.showHttpToast(getApplicationContext(), msg);
			} else {
				// Socket and generic exceptions count as network errors, and the two timeout codes
				// as timeouts. Any other code below 500 changes no view here.
				if (code == BaseAsyncTask.SocketException || code == BaseAsyncTask.Exception) {
					AzkHelper.showLog("showEmptyView(R.id.empty_network)");
					showEmptyView(R.id.empty_network);
				} else if (code == BaseAsyncTask.SocketTimeoutException || code == BaseAsyncTask.ConnectTimeoutException) {
					AzkHelper.showLog("showEmptyView(R.id.empty_timeout)");
					showEmptyView(R.id.empty_timeout);
				}
			}
		}
	};
	
	/**
	 * For example, "店名" becomes "shop" and " 地址 " becomes "address" after trimming. An empty label
	 * falls back to "food", and any other text returns null.
	 */
	private String getTypeString(String text) {
		String type = "";
		if (TextUtils.isEmpty(text)) {
			type = "food";
		} else {
			HashMap<String, String> dataHashMap = new HashMap<String, String>();
			dataHashMap.put("菜名", "food");
			dataHashMap.put("店名", "shop");
			dataHashMap.put("地址", "address");
			
			type = dataHashMap.get(text.trim());
		}
		
		return type;
	}
	
	/**
	 * Sort choices; doHttp turns them into the order_by values "want" and "distance".
	 */
	private enum FoodType {
		HOT, DISTANCE
	}

}
