/*
 * Shows a grid of items for one food id, taken from the intent, and keeps it filled from a paged
 * HTTP request. A list cached in preferences is shown first, and a refresh starts after a delay.
 * Pulling down calls doRefresh and pulling up calls loadMore; both set page and a busy flag before
 * doDalrivikTask starts a DalrivikTask, whose doHttp reads page when the request is built.
 * dalrivikCallback then appends or replaces the adapter's items and caches a refreshed list. In
 * end it clears the busy flags and turns both pull directions back on.
 */
package com.dalrivik.goldcoupon.activities;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.widget.GridView;
import android.widget.TextView;

import com.dalrivik.goldcoupon.R;
import com.dalrivik.goldcoupon.activities.base.BaseActivity;
import com.dalrivik.goldcoupon.adapter.FoodListAdapter;
import com.dalrivik.goldcoupon.config.Api;
import com.dalrivik.goldcoupon.config.Constants;
import com.dalrivik.goldcoupon.http.Http;
import com.dalrivik.goldcoupon.http.Response;
import com.dalrivik.goldcoupon.model.StreamNew;
import com.dalrivik.goldcoupon.task.DalrivikTask;
import com.dalrivik.goldcoupon.task.BaseAsyncTask;
import com.dalrivik.goldcoupon.utils.AzkHelper;
import com.dalrivik.goldcoupon.widget.PullRefreshToast;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class FoodList extends BaseActivity {
    private PullRefreshToast pullRefreshToast;

    /**
     * One-based page sent with each request. A refresh resets it to 1 (to the pages of the kept list
     * when it keeps the shown one), a load-more raises it, and doError lowers it again if that
     * load-more failed.
     */
    private int page = 1;

    private FoodListAdapter foodListAdapter;
    private PullToRefreshGridView mPullRefreshGridView;
    /**
     * True from doRefresh until end; while it is set, further pull-downs start no request.
     */
    private boolean isRefresh;
    /**
     * True from loadMore until end; doSuccess appends results while it is set, and doError uses it
     * to give back the page loadMore took.
     */
    private boolean isLoadMore;

    /**
     * Set once the first request has ended, so the first answer never shows the up-to-date toast.
     */
    private boolean initied;

    private DalrivikTask dalrivikTask;

    private String foodName, foodId;

    /**
     * Attached to the grid only after the first successful refresh, then nulled, so a blank grid
     * shows no empty view before any answer arrives.
     */
    private View emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        foodId = getIntent().getStringExtra("food_id");
        foodName = getIntent().getStringExtra("food_name");

        setContentView(R.layout.food_list);

        TextView titleTextView = (TextView) findViewById(R.id.title);
        if (titleTextView != null) {
            // With no food_name extra, the "" + form puts the text null in the title.
            titleTextView.setText("" + foodName);
        }

        emptyView = findViewById(R.id.empty);
        pullRefreshToast = (PullRefreshToast) findViewById(R.id.pull_refresh_toast);
        mPullRefreshGridView = (PullToRefreshGridView) findViewById(R.id.rank_list);
        mPullRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
                doRefresh();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
                loadMore();
            }

        });

        ArrayList<StreamNew> dataList = new ArrayList<StreamNew>();
        foodListAdapter = new FoodListAdapter(dataList, this);
        mPullRefreshGridView.setAdapter(foodListAdapter);
        // Fills the new adapter from the cache before any request runs, so the grid is not blank
        // while the first refresh is pending.
        initData();

        View actionbarView = findViewById(R.id.actionbar_wrapper);
        if (actionbarView != null) {
            actionbarView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (mPullRefreshGridView != null) {
                        mPullRefreshGridView.getRefreshableView().smoothScrollToPosition(0);
                    }
                }
            });
        }

        // The first refresh is posted after Constants.REFRESH_TIME_DELAY rather than started here;
        // manRefresh shows the pull indicator itself.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                manRefresh();
            }
        }, Constants.REFRESH_TIME_DELAY);
    }

    private void initData() {
        // The key is food_list_ plus foodId, the same key doSuccess writes after a refresh that
        // replaces the list. An empty entry leaves the adapter empty, and a cache that fails to
        // parse is only logged.
        String cacheData = AzkHelper.getStringPref(getApplicationContext(), "food_list_" + foodId);
        if (!TextUtils.isEmpty(cacheData)) {
            try {
                ArrayList<StreamNew> dataList = JSONObject.parseObject(cacheData, new TypeReference<ArrayList<StreamNew>>() {
                });
                foodListAdapter.replaceAll(dataList);
            } catch (Exception e) {
                AzkHelper.showErrorLog(e);
            }
        }
    }

    private void doDalrivikTask() {
        // Any earlier request is cancelled first, so dalrivikTask only ever holds the newest one.
        BaseAsyncTask.cancelTask(dalrivikTask);
        dalrivikTask = new DalrivikTask(this, dalrivikCallback);
        dalrivikTask.execute("");
    }

    private void manRefresh() {
        // Pull-up is off while this first refresh runs; end sets the mode back to BOTH.
        mPullRefreshGridView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        mPullRefreshGridView.setRefreshing(true);
        doRefresh();
    }

    private void doRefresh() {
        if (!isRefresh) {
            isRefresh = true;
            page = 1;
            doDalrivikTask();
        }
    }

    private void loadMore() {
        if (!isLoadMore) {
            isLoadMore = true;
            // The page number is taken before the request; if it fails, doError steps it back.
            page++;
            doDalrivikTask();
        }
    }

    private Animation.AnimationListener toastAnimationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // The toast hides itself when its animation ends.
            pullRefreshToast.hide();
        }
    };

    private DalrivikTask.AbstractHttpCallback dalrivikCallback = new DalrivikTask.AbstractHttpCallback() {

        @Override
        public void doSuccess(String returnString) {
            try {
                ArrayList<StreamNew> foodList = JSONObject.parseObject(returnString, new TypeReference<ArrayList<StreamNew>>() {
                });
                int len = foodList.size();
                AzkHelper.showLog("len: " + len);
                // When both busy flags are set, the answer is treated as a load-more and appended.
                if (isLoadMore) {
                    foodListAdapter.addAll(foodList);
                    // An empty page only shows the no-more toast; the list stays as it is.
                    if (len == 0) {
                        pullRefreshToast.show("没有更多信息了", toastAnimationListener);
                    }
                } else {
                    if (emptyView != null) {
                        mPullRefreshGridView.setEmptyView(emptyView);
                        emptyView = null;
                    }

                    // Newest item unchanged: keep the current list and only notify
                    if (len > 0 && foodListAdapter.getCount() > 0
                        && foodListAdapter.getItem(0).getObject().getId().equals(foodList.get(0).getObject().getId())) {

                        if (initied && len > 0) {
                            pullRefreshToast.show("已读取到最新信息", toastAnimationListener);
                        }
                        // The kept list may hold several pages, so page follows it for the next
                        // load-more.
                        page = (foodListAdapter.getCount() + Constants.PER_PAGE - 1) / Constants.PER_PAGE;
                    } else {
                        // An empty answer, an empty adapter or a changed first item lands here:
                        // every item is replaced and the raw response is cached under the key
                        // initData reads.
                        foodListAdapter.replaceAll(foodList);
                        AzkHelper.setStringPref(getApplicationContext(), "food_list_" + foodId, returnString);
                    }
                    mPullRefreshGridView.getRefreshableView().smoothScrollToPosition(0);
                }
            } catch (Exception e) {
                AzkHelper.showErrorLog(e);
            }
        }

        @Override
        public void end() {
            super.end();
            if (isLoadMore) {
                isLoadMore = false;
            }
            if (isRefresh) {
                isRefresh = false;
            }
            if (!initied) {
                initied = true;
            }
            // Turning both pull directions on here also undoes the PULL_FROM_START set by
            // manRefresh.
            mPullRefreshGridView.setMode(PullToRefreshBase.Mode.BOTH);
            mPullRefreshGridView.onRefreshComplete();
        }

        @Override
        public void doError(int statusCode, String returnString) {
            super.doError(statusCode, returnString);
            if (isLoadMore) {
                // Undoes the page++ from loadMore so the next pull-up asks for the same page
                // again.
                page--;
            }
        }

        @Override
        public Response doHttp(String... params) throws IOException {
            HashMap<String, Object> getHashMap = new HashMap<String, Object>();
            getHashMap.put("page", page);
            getHashMap.put("per_page", Constants.PER_PAGE);

            // foodId fills the placeholder in Api.PHOTO_STREAM, and page and per_page go along as
            // parameters.
            return Http.get(String.format(Api.PHOTO_STREAM, foodId)).with(getHashMap).go();
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels a request still running when the screen is destroyed.
        BaseAsyncTask.cancelTask(dalrivikTask);
    }
}
