/*
 * Base for ListActivity screens with the same broadcast routing, first-resume split and analytics
 * calls as the fragment base, plus some resources it owns. It holds a progress dialog made through
 * DialogUtils and a list of AsyncTasks that subclasses fill. On destroy it closes the dialog,
 * unregisters the receiver and cancels the tasks. On low memory it empties the image loader's
 * memory cache.
 */
package com.dalrivik.goldcoupon.activities.base;

import android.app.Activity;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.dalrivik.goldcoupon.AzkApp;
import com.dalrivik.goldcoupon.R;
import com.dalrivik.goldcoupon.task.BaseAsyncTask;
import com.dalrivik.goldcoupon.utils.AzkHelper;
import com.dalrivik.goldcoupon.utils.DialogUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class BaseListActivity extends ListActivity {
	private boolean isResumed;
	protected boolean userChanged;
	private BroadcastReceiver receiver;
	/**
	 * Created in onCreate after the receiver, so it is still null while addFilterAction runs;
	 * tasks added here are passed together to BaseAsyncTask.cancelTask in onDestroy.
	 */
	protected ArrayList<AsyncTask<?, ?, ?>> taskList;

	/**
	 * Holds whatever the last initDialog call produced; setDialogMessage and onDestroy act on it.
	 */
	protected Dialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		initReceiver();
		taskList = new ArrayList<AsyncTask<?, ?, ?>>();
	}

	/**
	 * 配合 DialogUtils 直接使用
	 */
	public void initDialog() {
		initDialog("加载中");
	}

	public void initDialog(String msg) {
		progressDialog = DialogUtils.initDialog(this, msg);
	}

	public void setDialogMessage(String msg) {
		// Only a ProgressDialog takes a new message; a null dialog or any other Dialog is left as
		// is.
		if (progressDialog instanceof ProgressDialog) {
			((ProgressDialog) progressDialog).setMessage(msg);
		}
	}

	public AzkApp getApp() {
		return AzkHelper.getApp(this);
	}

	protected void reLogin() {
		userChanged = true;
	}

	private void initReceiver() {
		AzkHelper.showLog("list initReceiver");

		receiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// Subclass handling comes first for every delivered action, ahead of the routing
				// below.
				broadcastHandler(intent);

				String action = intent.getAction();
				AzkHelper.showLog("action: " + action);

				final String refreshAction = getString(R.string.action_refresh);
				final String loginAction = getString(R.string.action_relogin);

				if (action.equals(refreshAction)) {
					String tag = intent.getStringExtra("tag");
					AzkHelper.showLog("刷新: " + tag);
					// Appending an empty string means a missing tag extra reaches
					// onRefreshReceiver as the text "null" rather than null.
					onRefreshReceiver(tag + "");

				} else if (action.equals(loginAction)) {
					AzkHelper.showLog("BaseListActivity::登陆用户发生改变");
					reLogin();

				} else if (action.equals(getString(R.string.action_finish))) {
					String from = intent.getStringExtra("from");
					onFinishReceived(from);
				}

			}
		};

		IntentFilter filter = new IntentFilter();
		filter.addAction(getString(R.string.action_refresh));
		filter.addAction(getString(R.string.action_relogin));
		filter.addAction(getString(R.string.action_finish));

		addFilterAction(filter);

		registerReceiver(receiver, filter);

	}

	/**
	 * 新增BroadcastReceiver中的intentFilter参数
	 * @param intentFilter
	 */
	protected void addFilterAction(IntentFilter intentFilter) {
	}

	/**
	 * 添加广播 Handler之前，先在Activity#broadcastHandler中添加Action，然后在这个方法中添加
	 */
	protected void broadcastHandler(Intent intent) {
	}

	protected void onRefreshReceiver(String tag) {
	}

	protected void onFinishReceived(String from) {
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// isResumed is false only before the first resume, so firstResume fires once per instance.
		if (!isResumed) {
			isResumed = true;
			firstResume();
		} else {
			notFirstResume();
		}
		MobclickAgent.onResume(this);
	}

	protected void firstResume() {
	}

	protected Activity getActivity() {
		return this;
	}

	protected void notFirstResume() {
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	public void goBack(View view) {
		onBackPressed();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		ImageLoader.getInstance().clearMemoryCache();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the dialog, drops the receiver registered in onCreate and passes every tracked
		// task to BaseAsyncTask.cancelTask.
		DialogUtils.closeDialog(progressDialog);
		unregisterReceiver(receiver);
		BaseAsyncTask.cancelTask(taskList);
	}

	@Override
	public void onBackPressed() {
		// When this activity is embedded in another, back goes to the parent activity.
		if (getParent() != null) {
			getParent().onBackPressed();
		} else {
			super.onBackPressed();
		}
	}

}
