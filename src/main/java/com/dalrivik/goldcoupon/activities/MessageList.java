/*
 * Shows the user's messages in a pull-to-refresh list that loads pages from the messages API and
 * opens a different screen depending on which kind of message is tapped. Pulling down or the
 * delayed start-up refresh calls doRefresh, which resets paging, and pulling up calls loadMore.
 * Both run a single shared DalrivikTask whose callback reads the page counter and the isRefreshing
 * and isLoadingMore flags. The callback then replaces or appends the adapter's data and moves the
 * counter on.
 */
package com.dalrivik.goldcoupon.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import com.dalrivik.goldcoupon.MainActivity;
import com.dalrivik.goldcoupon.R;
import com.dalrivik.goldcoupon.activities.base.BaseListActivity;
import com.dalrivik.goldcoupon.adapter.MessageAdapter;
import com.dalrivik.goldcoupon.config.Api;
import com.dalrivik.goldcoupon.config.Constants;
import com.dalrivik.goldcoupon.http.Http;
import com.dalrivik.goldcoupon.http.Response;
import com.dalrivik.goldcoupon.model.Message;
import com.dalrivik.goldcoupon.parser.MessageParser;
import com.dalrivik.goldcoupon.task.DalrivikTask;
import com.dalrivik.goldcoupon.task.BaseAsyncTask;
import com.dalrivik.goldcoupon.utils.AzkHelper;
import com.dalrivik.goldcoupon.utils.UIUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONObject;

public class MessageList extends BaseListActivity {

	private PullToRefreshListView mListView;
	private View emptyView;

	/**
	 * Next page to request, 1-based; reset to 1 on refresh and advanced only when a response holds
	 * at least one message.
	 */
	private int page = 1;
	/**
	 * Guards against starting a second refresh or load-more while one is running; both are cleared
	 * together in onLoad.
	 */
	private boolean isRefreshing, isLoadingMore;
	private MessageAdapter messageAdapter;
	private DalrivikTask dalrivikTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_list);

		initListviews();
		// Deferred by REFRESH_TIME_DELAY so the list is laid out before the refresh indicator is
		// shown and page 1 is requested.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				mListView.setRefreshing(true);
				doRefresh();
			}
		}, Constants.REFRESH_TIME_DELAY);

		UIUtil.backToTopPullToRefreshListView(this, mListView);
		sendBroadcast(new Intent(getString(R.string.action_message_hide)));
	}

	private void initListviews() {
		mListView = (PullToRefreshListView) findViewById(R.id.list);
		mListView.setMode(PullToRefreshBase.Mode.BOTH);
		emptyView = findViewById(R.id.empty);

		messageAdapter = new MessageAdapter(new ArrayList<Message>(), this);
		mListView.setAdapter(messageAdapter);

		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				doRefresh();
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				loadMore();
			}
		});
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		try {
			// Adapter indexes exclude the list's header rows, so the header count is subtracted
			// from the clicked position.
			int pos = position - l.getHeaderViewsCount();
			Message message = messageAdapter.getItem(pos);
			String type = message.getMessage_type();
			// A null object means the message's target is gone, so only a toast is shown.
			if (message.getObject() == null) {
				AzkHelper.showToast(getActivity(), "此消息内容已被删除");
			} else {
				if (type.equals("follow")) {
					Intent homePageIntent = new Intent(getActivity(),
							HomePage.class);
					homePageIntent.putExtra("id", new JSONObject(message
							.getObject()).getString("id"));
					startActivity(homePageIntent);
				} else if (type.equals("mark_top")) {
					Intent homeIntent = new Intent(getActivity(),
							MainActivity.class);
					homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_SINGLE_TOP);
					homeIntent.putExtra("jump", getString(R.string.home));
					startActivity(homeIntent);
				}

				// This chain is checked separately from the one above, but the type values do not
				// overlap, so at most one screen opens per click.
				if (type.equals("web")) {
					Intent webIntent = new Intent(this,
							ActivityDetailWebView.class);
					webIntent.putExtra("url", message.getObject());
					webIntent.putExtra("title", message.getText());
					startActivity(webIntent);
				} else if (type.equals("want") || type.equals("comment")) {
					// The object holds JSON; a parse error or missing "id" is caught below and
					// only logged.
					String storyId = new JSONObject(message.getObject())
							.getString("id");
					if (!TextUtils.isEmpty(storyId)) {
						Intent intent = new Intent(getActivity(),
								PhotoDetail.class);
						intent.putExtra("story_id", storyId);
						getActivity().startActivity(intent);
					}
				}
			}
		} catch (Exception e) {
			AzkHelper.showErrorLog(e);
		}
	}

	private void doTask() {
		// Any task still running is cancelled first, so only the newest request delivers results;
		// doHttp reads page when the task runs.
		BaseAsyncTask.cancelTask(dalrivikTask);
		dalrivikTask = new DalrivikTask(this, dalrivikCallback);
		dalrivikTask.execute("");
		if (!taskList.contains(dalrivikTask))
			taskList.add(dalrivikTask);
	}

	private DalrivikTask.AbstractHttpCallback dalrivikCallback = new DalrivikTask.AbstractHttpCallback() {

		@Override
		public void doSuccess(String returnString) {
			try {
				ArrayList<Message> dataList = new MessageParser()
						.parse(returnString);
				int len = dataList.size();
				AzkHelper.showLog("len: " + len + ", page: " + page);
				// A refresh replaces all rows, while a load-more appends them.
				if (isRefreshing) {
					messageAdapter.replaceAll(dataList);
					if (emptyView != null) {
						// The empty view is attached only after the first successful refresh, so
						// it does not appear before data arrives, and it is attached only once.
						mListView.setEmptyView(emptyView);
						emptyView = null;
					}
				} else if (isLoadingMore) {
					messageAdapter.addAll(dataList);
				}
				// Example: refresh gets 20 items for page 1, so page becomes 2 and the next
				// pull-up asks for page 2; an empty page leaves page unchanged, so the next
				// pull-up asks again.
				if (len > 0) {
					page++;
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
		public Response doHttp(String... params) throws IOException {
			return Http.get(Api.MESSAGES).with("page", page)
					.with("per_page", Constants.PER_PAGE).go();
		}
	};

	/**
	 * Runs when a request ends, success or not, so the flags reset and the indicator stops even
	 * after a failure.
	 */
	private void onLoad() {
		AzkHelper.showLog("onLoad");
		if (isRefreshing) {
			isRefreshing = false;
		}
		if (isLoadingMore) {
			isLoadingMore = false;
		}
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
			isLoadingMore = true;
			doTask();
		}
	}

	@Override
	public void onBackPressed() {
		// When started with the "notification" extra, Back opens the main activity instead of
		// returning to whatever lay beneath.
		if (getIntent().getBooleanExtra("notification", false)) {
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
