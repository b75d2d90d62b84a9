/*
 * Closes the activity when the switch-city finish broadcast arrives: it adds that action to the
 * filter passed to the base class's addFilterAction hook, and after the inherited handling its
 * broadcastHandler calls finish().
 */
package com.dalrivik.goldcoupon.activities.base;

import android.content.Intent;
import android.content.IntentFilter;

import com.dalrivik.goldcoupon.R;
import com.dalrivik.goldcoupon.utils.AzkHelper;

public class BaseCityActivity extends BaseActivity {

	@Override
	protected void addFilterAction(IntentFilter mIntentFilter) {
		super.addFilterAction(mIntentFilter);
		mIntentFilter.addAction(getString(R.string.action_finish_switch_city));
	}

	@Override
	protected void broadcastHandler(Intent intent) {
		super.broadcastHandler(intent);
		String action = intent.getAction();
		AzkHelper.showLog("broadcastHandler: " + action);
		if (action.equals(getString(R.string.action_finish_switch_city))) {
			finish();
		}
	}
}
