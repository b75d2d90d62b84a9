/*
 * Exercises the settings screens: each switch writes its preference at once and starts an
 * ActionService intent, which the test runs by hand before reading the server's account to see the
 * change. The about and recommends links are followed into their web view screens and the pages
 * fetched from the server. Logout is checked to clear every stored sign-in trace and to return to
 * MainActivity on the home tab.
 */
package com.dalrivik.goldcoupon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dalrivik.goldcoupon.activities.Setting;
import com.dalrivik.goldcoupon.activities.SettingSync;
import com.dalrivik.goldcoupon.activities.webview.DownloadWebView;
import com.dalrivik.goldcoupon.activities.webview.ShowWebView;
import com.dalrivik.goldcoupon.config.Api;
import com.dalrivik.goldcoupon.db.DatabaseHelper;
import com.dalrivik.goldcoupon.db.DbMetaData;
import com.dalrivik.goldcoupon.http.Http;
import com.dalrivik.goldcoupon.service.ActionService;
import com.dalrivik.goldcoupon.utils.AccessTokenKeeper;
import com.dalrivik.goldcoupon.utils.AzkHelper;
import com.dalrivik.goldcoupon.utils.LoginUtils;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** J19: settings, their switches through ActionService, the about/recommends pages, logout. */
@RunWith(RobolectricTestRunner.class)
public class SettingJobsTest {

	private Context app() {
		return RuntimeEnvironment.getApplication();
	}

	@Before
	public void setUp() {
		TestSupport.runTasksInLine();
	}

	/**
	 * Reads the signed-in user's account from the server, so a switch counts only once
	 * ActionService has sent it.
	 */
	private static JSONObject account() throws Exception {
		return new JSONObject(Http.get(Api.ACCOUNT).go().stringBody());
	}

	@Test
	public void switchesFollowTheAccountAndReachTheServerThroughActionService() throws Exception {
		TestSupport.signIn("8811");
		HashMap<String, String> draft = new HashMap<String, String>();
		// One upload draft written straight to the database, and closed again before Setting
		// opens, must make the queue count read 1.
		draft.put(DbMetaData.FOOD_NAME, "葱油拌面");
		draft.put(DbMetaData.IMAGE_PATH, "/sdcard/a.jpg");
		SQLiteDatabase db = DatabaseHelper.getDatabase(app());
		DatabaseHelper.addUpload(db, draft);
		DatabaseHelper.closeDatabase(db);

		Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
		// Lets work posted during setup finish before the counts are read.
		ShadowLooper.idleMainLooper();
		assertEquals("1", ((TextView) setting.findViewById(R.id.queue_count)).getText().toString());
		assertEquals("当前版本号为1.0.0", ((TextView) setting.findViewById(R.id.version)).getText().toString());
		CheckBox push = (CheckBox) setting.findViewById(R.id.push);
		assertTrue(push.isChecked());

		((View) push.getParent()).performClick();
		// The click goes to the checkbox's parent row; the preference flips at once, before any
		// service runs.
		assertFalse(AzkHelper.getBooleanPref(app(), app().getString(R.string.pref_push_enabled)));
		Intent pushCommand = shadowOf(setting).getNextStartedService();
		assertEquals(ActionService.class.getName(), pushCommand.getComponent().getClassName());
		// Robolectric only records a started service, so runService performs it before the server
		// is checked.
		TestSupport.runService(ActionService.class, pushCommand);
		assertFalse(account().getBoolean("push_enabled"));

		SettingSync sync = Robolectric.buildActivity(SettingSync.class).setup().get();
		CheckBox mark = (CheckBox) sync.findViewById(R.id.mark_like);
		assertFalse(mark.isChecked());
		// SettingSync starts unchecked for this account and is clicked on the box itself.
		mark.performClick();
		assertTrue(AzkHelper.getBooleanPref(app(), app().getString(R.string.pref_weibo_sync_mark)));
		TestSupport.runService(ActionService.class, shadowOf(sync).getNextStartedService());
		assertTrue(account().getBoolean("weibo_sync_mark"));
	}

	@Test
	public void aboutAndRecommendsOpenTheServersPages() throws Exception {
		Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
		setting.findViewById(R.id.about).performClick();
		Intent about = shadowOf(setting).getNextStartedActivity();
		assertEquals(Api.BASE_URL + "/pages/about", about.getStringExtra("url"));
		ShowWebView aboutPage = Robolectric.buildActivity(ShowWebView.class, about).setup().get();
		assertEquals("关于我们", ((TextView) aboutPage.findViewById(R.id.actionbar_title)).getText().toString());
		// The web view must load exactly the URL from the extra, and fetchPage confirms the server
		// serves that page.
		assertEquals(about.getStringExtra("url"), shadowOf(aboutPage.webView).getLastLoadedUrl());
		assertTrue(TestSupport.fetchPage(about.getStringExtra("url")).contains("<title>关于</title>"));

		// goRecommend and goComment are called directly, with a null view argument.
		setting.goRecommend(null);
		Intent recommends = shadowOf(setting).getNextStartedActivity();
		DownloadWebView recommendsPage = Robolectric.buildActivity(DownloadWebView.class, recommends).setup().get();
		assertEquals("精品软件推荐", ((TextView) recommendsPage.findViewById(R.id.title)).getText().toString());
		assertEquals(Api.BASE_URL + "/pages/recommends?v=android", shadowOf(recommendsPage.webView).getLastLoadedUrl());
		assertTrue(TestSupport.fetchPage(Api.BASE_URL + "/pages/recommends?v=android").contains("精品推荐"));

		setting.goComment(null);
		assertEquals("market://details?id=" + app().getPackageName(),
				shadowOf(setting).getNextStartedActivity().getDataString());
	}

	@Test
	public void logoutClearsTheUserAndReturnsToTheHomeTabSignedOut() throws Exception {
		TestSupport.signIn("8812");
		// Signing in leaves a password cookie for the activity URL, so its absence after logout is
		// a real change.
		assertTrue(CookieManager.getInstance().getCookie(Api.ACTIVITY_URL).contains("password="));
		Setting setting = Robolectric.buildActivity(Setting.class).setup().get();

		setting.logout(null);
		AzkApp azkApp = AzkHelper.getApp(setting);
		assertFalse(azkApp.isLogin());
		assertFalse(LoginUtils.isLogin(setting));
		assertEquals("", AzkHelper.getStringPref(app(), "username"));
		assertEquals("", AzkHelper.getStringPref(app(), "password"));
		assertFalse(AccessTokenKeeper.readAccessToken(app()).isSessionValid());
		assertNull(CookieManager.getInstance().getCookie(Api.ACTIVITY_URL));
		assertTrue(setting.isFinishing());

		// Logout finishes Setting and starts MainActivity with logout=true, which must open on the
		// home tab.
		Intent back = shadowOf(setting).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
		assertTrue(back.getBooleanExtra("logout", false));
		MainActivity main = Robolectric.buildActivity(MainActivity.class, back).setup().get();
		assertEquals(app().getString(R.string.home), main.getTabHost().getCurrentTabTag());
	}
}
