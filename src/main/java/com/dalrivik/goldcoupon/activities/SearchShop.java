/*
 * Lets the user pick the shop for an upload and hands the choice back to the calling screen as
 * result code 666 with shop_id and shop_name extras. On start it reuses the app-wide Baidu
 * location if it is fresh, or starts the shared location client with a timeout. Either way it then
 * loads the first page of nearby shops and pages further through a footer row. Typing switches
 * from the nearby list to a search list, refreshed 400 ms after the last keystroke, whose header
 * row creates a new shop on the server. Each choice is also written into one of three history
 * slots in preferences, shown newest first above the nearby list. Search, nearby and add requests
 * all take their coordinates from setLatLng, which prefers the photo's EXIF position for album
 * uploads.
 */
package com.dalrivik.goldcoupon.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrivik.goldcoupon.AzkApp;
import com.dalrivik.goldcoupon.R;
import com.dalrivik.goldcoupon.activities.base.BaseListActivity;
import com.dalrivik.goldcoupon.adapter.SearchShopAdapter;
import com.dalrivik.goldcoupon.config.Api;
import com.dalrivik.goldcoupon.config.Constants;
import com.dalrivik.goldcoupon.http.Http;
import com.dalrivik.goldcoupon.http.Response;
import com.dalrivik.goldcoupon.interfaces.GPSLocate;
import com.dalrivik.goldcoupon.model.Shop;
import com.dalrivik.goldcoupon.parser.ShopParser;
import com.dalrivik.goldcoupon.task.DalrivikTask;
import com.dalrivik.goldcoupon.task.BaseAsyncTask;
import com.dalrivik.goldcoupon.utils.AzkHelper;
import com.dalrivik.goldcoupon.utils.EvilTransform;
import com.dalrivik.goldcoupon.widget.AddHeader;
import com.dalrivik.goldcoupon.widget.ListViewFooter;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements GPSLocate for the start, stop and timeout flow, and BDLocationListener so the
 * activity itself can be registered on the shared LocationClient.
 */
public class SearchShop extends BaseListActivity implements GPSLocate, BDLocationListener {
	private AddHeader headerView;
	
	/**
	 * Last known location, taken from the app object and replaced when onReceiveLocation gets a
	 * new fix; setLatLng reads it for every request.
	 */
	private BDLocation bdLocation;
	private EditText searchEditText;
	private ListView mListView;
	private ListView searchListView;
	private View nearbyWrapperView;
	private View historyView;
	private ListViewFooter footerView;
	/**
	 * Created with the activity on the main thread; runs the debounced search, the nearby restore
	 * and the GPS timeout there.
	 */
	private Handler handler = new Handler();
	/**
	 * Nearby page number, starting at 1; loadMore raises it before the request and a failed
	 * load-more lowers it back.
	 */
	private int page = 1;
	/**
	 * True while a load-more request runs; it blocks further loadMore calls and tells the nearby
	 * callback to append instead of replace.
	 */
	private boolean isLoadingMore;
	private DalrivikTask searchShopTask;
	private DalrivikTask nearbyShopTask;
	private DalrivikTask addShopTask;
	private SearchShopAdapter shopAdapter;
	private SearchShopAdapter searchShopAdapter;
	/**
	 * Nearby shops from page 1, kept so clearing the search box can restore the list without a new
	 * request.
	 */
	private ArrayList<Shop> nearbyShops = new ArrayList<Shop>();
	
