/*
 * Handles an alarm broadcast by logging it and starting PushService, so each alarm hands the push
 * service a new start command with no extras.
 */
package com.dalrivik.goldcoupon.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalrivik.goldcoupon.config.Constants;
import com.dalrivik.goldcoupon.service.PushService;
import com.dalrivik.goldcoupon.utils.AzkHelper;

public class AlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		AzkHelper.showLog(Constants.RECEIVER_TAG, "推送闹钟 onReceive");
		Intent pushserviceIntent = new Intent(context, PushService.class);
		context.startService(pushserviceIntent);
	}
}
