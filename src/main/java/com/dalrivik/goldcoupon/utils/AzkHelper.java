/*
 * Gathers app-wide static helpers: logging with an on/off switch and a stopwatch, typed access to
 * the default SharedPreferences, toasts and login prompts, navigation to the main and launch
 * screens, location freshness checks, distance text, hashing, and version comparison. Static state
 * is limited to the logging flag, the stopwatch map and the user-agent string, all shared across
 * the process. Preference writes use commit, so each value is stored before the next helper reads
 * it; for example, getUUID and goMainActivityWithCity depend on that.
 */
package com.dalrivik.goldcoupon.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.baidu.location.BDLocation;
import com.dalrivik.goldcoupon.AzkApp;
import com.dalrivik.goldcoupon.Config;
import com.dalrivik.goldcoupon.LaunchActivity;
import com.dalrivik.goldcoupon.Login;
import com.dalrivik.goldcoupon.MainActivity;
import com.dalrivik.goldcoupon.R;
import com.dalrivik.goldcoupon.model.City;

import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * 公用方法：日志、偏好设置、提示、对话框、页面跳转等
 */
public class AzkHelper {

	private static final String TAG = "goldcoupon";
	//引导页是否已看过
	private static final String PREF_GUIDE_SHOWN = "pref_guide_shown";
	//设备标识
	private static final String PREF_UUID = "pref_uuid";
	//定位结果在这段时间内算新的（毫秒）
	private static final long FRESH_LOCATION_TIME = 5 * 60 * 1000;

	//是否打印日志，closeLog 后关闭（错误日志照常打印）
	private static boolean logging = Config.LOGGING;
	//time/timeEnd 记录的开始时间
	private static HashMap<String, Long> timeMap = new HashMap<String, Long>();

	/**
	 * This stays null until prepareUserAgent has run, so anything building requests must call that
	 * first.
	 */
	public static String sAzkUserAgent;

	// ////////////日志/////////////////////////////
	public static void closeLog() {
		// Nothing here turns logging back on, so after this call debug logs stay off until the
		// process restarts. Error logs are not affected.
		logging = false;
	}

	public static void showLog(String msg) {
		showLog(TAG, msg);
	}

	public static void showLog(String tag, String msg) {
		if (logging) {
			// String.valueOf turns a null message into the text "null" instead of passing null on
			// to Log.
			Log.d(tag, String.valueOf(msg));
		}
	}

	public static void showErrorLog(String msg) {
		showErrorLog(TAG, msg);
	}

	public static void showErrorLog(Throwable e) {
		showErrorLog(TAG, e);
	}

