/*
 * Polls a server for a push message on a repeating alarm and, when the app is not in front and the
 * device is on Wi‑Fi, checks for a newer app version. Each handled intent runs onHandleIntent on
 * the IntentService worker thread. There, readMessage fetches the message and skips it if already
 * shown, then always calls checkNewVersion. After that, scheduleNextUpdate arms a one-shot alarm,
 * so every run schedules the next one. The message notification opens the launcher activity. The
 * version notification starts UpdateService, and its static isRunning flag suppresses that
 * notification while a download is in progress.
 */
package com.dalrivik.goldcoupon.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.dalrivik.goldcoupon.R;
import com.dalrivik.goldcoupon.config.Api;
import com.dalrivik.goldcoupon.http.Http;
import com.dalrivik.goldcoupon.http.Response;
import com.dalrivik.goldcoupon.model.PushMessage;
import com.dalrivik.goldcoupon.parser.PushMessageParser;
import com.dalrivik.goldcoupon.parser.UpdateInfoParser;
import com.dalrivik.goldcoupon.receiver.AlarmReceiver;
import com.dalrivik.goldcoupon.utils.AzkHelper;

import java.util.Date;

import org.json.JSONException;

/**
 * 推送服务，定时检查消息与版本更新
 */
public class PushService extends IntentService {
	final public static String TAG = "push";
	String uuid;
	private long intervalTest = 6000;
	/**
	 * 30 * 60 * 1000 = 1,800,000 ms, a 30-minute gap between runs; intervalTest (6000 ms) is used
	 * instead only when isTest is true.
	 */
	private long intervalReal = 30 * 60 * 1000;
	private boolean isTest = false;
	/**
	 * Static, so one manager is shared across service instances; it is filled in onHandleIntent,
	 * which must run before either displayNotification overload dereferences it.
	 */
	private static NotificationManager notificationManager;
	/**
	 * Built once per instance and reused; FLAG_UPDATE_CURRENT with request code 0 means repeated
	 * scheduling targets the same broadcast rather than piling up distinct ones.
	 */
	private PendingIntent alarmPendingIntent;
	/**
	 * Preference key under which the id of the last shown push message is stored, used to avoid
	 * showing the same message twice.
	 */
	private String pref_message_id = "update_event_id";

	private long getIntervalTime() {
		if (isTest)
			return intervalTest;
		else
			return intervalReal;
	}

