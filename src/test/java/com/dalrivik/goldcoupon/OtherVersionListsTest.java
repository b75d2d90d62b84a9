/*
 * Runs browsing screens under Robolectric: newest and food lists, the tab host, the photo stream,
 * popularity, explore, the city chooser and the topic web view. Tests open a screen directly,
 * reach the adapter behind its pull-to-refresh wrapper, and compare rows with what the server
 * returns through Http or with the JSON cached in preferences. Paging is driven by pull, which
 * calls the wrapper's OnRefreshListener2 read by reflection, just as a user's pull gesture would.
 * Tests that steer location set the baidu.location property and clear it themselves in a finally
 * block.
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
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dalrivik.goldcoupon.activities.ActivityDetailWebView;
import com.dalrivik.goldcoupon.activities.ChooseCity;
import com.dalrivik.goldcoupon.activities.ExploreActivityNew;
import com.dalrivik.goldcoupon.activities.FoodList;
import com.dalrivik.goldcoupon.activities.HotTabhost;
import com.dalrivik.goldcoupon.activities.Newest;
import com.dalrivik.goldcoupon.activities.PhotoStreamActivity;
import com.dalrivik.goldcoupon.activities.PopularityFood;
import com.dalrivik.goldcoupon.activities.Search;
import com.dalrivik.goldcoupon.activities.TopicWebView;
import com.dalrivik.goldcoupon.adapter.DalrivikAdapter;
import com.dalrivik.goldcoupon.config.Api;
import com.dalrivik.goldcoupon.config.Constants;
import com.dalrivik.goldcoupon.http.Http;
import com.dalrivik.goldcoupon.model.FoodNew;
import com.dalrivik.goldcoupon.model.Place;
import com.dalrivik.goldcoupon.model.Story;
import com.dalrivik.goldcoupon.model.StreamNew;
import com.dalrivik.goldcoupon.utils.AzkHelper;
import com.handmark.pulltorefresh.library.PullToRefreshAdapterViewBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/** Browsing screens from other versions of the app, each started directly. */
@RunWith(RobolectricTestRunner.class)
public class OtherVersionListsTest {

	@Before
	public void setUp() {
		// Runs before every test here, so each test starts from the same TestSupport set-up.
		TestSupport.runTasksInLine();
	}

	private static AdapterView<?> list(Activity a, int id) {
		// Adapters and positions belong to the inner AdapterView, not to the pull-to-refresh
		// wrapper found by id.
		return ((PullToRefreshAdapterViewBase<?>) a.findViewById(id)).getRefreshableView();
	}

	@Test
	public void newestShowsTheNewestStoriesAndCachesThem() {
		Newest newest = TestSupport.open(Newest.class, new Intent());

		DalrivikAdapter<Story> adapter = TestSupport.adapter(list(newest, R.id.rank_list));
		// The screen caches the server's JSON under the "newest" preference, so the adapter must
		// match it in size and in its first id.
		JSONArray server = JSON.parseArray(AzkHelper.getStringPref(newest, "newest"));
		assertTrue(adapter.getCount() > 0);
		assertEquals(server.size(), adapter.getCount());
		assertEquals(server.getJSONObject(0).getString("id"), adapter.getData().get(0).getId());
		View row = adapter.getView(0, null, list(newest, R.id.rank_list));
		// A Story keeps its food as a JSON string, which is parsed here to get the name the row
		// must show.
		String foodName = JSON.parseObject(adapter.getData().get(0).getFood()).getString("name");
		assertEquals(foodName, TestSupport.text(row, R.id.food_name));
	}

	/** Pulls the list as the user does: down to refresh it, up to load the next page. */
	private static void pull(Activity a, int id, boolean up) {
		@SuppressWarnings("unchecked")
		PullToRefreshBase<View> view = (PullToRefreshBase<View>) a.findViewById(id);
		// The listener is read from the library's private mOnRefreshListener2 field, so the screen
		// must have registered an OnRefreshListener2; a plain OnRefreshListener would leave this
		// null.
		PullToRefreshBase.OnRefreshListener2<View> listener = ReflectionHelpers.getField(view, "mOnRefreshListener2");
		if (up) {
			listener.onPullUpToRefresh(view);
		} else {
			listener.onPullDownToRefresh(view);
		}
		// Idling lets the load's result land before the caller reads the adapter.
		TestSupport.idle();
	}