	private LocationClient mLocationClient;
	/**
	 * Prefix of the three preference keys history_0 to history_2, each holding one history entry
	 * as a JSON string.
	 */
	private final String PREX_HISTORY = "history_";
	/**
	 * Upload source read from preferences in onCreate; the value album makes setLatLng try the
	 * image's EXIF position first.
	 */
	private String from = "camera";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_shop);
		
		from = AzkHelper.getStringPref(getApplicationContext(), "upload_from");
		bdLocation = AzkHelper.getApp(getActivity()).bdLocation;
		
		searchEditText = (EditText) findViewById(R.id.search_edit);
		searchEditText.addTextChangedListener(new MyTextWatcher());
		
		// The dialog and the lists must exist before requestGps, because a fresh location starts
		// the nearby request at once and its callbacks touch the footer, adapters and dialog.
		initDialog();
		progressDialog.setCanceledOnTouchOutside(false);
		initListviews();
		// Fills mLocationClient from the app object; startBaiduGps does nothing while it is null.
		initBaiduGps();
		requestGps();
		
	}
	/**
     * 接到finish的广播
     */
	@Override
	public void onFinishReceived(String from) {
		// Only a finish broadcast from the upload screen closes this one; broadcasts from other
		// sources are ignored.
		if (from.equals(getString(R.string.finish_from_upload))) {
			finish();
		}
	}
	/**
	 * 后退按钮
	 */
    @Override
	public void onBackPressed() {
    	super.onBackPressed();
    	AzkHelper.hideImm(searchEditText, this);
    	// RESULT_CANCELED tells the caller no shop was chosen, unlike the 666 result set by
    	// shopSaveHandler.
    	setResult(RESULT_CANCELED);
    	finish();
	}
	/**
	 * [取消] 事件
	 */
	public void goCancel(View v) {
    	// Cancel goes on to the main screen rather than just returning to the caller.
    	AzkHelper.goMainActivity(this);
		finish();
	}

	private void initListviews() {
		mListView = getListView();
		searchListView = (ListView) findViewById(R.id.list);
		nearbyWrapperView= findViewById(R.id.nearby_wrapper);
		
		shopAdapter = new SearchShopAdapter(new ArrayList<Shop>(), this);
		searchShopAdapter = new SearchShopAdapter(new ArrayList<Shop>(), this);
		
		footerView = new ListViewFooter(this);
		footerView.hide();
		
		headerView = new AddHeader(this);
		headerView.hide();
		
		// The add-shop header sits at position 0 of the search list, which the click listener
		// below relies on.
		searchListView.addHeaderView(headerView);

		historyView = LayoutInflater.from(this).inflate(R.layout.headerview_history, null);
		initHistory();
		
		// The history header is not selectable, so its rows react only through their own
		// listeners; it still counts in getHeaderViewsCount, which onListItemClick subtracts.
		mListView.addHeaderView(historyView, null, false);
		mListView.addFooterView(footerView);
		mListView.setAdapter(shopAdapter);
		searchListView.setAdapter(searchShopAdapter);
		
		// 点击搜索结果列表
		searchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				int headerViewsCount = searchListView.getHeaderViewsCount();
				if (position == 0) { //点击headerview
					String searchValue = searchEditText.getText().toString();
					addShop(searchValue);
				} else { // 点击搜索结果
					// Search positions are offset by the one header, so tapping position 3 picks
					// adapter item 2.
					chooseShop(position, headerViewsCount, true);
				}
			}
		});
	}
	
	private void initHistory() {
		// 初始化历史列表
		View historyWrapper = historyView.findViewById(R.id.history_wrapper);
		final ViewGroup historyListWrapper = (ViewGroup) historyView.findViewById(R.id.history_list);
		// Old rows are cleared first because notFirstResume calls this again and would otherwise
		// add the same entries twice.
		if (historyListWrapper.getChildCount() > 0)
			historyListWrapper.removeAllViews();
		
		// A malformed entry throws and ends the loop, so entries after it are not shown; the error
		// is only logged.
		try {
			ArrayList<String> historyList = getHistoryList();
			ArrayList<String> dataList = new ArrayList<String>();
			for (int i = 0; i < historyList.size(); i++) {
				String historyString = historyList.get(i);
				// Unused or deleted slots are empty and skipped, so between zero and three rows
				// appear.
				if (!TextUtils.isEmpty(historyString)) {
					dataList.add(historyString);
				}
			}
			// Sorted newest first by each entry's stored time field.
			Collections.sort(dataList, new HistoryCompator());
			final int size = dataList.size();
			for (int i = 0; i < size; i++) {
				String jsonString = dataList.get(i);
				JSONObject jsonObject = new JSONObject(jsonString);
				View itemView = LayoutInflater.from(this).inflate(R.layout.item_search_shop, null);
				initHistoryView(jsonObject, itemView);
				historyListWrapper.addView(itemView);
			}

			// The wrapper is only made visible here; hiding it after the last row is deleted
			// happens in the long-press handler.
			if (size > 0) 
				historyWrapper.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			AzkHelper.showErrorLog(e);
		}
	}
	
	private void initHistoryView(JSONObject jsonObject, View v) {
		TextView nameTextView = (TextView) v.findViewById(R.id.name);
		TextView addressTextView = (TextView) v.findViewById(R.id.address);
		
		try {
			nameTextView.setText(jsonObject.getString("name"));
			// Entries without an address show this placeholder text instead of an empty line.
			String address = "暂无";
			if (!TextUtils.isEmpty(jsonObject.optString("address"))) {
				address = jsonObject.optString("address");
			}
			addressTextView.setText(address);
			// The JSON entry is kept as the row's tag so the click and delete handlers can read
			// its id.
			v.setTag(jsonObject);
			
			// 单击
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					JSONObject tagObject;
					try {
						tagObject = (JSONObject) v.getTag();
						// Choosing from history returns the stored id and name directly; the
						// entry's time is not refreshed.
						shopSaveHandler(tagObject.getString("id"), tagObject.getString("name"));
					} catch (Exception e) {
						AzkHelper.showErrorLog(e);
					}
				}
			});
			
			// 长按
			v.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(final View v) {
					new AlertDialog.Builder(v.getContext())
					.setTitle("删除")
					.setMessage("你要删除这条记录吗？")
					.setPositiveButton("确定", 
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// 删除显示记录的view
							final ViewGroup historyListWrapper = (ViewGroup) historyView.findViewById(R.id.history_list);
							// The row is removed from the screen first, then the whole history
							// block is hidden if it held the last row.
							historyListWrapper.removeView(v);
							
							if (historyListWrapper.getChildCount() == 0) { 
								historyView.findViewById(R.id.history_wrapper).setVisibility(View.GONE);
							}
							
							//删除本地保存的记录
							try {
								JSONObject tagObject = (JSONObject) v.getTag();
								ArrayList<String> historyList = getHistoryList();
								// Index i equals the slot number because getHistoryList reads
								// history_0, _1 and _2 in that order; only the first slot whose id
								// matches is cleared.
								for (int i = 0; i < historyList.size(); i++) {
									String jsonString = historyList.get(i);
									if (!TextUtils.isEmpty(jsonString)) {  
										JSONObject jsonObj = new JSONObject(jsonString);
										if (jsonObj.getString("id").equals(tagObject.getString("id"))) {
											// 清空 history_i 缓存
											AzkHelper.removePref(getApplicationContext(), PREX_HISTORY+i);
											AzkHelper.showLog("del history item successfully");
											return;
										}
									}
								}
							} catch (Exception e) {
								AzkHelper.showErrorLog(e);
							}
						}
					})
					.setNegativeButton("取消", null)
					.show();

					// Returning true consumes the long press, so the row's click does not fire too.
					return true;
				}
			});
		} catch (Exception e) {
			AzkHelper.showErrorLog(e);
		}
	}
	/**
	 * Orders entries newest first: with lhs time 100 and rhs time 200 the gap is 100, the result
	 * is 1 and lhs sorts after rhs. If either string fails to parse, the result stays 0.
	 */
	class HistoryCompator implements Comparator<String> {
		@Override
		public int compare(String lhs, String rhs) {
			int result = 0;
			try {
				JSONObject jsonObject = new JSONObject(lhs);
				JSONObject jsonObject2 = new JSONObject(rhs);
				long gap = jsonObject2.getLong("time") - jsonObject.getLong("time");
				if (gap > 0) { 
					result = 1;
				} else {
					result = -1;
				}
			} catch (Exception e) {
				AzkHelper.showErrorLog(e);
			}
			return result;
		}
		
	}
	// 再次回到本页时刷新历史记录
	@Override
	protected void notFirstResume() {
		super.notFirstResume();
		initHistory();
	}
	
	/**
	 * Reads the image path stored under image-path and fills output with latitude then longitude
	 * from its EXIF tags; returns true only when getLatLong found them, and an IOException is
	 * logged and gives false.
	 */
	private boolean getExifGeo(float[] output) {
		String path = AzkHelper.getStringPref(getApplicationContext(), "image-path");
		AzkHelper.showLog("image-path: " + path);
		boolean latLong = false;
		ExifInterface exif;
		try {
			exif = new ExifInterface(path);
			latLong = exif.getLatLong(output);
		} catch (IOException e) {
			AzkHelper.showErrorLog(e);
		}
		return latLong;
	}
	/**
	 * Creates the typed name as a new shop on the server; the outcome arrives in addShopCallback.
	 */
	private void addShop(String shopName) {
		doAddShopTask(shopName);
	}
	
	
	/**
	 * Switches between the nearby and search lists as the text becomes empty or not, posting the
	 * matching work on the handler.
	 */
	private class MyTextWatcher implements TextWatcher {
		private Runnable nearbyRunnable = new NearbyRunnable();
		private Runnable searchRunnable = new SearchRunnable();
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// 开始输入文字
			AzkHelper.showLog("onTextChanged: " + s.length());
			int len = s.length();
			if (len == 0) {
				// Clearing the text stops any running search and re-shows the nearby list kept in
				// nearbyShops (every page loaded so far) instead of reloading it.
				BaseAsyncTask.cancelTask(searchShopTask);
				nearbyWrapperView.setVisibility(View.VISIBLE);
				searchListView.setVisibility(View.GONE);
				handler.removeCallbacks(nearbyRunnable);
				handler.post(nearbyRunnable);
			} else {
				nearbyWrapperView.setVisibility(View.GONE);
				searchListView.setVisibility(View.VISIBLE);
				// Debounce: each keystroke drops the pending search and reposts it 400 ms later,
				// so typing a then b quickly runs one search, for ab.
				handler.removeCallbacks(searchRunnable);
				handler.postDelayed(searchRunnable, 400);
			}
		}
		@Override
		public void afterTextChanged(Editable s) {
			
		}
	}
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		// 点击附近列表
		int headerViewsCount = mListView.getHeaderViewsCount();
		// The footer row follows the header and all shops: with one header and 20 shops, position
		// 21 is the footer and loads the next page, while any other position is a shop.
		if (shopAdapter.getCount()+headerViewsCount == position) {
			loadMore();
		}else {
			chooseShop(position, headerViewsCount, false);
		}
	}
	
	private void chooseShop(int position, int headerViewsCount, boolean isSearchList) {
		// Subtracting the header count turns the list position into an adapter index.
		int pos = position - headerViewsCount;
		Shop shop;
		if (isSearchList) {
			shop = searchShopAdapter.getItem(pos);
		} else {
			shop = shopAdapter.getItem(pos);
		}
		
		// The choice is saved to history before the screen finishes.
		addToHistory(shop);
		shopSaveHandler(shop.getId(), shop.getName());
	}
	
	private void shopSaveHandler(String shopId, String shopName) {
		Intent dataIntent = new Intent();
		dataIntent.putExtra("shop_id", shopId);
		dataIntent.putExtra("shop_name", shopName);
		// The caller reads result code 666 with shop_id and shop_name; the keyboard is hidden
		// before finishing.
		setResult(666, dataIntent);
		AzkHelper.hideImm(searchEditText, this);
		finish();
	}
	
	/**
	 * Stores the shop in one of three slots, stamped with the current time: the slot with the same
	 * id is overwritten, else the first empty slot, else the slot with the oldest time.
	 */
	private void addToHistory(Shop shop) {
		try {
			ArrayList<String> historyList = getHistoryList();
			JSONObject historyObject = new JSONObject();
			historyObject.put("id", shop.getId());
			historyObject.put("name", shop.getName());
			historyObject.put("address", shop.getAddress());
			historyObject.put("loc", shop.getLoc());
			historyObject.put("time", System.currentTimeMillis());
			
			// 如果存在，就更新
			boolean historyExist = false;
			for (int i = 0; i < historyList.size(); i++) {
				String jsonString = historyList.get(i).toString();
				if (!TextUtils.isEmpty(jsonString)) {
					JSONObject jsonObject = new JSONObject(jsonString);
					if (jsonObject.getString("id").equals(shop.getId())){
						AzkHelper.setStringPref(SearchShop.this, PREX_HISTORY+i, 
								historyObject.toString());
						historyExist = true;
						break;
					}
				}
			}
			
			// 如果未存在，就添加
			if (!historyExist) {
				boolean addNeedDel = true;
				for (int i = 0; i < historyList.size(); i++) {
					String jsonString = historyList.get(i).toString();
					if (TextUtils.isEmpty(jsonString)) {
						AzkHelper.setStringPref(SearchShop.this, PREX_HISTORY+i, 
								historyObject.toString());
						addNeedDel = false;
						break;
					}
				}
				// 已满时替换最旧的一条
				if (addNeedDel) {
					// Reached only when all three slots hold entries. The first entry seeds time
					// and later smaller times replace it: times 500, 300 and 400 give oldestPos 1.
					long time = 0;
					int oldestPos = 0;
					for (int i = 0; i < historyList.size(); i++) {
						String jsonString = historyList.get(i).toString();
						JSONObject jsonObject = new JSONObject(jsonString);
						if (time > 0) {
							if (time > jsonObject.getLong("time")) {
								oldestPos = i;
								time = jsonObject.getLong("time");
							}
						} else {
							time = jsonObject.getLong("time");
						}
					}
					AzkHelper.setStringPref(SearchShop.this, PREX_HISTORY+oldestPos, 
							historyObject.toString());
				}
			}
		} catch (Exception e) {
			AzkHelper.showErrorLog(e);
		}
	}
	

	/**
	 * Returns exactly three strings in slot order 0 to 2, empty slots included, so callers'
	 * indexes equal the slot numbers.
	 */
	private ArrayList<String> getHistoryList() {
		ArrayList<String> historyList = new ArrayList<String>();
		historyList.add(AzkHelper.getStringPref(this, PREX_HISTORY+"0"));
		historyList.add(AzkHelper.getStringPref(this, PREX_HISTORY+"1"));
		historyList.add(AzkHelper.getStringPref(this, PREX_HISTORY+"2"));
		return historyList;
	}

	private void loadMore() {
		// Ignored while a load-more is already running, so repeated taps on the footer ask for one
		// page.
		if (!isLoadingMore) {
			isLoadingMore = true;
			page++;
			footerView.loading();
			
			doNearbyShopTask();
		}
	}

	private void doNearbyShopTask() {
		BaseAsyncTask.cancelTask(nearbyShopTask);
		nearbyShopTask = new DalrivikTask(this, nearbyShopCallback);
		// Only the first load shows the blocking dialog; a load-more shows its progress in the
		// footer instead.
		if (!isLoadingMore) {
			nearbyShopTask.setDialog(progressDialog);
		}
		nearbyShopTask.execute("");
		
		if (!taskList.contains(nearbyShopTask))
			taskList.add(nearbyShopTask);
	}
	
	private void doSearchShopTask(String searchName) {
		BaseAsyncTask.cancelTask(searchShopTask);
		// No dialog for searches; the header row's loading indicator stands in, and the callback's
		// end() clears it.
		searchShopTask = new DalrivikTask(this, searchShopCallback);
		searchShopTask.execute(searchName);
		
		if (!taskList.contains(searchShopTask))
			taskList.add(searchShopTask);
	}
	
	private void doAddShopTask(String shopName) {
		BaseAsyncTask.cancelTask(addShopTask);
		addShopTask = new DalrivikTask(this, addShopCallback);
		// Adding a shop blocks with the dialog because the screen finishes as soon as it succeeds.
		addShopTask.setDialog(progressDialog);
		addShopTask.execute(shopName);
		
		if (!taskList.contains(addShopTask))
			taskList.add(addShopTask);
	}
	
	/**
	 * Reads the box when it runs, not when posted, so it searches the latest text; the header
	 * offers to add that text as a new shop while results load.
	 */
	private class SearchRunnable implements Runnable {
		@Override
		public void run() {
			String searchName = searchEditText.getText().toString();
			headerView.show();
			headerView.showLoading();
			headerView.setInfo("添加新店家 " + System.getProperty("line.separator") + searchName);
			doSearchShopTask(searchName);
		}
	}
	/**
	 * Restores the nearby list from nearbyShops and shows the footer only for a whole number of
	 * pages: with a page size of 20, 40 shops show it and 35 do not.
	 */
	private class NearbyRunnable implements Runnable {
		@Override
		public void run() {
			shopAdapter.replaceAll(nearbyShops);
			AzkHelper.showLog("nearbyShops.size(): " + nearbyShops.size());
			if (nearbyShops.size() > 0 && nearbyShops.size()%Constants.PER_PAGE == 0) {
				footerView.show();
				footerView.normal();
			}
			headerView.hide();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stopping the client here also unregisters this activity as listener and drops any
		// pending timeout.
		stopBaiduGps();
	}

	@Override
	public void requestGps() {
		// A fresh shared location skips locating and loads nearby shops at once; otherwise the
		// client starts and onReceiveLocation or the timeout loads them.
		if (bdLocation != null && AzkHelper.isFreshLocation(bdLocation.getTime())) {
			AzkHelper.showLog("location is refresh: " + bdLocation.getTime());
			doNearbyShopTask();
			return;
		}
		startBaiduGps();
	}

	@Override
	public void startBaiduGps() {
		// Does nothing when the client is missing or already running. The listener and timeout are
		// set together so stopBaiduGps can undo both.
		if (mLocationClient != null && !mLocationClient.isStarted()) {
			mLocationClient.start();
			mLocationClient.registerLocationListener(this);
			handler.postDelayed(timeupHandler, Constants.GPS_TIMEOUT);
			progressDialog.show();
		}
	}
	/**
	 * Fires after GPS_TIMEOUT if no fix arrived, and does nothing once the activity is finishing;
	 * it still loads nearby shops with whatever bdLocation holds.
	 */
	private Runnable timeupHandler = new Runnable() {
		@Override
		public void run() {
			if (getActivity().isFinishing())
				return;
			AzkHelper.showLog("gps读取超时");
			stopBaiduGps();
			
			locateFailedHandler();
		}
	};

	@Override
	public void stopBaiduGps() {
		if (mLocationClient != null && mLocationClient.isStarted()) {
			mLocationClient.stop();
			mLocationClient.unRegisterLocationListener(this);
			handler.removeCallbacks(timeupHandler);
		}
	}

	@Override
	public void locateSucceedHandler() {
		
	}

	@Override
	public void locateFailedHandler() {
		// A failed fix still loads nearby shops; setLatLng then sends the older location, or none.
		doNearbyShopTask();
	}

	@Override
	public void initBaiduGps() {
		// Uses the client and last location kept on the app object, so a fix is shared across
		// screens.
		AzkApp app = AzkHelper.getApp(this);
		mLocationClient = app.mLocationClient;
		bdLocation = app.bdLocation;
	}

	
	@Override
	public void onReceiveLocation(BDLocation location) {
		AzkHelper.showLog("onReceiveLocation");
		// Stopped first so the timeout cannot fire after this fix has arrived.
		stopBaiduGps();

		if (location == null) {
			locateFailedHandler();
		} else {
			try {
				// The fix is stamped with the local time of receipt, which requestGps later checks
				// with isFreshLocation.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		        String formatTime = sdf.format(new Date());
		        if (!TextUtils.isEmpty(formatTime)) 
		        	location.setTime(formatTime);
				AzkHelper.showLog(formatTime);
			} catch (Exception e) {
				AzkHelper.showErrorLog(e);
			}
			AzkApp app = AzkHelper.getApp(this);
			// Saved on the app object too, so other screens and the next visit can reuse it.
			app.bdLocation = location;
			bdLocation = location;
			doNearbyShopTask();

			AzkHelper.showLog("location: " + bdLocation.getLatitude() + ", " + bdLocation.getLongitude() );
		}
	}
	
	@Override
	public void onReceivePoi(BDLocation location) {
		AzkHelper.showLog("onReceivePoi");
	}
	
	/**
	 * Search request: the typed name plus location as GET parameters; results replace the search
	 * list's contents.
	 */
	private DalrivikTask.AbstractHttpCallback searchShopCallback = new DalrivikTask.AbstractHttpCallback() {

		@Override
		public void doSuccess(String returnString) {
			try {
				// An empty response keeps the previous results on screen.
				if (!TextUtils.isEmpty(returnString)) {
					ShopParser shopParser = new ShopParser();
					shopParser.parse(new JSONArray(returnString));
					ArrayList<Shop> shopList = shopParser.getArrayList();
					int len = shopList.size();
					AzkHelper.showLog("search len: "+len);
					searchShopAdapter.replaceAll(shopList);
				}
			} catch (Exception e) {
				AzkHelper.showErrorLog(e);
			}
		}

		@Override
		public void end() {
			headerView.hideLoading();
			AzkHelper.timeEnd(Api.SHOP_SEARCH);
		}

		@Override
		public Response doHttp(String... params) throws IOException {
			AzkHelper.time(Api.SHOP_SEARCH);
			HashMap<String, Object> postHashMap = new HashMap<String, Object>();
			setLatLng(postHashMap);
			postHashMap.put("name", params[0]);
			
			return Http.get(Api.SHOP_SEARCH)
							.with(postHashMap)
							.go();
		}
		
	};
	/**
	 * Nearby request for one page of PER_PAGE shops; the same callback serves both the first load
	 * and each load-more.
	 */
	private DalrivikTask.AbstractHttpCallback nearbyShopCallback = new DalrivikTask.AbstractHttpCallback() {

		@Override
		public void doSuccess(String returnString) {
			if (!TextUtils.isEmpty(returnString)) {
				try {
					ShopParser shopParser = new ShopParser();
					shopParser.parse(new JSONArray(returnString));
					ArrayList<Shop> shopList = shopParser.getArrayList();
					// Page 1 becomes nearbyShops, the list the adapter keeps, so later pages are
					// appended to it too and NearbyRunnable restores them all after a search is
					// cleared.
					if (page == 1) {
						nearbyShops = shopList;
					}
					int len = shopList.size();
					// An empty page shows the empty view, whether it is page 1 or a later one.
					if (len == 0) {
						findViewById(R.id.empty).setVisibility(View.VISIBLE);
					}
					AzkHelper.showLog("len: "+len);
					
					// A load-more appends and hides the footer once a page comes back short, since
					// no more pages follow; a first load replaces the list only when it has shops
					// and offers the footer only for a full page.
					if (isLoadingMore) {
						shopAdapter.addAll(shopList);
						if (len < Constants.PER_PAGE) {
							footerView.hide();
						}
					} else if (len > 0) {
						shopAdapter.replaceAll(shopList);
						if (len == Constants.PER_PAGE) {
							footerView.show();
						}
					}
				} catch (Exception e) {
					AzkHelper.showErrorLog(e);
				}
			}
		}

		@Override
		public Response doHttp(String... params) throws IOException {
			AzkHelper.time(Api.SHOP_NEARBY);
			HashMap<String, Object> postHashMap = new HashMap<String, Object>();
			setLatLng(postHashMap);
			// page is read when the request runs, after loadMore has already raised it.
			postHashMap.put("page", page);
			postHashMap.put("per_page", Constants.PER_PAGE);
			return Http.get(Api.SHOP_NEARBY)
							.with(postHashMap)
							.go();
		}

		@Override
		public void doFailed(String returnString) {
			// A failed load-more steps page back, so the next one asks for the same page again.
			if (isLoadingMore) {
				page--;
			}
		}

		@Override
		public void end() {
			// Clears the load-more flag after success or failure, so the footer can be tapped
			// again.
			if (isLoadingMore) {
				isLoadingMore = false;
				footerView.normal();
			}
			AzkHelper.timeEnd(Api.SHOP_NEARBY);
		}
		
	};
	
	private DalrivikTask.AbstractHttpCallback addShopCallback = new DalrivikTask.AbstractHttpCallback() {
		
		@Override
		public void doSuccess(String returnString) {
			try {
				// The response is a single shop object; it is added to history and returned to the
				// caller like a picked shop.
				JSONObject jsonObject = new JSONObject(returnString);
				ShopParser shopParser = new ShopParser();
				Shop shop = shopParser.parse(jsonObject);
				addToHistory(shop);
				shopSaveHandler(shop.getId(), shop.getName());
			} catch (Exception e) {
				AzkHelper.showErrorLog(e);
			}
		}
		
		@Override
		public Response doHttp(String... params) throws IOException {
			HashMap<String, Object> hashMap = new HashMap<String, Object>();
			hashMap.put("name", params[0]);
			setLatLng(hashMap);
			return Http.post(Api.ADD_SHOP)
					.with(hashMap)
					.go();
		}
	};
	
	/**
	 * Picks the coordinates to send: for album uploads with EXIF coordinates, those go through
	 * EvilTransform.transform and are sent with loc_source image; otherwise the last Baidu fix is
	 * sent with loc_source user; with neither, no lat, lng or loc_source keys are added.
	 */
	private void setLatLng(HashMap<String, Object> hashMap) {
		boolean exifGeo = false;
		float[] latLong = new float[2];
		if (from.equals("album")) {
			exifGeo = getExifGeo(latLong);
			AzkHelper.showLog("从相册来，exifGeo: " + exifGeo);
		}
		
		if (exifGeo) {
			AzkHelper.showLog("lat: " + latLong[0] + ", lng: " + latLong[1]);
			
			double[] result = EvilTransform.transform(latLong[0], latLong[1]);
			
			hashMap.put("lat", result[0]);
			hashMap.put("lng", result[1]);
			hashMap.put("loc_source", "image");
			
		} else {
			if (bdLocation != null) {
				hashMap.put("lat", bdLocation.getLatitude());
				hashMap.put("lng", bdLocation.getLongitude());
				hashMap.put("loc_source", "user");
			}
		}
	}

}
