/*
 * Drives the following feed, comments, wants and who-wanted lists through real activities against
 * the server Http talks to. Most tests build their data as freshly signed-in users through
 * TestSupport and Http, open the screen with TestSupport.open, and then check both the rendered
 * rows and the server's reply, so the UI and the server must agree for a test to pass. Each test
 * uses its own fixed numeric user names. Clicks are followed by idle or idleFor so that work the
 * UI posts has finished before the next assertion.
 */
package com.dalrivik.goldcoupon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.LevelListDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.dalrivik.goldcoupon.activities.CommentList;
import com.dalrivik.goldcoupon.activities.Following;
import com.dalrivik.goldcoupon.activities.WantUserList;
import com.dalrivik.goldcoupon.activities.base.BaseActionListActivity;
import com.dalrivik.goldcoupon.adapter.DalrivikAdapter;
import com.dalrivik.goldcoupon.config.Api;
import com.dalrivik.goldcoupon.config.Constants;
import com.dalrivik.goldcoupon.http.Http;
import com.dalrivik.goldcoupon.model.Comment;
import com.dalrivik.goldcoupon.model.Story;
import com.dalrivik.goldcoupon.model.StreamNew;
import com.dalrivik.goldcoupon.model.User;
import com.dalrivik.goldcoupon.parser.StoryParser;
import com.dalrivik.goldcoupon.utils.AzkHelper;
import com.dalrivik.goldcoupon.utils.DatetimeHelper;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J6 following feed, J8 comments, J9 want from lists, J10 who wanted a food. */
@RunWith(RobolectricTestRunner.class)
public class FollowingJobsTest {

	@Before
	public void setUp() {
		// Background tasks run in line with the test thread, so requests started by a click finish
		// before the following check.
		TestSupport.runTasksInLine();
	}

	/** A new user following one other new user, who wanted 卤煮火烧 (story 7, in 北京, so the 上海 search counts hold) and then posted 炒肝. */
	private Following feedOfANewFollower(String uid) throws Exception {
		// The poster is uid + "0", so a caller's uid must not have that twin in use elsewhere. The
		// poster wants before posting, which is why the post comes first in a newest-first feed.
		String posterId = TestSupport.signIn(uid + "0").getId();
		Http.post(String.format(Api.WANT, "7")).go();
		TestSupport.post("炒肝");
		// Signing back in as uid makes uid the follower, and Following then loads as that user.
		TestSupport.signIn(uid);
		Http.post(Api.ADD_FRIEND).with("target_id", posterId).go();
		return TestSupport.open(Following.class, new Intent());
	}

	/** The row on screen, or the adapter's view of it when it lies below the screen. */
	private static View row(ListView list, int index) {
		// Adapter positions count header views first; with one header, index 0 maps to position 1.
		int position = list.getHeaderViewsCount() + index;
		// getChildAt takes an index among the visible children, hence the subtraction. A row
		// scrolled out of view gives null, and the adapter then builds a fresh view for the same
		// position.
		View v = list.getChildAt(position - list.getFirstVisiblePosition());
		return v != null ? v : list.getAdapter().getView(position, null, list);
	}

	private static StreamNew item(ListView list, int index) {
		return (StreamNew) list.getAdapter().getItem(list.getHeaderViewsCount() + index);
	}

