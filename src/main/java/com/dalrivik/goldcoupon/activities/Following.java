/*
 * Shows the signed-in user's following feed in a pull-to-refresh list, loaded page by page from
 * Api.FOLLOWING. On create it fills the list from the JSON that the last refresh cached in
 * preferences, starts a location lookup on the app-wide LocationClient and, if the list is still
 * empty, schedules a refresh. A pull-down resets to page 1, replaces the rows and caches the raw
 * response; a pull-up asks for the next page and appends it. The isRefreshing and isLoadingMore
 * flags block repeat requests until the callback's end() clears them. Broadcasts and account
 * changes can swap in data or start a refresh, and a new location fix only redraws the rows.
 */
package com.dalrivik.goldcoupon.activities;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dalrivik.goldcoupon.AzkApp;
import com.dalrivik.goldcoupon.R;
import com.dalrivik.goldcoupon.activities.base.BaseListActivity;
import com.dalrivik.goldcoupon.adapter.FollowingOnlyAdapter;
import com.dalrivik.goldcoupon.config.Api;
import com.dalrivik.goldcoupon.config.Constants;
import com.dalrivik.goldcoupon.http.Http;
import com.dalrivik.goldcoupon.http.Response;
import com.dalrivik.goldcoupon.interfaces.GPSLocate;
import com.dalrivik.goldcoupon.model.StreamNew;
import com.dalrivik.goldcoupon.task.DalrivikTask;
import com.dalrivik.goldcoupon.task.BaseAsyncTask;
import com.dalrivik.goldcoupon.utils.AzkHelper;
import com.dalrivik.goldcoupon.utils.FollowingAdapterUtil;
import com.dalrivik.goldcoupon.utils.UIUtil;
import com.dalrivik.goldcoupon.widget.PullRefreshToast;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.IOException;
import java.util.ArrayList;

/**
 * 关注动态列表
 */
public class Following extends BaseListActivity implements GPSLocate,BDLocationListener{
    private PullToRefreshListView mListView;
    private View emptyView;
    private FollowingOnlyAdapter followingOnlyAdapter;
    private DalrivikTask dalrivikTask;
    private PullRefreshToast pullRefreshToast;

    /**
     * Set by doRefresh and loadMore and cleared only in httpCallback.end(). doSuccess checks
     * isRefreshing first, so if both are true, the response replaces the rows.
     */
    private boolean isRefreshing,isLoadingMore;
    private LocationClient mLocationClient;
    /**
     * Last known location. It is seeded from the app object in initBaiduGps and replaced on each
     * valid fix. requestGps reads it to decide whether a new lookup is needed.
     */
    private BDLocation bdLocation;

