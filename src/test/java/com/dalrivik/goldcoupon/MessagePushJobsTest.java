/*
 * Tests the message screen and the push path under Robolectric. Most tests first have one user act
 * on another's post through the app's Http client, so the server holds messages for the owner.
 * They then open MessageList, find rows by message_type, click them and check which activity each
 * row starts and with what extras. Notification taps are faked by broadcasting the JPush opened
 * action straight to DalrivikJpushReceiver. The push test stages a background process, WiFi and an
 * old installed version, then boots and runs PushService. The helpers open, tap and startedPoll
 * each pop one entry from the shadow application's queue of started activities or services, so
 * each call must come right after the action that queued it.
 */
package com.dalrivik.goldcoupon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ListView;

import com.dalrivik.goldcoupon.activities.ActivityDetailWebView;
import com.dalrivik.goldcoupon.activities.FoodDetailActivity;
import com.dalrivik.goldcoupon.activities.HomePage;
import com.dalrivik.goldcoupon.activities.MessageList;
import com.dalrivik.goldcoupon.activities.PhotoDetail;
import com.dalrivik.goldcoupon.adapter.MessageAdapter;
import com.dalrivik.goldcoupon.config.Api;
import com.dalrivik.goldcoupon.http.Http;
import com.dalrivik.goldcoupon.model.AMWUser;
import com.dalrivik.goldcoupon.parser.MessageParser;
import com.dalrivik.goldcoupon.receiver.AlarmReceiver;
import com.dalrivik.goldcoupon.receiver.DalrivikJpushReceiver;
import com.dalrivik.goldcoupon.service.PushService;
import com.dalrivik.goldcoupon.utils.AzkHelper;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import cn.jpush.android.api.JPushInterface;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** J26 and J27: the message list and its routes, push notification taps, PushService polling. */
@RunWith(RobolectricTestRunner.class)
public class MessagePushJobsTest {

	/**
	 * Robolectric's application; its shadow keeps the queues of started activities and services
	 * that the helpers below pop one at a time.
	 */
	private Application app() {
		return RuntimeEnvironment.getApplication();
	}

	@Before
	public void setUp() {
		// Runs before every test here, so each test starts from the same TestSupport set-up.
		TestSupport.runTasksInLine();
	}

	/** actor follows owner, wants and comments on a photo owner posts; then owner is signed in. */
	private void othersActOnMe(String actorUid, String ownerUid) throws Exception {
		// The order of sign-ins matters. The owner posts first so the story is theirs, the actor's
		// session makes the three requests, and the owner signs back in last so MessageList loads
		// the owner's messages.
		AMWUser owner = TestSupport.signIn(ownerUid);
		// post returns the story id that the WANT and POST_COMMENT formats below need.
		String story = TestSupport.post("阳春面");
		TestSupport.signIn(actorUid);
		// Only the side effect on the server is wanted, so each response is released right after
		// go() without being read.
		Http.post(Api.ADD_FRIEND).with("target_id", owner.getId()).go().release();
		Http.post(String.format(Api.WANT, story)).go().release();
		Http.post(String.format(Api.POST_COMMENT, story)).with("text", "看着不错").go().release();
		TestSupport.signIn(ownerUid);
	}

	/**
	 * Finds the first adapter item of the given type and clicks it. Adapter positions don't count
	 * the list's header views but ListView positions do, so with one header item 0 is clicked at
	 * list position 1. It returns null when the click started no activity.
	 */
	private Intent open(ListView list, MessageAdapter adapter, String type) {
		for (int i = 0; i < adapter.getCount(); i++) {
			if (type.equals(adapter.getItem(i).getMessage_type())) {
				int position = i + list.getHeaderViewsCount();
				list.performItemClick(null, position, position);
				return shadowOf(app()).getNextStartedActivity();
			}
		}
		// Throwing here, rather than returning null, keeps null free to mean "found and clicked,
		// but nothing opened", which the deleted-object test relies on.
		throw new AssertionError("no " + type + " message");
	}