	@Test
	public void feedShowsFollowedUsersStoriesNewestFirst() throws Exception {
		Following following = feedOfANewFollower("4401");
		ListView list = following.getListView();
		// Only data rows are counted, with headers and footers subtracted: two rows, the post and
		// the earlier want.
		assertEquals(2, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
		assertEquals("post", item(list, 0).getVerb());
		assertEquals("炒肝", ((TextView) row(list, 0).findViewById(R.id.food_name)).getText().toString());
		assertEquals("胡同卤煮", ((TextView) row(list, 0).findViewById(R.id.food_shop)).getText().toString());
		assertEquals("want", item(list, 1).getVerb());
		// A want row shows the 称赞了 prefix before the food name, in the same name field.
		assertEquals("称赞了 卤煮火烧", ((TextView) row(list, 1).findViewById(R.id.food_name)).getText().toString());
		// 第一页缓存在 prefs 里, 下次打开先显示
		assertTrue(AzkHelper.getStringPref(following, "following_timeline").contains("炒肝"));
	}

	@Test
	public void aFeedRowShowsNoDistanceOnceTheFixIsGone() throws Exception {
		TestSupport.locate();
		Following following = feedOfANewFollower("4408");
		ListView list = following.getListView();
		View post = row(list, 0);
		assertFalse(((TextView) post.findViewById(R.id.food_distance)).getText().toString().isEmpty());

		// Clearing the stored location and rebinding the same view, as a recycled row would be,
		// means the distance must be emptied rather than kept from the previous bind.
		AzkHelper.getApp(following).bdLocation = null;
		list.getAdapter().getView(list.getHeaderViewsCount(), post, list);
		assertEquals("", ((TextView) post.findViewById(R.id.food_distance)).getText().toString());
	}

	@Test
	public void wantOnAFeedRowTogglesTheStory() throws Exception {
		Following following = feedOfANewFollower("4402");
		View post = row(following.getListView(), 0);
		View want = post.findViewById(R.id.action_want);
		TextView num = (TextView) post.findViewById(R.id.want_num);
		String storyId = item(following.getListView(), 0).getObject().getId();
		// The count is read from the server rather than from the row, so the check does not depend
		// on what the feed cached.
		int before = TestSupport.story(storyId).getIntValue("want_count");

		want.performClick();
		TestSupport.idle();
		// Level 1 of the LevelListDrawable is the wanted look and level 0 the plain one.
		assertEquals(1, ((LevelListDrawable) want.getBackground()).getLevel());
		assertEquals(String.valueOf(before + 1), num.getText().toString());
		assertEquals(before + 1, TestSupport.story(storyId).getIntValue("want_count"));

		// A second click must undo the first on both the button and the server count.
		want.performClick();
		TestSupport.idle();
		assertEquals(0, ((LevelListDrawable) want.getBackground()).getLevel());
		assertEquals(before, TestSupport.story(storyId).getIntValue("want_count"));
	}

	@Test
	public void commentFromTheFeedPostsAndPatchesTheFeed() throws Exception {
		Following following = feedOfANewFollower("4403");
		ListView list = following.getListView();
		row(list, 0).findViewById(R.id.action_comment).performClick();
		Intent toComments = shadowOf(following).getNextStartedActivity();
		assertEquals(CommentList.class.getName(), toComments.getComponent().getClassName());
		// The post extra asks CommentList to open ready for writing.
		assertTrue(toComments.getBooleanExtra("post", false));

		CommentList comments = TestSupport.open(CommentList.class, toComments);
		EditText edit = (EditText) comments.findViewById(R.id.post_edit);
		// 空评论不发
		comments.findViewById(R.id.post).performClick();
		TestSupport.idle();
		// The activity staying open is the sign that nothing was sent.
		assertFalse(comments.isFinishing());

		edit.setText("看着就饿了");
		comments.findViewById(R.id.post).performClick();
		TestSupport.idleFor(100);
		assertTrue(comments.isFinishing());
		String storyId = toComments.getStringExtra("id");
		// The new comment must be the last element of the server's list for this story.
		JSONArray onServer = JSON.parseArray(Http.get(String.format(Api.POST_COMMENT, storyId)).go().stringBody());
		assertEquals("看着就饿了", onServer.getJSONObject(onServer.size() - 1).getString("text"));
		// action_refresh_following 把新评论放进关注列表那一行
		assertEquals("看着就饿了", item(list, 0).getObject().getComments()[0].getText());
	}

	@Test
	public void aRecycledCommentRowShowsItsOwnTimeAndUser() throws Exception {
		TestSupport.signIn("4409");
		CommentList comments = TestSupport.open(CommentList.class, new Intent().putExtra("id", "1"));
		ListView list = ((PullToRefreshListView) comments.findViewById(R.id.list)).getRefreshableView();
		DalrivikAdapter<Comment> adapter = TestSupport.adapter(list);
		// the second comment's time has another form
		adapter.replaceAll(new ArrayList<Comment>(JSON.parseArray("[{\"text\":\"好吃\",\"created_at\":\"2013-04-06 09:00:00\","
				+ "\"user\":{\"id\":\"3\",\"nickname\":\"甲\"}},{\"text\":\"真香\",\"created_at\":\"2013-04-06T10:00:00+08:00\","
				+ "\"user\":{\"id\":\"5\",\"nickname\":\"乙\"}}]", Comment.class)));
		// The second bind reuses the first row's view, so any field the adapter leaves untouched
		// would still show the first comment's time or user.
		View row = adapter.getView(0, null, list);
		adapter.getView(1, row, list);
		// After binding the second comment, whose time is in the other form, the time must be
		// empty rather than the first comment's.
		assertEquals("", ((TextView) row.findViewById(R.id.post_time)).getText().toString());
		row.findViewById(R.id.image).performClick();
		// The avatar must open user 5, the second comment's user, not user 3 from the earlier
		// bind.
		assertEquals("5", shadowOf(comments).getNextStartedActivity().getStringExtra("id"));
	}

	@Test
	public void wantCountOpensWhoWantedAndFollowsFromTheRow() throws Exception {
		Following following = feedOfANewFollower("4404");
		// 另一个新用户想吃这张炒肝
		String wanterId = TestSupport.signIn("4414").getId();
		Http.post(String.format(Api.WANT, item(following.getListView(), 0).getObject().getId())).go();
		// Back as the feed owner, so the follow from the wanters list is done by this user.
		String me = TestSupport.signIn("4404").getId();
		row(following.getListView(), 0).findViewById(R.id.want_num).performClick();
		Intent toWanters = shadowOf(following).getNextStartedActivity();
		assertEquals(WantUserList.class.getName(), toWanters.getComponent().getClassName());

		WantUserList wanters = TestSupport.open(WantUserList.class, toWanters);
		ListView list = wanters.getListView();
		int position = list.getHeaderViewsCount();
		// The scan has no bound, so it needs the wanter to be listed, which the want above makes
		// true.
		while (!wanterId.equals(((User) list.getAdapter().getItem(position)).getId())) {
			position++;
		}
		View add = list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.add);
		assertEquals(0, ((LevelListDrawable) add.getBackground()).getLevel());
		add.performClick();
		TestSupport.idle();
		assertEquals(1, ((LevelListDrawable) add.getBackground()).getLevel());
		// The follow is checked in the server's following list for me, not only on the button.
		assertTrue(TestSupport.listed(Api.FOLLOWING_LIST, me).contains(wanterId));
	}

