/*
 * Shows one user's profile, chosen by the id extra, as a header above a pull-to-refresh list of
 * that user's diary items. A DiaryRecord cached under pref_ta_id plus the id fills the header and
 * list first. A delayed refresh then requests page 1, and pulling down or up runs doRefresh or
 * loadMore, which share doTask and httpCallback. Each successful answer is cached, rebuilds the
 * header from its user record, and replaces or appends the list; end clears the busy flags through
 * onLoad. The header's follow icon level picks between the follow and unfollow requests, and its
 * count groups open related lists.
 */
package com.dalrivik.goldcoupon.activities;

import android.content.Intent;
import android.graphics.drawable.LevelListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrivik.goldcoupon.AzkApp;
import com.dalrivik.goldcoupon.R;
import com.dalrivik.goldcoupon.activities.base.BaseStreamActivity;
import com.dalrivik.goldcoupon.adapter.RecordListAdapter;
import com.dalrivik.goldcoupon.config.Api;
import com.dalrivik.goldcoupon.config.Constants;
import com.dalrivik.goldcoupon.http.Http;
import com.dalrivik.goldcoupon.http.Response;
import com.dalrivik.goldcoupon.interfaces.WantAction;
import com.dalrivik.goldcoupon.model.DiaryItem;
import com.dalrivik.goldcoupon.model.DiaryRecord;
import com.dalrivik.goldcoupon.model.UserNew;
import com.dalrivik.goldcoupon.task.DalrivikTask;
import com.dalrivik.goldcoupon.task.BaseAsyncTask;
import com.dalrivik.goldcoupon.utils.AzkHelper;
import com.dalrivik.goldcoupon.utils.LoginUtils;
import com.dalrivik.goldcoupon.utils.UIUtil;
import com.alibaba.fastjson.JSONObject;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class HomePage extends BaseStreamActivity implements WantAction {
    private PullToRefreshListView mListView;
    /**
     * dalrivikTask loads diary pages, addTask sends a follow and delTask an unfollow; each is
     * cancelled before a new one replaces it.
     */
    private DalrivikTask dalrivikTask, addTask, delTask;
    private RecordListAdapter diaryListAdapter;

    private View emptyView;
    /**
     * isInitied means items have been shown, from the cache or a response, and stops doTask from
     * attaching the loading view. isRefreshing and isLoadingMore are busy flags that onLoad
     * clears.
     */
    private boolean isInitied, isRefreshing, isLoadingMore;

    /**
     * One-based page sent with each diary request: doRefresh sets it to 1, loadMore raises it, and
     * doFailed lowers it after a failed load-more.
     */
    private int page = 1;
    private View loadingView;
    private String id;

    private String prefUserId = "pref_ta_id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        id = getIntent().getStringExtra("id");

        // The key becomes pref_ta_id followed by the profile id, so each profile keeps its own
        // cached response.
        prefUserId = prefUserId + id;

        setContentView(R.layout.home_page);
        initListviews();
        loadingView = findViewById(R.id.loading);
        initData();
        // The first refresh is posted after Constants.REFRESH_TIME_DELAY. setRefreshing shows the
        // pull indicator and doRefresh starts the request.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mListView.setRefreshing(true);
                doRefresh();
            }
        }, Constants.REFRESH_TIME_DELAY);
        UIUtil.backToTopPullToRefreshListView(this, mListView);
    }

    private void initData() {
        // Reads the raw response the last successful request stored. An empty entry leaves the
        // screen as inflated, and any parse or header error is only logged.
        String cacheData = AzkHelper.getStringPref(getApplicationContext(), prefUserId);
        if (!TextUtils.isEmpty(cacheData)) {
            try {
                DiaryRecord diaryRecord = JSONObject.parseObject(cacheData, DiaryRecord.class);
                ArrayList<DiaryItem> dataList = diaryRecord.getDiary();
                UserNew userNew = diaryRecord.getUser();

                initHeader(userNew);
                diaryListAdapter.replaceAll(dataList);
                // The loading view is hidden only when the cache held at least one item; otherwise
                // doTask still hands it to the first request.
                if (dataList.size() > 0 && loadingView != null) {
                    isInitied = true;
                    loadingView.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                AzkHelper.showErrorLog(e);
            }
        }
    }

    /**
     * Runs with the cached user and again on each successful response, so every text, icon level
     * and listener here is set anew each time.
     */
    private void initHeader(final UserNew user) {
        TextView wantCountTextView = (TextView) findViewById(R.id.want_count);
        // The "" + prefix hands setText a CharSequence, so a numeric count shows as digits instead
        // of being taken as a string resource id.
        wantCountTextView.setText("" + user.getWantCount());

        TextView followingCountTextView = (TextView) findViewById(R.id.following_count);
        followingCountTextView.setText("" + user.getFollowingCount());

        TextView fansCountTextView = (TextView) findViewById(R.id.fans_count);
        fansCountTextView.setText("" + user.getFollowerCount());

        TextView postCountTextView = (TextView) findViewById(R.id.total_count);
        postCountTextView.setText("美食记录(" + user.getFoodStoryCount() + ")");

        ImageView avatarImageView = (ImageView) findViewById(R.id.avatar);
        ImageLoader.getInstance().displayImage(user.getAvatarUrl(), avatarImageView, AzkApp.avatarOptions);

        TextView nicknameTextView = (TextView) findViewById(R.id.nickname);
        nicknameTextView.setText("" + user.getNickname());

        ImageView weiboImageView = (ImageView) findViewById(R.id.weibo_jump);

        // A provider containing weibo gets the Weibo icon; any other provider gets the QQ icon.
        if (user.getProvider().contains("weibo")) {
            weiboImageView.setImageResource(R.drawable.weibo_jump);
        } else {
            weiboImageView.setImageResource(R.drawable.qq_jump);
        }

        final String weiboUrl = user.getWeiboUrl();
        // Without a weibo URL, neither the nickname nor the icon gets a click listener.
        if (!TextUtils.isEmpty(weiboUrl)) {
            nicknameTextView.setOnClickListener(generateWeiboListener(weiboUrl));
            weiboImageView.setOnClickListener(generateWeiboListener(weiboUrl));
        }

        TextView scheduleTextView = (TextView) findViewById(R.id.schedule_count);
        scheduleTextView.setText("" + user.getTodoCount());

        TextView pointCountTextView = (TextView) findViewById(R.id.point_count);
        // The point count is set only when the layout has that view.
        if (pointCountTextView != null) {
            pointCountTextView.setText("" + user.getTotalPoint());
        }

        // A null description leaves the desc view's text as it was.
        if (user.getDesc() != null) {
            TextView descTextView = (TextView) findViewById(R.id.desc);
            descTextView.setText(user.getDesc());
        }

        final View actionFriendView = findViewById(R.id.action_friend);
        ImageView actionFriendImageView = (ImageView) actionFriendView;
        // Drawable level 1 marks the user as followed
        final LevelListDrawable addLevelListDrawable = (LevelListDrawable) actionFriendImageView.getDrawable();
        // Level 1 when the user is followed, else 0, so a refresh also clears a cached or tapped 1.
        if (user.isFollowed()) {
            addLevelListDrawable.setLevel(1);
        } else {
            addLevelListDrawable.setLevel(0);
        }
        actionFriendView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A visitor who is not logged in gets the login dialog. A logged-in user whose
                // stored username equals this profile's id gets a toast. Otherwise the current
                // icon level picks the request: 0 follows and 1 unfollows.
                if (!LoginUtils.isLogin(getActivity())) {
                    AzkHelper.showLoginDialog(v.getContext());
                } else {
                    String prefUser = AzkHelper.getApp(getActivity()).getUsername();
                    if (!TextUtils.isEmpty(prefUser) && user.getId().equals(prefUser)) {
                        AzkHelper.showToast(getActivity(), "亲，不能关注你自己哦");
                    } else {
                        if (addLevelListDrawable.getLevel() == 0) {
                            doAddTask();
                        } else {
                            doDelTask();
                        }
                    }
                }
            }
        });

        initHeaderAction(R.id.following_action, user);
        initHeaderAction(R.id.follower_action, user);
        initHeaderAction(R.id.want_action, user);
    }

    private View.OnClickListener generateWeiboListener(final String weiboUrl) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse(weiboUrl);
                // The URL's last path segment is used as the Weibo user id; with no path segment,
                // getLastPathSegment returns null and the URL opens in the browser.
                String weiboId = uri.getLastPathSegment();
                if (weiboId != null) {
                    // Try the Weibo app first, fall back to the browser
                    try {
                        Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                        viewIntent.setData(Uri.parse("sinaweibo://userinfo?uid=" + weiboId));
                        startActivity(viewIntent);
                    } catch (Exception e) {
                        // startActivity throws ActivityNotFoundException when no app handles the
                        // sinaweibo scheme, so the web URL is opened instead.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(weiboUrl)));
                    }
                } else {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(weiboUrl)));
                }
            }
        };
    }

    /**
     * Flips the icon to followed before the request is sent, then cancels any earlier follow task
     * and starts a new one.
     */
    private void doAddTask() {
        ImageView actionFriendImageView = (ImageView) findViewById(R.id.action_friend);
        final LevelListDrawable addLevelListDrawable = (LevelListDrawable) actionFriendImageView.getDrawable();
        addLevelListDrawable.setLevel(1);

        BaseAsyncTask.cancelTask(addTask);
        addTask = new DalrivikTask(this, addCallback);
        addTask.execute("");

        if (!taskList.contains(addTask)) {
            taskList.add(addTask);
        }
    }

    /**
     * Mirrors doAddTask: the icon flips to not followed first, then a new unfollow request runs.
     */
    private void doDelTask() {
        ImageView actionFriendImageView = (ImageView) findViewById(R.id.action_friend);
        final LevelListDrawable addLevelListDrawable = (LevelListDrawable) actionFriendImageView.getDrawable();
        addLevelListDrawable.setLevel(0);

        BaseAsyncTask.cancelTask(delTask);
        delTask = new DalrivikTask(this, delCallback);
        delTask.execute("");

        if (!taskList.contains(delTask)) {
            taskList.add(delTask);
        }
    }

    /**
     * Header groups missing from the layout are skipped. Present ones get a listener from
     * actionListenr that carries this user's id and nickname.
     */
    private void initHeaderAction(int resId, UserNew user) {
        final ViewGroup group = ((ViewGroup) findViewById(resId));
        if (group != null) {
            group.setOnClickListener(actionListenr(user.getId(), user.getNickname()));
            group.setClickable(true);
        }
    }

    private void initListviews() {
        mListView = ((PullToRefreshListView) findViewById(R.id.list));
        emptyView = findViewById(R.id.empty);

        // The header is inflated with no parent and added before setAdapter, the order ListView
        // requires on older Android versions.
        View headerView = LayoutInflater.from(this).inflate(R.layout.record_header_ta_include, null);
        mListView.getRefreshableView().addHeaderView(headerView);

        ArrayList<DiaryItem> dataList = new ArrayList<DiaryItem>();
        diaryListAdapter = new RecordListAdapter(dataList, getActivity());
        mListView.setAdapter(diaryListAdapter);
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
     * Cancels any running diary request and starts a new one with httpCallback; until items have
     * been shown, the task is also given loadingView.
     */
    private void doTask() {
        BaseAsyncTask.cancelTask(dalrivikTask);
        dalrivikTask = new DalrivikTask(getActivity(), httpCallback);

        if (!isInitied) {
            dalrivikTask.setLoading(loadingView);
        }

        dalrivikTask.execute("");
    }

    private DalrivikTask.AbstractHttpCallback httpCallback = new DalrivikTask.AbstractHttpCallback() {

        @Override
        public Response doHttp(String... params) throws IOException {
            HashMap<String, Object> getHashMap = new HashMap<String, Object>();
            // page, per_page and user_id are read when the request is built, so they carry the
            // values doRefresh or loadMore set.
            getHashMap.put("page", page);
            getHashMap.put("per_page", Constants.PER_PAGE);
            getHashMap.put("user_id", id);

            return Http.get(Api.ME_DIARY_V2).with(getHashMap).go();
        }

        @Override
        public void doSuccess(String returnString) {
            try {
                // The raw response is cached before it is parsed. On a load-more, the stored entry
                // is that later page's response, and initData shows it next time.
                AzkHelper.setStringPref(getApplicationContext(), prefUserId, returnString);
                DiaryRecord diaryRecord = JSONObject.parseObject(returnString, DiaryRecord.class);
                ArrayList<DiaryItem> dataList = diaryRecord.getDiary();
                UserNew userNew = diaryRecord.getUser();

                initHeader(userNew);
                int len = dataList.size();
                AzkHelper.showLog("len: " + len + ", page: " + page);
                // isInitied turns true only from a non-empty answer; after that the loading view
                // is no longer passed to new tasks.
                if (len > 0 && !isInitied) {
                    isInitied = true;
                }
                // A refresh replaces the whole list and, the first time, attaches the empty view;
                // a load-more appends. If both flags are set, the refresh branch runs.
                if (isRefreshing) {
                    if (emptyView != null) {
                        mListView.setEmptyView(emptyView);
                        emptyView = null;
                    }
                    diaryListAdapter.replaceAll(dataList);
                } else if (isLoadingMore) {
                    diaryListAdapter.addAll(dataList);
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
    };

    // 添加好友
    private DalrivikTask.AbstractHttpCallback addCallback = new DalrivikTask.AbstractHttpCallback() {

        @Override
        public void doSuccess(String returnString) {
            AzkHelper.showToast(getApplicationContext(), "关注成功");
        }

        @Override
        public Response doHttp(String... params) throws IOException {
            // The follow target is the id from the intent.
            return Http.post(Api.ADD_FRIEND).with("target_id", id).go();
        }
    };

    // 删除好友
    private DalrivikTask.AbstractHttpCallback delCallback = new DalrivikTask.AbstractHttpCallback() {

        @Override
        public void doSuccess(String returnString) {
            AzkHelper.showToast(getApplicationContext(), "已取消关注");
        }

        @Override
        public Response doHttp(String... params) throws IOException {
            // Unfollow sends the same target_id with the HTTP DELETE method.
            return Http.delete(Api.DEL_FRIEND).with("target_id", id).go();
        }
    };

    /**
     * Runs when any diary request ends: clears both busy flags, stops the pull indicator and turns
     * both pull directions on.
     */
    private void onLoad() {
        if (isRefreshing) {
            isRefreshing = false;
        }
        if (isLoadingMore) {
            isLoadingMore = false;
        }
        mListView.onRefreshComplete();
        mListView.setMode(PullToRefreshBase.Mode.BOTH);
    }

    /**
     * Starts a page-1 request unless a refresh is already running.
     */
    public void doRefresh() {
        if (!isRefreshing) {
            page = 1;
            isRefreshing = true;
            doTask();
        }
    }

    public void loadMore() {
        // For example, with PER_PAGE of 20, 40 items lead to a request for page 3, while 35 items
        // or an empty list send nothing.
        int count = diaryListAdapter.getCount();
        // Only a full last page can have more items after it
        if (count != 0 && count % Constants.PER_PAGE == 0) {
            if (!isLoadingMore) {
                page++;
                isLoadingMore = true;
                doTask();
            }
        } else {
            AzkHelper.showLog("loadMore return");
            // Posted instead of called directly, so the indicator is stopped after the pull-up
            // callback has returned.
            mListView.post(new Runnable() {
                @Override
                public void run() {
                    mListView.onRefreshComplete();
                }
            });
        }
    }

    /**
     * The clicked view's id picks WantList, FollowingList, FollowerList or MySchedule, and that
     * screen receives the given id and nickname as extras.
     */
    private View.OnClickListener actionListenr(final String id, final String nickname) {
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = null;
                switch (v.getId()) { // 按钮控制的公共事件

                    case R.id.want_action:
                        intent = new Intent(getActivity(), WantList.class);
                        break;

                    case R.id.following_action:
                        intent = new Intent(getActivity(), FollowingList.class);
                        break;

                    case R.id.follower_action:
                        intent = new Intent(getActivity(), FollowerList.class);
                        break;

                    case R.id.schedule_action:
                        intent = new Intent(getActivity(), MySchedule.class);
                        break;
                }

                intent.putExtra("id", id);
                intent.putExtra("nickname", nickname);
                if (intent != null) {
                    startActivity(intent);
                }
            }
        };
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