	public PushService() {
		super("pushservice");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			if (notificationManager == null) {
				notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			}
			AzkHelper.showLog(TAG, "PushService onHandleIntent");
			// 记录开始时间
			Date date = new Date(System.currentTimeMillis());
			CharSequence timeStr = DateFormat.getTimeFormat(this).format(date);
			AzkHelper.showLog(TAG, "开始读取消息：" + timeStr);

			// 读取消息
			readMessage();
		} catch (Exception e) {
			AzkHelper.showErrorLog(TAG, "onHandleIntent Exception:" + e.toString());
		}
		// Outside the try so the next alarm is armed even when reading messages throws; without it
		// the polling chain would stop after one failure.
		scheduleNextUpdate();
	}

	//set the wake up time
	private void scheduleNextUpdate() {
		try {
			AzkHelper.showErrorLog(TAG, "PushService scheduleNextUpdate");
			AlarmManager alarmManager = (AlarmManager) getApplicationContext()
					.getSystemService(ALARM_SERVICE);
			if (alarmPendingIntent == null) {
				Intent alarmIntent = new Intent(this, AlarmReceiver.class);
				alarmPendingIntent = PendingIntent.getBroadcast(this, 0,
						alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			}
			// set() is one-shot on elapsed time since boot and wakes the device, so it keeps
			// counting through sleep; e.g. with the real interval the alarm fires 1,800,000 ms
			// after this call.
			alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
					SystemClock.elapsedRealtime() + getIntervalTime(),
					alarmPendingIntent);
		} catch (Exception e) {
			AzkHelper.showErrorLog(TAG, "AzkApp AlarmManager:"
					+ e.toString());
		}
	}

	private void readMessage() {
		// When push is disabled only the message fetch is skipped; the version check at the end of
		// this method still runs.
		boolean push_enabled = AzkHelper.getBooleanPref(this,
				getString(R.string.pref_push_enabled));
		if (!push_enabled) {
			AzkHelper.showLog(TAG, "用户已选择关闭推送");
		} else {
			AzkHelper.showLog(TAG, "开始读取");
			try {
				// The device UUID is computed lazily and cached in the instance field for later
				// runs in the same instance.
				if (uuid == null) {
					uuid = AzkHelper.getUUID(this).toString();
				}

				Response response = Http
						.get(Api.MESSAGES_PULL).with("udid", uuid)
						.with("os", "Android").go();
				int statusCode = response.getStatusCode();
				AzkHelper.showLog(TAG, "statusCode: " + statusCode);
				// Only a 200 body is parsed; any other status just releases the response and no
				// notification is shown.
				if (statusCode == 200) {
					String ret = response.stringBody();
					AzkHelper.showLog(TAG, "message: " + ret);
					if (TextUtils.isEmpty(ret))
						return;
					try {
						PushMessageParser messageParser = new PushMessageParser();
						PushMessage message = messageParser
								.parseObject(ret);

						// The stored id is compared with the new message's id; only a different id
						// is saved and notified, so re-polling an unchanged message is silent.
						String id = AzkHelper.getStringPref(
								getApplicationContext(), pref_message_id);
						String messageId = message.getId();
						if (!id.equals(messageId)) {
							AzkHelper.setStringPref(getApplicationContext(),
									pref_message_id, messageId);
							String contentText = message.getContent();
							// Uses the R.id.notify_id slot, separate from the 777 slot used for
							// the version notice, so both can be visible at once.
							displayNotification(R.id.notify_id, contentText);
						} else {
							AzkHelper.showLog(TAG,
									"【此条消息已经存在】");
						}
					} catch (JSONException e) {
						AzkHelper.showErrorLog(TAG, "readMessage 出错:" + e.getMessage());
					}
				} else {
					response.release();
				}
			} catch (Exception e) {
				AzkHelper.showErrorLog(TAG, "未读取到消息:"+e.getMessage());
			}
			AzkHelper.showLog(TAG, "读取结束");

		}
		// Runs on every poll regardless of the push preference or of whether the fetch succeeded.
		checkNewVersion();
	}

	private void displayNotification(int resourceId, String message) {
		// 如果程序在运行，不显示推送消息
		try {
			// A failure in the foreground check is logged and treated as "not in front", so the
			// notification is still shown.
			if (AzkHelper.isTopRunningApp(this.getPackageName(),
					getApplicationContext())) {
				AzkHelper.showLog(TAG, "程序正在运行，不显示推送消息");
				return;
			}
		} catch (Exception e) {
			AzkHelper.showErrorLog(e);
		}
		// ACTION_MAIN plus CATEGORY_LAUNCHER with NEW_TASK brings the app up as the launcher
		// would; NEW_TASK is needed because a service, not an activity, starts it.
		Intent jumpIntent = new Intent(this, AzkHelper.getLaunchActivityClass());
		jumpIntent.setAction(Intent.ACTION_MAIN);
		jumpIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		jumpIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		int icon = R.drawable.ic_launcher;
		CharSequence tickerText = message;

		CharSequence contentTitle = getString(R.string.app_name);
		CharSequence contentText = message;
		long when = System.currentTimeMillis();

		Notification notification = new Notification(icon, tickerText, when);
		// Auto-cancel removes the notification once the user taps it.
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		PendingIntent contentIntent = PendingIntent.getActivity(
				getApplicationContext(), 0, jumpIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(this, contentTitle, contentText,
				contentIntent);

		notificationManager.notify(resourceId, notification);
	}

	private void displayNotification(String message) {
		String title = getString(R.string.app_name);
		// Fixed notification id, so each new version notice replaces the previous one instead of
		// stacking.
		int resourceId = 777;
		Notification notification = new Notification(R.drawable.ic_launcher,message, System.currentTimeMillis());
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		Intent intent = new Intent(this, UpdateService.class);
		
		// Tapping the notice starts UpdateService directly, which begins the APK download.
		PendingIntent contentIntent = PendingIntent.getService(getApplicationContext(), 0, intent, 0);
		notification.setLatestEventInfo(this, title, message,contentIntent);
		notificationManager.notify(resourceId, notification);
	}

	// ////////////检测新版本/////////////////////////////
	private void checkNewVersion() {
		AzkHelper.showLog(TAG, "开始检测是否有新版本");
		final String appName = getString(R.string.app_name);
		// 如果程序在运行，不检测新版本
		try {
			// Like the message path, the check is skipped while the app is on top, and an error in
			// that check lets it continue.
			if (AzkHelper.isTopRunningApp(this.getPackageName(),
					getApplicationContext())) {
				AzkHelper.showLog(TAG, appName + "正在运行，推送服务不检测新版本");
				return;
			}
		} catch (Exception e) {
			AzkHelper.showErrorLog(e);
		}
		// 检测网络环境
		try {
			String networkType = AzkHelper.getNetworkType(this);
			// Version checking happens only on a network whose type name contains "wifi"
			// (case-insensitive); on other networks or a null type nothing is compared or shown.
			if  ( networkType!=null && networkType.toLowerCase().contains("wifi")) {
				AzkHelper.showLog(TAG, "networkType: " + networkType);
				// 获得版本信息
				UpdateInfoParser updateInfo = new UpdateInfoParser();

				// 获取当前版本号
				String curVersion = AzkHelper
						.getApplicationVersionString(getApplicationContext());

				// 获取服务器的版本号
				String version = updateInfo.getVersion();

				// 对比是不是最新版本
				if (AzkHelper.compareVersion(version, curVersion) > 0) {
					String message = appName + "发布新版本" + version + "了，点击下载更新";
					AzkHelper.showLog(TAG, message);
					// Suppresses the notice while UpdateService is between onStartCommand and
					// onDestroy, so the user is not offered a download that is already running.
					if (!UpdateService.isRunning) {
						displayNotification(message);
					}
				} else {
					AzkHelper.showLog(TAG, "没有发现新版本");
				}
			} 
		} catch (Exception e) {
			AzkHelper.showLog(TAG, "checkNewVersion");
		}

		AzkHelper.showLog(TAG, "新版本检测结束");
	}

	@Override
	public void onCreate() {
		// Intent redelivery is enabled below: if the process dies before onHandleIntent returns,
		// the system restarts the service and delivers the same intent again.
		super.onCreate();
		// set intent redelivery to be true
		setIntentRedelivery(true);
	}

}