	public static void showErrorLog(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void showErrorLog(String tag, Throwable e) {
		// The full stack trace, including causes, is logged as a single entry.
		Log.e(tag, Log.getStackTraceString(e));
	}

	/**
	 * 开始计时，timeEnd 打印用去的毫秒数
	 */
	public static void time(String label) {
		// Calling this again with the same label restarts that timer, since the map keeps one
		// start time per label.
		timeMap.put(label, System.currentTimeMillis());
	}

	public static void timeEnd(String label) {
		// remove means each time call is reported at most once. A timeEnd with no matching time,
		// or a second timeEnd, logs nothing.
		Long start = timeMap.remove(label);
		if (start != null) {
			showLog(label + ": " + (System.currentTimeMillis() - start) + "ms");
		}
	}

	// ////////////偏好设置/////////////////////////////
	private static SharedPreferences getPrefs(Context context) {
		// All the preference helpers below share this one default file, so keys from different
		// features must not collide.
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * 没有设置时返回空字符串
	 */
	public static String getStringPref(Context context, String key) {
		return getPrefs(context).getString(key, "");
	}

	public static void setStringPref(Context context, String key, String value) {
		// commit blocks until the write is stored, so a value read straight after this call
		// already reflects it.
		getPrefs(context).edit().putString(key, value).commit();
	}

	public static boolean getBooleanPref(Context context, String key) {
		return getBooleanPref(context, key, false);
	}

	public static boolean getBooleanPref(Context context, String key, boolean defValue) {
		return getPrefs(context).getBoolean(key, defValue);
	}

	public static void setBooleanPref(Context context, String key, boolean value) {
		getPrefs(context).edit().putBoolean(key, value).commit();
	}

	public static void setIntPref(Context context, String key, int value) {
		getPrefs(context).edit().putInt(key, value).commit();
	}

	public static void removePref(Context context, String key) {
		getPrefs(context).edit().remove(key).commit();
	}

	/**
	 * 引导页只显示一次
	 */
	public static boolean showGuide(Activity activity) {
		// This returns true until setGuide has stored the flag; removing that key makes the guide
		// show again.
		return !getBooleanPref(activity, PREF_GUIDE_SHOWN, false);
	}

	public static void setGuide(Context context) {
		setBooleanPref(context, PREF_GUIDE_SHOWN, true);
	}

	/**
	 * 第一次取时生成并保存
	 */
	public static UUID getUUID(Context context) {
		String uuid = getStringPref(context, PREF_UUID);
		// An empty string means the ID was never stored, because getStringPref returns "" for a
		// missing key.
		if (TextUtils.isEmpty(uuid)) {
			uuid = UUID.randomUUID().toString();
			setStringPref(context, PREF_UUID, uuid);
		}
		// The ID survives restarts because it is stored, but it is lost when the app data is
		// cleared. A malformed stored value makes fromString throw IllegalArgumentException.
		return UUID.fromString(uuid);
	}

	// ////////////提示/////////////////////////////
	public static void showToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * center 为 true 时在屏幕中间显示
	 */
	public static void showToast(Context context, String text, boolean center) {
		Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
		if (center) {
			toast.setGravity(Gravity.CENTER, 0, 0);
		}
		toast.show();
	}

	/**
	 * 获得积分的提示，word 是说明，amount 是积分数
	 */
	public static void showPointTips(Context context, String amount, String word) {
		// For example, word "Shared" with amount "5" shows "Shared，积分+5" in the centre of the
		// screen.
		showToast(context, word + "，积分+" + amount, true);
	}

	public static void showWantEffect(Context context, boolean want) {
		showToast(context, want ? "已加入想吃" : "已取消想吃");
	}

	public static void showScheduleEffect(Context context, boolean add) {
		showToast(context, add ? "已放入行程" : "已取消行程");
	}

	public static void showAlertOkCancel(Activity activity, String message,
			DialogInterface.OnClickListener okListener,
			DialogInterface.OnClickListener cancelListener) {
		new AlertDialog.Builder(activity).setTitle("提示").setMessage(message)
				.setPositiveButton("确定", okListener)
				.setNegativeButton("取消", cancelListener).show();
	}

	/**
	 * 提示登录，确定后打开登录页。不是 Activity 时直接打开登录页。
	 */
	public static void showLoginDialog(Context context) {
		// The login screen is opened through an implicit intent whose action string comes from
		// resources, not through a class reference.
		showLoginDialog(context, new Intent(context.getString(R.string.action_login)));
	}

	/**
	 * 从首页 tab 进来：登录后回到 MainActivity 并切到 tag 对应的 tab
	 */
	public static void showLoginDialogFromHome(Context context, String tag) {
		Intent dest = new Intent(context, MainActivity.class);
		// CLEAR_TOP with SINGLE_TOP brings back an existing MainActivity without recreating it, so
		// that instance receives the "jump" extra as a new intent.
		dest.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		dest.putExtra("jump", tag);
		Intent loginIntent = new Intent(context.getString(R.string.action_login));
		// The return target travels inside the login intent, under Login.DESTINATION_INTENT, so
		// the login screen can decide where to go afterwards.
		loginIntent.putExtra(Login.DESTINATION_INTENT, dest);
		showLoginDialog(context, loginIntent);
	}

	private static void showLoginDialog(Context context, final Intent loginIntent) {
		if (!(context instanceof Activity)) {
			// A context that is not an Activity cannot start an activity without NEW_TASK, and it
			// cannot host a dialog, so login opens at once with no prompt.
			loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(loginIntent);
			return;
		}
		// tab 里的页面要用 MainActivity 弹对话框
		Activity activity = (Activity) context;
		// The loop climbs to the outermost parent, so an embedded child activity shows the dialog
		// through its top-level host.
		while (activity.getParent() != null) {
			activity = activity.getParent();
		}
		final Activity dialogActivity = activity;
		new AlertDialog.Builder(dialogActivity).setTitle("提示").setMessage("你还没有登录，现在登录吗？")
				.setPositiveButton("登录", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The intent is final because the click listener captures it; it is
						// started only when the user confirms.
						dialogActivity.startActivity(loginIntent);
					}
				}).setNegativeButton("取消", null).show();
	}

