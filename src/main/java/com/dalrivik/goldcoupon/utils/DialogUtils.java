/*
 * Builds a ProgressDialog without showing it and dismisses a dialog safely when it is null;
 * callers own the timing of show and dismiss.
 */
package com.dalrivik.goldcoupon.utils;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;

/**
 * 加载中的对话框，建好后由任务或页面自己 show/hide
 */
public class DialogUtils {

	public static Dialog initDialog(Activity activity) {
		return initDialog(activity, "加载中");
	}

	public static Dialog initDialog(Activity activity, String msg) {
		ProgressDialog progressDialog = new ProgressDialog(activity);
		progressDialog.setMessage(msg);
		return progressDialog;
	}

	public static void closeDialog(Dialog dialog) {
		// A null dialog is ignored, so this can be called before a dialog has been created.
		if (dialog != null) {
			dialog.dismiss();
		}
	}
}
