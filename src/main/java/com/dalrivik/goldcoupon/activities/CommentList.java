/*
 * Shows the second-level comments of the story whose id comes in the "id" extra, loaded page by
 * page, with an input box for posting a new comment. doRefresh and loadMore set page and one of
 * two flags, then start a task with the shared httpCallback. That callback reads the flags to
 * replace or append rows, and its end() clears them through onLoad. Posting uses a separate
 * postTask. When a post succeeds, the comment is put at the top of the list. If the intent carried
 * "following-data", the matching story in that data also gets the comment and the data is
 * broadcast. The activity then finishes.
 */
package com.dalrivik.goldcoupon.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.dalrivik.goldcoupon.R;
import com.dalrivik.goldcoupon.activities.base.BaseListActivity;
import com.dalrivik.goldcoupon.adapter.CommentAdapter;
import com.dalrivik.goldcoupon.config.Api;
import com.dalrivik.goldcoupon.config.Constants;
import com.dalrivik.goldcoupon.http.Http;
import com.dalrivik.goldcoupon.http.Response;
import com.dalrivik.goldcoupon.model.Comment;
import com.dalrivik.goldcoupon.model.StoryNew;
import com.dalrivik.goldcoupon.model.StreamNew;
import com.dalrivik.goldcoupon.model.UserNew;
import com.dalrivik.goldcoupon.task.DalrivikTask;
import com.dalrivik.goldcoupon.task.BaseAsyncTask;
import com.dalrivik.goldcoupon.utils.AzkHelper;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 二级评论
 *
 */
public class CommentList extends BaseListActivity {
    private String storyId;
    private EditText postEditText;
    private boolean isPostAction;
    /**
     * page starts at 1. doRefresh resets it to 1, loadMore adds one, and a failed load-more takes
     * one back.
     */
    private int page = 1;
    private DalrivikTask dalrivikTask;

    private boolean isLoadingMore;
    private boolean isRefreshing;

    private PullToRefreshListView mListView;
    private CommentAdapter commentAdapter;
    private View emptyView;
    private DalrivikTask postTask;
    private View loadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        storyId = getIntent().getStringExtra("id");
        isPostAction = getIntent().getBooleanExtra("post", false);
        setContentView(R.layout.comment_list);
        postEditText = (EditText) findViewById(R.id.post_edit);
        if (isPostAction) {
            postEditText.requestFocus();
        }

        initListviews();

        loadingView = findViewById(R.id.loading);
        loadingView.setVisibility(View.VISIBLE);

