/*
 * Downloads the APK at Api.APK_URL and saves it to a Download folder on external storage, or else
 * to a private apk directory. When the download finishes it opens the package installer.
 * onStartCommand raises the static isRunning flag before the intent is queued and onDestroy lowers
 * it; PushService reads this flag to avoid offering an update mid-download. startNotification
 * creates one ongoing notification with a custom progress layout, and progressNotification then
 * changes it in place. The fields notification, notificationManager and FILE are shared between
 * these steps, so startNotification must run first. onDestroy treats a notification whose flags
 * are still exactly FLAG_ONGOING_EVENT as a failed download.
 */
package com.dalrivik.goldcoupon.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.RemoteViews;

import com.dalrivik.goldcoupon.R;
import com.dalrivik.goldcoupon.config.Api;
import com.dalrivik.goldcoupon.utils.AzkHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class UpdateService extends IntentService {

	private final String UPDATE_URL = Api.APK_URL;
	private final String TAG = "amw-update";
	/**
	 * Connection and read timeouts in milliseconds; the read timeout of 1,800,000 ms lets a slow
	 * download stall for up to 30 minutes between packets.
	 */
	private final int TIMEOUTCONNECTION = 30000; // 30s
	private final int TIMEOUTSOCKET = 1800000; // 30 mins
	private final String FOLDER = "Download";
	private final String FILENAME = "aimeiwei.apk";
	/**
	 * Single notification id shared by the progress, completion and retry notifications, so each
	 * replaces the previous one in place.
	 */
	private final int resourceId = 314159;
	/**
	 * Set by saveToSDCard to the target file and read later by progressNotification (install
	 * intent) and onDestroy (deletion on failure).
	 */
	private File FILE;
	private Notification notification = null;
	private NotificationManager notificationManager = null;
	public static boolean isRunning = false;

	public UpdateService() {
		super("AZK_UPDATE");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AzkHelper.showLog(TAG, "onHandleIntent");
		try {
			// send the start notification
			startNotification();

			// Create a new HttpClient
			HttpParams httpParameters = new BasicHttpParams();
			// Set the timeout in milliseconds until a connection is established.
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					TIMEOUTCONNECTION);
			// Set the default socket timeout (SO_TIMEOUT)
			// in milliseconds which is the timeout for waiting for data.
			HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUTSOCKET);

			DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);

			HttpGet httpRequest = new HttpGet(UPDATE_URL);
			// Blocks on the worker thread; any network error is caught below and only logged,
			// which leaves the ongoing notification in place for onDestroy to report as a failure.
			HttpResponse response = httpclient.execute(httpRequest);
			final StatusLine statusLine = response.getStatusLine();
			final HttpEntity entity = response.getEntity();

			// For 3xx and above the body is drained before throwing so the connection is released;
			// the exception ends up in the catch below.
			if (statusLine.getStatusCode() >= 300) {
				if (entity != null) {
					entity.consumeContent();
				}
				throw new HttpResponseException(statusLine.getStatusCode(),
						statusLine.getReasonPhrase());
			} else {
				// getContentLength returns a negative value when the server sends no length, which
				// copyStream treats as unknown total size.
				saveToSDCard(entity.getContent(), response.getEntity()
						.getContentLength());
			}
		} catch (Exception e) {
			AzkHelper.showErrorLog(TAG, "UpdateService Exception:"
					+ e.getMessage());

		}
	}

	private void saveToSDCard(InputStream is, long updateTotalSize)
			throws IOException {
		String state = Environment.getExternalStorageState();

		// getDir returns the app-private "apk" directory, used only when external storage is not
		// mounted.
		File cacheFolder = this.getDir("apk", MODE_PRIVATE);

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			AzkHelper.showLog(TAG, "安装文件保存至ExternalStorage");
			File folder = new File(Environment.getExternalStorageDirectory(),
					FOLDER);
			if (!folder.exists())
				folder.mkdirs();

			// Any existing file of the same name is deleted first, so the download always starts
			// from an empty file.
			FILE = new File(folder, FILENAME);
			if (FILE.exists()) {
				FILE.delete();
			}

			OutputStream os = new FileOutputStream(FILE);
			copyStream(is, os, updateTotalSize);
		} else if (cacheFolder != null && cacheFolder.exists()) {
			// 将安装文件保存至应用的apk目录
			AzkHelper.showLog(TAG, "安装文件保存至CacheDir");
			try {
				FILE = new File(cacheFolder, FILENAME);
				if (FILE.exists()) {
					FILE.delete();
				}

				OutputStream os = new FileOutputStream(FILE);
				copyStream(is, os, updateTotalSize);

				// The private directory is not readable by other apps, so the file is made mode
				// 644 (owner read/write, everyone read) so the package installer can open it; a
				// failure to run chmod is ignored.
				String[] chmodCommand = { "chmod", "644", FILE.getPath() };
				ProcessBuilder builder = new ProcessBuilder(chmodCommand);
				try {
					builder.start();
				} catch (IOException e) {
				}
			} catch (Exception e) {
				AzkHelper.showErrorLog(TAG, "保存至getCacheDir出错： "
						+ e.toString());
			}
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// In the read-only and no-card branches nothing is written and the stream is left
			// unread, so the notification stays ongoing and onDestroy shows the retry notice.
			AzkHelper.showErrorLog(TAG, "SD卡只读");
		} else {
			AzkHelper.showErrorLog(TAG, "手机没有SD卡");
		}
	}

	private void copyStream(InputStream is, OutputStream os,
			long updateTotalSize) throws IOException {
		byte[] bytes = new byte[4096];
		int count = 0;
		int totalSize = 0;
		int downloadCount = 0;
		int progress = 0;
		// Reads up to 4096 bytes per pass until end of stream, writing exactly the count read,
		// since a read can return fewer bytes than the buffer holds.
		while ((count = is.read(bytes, 0, 4096)) != -1) {
			os.write(bytes, 0, count);
			totalSize += count;
			// Percent of a known length; the long multiplication avoids int overflow, e.g. 204,800
			// of 409,600 bytes gives 20,480,000 / 409,600 = 50. Unknown length always yields 0.
			progress = updateTotalSize > 0 ? (int) (totalSize * 100L / updateTotalSize) : 0;
			// downloadCount is the next percent that triggers an update and rises by 2 per update.
			// With 1% per chunk, progress 1 and 2 update but 3 does not. With an unknown length
			// only the first chunk updates, since 0 then stays below the threshold.
			if (progress >= downloadCount) {
				downloadCount += 2;
				progressNotification(progress);
				AzkHelper.showLog(TAG, "下载进度:" + progress);
			}
		}
		is.close();
		os.close();
		// With no known length, 100% is reported only after the whole stream has been copied and
		// at least one byte arrived; that is what triggers the install step.
		if (updateTotalSize <= 0 && totalSize > 0) {// 没有长度时下载完才算100%
			progressNotification(100);
		}
	}

	private void startNotification() {
		// set the notification manager
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		final String appName = getString(R.string.app_name);
		notification = new Notification(
				android.R.drawable.stat_sys_download, "开始下载" + appName,
				System.currentTimeMillis());
		RemoteViews contentView = new RemoteViews(getPackageName(),
				R.layout.download_notification);

		contentView.setProgressBar(R.id.progress_bar, 100, 0, false);
		contentView.setTextViewText(R.id.progress_text, "0%");
		contentView.setTextViewText(R.id.title, "开始下载应用程序");
		contentView.setTextViewText(R.id.description, appName + "更新");
		contentView.setImageViewResource(R.id.appIcon,
				android.R.drawable.stat_sys_download);
		// A new Notification starts with flags 0, so after this the flags equal FLAG_ONGOING_EVENT
		// alone, which is the exact value onDestroy checks.
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		Intent intent = new Intent(this, AzkHelper.getLaunchActivityClass());
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);

		notification.contentView = contentView;
		notification.contentIntent = contentIntent;
		notificationManager.notify(resourceId, notification);
	}

	private void progressNotification(int progress) {
		final String appName = getString(R.string.app_name);
		String progressText = String.valueOf(progress) + "%";
		// Changes the shared RemoteViews in place and re-posts under the same id, so the one
		// progress notification updates rather than new ones appearing.
		notification.contentView.setProgressBar(R.id.progress_bar, 100,
				progress, false);
		notification.contentView.setTextViewText(R.id.progress_text,
				progressText);
		if (progress == 0) {
			notification.contentView.setTextViewText(R.id.title, "正在下载应用程序");
		}
		if (progress == 100) {
			notification.contentView.setTextViewText(R.id.title, "下载完成,点击安装");
			notification.contentView.setImageViewResource(R.id.appIcon,
					android.R.drawable.stat_sys_download_done);
			notification.icon = android.R.drawable.stat_sys_download_done;
			notification.tickerText = appName + "下载完成,请安装";
			Uri uri = Uri.fromFile(FILE);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setDataAndType(uri, "application/vnd.android.package-archive");
			PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);
			// Replaces FLAG_ONGOING_EVENT outright; this flag change is what stops onDestroy from
			// treating a finished download as a failure.
			notification.flags = Notification.FLAG_AUTO_CANCEL;
			notification.contentIntent = contentIntent;
			notificationManager.notify(resourceId, notification);

			// Starts the installer immediately (NEW_TASK is required from a service) and then
			// removes the notification that was just posted with the same intent.
			startActivity(intent);
			notificationManager.cancel(resourceId);

		} else {
			notificationManager.notify(resourceId, notification);
		}

	}

	private void displayNotification(String message) {
		String title = getString(R.string.app_name);
		Notification notification = new Notification(android.R.drawable.stat_sys_warning, message, System.currentTimeMillis());
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		Intent intent = new Intent(this, UpdateService.class);
		PendingIntent contentIntent = PendingIntent.getService(getApplicationContext(), 0, intent, 0);
		notification.setLatestEventInfo(this, title, message,contentIntent);
		// Posted under the same resourceId, so it replaces the progress notification; tapping it
		// starts this service again for another download.
		notificationManager.notify(resourceId, notification);
	}

	@Override
	public void onDestroy() {
		UpdateService.isRunning = false;
		if (notificationManager != null && notification != null) {
			// Compares the whole flags value, so only a download that never reached 100% (flags
			// still exactly ongoing) shows the retry notice and has its partial file deleted.
			if (notification.flags == Notification.FLAG_ONGOING_EVENT) {
				displayNotification("下载失败了，点击重新尝试");
				if(FILE!=null && FILE.exists())
					FILE.delete();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Set before the IntentService queues the intent, so PushService sees the download as
		// running even before onHandleIntent begins.
		UpdateService.isRunning = true;
		return super.onStartCommand(intent, flags, startId);
	}
}
