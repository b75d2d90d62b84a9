/*
 * Shows a pull-to-refresh list of users from the Weibo-friends endpoint, paged by a cursor the
 * server returns, and opens an invite detail screen for a chosen user. A delayed refresh after
 * onCreate, a pull-down and a pull-up all end in doDalrivikTask, which replaces any running task
 * with a new one built on dalrivikCallback. The callback reads next_cursor to build the request,
 * then writes the new cursor back and either replaces or appends rows, depending on which of
 * isRefreshing and isLoadingMore is set. Its end step calls onLoad, which clears both flags.
 * doInvite expects a view whose tag holds an InviteUser, as render sets on each row's invite
 * button.
 */
package com.dalrivik.goldcoupon.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalrivik.goldcoupon.AzkApp;
import com.dalrivik.goldcoupon.R;
import com.dalrivik.goldcoupon.activities.base.BaseListActivity;
import com.dalrivik.goldcoupon.adapter.DalrivikAdapter;
import com.dalrivik.goldcoupon.config.Api;
import com.dalrivik.goldcoupon.config.Constants;
import com.dalrivik.goldcoupon.http.Http;
import com.dalrivik.goldcoupon.http.Response;
import com.dalrivik.goldcoupon.model.InviteUser;
import com.dalrivik.goldcoupon.parser.InviteUserParser;
import com.dalrivik.goldcoupon.task.DalrivikTask;
import com.dalrivik.goldcoupon.task.BaseAsyncTask;
import com.dalrivik.goldcoupon.utils.AzkHelper;
import com.dalrivik.goldcoupon.widget.PullRefreshToast;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class InviteSinaFriends extends BaseListActivity {
    private DalrivikTask dalrivikTask;
    private InviteAdapter inviteAdapter;
    private PullToRefreshListView mListView;
    private PullRefreshToast pullRefreshToast;
    /**
     * Set just before a task starts and cleared in onLoad when it ends. doSuccess uses them to
     * choose between replacing and appending, and they stop a second pull of the same kind from
     * starting another task.
     */
    private boolean isRefreshing, isLoadingMore;
    private View emptyView;

    private String weibo_invite_text;
    /**
     * 0 asks for the first page. After a response, 0 means the server has no further page.
     * doRefresh resets it to 0.
     */
    private int next_cursor = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.invite_list);

        initListviews();

        pullRefreshToast = (PullRefreshToast) findViewById(R.id.pull_refresh_toast);

        // 自动刷新
        new Handler().postDelayed(new Runnable() {

            // Runs after Constants.REFRESH_TIME_DELAY and shows the refreshing header before
            // fetching. The isRefreshing guard in doRefresh keeps this to one task, even if a
            // pull-down is also under way.
            @Override
            public void run() {
                // 刷新状态
                mListView.setRefreshing(true);
                // 刷新操作
                doRefresh();
            }
        }, Constants.REFRESH_TIME_DELAY);
    }

    private void initListviews() {
        mListView = (PullToRefreshListView) findViewById(R.id.list);

        // BOTH enables pull-down and pull-up; the OnRefreshListener2 below sends them to doRefresh
        // and loadMore.
        mListView.setMode(PullToRefreshBase.Mode.BOTH);

        // Kept aside and attached only when the first refresh result arrives in doSuccess, so the
        // empty view does not show while the first load is pending.
        emptyView = findViewById(R.id.empty);

        inviteAdapter = new InviteAdapter(new ArrayList<InviteUser>(), this);
        mListView.setAdapter(inviteAdapter);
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
     * Cancelling the previous task first means only the newest request's callback updates the
     * list. The "" argument reaches doHttp, which ignores it.
     */
    private void doDalrivikTask() {
        BaseAsyncTask.cancelTask(dalrivikTask);
        dalrivikTask = new DalrivikTask(this, dalrivikCallback);

        dalrivikTask.execute("");
    }

    /**
     * Called from the callback's end step. Closing the pull header or footer and clearing the
     * flags lets the next pull start a task.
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

    /**
     * Ignored while a refresh runs. Otherwise the cursor goes back to 0, so doHttp leaves the
     * cursor out and asks for the first page. A running load-more task is replaced by this one.
     */
    public void doRefresh() {
        if (!isRefreshing) {
            next_cursor = 0;
            isRefreshing = true;
            doDalrivikTask();
        }
    }

    /**
     * The cursor is kept from the last response, so this fetches the page after the one last
     * received. A cursor of 0 there means no page is left (0 would fetch the first page again), so
     * the pull just closes.
     */
    public void loadMore() {
        if (next_cursor == 0) {
            pullRefreshToast.show("没有更多信息了", toastAnimationListener);
            // Posting defers onRefreshComplete until the current pull callback has returned.
            mListView.post(new Runnable() {
                @Override
                public void run() {
                    mListView.onRefreshComplete();
                }
            });
        } else if (!isLoadingMore) {
            isLoadingMore = true;
            doDalrivikTask();
        }
    }

    /**
     * Shared by every task this screen starts, so the cursor and flags it reads are the ones
     * current when the request is built.
     */
    private DalrivikTask.AbstractHttpCallback dalrivikCallback = new DalrivikTask.AbstractHttpCallback() {

        @Override
        public Response doHttp(String... params) throws IOException {
            HashMap<String, Object> postHashMap = new HashMap<String, Object>();
            // For example, after a response with next_cursor 40, a pull-up sends cursor=40. After
            // a refresh resets it to 0, the parameter is left out.
            if (next_cursor > 0) {
                AzkHelper.showLog("next_cursor: " + next_cursor);
                postHashMap.put("cursor", next_cursor);
            }
            return Http.get(Api.WEIBO_FRINEDS).with(postHashMap).go();
        }

        @Override
        public void doSuccess(String returnString) {
            try {
                JSONObject dataObject = new JSONObject(returnString);
                JSONArray dataArray = dataObject.getJSONArray("users");
                // A response without users or next_cursor throws into the catch below. The rows
                // stay as they were, and so does the cursor when only next_cursor is missing.
                next_cursor = dataObject.getInt("next_cursor");
                // The invite text is taken from the first response ("" when it lacks one), and
                // later pages never overwrite it.
                if (weibo_invite_text == null) {
                    weibo_invite_text = dataObject.optString("weibo_invite_text");
                }

                InviteUserParser parser = new InviteUserParser();
                parser.parse(dataArray);
                ArrayList<InviteUser> dataStreams = parser.getArrayList();

                int len = dataStreams.size();

                AzkHelper.showLog("len: " + len + ", next_cursor: " + next_cursor);

                // When a refresh and a load-more overlap, isRefreshing wins and the page replaces
                // every row.
                if (isRefreshing) {
                    // Attached once, then the field is nulled, so later refreshes skip this step.
                    if (emptyView != null) {
                        mListView.setEmptyView(emptyView);
                        emptyView = null;
                    }
                    inviteAdapter.replaceAll(dataStreams);
                } else if (isLoadingMore) {
                    inviteAdapter.addAll(dataStreams);
                    // An empty appended page shows the same no-more toast that loadMore uses.
                    if (len == 0) {
                        pullRefreshToast.show("没有更多信息了", toastAnimationListener);
                    }
                }

            } catch (Exception e) {
                // Parse errors are only logged; the flags are still cleared in end.
                AzkHelper.showErrorLog(e);
            }
        }

        @Override
        public void end() {
            onLoad();
        }
    };

    /**
     * Shared by both toast calls; it hides the toast once its animation has finished.
     */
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
     * Rows are recycled. Each inflated row keeps its ViewHolder in its tag, so findViewById runs
     * only when a row is first created.
     */
    class InviteAdapter extends DalrivikAdapter<InviteUser> {

        public InviteAdapter(ArrayList<InviteUser> data, Activity activity) {
            super(data, activity);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_invite_sina,
                        null);
                viewHolder = new ViewHolder();
                viewHolder.init(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            if (viewHolder != null) {
                viewHolder.render(getItem(position));
            }

            return convertView;
        }

        class ViewHolder {
            ImageView avatarImageView;
            TextView nameTextView;
            ProgressBar spinner;
            View inviteButtonView;

            void init(View convertView) {
                avatarImageView = (ImageView) convertView.findViewById(R.id.image);
                nameTextView = (TextView) convertView.findViewById(R.id.nickname);
                spinner = (ProgressBar) convertView.findViewById(R.id.loading);
                inviteButtonView = convertView.findViewById(R.id.invite);
            }

            void render(InviteUser user) {
                // Appending "" turns a null screen name into the text "null" instead of passing
                // null to setText.
                nameTextView.setText(user.getScreen_name() + "");

                // The row's spinner shows while the avatar loads and hides on completion, failure
                // or cancellation.
                ImageLoader.getInstance().displayImage(user.getAvatar(), avatarImageView, AzkApp.avatarOptions,
                                new ImageLoadingListener() {
                                    @Override
                                    public void onLoadingStarted(String arg0, View arg1) {
                                        spinner.setVisibility(View.VISIBLE);
                                    }

                                    @Override
                                    public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
                                        spinner.setVisibility(View.GONE);
                                    }

                                    @Override
                                    public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) {
                                        spinner.setVisibility(View.GONE);
                                    }

                                    @Override
                                    public void onLoadingCancelled(String arg0, View arg1) {
                                        spinner.setVisibility(View.GONE);
                                    }
                                });

                // Tagging the button with this row's user is how doInvite learns which user was
                // chosen, even after the row is recycled.
                inviteButtonView.setTag(user);
            }
        }
    }

    /**
     * The invite text is null until the first response arrives. A missing or wrong tag makes the
     * cast or the start fail, and the error is only logged.
     */
    public void doInvite(View v) {
        try {
            Intent intent = new Intent(this, inviteSinaFriendsDetail.class);
            intent.putExtra("weibo_invite_text", weibo_invite_text);
            intent.putExtra("invite_user", (InviteUser)v.getTag());
            startActivity(intent);
        } catch (Exception e) {
            AzkHelper.showErrorLog(e);
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels any running task before the activity is torn down.
        BaseAsyncTask.cancelTask(dalrivikTask);
        super.onDestroy();
    }
}