	@Test
	public void aRefreshThatFindsNothingNewKeepsThePagesAndTheNextLoadGoesOn() throws Exception {
		TestSupport.signIn("9902");
		String food = null;
		// Twenty-one posts of the same food name, one more than twenty, so reaching them all needs
		// a second page. The food id of the last post is kept for FoodList below.
		for (int i = 0; i < 21; i++) {
			food = TestSupport.story(TestSupport.post("烤麸9902")).getJSONObject("food").getString("id");
		}

		Newest newest = TestSupport.open(Newest.class, new Intent());
		// The order up, down, up loads page two, then refreshes with nothing new, then loads
		// again. The refresh must neither reset paging nor make the third pull add rows already
		// shown.
		pull(newest, R.id.rank_list, true);
		pull(newest, R.id.rank_list, false);
		pull(newest, R.id.rank_list, true);
		Set<String> ids = new HashSet<String>();
		for (Story story : TestSupport.<DalrivikAdapter<Story>>adapter(list(newest, R.id.rank_list)).getData()) {
			assertTrue("twice: " + story.getId(), ids.add(story.getId()));
		}
		assertTrue(ids.size() > 20);

		FoodList foodList = TestSupport.open(FoodList.class, new Intent().putExtra("food_id", food));
		pull(foodList, R.id.rank_list, true);
		pull(foodList, R.id.rank_list, false);
		pull(foodList, R.id.rank_list, true);
		ids.clear();
		for (StreamNew row : TestSupport.<DalrivikAdapter<StreamNew>>adapter(list(foodList, R.id.rank_list)).getData()) {
			assertTrue("twice: " + row.getObject().getId(), ids.add(row.getObject().getId()));
		}
		// FoodList must hold exactly the 21 posts, each once.
		assertEquals(21, ids.size());
	}

	@Test
	public void hotTabhostHoldsFollowingAndSquareTabsAndJumpsToTheSquare() {
		HotTabhost host = TestSupport.open(HotTabhost.class, new Intent());
		TabHost tabHost = host.getTabHost();
		String following = host.getString(R.string.spec_following);
		String square = host.getString(R.string.spec_square);

		// The tab's indicator view is the TextView showing the spec's own label.
		View indicator = shadowOf(shadowOf(tabHost).getSpecByTag(square)).getIndicatorAsView();
		assertEquals(square, ((TextView) indicator).getText().toString());
		// The following tab is in front when the screen opens.
		assertEquals(following, tabHost.getCurrentTabTag());

		// The jump arrives as a broadcast, so it takes effect only after the looper idles.
		host.sendBroadcast(new Intent(host.getString(R.string.action_jump_square)));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(square, tabHost.getCurrentTabTag());

		// a refresh aimed at "hot" is passed on to the tab in front
		host.sendBroadcast(new Intent(host.getString(R.string.action_refresh)).putExtra("tag", host.getString(R.string.hot)));
		shadowOf(Looper.getMainLooper()).idle();
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// The screen re-broadcasts the refresh with the current tab's tag, and the last broadcast
		// sent must name square.
		assertEquals(square, sent.get(sent.size() - 1).getStringExtra("tag"));
	}

	@Test
	public void photoStreamListsTheStoriesOfOneFoodNewestFirst() {
		PhotoStreamActivity stream = TestSupport.open(PhotoStreamActivity.class,
				new Intent().putExtra("food_id", "1"));

		DalrivikAdapter<StreamNew> adapter = TestSupport.adapter(list(stream, R.id.list));
		assertTrue(adapter.getCount() >= 2);
		for (StreamNew row : adapter.getData()) {
			assertEquals("1", row.getObject().getFood().getId());
		}
		// created_at is compared as a string, which orders the rows correctly as long as both use
		// the same timestamp format.
		assertTrue(adapter.getData().get(0).getCreatedAt().compareTo(adapter.getData().get(1).getCreatedAt()) >= 0);
		View row = adapter.getView(0, null, list(stream, R.id.list));
		assertEquals("葱油拌面", TestSupport.text(row, R.id.food_name));
	}