        // The first load waits REFRESH_TIME_DELAY ms and shows the pull-to-refresh indicator while
        // it runs.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mListView.setRefreshing(true);
                doRefresh();
            }
        }, Constants.REFRESH_TIME_DELAY);


        View postButton = findViewById(R.id.post);
        postButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String postText = postEditText.getText().toString();
                // Only empty text is skipped; text made only of spaces is still posted.
                if (!TextUtils.isEmpty(postText)) {
                    postComment(storyId, postText);
                }
            }
        });

        initDialog("发表中...");
    }

    private void initListviews() {
        mListView = (PullToRefreshListView) findViewById(R.id.list);
        emptyView = findViewById(R.id.empty);

        ArrayList<Comment> items = new ArrayList<Comment>();
        commentAdapter = new CommentAdapter(items, getActivity());

        mListView.setAdapter(commentAdapter);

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

    private void postComment(String id, String text) {
        BaseAsyncTask.cancelTask(postTask);
        postTask = new DalrivikTask(getActivity(), postCallback);
        postTask.setDialog(progressDialog);
        // id and text arrive in postCallback.doHttp as params[0] and params[1].
        postTask.execute(id, text);
    }

    private DalrivikTask.AbstractHttpCallback postCallback = new DalrivikTask.AbstractHttpCallback() {
        @Override
        public void doSuccess(String returnString) {
            AzkHelper.hideImm(postEditText, getActivity());
            postEditText.setText("");
            // The response is parsed as a single Comment and placed above the existing rows.
            Comment comment = JSONObject.parseObject(returnString, Comment.class);
            commentAdapter.unshift(comment);

            AzkHelper.showToast(getApplicationContext(), "评论成功");

            try {
                Serializable serializable = getIntent().getSerializableExtra("following-data");
                if (serializable != null) {
                    AzkHelper.showLog("评论成功，发送广播");
                    Intent intent = new Intent(getString(R.string.action_refresh_following));
                    // The extra is cast to ArrayList<StreamNew>. A wrong type or a story without
                    // data ends in the catch, which only logs, and the activity still finishes
                    // below.
                    ArrayList<StreamNew> items = (ArrayList<StreamNew>) serializable;
                    for (StreamNew streamNew : items) {
                        StoryNew storyNew = streamNew.getObject();
                        String id = storyNew.getId();
                        // Only the first story whose id matches is changed, because the loop
                        // breaks after it.
                        if (storyId.equals(id)) {
                            Comment[] comments = storyNew.getComments();
                            if (comments == null) {
                                comments = new Comment[1];
                                comments[0] = comment;
                                storyNew.setComments(comments);
                            } else {
                                int orginalLen = comments.length;
                                AzkHelper.showLog("original comments: " + orginalLen);
                                // The new comment goes first. Example: with 3 existing comments
                                // the new array has length 4, the new comment at index 0 and the
                                // old ones at 1 to 3.
                                Comment[] newComments = new Comment[orginalLen + 1];
                                newComments[0] = comment;
                                for (int i = 0; i < comments.length; i++) {
                                    newComments[i + 1] = comments[i];
                                }
                                storyNew.setComments(newComments);
                            }
                            AzkHelper.showLog("total comment len: " + storyNew.getComments().length);
                            break;
                        }
                    }
                    intent.putExtra("following-data", items);
                    sendBroadcast(intent);
                }
            } catch (Exception e) {
                AzkHelper.showErrorLog(e);
            }

            finish();
        }

        public Response doHttp(String... params) throws IOException {
            String id = params[0];
            String text = params[1];
            return Http.post(String.format(Api.POST_COMMENT, id))
                    .with("text", text)
                    .go();
        }
    };

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        try {
            int headerViewsCount = l.getHeaderViewsCount();
            // The position includes the pull-to-refresh list's header views, so they are
            // subtracted. Example: with 1 header, position 3 maps to adapter item 2.
            Comment item = commentAdapter.getItem(position - headerViewsCount);
            UserNew author = item.getUser();
            AzkHelper.showLog("name: " + author.getNickname());
            postEditText.setText("@" + author.getNickname() + " ");
            // The cursor goes after "@", the nickname and a space, which is nickname length + 2.
            // Example: "Ann" gives position 5.
            postEditText.setSelection(author.getNickname().length() + 2);
            postEditText.requestFocus();
        } catch (Exception e) {
            AzkHelper.showErrorLog(e);
        }
    }

    private void doTask() {
        BaseAsyncTask.cancelTask(dalrivikTask);
        dalrivikTask = new DalrivikTask(getActivity(), httpCallback);
        dalrivikTask.execute("");
    }

    private DalrivikTask.AbstractHttpCallback httpCallback = new DalrivikTask.AbstractHttpCallback() {
        @Override
        public void doSuccess(String returnString) {
            try {
                ArrayList<Comment> dataList = JSONObject.parseObject(returnString, new TypeReference<ArrayList<Comment>>() {});
                int len = dataList.size();
                AzkHelper.showLog("len: " + len + ", page: " + page);
                // The flags decide how the result is used: a refresh replaces the rows, a
                // load-more appends them, and with neither flag set the data is dropped.
                if (isRefreshing) {
                    if (emptyView != null) {
                        // The empty view is attached only when the first refresh result arrives,
                        // so it cannot show before any data has loaded. Nulling the field keeps
                        // this to a single attachment.
                        mListView.setEmptyView(emptyView);
                        emptyView = null;
                    }
                    commentAdapter.replaceAll(dataList);
                } else if (isLoadingMore) {
                    commentAdapter.addAll(dataList);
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
        public Response doHttp(String... params) throws IOException {
            HashMap<String, Object> paramsMap = new HashMap<String, Object>();
            // The comment list is read with GET on the same POST_COMMENT path that posting uses,
            // with page and per_page as parameters.
            paramsMap.put("page", page);
            paramsMap.put("per_page", Constants.PER_PAGE);
            return Http.get(String.format(Api.POST_COMMENT, storyId))
                    .with(paramsMap)
                    .go();
        }
    };

    /**
     * Runs after every list task. It clears both flags, ends the pull indicator, allows pulling in
     * both directions again and hides the initial loading view.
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

        if (loadingView.getVisibility() == View.VISIBLE) {
            loadingView.setVisibility(View.GONE);
        }
    }

    public void doRefresh() {
        // Calls made while a refresh is already running are ignored.
        if (!isRefreshing) {
            page = 1;
            isRefreshing = true;
            doTask();
        }
    }

    public void loadMore() {
        int commentCount = commentAdapter.getCount();
        // More is requested only when the row count is a nonzero multiple of PER_PAGE. Example, if
        // PER_PAGE were 20: 40 rows asks for page 3, while 35 rows counts as the last page and
        // only ends the pull indicator.
        if (commentCount == 0 || commentCount % Constants.PER_PAGE != 0) {
            AzkHelper.showLog("loadMore return");
            mListView.post(new Runnable() {
                @Override
                public void run() {
                    mListView.onRefreshComplete();
                }
            });
        } else {
            // Calls made while a load-more is already running are ignored, so page is not advanced
            // twice.
            if (!isLoadingMore) {
                page = page + 1;
                isLoadingMore = true;
                doTask();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the running list request when the screen goes away.
        BaseAsyncTask.cancelTask(dalrivikTask);
    }
}
