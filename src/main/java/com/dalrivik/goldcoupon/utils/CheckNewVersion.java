/*
 * Runs an update check as soon as it is constructed. It shows a progress dialog and builds an
 * UpdateInfoParser on a background thread. It then posts to the handler to compare version names
 * and show either an update dialog or an up-to-date dialog.
 */
package com.dalrivik.goldcoupon.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.widget.Toast;

import com.dalrivik.goldcoupon.R;
import com.dalrivik.goldcoupon.config.Api;
import com.dalrivik.goldcoupon.parser.UpdateInfoParser;

public class CheckNewVersion {

	/**
	 * Bound to the constructing thread's looper, so posted work runs there, on the UI thread when
	 * built from an activity.
	 */
	private Handler handler = new Handler();

	private ProgressDialog oDialog;
	private final static String TAG = "update";

	public CheckNewVersion(final Activity context) {

		// Offline, the constructor returns before creating the dialog or the thread.
		if (!AzkHelper.isNetworkAvailable(context.getApplicationContext())) {
			Toast.makeText(context, "您当前网络不可用", Toast.LENGTH_LONG).show();
			return;
		}

		// 打开进度条
		oDialog = new ProgressDialog(context);
		oDialog.setMessage("检查是否有新版本...");
		oDialog.show();

		final Thread updateThread = new Thread() {
			public void run() {
				try {
					final UpdateInfoParser updateInfo = new UpdateInfoParser();
					oDialog.dismiss();
					// No version means nothing to compare; the finally block still dismisses the
					// dialog.
					if (updateInfo.getVersion() == null)
						return;
					if (context.isFinishing())
						return;
					handler.post(new Runnable() {
						@Override
						public void run() {
							String curVersion = AzkHelper.getApplicationVersionString(context.getApplicationContext());
							// Version names compared part by part as numbers: "1.10" is
							// newer than "1.9".
							if (AzkHelper.compareVersion(updateInfo.getVersion(), curVersion) > 0) {
								// 发现最新版本.
								updateTips(context, updateInfo);
							} else
								updateTips(context, curVersion);
						}
					});
				} catch (Exception e) {
					// Failures are only logged; the user sees no dialog.
					AzkHelper.showErrorLog(TAG, "检查更新出错:" + e.getMessage());
				} finally {
					// Covers the early returns and exceptions, so the progress dialog is dismissed
					// on every exit path.
					if (oDialog != null)
						oDialog.dismiss();
				}
			}
		};
		// One below normal priority so the check yields to the UI thread.
		updateThread.setPriority(Thread.NORM_PRIORITY - 1);
		updateThread.start();
	}

	/**
	 * 版本更新提示
	 */
	public void updateTips(final Context context, final UpdateInfoParser updateInfo) {
		new AlertDialog.Builder(context).setTitle(context.getString(R.string.app_name) + "有新版本更新")
				.setMessage("最新版本：" + updateInfo.getVersion() + "\n" + updateInfo.getMessage()).setCancelable(true)
				.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// ACTION_VIEW hands the download URL to whatever app handles it.
						Intent downloadIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(Api.APK_URL));
						context.startActivity(downloadIntent);
					}
				}).setNegativeButton("以后再说", null).show();
	}

	/**
	 * 当前版本已是最新.
	 */
	public void updateTips(final Context context, String version) {
		new AlertDialog.Builder(context).setTitle("提示")
				.setMessage(String.format("你当前版本%s已经是最新版本了", version)).setCancelable(true)
				.setPositiveButton("确定", null).show();
	}

}