	// ////////////输入法/////////////////////////////
	public static void hideImm(EditText editText, Context context) {
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is hidden using the view's window token, so the EditText must be attached
		// to a window for this to take effect.
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}

	public static void showImm(EditText editText, Context context) {
		// showSoftInput only works on a focused view, so focus is requested first.
		editText.requestFocus();
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
	}

	// ////////////页面跳转/////////////////////////////
	public static AzkApp getApp(Context context) {
		// The cast throws ClassCastException if the manifest's application class is not AzkApp.
		return (AzkApp) context.getApplicationContext();
	}

	public static Class<?> getLaunchActivityClass() {
		return LaunchActivity.class;
	}

	public static void goIntent(Activity activity, Class<?> cls) {
		activity.startActivity(new Intent(activity, cls));
	}

	public static void goMainActivity(Activity activity) {
		Intent intent = new Intent(activity, MainActivity.class);
		// CLEAR_TOP finishes every activity above an existing MainActivity, and the current one is
		// finished as well, so Back does not return here.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
		activity.finish();
	}

	/**
	 * 保存选中的城市，关闭选城市的页面，回到首页
	 */
	public static void goMainActivityWithCity(City city, Activity activity) {
		// The city is stored as JSON under a key taken from resources, and commit makes the write
		// complete before the cookie, the broadcast and the navigation that follow.
		setStringPref(activity, activity.getString(R.string.pref_city), JSON.toJSONString(city));
		getApp(activity).setCityCookie(city);
		activity.sendBroadcast(new Intent(activity.getString(R.string.action_finish_switch_city)));
		goMainActivity(activity);
	}

