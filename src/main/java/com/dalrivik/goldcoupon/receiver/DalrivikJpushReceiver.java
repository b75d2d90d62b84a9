/*
 * Receives JPush broadcasts and mostly just logs their extras. The one action that opens a screen
 * is a tapped notification. It parses the JSON in the notification's extra field and chooses a
 * screen by its "type". "web" opens the web view with a url and title, "event" opens the main
 * screen, "shop" opens the food detail screen with a shop id, and any other type launches the app.
 * With no type, a logged-in user gets the message list and anyone else gets the app launch. Every
 * screen opened here gets its flags and the "notification" marker from setIntentFlag.
 */
package com.dalrivik.goldcoupon.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.dalrivik.goldcoupon.AzkApp;
import com.dalrivik.goldcoupon.MainActivity;
import com.dalrivik.goldcoupon.activities.ActivityDetailWebView;
import com.dalrivik.goldcoupon.activities.FoodDetailActivity;
import com.dalrivik.goldcoupon.activities.MessageList;
import com.dalrivik.goldcoupon.utils.AzkHelper;

import org.json.JSONObject;

public class DalrivikJpushReceiver extends BroadcastReceiver{
    public static final String TAG = "jpush";
    public static final String FROM = "notification";

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		Log.d(TAG, "onReceive - " + intent.getAction() + ", extras: " + printBundle(bundle));
		// A null bundle is acted on only for a tapped notification. Every other action without
		// extras is dropped, so the later branches never read a null bundle.
		if (null == bundle) {
			if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
				// 有可能点击的是无参数的通知
				AzkHelper.launchApp(context);
			}
        } else if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
            String regId = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
            Log.d(TAG, "接收Registration Id : " + regId);
        } else if(JPushInterface.ACTION_UNREGISTER.equals(intent.getAction())){
        	String regId = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
        	Log.d(TAG, "接收UnRegistration Id : " + regId);
        } else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
            Log.d(TAG, "接收到推送下来的自定义消息: " + bundle.getString(JPushInterface.EXTRA_MESSAGE));
        } else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
        	Log.d(TAG, "接收到推送下来的通知");
            int notifactionId = bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID);
        	Log.d(TAG, "接收到推送下来的通知的ID: " + notifactionId);
        } else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
        	try{
                String extras = bundle.getString(JPushInterface.EXTRA_EXTRA);
                Log.d(TAG, "用户点击打开了通知: " + extras);
                // Missing or empty extras open nothing at all, unlike the other fallbacks, which
                // launch the app.
                if(!TextUtils.isEmpty(extras)){
                	JSONObject msgObject = new JSONObject(extras);
                	if(msgObject.has("type")){
                		String type = msgObject.getString("type");

                		if(type.equals("web")){
                			String url = msgObject.optString("value");
                			// optString gives an empty string for an absent key, so a web message
                			// without a value falls back to launching the app.
                			if(TextUtils.isEmpty(url)){
                				AzkHelper.launchApp(context);
                			} else {
                    			Intent eventIntent = new Intent(context, ActivityDetailWebView.class);
                    			eventIntent.putExtra("url", url);
                    			eventIntent.putExtra("title", msgObject.optString("title"));
                    			setIntentFlag(eventIntent);
                    			context.startActivity(eventIntent);
                			}

                		} else if(type.equals("event")){
                			Intent mainIntent = new Intent(context, MainActivity.class);
                			setIntentFlag(mainIntent);
                			context.startActivity(mainIntent);
                		} else if(type.equals("shop")){
                			String shopId = msgObject.optString("value");
                			if(TextUtils.isEmpty(shopId)){
                				AzkHelper.launchApp(context);
                			} else {
                    			Intent shopIntent = new Intent(context,FoodDetailActivity.class);
                    			shopIntent.putExtra("shop_id", shopId);
                    			setIntentFlag(shopIntent);
                    			context.startActivity(shopIntent);
                			}

                		} else {
                			AzkHelper.launchApp(context);
                		}
                	} else {
                		// The cast expects the application object to be an AzkApp. Any failure
                		// here lands in the catch below, which launches the app.
                		AzkApp azkApp = (AzkApp) context.getApplicationContext();
                		if(azkApp.isLogin()){
	            			AzkHelper.showLog(TAG, "go MessageList Activity");
	            			Intent msgIntent = new Intent(context, MessageList.class);
	            			setIntentFlag(msgIntent);
	            			context.startActivity(msgIntent);
                		} else {
                			AzkHelper.launchApp(context);
                		}
                	}

                }
            } catch (Exception e){
            	// Malformed JSON, or any failure while starting a screen, is logged and the app is
            	// launched instead, so a failed tap still opens the app.
            	AzkHelper.showErrorLog(TAG, e);
            	AzkHelper.launchApp(context);
            }
        } else {
        	Log.d(TAG, "Unhandled intent - " + intent.getAction());
        }
	}

	/**
	 * setFlags replaces any earlier flags, so the target reuses an existing instance on top of the
	 * task and clears the activities above it. NEW_TASK is added afterwards because the context
	 * passed to a receiver is not an activity.
	 */
	private static void setIntentFlag(Intent intent){
		intent.putExtra(FROM, true);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	}

	// 打印所有的 intent extra 数据
	private static String printBundle(Bundle bundle) {
		// A missing bundle yields null, which the log line prints as the text null.
		if(bundle == null){
			return null;
		}
		StringBuilder sb = new StringBuilder();
		// The notification id is read with getInt and every other key with getString. For example,
		// a non-string value under another key comes back as null and is logged as the text null.
		for (String key : bundle.keySet()) {
			if (key.equals(JPushInterface.EXTRA_NOTIFICATION_ID)) {
				sb.append("\nkey:" + key + ", value:" + bundle.getInt(key));
			} else {
				sb.append("\nkey:" + key + ", value:" + bundle.getString(key));
			}
		}
		return sb.toString();
	}

}
