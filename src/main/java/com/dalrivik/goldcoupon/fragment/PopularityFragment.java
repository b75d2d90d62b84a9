/*
 * Shows foods in a pull-to-refresh list, sorted by either the hottest or the latest endpoint as
 * chosen by the "type" argument, and sends the app's last known location when there is one. After
 * the activity is created, the list is built, and a delayed refresh starts as if the user had
 * pulled down. doRefresh and loadMore set the page and a busy flag, then doTask restarts the
 * background request. The shared callback builds the query, replaces or appends adapter rows
 * depending on which flag is set, and through onLoad resets the flags and both pull directions.
 * Tapping a row opens the food's detail screen.
 */
package com.dalrivik.goldcoupon.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dalrivik.goldcoupon.R;
import com.dalrivik.goldcoupon.activities.FoodDetailActivity;
import com.dalrivik.goldcoupon.adapter.TagFoodAdapter;
import com.dalrivik.goldcoupon.config.Api;
import com.dalrivik.goldcoupon.config.Constants;
import com.dalrivik.goldcoupon.http.Http;
import com.dalrivik.goldcoupon.http.Response;
import com.dalrivik.goldcoupon.model.FoodNew;
import com.dalrivik.goldcoupon.task.DalrivikTask;
import com.dalrivik.goldcoupon.task.BaseAsyncTask;
import com.dalrivik.goldcoupon.utils.AzkHelper;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.baidu.location.BDLocation;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class PopularityFragment extends ListFragment {
	/**
	 * Set on the first successful parse; because it is static, it is shared by all instances of
	 * this class and is never reset here.
	 */
	public static boolean initied;
	private PullToRefreshListView mListView;
	private TagFoodAdapter popularityAdapter;
	private boolean isLoadingMore;
	private boolean isRefreshing;
	private DalrivikTask dalrivikTask;
	/**
	 * Read once in onCreate and used in doHttp to pick the endpoint.
	 */
	private String order;
	/**
	 * One-based page: refresh sets it to 1, each accepted load-more adds one, and a failed
	 * load-more takes that one back.
	 */
	private int page = 1;
	/**
	 * Attached to the list only after the first successful refresh, so the empty message does not
	 * show before data arrives; it is nulled so that it is attached once.
	 */
	private View emptyView;
	private Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AzkHelper.showLog("fragment", "schedule " + " fragment onCreate");

		Bundle argsBundle = getArguments();
		if (argsBundle != null) {
			order = getArguments().getString("type");
			// An arguments bundle without "type" sorts by hottest.
			if (order == null) {
				order = "hottest";
			}
			AzkHelper.showLog("order: " + order);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initListviews();
		// The handler posts to the looper of the thread that made the fragment, so the first
		// refresh runs there after Constants.REFRESH_TIME_DELAY.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				manRefresh();
			}
		}, Constants.REFRESH_TIME_DELAY);
	}
	
	private void manRefresh() {
		// Pull-from-start mode during the automatic refresh makes the header spinner show; onLoad
		// switches back to BOTH.
		mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		mListView.setRefreshing();
		doRefresh();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		AzkHelper.showLog("fragment", "schedule " + " fragment onCreateView");
		return inflater.inflate(R.layout.fragment_popularity, container, false);
	}

	private void initListviews() {
		// getView is available here because onActivityCreated runs after onCreateView has returned
		// the inflated layout.
		mListView = (PullToRefreshListView) getView().findViewById(R.id.list);
		emptyView = getView().findViewById(R.id.empty);
		ArrayList<FoodNew> dataList = new ArrayList<FoodNew>();
		popularityAdapter = new TagFoodAdapter(dataList, getActivity());
		mListView.setAdapter(popularityAdapter);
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
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				AzkHelper.showLog("onItemClick: " + position);
				try {
					// Reading from the inner ListView's adapter, which accounts for header rows,
					// maps the clicked position to the right food; a failed cast or lookup is
					// logged.
					FoodNew foodNew = (FoodNew) mListView.getRefreshableView().getAdapter().getItem(position);
					String foodId = foodNew.getId();
					AzkHelper.showLog("foodId: " + foodId);

					Intent intent = new Intent(getActivity(), FoodDetailActivity.class);
					intent.putExtra("food_id", foodId);
					startActivity(intent);
				} catch (Exception e) {
					AzkHelper.showErrorLog(e);
				}
			}
		});
	}
	
	private void doTask() {
		// Cancels any request still running before starting a new one, so a refresh started during
		// a load-more replaces it.
		BaseAsyncTask.cancelTask(dalrivikTask);
		dalrivikTask = new DalrivikTask(getActivity(), httpCallback);
		dalrivikTask.execute("");
	}
	
	private DalrivikTask.AbstractHttpCallback httpCallback = new DalrivikTask.AbstractHttpCallback() {
		@Override
		public void doSuccess(String returnString) {
			try {
				// The body is parsed as a JSON array of foods; a parse failure is caught and
				// leaves the list unchanged.
				ArrayList<FoodNew> dataList = JSONObject.parseObject(returnString, new TypeReference<ArrayList<FoodNew>>() {});
				int len = dataList.size();
				AzkHelper.showLog("len: " + len + ", page: " + page);
				
				if(!initied){
					initied = true;
				}
				
				// If a refresh starts while a load-more is pending, both flags are set, and this
				// branch makes the reply replace the list.
				if (isRefreshing) {
					if(emptyView != null){
						mListView.setEmptyView(emptyView);
						emptyView = null;
					}
					popularityAdapter.replaceAll(dataList);
				} else if (isLoadingMore) {
					popularityAdapter.addAll(dataList);
				}
			} catch (Exception e) {
				AzkHelper.showErrorLog(e);
			}
		}
		
		@Override
		public void doFailed(String returnString) {
			// A failed load-more gives its page back, so the next pull asks for it again.
			if (isLoadingMore && !isRefreshing) {
				page--;
			}
		}
		
		@Override
		public void end() {
			onLoad();
		}
		
		@Override
		public Response doHttp(String... params) throws IOException {
			HashMap<String, Object> getHashMap = new HashMap<String, Object>();
			getHashMap.put("page", page);
			getHashMap.put("per_page", Constants.PER_PAGE);
			
			// Location is optional; without it the request carries only the paging parameters.
			BDLocation bdLocation = AzkHelper.getApp(getActivity()).bdLocation;
			if(bdLocation != null){
				AzkHelper.showLog("post with location");
				getHashMap.put("lat", bdLocation.getLatitude());
				getHashMap.put("lng", bdLocation.getLongitude());
			}
			
			// Only the exact value "hottest" selects FOODS_HOTTEST; any other value, for example
			// "latest", goes to FOODS_LATEST.
			return Http.get((order.equals("hottest") ? Api.FOODS_HOTTEST : Api.FOODS_LATEST)).with(getHashMap).go();
		}
	};
	
	/**
	 * Both flags are cleared together, which lets the next pull of either kind start a request
	 * again.
	 */
	private void onLoad() {
		if (isRefreshing) {
			isRefreshing = false;
		}
		if (isLoadingMore) {
			isLoadingMore = false;
		}
		mListView.onRefreshComplete();
		mListView.setMode(PullToRefreshBase.Mode.BOTH);
	}
	
	public void doRefresh() {
		// Ignored while a refresh is already running, so repeated pulls do not restart the
		// request.
		if (!isRefreshing) {
			page = 1;
			isRefreshing = true;
			doTask();
		}
	}
	
	public void loadMore() {
		int count = popularityAdapter.getCount();
		// A short or empty list means there is no further page: if PER_PAGE were 20, 40 rows would
		// load page 3, while 35 rows or none would stop here.
		if (count == 0 || count % Constants.PER_PAGE != 0) {
			AzkHelper.showLog("loadMore return");
			// The completion is posted to the list's queue, so it runs after this pull callback
			// returns.
			mListView.post(new Runnable() {
				@Override
				public void run() {
					mListView.onRefreshComplete();
				}
			});
			return;
		}
		if (!isLoadingMore) {
			page++;
			isLoadingMore = true;
			doTask();
		}
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
	}
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the pending first refresh and request when the fragment is destroyed.
		handler.removeCallbacksAndMessages(null);
		BaseAsyncTask.cancelTask(dalrivikTask);
	}

}
