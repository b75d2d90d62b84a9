/*
 * Shows newest stories in a pull-to-refresh grid, paged with per_page and page query parameters.
 * The grid first fills from the raw JSON cached under the "newest" preference. After a delay it
 * starts a refresh that shows the pull header. Pulling down refreshes from page 1 and pulling up
 * loads the next page. Both go through one DalrivikTask whose callback parses the JSON array and
 * either appends it or replaces the list and cache. A refresh keeps the list when the first story
 * id is unchanged. The isRefresh and isLoadMore flags drop repeat gestures until end() clears
 * them, and end() also restores both pull modes.
 */
package com.dalrivik.goldcoupon.activities;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.widget.GridView;

import com.dalrivik.goldcoupon.R;
import com.dalrivik.goldcoupon.activities.base.BaseActivity;
import com.dalrivik.goldcoupon.adapter.HotAdapter;
import com.dalrivik.goldcoupon.config.Api;
import com.dalrivik.goldcoupon.config.Constants;
import com.dalrivik.goldcoupon.http.Http;
import com.dalrivik.goldcoupon.http.Response;
import com.dalrivik.goldcoupon.model.Story;
import com.dalrivik.goldcoupon.parser.StoryParser;
import com.dalrivik.goldcoupon.task.DalrivikTask;
import com.dalrivik.goldcoupon.task.BaseAsyncTask;
import com.dalrivik.goldcoupon.utils.AzkHelper;
import com.dalrivik.goldcoupon.widget.PullRefreshToast;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;

/**
 * 最新内容列表
 */
public class Newest extends BaseActivity {

    /**
     * Sent as per_page on every request and used to turn the kept list size back into a page
     * number.
     */
    private final int PER_PAGE = Constants.PER_PAGE;
    /**
     * Pages start at 1. A refresh resets to 1 (to the pages of the kept list when it keeps the shown
     * one), a load-more increments before the request, and a failed load-more decrements so the next
     * attempt asks for the same page.
     */
    private int page = 1;
    
    private PullToRefreshGridView mPullRefreshGridView;
    private PullRefreshToast pullRefreshToast;
    private HotAdapter rankAdapter;
    private View emptyView;

    /**
     * Each flag is set when its request starts and cleared in end(), and it also tells doSuccess
     * whether to append or to replace.
     */
    private boolean isRefresh;
    private boolean isLoadMore;

