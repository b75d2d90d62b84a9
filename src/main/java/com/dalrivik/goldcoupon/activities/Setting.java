/*
 * Runs the settings screen: push toggle, upload queue count, version text, and links to rating,
 * feedback, sync, recommendations, about and logout. On create it loads the stored push
 * preference, starts a task that fetches the account and sets the checkbox to the server's push
 * flag, counts pending uploads from the local database, and shows the version string. Each later
 * resume recounts the queue. The checkbox listener saves the preference and tells ActionService. A
 * server-driven setChecked that changes the state goes through the same listener.
 */
package com.dalrivik.goldcoupon.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.dalrivik.goldcoupon.AzkApp;
import com.dalrivik.goldcoupon.MainActivity;
import com.dalrivik.goldcoupon.R;
import com.dalrivik.goldcoupon.activities.base.BaseActivity;
import com.dalrivik.goldcoupon.activities.webview.DownloadWebView;
import com.dalrivik.goldcoupon.activities.webview.ShowWebView;
import com.dalrivik.goldcoupon.config.Api;
import com.dalrivik.goldcoupon.db.DatabaseHelper;
import com.dalrivik.goldcoupon.http.Http;
import com.dalrivik.goldcoupon.http.Response;
import com.dalrivik.goldcoupon.model.User;
import com.dalrivik.goldcoupon.parser.UserParser;
import com.dalrivik.goldcoupon.service.ActionService;
import com.dalrivik.goldcoupon.task.DalrivikTask;
import com.dalrivik.goldcoupon.task.BaseAsyncTask;
import com.dalrivik.goldcoupon.utils.AzkHelper;
import com.dalrivik.goldcoupon.utils.CheckNewVersion;
import com.dalrivik.goldcoupon.utils.LoginUtils;

import java.io.IOException;

public class Setting extends BaseActivity {
	private CheckBox pushBox;
	private DalrivikTask dalrivikTask;
	private QueueTask queueTask;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);
		initPushSetting();
		doDalrivikTask();
		readQueue();
		setVersion();
	}
	
	@Override
	protected void notFirstResume(){
		super.notFirstResume();
		readQueue();
	}
	
	private void initPushSetting(){
		pushBox = (CheckBox) findViewById(R.id.push);
		// A missing preference defaults to true, so push shows as enabled until the account
		// response says otherwise.
		if(AzkHelper.getBooleanPref(getApplicationContext(),
				getString(R.string.pref_push_enabled), true)){
			pushBox.setChecked(true);
		}else{
			pushBox.setChecked(false);
		}
		pushBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				AzkHelper.setBooleanPref(getApplicationContext(),
						getString(R.string.pref_push_enabled), isChecked);
				Intent intent = new Intent(Setting.this.getActivity(), ActionService.class);
				// The flag is passed as the string "true" or "false", not as a boolean extra.
				intent.putExtra("push_enabled", isChecked ? "true" : "false");
				startService(intent);
			}
		});
	}
	
	private void readQueue(){
		// Any count still held in queueTask is cancelled before a new one replaces it.
		BaseAsyncTask.cancelTask(queueTask);
		queueTask = new QueueTask();
		queueTask.execute(new String[] { "" });
	}
	
	public void doPushSetting(View v){
		boolean isChecked= pushBox.isChecked();
		// Setting the checkbox from code fires its change listener, so a tap on the row saves and
		// sends the setting just as a tap on the box does.
		pushBox.setChecked(!isChecked);
	}
	
	private void doDalrivikTask() {
		BaseAsyncTask.cancelTask(this.dalrivikTask);
		this.dalrivikTask = new DalrivikTask(this, this.dalrivikCallback);
		this.dalrivikTask.execute(new String[] { "" });
	}

	public void goComment(View v){
		try {
            // Opens this package's store listing through the market: scheme; if no app handles
            // that intent, a toast is shown instead.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                    .parse("market://details?id=" + getPackageName()));
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
        	AzkHelper.showToast(this, "没有安装谷歌市场");
        }
	}
	
	public void goFeedback(View v){
		AzkHelper.goIntent(this, Feedback.class);
	}
	
	public void goQueueList(View v){
		AzkHelper.goIntent(this, UploadQueueList.class);
	}
	
	public void goSync(View v){
		AzkHelper.goIntent(this, SettingSync.class);
	}
	
	public void logout(View v){
		AzkApp app = AzkHelper.getApp(this);
		app.removeUser2();
		Intent intent;
		intent = new Intent(this, MainActivity.class);
		// Clear-top plus single-top brings an existing MainActivity to the front with the logout
		// extra instead of stacking a new one, and finish() removes this screen.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("logout", true);
		startActivity(intent);
		finish();
	}
	
	public void goRecommend(View v){
		Intent intent = new Intent(getActivity(), DownloadWebView.class);
		intent.putExtra("url", Api.BASE_URL + "/pages/recommends?v=android");
		intent.putExtra("title", "精品软件推荐");
		startActivity(intent);
	}
	
	public void goAbout(View v){
		Intent intent=new Intent(this,ShowWebView.class);
		Bundle bundle=new Bundle();
		bundle.putString("url", Api.BASE_URL + "/pages/about");
		bundle.putString("title", "关于我们");
		intent.putExtras(bundle);
		startActivity(intent);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		BaseAsyncTask.cancelTask(dalrivikTask);
		BaseAsyncTask.cancelTask(queueTask);
	}
	
	private DalrivikTask.AbstractHttpCallback dalrivikCallback = new DalrivikTask.AbstractHttpCallback() {
		public void doSuccess(String returnString) {
			try{
				// Parse and UI errors are logged, so a malformed account response leaves the
				// locally stored push setting on screen.
				User user = new UserParser().parseObject(returnString);
				initText(user);
			}catch(Exception exception){
				AzkHelper.showErrorLog(exception);
			}
		}

		public Response doHttp(String... params) throws IOException {
			return Http.get(Api.ACCOUNT).go();
		}
	};
	
	private void initText(User user) {
		pushBox.setChecked(user.isPush_enabled());
	}
	
	public void goUpdate(View v){
		new CheckNewVersion(Setting.this);
	}
	
	private void setVersion(){
		TextView versionTextView = (TextView) findViewById(R.id.version);
		versionTextView.setText(String.format("当前版本号为%s",
				AzkHelper.getApplicationVersionString(this)));
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		View sinaSyncItemView = findViewById(R.id.sina_sync_item);
		// The sync entry is hidden for QQ logins and shown otherwise; checking this on every
		// resume keeps it in step with login changes.
		if(sinaSyncItemView != null && LoginUtils.isQQLogin(this)){
			sinaSyncItemView.setVisibility(View.GONE);
		}else{
			sinaSyncItemView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Counts pending uploads off the main thread. The database opened in doInBackground is closed
	 * in onPostExecute, back on the UI thread, and a result of -1 leaves the count text unchanged.
	 */
	private class QueueTask extends AsyncTask<String, Double, Integer> {
		private SQLiteDatabase sqliteDatabase;
		protected Integer doInBackground(String... params) {
			sqliteDatabase = DatabaseHelper.getDatabase(getApplicationContext());
			return DatabaseHelper.queryUploadTotalNum(sqliteDatabase);
		}

		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			DatabaseHelper.closeDatabase(sqliteDatabase);
			AzkHelper.showLog("result: " + result);
			if (result != -1) {
				TextView queueTextView = (TextView) findViewById(R.id.queue_count);
				queueTextView.setText(result.toString());
			}
		}
	}
}
