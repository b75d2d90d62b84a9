/*
 * Shows a paged, pull-to-refresh list of food items for the tag given in the "tag" extra. Pulling
 * down, and an automatic refresh shortly after start, resets to page 1 and replaces the list;
 * pulling up appends the next page. Both paths go through doTask, which cancels the earlier
 * DalrivikTask and runs a new one with dalrivikCallback. In that callback, doHttp builds the
 * request from the page counter and the app's cached location, doSuccess parses and merges the
 * rows, and end clears the flags. The page counter and the two busy flags are the state these
 * methods share.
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
import com.dalrivik.goldcoupon.adapter.TagFoodAdapter;
import com.dalrivik.goldcoupon.config.Api;
import com.dalrivik.goldcoupon.config.Constants;
import com.dalrivik.goldcoupon.http.Http;
import com.dalrivik.goldcoupon.http.Response;
import com.dalrivik.goldcoupon.model.FoodNew;
import com.dalrivik.goldcoupon.task.DalrivikTask;
import com.dalrivik.goldcoupon.task.BaseAsyncTask;
import com.dalrivik.goldcoupon.utils.AzkHelper;
import com.dalrivik.goldcoupon.utils.UIUtil;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

public class TagFoodList extends BaseListActivity {

    private PullToRefreshListView mListView;

    private View emptyView;

    private TagFoodAdapter tagFoodAdapter;

    /**
     * Next page to request, counting from 1; doRefresh resets it, and it advances only after a
     * non-empty result.
     */
    private int page = 1;

    private String tag;

    /**
     * Each flag keeps its action from starting again while in flight, and doSuccess uses them to
     * choose between replacing and appending; onLoad clears both.
     */
    private boolean isRefreshing;

    private boolean isLoadingMore;

    private DalrivikTask dalrivikTask;

    private DalrivikTask.AbstractHttpCallback dalrivikCallback = new DalrivikTask.AbstractHttpCallback() {
        @Override
        public void doSuccess(String returnString) {
            try {
                // A body that cannot be parsed is caught below and logged, leaving the list and
                // the page unchanged.
                ArrayList<FoodNew> dataList =
                        JSONObject.parseObject(returnString,
                                new TypeReference<ArrayList<FoodNew>>(){});
                int len = dataList.size();
                AzkHelper.showLog("len: " + len + ", page: " + page);
                // A first page shorter than PER_PAGE means there are no more pages, so pull-up
                // loading is turned off; a full first page turns it on again.
                if (page == 1) {
                    mListView.setMode(len < Constants.PER_PAGE ? PullToRefreshBase.Mode.PULL_FROM_START
                            : PullToRefreshBase.Mode.BOTH);
                }
                // If both flags are set, the refresh is checked first and its data replaces the
                // list.
                if (isRefreshing) {
                    tagFoodAdapter.replaceAll(dataList);
                    if(emptyView != null) {
                        // The empty view is attached only after the first refreshed result, so it
                        // does not show during the first load; clearing the field makes this
                        // happen once.
                        mListView.setEmptyView(emptyView);
                        emptyView = null;
                    }

                } else if (isLoadingMore) {
                    tagFoodAdapter.addAll(dataList);
                }
                // Example: page 1 returns 10 rows, so page becomes 2 and the next pull-up asks for
                // page 2. An empty result leaves page unchanged, so the next pull-up asks for the
                // same page again.
                if (len > 0) {
                    page++;
                }
            } catch (Exception e) {
                AzkHelper.showErrorLog(e);
            }
        }

        @Override
        public void end() {
            // Clears both busy flags and stops the pull indicator for the finished request.
            onLoad();
        }

        @Override
        public Response doHttp(String... params) throws IOException {
            // lat and lng are sent only when the app holds a cached location. The tag is
            // URL-encoded as UTF-8 and placed into the Api.TAGS format.
            HashMap<String, Object> getHashMap = new HashMap<String, Object>();
            AzkApp app = AzkHelper.getApp(getActivity());
            if(app.bdLocation != null) {
                getHashMap.put("lat",app.bdLocation.getLatitude());
                getHashMap.put("lng",app.bdLocation.getLongitude());
            }
            getHashMap.put("page", page);
            getHashMap.put("per_page", Constants.PER_PAGE);
            return Http.get(String.format(Api.TAGS, URLEncoder.encode(tag, "UTF-8")))
                    .with(getHashMap).go();
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing or empty tag closes the screen with a toast before any layout is set.
        tag = getIntent().getStringExtra("tag");
        if(TextUtils.isEmpty(tag)) {
            AzkHelper.showToast(this, "tag 为空");
            finish();
        } else {
            setContentView(R.layout.tag_food_list);
            TextView tagTextView = (TextView) findViewById(R.id.shop_name);
            tagTextView.setText(tag);
            initListviews();
            // The first load is delayed by REFRESH_TIME_DELAY; it shows the pull indicator and
            // loads page 1 through doRefresh.
            new Handler().postDelayed(new Runnable(){
                @Override
                public void run() {
                    mListView.setRefreshing(true);
                    doRefresh();
                }
            }, Constants.REFRESH_TIME_DELAY);
            UIUtil.backToTopPullToRefreshListView(this, this.mListView);
        }
    }

    private void initListviews() {
        mListView = (PullToRefreshListView) findViewById(R.id.list);
        // Starts with both pull directions; doSuccess narrows this to pull-down only when the
        // first page is short.
        mListView.setMode(PullToRefreshBase.Mode.BOTH);
        emptyView = findViewById(R.id.empty);
        tagFoodAdapter = new TagFoodAdapter(new ArrayList<FoodNew>(), this);
        mListView.setAdapter(tagFoodAdapter);
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(
                    PullToRefreshBase<ListView> refreshView) {
                doRefresh();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadMore();
            }
        });
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // A failed cast or lookup is logged and nothing opens.
        try {
            FoodNew foodNew = (FoodNew) l.getAdapter().getItem(position);
            Intent intent = new Intent(getActivity(), FoodDetailActivity.class);
            intent.putExtra("food_id", foodNew.getId());
            startActivity(intent);
        } catch (Exception e) {
            AzkHelper.showErrorLog(e);
        }
    }

    private void doTask() {
        // Any earlier task is cancelled before the new one starts, and each new task is added to
        // taskList once.
        BaseAsyncTask.cancelTask(dalrivikTask);
        dalrivikTask = new DalrivikTask(this, dalrivikCallback);
        dalrivikTask.execute("");
        if(!taskList.contains(dalrivikTask))
            taskList.add(dalrivikTask);
    }

    private void onLoad() {
        AzkHelper.showLog("onLoad");
        if(isRefreshing)
            isRefreshing = false;
        if(isLoadingMore)
            isLoadingMore = false;
        mListView.onRefreshComplete();
    }

    public void doRefresh() {
        if(!isRefreshing) {
            page = 1;
            isRefreshing = true;
            doTask();
        }
    }

    public void loadMore() {
        if(!isLoadingMore) {
            isLoadingMore = true;
            doTask();
        }
    }

    @Override
    public void onBackPressed() {
        // When the screen was opened from a notification, back goes to the main activity instead
        // of the previous screen.
        if(getIntent().getBooleanExtra("notification", false)) {
            AzkHelper.goMainActivity(this);
            finish();
        } else {
            super.onBackPressed();
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
