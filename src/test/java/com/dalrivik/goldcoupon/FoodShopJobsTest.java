/*
 * Opens the food and shop page for fixed food and shop ids in the server's data, then follows each
 * control to the screen it starts and checks texts, extras and counts there. TestSupport.next
 * opens the activity the page just started, so each step continues from the previous screen. Map,
 * dial and geocoder behaviour is checked only by what it produces: the marker's point, the dial
 * URI and the address written into the page.
 */
package com.dalrivik.goldcoupon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.OverlayItem;
import com.dalrivik.goldcoupon.activities.DianpingCommentList;
import com.dalrivik.goldcoupon.activities.Feedback;
import com.dalrivik.goldcoupon.activities.FoodDetailActivity;
import com.dalrivik.goldcoupon.activities.PhotoCommentList;
import com.dalrivik.goldcoupon.activities.PhotoDetail;
import com.dalrivik.goldcoupon.activities.TagFoodList;
import com.dalrivik.goldcoupon.activities.map.ShowAddress;
import com.dalrivik.goldcoupon.config.Constants;
import com.dalrivik.goldcoupon.config.Api;
import com.dalrivik.goldcoupon.http.Http;
import com.dalrivik.goldcoupon.model.FoodNew;
import com.dalrivik.goldcoupon.model.StoryNew;
import com.dalrivik.goldcoupon.utils.GeoAddress;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The food/shop page and the screens it opens: tags, photos, reviews, tel, map, report error. */
@RunWith(RobolectricTestRunner.class)
public class FoodShopJobsTest {

	@Before
	public void setUp() {
		TestSupport.runTasksInLine();
	}

	/**
	 * The extra name decides whether the page loads by food_id or by shop_id.
	 */
	private static FoodDetailActivity foodPage(String extra, String id) {
		return TestSupport.open(FoodDetailActivity.class, new Intent().putExtra(extra, id));
	}

	@Test
	public void foodPageShowsTheFoodAndItsShopAndOpensReviewsTelAndMap() {
		FoodDetailActivity page = foodPage("food_id", "2");
		// The name and price share one field.
		assertEquals("大排面 ￥22", TestSupport.text(page, R.id.food_name));
		assertEquals("老弄堂面馆", TestSupport.text(page, R.id.shop_name));
		assertEquals("上海市徐汇区虹桥路1号", TestSupport.text(page, R.id.address));
		assertEquals("人均: ￥35", TestSupport.text(page, R.id.price));
		assertEquals(View.VISIBLE, page.findViewById(R.id.coupon_wrapper).getVisibility());
		// the asked food first, then the other food of the shop, one card each
		ViewPager pager = (ViewPager) page.findViewById(R.id.view_pager);
		assertEquals(2, pager.getAdapter().getCount());
		// The card label is 1-based, so the first of two cards reads 1/2.
		assertEquals("1/2", ((TextView) pager.getChildAt(0).findViewById(R.id.pos)).getText().toString());
		pager.setCurrentItem(1);
		assertEquals("葱油拌面 ￥12", TestSupport.text(page, R.id.food_name));
		// Going back to card 0 restores the asked food for the checks that follow.
		pager.setCurrentItem(0);
		// label + five stars
		assertEquals(6, ((ViewGroup) page.findViewById(R.id.dianping_header)).getChildCount());

		page.findViewById(R.id.tel).performClick();
		Intent dial = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:021-64000001", dial.getDataString());

		page.findViewById(R.id.dianping_comment).performClick();
		DianpingCommentList reviews = TestSupport.next(page, DianpingCommentList.class);
		// The count is the adapter's full count, with no header subtraction.
		assertEquals(2, reviews.getListView().getAdapter().getCount());

		page.findViewById(R.id.address_wrapper).performClick();
		ShowAddress map = TestSupport.next(page, ShowAddress.class);
		assertEquals("老弄堂面馆", TestSupport.text(map, R.id.actionbar_title));
		MapView mapView = (MapView) map.findViewById(R.id.map_view);
		OverlayItem item = ((ItemizedOverlay<?>) mapView.getOverlays().get(0)).getItem(0);
		assertEquals("上海市徐汇区虹桥路1号", item.getSnippet());
		// the marker sits at the shop, moved into Baidu coordinates (a few hundred metres off)
		assertEquals(31.195, item.getPoint().getLatitudeE6() / 1e6, 0.01);
		assertEquals(121.437, item.getPoint().getLongitudeE6() / 1e6, 0.01);
		// no outside map app here
		map.findViewById(R.id.open_in_map).performClick();
		assertEquals("没有安装地图软件", ShadowToast.getTextOfLatestToast());
	}

	@Test
	@Config(qualifiers = "de-rDE")
	public void aMapAppGetsTheShopInAGeoUriWhateverTheLocale() {
		ComponentName maps = new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
		// This registers an activity answering ACTION_VIEW on geo data in the default category, so
		// open_in_map has somewhere to go.
		IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
		geo.addCategory(Intent.CATEGORY_DEFAULT);
		geo.addDataScheme("geo");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(maps);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(maps, geo);
		ShowAddress map = TestSupport.open(ShowAddress.class, new Intent().putExtra("lat", 31.19).putExtra("lng", 121.437)
				.putExtra("name", "老弄堂面馆").putExtra("address", "上海市徐汇区虹桥路1号"));
		map.findViewById(R.id.open_in_map).performClick();
		Intent view = shadowOf(map).getNextStartedActivity();
		assertEquals(maps, view.getComponent());
		// Six decimals with a dot are expected even under de-DE, where locale formatting would use
		// a comma.
		assertEquals("geo:0,0?q=31.190000,121.437000(商户位置)", view.getDataString());
	}