	@Test
	public void messagesTellWhatOthersDidAndEachOpensItsPage() throws Exception {
		// Fresh uids keep the owner's list to what this test made: follow, want and comment from
		// othersActOnMe, plus the web row opened below, which makes four.
		othersActOnMe("8821", "8822");
		MessageList messages = TestSupport.open(MessageList.class, new Intent());
		// Opening the list must have sent a broadcast with the action_message_hide action.
		assertNotNull(TestSupport.broadcast(R.string.action_message_hide));
		// The adapter and the header sit on the inner ListView, not on the pull-to-refresh
		// wrapper.
		ListView list = ((PullToRefreshListView) messages.findViewById(R.id.list)).getRefreshableView();
		MessageAdapter adapter = TestSupport.adapter(list);
		assertEquals(4, adapter.getCount());

		Intent follow = open(list, adapter, "follow");
		assertEquals(HomePage.class.getName(), follow.getComponent().getClassName());
		assertNotNull(follow.getStringExtra("id"));
		// Want and comment rows both lead to the photo, keyed by story_id.
		for (String type : new String[] {"want", "comment"}) {
			Intent photo = open(list, adapter, type);
			assertEquals(PhotoDetail.class.getName(), photo.getComponent().getClassName());
			assertNotNull(photo.getStringExtra("story_id"));
		}
		Intent web = open(list, adapter, "web");
		assertEquals(ActivityDetailWebView.class.getName(), web.getComponent().getClassName());
		// The web row's url is built on Api.BASE_URL, and its title travels as a separate extra.
		assertEquals(Api.BASE_URL + "/pages/events/3", web.getStringExtra("url"));
		assertEquals("本周美食活动", web.getStringExtra("title"));
	}

	@Test
	public void messageRoutingByTypeAndAGoneObject() throws Exception {
		// the seed's 甜甜圈 had a photo picked for the home feed
		TestSupport.signIn("1002");
		MessageList messages = TestSupport.open(MessageList.class, new Intent());
		ListView list = ((PullToRefreshListView) messages.findViewById(R.id.list)).getRefreshableView();
		MessageAdapter adapter = TestSupport.adapter(list);
		// A mark_top row opens MainActivity, and the jump extra selects the home tab by its
		// string.
		Intent home = open(list, adapter, "mark_top");
		assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
		assertEquals(app().getString(R.string.home), home.getStringExtra("jump"));

		// This JSON has no object key, so the want points at nothing and the click must start no
		// activity.
		adapter.replaceAll(new MessageParser().parse("[{\"id\":\"m2\",\"message_type\":\"want\",\"text\":\"想吃你的美食\","
				+ "\"actor\":\"{\\\"id\\\":\\\"1\\\"}\",\"title\":\"美食相册\",\"created_at\":\"2013-04-06 09:00:00\"}]"));
		assertNull(open(list, adapter, "want"));
		// Instead of opening a page, the screen tells the user that the content is gone.
		assertEquals("此消息内容已被删除", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aRecycledMessageRowShowsItsOwnMessage() throws Exception {
		TestSupport.signIn("1002");
		MessageList messages = TestSupport.open(MessageList.class, new Intent());
		ListView list = ((PullToRefreshListView) messages.findViewById(R.id.list)).getRefreshableView();
		MessageAdapter adapter = TestSupport.adapter(list);
		adapter.replaceAll(new MessageParser().parse("["
				+ "{\"id\":\"m1\",\"message_type\":\"follow\",\"text\":\"关注了你\",\"actor\":\"{\\\"id\\\":\\\"3\\\"}\",\"title\":\"甲\",\"created_at\":\"2013-04-06 09:00:00\"},"
				// a want whose photo has no image field
				+ "{\"id\":\"m2\",\"message_type\":\"want\",\"text\":\"想吃你的美食\",\"object\":\"{\\\"id\\\":\\\"2\\\"}\",\"actor\":\"{\\\"id\\\":\\\"4\\\"}\",\"title\":\"乙\",\"created_at\":\"2013-04-06 10:00:00\"},"
				// a time in another form
				+ "{\"id\":\"m3\",\"message_type\":\"follow\",\"text\":\"关注了你\",\"actor\":\"{\\\"id\\\":\\\"5\\\"}\",\"title\":\"丙\",\"created_at\":\"2013-04-06T11:00:00+08:00\"}]"));
		// A row is built for the follow (item 0) and then reused for items 1 and 2, the way
		// ListView recycles views, so any field left stale would show here.
		View row = adapter.getView(0, null, list);
		adapter.getView(1, row, list);
		// The want's photo lacks an image field, yet the image view must become visible again
		// after the follow row set it otherwise.
		assertEquals(View.VISIBLE, row.findViewById(R.id.image).getVisibility());
		assertTrue(TestSupport.text(row, R.id.nickname).startsWith("乙"));

		// Item 2's created_at uses the ISO form with a zone offset, and binding must still
		// succeed.
		adapter.getView(2, row, list);
		assertTrue(TestSupport.text(row, R.id.nickname).startsWith("丙"));
		row.findViewById(R.id.avatar).performClick();
		// The avatar listener must use the current actor (5), not item 1's actor (4), who bound
		// this row before.
		assertEquals("5", shadowOf(app()).getNextStartedActivity().getStringExtra("id"));
	}

	private Intent tap(String extras) {
		// Addressing the receiver class directly means no manifest filter match is needed. When
		// extras is null, the EXTRA_EXTRA key is left out entirely, which is a different case from
		// an empty JSON object.
		Intent opened = new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED);
		opened.setClass(app(), DalrivikJpushReceiver.class);
		if (extras != null) {
			opened.putExtra(JPushInterface.EXTRA_EXTRA, extras);
		}
		app().sendBroadcast(opened);
		// The broadcast is only delivered once the main looper runs, so the started activity can
		// be read only after idling.
		ShadowLooper.idleMainLooper();
		return shadowOf(app()).getNextStartedActivity();
	}

	@Test
	public void notificationTapsRouteByTheirExtras() throws Exception {
		Intent web = tap("{\"type\":\"web\",\"value\":\"" + Api.BASE_URL + "/pages/events/3\",\"title\":\"活动\"}");
		assertEquals(ActivityDetailWebView.class.getName(), web.getComponent().getClassName());
		assertEquals("活动", web.getStringExtra("title"));
		assertTrue(web.getBooleanExtra(DalrivikJpushReceiver.FROM, false));
		// The receiver starts activities from a non-activity context, where Android requires
		// FLAG_ACTIVITY_NEW_TASK.
		assertTrue((web.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		Intent shop = tap("{\"type\":\"shop\",\"value\":\"2\"}");
		assertEquals(FoodDetailActivity.class.getName(), shop.getComponent().getClassName());
		assertEquals("2", shop.getStringExtra("shop_id"));
		// A known type with no value falls back to LaunchActivity; so does a tap with no extras at
		// all.
		assertEquals(MainActivity.class.getName(), tap("{\"type\":\"event\"}").getComponent().getClassName());
		assertEquals(LaunchActivity.class.getName(), tap("{\"type\":\"shop\"}").getComponent().getClassName());
		assertEquals(LaunchActivity.class.getName(), tap(null).getComponent().getClassName());

		// No type: the messages when signed in, else just the app.
		assertEquals(LaunchActivity.class.getName(), tap("{}").getComponent().getClassName());
		// The same empty-object tap now routes to MessageList, because a user is signed in.
		TestSupport.signIn("8824");
		assertEquals(MessageList.class.getName(), tap("{}").getComponent().getClassName());
	}

	@Test
	public void bootStartsPushServiceThatNotifiesTheNewestMessageOnceAndTheAlarmPollsAgain() throws Exception {
		// The comment is the last action here, so it is the newest message and its text is the one
		// the notification must carry.
		othersActOnMe("8825", "8826");
		// Push must be switched on in preferences, or the service is expected to post nothing.
		AzkHelper.setBooleanPref(app(), app().getString(R.string.pref_push_enabled), true);
		// The app is in the background, on WiFi, and older than the server's version.
		shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE))
				.setProcesses(Collections.<ActivityManager.RunningAppProcessInfo>emptyList());
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
						true, NetworkInfo.State.CONNECTED));
		// Installed 0.9.0 against the server's 1.0.0 triggers the separate new-version
		// notification checked below.
		TestSupport.installed("0.9.0");