	/**
	 * 从通知等处打开程序
	 */
	public static void launchApp(Context context) {
		Intent intent = new Intent(context, getLaunchActivityClass());
		// The MAIN action with the LAUNCHER category matches a launcher tap, and NEW_TASK is
		// required because the context may not be an Activity.
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static void tel(Activity activity, String number) {
		// ACTION_DIAL only fills in the dialer; the user still has to place the call.
		activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
	}

	// ////////////定位/////////////////////////////
	/**
	 * 只有 SDK 的定位成功码（61 GPS、65 缓存、66 和 68 离线、161 网络）才是定位结果，其余都是定位失败
	 */
	public static boolean isFix(BDLocation location) {
		// Arrays.asList boxes the codes, and contains compares them with the boxed result of
		// getLocType by equals.
		return Arrays.asList(61, 65, 66, 68, 161).contains(location.getLocType());
	}

	/**
	 * time 是定位时记下的 "yyyy-MM-dd HH:mm:ss"，几分钟内的算新的
	 */
	public static boolean isFreshLocation(String time) {
		if (TextUtils.isEmpty(time)) {
			return false;
		}
		try {
			// A new formatter is built on every call because SimpleDateFormat is not thread-safe.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
			Date date = sdf.parse(time);
			long age = System.currentTimeMillis() - date.getTime();
			// A negative age, meaning a time in the future, is rejected. For example, a fix 4
			// minutes old gives 240000 ms, which is within the 300000 ms limit, so the result is
			// true; at 6 minutes the result is false.
			return age >= 0 && age <= FRESH_LOCATION_TIME;
		} catch (ParseException e) {
			showErrorLog(e);
			return false;
		}
	}

	/**
	 * 距离（米）显示为 "350米" 或 "1.2公里"
	 */
	public static String getShowDistance(double meters) {
		if (meters < 1000) {
			// The cast truncates rather than rounds: 999.9 shows as "999米".
			return (int) meters + "米";
		}
		// For example, 1234 shows as "1.2公里", and 1950 rounds to "2.0公里".
		return String.format(Locale.CHINA, "%.1f公里", meters / 1000);
	}

	// ////////////系统/////////////////////////////
	public static String md5(String text) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			// The text is hashed as UTF-8 bytes, so the same text always gives the same digest.
			byte[] bytes = digest.digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : bytes) {
				// Masking with 0xff stops negative bytes from sign-extending, and %02x keeps
				// leading zeros, so the result is always 32 hex characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			showErrorLog(e);
			return "";
		}
	}

	/**
	 * 读 AndroidManifest 里 application 的 meta-data
	 */
	public static String getMetaData(Context context, String key) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle metaData = info.metaData;
			if (metaData != null && metaData.get(key) != null) {
				// String.valueOf turns a numeric meta-data value into its decimal text; when the
				// key is absent the method falls through to return null.
				return String.valueOf(metaData.get(key));
			}
		} catch (PackageManager.NameNotFoundException e) {
			showErrorLog(e);
		}
		return null;
	}

	public static String getApplicationVersionString(Context context) {
		try {
			// The version name can be null if the manifest does not set one.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			showErrorLog(e);
			return "";
		}
	}

	/** 按数字逐段比较版本号（"1.10" 新于 "1.9"），返回值同 compareTo。 */
	public static int compareVersion(String version, String other) {
		// For example, comparing "1.10" with "1.9" gives 10 - 9 = 1, so the first is newer.
		// Comparing "1.2" with "1.2.0" gives 0, because a missing part counts as 0. A null
		// argument throws NullPointerException.
		String[] a = version.split("\\."), b = other.split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			int diff = versionPart(a, i) - versionPart(b, i);
			if (diff != 0) {
				return diff;
			}
		}
		return 0;
	}

	private static int versionPart(String[] parts, int i) {
		// The regex drops everything from the first non-digit onward: "3-beta" becomes 3, and
		// "beta" becomes empty, which counts as 0. A part too long for an int makes parseInt
		// throw.
		String digits = i < parts.length ? parts[i].replaceAll("\\D.*", "") : "";
		return digits.isEmpty() ? 0 : Integer.parseInt(digits);
	}

	public static void prepareUserAgent(Context context) {
		// For example, a resource value "Azk", version 1.2.3 and Android 4.4 give "Azk/1.2.3
		// (Android 4.4)".
		sAzkUserAgent = context.getString(R.string.azk_user_agent) + "/"
				+ getApplicationVersionString(context) + " (Android " + Build.VERSION.RELEASE + ")";
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active, and that case is treated as
		// offline.
		return info != null && info.isConnected();
	}

	/**
	 * "wifi"、"mobile"，没有网络时 "none"
	 */
	public static String getNetworkType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return "none";
		}
		// Any connected type other than Wi-Fi is reported as "mobile".
		return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
	}

	public static boolean isSinaInstalled(Activity activity) {
		try {
			// getPackageInfo throws NameNotFoundException when the package is absent; that
			// exception is the "not installed" signal.
			activity.getPackageManager().getPackageInfo("com.sina.weibo", 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * 程序是否在前台
	 */
	public static boolean isTopRunningApp(String packageName, Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// The process list can be null, and then the app is treated as not in the foreground.
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		if (processes == null) {
			return false;
		}
		for (ActivityManager.RunningAppProcessInfo process : processes) {
			// Only the first process whose name exactly equals the package name is checked; other
			// processes of the same app are ignored.
			if (process.processName.equals(packageName)) {
				return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
			}
		}
		return false;
	}
}
