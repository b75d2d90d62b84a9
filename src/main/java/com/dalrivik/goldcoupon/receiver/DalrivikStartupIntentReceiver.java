/*
 * Logs a startup event and starts PushService with a plain intent carrying no extras.
 */
package com.dalrivik.goldcoupon.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalrivik.goldcoupon.config.Constants;
import com.dalrivik.goldcoupon.service.PushService;
import com.dalrivik.goldcoupon.utils.AzkHelper;

public class DalrivikStartupIntentReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		AzkHelper.showLog(Constants.RECEIVER_TAG, "开机 onReceive");
		context.startService(new Intent(context, PushService.class));
	}
}