	@Test
	public void photoStreamRowsShowNoDistanceOnceTheFixIsGone() throws Exception {
		// A fix is needed so that rows show distances to begin with.
		TestSupport.locate();
		PhotoStreamActivity stream = TestSupport.open(PhotoStreamActivity.class,
				new Intent().putExtra("food_id", "1"));
		AdapterView<?> list = list(stream, R.id.list);
		DalrivikAdapter<StreamNew> adapter = TestSupport.adapter(list);
		// a want row, as a feed sends one, after the stream's post rows
		JSONObject want = JSON.parseArray(
				Http.get(String.format(Api.PHOTO_STREAM, "1")).go().stringBody()).getJSONObject(0);
		// Changing the verb of a copied post row to "want" makes a row of the other kind, which
		// shows its distance in a different view (distance rather than food_distance).
		want.put("verb", "want");
		adapter.getData().add(want.toJavaObject(StreamNew.class));
		int wantAt = adapter.getCount() - 1;
		View post = adapter.getView(0, null, list);
		View wanted = adapter.getView(wantAt, null, list);
		assertFalse(TestSupport.text(post, R.id.food_distance).isEmpty());
		assertFalse(TestSupport.text(wanted, R.id.distance).isEmpty());

		// Clearing the fix and then rebinding the recycled views must empty both distance fields,
		// not leave the earlier text.
		AzkHelper.getApp(stream).bdLocation = null;
		// Item 1 is bound into the view built for item 0, the way ListView reuses rows.
		adapter.getView(1, post, list);
		adapter.getView(wantAt, wanted, list);
		assertEquals("", TestSupport.text(post, R.id.food_distance));
		assertEquals("", TestSupport.text(wanted, R.id.distance));
	}

	@Test
	public void foodListShowsWhoPhotographedTheFoodAndCachesIt() {
		FoodList foodList = TestSupport.open(FoodList.class,
				new Intent().putExtra("food_id", "6").putExtra("food_name", "拿铁"));

		assertEquals("拿铁", ((TextView) foodList.findViewById(R.id.title)).getText().toString());
		DalrivikAdapter<StreamNew> adapter = TestSupport.adapter(list(foodList, R.id.rank_list));
		assertTrue(adapter.getCount() > 0);
		View row = adapter.getView(0, null, list(foodList, R.id.rank_list));
		assertEquals(adapter.getData().get(0).getActor().getNickname(), TestSupport.text(row, R.id.username));
		// The cache key is "food_list_" followed by the food id, so food 6 is stored under
		// food_list_6.
		assertFalse(AzkHelper.getStringPref(foodList, "food_list_6").isEmpty());
	}

	@Test
	public void popularityListsTheHottestFoodsThenTheLatest() {
		PopularityFood popularity = TestSupport.open(PopularityFood.class, new Intent());

		ArrayList<FoodNew> hottest = popularityList(popularity, 0);
		assertTrue(hottest.size() > 1);
		for (int i = 1; i < hottest.size(); i++) {
			// Neighbours are compared with >=, so ties in want count pass.
			assertTrue(hottest.get(i - 1).getWantCount() >= hottest.get(i).getWantCount());
		}

		popularity.findViewById(R.id.newest_tab).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(((android.widget.CheckedTextView) popularity.findViewById(R.id.newest_tab)).isChecked());
		// The newest page holds the same number of foods as the hottest page.
		assertEquals(hottest.size(), popularityList(popularity, 1).size());
	}

	@Test
	public void leavingPopularityBeforeTheFirstLoadLoadsNothing() {
		ActivityController<PopularityFood> screen = Robolectric.buildActivity(PopularityFood.class).setup();
		// The adapter's live data list is kept, so anything loaded after leaving the screen would
		// still show up in it.
		ArrayList<FoodNew> hottest = popularityList(screen.get(), 0);
		screen.pause().stop().destroy();
		// The wait runs 100 ms past the screen's refresh delay, so a load scheduled before destroy
		// would have run by now.
		TestSupport.idleFor(Constants.REFRESH_TIME_DELAY + 100);
		assertTrue(hottest.isEmpty());
	}

