/*
 * Shows a paged, pull-to-refresh list of the users tied to the food id passed in the intent, and
 * lets the user follow or unfollow one of them. A pull-down calls doRefresh and a pull-up calls
 * loadMore. Each sets the page and its own flag, then doTask runs a DalrivikTask whose
 * httpCallback builds a GET for that page. On success the callback either replaces or appends the
 * adapter's users, depending on which flag is set, and its end calls onLoad, which clears both
 * flags and stops the indicator. doAddTask flips a row's follow state at once and sends the add or
 * delete request on its own through addCallback.
 */
package com.dalrivik.goldcoupon.activities;

import android.content.Intent;
import android.graphics.drawable.LevelListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ListView;

import com.dalrivik.goldcoupon.R;
import com.dalrivik.goldcoupon.activities.base.BaseListActivity;
import com.dalrivik.goldcoupon.adapter.FollowingListAdapter;
import com.dalrivik.goldcoupon.config.Api;
import com.dalrivik.goldcoupon.config.Constants;
import com.dalrivik.goldcoupon.http.Http;
import com.dalrivik.goldcoupon.http.Response;
import com.dalrivik.goldcoupon.model.User;
import com.dalrivik.goldcoupon.parser.UserParser;
import com.dalrivik.goldcoupon.task.DalrivikTask;
import com.dalrivik.goldcoupon.task.BaseAsyncTask;
import com.dalrivik.goldcoupon.utils.AzkHelper;
import com.dalrivik.goldcoupon.utils.UIUtil;
import com.dalrivik.goldcoupon.widget.PullRefreshToast;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class WantUserList extends BaseListActivity {

    private PullToRefreshListView mListView;
    private FollowingListAdapter followingAdapter;
    private View emptyView;

    /**
     * The 1-based page sent as the page query parameter. doRefresh resets it to 1, and loadMore
     * raises it by one before each request.
     */
    private int page = 1;
    private String foodId;

    /**
     * Each flag keeps a second request of the same kind from starting. Both are cleared only by
     * onLoad, and doSuccess reads them to choose between replacing the list and appending to it.
     */
    private boolean isLoadingMore;
    private boolean isRefreshing;

    private DalrivikTask dalrivikTask;
    private DalrivikTask addTask;

    private PullRefreshToast pullRefreshToast;



    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wantuser_list);
        foodId = getIntent().getStringExtra("food_id");
        initListviews();
        pullRefreshToast = (PullRefreshToast) findViewById(R.id.pull_refresh_toast);
        // After Constants.REFRESH_TIME_DELAY, the refresh indicator is shown and a first refresh
        // runs, which sets page to 1 and the refreshing flag.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mListView.setRefreshing(true);
                doRefresh();
            }
        }, Constants.REFRESH_TIME_DELAY);

        UIUtil.backToTopPullToRefreshListView(this, mListView);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        try {
            // ListView positions count header rows, so the header count is subtracted to get the
            // adapter index; with one header, a tap at position 3 opens item 2. Any exception here
            // is only logged.
            User user = followingAdapter.getItem(position - l.getHeaderViewsCount());
            Intent intent = new Intent(this.getActivity(), HomePage.class);
            intent.putExtra("id", user.getId());
            this.getActivity().startActivity(intent);
        } catch (Exception e) {
            AzkHelper.showErrorLog(e);
        }
    }


    private void doTask() {
        // The earlier task is passed to BaseAsyncTask.cancelTask before the field is replaced. The
        // new task is added to taskList only once, checked with contains.
        BaseAsyncTask.cancelTask(dalrivikTask);
        dalrivikTask = new DalrivikTask(this, httpCallback);
        dalrivikTask.setErrorHandler(true);
        dalrivikTask.execute("");
        if (!taskList.contains(dalrivikTask)) {
            taskList.add(dalrivikTask);
        }
    }

    private void initListviews() {
        mListView = (PullToRefreshListView) findViewById(R.id.list);
        // BOTH enables pulling down and pulling up, which the listener below maps to doRefresh and
        // loadMore.
        mListView.setMode(PullToRefreshBase.Mode.BOTH);
        emptyView = findViewById(R.id.empty);
        followingAdapter = new FollowingListAdapter(new ArrayList<User>(), this);
        mListView.setAdapter(followingAdapter);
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

    private void onLoad() {
        if (isRefreshing)
            isRefreshing = false;
        if (isLoadingMore)
            isLoadingMore = false;
        mListView.onRefreshComplete();
    }

    public void doRefresh() {
        if (!isRefreshing) {
            page = 1;
            isRefreshing = true;
            doTask();
        }
    }

    public void loadMore() {
        if (!isLoadingMore) {
            // The page is advanced before the request is made; for example, after a refresh (page
            // 1) the first pull-up asks for page 2.
            page++;
            isLoadingMore = true;
            doTask();
        }
    }

    private DalrivikTask.AbstractHttpCallback httpCallback = new DalrivikTask.AbstractHttpCallback() {
        @Override
        public void doSuccess(String returnString) {
            try {
                JSONArray dataArray = new JSONArray(returnString);
                UserParser userParser = new UserParser();
                userParser.parse(dataArray);
                ArrayList<User> dataStreams = userParser.getArrayList();
                int len = dataStreams.size();
                AzkHelper.showLog("len: " + len + ", page: " + page);
                // The set flag decides how the result is used. A refresh replaces the whole list
                // and wins if both flags are set, a load-more appends, and if neither is set the
                // parsed users are dropped.
                if (isRefreshing) {
                    followingAdapter.replaceAll(dataStreams);
                    // The empty view is attached only once, on the first refresh result, and the
                    // field is then nulled, so the list does not show it while the first load is
                    // still pending.
                    if (emptyView != null) {
                        mListView.setEmptyView(emptyView);
                        emptyView = null;
                    }
                } else if (isLoadingMore) {
                    followingAdapter.addAll(dataStreams);
                }
            } catch (Exception e) {
                AzkHelper.showErrorLog(e);
            }
        }

        @Override
        public void end() {
            onLoad();
        }


        @Override
        public void doError(int statusCode, String returnString) {
            String toast = "";
            // The toast text depends on the status. A code of 500 or above gives a server error
            // with the code, 404 gets its own text, and any other code uses the message field of
            // the JSON body. If that body cannot be read, the text stays empty and no toast is
            // shown.
            if (statusCode >= 500) {
                toast = "服务器出错：" + statusCode;
            } else if (statusCode == 404) {
                toast = "404 Not Found";
            } else {
                try {
                    toast = new JSONObject(returnString).getString("message");
                } catch (Exception e) {
                    AzkHelper.showErrorLog(e);
                }
            }
            if (!TextUtils.isEmpty(toast)) {
                pullRefreshToast.show(toast, toastAnimationListener);
            }
        }

        @Override
        public Response doHttp(String... params) throws IOException {
            // foodId is formatted into the Api.WANTUSER_LIST path. The page and Constants.PER_PAGE
            // values are read when doHttp runs and sent as the page and per_page parameters.
            return Http.get(String.format(Api.WANTUSER_LIST, foodId)).with("page", page)
                    .with("per_page", Constants.PER_PAGE).go();
        }
    };

    private Animation.AnimationListener toastAnimationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // The toast is hidden once its animation ends.
            pullRefreshToast.hide();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };

    public void doAddTask(View v) {

        // The button's background must be a LevelListDrawable, and its level before the toggle
        // decides which request is sent.
        LevelListDrawable addLevelListDrawable = (LevelListDrawable) v.getBackground();
        int curLevel = addLevelListDrawable.getLevel();

        Object tag = v.getTag();

        if (tag != null) {
            User user = (User) tag;
            String id = user.getId();

            // The model and the drawable are flipped before the request is sent, so the row
            // changes at once.
            user.setFollowed(!user.isFollowed());

            addLevelListDrawable.setLevel(curLevel == 0 ? 1 : 0);

            addTask = new DalrivikTask(this, addCallback);
            // The level from before the toggle is the first parameter. For example, curLevel 0
            // sets the drawable to 1 and sends "0", which addCallback turns into a POST to
            // Api.ADD_FRIEND; any other level sends a DELETE to Api.DEL_FRIEND.
            addTask.execute("" + curLevel, id);
            if (!taskList.contains(addTask)) {
                taskList.add(addTask);
            }
        }
    }

    /**
     * 　点击添加好友 任务
     */
    private DalrivikTask.AbstractHttpCallback addCallback = new DalrivikTask.AbstractHttpCallback() {
        @Override
        public void doSuccess(String returnString) {
        }

        @Override
        public Response doHttp(String... params) throws IOException {
            // params[0] is the level from before the toggle as a string, and params[1] is the user
            // id sent as target_id.
            String level = params[0];
            String id = params[1];
            return level.equals("0") ? Http.post(Api.ADD_FRIEND).with("target_id", id).go() : Http.delete(Api.DEL_FRIEND)
                    .with("target_id", id).go();
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
