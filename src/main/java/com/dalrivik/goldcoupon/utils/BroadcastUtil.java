/*
 * Registers a receiver that runs the caller's callback on each broadcast of the share-success
 * action, which is named by a string resource.
 */
package com.dalrivik.goldcoupon.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.dalrivik.goldcoupon.R;

public class BroadcastUtil {
    public static BroadcastReceiver initWeixinUploadedReceiver(final Context context, final Runnable callback) {
        BroadcastReceiver shareReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                callback.run();
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(context.getString(R.string.action_share_success));
        // Returned so the caller can unregister it from the same context; until then the callback
        // fires on every matching broadcast.
        context.registerReceiver(shareReceiver, intentFilter);
        return shareReceiver;
    }
}
