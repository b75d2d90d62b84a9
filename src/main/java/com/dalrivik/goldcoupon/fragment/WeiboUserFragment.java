/*
 * Shows a pull-to-refresh list of users loaded page by page from the WEIBO_USER endpoint for the
 * logged-in username. A pull from the top, or the delayed automatic refresh after the activity is
 * created, resets page to 1 and replaces the list, while a pull from the bottom advances page and
 * appends. doRefresh and loadMore set their flag before doTask starts a DalrivikTask with the
 * shared httpCallback, and onLoad, called from the callback's end, clears both flags. Tapping a
 * row opens HomePage with that user's id.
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
import com.dalrivik.goldcoupon.activities.HomePage;
import com.dalrivik.goldcoupon.adapter.UserAddAdapter;
import com.dalrivik.goldcoupon.config.Api;
import com.dalrivik.goldcoupon.config.Constants;
import com.dalrivik.goldcoupon.http.Http;
import com.dalrivik.goldcoupon.http.Response;
import com.dalrivik.goldcoupon.model.UserNew;
import com.dalrivik.goldcoupon.task.DalrivikTask;
import com.dalrivik.goldcoupon.task.BaseAsyncTask;
import com.dalrivik.goldcoupon.utils.AzkHelper;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class WeiboUserFragment extends ListFragment {

	private UserAddAdapter userAdapter;
	private PullToRefreshListView mListView;
	private View emptyView;
	private DalrivikTask dalrivikTask;

	private boolean isRefreshing;
	private boolean isLoadingMore;
	/**
	 * Static, so every instance shares it; it is set on the first parsed reply and never cleared
	 * here.
	 */
	public static boolean initied;

	/**
	 * One-based page number that doHttp reads when the request is built; doRefresh resets it to 1,
	 * loadMore raises it, and doFailed lowers it after a failed load-more.
	 */
	private int page = 1;

	private String simpleName = this.getClass().getSimpleName();
	private Handler handler = new Handler();
	
	private DalrivikTask.AbstractHttpCallback httpCallback = new DalrivikTask.AbstractHttpCallback() {

		@Override
		public void doSuccess(String returnString) {
			try {
				// A reply that is not a JSON array of users throws here and is only logged, so the
				// list stays as it was.
				ArrayList<UserNew> dataList = JSONObject.parseObject(returnString,
						new TypeReference<ArrayList<UserNew>>() {
						});
				int len = dataList.size();
				AzkHelper.showLog("len: " + len + ", page: " + page);
				if (!initied) {
					initied = true;
				}
				// doRefresh does not check isLoadingMore, so both flags can be set at once; then
				// the refresh wins and the page replaces the list.
				if (isRefreshing) {
					// The empty view is attached only on the first refresh result, so it does not
					// show before any data has loaded.
					if (emptyView != null) {
						mListView.setEmptyView(emptyView);
						emptyView = null;
					}
					userAdapter.replaceAll(dataList);

				} else if (isLoadingMore) {
					userAdapter.addAll(dataList);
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
			// The username is formatted into the endpoint path, while page and per_page go into
			// the GET query string.
			HashMap<String, Object> getHashMap = new HashMap<String, Object>();
			getHashMap.put("page", page);
			getHashMap.put("per_page", Constants.PER_PAGE);
			String userId = AzkHelper.getApp(getActivity()).getUsername();
			return Http.get(String.format(Api.WEIBO_USER, userId)).with(getHashMap).go();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AzkHelper.showLog("fragment", simpleName + " onCreate");

	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		AzkHelper.showLog("fragment", simpleName + " onActivityCreated");
		super.onActivityCreated(savedInstanceState);
		initListviews();
		// The first load waits REFRESH_TIME_DELAY; onDestroyView removes it if the view is
		// destroyed first.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				manRefresh();
			}
		}, Constants.REFRESH_TIME_DELAY);

	}

	private void manRefresh() {
		// Start-only mode stops a pull-up from starting loadMore during this refresh; onLoad sets
		// BOTH again.
		mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		mListView.setRefreshing();
		doRefresh();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		AzkHelper.showLog("fragment", simpleName + " onCreateView");

		return inflater.inflate(R.layout.fragment_weibo_user, container, false);
	}

	private void initListviews() {

		// Needs the inflated layout, so it is called from onActivityCreated, after onCreateView.
		mListView = (PullToRefreshListView) getView().findViewById(R.id.list);
		emptyView = getView().findViewById(R.id.empty);
		ArrayList<UserNew> dataList = new ArrayList<UserNew>();
		userAdapter = new UserAddAdapter(dataList, getActivity());
		mListView.setAdapter(userAdapter);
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
					// Any exception while reading the row or starting HomePage is only logged.
					UserNew user = (UserNew) parent.getAdapter().getItem(position);
					Intent intent = new Intent(getActivity(), HomePage.class);
					intent.putExtra("id", user.getId());
					getActivity().startActivity(intent);
				} catch (Exception e) {
					AzkHelper.showErrorLog(e);
				}

			}
		});

	}
	
	private void doTask() {
		// Refresh and load-more share this one task field, so starting a new request cancels
		// whichever one is still running.
		BaseAsyncTask.cancelTask(dalrivikTask);

		dalrivikTask = new DalrivikTask(getActivity(), httpCallback);

		dalrivikTask.execute("");
	}

	/**
	 * Clears both flags, whichever request ended, and turns both pull directions back on.
	 */
	private void onLoad() {
		if (isRefreshing)
			isRefreshing = false;
		if (isLoadingMore)
			isLoadingMore = false;

		mListView.onRefreshComplete();
		mListView.setMode(PullToRefreshBase.Mode.BOTH);
	}

	public void doRefresh() {
		if (!isRefreshing) {
			page = 1;

			isRefreshing = true;
			doTask();
		}

	}

	public void loadMore() {
		// Example with PER_PAGE 20: 40 rows ask for page 3, while 35 rows or none stop here.
		int count = userAdapter.getCount();
		// only a full last page means there may be more to load
		if (count != 0 && (count % Constants.PER_PAGE == 0)) {
			if (!isLoadingMore) {
				page++;
				isLoadingMore = true;

				doTask();
			}
		} else {
			AzkHelper.showLog("loadMore return");
			// Posted so the pull-up indicator closes after this listener returns; no task runs in
			// this case, so onLoad will not close it.
			mListView.post(new Runnable() {

				@Override
				public void run() {
					mListView.onRefreshComplete();
				}
			});
		}
	}

	@Override
	public void onDestroyView() {
		AzkHelper.showLog("fragment", "schedule  fragment onDestroyView");
		// Drops the pending first refresh so it cannot touch the destroyed views.
		handler.removeCallbacksAndMessages(null);
		super.onDestroyView();

	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		AzkHelper.showLog("fragment", simpleName + " fragment onDestroy");
		BaseAsyncTask.cancelTask(dalrivikTask);

	}

}
