/*
 * Downloads an APK from the fixed Api.APK_URL on a background task and writes it to a Download
 * folder on external storage, or to the app's private "apk" directory when no storage is mounted.
 * Percentage progress goes to the ProgressBar and TextView handed to update(). When progress
 * reaches 100, the package installer is opened. The FILE field is shared by the download task,
 * delFile and installApk, so the installer opens whichever path was assigned last. cancel() stops
 * the task and removes the file from the same location the download would have used.
 */
package com.dalrivik.goldcoupon.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalrivik.goldcoupon.config.Api;
import com.dalrivik.goldcoupon.task.BaseAsyncTask;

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
import org.apache.http.util.EntityUtils;

public class UpdateApp {
	private final String UPDATE_URL = Api.APK_URL;
	private final String TAG = "update";
	/**
	 * Timeouts are in milliseconds: 30 seconds to connect and 30 minutes of read inactivity, which
	 * leaves room for slow downloads of a large file.
	 */
	private final int TIMEOUTCONNECTION = 30000;
	private final int TIMEOUTSOCKET = 1800000;
	private final String FOLDER = "Download";
	private final String FILENAME = "aimeiwei.apk";
	/**
	 * Assigned by doInBackground and delFile, and read by installApk when progress hits 100.
	 */
	private File FILE;

	private Activity curActivity;
	private AlertDialog curAlertDialog;
	private ProgressBar curProgressBar;
	private TextView curProgressText;
	private UpdateAsyncTask updateAsyncTask;

	public UpdateApp(Activity curActivity, AlertDialog curAlertDialog) {
		this.curActivity = curActivity;
		this.curAlertDialog = curAlertDialog;
	}

	/**
	 * The views must be given here before any progress arrives, because onProgressUpdate writes to
	 * them without a null check. The old task is passed to cancelTask and a fresh task is always
	 * created, since an AsyncTask instance can be executed only once.
	 */
	public void update(ProgressBar curProgressBar, TextView curProgressText) {
		this.curProgressBar = curProgressBar;
		this.curProgressText = curProgressText;
		AzkHelper.showLog(TAG, "执行UpdateAsyncTask");
		BaseAsyncTask.cancelTask(updateAsyncTask);
		updateAsyncTask = new UpdateAsyncTask();
		updateAsyncTask.execute("");
	}

	public void cancel() {
		BaseAsyncTask.cancelTask(updateAsyncTask);
		delFile();
	}

