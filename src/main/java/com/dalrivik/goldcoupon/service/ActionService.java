/*
 * Runs background work on IntentService's worker thread, one queued intent at a time, and picks
 * the work by which extras the intent carries rather than by its action. Each extra that is
 * present triggers its own block, in a fixed order: setting updates, the startup init call, a
 * caller-supplied statistics url, a user download, the WeChat point request, then saving drafts to
 * the local database. Each block catches its own exceptions, so one failed request never stops the
 * blocks after it. Results reach the rest of the app only through shared preferences and broadcast
 * intents.
 */
package com.dalrivik.goldcoupon.service;

import android.app.IntentService;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.dalrivik.goldcoupon.R;
import com.dalrivik.goldcoupon.config.Api;
import com.dalrivik.goldcoupon.db.DatabaseHelper;
import com.dalrivik.goldcoupon.http.Http;
import com.dalrivik.goldcoupon.http.Response;
import com.dalrivik.goldcoupon.utils.AzkHelper;
import com.dalrivik.goldcoupon.utils.FileCache;
import com.dalrivik.goldcoupon.utils.LoadImage;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONObject;

public class ActionService extends IntentService {
	public ActionService() {
		super("ActionService");
	}
	@Override
	protected void onHandleIntent(Intent intent) {

		// 设置推送
		String push_enabled = intent.getStringExtra("push_enabled");
		// Only null is checked, so any string, even an empty one, is posted as the new value. The
		// next two setting blocks follow the same pattern with their own keys.
		if(push_enabled != null){
			try {
				Response httpResponse =
						Http.post(Api.UPDATE_SETTING).with("push_enabled",push_enabled).go().release();

				// The status code is only logged and nothing depends on it, so a rejected update
				// has no further effect.
				int return_status = httpResponse.getStatusCode();
				AzkHelper.showLog("push_enabled: " + return_status);

			} catch (Exception e) {
				AzkHelper.showErrorLog(e);
			}
		}

		//同步签到
		String weibo_sync_mark = intent.getStringExtra("weibo_sync_mark");
		if(weibo_sync_mark != null){
			try {
				Response httpResponse =
						Http.post(Api.UPDATE_SETTING).with("weibo_sync_mark",weibo_sync_mark).go().release();

				int return_status = httpResponse.getStatusCode();
				AzkHelper.showLog("weibo_sync_mark: " + return_status);

			} catch (Exception e) {
				AzkHelper.showErrorLog(e);
			}
		}


		//同步发帖
		String weibo_sync_post = intent.getStringExtra("weibo_sync_post");
		if(weibo_sync_post != null){
			try {
				Response httpResponse =
						Http.post(Api.UPDATE_SETTING).with("weibo_sync_post",weibo_sync_post).go().release();

				int return_status = httpResponse.getStatusCode();
				AzkHelper.showLog("weibo_sync_post: " + return_status);

			} catch (Exception e) {
				AzkHelper.showErrorLog(e);
			}
		}

		// 初始化 启动接口
		String init = intent.getStringExtra("init");
		if(init != null){
			try {
				Response httpResponse = Http.get(Api.ONSTART).go();
				int return_status = httpResponse.getStatusCode();
				String ret = httpResponse.stringBody();

				AzkHelper.showLog("init data: " + ret);

				// Everything below needs a 200 reply with a non-empty body. A missing required key
				// makes getString or getBoolean throw, and the catch then skips every later step
				// of this block, including the welcome image and point handling.
				if(return_status == 200 && !TextUtils.isEmpty(ret)){
					JSONObject settingData = new JSONObject(ret);

					// get the platform shared text then save to xml

					String wb_shared_text = getString(R.string.pref_wb_shared_text);
					String wb_shared_food_text = getString(R.string.pref_wb_food_shared_text);
					String wb_shared_food_todo_text = getString(R.string.pref_wb_shared_food_todo_text);
					String upload_text = getString(R.string.pref_upload_text);

					AzkHelper.setStringPref(getApplicationContext(), wb_shared_text, settingData.getString(wb_shared_text));
					AzkHelper.setStringPref(getApplicationContext(), wb_shared_food_text, settingData.getString(wb_shared_food_text));
					AzkHelper.setStringPref(getApplicationContext(), wb_shared_food_todo_text, settingData.getString(wb_shared_food_todo_text));
					AzkHelper.setStringPref(getApplicationContext(), upload_text, settingData.getString(upload_text));

					// get the settings

					if(!settingData.isNull("user")){
						JSONObject userData = settingData.getJSONObject("user");
						AzkHelper.setBooleanPref(getApplicationContext(), getString(R.string.pref_weibo_sync_post), userData.getBoolean("weibo_sync_post"));
						AzkHelper.setBooleanPref(getApplicationContext(), getString(R.string.pref_weibo_sync_mark), userData.getBoolean("weibo_sync_mark"));
						AzkHelper.setBooleanPref(getApplicationContext(), getString(R.string.pref_push_enabled), userData.getBoolean("push_enabled"));

						// get the new message count
						int unread_message_count = userData.optInt("unread_message_count");
						int new_friend_count = userData.optInt("new_friend_count");
						int totalMessage = unread_message_count + new_friend_count;

						AzkHelper.showLog("unread_message_count: " + unread_message_count + ", new_friend_count: " + new_friend_count);

				    	if(totalMessage > 0){
				    		Intent messageIntent = new Intent(getString(R.string.action_message));
				    		messageIntent.putExtra("total_count",totalMessage);
				    		sendBroadcast(messageIntent);
				    	}

				    	// The friend count is stored even when it is 0, overwriting any earlier
				    	// non-zero value.
				    	AzkHelper.setIntPref(getApplicationContext(),getString(R.string.pref_new_friend_count),new_friend_count);
					}

					// get the event_topic_id
					String topicIdKey = "event_topic_id";
					if(!settingData.isNull(topicIdKey)){
						String event_topic_id = settingData.getString(topicIdKey);
						String old_event_topic_id = AzkHelper.getStringPref(getApplicationContext(), topicIdKey);

						// The broadcast needs an already stored id. On the first run the old id is
						// empty, so the id is only recorded. Later, a change such as 12 to 13
						// sends one broadcast.
						if( !TextUtils.isEmpty(old_event_topic_id) && !event_topic_id.equals(old_event_topic_id)){
							AzkHelper.showLog("显示活动new图标");
							Intent activityNewIntent = new Intent(getString(R.string.action_topic_new));
							sendBroadcast(activityNewIntent);
						}

						AzkHelper.setStringPref(getApplicationContext(), topicIdKey, event_topic_id);
					}


					if(!settingData.isNull("welcome_image")){

						// 下载欢迎图片，设置缓存
						JSONObject welcome_image = settingData.getJSONObject("welcome_image");
						String prefWelcomeId = getString(R.string.pref_welcome_id);
						String welcomeId = AzkHelper.getStringPref(getApplicationContext(), prefWelcomeId);

						String prefWelcomeImage = getString(R.string.pref_welcome_image);
						String welcomeIdNew = welcome_image.getString("id");


						// The image is fetched only when no id is stored or the server's id
						// differs from it, so an unchanged id downloads nothing.
						if(TextUtils.isEmpty(welcomeId) || !welcomeId.equals(welcomeIdNew)){
							// 根据分辨率取图
							int densityDpi = this.getResources().getDisplayMetrics().densityDpi;
							String welcomeUrl;
							// DENSITY_HIGH is 240 dpi. A 320 dpi screen therefore takes the large
							// url, and a 160 dpi screen takes the medium one.
							if(densityDpi >= DisplayMetrics.DENSITY_HIGH) {
								welcomeUrl = welcome_image.getString("android_large_url");
							} else {
								welcomeUrl = welcome_image.getString("android_medium_url");
							}

							// 保存到偏好设置
							AzkHelper.setStringPref(getApplicationContext(), prefWelcomeImage, welcomeUrl);
							AzkHelper.setStringPref(getApplicationContext(), prefWelcomeId, welcomeIdNew);

							// 清理缓存文件
							if(!welcomeId.equals(welcomeIdNew)){
								// A cached file for the new url is deleted first, so LoadImage
								// writes a fresh copy.
								FileCache fileCache = new FileCache(getApplicationContext());
								File file = fileCache.getFile(welcomeUrl);
								if(file.exists()){
									file.delete();
								}
							}
							// 读取文件并保存到缓存
							LoadImage loadImage = new LoadImage(getApplicationContext());
							loadImage.saveFile(welcomeUrl);
						}

					} else {

						// 删除欢迎图片缓存，偏好设置
						String prefWelcomeImage = getString(R.string.pref_welcome_image);
						// Without a welcome image from the server, the cached file and its url
						// preference are removed, but the stored welcome id is kept.
						String welcomeUrl = AzkHelper.getStringPref(getApplicationContext(), prefWelcomeImage);
						if(!TextUtils.isEmpty(welcomeUrl)){
							FileCache fileCache = new FileCache(getApplicationContext());
							File file = fileCache.getFile(welcomeUrl);
							if(file.exists()){
								file.delete();
							}
							AzkHelper.removePref(getApplicationContext(), prefWelcomeImage);
						}
					}

					// The point value is forwarded as a string on the same broadcast the WeChat
					// block uses.
					if(!settingData.isNull("point")){
						String sPoint = settingData.getString("point");
						AzkHelper.showLog("point: " + sPoint);
						Intent loginGetPointIntent = new Intent(getString(R.string.action_point_login));
						loginGetPointIntent.putExtra("point", sPoint);
						sendBroadcast(loginGetPointIntent);
					}

				}

			} catch (Exception e) {
				AzkHelper.showErrorLog(e);
			}
		}

		//在这里写发送给后台的统计
		String url = intent.getStringExtra("url");
		if(url != null){
			try {
				Response httpResponse =
						Http.post(url).go().release();

				int return_status = httpResponse.getStatusCode();

				AzkHelper.showLog("url: " + url + " - " + return_status);

			} catch (Exception e) {
				AzkHelper.showErrorLog(e);
			}
		}

		// 下载用户信息
		String user_id = intent.getStringExtra("user_id");
		if(user_id != null){
			try {
				Response httpResponse = Http.get(String.format(Api.USER,user_id)).go();
				int http_status = httpResponse.getStatusCode();
				String user = httpResponse.stringBody();
				// The raw body is stored under "user" only on a 200 reply with content, so a
				// failed download keeps the previous value.
				if(http_status == 200 && !TextUtils.isEmpty(user)){
					AzkHelper.setStringPref(getApplicationContext(), "user", user);
				}
			} catch (Exception e) {
				AzkHelper.showErrorLog(e);
			}
		}

		// 获取微信获取的积分
		boolean getWXPoint = intent.getBooleanExtra("get_wx_point",false);
		String username = intent.getStringExtra("username");
		if(getWXPoint){
			try {
				// The same millisecond timestamp is sent as datetime and hashed, together with the
				// fixed string and the username, into hex, so both fields must share one value. A
				// missing username is joined in as the text null.
				long dt = Calendar.getInstance().getTimeInMillis();
				Response httpResponse = Http.post(Api.WEIXIN_POINT)
						.with("datetime",dt)
						.with("hex",AzkHelper.md5( dt + "HEX_SALT_PLACEHOLDER" + username))
						.go();
				int http_status = httpResponse.getStatusCode();
				String ret = httpResponse.stringBody();
				if(http_status == 200 && !TextUtils.isEmpty(ret)){
					JSONObject json = new JSONObject(ret);
					String sPoint = json.getString("point");
					Intent loginGetPointIntent = new Intent(getString(R.string.action_point_login));
					loginGetPointIntent.putExtra("point", sPoint);
					sendBroadcast(loginGetPointIntent);
				}
			} catch (Exception e) {
				AzkHelper.showErrorLog(e);
			}
		}

		// 保存草稿
		Serializable draft_array = intent.getSerializableExtra("draft");   //接受serializable对象
		// The extra is read twice: first as a plain Serializable for the null check, then cast to
		// the list of string maps that each draft row is built from. A value of another type
		// throws ClassCastException, which is caught.
		if(draft_array != null){
			AzkHelper.showLog("保存到草稿箱");
			try {
				@SuppressWarnings("unchecked")
				ArrayList<HashMap<String, String>> draftList = (ArrayList<HashMap<String, String>>) intent.getSerializableExtra("draft");
				SQLiteDatabase sqliteDatabase = DatabaseHelper.getDatabase(this);
				for(HashMap<String, String> hashMap : draftList){
					DatabaseHelper.addUpload(sqliteDatabase,hashMap);
				}
				// The database is closed only after every row is added. If addUpload throws, the
				// catch runs and this close is skipped.
				sqliteDatabase.close();
			}catch (Exception e) {
				AzkHelper.showErrorLog(e);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	@Override
	public void onCreate() {
		super.onCreate();
		// With redelivery on, the system restarts the service with the last intent if the process
		// dies before onHandleIntent returns, so a request that was already sent may run again.
		setIntentRedelivery(true);
	}


}
