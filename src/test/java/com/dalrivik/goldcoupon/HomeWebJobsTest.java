/*
 * Checks the home web feed, its detail page and the WeChat share path under Robolectric, steering
 * the location result and the WeChat answer through system properties that tearDown clears after
 * each test. The city lives in pref_city as City JSON. The home screen compares it with the
 * located city, and if the offer is accepted it writes the new city back and reloads the web view
 * with a city cookie. Link handling is checked by calling the WebViewClient directly and reading
 * which activity it started.
 */
package com.dalrivik.goldcoupon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.dalrivik.goldcoupon.activities.ActivityDetailWebView;
import com.dalrivik.goldcoupon.activities.ActivityWebView;
import com.dalrivik.goldcoupon.activities.Search;
import com.dalrivik.goldcoupon.activities.SwitchCity;
import com.dalrivik.goldcoupon.config.Api;
import com.dalrivik.goldcoupon.model.City;
import com.dalrivik.goldcoupon.utils.AzkHelper;
import com.dalrivik.goldcoupon.webkit.BaseProgressWebViewActivity;
import com.dalrivik.goldcoupon.wxapi.WXEntryActivity;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXApiImpl;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import java.net.URLEncoder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** J5: the home web feed, its city, its links, and the detail page's WeChat share. */
@RunWith(RobolectricTestRunner.class)
public class HomeWebJobsTest {

	private Context app() {
		return RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		// Clearing these properties keeps one test's location result or WeChat answer out of the
		// next test.
		System.clearProperty("weixin.installed");
		System.clearProperty("weixin.answer");
		System.clearProperty("baidu.location");
	}

	@Test
	public void homeFeedOffersTheLocatedCityAndReloadsWithItsCookie() throws Exception {
		City beijing = new City();
		beijing.setName("北京");
		// loc holds longitude first, then latitude.
		beijing.setLoc(new double[] {116.40, 39.91});
		AzkHelper.setStringPref(app(), app().getString(R.string.pref_city), JSON.toJSONString(beijing));

		ActivityWebView home = Robolectric.buildActivity(ActivityWebView.class).setup().get();
		// This lets the location result, and the dialog it posts, arrive.
		ShadowLooper.idleMainLooper();
		TextView cityLabel = (TextView) home.findViewById(R.id.switch_city);
		assertEquals("北京", cityLabel.getText().toString());
		assertEquals(Api.ACTIVITY_URL, shadowOf(home.webView).getLastLoadedUrl());

		// The location device is in 上海: the switch is offered.
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(offer).getMessage().toString().contains("上海"));
		// Accepting must store the new city, relabel the switch and reload the web view exactly
		// once.
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("上海", cityLabel.getText().toString());
		assertEquals("上海", JSON.parseObject(AzkHelper.getStringPref(app(), app().getString(R.string.pref_city)),
				City.class).getName());
		assertEquals(1, shadowOf(home.webView).getReloadInvocations());
		String page = TestSupport.fetchPage(Api.ACTIVITY_URL);
		// The cookie carries the city URL-encoded as UTF-8, and the page fetched with it shows
		// that city and story links.
		assertTrue(CookieManager.getInstance().getCookie(Api.ACTIVITY_URL)
				.contains("city=" + URLEncoder.encode("上海", "UTF-8")));
		assertTrue(page.contains("<h2>上海</h2>"));
		assertTrue(page.contains(Api.BASE_URL + "/web/stories/"));

