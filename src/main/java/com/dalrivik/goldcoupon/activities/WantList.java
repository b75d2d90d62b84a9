/*
 * Shows a user's want list from the server in a pull-to-refresh list with paging. Pull-down and
 * pull-up both go through doTask, which cancels the previous DalrivikTask and sends a GET to
 * Api.WANT_LIST with the user id, page number and page size. The isRefreshing and isLoadingMore
 * flags decide whether the parsed StreamNew list replaces or extends the adapter, and end clears
 * both flags through onLoad. onCreate starts a first refresh after Constants.REFRESH_TIME_DELAY,
 * and tapping a row opens that food's detail screen.
 */
package com.dalrivik.goldcoupon.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dalrivik.goldcoupon.R;
import com.dalrivik.goldcoupon.activities.base.BaseListActivity;
import com.dalrivik.goldcoupon.adapter.FollowingOnlyAdapter;
import com.dalrivik.goldcoupon.config.Api;
import com.dalrivik.goldcoupon.config.Constants;
import com.dalrivik.goldcoupon.http.Http;
import com.dalrivik.goldcoupon.http.Response;
import com.dalrivik.goldcoupon.model.StreamNew;
import com.dalrivik.goldcoupon.task.DalrivikTask;
import com.dalrivik.goldcoupon.task.BaseAsyncTask;
import com.dalrivik.goldcoupon.utils.AzkHelper;
import com.dalrivik.goldcoupon.utils.UIUtil;
import com.dalrivik.goldcoupon.widget.PullRefreshToast;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.IOException;
import java.util.ArrayList;

public class WantList extends BaseListActivity {

  /**
   * Read from the id extra. It is sent as user_id and also passed to changeTitle.
   */
  private String userId;
  /**
   * Page number sent with each request, counted from 1. doRefresh resets it to 1 and loadMore
   * advances it.
   */
  private int page = 1;
  private DalrivikTask dalrivikTask;
  private PullRefreshToast pullRefreshToast;

  private PullToRefreshListView mListView;
  private FollowingOnlyAdapter followingAdapter;
  private View emptyView;

  /**
   * Each flag blocks a second request of its own kind until onLoad clears it when the task ends.
   */
  private boolean isRefreshing;
  private boolean isLoadingMore;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.setContentView(R.layout.want_list);
    userId = getIntent().getStringExtra("id");

    initListviews();

    pullRefreshToast = (PullRefreshToast) findViewById(R.id.pull_refresh_toast);

    // Shows the refresh header and starts the first load after Constants.REFRESH_TIME_DELAY
    // milliseconds.
    new Handler().postDelayed(new Runnable() {

      @Override
      public void run() {

        mListView.setRefreshing(true);
        doRefresh();
      }
    }, Constants.REFRESH_TIME_DELAY);

    UIUtil.backToTopPullToRefreshListView(this, mListView);
    UIUtil.changeTitle(this, userId);
    mListView.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        AzkHelper.showLog("onItemClick: " + position);
        try {

          // Reads from the list view's own adapter, which counts header rows, so the position is
          // used without a shift. Any missing link on the way to the food id is caught and only
          // logged.
          StreamNew streamNew =
              (StreamNew) mListView.getRefreshableView().getAdapter().getItem(
                  position);

          String foodId = streamNew.getObject().getFood().getId();

          AzkHelper.showLog("foodId: " + foodId);

          Intent intent = new Intent(WantList.this.getActivity(), FoodDetailActivity.class);
          intent.putExtra("food_id", foodId);
          WantList.this.startActivity(intent);
        } catch (Exception e) {

          AzkHelper.showErrorLog(e);
        }
      }
    });
  }

  private void doTask() {

    BaseAsyncTask.cancelTask(dalrivikTask);
    dalrivikTask = new DalrivikTask(this, new DalrivikTask.AbstractHttpCallback() {

      @Override
      public Response doHttp(String... params) throws IOException {
        return Http.get(Api.WANT_LIST)
            .with("user_id", userId)
            .with("page", page)
            .with("per_page", Constants.PER_PAGE)
            .go();
      }

      @Override
      public void doSuccess(String returnString) {
        try {
          ArrayList<StreamNew> dataStreams =
              JSONObject.parseObject(returnString, new TypeReference<ArrayList<StreamNew>>() {
              });
          final int len = dataStreams.size();
          AzkHelper.showLog("len: " + len);

          AzkHelper.showLog("len: " + len + ", page: " + page);

          // A refresh replaces the rows and attaches the empty view on its first result. A
          // load-more appends instead. If both flags are set, the refresh branch wins.
          if (isRefreshing) {
            followingAdapter.replaceAll(dataStreams);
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

        // Status 500 and above shows a server-error text with the code. Other codes show the
        // message field of the JSON body, and a body without one shows nothing.
        if (statusCode >= 500) {

          toast = "服务器出错：" + statusCode;
        } else {

          try {

            toast = (new org.json.JSONObject(returnString)).getString("message");
          } catch (Exception e) {
            AzkHelper.showErrorLog(e);
          }
        }

        if (!TextUtils.isEmpty(toast)) {

          pullRefreshToast.show(toast, toastAnimationListener);
        }
      }
    });
    dalrivikTask.setErrorHandler(true);
    dalrivikTask.execute("");

    // Each new task is recorded in the base activity's taskList unless it is already there.
    if (!taskList.contains(dalrivikTask)) {
      taskList.add(dalrivikTask);
    }
  }

  private void initListviews() {
    mListView = (PullToRefreshListView) findViewById(R.id.list);
    // BOTH enables pull-down refresh and pull-up paging.
    mListView.setMode(PullToRefreshBase.Mode.BOTH);
    emptyView = findViewById(R.id.empty);
    followingAdapter =
        new FollowingOnlyAdapter(new ArrayList<StreamNew>(), this);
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
   * Clears whichever request flag is set and stops the pull animation, so the next pull of either
   * kind can start.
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
    // Ignored while a refresh is running. Otherwise paging restarts from page 1.
    if (!isRefreshing) {
      page = 1;
      isRefreshing = true;
      doTask();
    }
  }

  public void loadMore() {
    if (!isLoadingMore) {
      // The page advances before the request. After page 1, for example, a pull-up asks for page
      // 2, and doFailed rolls it back when that request fails.
      page++;
      isLoadingMore = true;
      doTask();
    }
  }

  /**
   * Hides the error toast once its animation ends.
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

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }
}
