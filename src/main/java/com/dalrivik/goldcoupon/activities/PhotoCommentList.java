/*
 * Shows a paged, pull-to-refresh list of photo stories for the food whose id arrives as the
 * food_id extra, and opens a story's detail screen on tap. A delayed first load, pull-down and
 * pull-up all go through doRefresh or loadMore. Each sets a busy flag and hands off to doTask,
 * whose shared callback builds the GET request from page and location. The callback parses the
 * food_stories array and either replaces or appends the adapter contents. The page field is reset
 * by doRefresh and advanced only in doSuccess after a non-empty response, and end clears both busy
 * flags so the next pull can start.
 */
package com.dalrivik.goldcoupon.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrivik.goldcoupon.AzkApp;
import com.dalrivik.goldcoupon.R;
import com.dalrivik.goldcoupon.activities.base.BaseListActivity;
import com.dalrivik.goldcoupon.adapter.PhotoCommentAdapter;
import com.dalrivik.goldcoupon.config.Api;
import com.dalrivik.goldcoupon.config.Constants;
import com.dalrivik.goldcoupon.http.Http;
import com.dalrivik.goldcoupon.http.Response;
import com.dalrivik.goldcoupon.model.StoryNew;
import com.dalrivik.goldcoupon.task.DalrivikTask;
import com.dalrivik.goldcoupon.task.BaseAsyncTask;
import com.dalrivik.goldcoupon.utils.AzkHelper;
import com.dalrivik.goldcoupon.utils.UIUtil;
import com.alibaba.fastjson.TypeReference;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/*
 * 传入的 Intent 参数：
 * 1. 收藏的食物的 id：food_id
 * 2. 收藏的食物的店名：shop_name
 *
 */
public class PhotoCommentList extends BaseListActivity {
	
