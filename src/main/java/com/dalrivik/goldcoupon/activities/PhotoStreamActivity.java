/*
 * Shows a pull-to-refresh stream of StreamNew items for the food id passed as food_id, with a
 * PullRefreshToast for status and error messages. A delayed manRefresh starts the first load, and
 * pull-down calls doRefresh. Both go through doTask, which cancels the previous request and starts
 * a new one with the shared httpCallback. The callback parses the whole body as a list and
 * replaces or appends the adapter contents. It shows toasts for new or missing data and for HTTP
 * errors, and end clears the busy flags and isInitGet. doRefresh resets page and loadMore advances
 * it before the request.
 */
package com.dalrivik.goldcoupon.activities;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ListView;

import com.dalrivik.goldcoupon.AzkApp;
import com.dalrivik.goldcoupon.R;
import com.dalrivik.goldcoupon.activities.base.BaseStreamActivity;
import com.dalrivik.goldcoupon.adapter.FollowingAdapter;
import com.dalrivik.goldcoupon.config.Api;
import com.dalrivik.goldcoupon.config.Constants;
import com.dalrivik.goldcoupon.http.Http;
import com.dalrivik.goldcoupon.http.Response;
import com.dalrivik.goldcoupon.interfaces.WantAction;
import com.dalrivik.goldcoupon.model.StreamNew;
import com.dalrivik.goldcoupon.task.DalrivikTask;
import com.dalrivik.goldcoupon.task.BaseAsyncTask;
import com.dalrivik.goldcoupon.utils.AzkHelper;
import com.dalrivik.goldcoupon.widget.PullRefreshToast;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/*
 * 传入的 Intent 参数：
 * 1. 收藏的食物的 id：food_id
 *
 */
public class PhotoStreamActivity extends BaseStreamActivity implements WantAction {
	
	private FollowingAdapter followingAdapter;
	private PullToRefreshListView mListView;
	private DalrivikTask dalrivikTask ;
	private View emptyView;
    private PullRefreshToast pullRefreshToast;
    /**
     * Stays true until the first request ends; it keeps the "latest info" toast from appearing on
     * the initial load.
     */
    private boolean isInitGet = true;
	//分页
    private int page=1;
    private boolean isRefreshing;// 是否正在刷新
    private boolean isLoadingMore;// 是否正在更多、

    private String foodId;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// foodId is used only in doHttp, as the argument of the Api.PHOTO_STREAM format.
		foodId = getIntent().getStringExtra("food_id");
        setContentView(R.layout.photo_stream);

		initListviews();
		pullRefreshToast = (PullRefreshToast) findViewById(R.id.pull_refresh_toast);


