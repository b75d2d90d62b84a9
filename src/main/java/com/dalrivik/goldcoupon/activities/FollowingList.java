/*
 * Lists the users followed by the user whose id comes in the "id" extra, loaded page by page from
 * Api.FOLLOWING_LIST. A refresh is always scheduled on create; pull-down replaces the rows with
 * page 1 and pull-up appends the next page. As in the feed screen, the isRefreshing and
 * isLoadingMore flags block repeat requests until end() clears them through onLoad. Tapping a row
 * opens that user's HomePage, and doAddTask toggles following for a row's user through a separate
 * task.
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
import android.widget.TextView;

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

/**
 * 用户关注列表
 */
public class FollowingList extends BaseListActivity{
    private PullToRefreshListView mListView;
    private View emptyView;
    private FollowingListAdapter followingAdapter;
    /**
     * dalrivikTask loads the list; addTask holds the most recent follow or unfollow request.
     */
    private DalrivikTask dalrivikTask,addTask;
    private PullRefreshToast pullRefreshToast;

    private boolean isRefreshing,isLoadingMore;
    private String userId;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.following_list);
        // Sent as user_id in doHttp and compared with the app's username to pick the title.
        userId = this.getIntent().getStringExtra("id");

        initListviews();

        pullRefreshToast = (PullRefreshToast) findViewById(R.id.pull_refresh_toast);
        TextView titleTextView = (TextView)findViewById(R.id.title);
        // When the id is the signed-in username, the title reads "我的关注"; otherwise it reads
        // "TA的关注".
        if (!AzkHelper.getApp(this).getUsername().equals(userId)) {
            titleTextView.setText("TA的关注");
        } else {
            titleTextView.setText("我的关注");
        }
        // There is no cache here, so every open schedules a refresh with the header spinner shown.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                mListView.setRefreshing(true);
                doRefresh();
            }
        }, Constants.REFRESH_TIME_DELAY);

        UIUtil.backToTopPullToRefreshListView(this, mListView);

        View addFriendsView = findViewById(R.id.add_friends);
        if (addFriendsView != null) {

            addFriendsView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AzkHelper.goIntent(getActivity(), FindUser.class);
                }
            });

        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        try {
            // The position counts header rows, so they are subtracted before the adapter is
            // indexed; for example, with one header, position 3 is item 2.
            User user = followingAdapter.getItem(position - l.getHeaderViewsCount());
            // 去往用户个人主页
            Intent intent = new Intent(getActivity(), HomePage.class);
            intent.putExtra("id", user.getId());
            getActivity().startActivity(intent);

        } catch (Exception e) {
            AzkHelper.showErrorLog(e);
        }
    }

    private int page = 1;

    /**
     * Cancels any running list task so that a new refresh or load-more does not run beside an old
     * one.
     */
    private void doTask() {

        // 取消已有任务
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
        // 显示两个刷新图标
        mListView.setMode(PullToRefreshBase.Mode.BOTH);
        emptyView = findViewById(R.id.empty);

        // Starts empty; rows arrive only through httpCallback.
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
        // Called from end() after every list request: it clears both flags and hides the pull
        // spinner.
        if (isRefreshing) {
            isRefreshing = false;
        }
        if (isLoadingMore) {
            isLoadingMore = false;
        }
        mListView.onRefreshComplete();
    }


    /**
     * 手势刷新
     */
    public void doRefresh() {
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
        // For example, page 1 becomes 2. A failed request steps it back in doFailed, so the same
        // page is asked for again.
        if (!isLoadingMore) {
            ++page;
            isLoadingMore = true;
            doTask();
        }
    }

    private DalrivikTask.AbstractHttpCallback httpCallback = new DalrivikTask.AbstractHttpCallback() {

        @Override
        public void doSuccess(String returnString) {
            try {
                // UserParser turns the JSON array into User rows. A malformed body is logged and
                // the list is left as it was.
                JSONArray dataArray = new JSONArray(returnString);
                UserParser userParser = new UserParser();
                userParser.parse(dataArray);
                ArrayList<User> users = userParser.getArrayList();
                int len = users.size();
                AzkHelper.showLog("len: " + len + ", page: " + page);
                if (isRefreshing) {
                    // The empty view is attached on the first successful refresh only, so it does
                    // not appear while the first page loads.
                    if (emptyView != null) {
                        mListView.setEmptyView(emptyView);
                        emptyView = null;
                    }
                    followingAdapter.replaceAll(users);
                } else if (isLoadingMore) {
                    followingAdapter.addAll(users);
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
        public void end() {
            onLoad();
        }

        @Override
        public void doError(int statusCode, String returnString) {

            String toast = "";
            // For example, 502 gives "服务器出错：502". There is no timeout case here, so a socket
            // timeout falls through to reading "message" from the body. If that read fails, no
            // toast is shown.
            if (statusCode >= 500) {
                toast = "服务器出错：" + String.valueOf(statusCode);
            } else if (statusCode == 404) {
                toast = "404 Not Found";
            } else {
                try {
                    JSONObject json = new JSONObject(returnString);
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
        public Response doHttp(String... params) throws IOException {
            // Sends the viewed user's id with the page that doRefresh or loadMore set.
            return Http.get(Api.FOLLOWING_LIST).with("user_id", userId).with("page", page)
                    .with("per_page", Constants.PER_PAGE).go();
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
            pullRefreshToast.hide();
        }
    };
    /**
     * The view's background must be a LevelListDrawable and its tag the row's User. Without a tag,
     * the tap does nothing. The icon and the followed flag flip before the request runs, and the
     * response never changes them back. Each tap's follow request runs, in order; a new tap does not
     * cancel one still pending.
     */
    public void doAddTask(View v) {
        LevelListDrawable addLevelListDrawable = (LevelListDrawable)v.getBackground();
        int curLevel = addLevelListDrawable.getLevel();
        if (v.getTag() != null) {
            User user = (User)v.getTag();
            String id = user.getId();
            user.setFollowed(!user.isFollowed());
            // 点击改变图标，再访问
            addLevelListDrawable.setLevel(curLevel == 0 ? 1 : 0);

            addTask = new DalrivikTask(this, addCallback);
            // The level before the tap goes as the first parameter. addCallback.doHttp follows
            // when it is "0" and unfollows otherwise.
            addTask.execute(curLevel + "", id);
            if (!taskList.contains(addTask)) {
                taskList.add(addTask);
            }
        }

    }
    /**
     * doSuccess does nothing, so only the request itself matters; any error handling comes from
     * DalrivikTask's defaults.
     */
    private DalrivikTask.AbstractHttpCallback addCallback = new DalrivikTask.AbstractHttpCallback() {

        @Override
        public void doSuccess(String returnString) {

        }

        @Override
        public Response doHttp(String... params) throws IOException {
            // params comes from execute in doAddTask: [0] is the icon level before the tap, [1]
            // the target user's id.
            String level = params[0];
            String id = params[1];
            // Level "0" sends a POST to Api.ADD_FRIEND; any other level sends a DELETE to
            // Api.DEL_FRIEND. Both use target_id.
            return level.equals("0") ? Http.post(Api.ADD_FRIEND)
                    .with("target_id", id).go()
                    : Http.delete(Api.DEL_FRIEND)
            .with("target_id", id).go();
        }

    };
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
