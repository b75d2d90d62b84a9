/*
 * Runs ActionService under Robolectric and checks what its boot sync and its setting extras leave
 * behind: preferences, broadcasts, the cached user, the cached welcome image and the account as
 * the server behind Http reports it. Each test signs in a uid built from System.nanoTime, so no
 * earlier run's server data can match it. The test drives the service with TestSupport.runService
 * and then reads the results back from shared preferences, TestSupport.broadcast and Api.ACCOUNT.
 */
package com.dalrivik.goldcoupon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dalrivik.goldcoupon.activities.FoodDetailActivity;
import com.dalrivik.goldcoupon.config.Api;
import com.dalrivik.goldcoupon.http.Http;
import com.dalrivik.goldcoupon.model.AMWUser;
import com.dalrivik.goldcoupon.model.WelcomeImage;
import com.dalrivik.goldcoupon.parser.WelcomeImageParser;
import com.dalrivik.goldcoupon.service.ActionService;
import com.dalrivik.goldcoupon.utils.AzkHelper;
import com.dalrivik.goldcoupon.utils.FileCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The boot sync and the account settings through the real ActionService against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class BootSyncJobsTest {

	/**
	 * The Robolectric application, used as the Context for every preference read and for building
	 * the service intents.
	 */
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void bootSyncStoresTextsSettingsUserAndWelcomeImageAndBroadcasts() throws Exception {
		// A fresh account someone has just followed: one new friend, and today's login point not yet given.
		String uid = "boot" + System.nanoTime();
		// This is the account under test; the second user signed in next exists only to follow it,
		// which gives it exactly one new friend.
		AMWUser me = TestSupport.signIn(uid);
		TestSupport.signIn("fan" + System.nanoTime());
		assertEquals(200, Http.post(Api.ADD_FRIEND).with("target_id", me.getId()).go().release().getStatusCode());
		// Signing back in as uid makes the service's requests run as the followed account.
		TestSupport.signIn(uid);
		// Seeded with a value the sync must replace, so the later inequality check shows the topic
		// was refreshed rather than left over.
		AzkHelper.setStringPref(app, "event_topic_id", "an-older-topic");

		// The "init" extra selects the boot sync, and user_id names the account whose data is
		// fetched.
		TestSupport.runService(ActionService.class, new Intent(app, ActionService.class).putExtra("init", "init").putExtra("user_id", me.getId()));

		assertFalse(AzkHelper.getStringPref(app, app.getString(R.string.pref_wb_shared_text)).isEmpty());
		assertFalse(AzkHelper.getStringPref(app, app.getString(R.string.pref_upload_text)).isEmpty());
		// the food share text's link opens the food page
		String foodText = AzkHelper.getStringPref(app, app.getString(R.string.pref_wb_food_shared_text)).replace("FOOD_ID", "2");
		// Everything from the first "http" to the end of the text becomes the URI, so with FOOD_ID
		// replaced by 2 the link must resolve to FoodDetailActivity.
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(foodText.substring(foodText.indexOf("http"))));
		assertEquals(FoodDetailActivity.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
		assertTrue(AzkHelper.getBooleanPref(app, app.getString(R.string.pref_push_enabled)));
		// Expected 1 because exactly one user followed this account above.
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt(app.getString(R.string.pref_new_friend_count), 0));
		JSONObject account = JSON.parseObject(Http.get(Api.ACCOUNT).go().stringBody());
		// The message broadcast carries unread messages plus new friends, so the expected total is
		// summed from the same account reply instead of being a fixed number.
		int unread = account.getIntValue("unread_message_count") + account.getIntValue("new_friend_count");
		assertEquals(unread, TestSupport.broadcast(R.string.action_message).getIntExtra("total_count", 0));
		assertNotNull(TestSupport.broadcast(R.string.action_topic_new));
		assertFalse("an-older-topic".equals(AzkHelper.getStringPref(app, "event_topic_id")));
		assertTrue(TestSupport.broadcast(R.string.action_point_login).getStringExtra("point").contains("amount"));
		assertEquals(me.getId(), JSON.parseObject(AzkHelper.getStringPref(app, "user")).getString("id"));

		// The next start shows SplashAD with the downloaded image.
		String welcome = AzkHelper.getStringPref(app, app.getString(R.string.pref_welcome_image));
		// The stored welcome image is an absolute server URL whose file must already hold bytes in
		// FileCache, so the next start can show it without a download.
		assertTrue(welcome.startsWith(Api.BASE_URL));
		assertTrue(new FileCache(app).getFile(welcome).length() > 0);
	}

	@Test
	public void theWelcomeImageParserReadsTheStartReplysImage() throws Exception {
		org.json.JSONObject served = new org.json.JSONObject(Http.get(Api.ONSTART).go().stringBody()).getJSONObject("welcome_image");
		WelcomeImage image = new WelcomeImageParser().parse(served);
		// The parser must keep the id and both Android URLs exactly as the start reply serves
		// them.
		assertEquals("2", image.getId());
		assertEquals(served.getString("android_large_url"), image.getAndroid_large_url());
		assertEquals(served.getString("android_medium_url"), image.getAndroid_medium_url());
	}

	/** PostFood's Weibo sync box (the other switches go through Setting, see SettingJobsTest). */
	@Test
	public void theSyncPostExtraChangesTheAccount() throws Exception {
		TestSupport.signIn("settings" + System.nanoTime());
		// The test reads the current flag and asks for its opposite, so it changes the account
		// whatever state an earlier run left.
		boolean before = JSON.parseObject(Http.get(Api.ACCOUNT).go().stringBody()).getBooleanValue("weibo_sync_post");
		TestSupport.runService(ActionService.class, new Intent(app, ActionService.class)
				.putExtra("weibo_sync_post", String.valueOf(!before)));
		assertEquals(!before, JSON.parseObject(Http.get(Api.ACCOUNT).go().stringBody()).getBooleanValue("weibo_sync_post"));
	}
}