		// The boot broadcast only queues the service start; startedPoll idles the looper and
		// returns that intent so runService can run it.
		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		TestSupport.runService(PushService.class, startedPoll());

		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(shadowOf(nm).getNotification(R.id.notify_id).tickerText.toString().contains("评论了你的阳春面"));
		assertTrue(shadowOf(nm).getNotification(777).tickerText.toString().contains("发布新版本1.0.0"));
		AlarmManager am = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
		// The scheduled alarm's PendingIntent must target AlarmReceiver, so that the next poll
		// goes through the same receiver-to-service path.
		assertEquals(AlarmReceiver.class.getName(), shadowOf(shadowOf(am).getNextScheduledAlarm().operation)
				.getSavedIntent().getComponent().getClassName());

		// Clearing the notifications means a second poll that posted again would show up.
		nm.cancelAll();
		app().sendBroadcast(new Intent(app(), AlarmReceiver.class));
		TestSupport.runService(PushService.class, startedPoll());
		// No new message arrived, so the second poll must not notify the same newest message
		// again.
		assertNull(shadowOf(nm).getNotification(R.id.notify_id));
	}

	private Intent startedPoll() {
		// Idling lets pending receivers run and start the service before the queue is read. The
		// assert makes sure the popped intent is PushService and not some other service.
		ShadowLooper.idleMainLooper();
		Intent poll = shadowOf(app()).getNextStartedService();
		assertEquals(PushService.class.getName(), poll.getComponent().getClassName());
		return poll;
	}
}