		// Tapping the action bar area scrolls the list to its first row; the null check covers a
		// layout without that view, since findViewById then returns null.
		View actionbarWrapper = findViewById(R.id.actionbar_wrapper);
		if (actionbarWrapper != null) {
			actionbarWrapper.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mListView != null) {
						mListView.getRefreshableView().setSelection(0);
					}
				}
			});
		}

		// The first load is posted after Constants.REFRESH_TIME_DELAY instead of running inside
		// onCreate.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				manRefresh();
			}

		}, Constants.REFRESH_TIME_DELAY);
    }
	
	/**
	 * Sets pull-down-only mode before showing the refresh header, then starts the page 1 request.
	 */
	private void manRefresh() {
		mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		mListView.setRefreshing();
		doRefresh();
	}
	
	private void doTask() {
		// 取消tast任务
		BaseAsyncTask.cancelTask(dalrivikTask);
		
		dalrivikTask = new DalrivikTask(this, httpCallback);
		dalrivikTask.setErrorHandler(true);
		dalrivikTask.execute("");
	
		if(!taskList.contains(dalrivikTask))
        	taskList.add(dalrivikTask);
		
	}
	private void initListviews() {
		mListView = (PullToRefreshListView) findViewById(R.id.list);
		// Only pull-down is enabled; the pull-up handler below is empty, so list gestures never
		// reach loadMore.
		mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		// Runs the list's layout animation on its next layout pass.
		mListView.getRefreshableView().scheduleLayoutAnimation(); 
		
		emptyView = findViewById(R.id.empty);
		// Creates the adapter only if none exists, so a second call keeps the same adapter and its
		// data.
		if (followingAdapter == null)
			followingAdapter =new FollowingAdapter(new ArrayList<StreamNew>(),this);
		mListView.setAdapter(followingAdapter);
		
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
            	doRefresh();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            }
        });
	}
	
	
	private DalrivikTask.AbstractHttpCallback httpCallback = new DalrivikTask.AbstractHttpCallback() {
        public void doSuccess(String returnString) {
            try {
				// Unlike the comment list, the whole body is read as a JSON array; a parse failure
				// goes to the catch and leaves the adapter unchanged.
				ArrayList<StreamNew> dataStreams = JSONObject.parseObject(returnString,new TypeReference<ArrayList<StreamNew>>(){});
				
                int len = dataStreams.size();
    			AzkHelper.showLog("len: "  + len + ", page: " + page);
                if(isRefreshing){
        	    	followingAdapter.replaceAll(dataStreams);
        	    	if(emptyView!=null ){
                	    	mListView.setEmptyView(emptyView);
                	    	emptyView = null;// 防止以后重新设置空view
                	}
        	    	
        	    	// The toast appears only for a non-empty refresh after the first load, because
        	    	// end has cleared isInitGet by then.
        	    	if (len > 0 && !isInitGet)
        	        	pullRefreshToast.show("已读取到最新信息", toastAnimationListener);
                }
                else if(isLoadingMore){
        	    	followingAdapter.addAll(dataStreams);

        	    	// An empty load-more page shows the "no more" toast, and the rows already
        	    	// listed stay in place.
        	    	if (len == 0)
        	            pullRefreshToast.show("没有更多信息了", toastAnimationListener);
               }    		
                

            }  catch (Exception e) {
                AzkHelper.showErrorLog(e);
            }
            
        }
		
		@Override
		public void doError(int statusCode, String returnString) {
			String toast = "";
			if (statusCode >= 500)
				toast = "服务器出错：" + statusCode;
			else if (statusCode == 404)
				toast = "404 Not Found";
			else if (statusCode == BaseAsyncTask.SocketTimeoutException)
				toast = "连接服务器超时了";
			else {
				try {
				    toast = new org.json.JSONObject(returnString).getString("message");
				}
				catch(Exception e) {
					AzkHelper.showErrorLog(e);
				}
			}
			if (!TextUtils.isEmpty(toast)) {
				 pullRefreshToast.show(toast, toastAnimationListener);
			}
		}
		
		@Override
		public void end() {
			AzkHelper.showLog("following end");
            // isInitGet is cleared here, so every later non-empty refresh may show the "latest
            // info" toast.
            if(isRefreshing){
        		isRefreshing = false;
        	}
        	if(isLoadingMore){
        		isLoadingMore = false;
        	}
        	isInitGet = false;
        	mListView.onRefreshComplete();
		}

		@Override
        public Response doHttp(String... params) throws IOException {
			// lat and lng are sent only when the app has a location; page and per_page are always
			// sent.
			HashMap<String, Object> getHashMap = new HashMap<String, Object>();
			AzkApp app = AzkHelper.getApp(getActivity());
			if (app.bdLocation != null) {
				getHashMap.put("lat", app.bdLocation.getLatitude());
        		getHashMap.put("lng", app.bdLocation.getLongitude());
			}
			getHashMap.put("page", page);
			getHashMap.put("per_page", Constants.PER_PAGE);
			return Http.get(String.format(Api.PHOTO_STREAM, foodId)).with(getHashMap).go();
			
        }
		
	};
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Repeated refreshes are ignored while one is running; page restarts at 1 before the request.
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
	 * page is advanced here, before the request, because doSuccess never changes it. Example:
	 * after a refresh page is 1, so this call requests page 2.
	 */
	public void loadMore() {
		if(isLoadingMore)
		{
			return;
		}		
			page++;
     		isLoadingMore = true;
     		doTask();		
	}

	  //toast 渐隐的animation监听
	    private Animation.AnimationListener toastAnimationListener = new Animation.AnimationListener() {

	        @Override
	        public void onAnimationStart(Animation animation) {
	        }

	        @Override
	        public void onAnimationRepeat(Animation animation) {
	        }

	        @Override
	        public void onAnimationEnd(Animation animation) {
	            // Every toast shown by this activity passes this listener, so each message hides
	            // itself when its animation ends.
	            pullRefreshToast.hide();
	        }
	    };


}