	@Test
	public void aTagListsTheFoodsCarryingIt() {
		FoodDetailActivity page = foodPage("food_id", "1");
		ViewGroup tags = (ViewGroup) page.findViewById(R.id.tag_list);
		// Food 1 carries two tags, and 面 is the first.
		assertEquals(2, tags.getChildCount());
		TextView first = (TextView) tags.getChildAt(0).findViewById(R.id.tag_text);
		assertEquals("面", first.getText().toString());
		first.performClick();

		TagFoodList list = TestSupport.next(page, TagFoodList.class);
		assertEquals("面", TestSupport.text(list, R.id.shop_name));
		ListView rows = list.getListView();
		int header = rows.getHeaderViewsCount();
		// Only data rows are counted: two foods carry 面.
		assertEquals(2, rows.getAdapter().getCount() - header - rows.getFooterViewsCount());
		FoodNew food = (FoodNew) rows.getAdapter().getItem(header);
		assertTrue(food.getName().endsWith("面"));
		// The click position includes headers, and the started intent must carry that row's food
		// id.
		rows.performItemClick(null, header, header);
		Intent next = shadowOf(list).getNextStartedActivity();
		assertEquals(FoodDetailActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(food.getId(), next.getStringExtra("food_id"));
	}

	@Test
	public void theCommentCountOpensThePhotosOfTheFood() {
		FoodDetailActivity page = foodPage("food_id", "1");
		page.findViewById(R.id.comment_count).performClick();

		PhotoCommentList photos = TestSupport.next(page, PhotoCommentList.class);
		assertEquals("老弄堂面馆", TestSupport.text(photos, R.id.shop_name));
		ListView rows = photos.getListView();
		int header = rows.getHeaderViewsCount();
		// food 1 has two photos, newest first
		StoryNew newest = (StoryNew) rows.getAdapter().getItem(header);
		assertEquals("8", newest.getId());
		assertEquals("1", ((StoryNew) rows.getAdapter().getItem(header + 1)).getId());
		rows.performItemClick(null, header, header);
		Intent next = shadowOf(photos).getNextStartedActivity();
		assertEquals(PhotoDetail.class.getName(), next.getComponent().getClassName());
		assertEquals("8", next.getStringExtra("story_id"));
	}

	@Test
	public void photosOfAFoodPullUpOnlyWhileTheFirstPageIsFull() throws Exception {
		TestSupport.signIn("3301");
		String food = TestSupport.story(TestSupport.post("糖火烧")).getJSONObject("food").getString("id");
		PhotoCommentList photos = TestSupport.open(PhotoCommentList.class, new Intent().putExtra("food_id", food));
		PullToRefreshListView list = (PullToRefreshListView) photos.findViewById(R.id.list);
		// With fewer photos than a page, only pull from the start is offered.
		assertEquals(PullToRefreshBase.Mode.PULL_FROM_START, list.getMode());

		// The loop starts at 1 because one photo is already posted, bringing the food to exactly
		// PER_PAGE photos; after a refresh the full page also enables pulling from the end.
		for (int i = 1; i < Constants.PER_PAGE; i++) {
			TestSupport.post("糖火烧");
		}
		photos.doRefresh();
		TestSupport.idle();
		assertEquals(PullToRefreshBase.Mode.BOTH, list.getMode());
	}

	@Test
	public void aShopWithoutAddressGetsOneFromTheGeocoder() throws Exception {
		// the geocoder runs on its own thread, then posts to the main thread
		Set<Thread> before = TestSupport.threads();
		FoodDetailActivity page = foodPage("shop_id", "4");
		TestSupport.joinThreads(before);
		assertEquals("上海市徐汇区衡山路", TestSupport.text(page, R.id.address));
		assertEquals("暂无", TestSupport.text(page, R.id.tel));
		assertEquals("暂无", TestSupport.text(page, R.id.price));

		// nothing far from every known place
		assertEquals(null, GeoAddress.getAddress(0.0, 0.0));
	}

	@Test
	public void shareOnAShopWithoutDishesOffersNothing() throws Exception {
		TestSupport.signIn("9903");
		// A shop created just now has no foods.
		String shop = JSON.parseObject(Http.post(Api.ADD_SHOP).with("name", "新开小馆9903").go().stringBody()).getString("id");
		FoodDetailActivity page = foodPage("shop_id", shop);
		assertEquals("新开小馆9903", TestSupport.text(page, R.id.shop_name));

		page.findViewById(R.id.share_button).performClick();
		// No dialog appears and the page stays open, so share does nothing when there is nothing
		// to share.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(page.isFinishing());
	}

	@Test
	public void reportErrorSendsFeedbackWithTheShopAndRefusesAnEmptyText() {
		FoodDetailActivity page = foodPage("shop_id", "2");
		page.findViewById(R.id.correct_action).performClick();
		Intent toFeedback = shadowOf(page).getNextStartedActivity();
		// The feedback intent carries the shop id, so the report is tied to that shop.
		assertEquals("2", toFeedback.getStringExtra("shop_id"));
		Feedback feedback = TestSupport.open(Feedback.class, toFeedback);
		assertEquals("纠错", TestSupport.text(feedback, R.id.title));

		// done is called directly with null; an empty text is refused with a toast and the screen
		// stays open.
		feedback.done(null);
		assertEquals("还没有填写您的反馈意见", ShadowToast.getTextOfLatestToast());
		assertFalse(feedback.isFinishing());

		((EditText) feedback.findViewById(R.id.text)).setText("电话打不通");
		feedback.done(null);
		// idle lets the send complete before the finish check.
		TestSupport.idle();
		assertTrue(feedback.isFinishing());
		assertEquals("我们已收到您的反馈，感谢您对我们的支持！", ShadowToast.getTextOfLatestToast());
	}
}