	/**
	 * Follows the same storage order as doInBackground: mounted external storage first, then the
	 * private directory. This way it deletes the file wherever a download would have written it.
	 */
	private void delFile() {
		try {
			String state = Environment.getExternalStorageState();
			File deskDir = curActivity.getDir("apk", Context.MODE_PRIVATE);
			if (Environment.MEDIA_MOUNTED.equals(state)) {
				File dalrivikDir = new File(Environment.getExternalStorageDirectory(),
						FOLDER);
				if (dalrivikDir.exists()) {
					FILE = new File(dalrivikDir, FILENAME);
					if (FILE.exists())
						FILE.delete();
					AzkHelper.showLog(TAG, "删除sdcard缓存文件");
				}
			} else if (deskDir != null && deskDir.exists()) {
				try {
					FILE = new File(deskDir, FILENAME);
					if (FILE.exists()) {
						FILE.delete();
						AzkHelper.showLog(TAG, "删除缓存文件");
					}
					String[] command = { "chmod", "644", FILE.getPath() };
					ProcessBuilder builder = new ProcessBuilder(command);
					builder.start();
				} catch (IOException e) {
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void installApk(File file) {
		AzkHelper.showLog(TAG, "installApk：" + file.getAbsolutePath());
		// If the activity is finishing, nothing is installed and the dialog is left as it is.
		if (curActivity.isFinishing())
			return;
		if (curAlertDialog != null && curAlertDialog.isShowing()) {
			curAlertDialog.dismiss();
		}
		Uri uri = Uri.fromFile(file);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// This MIME type routes the view intent to the system package installer.
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		curActivity.startActivity(intent);
	}

	private class UpdateAsyncTask extends BaseAsyncTask<String, Integer, Boolean> {
		@Override
		protected Boolean doInBackground(String... params) {
			try {
				HttpParams httpParameters = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUTCONNECTION);
				HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUTSOCKET);
				DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
				HttpGet httpGet = new HttpGet(UPDATE_URL);
				HttpResponse response = httpClient.execute(httpGet);
				StatusLine statusLine = response.getStatusLine();
				HttpEntity entity = response.getEntity();
				int statusCode = statusLine.getStatusCode();
				AzkHelper.showLog(TAG, "statusCode： " + statusCode);
				// Any status of 300 or above, redirects included, counts as failure. The response
				// body is toasted on the UI thread, and the thrown exception is caught below, so
				// the task returns false and onPostExecute dismisses the dialog.
				if (statusCode >= 300) {
					final String errorString = EntityUtils.toString(entity);
					curActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							AzkHelper.showToast(curActivity, errorString);
						}
					});
					throw new HttpResponseException(statusCode, statusLine.getReasonPhrase());
				}

				final InputStream is = entity.getContent();
				// This is -1 when the server sends no length, which copyStream treats as unknown.
				final long updateTotalSize = response.getEntity().getContentLength();
				String state = Environment.getExternalStorageState();
				File deskDir = curActivity.getDir("apk", Context.MODE_PRIVATE);

				if (Environment.MEDIA_MOUNTED.equals(state)) { // 优先考虑sdcard
					AzkHelper.showLog(TAG, "安装文件保存至ExternalStorage");
					File dalrivikDir = new File(Environment.getExternalStorageDirectory(),
							FOLDER);
					if (!dalrivikDir.exists()) // 创建文件夹
						dalrivikDir.mkdirs();
					FILE = new File(dalrivikDir, FILENAME);
					if (FILE.exists())
						FILE.delete();
					OutputStream os = new FileOutputStream(FILE);
					copyStream(is, os, updateTotalSize);
				} else if (deskDir != null && deskDir.exists()) {// 未安装sdcard保存在应用私有目录
					AzkHelper.showLog(TAG, "安装文件保存至CacheDir");
					try {
						FILE = new File(deskDir, FILENAME);
						if (FILE.exists())
							FILE.delete();
						OutputStream os = new FileOutputStream(FILE);
						copyStream(is, os, updateTotalSize);
						// Mode 644 gives the owner read/write and everyone else read on the
						// private copy. A failure to start chmod is ignored.
						String[] command = { "chmod", "644", FILE.getPath() };
						ProcessBuilder builder = new ProcessBuilder(command);
						try {
							builder.start();
						} catch (IOException e) {
						}
					} catch (Exception e) {
						AzkHelper.showErrorLog(TAG, "保存至getCacheDir出错： " + e.toString());
					}
				} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
					AzkHelper.showErrorLog(TAG, "SD卡只读");
				} else {
					AzkHelper.showErrorLog(TAG, "手机没有SD卡");
				}
			} catch (Exception e) {
				AzkHelper.showLog(TAG, "Exception： " + e.toString());
				return false;
			}

			return true;
		}

		private void copyStream(InputStream is, OutputStream os, long updateTotalSize)
				throws IOException {
			byte[] bytes = new byte[4096];
			int totalSize = 0;
			int downloadCount = 0;
			int count, downloadProgress;
			// isCancelled is checked before each 4096-byte read, so cancel() stops the copy within
			// one chunk. The streams are still closed after the loop.
			while (!isCancelled()) {
				count = is.read(bytes, 0, 4096);
				if (count == -1) {
					break;
				}
				os.write(bytes, 0, count);
				totalSize += count;
				// The 100L turns the multiplication into long arithmetic, so the int byte count
				// times 100 cannot overflow. For example, 250000 bytes read of 1000000 gives 25.
				// With an unknown length this stays 0.
				downloadProgress = updateTotalSize > 0 ? (int) (totalSize * 100L / updateTotalSize) : 0;
				// The threshold rises by only 2 per publish. After a jump from 0 to 25, every
				// later chunk publishes again until the threshold catches up with the real
				// percentage; after that, updates come about every 2 percent. A known length ends
				// with exactly 100 on the last chunk.
				if (downloadProgress >= downloadCount) {
					downloadCount += 2;
					publishProgress(downloadProgress);
					AzkHelper.showLog(TAG, "下载进度:" + downloadProgress);
				}
			}
			is.close();
			os.close();
			// With an unknown length the loop only ever publishes 0. This final 100 is what makes
			// onProgressUpdate start the install.
			if (updateTotalSize <= 0 && totalSize > 0) {// 没有长度时下载完才算100%
				publishProgress(100);
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Only failure dismisses the dialog here; on success installApk dismisses it.
			if (!result && curAlertDialog != null && curAlertDialog.isShowing()) {
				curAlertDialog.dismiss();
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			Integer value = values[0];
			curProgressBar.setProgress(value);
			curProgressText.setText(value + "%");
			// Reaching 100 hands the file to installApk on the UI thread, while the task may still
			// be closing streams.
			if (value.equals(100)) {
				installApk(FILE);
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			AzkHelper.showLog(TAG, "onCancelled");
		}
	}
}