	/** A row's post time counts calendar days, also over a night that changes the clocks (Berlin, 31 March 2024). */
	@Test
	public void postTimesCountCalendarDaysAcrossADaylightSavingChange() {
		// The default zone is saved and restored in finally, so later tests keep their zone even
		// when the assertion fails.
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
		try {
			Calendar posted = Calendar.getInstance();
			posted.set(2024, Calendar.MARCH, 30, 12, 0, 0);
			Calendar now = Calendar.getInstance();
			now.set(2024, Calendar.APRIL, 1, 12, 0, 0);
			// Both times are at noon two calendar days apart, yet only 47 hours lie between them
			// across the clock change; 前天 shows the count is by days.
			assertEquals("前天", DatetimeHelper.formatDateUsingReadable(posted.getTime(), now.getTime()));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void quickTapsOnTwoRowsEachReachTheServer() throws Exception {
		TestSupport.signIn("4409");
		// Two stories by one user, and two other users then want story a, so its food's who-wanted
		// list holds exactly those two.
		String a = TestSupport.post("豆汁4409"), b = TestSupport.post("焦圈4409");
		String first = TestSupport.signIn("4419").getId();
		Http.post(String.format(Api.WANT, a)).go();
		String second = TestSupport.signIn("4429").getId();
		Http.post(String.format(Api.WANT, a)).go();
		String me = TestSupport.signIn("4439").getId();

		// 想吃这道菜的人: follow both quickly
		WantUserList wanters = TestSupport.open(WantUserList.class,
				new Intent().putExtra("food_id", TestSupport.story(a).getJSONObject("food").getString("id")));
		ListView list = wanters.getListView();
		// Both add buttons are tapped through tapQuickly, and the server's following list must
		// then hold both users, so neither tap may be lost.
		TestSupport.tapQuickly(row(list, 0).findViewById(R.id.add), row(list, 1).findViewById(R.id.add));
		assertTrue(TestSupport.listed(Api.FOLLOWING_LIST, me).containsAll(Arrays.asList(first, second)));

		// 列表里的想吃: want both stories quickly
		BaseActionListActivity stories = Robolectric.buildActivity(BaseActionListActivity.class).setup().get();
		// Plain Views carry the want drawable and a parsed Story as tag, which is what doWant
		// reads; each one clicks into the same activity's doWant.
		View[] wants = new View[2];
		String[] ids = {a, b};
		for (int i = 0; i < 2; i++) {
			wants[i] = new View(stories);
			wants[i].setBackground(stories.getResources().getDrawable(R.drawable.level_want_new));
			wants[i].setTag(new StoryParser().parseObject(Http.get(String.format(Api.PHOTO_DETAIL, ids[i])).go().stringBody()));
			wants[i].setOnClickListener(stories::doWant);
		}
		TestSupport.tapQuickly(wants);
		assertTrue(TestSupport.story(a).getBooleanValue("wanted"));
		assertTrue(TestSupport.story(b).getBooleanValue("wanted"));
	}

	@Test
	public void loadingMorePastTheEndSaysSoAndKeepsTheRows() throws Exception {
		Following following = feedOfANewFollower("4405");
		ListView list = following.getListView();
		int rows = list.getAdapter().getCount();
		following.loadMore();
		TestSupport.idleFor(100);
		// A load past the last page must leave the row count unchanged and show the end-of-list
		// toast.
		assertEquals(rows, list.getAdapter().getCount());
		assertEquals("没有更多信息了", ((TextView) following.findViewById(R.id.pull_refresh_toast)).getText().toString());
	}

	@Test
	public void aFailedLoadMoreOfTheFeedOrTheCommentsIsAskedForAgain() throws Exception {
		// a followed user with one page and one more of photos, and of comments on the first photo
		String posterId = TestSupport.signIn("4420").getId();
		String story = TestSupport.post("炒肝");
		// The first post plus PER_PAGE more gives PER_PAGE + 1 photos, and PER_PAGE comments plus
		// the last one gives PER_PAGE + 1 comments: one full page and one extra row each.
		for (int i = 0; i < Constants.PER_PAGE; i++) {
			TestSupport.post("炒肝");
			Http.post(String.format(Api.POST_COMMENT, story)).with("text", "第" + i + "条").go().release();
		}
		Http.post(String.format(Api.POST_COMMENT, story)).with("text", "最后一条").go().release();
		TestSupport.signIn("4421");
		Http.post(Api.ADD_FRIEND).with("target_id", posterId).go().release();

		Following following = TestSupport.open(Following.class, new Intent());
		CommentList comments = TestSupport.open(CommentList.class, new Intent().putExtra("id", story));
		// loadMoreAfterAFailure gives the row count after a failed load and its retry; PER_PAGE +
		// 1 means the failed page was asked for again rather than skipped.
		assertEquals(Constants.PER_PAGE + 1, TestSupport.loadMoreAfterAFailure(following.getListView(), following::loadMore));
		assertEquals(Constants.PER_PAGE + 1, TestSupport.loadMoreAfterAFailure(comments.getListView(), comments::loadMore));
	}

	@Test
	public void emptyFeedShowsItsHintAndRefreshesAfterAnUpload() throws Exception {
		TestSupport.signIn("4407");
		Following following = TestSupport.open(Following.class, new Intent());
		ListView list = following.getListView();
		assertEquals(View.VISIBLE, following.findViewById(R.id.empty).getVisibility());

		TestSupport.post("葱油饼");
		// The upload broadcast is what makes the feed refresh; idleFor(1500) gives that refresh
		// time to finish.
		following.sendBroadcast(new Intent(following.getString(R.string.action_upload_success)));
		TestSupport.idleFor(1500);
		assertEquals("葱油饼", item(list, 0).getObject().getFood().getName());
		assertEquals("已读取到最新信息", ((TextView) following.findViewById(R.id.pull_refresh_toast)).getText().toString());
	}

	@Test
	public void signedOutWantOpensLogin() throws Exception {
		// 列表里的想吃 (BaseActionListActivity.doWant) 未登录直接打开登录
		BaseActionListActivity list = Robolectric.buildActivity(BaseActionListActivity.class).setup().get();
		View want = new View(list);
		want.setBackground(list.getResources().getDrawable(R.drawable.level_want_new));
		list.doWant(want);
		// Exactly one activity starts, the login action, and nothing after it.
		assertEquals(list.getString(R.string.action_login), shadowOf(list).getNextStartedActivity().getAction());
		assertNull(shadowOf(list).getNextStartedActivity());
	}

	@Test
	public void listWantTogglesTheTaggedStory() throws Exception {
		TestSupport.signIn("4406");
		BaseActionListActivity list = Robolectric.buildActivity(BaseActionListActivity.class).setup().get();
		View want = new View(list);
		want.setBackground(list.getResources().getDrawable(R.drawable.level_want_new));
		// 旧版列表的行把 Story 放在想吃按钮的 tag 里
		Story story = new StoryParser().parseObject(Http.get(String.format(Api.PHOTO_DETAIL, "6")).go().stringBody());
		want.setTag(story);
		// The count is taken from the server before the toggle, so each click must move it by
		// exactly one.
		int before = TestSupport.story("6").getIntValue("want_count");
		list.doWant(want);
		TestSupport.idle();
		// doWant flips isWanted on the tagged Story object itself, not on a copy.
		assertTrue(story.isWanted());
		assertEquals(before + 1, TestSupport.story("6").getIntValue("want_count"));
		list.doWant(want);
		TestSupport.idle();
		assertFalse(story.isWanted());
		assertEquals(before, TestSupport.story("6").getIntValue("want_count"));
	}
}
