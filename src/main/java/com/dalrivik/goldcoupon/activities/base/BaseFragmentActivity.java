/*
 * Base for FragmentActivity screens that listens for app broadcasts while the activity lives:
 * onCreate registers one receiver and onDestroy unregisters it. Each received intent goes first to
 * broadcastHandler. After that, the refresh, relogin and finish actions are routed to
 * onRefreshReceiver, reLogin and onFinishReceived. Subclasses widen the filter through
 * addFilterAction and handle their extra actions in broadcastHandler. onResume branches to
 * firstResume or notFirstResume and, like onPause, reports to the Umeng analytics agent.
 */
package com.dalrivik.goldcoupon.activities.base;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.dalrivik.goldcoupon.R;
import com.dalrivik.goldcoupon.utils.AzkHelper;
import com.umeng.analytics.MobclickAgent;

public class BaseFragmentActivity extends FragmentActivity {
	/**
	 * Stays false until the first onResume, so firstResume fires once per instance and every later
	 * resume calls notFirstResume.
	 */
	private boolean isResumed;

	/**
	 * Set by the relogin broadcast and never cleared here; subclasses read and reset it.
	 */
	protected boolean userChanged;
	private BroadcastReceiver receiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initReceiver();
	}

	protected void reLogin() {
		userChanged = true;
	}

	private void initReceiver() {
		AzkHelper.showLog("base initReceiver");

		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Runs for every delivered action before the built-in routing below, so subclasses
				// also see refresh, relogin and finish.
				broadcastHandler(intent);

				String action = intent.getAction();
				AzkHelper.showLog("action: " + action);

				final String refreshAction = getString(R.string.action_refresh);
				final String loginAction = getString(R.string.action_relogin);

				if (action.equals(refreshAction)) {
					String tag = intent.getStringExtra("tag");
					AzkHelper.showLog("BaseActivity::刷新: " + tag);
					onRefreshReceiver(tag);

				} else if (action.equals(loginAction)) {
					AzkHelper.showLog("BaseActivity::登陆用户发生改变");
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

		// This is called from onCreate, so subclass overrides run before any subclass code that
		// follows super.onCreate.
		addFilterAction(filter);

		registerReceiver(receiver, filter);

	}

	/**
	 * 添加广播 Handler之前，先在Activity#broadcastHandler中添加Action，然后在这个方法中添加
	 */
	protected void broadcastHandler(Intent intent) {
	}

	/**
	 * 新增BroadcastReceiver中的intentFilter参数
	 * @param intentFilter
	 */
	protected void addFilterAction(IntentFilter intentFilter) {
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

	protected Activity getActivity() {
		return this;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
	}

	/**
	 * 可 使用onBackPressed替代
	 * @param view
	 */
	public void goBack(View view) {
		onBackPressed();
	}
	
	/**
	 * for all inside activity:
	 */
	@Override
	public void onBackPressed() {
		// When this activity is hosted inside another, the parent handles back instead of this
		// one.
		if (getParent() != null) {
			getParent().onBackPressed();
		} else {
			super.onBackPressed();
		}
	}

	public void goClose(View view) {
		finish();
	}

}
