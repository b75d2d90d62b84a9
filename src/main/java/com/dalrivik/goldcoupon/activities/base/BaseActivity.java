/*
 * Gives every screen a shared loading dialog, one broadcast receiver for refresh and finish
 * actions, hooks for the first and later resumes, and analytics session calls. onCreate builds the
 * dialog before it registers the receiver. Each incoming intent first reaches broadcastHandler and
 * is then routed to onRefreshReceiver or onFinishReceived by its action. The receiver stays
 * registered from onCreate until onDestroy, which also closes the dialog.
 */
package com.dalrivik.goldcoupon.activities.base;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import com.dalrivik.goldcoupon.R;
import com.dalrivik.goldcoupon.utils.AzkHelper;
import com.dalrivik.goldcoupon.utils.DialogUtils;
import com.umeng.analytics.MobclickAgent;

public class BaseActivity extends Activity {
	/**
	 * False until the first onResume of this instance, so a recreated activity counts its next
	 * resume as the first again.
	 */
	private boolean isResumed;
	private BroadcastReceiver receiver;

	/**
	 * Built in onCreate before any subclass code runs, and closed in onDestroy.
	 */
	protected Dialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 子类直接使用 progressDialog（setDialogMessage 后交给任务），所以这里先建好
		initDialog();
		initReceiver();
	}

	/**
	 * 配合 DialogUtils 直接使用
	 */
	public void initDialog() {
		progressDialog = DialogUtils.initDialog(this, "加载中");
	}

	/**
	 * Only changes the text when the dialog is a ProgressDialog; any other Dialog type is left
	 * unchanged.
	 */
	public void setDialogMessage(String msg) {
		if (progressDialog instanceof ProgressDialog) {
			((ProgressDialog) progressDialog).setMessage(msg);
		}
	}

	public Dialog getDialog() {
		return progressDialog;
	}

	private void initReceiver() {
		AzkHelper.showLog("base initReceiver");

		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Runs for every received intent before the built-in dispatch, including actions
				// that subclasses added through addFilterAction.
				broadcastHandler(intent);

				String action = intent.getAction();
				AzkHelper.showLog("action: " + action);

				// Intents whose action matches neither resource string reach only
				// broadcastHandler.
				if (action.equals(getString(R.string.action_refresh))) {
					String tag = intent.getStringExtra("tag");
					AzkHelper.showLog("BaseActivity::刷新: " + tag);
					// 子类用 contains 比较 tag，null 变成 "null" 以免出错
					onRefreshReceiver(tag + "");

				} else if (action.equals(getString(R.string.action_finish))) {
					String from = intent.getStringExtra("from");
					onFinishReceived(from);
				}
			}
		};

		IntentFilter filter = new IntentFilter();
		filter.addAction(getString(R.string.action_refresh));
		filter.addAction(getString(R.string.action_finish));

		// Called before registerReceiver, so subclasses must add their actions here; this
		// registration never sees actions added later.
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
	protected void onResume() {
		super.onResume();
		// The first resume after onCreate calls firstResume and sets the flag. Every later resume,
		// for example coming back from another screen, calls notFirstResume.
		if (!isResumed) {
			isResumed = true;
			firstResume();
		} else {
			notFirstResume();
		}
		// Paired with MobclickAgent.onPause in onPause so that each visible period is reported.
		MobclickAgent.onResume(this);
	}

	protected void firstResume() {
	}

	protected void notFirstResume() {
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	protected Activity getActivity() {
		return this;
	}

	/**
	 * The (View) parameter lets this be bound directly as a click handler.
	 */
	public void goBack(View view) {
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		// 作为 Tab 内容时交给外层 Activity 处理
		if (getParent() != null) {
			getParent().onBackPressed();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		DialogUtils.closeDialog(progressDialog);
		// Matches the registerReceiver in onCreate, so each instance unregisters exactly the
		// receiver it registered.
		unregisterReceiver(receiver);
	}
}
