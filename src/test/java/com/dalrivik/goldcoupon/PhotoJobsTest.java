/*
 * Drives the photo detail screen under Robolectric against server data reached over Http, and
 * checks both what the screen shows and what the server then holds. Each test signs in as its own
 * user id, so wants, comments and posts from one test do not appear as another's. The private
 * helpers open the screen for a story id, open its "more" menu and click an item by its label, so
 * every test depends on the exact menu text. tearDown clears the property that the WeChat test
 * sets, so the other tests again see WeChat as not installed.
 */
package com.dalrivik.goldcoupon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.LevelListDrawable;
import android.net.Uri;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.dalrivik.goldcoupon.activities.PhotoDetail;
import com.dalrivik.goldcoupon.activities.ShareDetail;
import com.dalrivik.goldcoupon.config.Api;
import com.dalrivik.goldcoupon.http.Http;
import com.dalrivik.goldcoupon.wxapi.WXEntryActivity;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXApiImpl;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** J7 photo detail, J16 sharing to Weibo and WeChat, and the delete rule. */
@RunWith(RobolectricTestRunner.class)
public class PhotoJobsTest {

	/**
	 * Every test here clicks views that start server requests and then waits with
	 * TestSupport.idle(), so this set-up must run before each one.
	 */
	@Before
	public void setUp() {
		TestSupport.runTasksInLine();
	}

	@After
	public void tearDown() {
		System.clearProperty("weixin.installed");
	}

	private static PhotoDetail open(String storyId) {
		// Opens the screen with only the story_id extra; the signed-out test opens it from a VIEW
		// Uri instead, with no extra at all.
		return TestSupport.open(PhotoDetail.class, new Intent().putExtra("story_id", storyId));
	}

	/** Opens the "more" menu and returns its items. */
	private static List<CharSequence> moreItems(PhotoDetail d) {
		d.findViewById(R.id.more_action).performClick();
		// The items come from the latest alert dialog, so the list is right only if the click on
		// more_action opened a new dialog.
		return Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
	}

	private static void pick(PhotoDetail d, String item) {
		List<CharSequence> items = moreItems(d);
		// The menu is reopened on every call and the item is found by its label; a label that is
		// not in the menu gives indexOf -1.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(items.indexOf(item));
		TestSupport.idle();
	}

	@Test
	public void photoDetailWantsUnwantsAndComments() throws Exception {
		TestSupport.signIn("4501");
		// 第一次打开时才拿到位置 (存进 AzkApp.bdLocation), 之后打开就带上 lat/lng, 服务器算出距离
		open("7").finish();
		PhotoDetail d = open("7");
		assertEquals("卤煮火烧", TestSupport.text(d, R.id.food_name));
		assertEquals("北京吃货", TestSupport.text(d, R.id.username));
		assertFalse(TestSupport.text(d, R.id.distance).isEmpty());
		// The count is read from the server before the click, so the test checks a change of one
		// rather than a fixed number, e.g. 5 becomes 6 after the first click and 5 again after the
		// second.
		int before = TestSupport.story("7").getIntValue("want_count");

		d.findViewById(R.id.want_action).performClick();
		TestSupport.idle();
		// Level 1 of the button's LevelListDrawable marks the wanted state and level 0 the
		// unwanted one.
		assertEquals(1, ((LevelListDrawable) d.findViewById(R.id.want_action).getBackground()).getLevel());
		assertEquals(before + 1, TestSupport.story("7").getIntValue("want_count"));
		d.findViewById(R.id.want_action).performClick();
		TestSupport.idle();
		assertEquals(0, ((LevelListDrawable) d.findViewById(R.id.want_action).getBackground()).getLevel());
		assertEquals(before, TestSupport.story("7").getIntValue("want_count"));

		((EditText) d.findViewById(R.id.post_edit)).setText("好正宗");
		d.findViewById(R.id.post_button).performClick();
		TestSupport.idle();
		LinearLayout comments = (LinearLayout) d.findViewById(R.id.comments_wrapper);
		// The screen puts the new comment first in comments_wrapper, while the server adds it as
		// the last element of the comments array.
		assertEquals("好正宗", ((TextView) comments.getChildAt(0).findViewById(R.id.post_text)).getText().toString());
		JSONArray onServer = TestSupport.story("7").getJSONArray("comments");
		assertEquals("好正宗", onServer.getJSONObject(onServer.size() - 1).getString("text"));
	}

