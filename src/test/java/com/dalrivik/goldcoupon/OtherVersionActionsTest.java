/*
 * Drives screens for friends, Weibo invites, comments, sync, location, image effects and maps
 * under Robolectric, opening each one directly with a hand-built Intent through TestSupport.open.
 * Most tests sign in an unused uid and act on the screen's views. They idle the main looper so
 * posted results land, then confirm the effect on the server through Http, for example via
 * TestSupport.listed on FOLLOWING_LIST. Location tests steer the fix with the baidu.location
 * system property, which clearLocation resets after every test so no value leaks into the next.
 */
package com.dalrivik.goldcoupon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.EditText;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baidu.location.BDLocation;
import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationOverlay;
import com.baidu.mapapi.utils.CoordinateConvert;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.dalrivik.goldcoupon.activities.AddFriends;
import com.dalrivik.goldcoupon.activities.Around;
import com.dalrivik.goldcoupon.activities.CreateHuabanBoard;
import com.dalrivik.goldcoupon.activities.FindUserMore;
import com.dalrivik.goldcoupon.activities.HuabanLoginResultActivity;
import com.dalrivik.goldcoupon.activities.InviteSinaFriends;
import com.dalrivik.goldcoupon.activities.PostComment;
import com.dalrivik.goldcoupon.activities.ShareDetailHuaban;
import com.dalrivik.goldcoupon.activities.SyncDialog;
import com.dalrivik.goldcoupon.activities.image.EffectImage;
import com.dalrivik.goldcoupon.activities.inviteSinaFriendsDetail;
import com.dalrivik.goldcoupon.activities.map.RouteBaiduMap;
import com.dalrivik.goldcoupon.activities.map.ShowCurrentLocation;
import com.dalrivik.goldcoupon.activities.webview.HuabanWebView;
import com.dalrivik.goldcoupon.adapter.DalrivikAdapter;
import com.dalrivik.goldcoupon.config.Api;
import com.dalrivik.goldcoupon.http.Http;
import com.dalrivik.goldcoupon.model.AMWUser;
import com.dalrivik.goldcoupon.model.InviteUser;
import com.dalrivik.goldcoupon.model.UserNew;
import com.dalrivik.goldcoupon.parser.InviteUserParser;
import com.dalrivik.goldcoupon.service.ActionService;
import com.dalrivik.goldcoupon.utils.AzkHelper;
import com.handmark.pulltorefresh.library.PullToRefreshAdapterViewBase;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Friend, comment, sync, filter and map screens from other versions of the app, each started directly. */
@RunWith(RobolectricTestRunner.class)
public class OtherVersionActionsTest {

	@Before
	public void setUp() {
		// Runs before every test here, so each test starts from the same TestSupport set-up.
		TestSupport.runTasksInLine();
	}

	@After
	public void clearLocation() {
		// Tests that set baidu.location rely on this to undo it, even when they fail.
		System.clearProperty("baidu.location");
	}

	@Test
	public void addFriendsListsSuggestedPeopleAndFollowsOne() throws Exception {
		// The uid is used only here, so the following list checked at the end holds just this
		// test's follow.
		AMWUser me = TestSupport.signIn("9911");
		AddFriends addFriends = TestSupport.open(AddFriends.class, new Intent());

		ViewGroup recommended = (ViewGroup) addFriends.findViewById(R.id.recommend_friends_list);
		assertEquals(View.VISIBLE, addFriends.findViewById(R.id.recommend_friends_wrapper).getVisibility());
		// Exactly one suggested person is listed, the account named 美食相册, and the check below
		// expects that user's id to be "1".
		assertEquals(1, recommended.getChildCount());
		View row = recommended.getChildAt(0);
		assertEquals("美食相册", TestSupport.text(row, R.id.nickname));

		row.findViewById(R.id.add).performClick();
		// The follow response is handled on the main looper, so the button state and the server
		// list are read only after idling.
		shadowOf(Looper.getMainLooper()).idle();
		// Background level 1 is the followed state of the add button's drawable; level 0 would
		// mean the tap had no effect.
		assertEquals(1, row.findViewById(R.id.add).getBackground().getLevel());
		assertTrue(TestSupport.listed(Api.FOLLOWING_LIST, me.getId()).contains("1"));
	}