    private DalrivikTask dalrivikTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hot);
        emptyView = findViewById(R.id.empty);
        pullRefreshToast = (PullRefreshToast)findViewById(R.id.pull_refresh_toast);
        mPullRefreshGridView = (PullToRefreshGridView)findViewById(R.id.rank_list);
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

        // The adapter starts empty, and initData fills it from the cache before any network call.
        rankAdapter = new HotAdapter(new ArrayList<Story>(), this);
        mPullRefreshGridView.setAdapter(rankAdapter);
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

        //手动刷新，显示刷新部分
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                manRefresh();
            }
        }, Constants.REFRESH_TIME_DELAY);
    }

    /**
     * 初始化缓存的信息
     */
    private void initData() {
        String cacheData = AzkHelper.getStringPref(getApplicationContext(), "newest");
        // A missing or empty cache leaves the grid empty, and a cache that fails to parse is only
        // logged.
        if (!TextUtils.isEmpty(cacheData)) {
            try {
                ArrayList<Story> foodList = new StoryParser().parse(cacheData);
                rankAdapter.replaceAll(foodList);
            } catch (Exception e) {
                AzkHelper.showErrorLog(e);
            }
        }
    }

    private void doDalrivikTask() {
        // Only one task is tracked, so any request still in flight is cancelled before the new one
        // starts.
        BaseAsyncTask.cancelTask(dalrivikTask);
        dalrivikTask = new DalrivikTask(this, dalrivikCallback);
        dalrivikTask.execute("");
    }

    private void doRefresh() {
        if (!isRefresh) {
            isRefresh = true;
            // Ignored while a refresh is in flight. Otherwise the first page is requested again.
            page = 1;
            doDalrivikTask();
        }
    }

    private void loadMore() {
        if (!isLoadMore) {
            isLoadMore = true;
            // page is raised before the request so doHttp asks for the next page, and doError
            // lowers it again on failure.
            page++;
            doDalrivikTask();
        }
    }


    private DalrivikTask.AbstractHttpCallback dalrivikCallback = new DalrivikTask.AbstractHttpCallback() {
        @Override
        public void doSuccess(String returnString) {
            try {
                // The response is a JSON array, the same format initData reads from the cache.
                ArrayList<Story> foodList = new StoryParser().parse(new JSONArray(returnString));
                final int len = foodList.size();
                AzkHelper.showLog("len: " + len);
                // A load-more always appends, even an empty page, which only triggers the
                // no-more-information toast.
                if (isLoadMore) {
                    rankAdapter.addAll(foodList);
                    if (len == 0) {
                        pullRefreshToast.show("没有更多信息了", toastAnimationListener);
                    }
                } else {
                    // The empty view is attached only on the first refresh response and then set
                    // to null, so it never shows before data has arrived.
                    if (emptyView != null) {
                        mPullRefreshGridView.setEmptyView(emptyView);
                        emptyView = null;
                    }

                    // The list and cache are replaced unless both lists are non-empty and share
                    // the same first id. For example, if the first id is 42 in both, list and cache
                    // stay. An empty response clears the list and caches the empty array.
                    if (!(len > 0 && rankAdapter.getCount() > 0 && rankAdapter.getItem(0).getId().equals(foodList.get(0).getId()))) {
                        //有新内容添加
                        rankAdapter.replaceAll(foodList);
                        // The cache stores the raw response only when the list is replaced. When
                        // it is kept, page becomes the item count rounded up to whole pages, so 45
                        // items with PER_PAGE 20 give (45+19)/20 = 3.
                        AzkHelper.setStringPref(getApplicationContext(), "newest", returnString);
                    } else {
                        // The kept list may hold several pages, so page follows it for the next
                        // load-more.
                        page = (rankAdapter.getCount() + PER_PAGE - 1) / PER_PAGE;
                    }

                    //刷新返回顶部
                    mPullRefreshGridView.getRefreshableView().smoothScrollToPosition(0);
                }
                
                
            } catch (Exception e) {
                // A parse failure is only logged, which leaves the list, cache and page unchanged,
                // and end() still clears the flags.
                AzkHelper.showErrorLog(e);
            }

            
        }

        @Override
        public void end() {
            // Clears both flags so gestures are accepted again, re-enables both pull directions
            // after manRefresh narrowed them, and stops the refresh indicator.
            super.end();
            if (isLoadMore) {
                isLoadMore = false;
            }
            if (isRefresh) {
                isRefresh = false;
            }
            mPullRefreshGridView.setMode(PullToRefreshBase.Mode.BOTH);
            mPullRefreshGridView.onRefreshComplete();
        }

        @Override
        public void doError(int statusCode, String returnString) {
            super.doError(statusCode, returnString);
            if (isLoadMore) {
                // Undoes the increment from loadMore so the next attempt requests the same page.
                page--;
            }
        }

        @Override
        public Response doHttp(String... params) throws IOException {
            // page is read when the request is built, so it carries the value doRefresh or
            // loadMore set just before the task started.
            return Http.get(
                    String.format(Api.HOT_NEWEST))
                    .with("per_page", PER_PAGE)
                    .with("page", page)
                    .go();
        }
    };

    

    @Override
    protected void onRefreshReceiver(String action) {
        AzkHelper.showLog("hot onRefreshReceiver: " + action);
        // Only actions containing the hot string trigger a refresh, and only when none is already
        // running.
        if (action.contains(getString(R.string.hot)) && !isRefresh) {
            manRefresh();
        }
    }

    /**
     * 手动刷新，显示刷新部分
     */
    private void manRefresh() {
        // Limiting the mode to pull-from-start makes setRefreshing show the top header, and end()
        // later restores both modes.
        mPullRefreshGridView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        mPullRefreshGridView.setRefreshing(true);
        doRefresh();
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
            // The toast hides itself once its animation ends.
            pullRefreshToast.hide();
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels any outstanding request when the activity goes away.
        BaseAsyncTask.cancelTask(dalrivikTask);
    }
}
