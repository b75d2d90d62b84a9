/*
 * Holds one DisplayMetrics for the whole process once setMetrics has run with an Activity, and
 * falls back to the system metrics before that. inited lets callers set it only once.
 */
package com.dalrivik.goldcoupon.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * 屏幕尺寸，setMetrics 之后共用
 */
public class ScreenMetrics {

	public static boolean inited = false;
	private static DisplayMetrics metrics;

	public static void setMetrics(Activity activity) {
		metrics = activity.getResources().getDisplayMetrics();
		inited = true;
	}

	/**
	 * 还没 setMetrics 时用系统的（也用于 Activity 还没 attach 的时候）
	 */
	private static DisplayMetrics getMetrics() {
		// The system resources' metrics are used whenever no Activity has called setMetrics.
		return metrics != null ? metrics : Resources.getSystem().getDisplayMetrics();
	}

	public static float getDensity() {
		return getMetrics().density;
	}

	public static int getScreenWidthPX() {
		return getMetrics().widthPixels;
	}

	public static int getScreenHeightPX() {
		return getMetrics().heightPixels;
	}

	/**
	 * dp 转像素，不取整
	 */
	public static float getDipToPx(int dip, Context context) {
		// Goes through DimensionUtils with the context's resources, not the cached metrics.
		return DimensionUtils.getPixels(context.getResources(), dip);
	}

	/**
	 * dp 转像素，四舍五入
	 */
	public static int getDipToPxInt(float dip, Context context) {
		// Uses the cached density and ignores context. For example, 5 dp at density 1.5 gives 7.5
		// + 0.5, which truncates to 8.
		return (int) (dip * getDensity() + 0.5f);
	}
}