	@Test
	public void quickFollowTapsOnTwoPeopleEachReachTheServer() throws Exception {
		AMWUser me = TestSupport.signIn("9915");
		AddFriends addFriends = TestSupport.open(AddFriends.class, new Intent());
		View official = ((ViewGroup) addFriends.findViewById(R.id.recommend_friends_list)).getChildAt(0).findViewById(R.id.add);
		// a second row's follow button, for 甜甜圈
		View other = LayoutInflater.from(addFriends).inflate(R.layout.item_following_guide, null).findViewById(R.id.add);
		other.setTag("4");
		// The two taps go in back to back, and both ids must reach the server, so one follow still
		// in flight must not swallow the other.
		TestSupport.tapQuickly(official, other);
		assertTrue(TestSupport.listed(Api.FOLLOWING_LIST, me.getId()).containsAll(Arrays.asList("1", "4")));

		me = TestSupport.signIn("9916");
		FindUserMore find = TestSupport.open(FindUserMore.class, new Intent());
		// Page 0 of the pager holds a user list behind a pull-to-refresh wrapper, and the real
		// AdapterView is unwrapped here.
		AdapterView<?> list = ((PullToRefreshAdapterViewBase<?>) TestSupport.page(find, 0).getView().findViewById(R.id.list))
				.getRefreshableView();
		DalrivikAdapter<UserNew> adapter = TestSupport.adapter(list);
		// Two different rows' action_friend buttons, so two distinct users are followed.
		TestSupport.tapQuickly(adapter.getView(0, null, list).findViewById(R.id.action_friend),
				adapter.getView(1, null, list).findViewById(R.id.action_friend));
		assertTrue(TestSupport.listed(Api.FOLLOWING_LIST, me.getId())
				.containsAll(Arrays.asList(adapter.getData().get(0).getId(), adapter.getData().get(1).getId())));
	}

	@Test
	public void inviteSinaFriendsListsWeiboFriendsNotHereAndOpensTheInvite() throws Exception {
		TestSupport.signIn("1004");
		// User 1004 has two Weibo friends who are not on the app, all on one page.
		InviteSinaFriends invite = TestSupport.open(InviteSinaFriends.class, new Intent());

		AdapterView<?> list = ((PullToRefreshAdapterViewBase<?>) invite.findViewById(R.id.list)).getRefreshableView();
		DalrivikAdapter<InviteUser> adapter = TestSupport.adapter(list);
		assertEquals(2, adapter.getCount());
		// that was the last page: pulling up adds nothing
		invite.loadMore();
		shadowOf(Looper.getMainLooper()).idle();
		// The count must stay 2: a load past the last page must not repeat or add rows.
		assertEquals(2, adapter.getCount());
		View row = adapter.getView(0, null, list);
		assertEquals("微博用户7000001", TestSupport.text(row, R.id.nickname));

		row.findViewById(R.id.invite).performClick();
		Intent next = shadowOf(invite).getNextStartedActivity();
		assertEquals(inviteSinaFriendsDetail.class.getName(), next.getComponent().getClassName());
		assertEquals("7000001", ((InviteUser) next.getSerializableExtra("invite_user")).getId());
		// The invite text still holds the XXX placeholder, which the detail screen replaces with
		// the friend's @name, as the next test shows.
		assertTrue(next.getStringExtra("weibo_invite_text").contains("XXX"));
	}

	@Test
	public void inviteDetailNamesTheFriendAndSendsTheInvite() throws Exception {
		TestSupport.signIn("9912");
		InviteUserParser parser = new InviteUserParser();
		// The parser fills getArrayList, and its first InviteUser is passed the same way the list
		// screen passes it.
		parser.parse(new org.json.JSONArray("[{\"id\":\"7000009\",\"screen_name\":\"老朋友\",\"avatar\":\"\"}]"));
		Intent intent = new Intent()
				.putExtra("invite_user", parser.getArrayList().get(0))
				.putExtra("weibo_invite_text", "XXX 一起来吧");
		inviteSinaFriendsDetail detail = TestSupport.open(inviteSinaFriendsDetail.class, intent);

		View screen = detail.findViewById(android.R.id.content);
		assertEquals("老朋友", TestSupport.text(screen, R.id.username));
		// XXX in the passed text becomes "@" plus the friend's screen_name.
		assertEquals("@老朋友 一起来吧", TestSupport.text(screen, R.id.text));
		ArrayList<View> send = new ArrayList<View>();
		// The send button is found by its visible text 发送, not by an id.
		screen.findViewsWithText(send, "发送", View.FIND_VIEWS_WITH_TEXT);
		send.get(0).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("已成功发送邀请", ShadowToast.getTextOfLatestToast());
		// After a successful send the screen closes itself.
		assertTrue(detail.isFinishing());
	}

