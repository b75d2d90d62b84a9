/*
 * Drives the Search screen through its edit box, filter popups and result list, then checks the
 * search API directly for what the screen does not reach. setUp opens a fresh screen for each test
 * and keeps its list, which names() reads and clickRow taps; pick opens a filter popup and clicks
 * the row chosen by its label. Location results are set through the baidu.location property,
 * cleared after every test.
 */
package com.dalrivik.goldcoupon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dalrivik.goldcoupon.activities.FoodDetailActivity;
import com.dalrivik.goldcoupon.activities.Search;
import com.dalrivik.goldcoupon.config.Api;
import com.dalrivik.goldcoupon.config.Constants;
import com.dalrivik.goldcoupon.http.Http;
import com.dalrivik.goldcoupon.model.FoodNew;
import com.dalrivik.goldcoupon.model.ShopSearch;
import com.dalrivik.goldcoupon.utils.AzkHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Home search: foods, shops and addresses, ordered and filtered as the reply offers. */
@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest {

	private Search search;
	private ListView rows;

	@Before
	public void setUp() {
		TestSupport.runTasksInLine();
		// Each test gets its own screen; a test that needs a screen it controls replaces search
		// with it.
		search = TestSupport.open(Search.class, new Intent());
		rows = (ListView) search.findViewById(android.R.id.list);
	}

	@After
	public void tearDown() {
		// The property is JVM-wide, so a location code set by one test must not reach later tests.
		System.clearProperty("baidu.location");
	}

	/** Types the text and presses the keyboard's search key. */
	private void searchFor(String text) {
		EditText edit = (EditText) search.findViewById(R.id.search_edit);
		edit.setText(text);
		// onEditorAction with IME_ACTION_SEARCH runs the same path as the keyboard's search key;
		// idle then lets the reply arrive.
		edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		TestSupport.idle();
	}

	/** Opens the popup behind this view and picks the row of that text in its list. */
	private void pick(int openerId, int listId, String text) {
		search.findViewById(openerId).performClick();
		// The popup is the latest one the application has shown, so the opener click just before
		// must be the one that raised it.
		View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		ListView list = (ListView) popup.findViewById(listId);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (text.equals(labelOf(list.getAdapter().getItem(i)))) {
				// Clicks the first row whose label equals the text; with no match the
				// AssertionError names the text that was missing.
				list.performItemClick(null, i, i);
				TestSupport.idle();
				return;
			}
		}
		throw new AssertionError(text + " is not offered");
	}

	/**
	 * Region rows are labelled by district name, Place rows by name and anything else by
	 * String.valueOf, so plain strings such as 店名 match themselves.
	 */
	private static String labelOf(Object item) {
		if (item instanceof com.dalrivik.goldcoupon.model.Region) {
			return ((com.dalrivik.goldcoupon.model.Region) item).getDistrictName();
		}
		if (item instanceof com.dalrivik.goldcoupon.model.Place) {
			return ((com.dalrivik.goldcoupon.model.Place) item).getName();
		}
		return String.valueOf(item);
	}

	private List<String> names() {
		List<String> names = new ArrayList<String>();
		for (int i = rows.getHeaderViewsCount(); i < rows.getAdapter().getCount() - rows.getFooterViewsCount(); i++) {
			Object row = rows.getAdapter().getItem(i);
			// Rows are either foods or shops; any other row type throws ClassCastException.
			names.add(row instanceof FoodNew ? ((FoodNew) row).getName() : ((ShopSearch) row).getName());
		}
		return names;
	}

	private Intent clickRow(int index) {
		// index counts data rows only; e.g. with one header, index 0 is list position 1.
		int position = rows.getHeaderViewsCount() + index;
		rows.performItemClick(null, position, position);
		Intent next = shadowOf(search).getNextStartedActivity();
		// Shop rows also lead to FoodDetailActivity; they carry shop_id instead of food_id.
		assertEquals(FoodDetailActivity.class.getName(), next.getComponent().getClassName());
		return next;
	}

	@Test
	public void searchFoodsByNameThenShopsByName() {
		searchFor("面");
		assertEquals(Arrays.asList("葱油拌面", "大排面"), names());
		assertEquals(View.VISIBLE, search.findViewById(R.id.result_filter).getVisibility());
		assertEquals("1", clickRow(0).getStringExtra("food_id"));

		pick(R.id.filter_type, R.id.order_list, "店名");
		assertEquals("店名", ((TextView) search.findViewById(R.id.filter_type)).getText().toString());
		searchFor("小笼");
		assertEquals(Arrays.asList("静安小笼"), names());
		assertEquals("3", clickRow(0).getStringExtra("shop_id"));
	}

	@Test
	public void searchAnAddressThenOrderByWantsAndFilterByCategoryAndStreet() {
		pick(R.id.filter_type, R.id.order_list, "地址");
		searchFor("上海");
		// nearest first from the fix at 人民广场
		assertEquals(Arrays.asList("甜蜜时光", "静安小笼", "衡山咖啡", "老弄堂面馆"), names());

		pick(R.id.order_filter_text, R.id.order_list, "按人气");
		// Ordering by 按人气 moves 老弄堂面馆 from last by distance to first.
		assertEquals("老弄堂面馆", names().get(0));

		pick(R.id.category_filter_text, R.id.order_list, "本帮菜");
		assertEquals(Arrays.asList("老弄堂面馆", "静安小笼"), names());
		assertEquals("本帮菜", ((TextView) search.findViewById(R.id.category_filter_text)).getText().toString());

		// the category stays while a street is picked: no 本帮菜 on 衡山路
		search.findViewById(R.id.region_filter_text).performClick();
		View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		ListView districts = (ListView) popup.findViewById(R.id.district_list);
		// The region popup is driven by hand, not through pick, because it holds two lists:
		// district 0 is chosen first, then street 1 within it.
		assertEquals(3, districts.getAdapter().getCount());
		districts.performItemClick(null, 0, 0);
		ListView streets = (ListView) popup.findViewById(R.id.street_list);
		assertEquals("衡山路", labelOf(streets.getAdapter().getItem(1)));
		streets.performItemClick(null, 1, 1);
		TestSupport.idle();
		assertEquals("衡山路", ((TextView) search.findViewById(R.id.region_filter_text)).getText().toString());
		// With the category still set, the street leaves no rows, and the empty view shows in
		// their place.
		assertEquals(0, names().size());
		assertEquals(View.VISIBLE, search.findViewById(R.id.empty_nothing).getVisibility());
	}

	/** The device answers only failures (code 62) until the timeout: the failure shows and the client stops asking. */
	@Test
	public void aLocateTimeoutShowsTheFailureAndStopsTheClient() {
		System.setProperty("baidu.location", "62");
		searchFor("面");
		// Idling for GPS_TIMEOUT lets the whole timeout pass with only failed fixes answered.
		TestSupport.idleFor(Constants.GPS_TIMEOUT);
		assertEquals(View.VISIBLE, search.findViewById(R.id.empty_locate).getVisibility());
		assertFalse(AzkHelper.getApp(search).mLocationClient.isStarted());
	}

	@Test
	public void leavingWhileLocatingReleasesTheClient() {
		System.setProperty("baidu.location", "");
		ActivityController<Search> screen = Robolectric.buildActivity(Search.class).setup();
		search = screen.get();
		searchFor("面");
		// Destroying the screen while a fix is still asked for must stop the client kept on the
		// application object.
		screen.destroy();
		assertFalse(AzkHelper.getApp(search).mLocationClient.isStarted());
	}

	private static JSONObject find(Map<String, Object> params) throws Exception {
		// Defaults make an address search for 上海 from the fixed point; putAll then lets the
		// caller's pairs replace any of them, e.g. city and name 北京 while lat, lng and type stay.
		Map<String, Object> p = new HashMap<String, Object>();
		p.put("lat", "31.2304");
		p.put("lng", "121.4737");
		p.put("city", "上海");
		p.put("type", "address");
		p.put("name", "上海");
		p.putAll(params);
		return JSON.parseObject(Http.get(Api.SEARCH).with(p).go().stringBody());
	}

	private static List<String> shopNames(JSONObject result) {
		List<String> names = new ArrayList<String>();
		JSONArray shops = result.getJSONArray("shops");
		for (int i = 0; i < shops.size(); i++) {
			names.add(shops.getJSONObject(i).getString("name"));
		}
		return names;
	}

	private static Map<String, Object> with(Object... pairs) {
		Map<String, Object> m = new HashMap<String, Object>();
		// pairs alternates key and value, e.g. ("page", 2, "per_page", 2) gives {page=2,
		// per_page=2}; an odd count throws ArrayIndexOutOfBoundsException and a non-String key
		// ClassCastException.
		for (int i = 0; i < pairs.length; i += 2) {
			m.put((String) pairs[i], pairs[i + 1]);
		}
		return m;
	}

	/** What the screen tests leave out: a district's own centre, the city, paging, distances in m and km, food categories. */
	@Test
	public void searchMeasuresFromThePickedDistrictKeepsToTheCityAndPages() throws Exception {
		// With region and a district centre given, only that district's shops come back, measured
		// from the centre rather than the fix.
		assertEquals(Arrays.asList("老弄堂面馆", "衡山咖啡"), shopNames(find(with("region", "徐汇区",
				"district_lat", "31.188", "district_lng", "121.437"))));
		assertEquals(Arrays.asList("胡同卤煮"), shopNames(find(with("city", "北京", "name", "北京"))));
		// Page 2 of size 2 is the third and fourth of the four 上海 shops, in the same nearest-first
		// order the screen test shows.
		assertEquals(Arrays.asList("衡山咖啡", "老弄堂面馆"), shopNames(find(with("page", 2, "per_page", 2))));
		assertEquals("1.4km", find(with("order_by", "distance")).getJSONArray("shops").getJSONObject(0).getString("distance"));
		assertEquals("0m", find(with("lat", "31.218", "lng", "121.475")).getJSONArray("shops").getJSONObject(0).getString("distance"));
		assertEquals(Arrays.asList("面馆", "本帮菜"), find(with("type", "food", "name", "面")).getJSONArray("categories"));
	}
}