	private static ArrayList<FoodNew> popularityList(FragmentActivity activity, int position) {
		// Returns the adapter's own data list, not a copy, so later loads are visible through it.
		AdapterView<?> list = ((PullToRefreshAdapterViewBase<?>) TestSupport.page(activity, position).getView()
				.findViewById(R.id.list)).getRefreshableView();
		return TestSupport.<DalrivikAdapter<FoodNew>>adapter(list).getData();
	}

	@Test
	public void exploreLocatesListsTheCitysFoodsAndWantsOne() throws Exception {
		TestSupport.signIn("9901");
		ExploreActivityNew explore = TestSupport.open(ExploreActivityNew.class, new Intent());

		// The title joins the app name with the city the screen located, here 上海.
		assertEquals("爱美味-上海", ((TextView) explore.findViewById(R.id.title)).getText().toString());
		@SuppressWarnings("unchecked")
		AdapterView<Adapter> list = (AdapterView<Adapter>) explore.findViewById(R.id.explore_listview);
		DalrivikAdapter<FoodNew> adapter = TestSupport.adapter(list);
		assertTrue(adapter.getCount() > 0);
		for (FoodNew food : adapter.getData()) {
			assertEquals("上海", food.getShop().getCity());
		}

		FoodNew food = adapter.getData().get(0);
		View row = adapter.getView(0, null, list);
		assertEquals(food.getName(), TestSupport.text(row, R.id.food_name));
		int wants = food.getWantCount();
		row.findViewById(R.id.want_indicator).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// The count on the row goes up by one as soon as the want response is handled.
		assertEquals(String.valueOf(wants + 1), TestSupport.text(row, R.id.want_num));
		// per_page 20 is meant to include the wanted food in the page read back; a food missing
		// from that page is not checked.
		String body = Http.get(Api.EXPLORE).with("city", "上海").with("per_page", 20).go().stringBody();
		for (FoodNew f : JSON.parseArray(body, FoodNew.class)) {
			if (f.getId().equals(food.getId())) {
				assertTrue(f.isWanted());
				assertEquals(wants + 1, f.getWantCount());
			}
		}
	}