	private PhotoCommentAdapter commentAdapter;
	private PullToRefreshListView mListView;
	private DalrivikTask dalrivikTask ;
	private View emptyView;
	//分页
    private int page=1;
    private boolean isRefreshing;// 是否正在刷新
    private boolean isLoadingMore;// 是否正在更多、
    private String foodId;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing or empty food_id shows a toast and finishes without inflating a layout; the
        // else branch keeps every later step away from views that were never created.
        foodId = getIntent().getStringExtra("food_id");
        if (TextUtils.isEmpty(foodId)) {
        	AzkHelper.showToast(this, "food id 为空");
        	finish();
        }
        else {
	        setContentView(R.layout.photo_comment_list);
			TextView shopTextView = (TextView) findViewById(R.id.shop_name);
			// String concatenation turns a missing shop_name extra into the literal text "null"
			// instead of passing null to setText.
			shopTextView.setText("" + getIntent().getStringExtra("shop_name"));

	        initListviews();
	        // The first load runs after Constants.REFRESH_TIME_DELAY rather than inside onCreate;
	        // setRefreshing(true) shows the pull header and doRefresh starts the page 1 request.
	        new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
	                mListView.setRefreshing(true);
					doRefresh();
				}

			}, Constants.REFRESH_TIME_DELAY);
			UIUtil.backToTopPullToRefreshListView(this, mListView);
		}
    }

	private void initListviews() {
		mListView = (PullToRefreshListView) findViewById(R.id.list);
		// BOTH lets pull-up call loadMore. doSuccess narrows this to PULL_FROM_START when the
		// first page is short, and widens it again otherwise.
		mListView.setMode(PullToRefreshBase.Mode.BOTH);
		emptyView = findViewById(R.id.empty);
		// The adapter starts empty; only doSuccess fills it, through replaceAll on refresh or
		// addAll on load-more.
		commentAdapter =new PhotoCommentAdapter(new ArrayList<StoryNew>(),this);
		mListView.setAdapter(commentAdapter);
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
	}
	
	/**
	 * Items are cast to StoryNew and their id is sent to PhotoDetail as story_id; a failed cast or
	 * a null item is logged by the catch instead of ending the activity.
	 */
	protected void onListItemClick(ListView l, View v, int position, long id) {
		try {
			StoryNew storyNew = (StoryNew) l.getAdapter().getItem(position);
			Intent photoIntent = new Intent(this, PhotoDetail.class);
			photoIntent.putExtra("story_id", storyNew.getId());
			startActivity(photoIntent);
		}
		catch(Exception e) {
			AzkHelper.showErrorLog(e);
		}
	}
	
	/**
	 * One callback instance serves every request that doTask starts, so doHttp reads page at
	 * request time and doSuccess reads it again when the result arrives.
	 */
	private DalrivikTask.AbstractHttpCallback dalrivikCallback = new DalrivikTask.AbstractHttpCallback() {
		@Override
		public void doSuccess(String returnString) {
            try {
               // The body is parsed twice: org.json pulls out the food_stories field as a string,
               // then fastjson maps that to StoryNew objects. A missing field or malformed body
               // throws into the catch, leaving the list and page unchanged.
               ArrayList<StoryNew> dataList =
                       com.alibaba.fastjson.JSONObject.parseObject(new JSONObject(returnString).getString("food_stories"), new TypeReference<ArrayList<StoryNew>>() {});
               int len = dataList.size();
               AzkHelper.showLog("len: "  + len + ", page: " + page);
               
               // A short first page means there is nothing more to load. For example, with
               // PER_PAGE 20 and 7 rows, pull-up is switched off. A full page switches it back on.
               if (page == 1 && len < Constants.PER_PAGE)
            	   mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
               else
            	   mListView.setMode(PullToRefreshBase.Mode.BOTH);
               
               // If both flags are set, the refresh wins and the list is replaced, not appended.
               // The empty view is attached only after the first successful refresh, so it is not
               // shown while the first page is still loading.
               if(isRefreshing) {
                    commentAdapter.replaceAll(dataList);
                    if(emptyView!=null ){
            	    	mListView.setEmptyView(emptyView);
            	    	emptyView = null;// 防止以后重新设置空view
                    }
               } else if(isLoadingMore)
            	   commentAdapter.addAll(dataList);
               	
               // Example: a refresh sets page to 1, and 20 rows move it to 2, so the next loadMore
               // asks for page 2. An empty load-more response leaves page as it is, so the next
               // pull-up asks for the same page again.
               if (len > 0) {
            	   page++;
               }
           } catch (Exception e) {
               AzkHelper.showErrorLog(e);
           }
		}
		
		@Override
		public void end() {
			// Delegates to onLoad, which clears both busy flags and closes the pull header.
			onLoad();
		}

		@Override
        public Response doHttp(String... params) throws IOException {
			// lat and lng are sent only when the app holds a location; page and per_page are
			// always sent.
			HashMap<String, Object> getHashMap = new HashMap<String, Object>();
			AzkApp app = AzkHelper.getApp(getActivity());
			if (app.bdLocation != null) {
				getHashMap.put("lat", app.bdLocation.getLatitude());
        		getHashMap.put("lng", app.bdLocation.getLongitude());
			}
			getHashMap.put("page", page);
			getHashMap.put("per_page", Constants.PER_PAGE);
			// Api.PHOTO_COMMENTS is a format string that receives foodId.
			return Http.get(String.format(Api.PHOTO_COMMENTS, foodId)).with(getHashMap).go();

        }
	};
	
	/**
	 * Refresh and load more share dalrivikTask. The earlier request is cancelled so only the latest
	 * one fills the list.
	 */
	private void doTask() {
		// 取消tast任务
		BaseAsyncTask.cancelTask(dalrivikTask);
		
		// Each request gets a new task, which is added once to the inherited taskList.
		dalrivikTask = new DalrivikTask(this, dalrivikCallback);
		dalrivikTask.execute("");
		if(!taskList.contains(dalrivikTask))
        	taskList.add(dalrivikTask);  
	}
	
	/**
     * 停止刷新
     */
    private void onLoad() {
        AzkHelper.showLog("onLoad");
        // Both flags are cleared whichever request finished, since doTask has already cancelled
        // the other one.
        if (isRefreshing) {
            isRefreshing = false;
        }
        if (isLoadingMore) {
            isLoadingMore = false;
        }
        mListView.onRefreshComplete();
    }

	/**
	 * Repeated refreshes are ignored while one is in flight. isLoadingMore is not checked, so a
	 * refresh can start during a load-more; doTask then cancels the load-more task, and page
	 * restarts at 1.
	 */
	public void doRefresh() {
		if(isRefreshing)
		{
			return;
		}		
			page = 1;
     		isRefreshing = true;

     		doTask();
	}

	/**
	 * page is not changed here; the request uses the value that doSuccess already advanced.
	 */
	public void loadMore() {
		if(isLoadingMore)
		{
			return;
		}
		
        isLoadingMore = true;

        doTask();

		
	}
	
	@Override
	public void onBackPressed() {
		// When opened with the notification extra set to true, back goes to the main activity
		// through AzkHelper and closes this screen, instead of the default back step.
		if (getIntent().getBooleanExtra("notification", false)) {
			AzkHelper.goMainActivity(this);
			finish();
		}
		else {
			super.onBackPressed();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