    /**
     * The same Handler must post and remove timeupHandler; removeCallbacks in stopBaiduGps only
     * cancels callbacks posted through this instance.
     */
    private Handler handler = new Handler();
    // 首次获取，快速刷新时用，为了不显示已阅读到网络信息了
    private boolean isInitGet = true;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.following);

        // initBaiduGps must run first: requestGps reads bdLocation, and startBaiduGps needs
        // mLocationClient.
        initBaiduGps();
        requestGps();
        // Builds the adapter, possibly from the cache, so the empty check below can see any cached
        // rows.
        initListviews();

        pullRefreshToast = (PullRefreshToast) findViewById(R.id.pull_refresh_toast);
        View actionbarWrapper = findViewById(R.id.actionbar_wrapper);
        if (actionbarWrapper != null) {
            actionbarWrapper.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        // Tapping the action bar scrolls the feed back to
                                                        // the first row.
                                                        if (mListView != null) {
                                                            mListView.getRefreshableView().setSelection(0);
                                                        }
                                                    }
                                                });
        }
        // If cached rows are on screen, no automatic refresh is scheduled; the user pulls down
        // instead.
        if (followingOnlyAdapter == null || followingOnlyAdapter.getCount() <= 0) {
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    manRefresh();
                }
            }, Constants.REFRESH_TIME_DELAY);
        }
        UIUtil.backToTopPullToRefreshListView(this, mListView);
    }

    protected void addFilterAction(IntentFilter intentFilter) {
        super.addFilterAction(intentFilter);
        // Adds the two actions handled in broadcastHandler to the base receiver's filter.
        intentFilter.addAction(getString(R.string.action_refresh_following));
        intentFilter.addAction(getString(R.string.action_upload_success));
    }

    @Override
    protected void broadcastHandler(Intent intent) {
        super.broadcastHandler(intent);
        String action = intent.getAction();
        AzkHelper.showLog("broadcastHandler: " + action);
        if (action.equals(getString(R.string.action_refresh_following))) {
            try {
                // This broadcast brings a ready list under "following-data" and swaps it in
                // without a network call. A wrong extra type throws, and the error is only logged.
                if (intent.getSerializableExtra("following-data") != null) {
                    ArrayList<StreamNew> dataList = (ArrayList<StreamNew>)intent.getSerializableExtra("following-data");
                    if (followingOnlyAdapter != null) {
                        followingOnlyAdapter.replaceAll(dataList);
                    }
                }

            } catch (Exception e) {
                AzkHelper.showErrorLog(e);
            }
        }
        if (action.equals(getString(R.string.action_upload_success))) {
            // After an upload succeeds, the feed refreshes 1400 ms later.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    manRefresh();
                }
            }, 1400);
        }
    }

    /**
     * 申请获取位置信息 GPS
     */
    public void requestGps() {
        // Skips the lookup while AzkHelper.isFreshLocation accepts the stored fix's time.
        // Otherwise it starts the location client.
        if (bdLocation != null && AzkHelper.isFreshLocation(bdLocation.getTime())) {
            AzkHelper.showLog("location is refresh: " + bdLocation.getTime());
            return;
        } else {
            startBaiduGps();
        }
    }

    /**
     * 初次进去显示缓存好食贴信息
     */
    private void initData() {
        // Reads the raw JSON that doSuccess stored after the last refresh. If parsing fails,
        // followingOnlyAdapter stays null, and initListviews falls back to an empty list.
        String cacheData = AzkHelper.getStringPref(getApplicationContext(), cacheKey);
        if (!TextUtils.isEmpty(cacheData)) {
        // 显示缓存数据
            try {
                ArrayList<StreamNew> dataStreams =JSONObject.parseObject(cacheData, new TypeReference<ArrayList<StreamNew>>(){});
                followingOnlyAdapter = new FollowingOnlyAdapter(dataStreams, this);
            } catch (Exception e) {
                AzkHelper.showErrorLog(e);
            }

        }
    }
    /**
     * Page number sent in doHttp, starting at 1. doRefresh resets it to 1, loadMore increments it,
     * and doFailed steps it back after a failed load-more.
     */
    private int page = 1;
    /**
     * Preference key shared by initData (read) and doSuccess (write).
     */
    private String cacheKey = "following_timeline";

    /**
     * Cancels the running list task before starting another, so only one list request runs at a
     * time. Both refresh and load-more share httpCallback, which reads page and the flags when it
     * runs.
     */
    private void doTask() {

        // 取消已有任务
        BaseAsyncTask.cancelTask(dalrivikTask);

        // When this activity is embedded in a parent activity, the task gets the parent as its
        // context.
        dalrivikTask = new DalrivikTask(getParent() != null ? getParent() : this, httpCallback);
        dalrivikTask.setErrorHandler(true);
        dalrivikTask.execute("");

        if (!taskList.contains(dalrivikTask)) {
            taskList.add(dalrivikTask);
        }
    }

    private void initListviews() {
        mListView = (PullToRefreshListView) findViewById(R.id.list);
        // 显示两个刷新图标
        mListView.setMode(PullToRefreshBase.Mode.BOTH);
        emptyView = findViewById(R.id.empty);

        // May create the adapter from cached data; the null check below covers a missing or
        // unreadable cache.
        initData();
        if (followingOnlyAdapter == null) {
            followingOnlyAdapter = new FollowingOnlyAdapter(new ArrayList<StreamNew>(), this);
        }
        mListView.setAdapter(followingOnlyAdapter);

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
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                try {
                    // Reads the item through the list view's own adapter, whose positions count
                    // header rows. A row without an object or food throws, and the error is only
                    // logged.
                    StreamNew streamNew = (StreamNew)mListView.getRefreshableView().getAdapter().getItem(position);
                    String foodId = streamNew.getObject().getFood().getId();
                    AzkHelper.showLog("foodId: " + foodId);
                    FollowingAdapterUtil.foodDetailHandler(foodId, getActivity());

                } catch (Exception e) {
                    AzkHelper.showErrorLog(e);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the location client and its timeout callback.
        stopBaiduGps();
    }

    @Override
    protected void onRefreshReceiver(String spec) {
        AzkHelper.showLog("following onRefreshReceiver: " + spec);
        // Only reacts when the spec names this feed and no refresh is running. Away from the top,
        // the first signal only scrolls up; a second one at the top refreshes.
        if (spec.contains(getString(R.string.spec_following))) {
            if (!isRefreshing && mListView != null) {
                int firstVisiblePosition = mListView.getRefreshableView().getFirstVisiblePosition();
                AzkHelper.showLog("firstVisiblePosition: " + firstVisiblePosition);
                if (firstVisiblePosition == 0) {
                    manRefresh();
                } else {
                    mListView.getRefreshableView().setSelection(0);
                }
            }
        }

    }

    /**
     * 手动刷新
     */
    private void manRefresh() {
        // Narrows the mode to pull-from-start so that setRefreshing shows the header spinner and
        // not the footer. end() restores BOTH.
        mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        mListView.setRefreshing();
        doRefresh();
    }
    /**
     * reSume 切换帐号
     */
    @Override
    protected void notFirstResume() {
        super.notFirstResume();
        // userChanged belongs to the base activity; it is cleared here so one account switch gives
        // one refresh.
        if (userChanged) {
            userChanged = false;
            manRefresh();
        }
    }

    /**
     * 手势刷新
     */
    public void doRefresh() {
        // Ignored while a refresh is running. It resets page to 1 so doSuccess replaces the list
        // with the first page.
        if (!isRefreshing) {
            page = 1;
            isRefreshing = true;
            doTask();
        }
    }

    /**
     * 载入更多
     */
    public void loadMore() {
        // For example, page 3 becomes 4. If that request fails, doFailed sets page back to 3, so
        // the next pull-up asks for page 4 again.
        if (!this.isLoadingMore) {
            ++page;
            this.isLoadingMore = true;
            doTask();
        }

    }

    /**
     * Redraws the rows after a new location fix; no data is reloaded.
     */
    private void updateDistance() {
        if (followingOnlyAdapter != null) {
            followingOnlyAdapter.notifyDataSetChanged();
        }
    }
    private DalrivikTask.AbstractHttpCallback httpCallback = new DalrivikTask.AbstractHttpCallback() {

        @Override
        public void doSuccess(String returnString) {
            try {
                // The response body must be a JSON array of StreamNew. A parse failure is logged,
                // and the list is left unchanged.
                ArrayList<StreamNew> dataStreams =JSONObject.parseObject(returnString, new TypeReference<ArrayList<StreamNew>>(){});
                int len = dataStreams.size();
                AzkHelper.showLog("len: " + len + ", page: " + page);
                if (isRefreshing) {
                    followingOnlyAdapter.replaceAll(dataStreams);
                    // 缓存首次数据
                    AzkHelper.setStringPref(getApplicationContext(), cacheKey, returnString);
                    // The empty view is attached only after the first successful refresh, so it is
                    // not shown before any data arrives. Nulling it makes this happen once.
                    if (emptyView != null) {
                        mListView.setEmptyView(emptyView);
                        emptyView = null;
                    }

                    // isInitGet keeps the "latest loaded" toast from appearing on the screen's
                    // first load.
                    if (len > 0 && !isInitGet) {
                        pullRefreshToast.show("已读取到最新信息", toastAnimationListener);
                    }
                } else if (isLoadingMore) {
                    followingOnlyAdapter.addAll(dataStreams);
                    // An empty page after a pull-up tells the user the end of the feed has been
                    // reached.
                    if (len == 0) {
                        pullRefreshToast.show("没有更多信息了", toastAnimationListener);
                    }

                }
            } catch (Exception e) {
                AzkHelper.showErrorLog(e);
            }
        }

        @Override
        public void doFailed(String returnString) {
            // A failed load-more steps the page back, so the next pull-up asks for it again.
            if (isLoadingMore && !isRefreshing) {
                page--;
            }
        }

        @Override
        public void doError(int statusCode, String returnString) {

            String toast = "";
            // For example, 503 shows "服务器出错：503". Codes other than 5xx, 404 or the socket timeout
            // read the body's "message" field. If that parse fails, toast stays empty and nothing
            // is shown.
            if (statusCode >= 500) {
                toast = "服务器出错：" + String.valueOf(statusCode);
            } else if (statusCode == 404) {
                toast = "404 Not Found";
            } else if (statusCode == BaseAsyncTask.SocketTimeoutException) {
                toast = "连接服务器超时了";
            } else {
                try {
                    org.json.JSONObject json = new org.json.JSONObject(returnString);
                    toast = json.getString("message");

                } catch (Exception e) {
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
            if (isRefreshing) {
                isRefreshing = false;
            }
            if (isLoadingMore) {
                isLoadingMore = false;
            }
            isInitGet = false;
            mListView.setMode(PullToRefreshBase.Mode.BOTH);
            mListView.onRefreshComplete();
        }

        @Override
        public Response doHttp(String... params) throws IOException {
            // page is read when the request runs, so it reflects the latest doRefresh or loadMore
            // change.
            return Http.get(Api.FOLLOWING)
                    .with("page", page)
                    .with("per_page", Constants.PER_PAGE)
                    .go();
        }

    };

    // Toast显示 动画监听
    private Animation.AnimationListener toastAnimationListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Each toast hides itself once its animation finishes.
            pullRefreshToast.hide();
        }
    };

    /**
     * 通过百度SDK获取GPS
     */
    @Override
    public void initBaiduGps() {
        // Shares the client and the last fix with the application object, so fixes found on other
        // screens are reused.
        AzkApp app = AzkHelper.getApp(this);
        mLocationClient = app.mLocationClient;
        bdLocation = app.bdLocation;
    }

    /**
     * 开始百度地图服务
     */
    public void startBaiduGps() {
        // Starts only if the client is not running. It registers this activity for callbacks and
        // posts the timeout that stops the lookup after Constants.GPS_TIMEOUT.
        if (mLocationClient != null && !mLocationClient.isStarted()) {
            AzkHelper.showLog("startBaiduGps");
            mLocationClient.registerLocationListener(this);
            mLocationClient.start();
            // 设置gps超时
            handler.postDelayed(timeupHandler, Constants.GPS_TIMEOUT);
        }
    }

    /**
     * 释放百度地图服务
     */
    @Override
    public void stopBaiduGps() {
        // Reverses startBaiduGps: it stops the client, unregisters this listener and drops the
        // pending timeout.
        if (mLocationClient != null && mLocationClient.isStarted()) {
            AzkHelper.showLog("stopBaiduGps");
            mLocationClient.stop();
            mLocationClient.unRegisterLocationListener(this);
            handler.removeCallbacks(timeupHandler);
        }
    }

    private Runnable timeupHandler = new Runnable() {
        @Override
        public void run() {
            // When no fix arrives in time, the lookup is stopped unless the activity is already
            // finishing.
            if (!getActivity().isFinishing()) {
                AzkHelper.showLog("gps读取超时");
                locateFailedHandler();
            }
        }
    };

    /**
     * 定位失败处理
     */
    @Override
    public void locateFailedHandler() {
        AzkHelper.showLog("locateFailedHandler");
        stopBaiduGps();
    }

    /**
     * 定位成功处理
     */
    @Override
    public void locateSucceedHandler() {

    }

    @Override
    public void onReceiveLocation(BDLocation location) {
        AzkHelper.showLog("onReceiveLocation");
        // The client is stopped on the first callback, so a single result ends the lookup whether
        // or not it is valid.
        stopBaiduGps();

        if (location != null && AzkHelper.isFix(location)) {
            AzkApp app = AzkHelper.getApp(this);
            // A valid fix is stored on the app as well, so later requestGps calls and other
            // screens can reuse it.
            app.bdLocation = location;
            bdLocation = location;
            updateDistance();

            AzkHelper.showLog("location: " + bdLocation.getLatitude() + ", " + bdLocation.getLongitude());
        } else {
            locateFailedHandler();
        }
    }

    @Override
    public void onReceivePoi(BDLocation location) {
        AzkHelper.showLog("onReceivePoi");
    }
    /**
     * 重新登陆完成
     */
    @Override
    protected void reLogin() {
        super.reLogin();
        // After a re-login with another account, the feed refreshes once after the standard delay.
        if (userChanged) {
            userChanged = false;
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    manRefresh();
                }
            }, Constants.REFRESH_TIME_DELAY);
        }
    }
}
