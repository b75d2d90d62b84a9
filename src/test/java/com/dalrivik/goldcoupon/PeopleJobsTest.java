/*
 * Robolectric tests that drive the app's people screens against the server that Http reaches: the
 * own profile, another user's home page, the following, follower and want lists, the find-people
 * tabs, user search and the first-sign-in guide. Each test signs in as a numbered uid through
 * TestSupport and builds server state with follow, want and post calls. It then opens an activity
 * and checks views, list rows and started intents. Changes are confirmed by reading the server's
 * following and follower lists back. Follow buttons carry their state as a drawable level: 1 means
 * followed, 0 means not followed.
 */
package com.dalrivik.goldcoupon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.dalrivik.goldcoupon.activities.AddAimeiwei;
import com.dalrivik.goldcoupon.activities.AddFriendsGuide;
import com.dalrivik.goldcoupon.activities.FindUser;
import com.dalrivik.goldcoupon.activities.FindUserMore;
import com.dalrivik.goldcoupon.activities.FoodDetailActivity;
import com.dalrivik.goldcoupon.activities.FollowerList;
import com.dalrivik.goldcoupon.activities.FollowingList;
import com.dalrivik.goldcoupon.activities.HomePage;
import com.dalrivik.goldcoupon.activities.Me;
import com.dalrivik.goldcoupon.activities.MessageList;
import com.dalrivik.goldcoupon.activities.SearchUser;
import com.dalrivik.goldcoupon.activities.WantList;
import com.dalrivik.goldcoupon.activities.webview.JifenWebViewActivity;
import com.dalrivik.goldcoupon.config.Api;
import com.dalrivik.goldcoupon.config.Constants;
import com.dalrivik.goldcoupon.fragment.NearyUserFragment;
import com.dalrivik.goldcoupon.fragment.RecommentUserFragment;
import com.dalrivik.goldcoupon.http.Http;
import com.dalrivik.goldcoupon.http.Response;
import com.dalrivik.goldcoupon.model.DiaryItem;
import com.dalrivik.goldcoupon.model.DiaryShop;
import com.dalrivik.goldcoupon.model.StreamNew;
import com.dalrivik.goldcoupon.model.User;
import com.dalrivik.goldcoupon.model.UserNew;
import com.dalrivik.goldcoupon.service.ActionService;
import com.dalrivik.goldcoupon.utils.AzkHelper;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Profiles, people lists, finding and following people (jobs J4, J12, J13, J14). */
@RunWith(RobolectricTestRunner.class)
public class PeopleJobsTest {

	@Before
	public void setUp() {
		// This runs before every test, so the task mode it sets is already in place when the first
		// screen queues work.
		TestSupport.runTasksInLine();
	}

	// ------------------------------------------------------------------ helpers

	private Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs the screens' delayed first refresh. */
	private void settle() {
		// The extra 100 ms puts the clock strictly past REFRESH_TIME_DELAY, so a task scheduled at
		// exactly that delay has also run before the test asserts on loaded data.
		TestSupport.idleFor(Constants.REFRESH_TIME_DELAY + 100);
	}

	private Intent user(Class<?> cls, String id) {
		// The screens read the target user id from the "id" extra; for example,
		// user(HomePage.class, "4") opens user 4's home page.
		return new Intent(app(), cls).putExtra("id", id);
	}

	private static int level(View v) {
		// An ImageView keeps its level on its drawable, and any other view keeps it on its
		// background. Callers get 1 for followed and 0 for not followed.
		return (v instanceof ImageView ? ((ImageView) v).getDrawable() : v.getBackground()).getLevel();
	}

	private static ListView listOf(Activity activity) {
		// R.id.list is a PullToRefreshListView wrapper; the ListView that holds the adapter and
		// the header views is its refreshable view.
		return ((PullToRefreshListView) activity.findViewById(R.id.list)).getRefreshableView();
	}

