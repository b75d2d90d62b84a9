/*
 * Shows a toast that the Weixin app is missing, then opens its app-market page. A context that is
 * not an Activity needs FLAG_ACTIVITY_NEW_TASK to start an activity. When nothing handles the
 * market: uri, a second toast replaces the navigation.
 */
package com.dalrivik.goldcoupon.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class InstallUtil {

	/**
	 * 没有安装微信时打开市场里微信的页面
	 */
	public static void installWeixin(Context context) {
		AzkHelper.showToast(context, "您还没有安装微信");
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.tencent.mm"));
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			AzkHelper.showToast(context, "没有安装谷歌市场");
		}
	}
}
