/*
 * Shows the signed-in user's profile header (counts, avatar, unread-message badge) above a paged
 * diary list, with pull-to-refresh and a string-preference cache. onCreate builds the list and
 * header, shows cached data through initData, then starts a delayed refresh. Pull-down, pull-up,
 * certain broadcasts, tab reselection and a resume after userChanged all lead to doTask, which
 * runs httpCallback. That callback sends page and per_page, parses a DiaryRecord, redraws the
 * header in both the list header and the empty view, replaces or appends rows, and caches the raw
 * response. The flags, page and both badges are shared between these paths, and onLoad restores
 * the list's state after each task.
 */
package com.dalrivik.goldcoupon.activities;

import android.content.Intent;
import android.content.IntentFilter;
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
import com.dalrivik.goldcoupon.activities.base.BaseListActivity;
import com.dalrivik.goldcoupon.activities.webview.JifenWebViewActivity;
import com.dalrivik.goldcoupon.adapter.RecordListAdapter;
import com.dalrivik.goldcoupon.config.Api;
import com.dalrivik.goldcoupon.config.Constants;
import com.dalrivik.goldcoupon.http.Http;
import com.dalrivik.goldcoupon.http.Response;
import com.dalrivik.goldcoupon.model.DiaryItem;
import com.dalrivik.goldcoupon.model.DiaryRecord;
import com.dalrivik.goldcoupon.model.UserNew;
import com.dalrivik.goldcoupon.task.DalrivikTask;
import com.dalrivik.goldcoupon.task.BaseAsyncTask;
import com.dalrivik.goldcoupon.utils.AzkHelper;
import com.dalrivik.goldcoupon.utils.UIUtil;
import com.dalrivik.goldcoupon.utils.ViewUtil;
import com.dalrivik.goldcoupon.widget.BadgeView;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class Me extends BaseListActivity {

	private DalrivikTask dalrivikTask;
	private RecordListAdapter meDiaryListAdapter;
	private PullToRefreshListView mListView;
	/**
	 * Set before a task starts and cleared in onLoad. doSuccess uses them to choose between
	 * replacing and appending rows, and the page step-back uses them as well.
	 */
	private boolean isRefreshing, isLoadingMore;
	/**
	 * One-based. doRefresh resets it to 1, loadMore adds 1 before fetching, and a failed or
	 * unreadable load-more page takes 1 off.
	 */
	private int page = 1;
	private View emptyView;

	/**
	 * One badge sits in the list header and one in the empty view. Both are created lazily in
	 * initHeader and always updated together.
	 */
	private BadgeView badge, badgeEmptyView;

	/**
	 * Key of the preference holding the raw JSON of the last successful response. goMessageList
	 * rewrites it with the unread count set to 0.
	 */
	private String prefMeString = "me_cache";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me);

		initListviews();

		// Must follow initListviews, because it fills the adapter and the header added there.
		initData();

		// 自动刷新
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				// 刷新状态
				mListView.setRefreshing(true);
				// 刷新操作
				doRefresh();
			}
		}, Constants.REFRESH_TIME_DELAY);

		// 回到顶部
		UIUtil.backToTopPullToRefreshListView(this, mListView);

        View addFriendsView = findViewById(R.id.add_friends);

        // The view may be absent from the layout, so the listener is set only when it exists.
        if(addFriendsView != null) {
            addFriendsView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AzkHelper.goIntent(getActivity(), FindUser.class);
                }
            });
        }
	}

	/**
	 * Shows cached data before the network answers. doSuccess caches every successful response,
	 * load-more pages included, so after one pull-up the cache holds page 2's rows and header. An
	 * empty cache is skipped, and parse errors are logged.
	 */
	private void initData() {
		String cacheData = AzkHelper.getStringPref(getApplicationContext(),
				prefMeString);
		if (!TextUtils.isEmpty(cacheData)) {
			try {
				DiaryRecord diaryRecord = JSONObject.parseObject(cacheData,
						DiaryRecord.class);
				ArrayList<DiaryItem> dataList = diaryRecord.getDiary();
				UserNew userNew = diaryRecord.getUser();

				initHeader(userNew);

				meDiaryListAdapter.replaceAll(dataList);
			} catch (Exception e) {
				AzkHelper.showErrorLog(e);
			}
		}
	}

	/**
	 * R.id.badge is found through mListView because the header view was added to the list. This
	 * local emptyView is looked up afresh, since the field is nulled once attached.
	 */
	private void initHeader(UserNew user) {
		if (badge == null) {
			AzkHelper.showLog("init badge");
			View badgeTargetView = mListView.findViewById(R.id.badge);
			badge = new BadgeView(this, badgeTargetView);
			ViewUtil.initBadgeView(badge, badgeTargetView, this);
		}

		ViewGroup emptyView = (ViewGroup) findViewById(R.id.empty);

		if (badgeEmptyView == null) {
			AzkHelper.showLog("init badgeEmptyView");
			View badgeTargetView = emptyView.findViewById(R.id.badge);
			badgeEmptyView = new BadgeView(this, badgeTargetView);
			ViewUtil.initBadgeView(badgeEmptyView, badgeTargetView, this);
		}

		// Both copies of the header are filled, so it looks the same whether the list or the empty
		// view is showing.
		initHeader(user, mListView);

		initHeader(user, emptyView);
	}

	/**
	 * Fills one header copy. Appending "" converts counts and a null nickname into text.
	 */
	private void initHeader(UserNew user, ViewGroup parent) {
		TextView wantCountTextView = (TextView) parent
				.findViewById(R.id.want_count);
		wantCountTextView.setText(user.getWantCount() + "");

		TextView followingCountTextView = (TextView) parent
				.findViewById(R.id.following_count);
		followingCountTextView.setText(user.getFollowingCount() + "");

		TextView fansCountTextView = (TextView) parent
				.findViewById(R.id.fans_count);
		fansCountTextView.setText(user.getFollowerCount() + "");

		TextView postCountTextView = (TextView) parent
				.findViewById(R.id.total_count);
		postCountTextView.setText("美食记录(" + user.getFoodStoryCount() + ")");

		ImageView avatarImageView = (ImageView) parent
				.findViewById(R.id.avatar);
		ImageLoader.getInstance().displayImage(user.getAvatarUrl(),
				avatarImageView, AzkApp.avatarOptions);

		TextView nicknameTextView = (TextView) parent
				.findViewById(R.id.nickname);
		nicknameTextView.setText(user.getNickname() + "");

		TextView scheduleTextView = (TextView) parent
				.findViewById(R.id.schedule_count);
		scheduleTextView.setText(user.getTodoCount() + "");

		int unread_message_count = user.getUnreadMessageCount();

		AzkHelper.showLog("unread_message_count: " + unread_message_count);

		// Both badges are set on each call, whichever parent is being filled. The second call
		// therefore repeats the same state.
		if (unread_message_count > 0) {
			AzkHelper.showLog("badge show");
			badge.setText(unread_message_count + "");
			badge.show(true);

			badgeEmptyView.setText(unread_message_count + "");
			badgeEmptyView.show(true);
		} else {
			badge.hide(true);

			badgeEmptyView.hide(true);
		}

		// 积分信息
		TextView pointCountTextView = (TextView) parent
				.findViewById(R.id.point_count);
		// The point count and its action are optional in a layout; a missing one is skipped.
		if (pointCountTextView != null) {
			pointCountTextView.setText(user.getTotalPoint() + "");
		}

		initHeaderAction(R.id.schedule_action, user, parent);
		initHeaderAction(R.id.following_action, user, parent);
		initHeaderAction(R.id.follower_action, user, parent);
		initHeaderAction(R.id.want_action, user, parent);

		// 积分事件
		initHeaderAction(R.id.point_action, user, parent);
	}

	/**
	 * Groups missing from this parent are skipped. Each listener carries the user's id and
	 * nickname.
	 */
	private void initHeaderAction(int resId, UserNew user, ViewGroup parent) {
		ViewGroup group = (ViewGroup) parent.findViewById(resId);

		if (group != null) {
			group.setOnClickListener(actionListenr(user.getId(), user
					.getNickname()));
			group.setClickable(true);
		}
	}

	@Override
	protected void addFilterAction(IntentFilter intentFilter) {
		super.addFilterAction(intentFilter);

		// Each of these three actions triggers manRefresh in broadcastHandler.
		intentFilter.addAction(getString(R.string.action_photo_deleted));
		intentFilter.addAction(getString(R.string.action_upload_success));
		intentFilter.addAction(getString(R.string.action_message));
	}

	@Override
	protected void broadcastHandler(Intent intent) {
		super.broadcastHandler(intent);

		String action = intent.getAction();
		AzkHelper.showLog("Me::action: " + action);

		if (action.equals(getString(R.string.action_photo_deleted)) // 照片删除广播
				|| action.equals(getString(R.string.action_message)) // 消息更新广播
				|| action.equals(getString(R.string.action_upload_success)) // 照片更新广播
		) {
			manRefresh();
		}
	}

	@Override
	protected void notFirstResume() {
		super.notFirstResume();
		if (userChanged) {
			userChanged = false;
			manRefresh();
		}
	}

	@Override
	protected void onRefreshReceiver(String action) {
		super.onRefreshReceiver(action);
		// The first tap on the "me" tab scrolls back to the top. A tap while already at the top
		// refreshes, and none of this happens while a refresh is running.
		if (action.contains(getString(R.string.me))) {
			AzkHelper.showLog("按我的tab刷新");
			if (!isRefreshing && mListView != null) {
				int firstVisiblePosition = mListView.getRefreshableView()
						.getFirstVisiblePosition();
				AzkHelper.showLog("firstVisiblePosition: "
						+ firstVisiblePosition);
				if (firstVisiblePosition == 0) {
					manRefresh();
				} else {
					mListView.getRefreshableView().setSelection(0);
				}

			}
		}
	}

	/**
	 * Limits the list to pull-down while the refresh shows, so the footer cannot start a
	 * load-more. onLoad restores BOTH.
	 */
	private void manRefresh() {
		mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		mListView.setRefreshing();
		doRefresh();
	}

	private void initListviews() {
		mListView = (PullToRefreshListView) findViewById(R.id.list);
		emptyView = findViewById(R.id.empty);

		// 头部
		View headerView = LayoutInflater.from(this).inflate(
				R.layout.record_header_include, null);
		// Added before setAdapter, which ListView needs for header views on older platform
		// versions.
		mListView.getRefreshableView().addHeaderView(headerView);

		ArrayList<DiaryItem> dataList = new ArrayList<DiaryItem>();
		meDiaryListAdapter = new RecordListAdapter(dataList, getActivity());

		mListView.setAdapter(meDiaryListAdapter);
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
	 * list.
	 */
	private void doTask() {
		BaseAsyncTask.cancelTask(dalrivikTask);
		dalrivikTask = new DalrivikTask(getActivity(), httpCallback);

		dalrivikTask.execute("");
	}

	/**
	 * Besides closing the pull and clearing the flags, it restores BOTH after manRefresh narrowed
	 * the mode.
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
	 * Ignored while a refresh runs. Otherwise it starts again at page 1, replacing any running
	 * load-more task.
	 */
	public void doRefresh() {
		if (!isRefreshing) {
			page = 1;
			isRefreshing = true;
			doTask();
		}
	}

	/**
	 * Counts only adapter rows, not the header. If PER_PAGE were 20, 40 rows would fetch page 3,
	 * while 35 rows would stop because the last page was short.
	 */
	public void loadMore() {
		int count = meDiaryListAdapter.getCount();

		// If item count is zero or item count is not divided by pagers,there
		// aren't more items
		if (count == 0 || count % Constants.PER_PAGE != 0) {
			AzkHelper.showLog("loadMore return");
			mListView.post(new Runnable() {
				@Override
				public void run() {
					mListView.onRefreshComplete();
				}
			});
			return;
		}

		if (!isLoadingMore) {
			// page moves forward before the request is built; doFailed and the catch in doSuccess
			// move it back.
			page++;
			isLoadingMore = true;
			doTask();
		}
	}

	private DalrivikTask.AbstractHttpCallback httpCallback = new DalrivikTask.AbstractHttpCallback() {

		@Override
		public Response doHttp(String... params) throws IOException {
			HashMap<String, Object> getHashMap = new HashMap<String, Object>();
			getHashMap.put("page", page);
			getHashMap.put("per_page", Constants.PER_PAGE);
			return Http.get(Api.ME_DIARY_V2).with(getHashMap).go();
		}

		@Override
		public void doSuccess(String returnString) {
			AzkHelper.showLog("diary ret：" + returnString);
			try {
				DiaryRecord diaryRecord = JSONObject.parseObject(returnString,
						DiaryRecord.class);
				ArrayList<DiaryItem> dataList = diaryRecord.getDiary();
				UserNew userNew = diaryRecord.getUser();

				// The header is redrawn from every response, load-more pages included.
				initHeader(userNew);

				int len = dataList.size();

				AzkHelper.showLog("len: " + len + ", page: " + page);

				if (isRefreshing) {
					if (emptyView != null) {
						mListView.setEmptyView(emptyView);
						emptyView = null;
					}
					meDiaryListAdapter.replaceAll(dataList);
					// An empty first page broadcasts action_upload_tips.
					if (len == 0) {
						sendBroadcast(new Intent(
								getString(R.string.action_upload_tips)));
					}
				} else if (isLoadingMore) {
					meDiaryListAdapter.addAll(dataList);
				}

				// 缓存我的信息
				AzkHelper.setStringPref(getApplicationContext(), prefMeString,
						returnString);

			} catch (Exception e) {
				AzkHelper.showErrorLog(e);
				// A load-more page that can't be read is asked for again on the next pull-up.
				if (isLoadingMore && !isRefreshing) {
					page--;
				}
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

	/**
	 * The clicked view's id picks the target screen. Every target gets the user's id and nickname
	 * as extras.
	 */
	private View.OnClickListener actionListenr(final String id,
			final String nickname) {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = null;
				switch (v.getId()) {
				case R.id.point_action:
					intent = new Intent(getActivity(),
							JifenWebViewActivity.class);
					// Only the points action opens a web page and passes its URL and title.
					intent.putExtra("url", Api.BASE_URL + "/userpoints");
					intent.putExtra("title", "积分");
					break;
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
				default:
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

	/**
	 * Logs an analytics event before opening settings.
	 */
	public void goSetting(View v) {
		MobclickAgent.onEvent(getActivity(), "美食记录设置按钮");
		AzkHelper.goIntent(this, Setting.class);
	}

	/**
	 * Hides both badges at once and saves the cache with the unread count set to 0, so initData
	 * does not bring back the old badge. The next refresh replaces it with the server's count.
	 */
	public void goMessageList(View v) {
		if (badge != null) {
			badge.hide();
		}

		if (badgeEmptyView != null) {
			badgeEmptyView.hide();
		}

		String cacheData = AzkHelper.getStringPref(getApplicationContext(),
				prefMeString);
		if (!TextUtils.isEmpty(cacheData)) {
			try {
				DiaryRecord diaryRecord = JSONObject.parseObject(cacheData,
						DiaryRecord.class);
				UserNew userNew = diaryRecord.getUser();

				userNew.setUnreadMessageCount(0);

				AzkHelper.setStringPref(getApplicationContext(), prefMeString,
						JSON.toJSONString(diaryRecord));
			} catch (Exception e) {
				AzkHelper.showErrorLog(e);
			}
		}
		AzkHelper.goIntent(this, MessageList.class);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