	@Test
	public void findUserMorePagesFourListsAndFollowsFromTheNearbyOne() throws Exception {
		AMWUser me = TestSupport.signIn("9913");
		// A location fix must exist before the screen opens, so the nearby list can be loaded with
		// distances.
		TestSupport.locate();
		FindUserMore find = TestSupport.open(FindUserMore.class, new Intent());

		find.findViewById(R.id.local_tab).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(((CheckedTextView) find.findViewById(R.id.local_tab)).isChecked());
		// The tabs act as a radio group: checking local unchecks recommend.
		assertFalse(((CheckedTextView) find.findViewById(R.id.recommend_tab)).isChecked());

		// Page 3 of the pager is the nearby list, whose remark holds a distance ending in "m".
		AdapterView<?> list = ((PullToRefreshAdapterViewBase<?>) TestSupport.page(find, 3).getView().findViewById(R.id.list))
				.getRefreshableView();
		DalrivikAdapter<UserNew> adapter = TestSupport.adapter(list);
		assertTrue(adapter.getCount() > 0);
		UserNew nearest = adapter.getData().get(0);
		assertTrue(nearest.getRemark().endsWith("m"));
		View row = adapter.getView(0, null, list);
		row.findViewById(R.id.action_friend).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// The local model is marked followed as well as the server list, so a rebound row shows
		// the new state.
		assertTrue(nearest.isFollowed());
		assertTrue(TestSupport.listed(Api.FOLLOWING_LIST, me.getId()).contains(nearest.getId()));
	}

	@Test
	public void postCommentSendsTheTextAndHandsBackTheComment() throws Exception {
		TestSupport.signIn("9914");
		PostComment post = TestSupport.open(PostComment.class, new Intent().putExtra("id", "6"));

		post.findViewById(R.id.save).performClick();
		// With the text empty, a tap sends nothing and the screen stays open.
		assertFalse("empty text sends nothing", post.isFinishing());

		((EditText) post.findViewById(R.id.post_text)).setText("拿铁拉花很好看");
		post.findViewById(R.id.save).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(post.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(post).getResultCode());
		// The new comment comes back to the caller as a JSON string in the "comment" extra, not as
		// a parcelable.
		JSONObject comment = JSON.parseObject(shadowOf(post).getResultIntent().getStringExtra("comment"));
		assertEquals("拿铁拉花很好看", comment.getString("text"));
		// per_page 50 makes sure the new comment falls within the one page read back from story 6.
		String list = Http.get(String.format(Api.POST_COMMENT, "6")).with("per_page", 50).go().stringBody();
		assertTrue(list.contains("拿铁拉花很好看"));
	}

	@Test
	public void syncDialogStartsTheSettingServiceAndKeepsTheChoice() {
		SyncDialog dialog = TestSupport.open(SyncDialog.class, new Intent());

		// Ticking never_tips before confirming is what sets pref_sync_never_show below.
		dialog.findViewById(R.id.never_tips).performClick();
		dialog.findViewById(R.id.confirm).performClick();

		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(ActionService.class.getName(), service.getComponent().getClassName());
		// The sync choice reaches ActionService as the string "true", not as a boolean extra.
		assertEquals("true", service.getStringExtra("weibo_sync_mark"));
		assertTrue(AzkHelper.getBooleanPref(dialog, dialog.getString(R.string.pref_weibo_sync_mark), false));
		assertTrue(AzkHelper.getBooleanPref(dialog, dialog.getString(R.string.pref_sync_never_show), false));
		assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
		assertTrue(dialog.isFinishing());
	}