	private static int items(ListView list) {
		// The adapter count includes header and footer rows, so those are subtracted. For example,
		// an adapter count of 3 with 1 header and 0 footers gives 2 data items.
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** The row the list's adapter renders for its n-th item (headers skipped). */
	private static View row(ListView list, int n) {
		// Passing null as convertView makes the adapter build a new row instead of recycling one.
		return list.getAdapter().getView(list.getHeaderViewsCount() + n, null, list);
	}

	private static List<String> rowIds(ListView list) {
		List<String> ids = new ArrayList<String>();
		// The loop starts after the headers and runs to the adapter's end, so footer items are
		// visited too; an item that is neither user type adds nothing.
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof UserNew) {
				ids.add(((UserNew) item).getId());
			} else if (item instanceof User) {
				ids.add(((User) item).getId());
			}
		}
		return ids;
	}

	private static Response follow(String targetId) throws IOException {
		// Follows targetId as whoever is signed in at that moment; callers that ignore the
		// response call release() on it.
		return Http.post(Api.ADD_FRIEND).with("target_id", targetId).go();
	}

	/** Signs this uid in and follows the target as that user. */
	private String signInAndFollow(String uid, String targetId) throws Exception {
		// Signing in replaces the session, so a caller that must act as its own user afterwards
		// signs in again, as the first test does with 7101.
		String id = TestSupport.signIn(uid).getId();
		// A non-200 reply fails the test here, before any later list assertion could fail for an
		// unclear reason.
		assertEquals(200, follow(targetId).getStatusCode());
		return id;
	}

	/** Seed users with a position, and no others, in the order given. */
	private static List<String> seedOrder(List<String> ids) {
		List<String> seed = new ArrayList<String>();
		for (String id : ids) {
			// Users outside these four ids are dropped, so extra users with positions cannot
			// change the compared order; for example, [9, 4, 1, 5] gives [4, 1, 5].
			if (Arrays.asList("1", "3", "4", "5").contains(id)) {
				seed.add(id);
			}
		}
		return seed;
	}

	// ------------------------------------------------------------------ jobs

	@Test
	public void meShowsMyCountersUnreadBadgeUploadPromptAndPointsPage() throws Exception {
		// The test signs in as 7101 only to learn its id, has 7102 follow it, and then signs back
		// in, so the pages below show 7101's own data with exactly one fan.
		String me = TestSupport.signIn("7101").getId();
		signInAndFollow("7102", me);
		TestSupport.signIn("7101");
		TestSupport.open(MainActivity.class, new Intent());
		Me page = TestSupport.open(Me.class, new Intent());

		// no diary yet: the profile shows in the empty view, and MainActivity asks for an upload
		View profile = page.findViewById(R.id.empty);
		assertEquals(View.VISIBLE, profile.getVisibility());
		assertEquals("微博用户" + me, TestSupport.text(profile, R.id.nickname));
		assertEquals("1", TestSupport.text(profile, R.id.fans_count));
		assertEquals("美食记录(0)", TestSupport.text(profile, R.id.total_count));
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(prompt.isShowing());
		assertEquals("你还没分享过美味哦", shadowOf(prompt).getTitle().toString());
		// the new follower left a message: the badge beside 消息 shows
		View messages = profile.findViewById(R.id.badge);
		// Despite its id, R.id.badge is the messages entry that gets clicked; the visible badge is
		// the second child of that entry's parent.
		View badge = ((ViewGroup) messages.getParent()).getChildAt(1);
		assertEquals(View.VISIBLE, badge.getVisibility());

		profile.findViewById(R.id.point_action).performClick();
		Intent points = shadowOf(page).getNextStartedActivity();
		assertEquals(JifenWebViewActivity.class.getName(), points.getComponent().getClassName());
		JifenWebViewActivity pointsPage = TestSupport.open(JifenWebViewActivity.class, points);
		assertEquals("积分", TestSupport.text(pointsPage, R.id.title));
		assertEquals(Api.BASE_URL + "/userpoints",
				shadowOf(((PullToRefreshWebView) pointsPage.findViewById(R.id.webview))
						.getRefreshableView()).getLastLoadedUrl());

		// opening the messages hides the badge, also in the cached profile
		messages.performClick();
		assertEquals(View.GONE, badge.getVisibility());
		assertEquals(MessageList.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
		// The "me_cache" preference holds JSON whose user object must show unread_message_count 0,
		// so a profile later rebuilt from this cache does not bring the badge back.
		assertEquals(0, JSON.parseObject(AzkHelper.getStringPref(page, "me_cache")).getJSONObject("user")
				.getIntValue("unread_message_count"));
	}

	/**
	 * The order of steps matters. The profile is fetched into pref_ta_id4 while 7701 follows user
	 * 4, and only then is the follow removed, so the cache says followed while the server says
	 * not.
	 */
	@Test
	public void aCachedProfileTakesTheFollowStateTheServerGives() throws Exception {
		TestSupport.signIn("7701");
		// user 4's profile was cached while I followed her; I no longer do
		follow("4").release();
		AzkHelper.setStringPref(app(), "pref_ta_id4", Http.get(Api.ME_DIARY_V2).with("user_id", "4").go().stringBody());
		Http.delete(Api.DEL_FRIEND).with("target_id", "4").go().release();

		// setup() without settle() shows the cached profile first, which gives level 1. The 0
		// after settle() shows that the server's refresh overrides the stale follow state.
		HomePage home = Robolectric.buildActivity(HomePage.class, user(HomePage.class, "4")).setup().get();
		View followButton = home.findViewById(R.id.action_friend);
		assertEquals(1, level(followButton));
		settle();
		assertEquals(0, level(followButton));
	}

	/**
	 * Each follow tap is followed by settle() before the button level and both sides of the
	 * relation on the server are checked.
	 */
	@Test
	public void homePageOfAnotherUserFollowsUnfollowsAndLinksToWeibo() throws Exception {
		String me = TestSupport.signIn("7201").getId();
		HomePage home = TestSupport.open(HomePage.class, user(HomePage.class, "4"));

		assertEquals("甜甜圈", TestSupport.text(home, R.id.nickname));
		assertEquals("甜品控", TestSupport.text(home, R.id.desc));
		ListView list = listOf(home);
		assertEquals(2, items(list));
		View day = row(list, 0);
		// The first shop of the first day, and its first food story, supply the ids expected from
		// the photo click and the shop-name click.
		DiaryShop shop = ((DiaryItem) list.getAdapter().getItem(list.getHeaderViewsCount())).getShops().get(0);
		assertEquals("在 甜蜜时光 吃了", TestSupport.text(day, R.id.shop_name));
		((ViewGroup) day.findViewById(R.id.photo_list)).getChildAt(0).performClick();
		assertEquals(shop.getFoodStories().get(0).getId(), shadowOf(home).getNextStartedActivity().getStringExtra("story_id"));
		day.findViewById(R.id.shop_name).performClick();
		assertEquals("2", shadowOf(home).getNextStartedActivity().getStringExtra("shop_id"));

		View followButton = home.findViewById(R.id.action_friend);
		assertEquals(0, level(followButton));

		followButton.performClick();
		settle();
		assertEquals(1, level(followButton));
		// The follow is checked from both sides: 4 in my following list, and me in 4's follower
		// list.
		assertTrue(TestSupport.listed(Api.FOLLOWING_LIST, me).contains("4"));
		assertTrue(TestSupport.listed(Api.FOLLOWER_LIST, "4").contains(me));

		followButton.performClick();
		settle();
		assertEquals(0, level(followButton));
		assertFalse(TestSupport.listed(Api.FOLLOWING_LIST, me).contains("4"));
		assertFalse(TestSupport.listed(Api.FOLLOWER_LIST, "4").contains(me));

		home.findViewById(R.id.nickname).performClick();
		// The nickname opens a sinaweibo URI built from the user's weibo uid, 1002, which is not
		// the app id 4.
		assertEquals("sinaweibo://userinfo?uid=1002", shadowOf(home).getNextStartedActivity().getDataString());
		home.findViewById(R.id.follower_action).performClick();
		Intent fans = shadowOf(home).getNextStartedActivity();
		assertEquals(FollowerList.class.getName(), fans.getComponent().getClassName());
		assertEquals("4", fans.getStringExtra("id"));
	}

	/**
	 * 7301 follows users 3 and 4 and wants food 7. The first row of the following list gets
	 * unfollowed whichever of 3 or 4 the server puts first, so the follower check uses the other
	 * one.
	 */
	@Test
	public void followingFollowerAndWantListsShowTheirPeopleAndFoods() throws Exception {
		String me = signInAndFollow("7301", "3");
		follow("4");
		// Api.WANT is a format string that takes the food id.
		Http.post(String.format(Api.WANT, "7")).go();

		FollowingList following = TestSupport.open(FollowingList.class, user(FollowingList.class, me));
		assertEquals("我的关注", TestSupport.text(following, R.id.title));
		ListView list = listOf(following);
		assertEquals(2, items(list));
		// Both followed users fit on the first page, so loadMore receives an empty page and the
		// count must stay 2, neither cleared nor duplicated.
		following.loadMore();
		settle();
		assertEquals("the next page is empty", 2, items(list));
		View first = row(list, 0);
		String firstId = rowIds(list).get(0);
		assertEquals(1, level(first.findViewById(R.id.add)));
		first.findViewById(R.id.add).performClick();
		settle();
		assertEquals(0, level(first.findViewById(R.id.add)));
		// After the first row is unfollowed, exactly one followed user is left on the server.
		assertEquals(1, TestSupport.listed(Api.FOLLOWING_LIST, me).size());
		list.performItemClick(first, list.getHeaderViewsCount(), 0);
		assertEquals(firstId, shadowOf(following).getNextStartedActivity().getStringExtra("id"));

		String stillFollowed = firstId.equals("3") ? "4" : "3";
		FollowerList fans = TestSupport.open(FollowerList.class, user(FollowerList.class, stillFollowed));
		assertEquals("TA的粉丝", TestSupport.text(fans, R.id.title));
		assertTrue(rowIds(listOf(fans)).contains(me));

		// The want rows are the following feed's rows; the list is checked without drawing them.
		WantList wants = Robolectric.buildActivity(WantList.class, user(WantList.class, me)).create().start().resume().get();
		settle();
		ListView wantList = listOf(wants);
		assertEquals(1, items(wantList));
		StreamNew want = (StreamNew) wantList.getAdapter().getItem(wantList.getHeaderViewsCount());
		assertEquals("7", want.getObject().getId());
		// A null view is passed because the rows were never drawn, so the click rests on the
		// position alone.
		wantList.performItemClick(null, wantList.getHeaderViewsCount(), 0);
		Intent food = shadowOf(wants).getNextStartedActivity();
		assertEquals(FoodDetailActivity.class.getName(), food.getComponent().getClassName());
		assertEquals("7", food.getStringExtra("food_id"));
	}

	/**
	 * PER_PAGE + 1 users give every list one full page plus a single extra item. Each
	 * loadMoreAfterAFailure must end with all of them; if PER_PAGE were 10, each list would need
	 * 11.
	 */
	@Test
	public void aFailedLoadMoreOfFollowingFollowersOrWantsIsAskedForAgain() throws Exception {
		// one page and one more of people who follow me, whom I follow back and whose photos I want
		String me = TestSupport.signIn("7601").getId();
		List<String> people = new ArrayList<String>();
		List<String> photos = new ArrayList<String>();
		for (int i = 0; i <= Constants.PER_PAGE; i++) {
			// Each new uid signs in, follows me and posts a photo whose id is kept for the want
			// calls below.
			people.add(TestSupport.signIn("76" + (10 + i)).getId());
			follow(me).release();
			photos.add(TestSupport.post("葱油饼"));
		}
		// Signing back in as 7601 makes the follows and wants below come from me, which turns
		// every fan into a mutual follow.
		TestSupport.signIn("7601");
		for (int i = 0; i <= Constants.PER_PAGE; i++) {
			follow(people.get(i)).release();
			Http.post(String.format(Api.WANT, photos.get(i))).go().release();
		}

		FollowingList following = TestSupport.open(FollowingList.class, user(FollowingList.class, me));
		assertEquals(Constants.PER_PAGE + 1, TestSupport.loadMoreAfterAFailure(listOf(following), following::loadMore));
		FollowerList fans = TestSupport.open(FollowerList.class, user(FollowerList.class, me));
		assertEquals(Constants.PER_PAGE + 1, TestSupport.loadMoreAfterAFailure(listOf(fans), fans::loadMore));
		WantList wants = Robolectric.buildActivity(WantList.class, user(WantList.class, me)).create().start().resume().get();
		settle();
		assertEquals(Constants.PER_PAGE + 1, TestSupport.loadMoreAfterAFailure(listOf(wants), wants::loadMore));
	}

	/**
	 * Signed in as 1001 on a located device, all three tabs of FindUser are filled when the screen
	 * opens, so their lists are read before any tab is switched.
	 */
	@Test
	public void findPeopleShowsRecommendedNearbyAndWeiboFriends() throws Exception {
		TestSupport.signIn("1001");
		TestSupport.locate();

		FindUser find = TestSupport.open(FindUser.class, new Intent());
		assertEquals(View.VISIBLE, find.findViewById(R.id.weibo_tab).getVisibility());
		assertTrue(((CheckedTextView) find.findViewById(R.id.recommend_tab)).isChecked());

		List<String> recommended = rowIds(((ListFragment) TestSupport.page(find, 0)).getListView());
		assertTrue(recommended.contains("5"));
		assertFalse("already followed", recommended.contains("1"));
		assertFalse("myself", recommended.contains("2"));
		// nearest first from the device's fix by 人民广场
		ListView near = ((ListFragment) TestSupport.page(find, 1)).getListView();
		// Only the relative order of the four seed users, sorted by distance, is compared.
		assertEquals(Arrays.asList("1", "4", "3", "5"), seedOrder(rowIds(near)));
		// rows show the server's remark: the distance, or why a friend is listed
		assertTrue(TestSupport.text(near.getAdapter().getView(near.getHeaderViewsCount(), null, near), R.id.desc).endsWith("m"));
		ListView weibo = ((ListFragment) TestSupport.page(find, 2)).getListView();
		assertTrue(rowIds(weibo).containsAll(Arrays.asList("4", "5")));
		assertEquals("你的微博好友", TestSupport.text(weibo.getAdapter().getView(weibo.getHeaderViewsCount(), null, weibo), R.id.desc));

		find.findViewById(R.id.near_tab).performClick();
		// idle() processes the tab switch before the checked states are read.
		TestSupport.idle();
		assertTrue(((CheckedTextView) find.findViewById(R.id.near_tab)).isChecked());
		assertFalse(((CheckedTextView) find.findViewById(R.id.recommend_tab)).isChecked());
	}

	/**
	 * The screen is destroyed before settle() lets the delayed first load come due. Every tab's
	 * list must therefore stay empty; a load that ran after destroy would add items.
	 */
	@Test
	public void leavingFindPeopleBeforeTheFirstLoadLoadsNothing() throws Exception {
		TestSupport.signIn("1001");
		ActivityController<FindUser> screen = Robolectric.buildActivity(FindUser.class).setup();
		List<ListView> lists = new ArrayList<ListView>();
		for (int tab = 0; tab < 3; tab++) {
			lists.add(((ListFragment) TestSupport.page(screen.get(), tab)).getListView());
		}
		screen.pause().stop().destroy();
		settle();
		for (ListView list : lists) {
			assertEquals(0, items(list));
		}
	}

	/** Pulls up once without a fix, which the server refuses, then once more with one. */
	private static void pullUpFailingOnceThenAgain(Activity screen, Runnable pullUp) {
		// With bdLocation cleared the first pull-up goes out without coordinates; locate() then
		// restores a fix, so the second pull-up can succeed.
		AzkHelper.getApp(screen).bdLocation = null;
		pullUp.run();
		TestSupport.idle();
		TestSupport.locate();
		pullUp.run();
		TestSupport.idle();
	}

	/**
	 * Users 7810 onward each report a position by calling NEAR_USER, which pushes the nearby list
	 * past one page. secondPage is the first id the server returns for page 2 at the searcher's
	 * location.
	 */
	@Test
	public void peopleNearbyAskAgainForAPageThatFailed() throws Exception {
		// more people with a position (in 北京, behind the seed's 上海 users) than a page holds
		for (int i = 0; i < Constants.PER_PAGE + 1; i++) {
			TestSupport.signIn("78" + (10 + i));
			Http.get(Api.NEAR_USER).with("lat", "39.937").with("lng", "116.403").go().release();
		}
		TestSupport.signIn("7801");
		TestSupport.locate();
		String secondPage = JSON.parseArray(Http.get(Api.NEAR_USER).with("lat", "31.2304").with("lng", "121.4737")
				.with("page", 2).go().stringBody()).getJSONObject(0).getString("id");

		FindUser find = TestSupport.open(FindUser.class, new Intent());
		NearyUserFragment near = (NearyUserFragment) TestSupport.page(find, 1);
		pullUpFailingOnceThenAgain(find, near::loadMore);
		// Index PER_PAGE is the first row of page 2, so a match shows that the failed page was
		// asked for again rather than skipped.
		assertEquals(secondPage, rowIds(near.getListView()).get(Constants.PER_PAGE));

		// the other version's list of people nearby
		FindUserMore more = TestSupport.open(FindUserMore.class, new Intent());
		// Tab 3 of FindUserMore is cast to RecommentUserFragment even though it lists nearby
		// people.
		RecommentUserFragment nearMore = (RecommentUserFragment) TestSupport.page(more, 3);
		pullUpFailingOnceThenAgain(more, nearMore::loadMore);
		assertEquals(secondPage, rowIds(nearMore.getListView()).get(Constants.PER_PAGE));
	}

	@Test
	public void searchUserFindsByNicknameOpensAndFollowsFromTheRow() throws Exception {
		String me = TestSupport.signIn("7401").getId();
		SearchUser search = TestSupport.open(SearchUser.class, new Intent());
		EditText edit = (EditText) search.findViewById(R.id.search_edit);
		ListView list = (ListView) search.findViewById(android.R.id.list);

		// An empty query with IME_ACTION_SEARCH must leave the adapter unset, meaning no result
		// list was built.
		edit.setText("");
		edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertNull("an empty name is not searched", list.getAdapter());

		edit.setText("甜甜");
		edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		TestSupport.idle();
		assertEquals(Arrays.asList("4"), rowIds(list));

		View found = list.getAdapter().getView(0, null, list);
		// The follow tap and the later item click use the same row view, so that button's level
		// shows the result of the tap.
		found.findViewById(R.id.action_friend).performClick();
		TestSupport.idle();
		assertEquals(1, level(found.findViewById(R.id.action_friend)));
		assertTrue(TestSupport.listed(Api.FOLLOWING_LIST, me).contains("4"));

		list.performItemClick(found, 0, 0);
		Intent home = shadowOf(search).getNextStartedActivity();
		assertEquals(HomePage.class.getName(), home.getComponent().getClassName());
		assertEquals("4", home.getStringExtra("id"));
	}

	/**
	 * Three accounts make sure the search for the shared default nickname returns at least two
	 * people other than me. tapQuickly presses each pair of buttons in fast succession, and every
	 * tap must reach the server instead of being merged or dropped.
	 */
	@Test
	public void quickFollowTapsOnTwoPeopleEachReachTheServer() throws Exception {
		TestSupport.signIn("7902");
		TestSupport.signIn("7903");
		String me = TestSupport.signIn("7901").getId();
		SearchUser search = TestSupport.open(SearchUser.class, new Intent());
		EditText edit = (EditText) search.findViewById(R.id.search_edit);
		edit.setText("微博用户");
		edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		TestSupport.idle();
		ListView found = (ListView) search.findViewById(android.R.id.list);
		List<View> buttons = new ArrayList<View>();
		// Rows are scanned until two that are not me are found, because my own account matches the
		// search as well.
		for (int i = 0; buttons.size() < 2; i++) {
			if (!me.equals(rowIds(found).get(i))) {
				buttons.add(row(found, i).findViewById(R.id.action_friend));
			}
		}
		TestSupport.tapQuickly(buttons.toArray(new View[0]));
		assertEquals(2, TestSupport.listed(Api.FOLLOWING_LIST, me).size());

		ListView following = listOf(TestSupport.open(FollowingList.class, user(FollowingList.class, me)));
		TestSupport.tapQuickly(row(following, 0).findViewById(R.id.add), row(following, 1).findViewById(R.id.add));
		// Unfollowing both rows of the following list must leave the server's following list
		// empty.
		assertTrue(TestSupport.listed(Api.FOLLOWING_LIST, me).isEmpty());

		FindUser find = TestSupport.open(FindUser.class, new Intent());
		ListView recommended = ((ListFragment) TestSupport.page(find, 0)).getListView();
		TestSupport.tapQuickly(row(recommended, 0).findViewById(R.id.action_friend),
				row(recommended, 1).findViewById(R.id.action_friend));
		assertTrue(TestSupport.listed(Api.FOLLOWING_LIST, me).containsAll(rowIds(recommended).subList(0, 2)));
	}

	/**
	 * The guide flow follows one recommended user and moves on to AddAimeiwei. Confirming there
	 * hands ADD_AIMEIWEI to ActionService, and running that service by hand is what puts user 1 in
	 * my following list.
	 */
	@Test
	public void firstSignInGuideFollowsPeopleThenTheOfficialAccountAndReturnsToLogin() throws Exception {
		String me = TestSupport.signIn("7501").getId();
		AddFriendsGuide guide = TestSupport.open(AddFriendsGuide.class, new Intent());
		ListView recommended = ((ListFragment) TestSupport.page(guide, 0)).getListView();
		String first = rowIds(recommended).get(0);
		View row = recommended.getAdapter().getView(recommended.getHeaderViewsCount(), null, recommended);
		row.findViewById(R.id.action_friend).performClick();
		TestSupport.idle();
		assertTrue(TestSupport.listed(Api.FOLLOWING_LIST, me).contains(first));

		guide.findViewById(R.id.next_step).performClick();
		AddAimeiwei aimeiwei = TestSupport.open(AddAimeiwei.class, shadowOf(guide).getNextStartedActivity());
		assertEquals(View.VISIBLE, aimeiwei.findViewById(R.id.following_aimeiwei).getVisibility());
		aimeiwei.findViewById(R.id.confirm).performClick();

		Intent service = shadowOf(aimeiwei).getNextStartedService();
		assertEquals(Api.ADD_AIMEIWEI, service.getStringExtra("url"));
		TestSupport.runService(ActionService.class, service);
		assertTrue(TestSupport.listed(Api.FOLLOWING_LIST, me).contains("1"));

		Intent login = shadowOf(aimeiwei).getNextStartedActivity();
		assertEquals(Login.class.getName(), login.getComponent().getClassName());
		assertTrue(login.getBooleanExtra("fromGuide", false));
		// After starting Login with fromGuide set, AddAimeiwei finishes itself, so going back does
		// not return to it.
		assertTrue(aimeiwei.isFinishing());
	}
}
