/*
 * Checks the schedule screens against the server replacement: the food page's toggle button,
 * MySchedule's date list with long-press removal and paging, reuse of a list row, the schedule
 * map's markers and popups, and the schedule API's own rules. Each test signs in under its own
 * uid, so schedules never mix between tests. After each screen action the server's list is read
 * back through scheduleList or Http.get, so the view and the stored state are checked together.
 */
package com.dalrivik.goldcoupon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationOverlay;
import com.dalrivik.goldcoupon.activities.FoodDetailActivity;
import com.dalrivik.goldcoupon.activities.MySchedule;
import com.dalrivik.goldcoupon.activities.map.ScheduleMap;
import com.dalrivik.goldcoupon.adapter.DalrivikAdapter;
import com.dalrivik.goldcoupon.config.Api;
import com.dalrivik.goldcoupon.config.Constants;
import com.dalrivik.goldcoupon.fragment.ScheduleFragment;
import com.dalrivik.goldcoupon.http.Http;
import com.dalrivik.goldcoupon.http.Response;
import com.dalrivik.goldcoupon.model.AMWUser;
import com.dalrivik.goldcoupon.model.Schedule;
import com.dalrivik.goldcoupon.utils.AzkHelper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Schedule: add/remove from the food page, MySchedule's two lists, the schedule map. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleJobsTest {

	@Before
	public void setUp() {
		TestSupport.runTasksInLine();
	}

	/**
	 * System properties live for the whole JVM, so a location code set by one map test must not
	 * reach the next test.
	 */
	@After
	public void clearLocation() {
		System.clearProperty("baidu.location");
	}

	/**
	 * Reads the signed-in user's schedule in the given order ("date" or "distance"), always
	 * measured from the same fixed point, and parses the raw body as a JSON array.
	 */
	private static JSONArray scheduleList(String order) throws Exception {
		String body = Http.get(Api.SCHEDULE_LIST).with("order", order).with("lat", "31.2304").with("lng", "121.4737")
				.go().stringBody();
		return JSON.parseArray(body);
	}

	/**
	 * Collects food.id from each entry in reply order, e.g.
	 * [{"food":{"id":"3"}},{"food":{"id":"1"}}] gives [3, 1]; an entry without a food object fails
	 * with a NullPointerException.
	 */
	private static List<String> foodIds(JSONArray schedule) {
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < schedule.size(); i++) {
			ids.add(schedule.getJSONObject(i).getJSONObject("food").getString("id"));
		}
		return ids;
	}

	/** Taps a marker as the map would (the overlay's onTap(int)). */
	private static void tap(ItemizedOverlay<?> overlay, int index) throws Exception {
		// getDeclaredMethod looks only at the overlay's own class, so that class must declare
		// onTap(int) itself; setAccessible lets a protected or private override be called.
		Method onTap = overlay.getClass().getDeclaredMethod("onTap", int.class);
		onTap.setAccessible(true);
		onTap.invoke(overlay, index);
	}

	private static ListView listOf(Fragment fragment) {
		// Works only once the fragment has created its view; the list is the one under the
		// platform id android.R.id.list.
		return (ListView) fragment.getView().findViewById(android.R.id.list);
	}

	@Test
	public void addFromTheFoodPageThenMyScheduleListsItAndALongPressRemovesIt() throws Exception {
		TestSupport.signIn("5501");
		FoodDetailActivity page = TestSupport.open(FoodDetailActivity.class, new Intent().putExtra("food_id", "4"));
		TextView button = (TextView) page.findViewById(R.id.schedule_button);
		assertEquals("放入行程", button.getText().toString());
		button.performClick();
		TestSupport.idle();
		assertEquals("取消行程", button.getText().toString());
		// The label alone could change on the screen without a request; reading the server proves
		// the add really landed.
		assertEquals(1, scheduleList("date").size());

		MySchedule schedule = TestSupport.open(MySchedule.class, new Intent());
		ListView rows = listOf(TestSupport.page(schedule, 0));
		// Header rows come before the data, so the first schedule item sits at position header,
		// not at 0.
		int header = rows.getHeaderViewsCount();
		Schedule row = (Schedule) rows.getAdapter().getItem(header);
		assertEquals("双皮奶", row.getFood().getName());
		assertEquals(1, ScheduleFragment.count);

		// The long press is sent straight to the list's listener, with a null view, at the first
		// data row; the confirm dialog it raises is then accepted.
		rows.getOnItemLongClickListener().onItemLongClick(rows, null, header, header);
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		// Data rows are the adapter count less headers and footers; e.g. one header, one footer
		// and a count of 2 leave 0.
		assertEquals(0, rows.getAdapter().getCount() - header - rows.getFooterViewsCount());
		assertEquals(0, scheduleList("date").size());

		// the page's button removes too
		button.performClick();
		TestSupport.idle();
		// The food page was not updated by the removal on MySchedule, so the first click above
		// still acts as a remove and ends on the add label; the next two clicks add and remove
		// again.
		assertEquals("放入行程", button.getText().toString());
		button.performClick();
		TestSupport.idle();
		assertEquals(1, scheduleList("date").size());
		button.performClick();
		TestSupport.idle();
		assertEquals(0, scheduleList("date").size());
	}

	/** A new user whose schedule holds one food more than a page; returns the user. */
	private static AMWUser aScheduleOfMoreThanAPage(String uid) throws Exception {
		AMWUser me = TestSupport.signIn(uid);
		// PER_PAGE + 1 new foods, named after the uid, so the first page load leaves exactly one
		// entry for the next page.
		for (String food : TestSupport.newFoods("行程" + uid + "号菜", Constants.PER_PAGE + 1)) {
			Http.post(Api.ADD_TO_SCHEDULE).with("food_id", food).go().release();
		}
		return me;
	}

	/** The date-ordered list: the server's whole schedule and the rows shown. */
	private static void assertAllShown(ListView rows) throws Exception {
		List<String> shown = new ArrayList<String>();
		for (int i = rows.getHeaderViewsCount(); i < rows.getAdapter().getCount() - rows.getFooterViewsCount(); i++) {
			shown.add(((Schedule) rows.getAdapter().getItem(i)).getFood().getId());
		}
		// per_page 100 asks for the whole schedule in one reply, as long as it holds no more than
		// 100 entries, so the shown rows must match the server's full date order with no gap and
		// no repeat.
		assertEquals(foodIds(JSON.parseArray(Http.get(Api.SCHEDULE_LIST).with("order", "date").with("per_page", 100)
				.go().stringBody())), shown);
	}

	@Test
	public void afterALongPressRemovalPullingUpStillLoadsTheRest() throws Exception {
		// Removing the first row leaves exactly PER_PAGE entries on the server, so the one beyond
		// the first page must still arrive through loadMore.
		aScheduleOfMoreThanAPage("5504");
		MySchedule schedule = TestSupport.open(MySchedule.class, new Intent());
		ScheduleFragment byDate = (ScheduleFragment) TestSupport.page(schedule, 0);
		ListView rows = listOf(byDate);
		int header = rows.getHeaderViewsCount();
		rows.getOnItemLongClickListener().onItemLongClick(rows, null, header, header);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle();

		byDate.loadMore();
		TestSupport.idle();
		assertAllShown(rows);
	}

	@Test
	public void aPullUpThatFailedIsAskedForAgain() throws Exception {
		AMWUser me = aScheduleOfMoreThanAPage("5505");
		MySchedule schedule = TestSupport.open(MySchedule.class, new Intent());
		ScheduleFragment byDate = (ScheduleFragment) TestSupport.page(schedule, 0);
		// the session has run out: the server refuses the next page
		AzkHelper.getApp(schedule).setUser(me.getId(), "stale-token", me.getNickname());
		// The id and nickname set above are the user's own, so only the token differs; this
		// pull-up is the one the server refuses.
		byDate.loadMore();
		TestSupport.idle();

		// Signing in again stores a token the server accepts; the second loadMore must ask for the
		// same page again and leave the whole schedule shown.
		TestSupport.signIn("5505");
		byDate.loadMore();
		TestSupport.idle();
		assertAllShown(listOf(byDate));
	}

	@Test
	public void leavingMyScheduleBeforeItsFirstLoadLoadsNothing() throws Exception {
		TestSupport.signIn("5506");
		Http.post(Api.ADD_TO_SCHEDULE).with("food_id", "1").go().release();
		// setup() brings the screen to resumed; it is then torn down at once, before any idle lets
		// its first load run.
		ActivityController<MySchedule> screen = Robolectric.buildActivity(MySchedule.class).setup();
		ListView rows = listOf(TestSupport.page(screen.get(), 0));
		screen.pause().stop().destroy();
		// Idling 100 ms past REFRESH_TIME_DELAY lets any delayed refresh fire; the list must still
		// hold no data rows.
		TestSupport.idleFor(Constants.REFRESH_TIME_DELAY + 100);
		assertEquals(0, rows.getAdapter().getCount() - rows.getHeaderViewsCount() - rows.getFooterViewsCount());
	}

	@Test
	public void aRecycledRowShowsNoPlaceForAFoodWithoutAShop() throws Exception {
		TestSupport.signIn("5507");
		Http.post(Api.ADD_TO_SCHEDULE).with("food_id", "1").go().release();
		MySchedule schedule = TestSupport.open(MySchedule.class, new Intent());
		ListView rows = listOf(TestSupport.page(schedule, 0));
		DalrivikAdapter<Schedule> adapter = TestSupport.adapter(rows);
		View row = adapter.getView(0, null, rows);
		assertEquals("上海 徐汇区", TestSupport.text(row, R.id.distriction));

		adapter.getData().add(JSON.parseObject("{\"food\":{\"id\":\"99\",\"name\":\"小馄饨\"}}", Schedule.class));
		// Passing the earlier row as convertView reuses it, so the district text must be cleared
		// for the shopless food instead of keeping food 1's.
		adapter.getView(1, row, rows);
		assertEquals("", TestSupport.text(row, R.id.distriction));
	}

	@Test
	public void theScheduleMapMarksEachShopAndItsPopupOpensTheFood() throws Exception {
		TestSupport.signIn("5502");
		for (String food : new String[] {"1", "2", "3"}) {
			assertEquals(200, Http.post(Api.ADD_TO_SCHEDULE).with("food_id", food).go().getStatusCode());
		}
		ScheduleMap map = TestSupport.open(ScheduleMap.class, new Intent());
		MapView mapView = (MapView) map.findViewById(R.id.map_view);
		// The location overlay comes first and the shop markers second, so the shops are read from
		// index 1.
		assertTrue(mapView.getOverlays().get(0) instanceof MyLocationOverlay);
		ItemizedOverlay<?> shops = (ItemizedOverlay<?>) mapView.getOverlays().get(1);
		// foods 1 and 2 share a shop: two markers, northern first
		assertEquals(2, shops.getAllItem().size());
		assertEquals("甜蜜时光", shops.getItem(0).getTitle());
		assertEquals("老弄堂面馆", shops.getItem(1).getTitle());

		// Tapping marker 0 adds the popup as the map view's only child; clicking that popup starts
		// the food page for food 3.
		tap(shops, 0);
		assertEquals(1, mapView.getChildCount());
		assertEquals("芒果班戟", ((TextView) mapView.getChildAt(0).findViewById(R.id.food_name)).getText().toString());
		mapView.getChildAt(0).performClick();
		Intent toFood = shadowOf(map).getNextStartedActivity();
		assertEquals("3", toFood.getStringExtra("food_id"));

		// The onTap(GeoPoint, MapView) form with a null point is a tap off every marker and must
		// take the popup away.
		shops.onTap(null, mapView);
		assertEquals(0, mapView.getChildCount());
		tap(shops, 1);
		// The second shop holds foods 1 and 2, so its popup lists two children under R.id.list.
		ViewGroup popup = (ViewGroup) mapView.getChildAt(0);
		assertEquals(2, ((ViewGroup) popup.findViewById(R.id.list)).getChildCount());
	}

	/** A failed result (code 62) is not kept as the fix; leaving while the client still asks releases it. */
	@Test
	public void theScheduleMapTakesNoFailedResultAndReleasesTheClientWhenLeft() {
		System.setProperty("baidu.location", "62");
		ActivityController<ScheduleMap> map = Robolectric.buildActivity(ScheduleMap.class).setup();
		TestSupport.idle();
		assertNull(AzkHelper.getApp(map.get()).bdLocation);
		map.destroy();
		assertFalse(AzkHelper.getApp(map.get()).mLocationClient.isStarted());
	}

	@Test
	public void scheduleRules() throws Exception {
		TestSupport.signIn("5503");
		Response first = Http.post(Api.ADD_TO_SCHEDULE).with("food_id", "1").go();
		// point comes back as a nested JSON value, so it is read as a string and parsed a second
		// time.
		JSONObject point = JSON.parseObject(JSON.parseObject(first.stringBody()).getString("point"));
		assertEquals("加入行程", point.getString("word"));
		// adding again keeps one entry and gives no second reward
		Response again = Http.post(Api.ADD_TO_SCHEDULE).with("food_id", "1").go();
		assertEquals("", JSON.parseObject(again.stringBody()).getString("point"));
		// The sleeps keep the adds a few milliseconds apart, so newest-first has no ties between
		// entries.
		Thread.sleep(5);
		Http.post(Api.ADD_TO_SCHEDULE).with("food_id", "3").go();
		// date: newest first; distance: nearest to 人民广场 first
		assertEquals(Arrays.asList("3", "1"), foodIds(scheduleList("date")));
		Thread.sleep(5);
		Http.post(Api.ADD_TO_SCHEDULE).with("food_id", "5").go();
		// Food 5 was added last yet falls between 3 and 1 by distance, so this order cannot be the
		// date order.
		assertEquals(Arrays.asList("3", "5", "1"), foodIds(scheduleList("distance")));
		assertEquals("1.4km", scheduleList("distance").getJSONObject(0).getJSONObject("food").getString("distance"));
	}
}