	@Test
	public void onlyTheOwnerCanDelete() throws Exception {
		TestSupport.signIn("4502");
		// mine is the id of a story posted as user 4502, so this user owns exactly one photo that
		// can be deleted.
		String mine = TestSupport.post("炒肝");

		// 别人的照片: 菜单里没有删除, 服务器也拒绝
		PhotoDetail other = open("7");
		assertFalse(moreItems(other).contains("删除此内容"));
		// Sending the delete directly, as the signed-in user, shows that a 403 from the server
		// backs up the missing menu item.
		assertEquals(403, Http.delete(String.format(Api.DEL_POST, "7")).go().getStatusCode());

		PhotoDetail own = open(mine);
		pick(own, "删除此内容");
		// The menu item only opens a confirmation dialog; the delete request goes out when its
		// positive button is clicked.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		assertTrue(own.isFinishing());
		// After the delete, the story's detail returns 404 and the screen has finished and sent
		// the action_photo_deleted broadcast.
		assertEquals(404, Http.get(String.format(Api.PHOTO_DETAIL, mine)).go().getStatusCode());
		assertNotNull(TestSupport.broadcast(R.string.action_photo_deleted));
	}

	@Test
	public void shareToWeiboThroughShareDetail() throws Exception {
		TestSupport.signIn("4503");
		PhotoDetail d = open("2");
		pick(d, "分享到新浪微博");
		// Sharing to Weibo starts ShareDetail with the same story_id, and the test builds
		// ShareDetail from that same intent.
		Intent toShare = shadowOf(d).getNextStartedActivity();
		assertEquals(ShareDetail.class.getName(), toShare.getComponent().getClassName());
		assertEquals("2", toShare.getStringExtra("story_id"));

		ShareDetail share = Robolectric.buildActivity(ShareDetail.class, toShare).setup().get();
		// The share text is prefilled and must contain the food name of story 2.
		assertTrue(((EditText) share.findViewById(R.id.post_text)).getText().toString().contains("芒果班戟"));
		share.share(null);
		TestSupport.idle();
		assertTrue(share.isFinishing());
		assertEquals("分享到微博，积分+3", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareToWeixinThenPoint() throws Exception {
		TestSupport.signIn("4504");
		PhotoDetail d = open("5");
		// 没装微信: 去市场装
		pick(d, "分享到微信好友");
		// Without the weixin.installed property, the first pick opens the app market page for
		// WeChat instead of sharing.
		assertEquals("market://details?id=com.tencent.mm", shadowOf(d).getNextStartedActivity().getDataString());

		System.setProperty("weixin.installed", "true");
		pick(d, "分享到微信朋友圈");
		// WXApiImpl.lastReq holds the last request sent, so the scene and the web page URL are
		// read from it.
		SendMessageToWX.Req req = (SendMessageToWX.Req) WXApiImpl.lastReq;
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
		// The expected URL is share_food_url filled with "4", which is not the story id 5 that the
		// screen was opened with.
		assertEquals(d.getString(R.string.share_food_url, "4"), ((WXWebpageObject) req.message.mediaObject).webpageUrl);

		// 微信分享完回到 WXEntryActivity, 它广播 action_share_success, 照片页去领积分
		WXEntryActivity entry = TestSupport.next(d, WXEntryActivity.class);
		// WXEntryActivity finishes itself, and the points toast appears only after its broadcast
		// reaches the photo screen.
		assertTrue(entry.isFinishing());
		assertEquals("分享到微信，积分+3", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void signedOutDeepLinkedPhotoOnlySharesAndCommentOpensLogin() throws Exception {
		// 分享链接 http://foodshare.example/f/7 直接打开照片页
		PhotoDetail d = TestSupport.open(PhotoDetail.class, new Intent(Intent.ACTION_VIEW,
				Uri.parse("http://foodshare.example/f/7")));
		// The story comes from the Uri's path alone: there is no story_id extra and no signed-in
		// user.
		assertEquals("卤煮火烧", TestSupport.text(d, R.id.food_name));
		// 未登录只有微信分享
		assertEquals(Arrays.asList("分享到微信好友", "分享到微信朋友圈"), moreItems(d));
		// The menu dialog is dismissed so that the next latest dialog is the one raised by
		// posting.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		((EditText) d.findViewById(R.id.post_edit)).setText("路过");
		d.findViewById(R.id.post_button).performClick();
		TestSupport.idle();
		// Posting while signed out raises a dialog, and its positive button starts the
		// action_login intent instead of sending the comment.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		assertEquals(d.getString(R.string.action_login), shadowOf(d).getNextStartedActivity().getAction());

		// 分享到微博也先登录
		ShareDetail share = Robolectric.buildActivity(ShareDetail.class,
				new Intent().putExtra("text", "分享一下").putExtra("story_id", "7")).setup().get();
		share.share(null);
		// No idle is needed here, because the login intent is started at once and no share request
		// is sent.
		assertEquals(d.getString(R.string.action_login), shadowOf(share).getNextStartedActivity().getAction());
	}
}
