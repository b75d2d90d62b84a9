/*
 * Shows a paged list of food places around the device's location or in a chosen city, with popup
 * filters for street, category and sort order, plus search and city picking through child
 * activities. Start-up reads the app-wide location client and last fix, then requestGps either
 * reuses a fresh fix or starts the location SDK with a timeout. A successful locate sets the city,
 * loads that city's districts and categories, and runs the first food query. Each food query goes
 * through doFoodTask and foodCallback, whose doHttp adds page, tag and coordinates to the map and
 * keeps it as lastGetHashMap. Paging, sorting and the category filter re-send that map, and the
 * shared page field must be reset to 1 before any new query.
 */
package com.dalrivik.goldcoupon.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalrivik.goldcoupon.AzkApp;
import com.dalrivik.goldcoupon.R;
import com.dalrivik.goldcoupon.activities.base.BaseActivity;
import com.dalrivik.goldcoupon.adapter.DistrictAdapter;
import com.dalrivik.goldcoupon.adapter.ExploreAdapter;
import com.dalrivik.goldcoupon.adapter.StreetAdapter;
import com.dalrivik.goldcoupon.config.Api;
import com.dalrivik.goldcoupon.config.Constants;
import com.dalrivik.goldcoupon.http.Http;
import com.dalrivik.goldcoupon.http.Response;
import com.dalrivik.goldcoupon.interfaces.GPSLocate;
import com.dalrivik.goldcoupon.model.District;
import com.dalrivik.goldcoupon.model.DistrictAndCategory;
import com.dalrivik.goldcoupon.model.FoodNew;
import com.dalrivik.goldcoupon.model.Place;
import com.dalrivik.goldcoupon.task.DalrivikTask;
import com.dalrivik.goldcoupon.task.BaseAsyncTask;
import com.dalrivik.goldcoupon.task.CommonTask;
import com.dalrivik.goldcoupon.utils.AzkHelper;
import com.dalrivik.goldcoupon.utils.ScreenMetrics;
import com.dalrivik.goldcoupon.utils.StringUtils;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class ExploreActivityNew extends BaseActivity implements GPSLocate,
		BDLocationListener {

	/**
	 * Request codes that let onActivityResult tell a search result from a city pick.
	 */
	public static final int SEARCH_REQUESTCODE = 666;
	public static final int CITY_REQUESTCODE = 777;

	private TextView titleTextView;
	private TextView searchTitleTextView;
	private TextView districtTextView;
	private TextView categoryTextView;

	private TextView orderTextView;

	private View loadingView;
	private View searchButton;

	private View searchActionbarView;
	private View normalActionbarView;
	private AdapterView<ExploreAdapter> listView;
	private ExploreAdapter exploreAdapter;
	private LocationClient mLocationClient;
	private BDLocation bdLocation;
	private View emptyView;
	private View emptyViewNothing;
	private View emptyViewSearch;
	private View emptyViewLocate;
	private PopupWindow popupWindow;
	private View filterView;

	private Handler handler = new Handler();
	/**
	 * Replaced when a location fix arrives or a city is picked; the street filter sends it as
	 * "city".
	 */
	private String curCity = "上海";

	/**
	 * Always the exact map object last sent by doHttp, so later changes to it also change what the
	 * next page request sends.
	 */
	private HashMap<String, Object> lastGetHashMap = new HashMap<String, Object>();

	/**
	 * Read in doHttp to choose the endpoint and whether to ask for a short response; changed only
	 * by the sort popup.
	 */
	private FoodType foodType = FoodType.DISTANCE;

	/**
	 * Replaced wholesale by the district callback; the category popup adapter is built on whatever
	 * list is current when it opens.
	 */
	private ArrayList<String> curCategories = new ArrayList<String>();

	/**
	 * Picks which of the three empty-state views showWhichEmptyView reveals.
	 */
	enum ActionType {
		NORMAL, SEARCH, LOCATE
	}

	/**
	 * Search term from the search screen, put into every food query; a non-empty value also means
	 * the list is in search mode.
	 */
	private String tag;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.explore_new);

		initView();
	}

	private void initView() {
		searchButton = findViewById(R.id.searchButton);
		searchButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				HashMap<String, String> sHashMap = new HashMap<String, String>();
				sHashMap.put("name", "搜索");
				MobclickAgent.onEvent(getActivity(), "附近页", sHashMap);
				goSearch();
			}
		});

		// 城市选择
		titleTextView = (TextView) findViewById(R.id.title);
		titleTextView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				HashMap<String, String> sHashMap = new HashMap<String, String>();
				sHashMap.put("name", "选择城市");
				MobclickAgent.onEvent(getActivity(), "附近页", sHashMap);
				Intent cityIntent = new Intent(getActivity(), ChooseCity.class);
				startActivityForResult(cityIntent, CITY_REQUESTCODE);

			}
		});

		filterView = findViewById(R.id.filter);
		districtTextView = (TextView) findViewById(R.id.district_filter);
		categoryTextView = (TextView) findViewById(R.id.category_filter);
		orderTextView = (TextView) findViewById(R.id.order_filter);

		districtTextView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				HashMap<String, String> sHashMap = new HashMap<String, String>();
				sHashMap.put("name", "点全城排序");
				MobclickAgent.onEvent(getActivity(), "附近页", sHashMap);
				showPopuWindow();
			}
		});

		orderTextView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				HashMap<String, String> sHashMap = new HashMap<String, String>();
				sHashMap.put("name", "点人气排序");
				MobclickAgent.onEvent(getActivity(), "附近页", sHashMap);
				
				showPopuWindowOrder();
			}
		});
		categoryTextView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showPopuWindowCategory();
			}
		});

		loadingView = findViewById(R.id.progressbar);

		searchActionbarView = findViewById(R.id.search_actionbar);
		normalActionbarView = findViewById(R.id.normal_actionbar);
		searchTitleTextView = ((TextView) findViewById(R.id.search_title));

		listView = (AdapterView<ExploreAdapter>) findViewById(R.id.explore_listview);
		exploreAdapter = new ExploreAdapter(new ArrayList<FoodNew>(), this);
		listView.setAdapter(exploreAdapter);

		initEmptyView();

		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				HashMap<String, String> sHashMap = new HashMap<String, String>();
				sHashMap.put("name", "通过附近");
				MobclickAgent.onEvent(getActivity(), "点击菜店页", sHashMap);
				// Any exception here, for example from an item with no data, is only logged, so a
				// tap never crashes the screen.
				try {
					FoodNew food = exploreAdapter.getItem(position);
					Intent intent = new Intent(getActivity(),
							FoodDetailActivity.class);
					intent.putExtra("food_id", food.getId());
					getActivity().startActivity(intent);
				} catch (Exception e) {
					AzkHelper.showErrorLog(e);
				}
			}
		});

		// initBaiduGps must run first, because requestGps reads the client and fix it loads.
		initBaiduGps();
		requestGps();
	}

	/**
	 * The search bar and the normal bar are always shown one at a time.
	 */
	private void showSearchOrBackView(boolean isShowSearch) {
		if (isShowSearch) {
			searchActionbarView.setVisibility(View.VISIBLE);
			normalActionbarView.setVisibility(View.GONE);
		} else {
			searchActionbarView.setVisibility(View.GONE);
			normalActionbarView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Tapping the district label while any popup is showing only dismisses it, because popupWindow
	 * always holds the newest popup.
	 */
	private void showPopuWindow() {
		if (popupWindow != null) {
			AzkHelper.showLog("popupWindow is showing: "
					+ popupWindow.isShowing());
			if (popupWindow.isShowing()) {
				popupWindow.dismiss();
				return;
			}
		}

		View popView = LayoutInflater.from(this).inflate(
				R.layout.filter_place, null);

		ListView districtListView = (ListView) popView
				.findViewById(R.id.district_list);

		// Uses the list from the last district load, which is empty from the moment
		// getDistrictTask starts until its response arrives.
		final DistrictAdapter districtAdapter = new DistrictAdapter(districts, this);
		districtListView.setAdapter(districtAdapter);

		// The label's tag holds the name of the picked street; it is null after a district load,
		// so nothing is matched then.
		String curPlaceName = "";

		if (districtTextView.getTag() != null)
			curPlaceName = districtTextView.getTag().toString();

		AzkHelper.showLog("curPlaceName: " + curPlaceName);

		int checkedPos = districtAdapter.getCheckedPosition(curPlaceName);

		AzkHelper.showLog("checkedPos: " + checkedPos);

		districtListView.setItemChecked(checkedPos, true);
		districtListView.setSelection(checkedPos);

		final ListView streetListView = (ListView) popView
				.findViewById(R.id.street_list);
		final StreetAdapter streetAdapter = new StreetAdapter(
				new ArrayList<Place>(), this);
		streetListView.setAdapter(streetAdapter);

		// A negative position means no district held the current name, so the street list stays
		// empty.
		if (checkedPos > -1) {
			District district = districtAdapter.getItem(checkedPos);
			streetAdapter.replaceAll(district.getStreets());

			// The street is found by the same stored name, so both lists reopen on the earlier
			// choice.
			int streetCheckedPos = streetAdapter.getCheckedPosition(curPlaceName);

			streetListView.setItemChecked(streetCheckedPos, true);
			streetListView.setSelection(streetCheckedPos);
		}

		districtListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				District district = districtAdapter.getItem(position);
				streetAdapter.replaceAll(district.getStreets());

				streetListView.setItemChecked(-1, true);
			}
		});

		streetListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Place place = streetAdapter.getItem(position);
				AzkHelper.showLog("street: " + place.getName());

				HashMap<String, Object> getHashMap = new HashMap<String, Object>();
				// The place's loc array holds longitude first: for loc = {121.4, 31.2},
				// district_lat gets 31.2 and district_lng gets 121.4.
				double[] loc = place.getLoc();
				if (loc != null) {
					getHashMap.put("district_lat", loc[1]);
					getHashMap.put("district_lng", loc[0]);
				}

				if (!TextUtils.isEmpty(curCity))
					getHashMap.put("city", curCity);

				// Starts a fresh map, so any category or district key from the previous query is
				// dropped; without a "district" key the empty-result fallback in doSuccess will
				// not run.
				refresh(getHashMap);

				String placeName = place.getName();
				// Stored so the next opening of this popup can restore the district and street
				// checks.
				districtTextView.setTag(placeName);
				districtTextView.setText(placeName + "");
				popupWindow.dismiss();
			}
		});

		initPopuWindow(popView);
	}

	/**
	 * Unlike the district popup, this one always closes any open popup and opens a new one.
	 */
	private void showPopuWindowOrder() {
		closePopupWindow();

		View popView = LayoutInflater.from(this).inflate(
				R.layout.filter_order, null);

		ListView orderListView = (ListView) popView
				.findViewById(R.id.order_list);
		final String orders[] = new String[] { "按人气排序", "按距离排序" };
		ListAdapter orderAdapter = new ArrayAdapter<String>(this,
				R.layout.item_district, orders);
		orderListView.setAdapter(orderAdapter);
		// Checks the popularity entry only when the label reads exactly that text; any other
		// label, including the layout's initial one, checks the distance entry.
		orderListView.setItemChecked(orderTextView.getText().toString()
				.equals("按人气排序") ? 0 : 1, true);

		orderListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				String order = orders[position];
				AzkHelper.showLog("order: " + order);
				
				HashMap<String, String> sHashMap = new HashMap<String, String>();
				sHashMap.put("name", order + "");
				MobclickAgent.onEvent(getActivity(), "按人气排序", sHashMap);

				if (order.equals("按人气排序")) {
					foodType = FoodType.HOT;
					orderTextView.setText("按人气排序");
				} else {
					foodType = FoodType.DISTANCE;
					orderTextView.setText("按距离排序");
				}
				popupWindow.dismiss();

				// The page is reset before re-sending the last query, so city, street, search term
				// and category stay as they were and only the endpoint changes.
				page = 1;
				doPageFoodTask();
			}
		});

		initPopuWindow(popView);
	}

	/**
	 * Reuses the sort popup's layout, filled with the categories of the current city.
	 */
	private void showPopuWindowCategory() {
		closePopupWindow();

		View popView = LayoutInflater.from(this).inflate(
				R.layout.filter_order, null);

		ListView categoryListView = (ListView) popView
				.findViewById(R.id.order_list);
		ListAdapter categoryAdapter = new ArrayAdapter<String>(this,
				R.layout.item_district, curCategories);
		categoryListView.setAdapter(categoryAdapter);

		String curCategory = "";
		// A non-null tag marks that a category was picked from this popup; its text is then
		// matched against the list to check it.
		if (categoryTextView.getTag() != null) {
			curCategory = categoryTextView.getText().toString();
		}

		for (int i = 0; i < curCategories.size(); i++) {
			if (curCategory.equals(curCategories.get(i))) {
				categoryListView.setItemChecked(i, true);
				categoryListView.setSelection(i);
				break;
			}
		}

		categoryListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				String category = curCategories.get(position);
				categoryTextView.setText(category);
				categoryTextView.setTag(category);
				closePopupWindow();

				if (lastGetHashMap == null) {
					AzkHelper.showErrorLog("streetListView::lastHashMap null");
				} else {
					// This is the same object as lastGetHashMap, so the category stays in later
					// paging and sort requests until a new map is built.
					HashMap<String, Object> getHashMap = lastGetHashMap;
					getHashMap.put("category", category);
					page = 1;
					doFoodTask(getHashMap);
				}
			}
		});

		initPopuWindow(popView);
	}

	/**
	 * Sizes the popup's content to the activity's content area minus a 50dp strip, so the strip
	 * below stays open for closing taps; if the measured height is 1600px and 50dp converts to
	 * 150px, the list area is 1450px.
	 */
	private void initPopuWindow(View popView) {
		View searchContentView = findViewById(R.id.content);

		View closeView = popView.findViewById(R.id.close);
		closeView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				closePopupWindow();
			}
		});

		int emptyAreaHeight = 50;

		int contentHeight = searchContentView.getMeasuredHeight();
		View contentView = popView.findViewById(R.id.content);
		contentView.setLayoutParams(new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, contentHeight
						- ScreenMetrics.getDipToPxInt(emptyAreaHeight, this)));
		// The popup is screen-sized and focusable, shown below the filter bar; assigning the field
		// here is what lets closePopupWindow and the toggle reach it.
		popupWindow = new PopupWindow(popView,
				ScreenMetrics.getScreenWidthPX(),
				ScreenMetrics.getScreenHeightPX(), true);

		popupWindow.setBackgroundDrawable(getResources().getDrawable(
				R.color.bg_popupwindow));
		popupWindow.setOutsideTouchable(true);
		popupWindow.showAsDropDown(filterView);
	}

	private void closePopupWindow() {
		if (popupWindow != null && popupWindow.isShowing())
			popupWindow.dismiss();
	}

	@Override
	public void requestGps() {
		// Any running locate is stopped first, so its listener and timeout are cleared before a
		// new start.
		loadingView.setVisibility(View.VISIBLE);
		stopBaiduGps();

		// A fix is reused only if it exists, has a latitude other than Double.MIN_VALUE, and is
		// fresh by the time string onReceiveLocation stamps on it.
		if (bdLocation == null
				|| bdLocation.getLatitude() == Double.MIN_VALUE
				|| !AzkHelper.isFreshLocation(bdLocation.getTime()))
			startBaiduGps();
		else {
			AzkHelper.showLog("location is fresh: " + bdLocation.getTime());
			locateSucceedHandler();
		}
	}

	@Override
	public void initBaiduGps() {
		// The client and last fix live in the application object, so a fix taken on another screen
		// can be reused here.
		AzkApp azkApp = AzkHelper.getApp(this);
		mLocationClient = azkApp.mLocationClient;
		bdLocation = azkApp.bdLocation;
	}

	@Override
	public void startBaiduGps() {
		// Without a shared client nothing starts and no timeout is posted, so the loading view
		// stays up.
		if (mLocationClient == null) {
			return;
		}
		// The timeout is posted only when the client is actually started, so repeated calls do not
		// stack timeouts.
		if (!mLocationClient.isStarted()) {
			AzkHelper.showLog("startBaiduGps");
			mLocationClient.registerLocationListener(this);
			mLocationClient.start();
			handler.postDelayed(timeupHandler, Constants.GPS_TIMEOUT);

			loadingView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void stopBaiduGps() {
		if (mLocationClient == null) {
			return;
		}
		if (mLocationClient.isStarted()) {
			AzkHelper.showLog("stopBaiduGps");
			mLocationClient.stop();
			mLocationClient.unRegisterLocationListener(this);
			// Removing the timeout here means a stopped locate never later reports failure.
			handler.removeCallbacks(timeupHandler);
		}
	}

	@Override
	public void onReceiveLocation(BDLocation location) {
		AzkHelper.showLog("onReceiveLocation");
		String city = location != null ? location.getCity() : null;
		// A fix is accepted only when it is one of the SDK's fixes and carries a city.
		// Anything else triggers another request, and the timeout is still armed for that case.
		if (location != null && AzkHelper.isFix(location) && city != null) {

			try {
				// Stamps the fix with the current local time; requestGps later passes this string
				// to AzkHelper.isFreshLocation to decide whether to reuse it.
				SimpleDateFormat sdf = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				String time = sdf.format(new Date());
				if (!TextUtils.isEmpty(time))
					location.setTime(time);
				AzkHelper.showLog(time);
			} catch (Exception e) {
				AzkHelper.showErrorLog(e);
			}

			// Stops the client before handling the fix, so the timeout cannot fire afterwards.
			stopBaiduGps();
			AzkApp azkApp = AzkHelper.getApp(this);
			// Saved on the application so other screens and the next requestGps can reuse it.
			azkApp.bdLocation = location;

			bdLocation = location;
			locateSucceedHandler();

			AzkHelper.showLog("location: " + bdLocation.toString());
		} else {
			if (location != null)
				AzkHelper.showLog("location.getLocType(): "
						+ location.getLocType());
			// This listener is registered only by startBaiduGps after its null check, so the
			// client exists when this retry runs.
			mLocationClient.requestLocation();
		}
	}

	@Override
	public void locateFailedHandler() {
		AzkHelper.showLog("locateFailedHandler");

		stopBaiduGps();
		String cityInfo = "定位失败，读取不到当前城市";
		AzkHelper.showLog(cityInfo);
		showWhichEmptyView(ActionType.LOCATE);
		loadingView.setVisibility(View.GONE);
	}

	@Override
	public void locateSucceedHandler() {
		// The SDK's city name is passed through StringUtils.getCity before being used as title,
		// district-load key and query city.
		String city = StringUtils.getCity(bdLocation.getCity());
		curCity = city;
		setTitleTextView(city);

		// load the districts and categories of this city
		getDistrictTask(city);

		HashMap<String, Object> getHashMap = new HashMap<String, Object>();
		getHashMap.put("city", city);

		// The "附近" (nearby) district key is what lets doSuccess fall back to a nearby reload when
		// this first query comes back empty.
		getHashMap.put("district", "附近");
		districtTextView.setText("附近");

		refresh(getHashMap);

	}

	/**
	 * Falls back to the bare app title when the city is null or empty; the tag keeps the city as
	 * given.
	 */
	private void setTitleTextView(String city) {
		if (TextUtils.isEmpty(city)) {
			titleTextView.setText("爱美味");
		} else {
			String info = "爱美味" + "-" + city;
			titleTextView.setText(info);
		}
		titleTextView.setTag(city);
	}

	@Override
	public void onReceivePoi(BDLocation location) {
		AzkHelper.showLog("onReceivePoi");
	}

	private CommonTask<HashMap<String, Object>> foodTask;

	/**
	 * Posted by startBaiduGps and removed by stopBaiduGps; the finishing check keeps a closing
	 * screen from showing the failure view.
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

	/**
	 * Next page to fetch; 1 means the result replaces the list instead of being appended.
	 */
	private int page = 1;

	/**
	 * One callback instance serves every food task; its map field holds the map of the latest
	 * doHttp call.
	 */
	private CommonTask.AbstractHttpCallback<HashMap<String, Object>> foodCallback = new CommonTask.AbstractHttpCallback<HashMap<String, Object>>() {

		private HashMap<String, Object> getHashMap;

		@Override
		public void doSuccess(String returnString) {

			// 统计 "explore" 时长结束 (打包的友盟 6.x 没有 onEventEnd)
			try {

				// A later page first drops the trailing null entry the previous full page added as
				// a loading marker.
				if (page > 1) {
					int dataSize = exploreAdapter.getCount();
					if (dataSize > 0) {
						FoodNew food = exploreAdapter.getItem(dataSize - 1);
						if (food == null) {
							exploreAdapter.getData().remove(dataSize - 1);
							AzkHelper.showLog("remove loading: " + dataSize);
						}
					}
				}
				ArrayList<FoodNew> foodList = JSONObject.parseObject(
						returnString, new TypeReference<ArrayList<FoodNew>>() {
						});
				int len = foodList.size();
				AzkHelper.showLog("读取到的food长度: " + len);

				// A null marker is appended only when a full page arrived; if PER_PAGE were 20, 20
				// results give 21 entries, while 15 results mean the last page and get no marker.
				if (len == Constants.PER_PAGE) {
					foodList.add(null);
				}

				if (page == 1) {
					// The empty view is attached on the first page-1 result, so it never shows
					// before any data has loaded.
					if (listView.getEmptyView() == null)
						listView.setEmptyView(emptyView);

					if (len == 0) {
						ActionType type = ActionType.NORMAL;

						// A non-empty search term selects the search variant of the empty view.
						if (lastGetHashMap.get("tag") != null
								&& !TextUtils.isEmpty(lastGetHashMap.get("tag")
										.toString()))
							type = ActionType.SEARCH;

						showWhichEmptyView(type);
					}

					exploreAdapter.replaceAll(foodList);
					AzkHelper.showLog("page为1时, listView.setSelection(0)");

					listView.setSelection(0);

					// An empty, non-search first page of a query carrying both city and district
					// (the nearby query from locateSucceedHandler) reloads through
					// getFilterNearby; that map has no district key, so the fallback cannot
					// repeat.
					if (len == 0
							&& getHashMap.get("city") != null
							&& getHashMap.get("district") != null
							&& (lastGetHashMap.get("tag") == null || TextUtils
									.isEmpty(lastGetHashMap.get("tag")
											.toString()))) {
						AzkHelper
								.showLog("有传城市，不是搜索，读全城但读取到数据为空, 读取附近内容");
						emptyView.setVisibility(View.GONE);
						getFilterNearby();
					}
				} else {
					exploreAdapter.addAll(foodList);
				}

				// The page advances only when results came back, so an empty response leaves the
				// next request on the same page.
				if (len > 0)
					page++;
			} catch (Exception e) {
				AzkHelper.showErrorLog(e);
				AzkHelper.showErrorLog("returnString: " + returnString);
			}
		}

		@SuppressWarnings("unchecked")
		@Override
		public Response doHttp(HashMap<String, Object>... params)
				throws IOException {
			// 统计 "explore" 时长开始 (打包的友盟 6.x 没有 onEventBegin)
			// The caller's map is changed in place and kept as lastGetHashMap, so paging, sorting
			// and the category filter all build on it.
			getHashMap = params[0];

			// The current page is written into the map on every request, overriding any page value
			// left in a reused map.
			getHashMap.put("page", page);
			getHashMap.put("per_page", Constants.PER_PAGE);
			if (foodType == FoodType.DISTANCE)
				getHashMap.put("short_response", true);
			// Put even when null, so clearing the search removes the old term from the reused map.
			getHashMap.put("tag", tag);

			// Device coordinates are sent with every query, next to any district_lat/district_lng
			// from a street or city pick.
			if (bdLocation != null) {
				getHashMap.put("lat", bdLocation.getLatitude());
				getHashMap.put("lng", bdLocation.getLongitude());
			}

			lastGetHashMap = getHashMap;
			return Http
					.get(foodType == FoodType.DISTANCE ? Api.EXPLORE
							: Api.EXPLORE_WANT).with(getHashMap).go();
		}
	};

	private DalrivikTask districtTask;
	private ArrayList<District> districts = new ArrayList<District>();

	/**
	 * Replaces the district and category lists for the city and resets the district and category
	 * labels to their defaults.
	 */
	private DalrivikTask.AbstractHttpCallback districtCallback = new DalrivikTask.AbstractHttpCallback() {

		@Override
		public void doSuccess(String returnString) {

			try {
				DistrictAndCategory districtAndCategory = JSONObject
						.parseObject(returnString, DistrictAndCategory.class);
				districts = districtAndCategory.getDistricts();
				curCategories = districtAndCategory.getCategories();
				districtTextView.setText("附近");
				districtTextView.setTag(null);
				categoryTextView.setText("菜系");

			} catch (Exception e) {
				AzkHelper.showErrorLog(e);
			}
		}

		@Override
		public Response doHttp(String... params) throws IOException {

			// Built fresh on each call; the city comes from the task's first argument.
			HashMap<String, Object> getHashMap = new HashMap<String, Object>();
			AzkHelper.showLog("bdLocation: "  + bdLocation);

			if (bdLocation != null) {
				getHashMap.put("lat", bdLocation.getLatitude());
				getHashMap.put("lng", bdLocation.getLongitude());
			}
			getHashMap.put("city", params[0]);
			return Http.get(Api.DISTRICTS_CATEGORIES).with(getHashMap).go();
		}
	};

	/**
	 * Every new query starts from page 1.
	 */
	private void refresh(HashMap<String, Object> getHashMap) {
		page = 1;
		doFoodTask(getHashMap);
	}

	private void doFoodTask(HashMap<String, Object> getHashMap) {

		// Any running food task is cancelled before the next one starts.
		BaseAsyncTask.cancelTask(foodTask);
		foodTask = new CommonTask<HashMap<String, Object>>(this, foodCallback);
		// The loading view is attached only for the first page, so appending pages shows no
		// full-screen progress.
		if (page == 1) {
			AzkHelper.showLog("show loging view");
			foodTask.setLoading(loadingView);
		}
		// A raw HashMap array is used because Java cannot create arrays of a generic type.
		foodTask.execute(new HashMap[] { getHashMap });
	}

	/**
	 * Re-sends the last query as is; doHttp writes the current page into it.
	 */
	public void doPageFoodTask() {

		doFoodTask(lastGetHashMap);
	}

	private View btnResearch;
	private View btnRelocate;

	private void initEmptyView() {
		emptyView = findViewById(R.id.empty);
		emptyViewNothing = findViewById(R.id.empty_nothing);
		emptyViewSearch = findViewById(R.id.empty_search);
		emptyViewLocate = findViewById(R.id.empty_locate);

		btnResearch = findViewById(R.id.btn_re_search);
		btnResearch.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				goSearch();
			}
		});

		btnRelocate = findViewById(R.id.btn_re_locate);
		btnRelocate.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				requestGps();
			}
		});
	}

	/**
	 * Exactly one of the three inner views is made visible, then the container is shown.
	 */
	private void showWhichEmptyView(ActionType actionType) {

		switch (actionType) {
		case SEARCH:
			emptyViewNothing.setVisibility(View.GONE);
			emptyViewSearch.setVisibility(View.VISIBLE);
			emptyViewLocate.setVisibility(View.GONE);
			break;
		case LOCATE:
			emptyViewNothing.setVisibility(View.GONE);
			emptyViewSearch.setVisibility(View.GONE);
			emptyViewLocate.setVisibility(View.VISIBLE);
			break;
		default:
			emptyViewNothing.setVisibility(View.VISIBLE);
			emptyViewSearch.setVisibility(View.GONE);
			emptyViewLocate.setVisibility(View.GONE);
			break;
		}
		emptyView.setVisibility(View.VISIBLE);
	}

	private void getDistrictTask(String city) {

		// Cleared before the request, so the district popup is empty until the response arrives.
		districts = new ArrayList<District>();

		BaseAsyncTask.cancelTask(districtTask);
		districtTask = new DalrivikTask(this, districtCallback);
		districtTask.execute(city);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		AzkHelper.showLog("ExploreActivity::onActivityResult");

		// Only RESULT_OK is handled, so a cancelled search or city pick changes nothing.
		switch (resultCode) {
		case RESULT_OK:
			if (requestCode == SEARCH_REQUESTCODE) {
				String oldTag = tag;
				tag = data.getStringExtra("tag");
				searchTitleTextView.setText(tag + "");
				showSearchOrBackView(!TextUtils.isEmpty(tag));

				// The list reloads only if the old or the new term is non-empty; e.g. a search
				// that returns an empty term while none was active does nothing.
				if (!TextUtils.isEmpty(oldTag) || !TextUtils.isEmpty(tag)) {
					page = 1;
					doPageFoodTask();
				}
			} else if (requestCode == CITY_REQUESTCODE) {
				// Stops locating so a late fix cannot run locateSucceedHandler and override the
				// picked city.
				stopBaiduGps();

				Place searchCity = (Place) data.getSerializableExtra("city");
				String currentCity = searchCity.getName();

				setTitleTextView(currentCity);

				getDistrictTask(currentCity);

				HashMap<String, Object> getHashMap = new HashMap<String, Object>();
				// Same longitude-first order as the street filter.
				double[] loc = searchCity.getLoc();
				if (loc != null) {
					getHashMap.put("district_lat", loc[1]);
					getHashMap.put("district_lng", loc[0]);
				}
				getHashMap.put("city", currentCity);

				refresh(getHashMap);

				curCity = currentCity;
			}

			break;
		}
	}

	@Override
	protected void onRefreshReceiver(String action) {
		AzkHelper.showLog("explore onRefreshReceiver: " + action);
		// A refresh broadcast whose action contains the explore string triggers a new locate.
		if (action.contains(getString(R.string.explore))) {
			requestGps();
		}
	}

	@Override
	public void onBackPressed() {
		// While in search mode, back reopens the search screen instead of leaving.
		if (searchActionbarView.getVisibility() == View.VISIBLE) {
			goSearch();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		// Cancels the food task and stops locating, so neither the timeout nor the location
		// listener reaches a destroyed screen.
		BaseAsyncTask.cancelTask(foodTask);
		stopBaiduGps();
		super.onDestroy();
	}

	/**
	 * Rebuilds a query holding only the city from the last fix; with no fix or no city the map is
	 * empty, and the label is reset to nearby.
	 */
	private void getFilterNearby() {
		String currentCity;
		HashMap<String, Object> getHashMap = new HashMap<String, Object>();
		if (bdLocation != null) {
			currentCity = StringUtils.getCity(bdLocation.getCity());
			if (!TextUtils.isEmpty(currentCity)) {
				setTitleTextView(currentCity);
				getDistrictTask(currentCity);

				getHashMap.put("city", currentCity);
			}
		}

		refresh(getHashMap);
		districtTextView.setText("附近");
	}

	private enum FoodType {
		HOT, DISTANCE
	}

	private void goSearch() {
		Intent intent = new Intent(getActivity(), Search.class);
		startActivityForResult(intent, SEARCH_REQUESTCODE);
	}

}