	@Test
	public void showCurrentLocationMarksTheFixOnTheMap() {
		ShowCurrentLocation show = TestSupport.open(ShowCurrentLocation.class, new Intent());
		// The fix lands on the shared application object, not on the activity.
		BDLocation fix = AzkHelper.getApp(show).bdLocation;
		assertNotNull(fix);

		MapView map = (MapView) show.findViewById(R.id.map_view);
		// Two overlays: the my-location one first, then an item overlay holding the marked point.
		assertEquals(2, map.getOverlays().size());
		assertTrue(map.getOverlays().get(0) instanceof MyLocationOverlay);
		GeoPoint marked = ((ItemizedOverlay<?>) map.getOverlays().get(1)).getItem(0).getPoint();
		// The fix's degrees are scaled by 1e6 and truncated to ints, then converted from GCJ to
		// Baidu coordinates. For example, latitude 31.2304 becomes 31230400 before conversion.
		GeoPoint expected = CoordinateConvert.fromGcjToBaidu(
				new GeoPoint((int) (fix.getLatitude() * 1e6), (int) (fix.getLongitude() * 1e6)));
		assertEquals(expected.getLatitudeE6(), marked.getLatitudeE6());
		assertEquals(expected.getLongitudeE6(), marked.getLongitudeE6());
	}

	/** A failed result (code 62) is no fix; leaving before any answer releases the location client. */
	@Test
	public void showCurrentLocationTakesNoFailedResultAndReleasesTheClientWhenLeft() {
		// Code 62 comes back as a failed result, and the screen must not store it as a fix.
		System.setProperty("baidu.location", "62");
		ShowCurrentLocation show = TestSupport.open(ShowCurrentLocation.class, new Intent());
		assertNull(AzkHelper.getApp(show).bdLocation);

		System.setProperty("baidu.location", "");
		// A second screen is built and destroyed at once. Because mLocationClient lives on the
		// shared application, the first activity's app is enough to see that it was stopped.
		Robolectric.buildActivity(ShowCurrentLocation.class).setup().destroy();
		assertFalse(AzkHelper.getApp(show).mLocationClient.isStarted());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void effectImageAppliesAnEffectToThePictureAndSavesIt() throws Exception {
		// With no data Uri there is no picture, and the screen finishes at once.
		assertTrue("no picture", TestSupport.open(EffectImage.class, new Intent()).isFinishing());

		File photo = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "effect.jpg");
		// A uniform grey has equal red and blue (100 each), so any gap between them after the
		// effect comes from the effect itself.
		Bitmap grey = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
		grey.eraseColor(Color.rgb(100, 100, 100));
		FileOutputStream out = new FileOutputStream(photo);
		grey.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		EffectImage effect = TestSupport.open(EffectImage.class, new Intent().setData(Uri.fromFile(photo)));
		assertFalse(effect.isFinishing());
		// Threads are noted before the effect starts, so only the ones it starts are waited on
		// before saving.
		Set<Thread> before = TestSupport.threads();
		effect.oldStyle(null);
		TestSupport.joinThreads(before);
		effect.done(null);
		assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
		// The saved file is read back from external storage and sampled at the centre (10, 10) of
		// the 20 by 20 picture.
		int pixel = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory() + "/upload_aimeiwei.jpg").getPixel(10, 10);
		// Starting from red equal to blue, a sepia tint must push red more than 30 above blue.
		assertTrue("sepia", Color.red(pixel) > Color.blue(pixel) + 30);
	}

	/** Screens that do nothing but show their layout (or only run the base set-up). */
	@Test
	public void screensWithoutAJobOfTheirOwnOpen() {
		Around around = TestSupport.open(Around.class, new Intent());
		assertFalse(around.isFinishing());
		RouteBaiduMap route = TestSupport.open(RouteBaiduMap.class, new Intent());
		assertNotNull(route.findViewById(R.id.map_view));
		// The walk-route tap must run without throwing; no result is checked.
		route.findViewById(R.id.walk_route).performClick();
		for (Class<? extends Activity> cls : new Class[]{CreateHuabanBoard.class, ShareDetailHuaban.class,
				HuabanLoginResultActivity.class, HuabanWebView.class}) {
			// Each screen opens with an empty Intent and must not finish on its own.
			assertFalse(TestSupport.open(cls, new Intent()).isFinishing());
		}
	}
}