		home.findViewById(R.id.search_food).performClick();
		assertEquals(Search.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		cityLabel.performClick();
		assertEquals(SwitchCity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	/** A failed result (code 62, no city) offers no switch; leaving while the client still asks releases it. */
	@Test
	public void aFailedLocateOffersNoCityAndLeavingReleasesTheClient() {
		City beijing = new City();
		beijing.setName("北京");
		AzkHelper.setStringPref(app(), app().getString(R.string.pref_city), JSON.toJSONString(beijing));
		System.setProperty("baidu.location", "62");
		ActivityController<ActivityWebView> home = Robolectric.buildActivity(ActivityWebView.class).setup();
		ShadowLooper.idleMainLooper();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// Destroying the activity while the client is still asking must stop the location client.
		home.destroy();
		assertFalse(AzkHelper.getApp(app()).mLocationClient.isStarted());
	}

	@Test
	public void aFixInHongKongOffersTheCityByItsShortName() {
		// The property gives latitude, longitude, city and address separated by commas; the offer
		// must use the short name 香港.
		System.setProperty("baidu.location", "22.28,114.16,香港特别行政区,香港特别行政区中西区皇后大道中");
		AzkHelper.setStringPref(app(), app().getString(R.string.pref_city), "{\"name\":\"上海\",\"loc\":[121.47,31.23]}");
		Robolectric.buildActivity(ActivityWebView.class).setup();
		ShadowLooper.idleMainLooper();
		assertEquals("系统定位到您在香港，是否切换", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void feedLinksOpenTheDetailPageAndTheWebLoginOpensLogin() {
		ActivityWebView home = Robolectric.buildActivity(ActivityWebView.class).setup().get();
		WebView web = home.webView;
		WebViewClient client = shadowOf(web).getWebViewClient();

		// A further page of the feed stays inside the web view: the call returns false and starts
		// nothing.
		assertFalse(client.shouldOverrideUrlLoading(web, Api.ACTIVITY_URL + "?page=2"));
		assertEquals(null, shadowOf(home).getNextStartedActivity());
		View progress = home.findViewById(R.id.progress);
		// The progress view is shown between page start and page finish.
		client.onPageStarted(web, Api.ACTIVITY_URL + "?page=2", null);
		assertEquals(View.VISIBLE, progress.getVisibility());
		client.onPageFinished(web, Api.ACTIVITY_URL + "?page=2");
		assertEquals(View.GONE, progress.getVisibility());

		String story = Api.BASE_URL + "/web/stories/1";
		// Story links are taken out of the web view and opened in ActivityDetailWebView, with the
		// URL in the url extra.
		assertTrue(client.shouldOverrideUrlLoading(web, story));
		Intent detail = shadowOf(home).getNextStartedActivity();
		assertEquals(ActivityDetailWebView.class.getName(), detail.getComponent().getClassName());
		assertEquals(story, detail.getStringExtra("url"));

		assertTrue(client.shouldOverrideUrlLoading(web, Api.BASE_URL + "/login"));
		assertEquals(app().getString(R.string.action_login), shadowOf(home).getNextStartedActivity().getAction());

		// tel links leave the web view as ACTION_VIEW intents.
		assertTrue(client.shouldOverrideUrlLoading(web, "tel:02164000001"));
		assertEquals(Intent.ACTION_VIEW, shadowOf(home).getNextStartedActivity().getAction());
	}

	@Test
	public void detailPageSharesThePagesDataToWeixinAndACancelledShareEarnsNoPoints() throws Exception {
		TestSupport.runTasksInLine();
		TestSupport.signIn("8801");
		// These properties make WeChat count as installed and answer the share with a cancel.
		System.setProperty("weixin.installed", "true");
		System.setProperty("weixin.answer", "cancel");
		String url = Api.BASE_URL + "/web/stories/2";
		Intent intent = new Intent(app(), ActivityDetailWebView.class).putExtra("url", url).putExtra("title", "美食");
		ActivityDetailWebView detail = Robolectric.buildActivity(ActivityDetailWebView.class, intent).setup().get();
		assertEquals(url, shadowOf(detail.webView).getLastLoadedUrl());
		assertEquals("美食", ((TextView) detail.findViewById(R.id.title)).getText().toString());
		View share = detail.findViewById(R.id.share_button);
		// The share button stays hidden until the page supplies share data.
		assertTrue(share.getVisibility() != View.VISIBLE);

		// The page hands over its share data through the JS interface, as its script does.
		String page = TestSupport.fetchPage(url);
		assertTrue(page.contains("BaseProgressWebViewActivity.setShareData(\"" + url + "\",\"芒果班戟\""));
		BaseProgressWebViewActivity js = (BaseProgressWebViewActivity) shadowOf(detail.webView)
				.getJavascriptInterface("BaseProgressWebViewActivity");
		js.setShareData(url, "芒果班戟", "芒果超多", Api.BASE_URL + "/images/story-2.jpg");
		// Idling lets the posted change show the share button.
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, share.getVisibility());

		share.performClick();
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		// The first item sends to a chat session, WXSceneSession.
		shadowOf(choice).clickOnItem(0);
		// WXApiImpl.lastReq holds the last request sent, which is read back here.
		SendMessageToWX.Req req = (SendMessageToWX.Req) WXApiImpl.lastReq;
		assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
		assertEquals("芒果班戟", req.message.title);
		assertEquals(url, ((WXWebpageObject) req.message.mediaObject).webpageUrl);

		// The user cancels in WeChat: WXEntryActivity says so and no share success goes out, so no points.
		WXEntryActivity entry = TestSupport.next(detail, WXEntryActivity.class);
		assertTrue(entry.isFinishing());
		assertEquals("分享已取消", ShadowToast.getTextOfLatestToast());
		// A null result means no share-success broadcast went out, which is why no points follow.
		assertEquals(null, TestSupport.broadcast(R.string.action_share_success));
	}
}
