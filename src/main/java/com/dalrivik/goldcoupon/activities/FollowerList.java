/*
 * Lists the followers of the user whose id arrives in the intent's "id" extra, with pull-down
 * refresh, pull-up paging and per-row follow toggles. doRefresh and loadMore set the page and a
 * busy flag, and doTask starts the list request. httpCallback then replaces or appends adapter
 * rows depending on which flag is set, and end() clears both flags through onLoad. HTTP errors
 * appear as a pull-refresh toast that hides when its animation finishes. Tapping a row opens that
 * user's HomePage, and doAddTask flips a follow button and sends the matching add or delete
 * request.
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

public class FollowerList extends BaseListActivity {
    private String userId;
    /**
     * Page to request next. It is 1-based, reset to 1 by doRefresh and raised by loadMore.
     */
    private int page = 1;
    /**
     * isRefreshing and isLoadingMore stop the same kind of load from starting twice and tell
     * doSuccess whether to replace or append; onLoad clears both.
     */
    private boolean isRefreshing;
    private boolean isLoadingMore;
    private PullToRefreshListView mListView;
    private View emptyView;
    private FollowingListAdapter followingAdapter;
    private DalrivikTask dalrivikTask;
    private DalrivikTask addTask;
    private PullRefreshToast pullRefreshToast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.following_list);

        userId = getIntent().getStringExtra("id");

        initListviews();

        pullRefreshToast = (PullRefreshToast) findViewById(R.id.pull_refresh_toast);

        TextView titleTextView = (TextView)findViewById(R.id.title);
        // Uses the other-user title when the id differs from the logged-in username, and the
        // own-followers title when they match.
        if(!AzkHelper.getApp(this).getUsername().equals(userId)){

            titleTextView.setText("TA的粉丝");
        }else{
            titleTextView.setText("我的粉丝");
        }

        // The first load is posted after Constants.REFRESH_TIME_DELAY; it shows the refresh
        // indicator, then doRefresh starts the request.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mListView.setRefreshing(true);
                doRefresh();
            }
        }, Constants.REFRESH_TIME_DELAY);

        UIUtil.backToTopPullToRefreshListView(this, mListView);

        View addFriendsView = findViewById(R.id.add_friends);
        if(addFriendsView!=null){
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
            // Subtracts header rows to turn the list position into an adapter index; any failure,
            // such as a position past the data, is only logged.
            User user = followingAdapter.getItem(position - l.getHeaderViewsCount());

            Intent intent = new Intent(getActivity(), HomePage.class);
            intent.putExtra("id", user.getId());
            getActivity().startActivity(intent);

        } catch (Exception e) {
            AzkHelper.showErrorLog(e);
        }
    }

    private void doTask() {
        // Cancels any list request still running, so a refresh started during a load-more takes
        // its place.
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

    /**
     * Clears whichever load flag is set and stops the pull-to-refresh spinner; end() calls it
     * after each list request.
     */
    private void onLoad() {
        if (isRefreshing) {
            isRefreshing = false;
        }

        if (isLoadingMore) {
            isLoadingMore = false;
        }

        mListView.onRefreshComplete();
    }

    public void doRefresh() {
        // Ignored while a refresh is running; otherwise loading starts again from page 1.
        if (!isRefreshing) {
            page = 1;
            isRefreshing = true;
            doTask();
        }
    }

    public void loadMore() {
        // Ignored while a load-more is running. For example, after a refresh page is 1, so the
        // first pull-up asks for page 2.
        if (!isLoadingMore) {
            page++;
            isLoadingMore = true;
            doTask();
        }
    }

    private DalrivikTask.AbstractHttpCallback httpCallback = new DalrivikTask.AbstractHttpCallback() {

        @Override
        public void doSuccess(String returnString) {
            try {
                // The body is a JSON array of users; a parse failure is logged and leaves the list
                // as it was.
                JSONArray dataArray = new JSONArray(returnString);
                UserParser userParser = new UserParser();
                userParser.parse(dataArray);
                ArrayList<User> users = userParser.getArrayList();
                int len = users.size();
                AzkHelper.showLog("len: " + len + ", page: " + page);

                // Refresh is checked first, so when a refresh began while a load-more was pending,
                // the rows are replaced rather than appended.
                if (isRefreshing) {
                    followingAdapter.replaceAll(users);

                    // The empty view is attached only after the first successful refresh and then
                    // dropped, so the empty state does not show while the first page is still
                    // loading.
                    if (emptyView!=null) {
                        mListView.setEmptyView(emptyView);
                        emptyView = null;
                    }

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
                // Skipped during a refresh, which has already set page to 1; stepping back would
                // leave 0.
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
            // Status 500 and up shows a server-error text with the code, 404 shows a fixed text,
            // and anything else shows the body's "message" field; for example, a 401 with body
            // {"message":"x"} shows x.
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
            // When the body has no readable message the toast text stays empty and nothing is
            // shown.
            if (!TextUtils.isEmpty(toast)) {
                pullRefreshToast.show(toast, toastAnimationListener);
            }
        }

        @Override
        public Response doHttp(String... params) throws IOException {
            // page is read when the request runs, so it carries the latest change from doRefresh
            // or loadMore.
            return Http.get(Api.FOLLOWER_LIST).with("user_id", userId).with("page", page).with("per_page", Constants.PER_PAGE).go();
        }
    };

    private Animation.AnimationListener toastAnimationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Hides the toast once its show animation ends.
            pullRefreshToast.hide();
        }
    };

    private DalrivikTask.AbstractHttpCallback addCallback = new DalrivikTask.AbstractHttpCallback() {

        @Override
        public void doSuccess(String returnString) {

        }

        @Override
        public Response doHttp(String... params) throws IOException {
            // params are the pre-tap drawable level and the user id; level "0" POSTs to
            // ADD_FRIEND, and any other level DELETEs via DEL_FRIEND.
            String level = params[0];
            String id = params[1];
            return level.equals("0") ? Http.post(Api.ADD_FRIEND).with("target_id", id).go() : Http.delete(Api.DEL_FRIEND).with("target_id", id).go();
        }
    };

    public void doAddTask(View v) {
        // The background must be a LevelListDrawable, because the cast runs even when the view has
        // no tag.
        LevelListDrawable addLevelListDrawable = (LevelListDrawable) v.getBackground();
        int curLevel = addLevelListDrawable.getLevel();

        // Untagged views are ignored. For a User tag, the followed flag and button level flip
        // before the request and the old level is sent; for example, level 0 becomes 1 and "0"
        // asks for a follow.
        if(v.getTag() != null){
            User user = (User) v.getTag();
            String id = user.getId();

            user.setFollowed(!user.isFollowed());

            addLevelListDrawable.setLevel(curLevel==0 ? 1:0);

            // Each new tap asks BaseAsyncTask to cancel the previous follow task before the next
            // one starts.
            BaseAsyncTask.cancelTask(addTask);
            addTask = new DalrivikTask(this, addCallback);
            addTask.execute("" + curLevel, id);
            if (!taskList.contains(addTask)) {
                taskList.add(addTask);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // No task is cancelled directly here; both the list and follow tasks were added to
        // taskList.
        super.onDestroy();
    }
}