	@Test
	public void exploreAsksTheSearchScreenForATagAndListsItsFoods() {
		ExploreActivityNew explore = TestSupport.open(ExploreActivityNew.class, new Intent());
		explore.findViewById(R.id.searchButton).performClick();
		// The search button starts Search for a result under SEARCH_REQUESTCODE, and the same
		// intent is used to hand the result back.
		ShadowActivity.IntentForResult search = shadowOf(explore).getNextStartedActivityForResult();
		assertEquals(Search.class.getName(), search.intent.getComponent().getClassName());
		assertEquals(ExploreActivityNew.SEARCH_REQUESTCODE, search.requestCode);

		// Returning tag "面" must set the search title and reload the list with the foods carrying
		// that tag.
		shadowOf(explore).receiveResult(search.intent, Activity.RESULT_OK, new Intent().putExtra("tag", "面"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("面", TestSupport.text(explore, R.id.search_title));
		List<String> names = new ArrayList<String>();
		for (FoodNew food : TestSupport.<DalrivikAdapter<FoodNew>>adapter((AdapterView<?>) explore.findViewById(R.id.explore_listview)).getData()) {
			names.add(food.getName());
		}
		assertEquals(2, names.size());
		assertTrue(names.contains("葱油拌面") && names.contains("大排面"));
	}

	@Test
	public void aRecycledExploreRowKeepsNothingOfTheFoodBefore() {
		ExploreActivityNew explore = TestSupport.open(ExploreActivityNew.class, new Intent());
		ListView list = (ListView) explore.findViewById(R.id.explore_listview);
		DalrivikAdapter<FoodNew> adapter = TestSupport.adapter(list);
		View row = adapter.getView(0, null, list);
		// The first row starts with a picture, so the check below can see whether the reused row
		// clears it.
		assertNotNull(((ImageView) row.findViewById(R.id.image)).getDrawable());

		// a food with no name, shop, distance or photo
		adapter.getData().add(JSON.parseObject("{\"id\":\"99\"}", FoodNew.class));
		adapter.getView(adapter.getCount() - 1, row, list);
		assertEquals("", TestSupport.text(row, R.id.food_name));
		assertEquals("", TestSupport.text(row, R.id.food_shop));
		assertEquals("", TestSupport.text(row, R.id.food_distance));
		// The drawable must be null, not the previous food's image.
		assertNull(((ImageView) row.findViewById(R.id.image)).getDrawable());
	}

	@Test
	public void exploreScrolledToItsNextPageRowAppendsTheNextPage() throws Exception {
		TestSupport.signIn("9902");
		// A full page of new foods, so the Beijing list fills a page and shows the next-page row.
		TestSupport.newFoods("京味小吃", Constants.PER_PAGE);
		// The property holds latitude, longitude, city and address; the explore request below
		// sends the same city and coordinates.
		System.setProperty("baidu.location", "39.937,116.403,北京市,北京市东城区南锣鼓巷5号");
		try {
			ExploreActivityNew explore = TestSupport.open(ExploreActivityNew.class, new Intent());
			ListView list = (ListView) explore.findViewById(R.id.explore_listview);
			DalrivikAdapter<FoodNew> adapter = TestSupport.adapter(list);
			// The row right after a full page is the next-page row, which has no item.
			assertNull("a full page ends in the next-page row", adapter.getItem(Constants.PER_PAGE));

			// Scrolling to the next-page row is what triggers loading page 2; the 100 ms idle lets
			// it land.
			list.setSelection(Constants.PER_PAGE);
			TestSupport.idleFor(100);
			String body = Http.get(Api.EXPLORE).with("city", "北京").with("lat", "39.937").with("lng", "116.403")
					.with("page", 2).go().stringBody();
			// After the append, position PER_PAGE holds page 2's first food from the server.
			assertEquals(JSON.parseArray(body, FoodNew.class).get(0).getId(), adapter.getItem(Constants.PER_PAGE).getId());
		} finally {
			System.clearProperty("baidu.location");
		}
	}

	@Test
	public void chooseCityListsTheServedCitiesAndReturnsTheOneTapped() {
		ChooseCity choose = TestSupport.open(ChooseCity.class, new Intent());
		ListView list = choose.getListView();

		// The first city shown is 上海.
		assertEquals("上海", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.text))
				.getText().toString());
		// Header views are left out of the count, so only real city rows count.
		int cities = list.getAdapter().getCount() - list.getHeaderViewsCount();
		assertTrue(cities >= 2);
		Place beijing = null;
		int position = -1;
		// The scan starts after the header views and keeps the position of 北京 for the click.
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
			Place p = (Place) list.getAdapter().getItem(i);
			if (p.getName().equals("北京")) {
				beijing = p;
				position = i;
			}
		}
		// The tapped city comes back as a serializable Place under "city", and the screen then
		// finishes with RESULT_OK.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);

		assertTrue(choose.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(choose).getResultCode());
		Place chosen = (Place) shadowOf(choose).getResultIntent().getSerializableExtra("city");
		assertEquals("北京", chosen.getName());
		// Coordinates are compared with a 1e-9 tolerance because they are doubles.
		assertEquals(beijing.getLoc()[0], chosen.getLoc()[0], 1e-9);
	}

	@Test
	public void topicWebViewLoadsTheTopicsPageAndOpensOtherLinksOutside() {
		TopicWebView topic = TestSupport.open(TopicWebView.class, new Intent());
		WebView webView = ((PullToRefreshWebView) topic.findViewById(R.id.webview)).getRefreshableView();

		assertEquals("活动", ((TextView) topic.findViewById(R.id.title)).getText().toString());
		// The page loaded on open is Api.ACTIVITY_NEW_URL.
		assertEquals(Api.ACTIVITY_NEW_URL, shadowOf(webView).getLastLoadedUrl());

		String outside = Api.BASE_URL + "/web/stories/1";
		// A link outside the topics page returns true, and the screen opens it in
		// ActivityDetailWebView with the url passed along.
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, outside));
		Intent next = shadowOf(topic).getNextStartedActivity();
		assertEquals(ActivityDetailWebView.class.getName(), next.getComponent().getClassName());
		assertEquals(outside, next.getStringExtra("url"));
		// A link that only adds a query to the topics page returns false, so it stays in this web
		// view.
		assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
				Api.ACTIVITY_NEW_URL + "?page=2"));
	}
}
