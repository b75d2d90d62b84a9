/*
 * Drives the whole path of posting a food photo under Robolectric: taking or picking a picture,
 * cropping, the filter screen, PostFood with its shop and food pickers, the UploadService or
 * ActionService that PostFood starts, and the upload queue kept in the SQLite database. Screens
 * are chained by hand: the intent a screen started, or started for a result, is used to build the
 * next screen, and returnResult or answer passes the result back to the waiting request. Native
 * graphics mode is on, so bitmaps are really encoded and decoded and the tests can check the sizes
 * and pixels of saved files. setUp registers MediaStoreProvider because starting the camera makes
 * the platform call into the media store with the output file.
 */
package com.dalrivik.goldcoupon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.View;
import android.widget.BaseAdapter;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baidu.location.BDLocation;
import com.dalrivik.goldcoupon.activities.PostFood;
import com.dalrivik.goldcoupon.activities.SearchFoodName;
import com.dalrivik.goldcoupon.activities.SearchShop;
import com.dalrivik.goldcoupon.activities.ShowEffectImage;
import com.dalrivik.goldcoupon.activities.UploadQueueList;
import com.dalrivik.goldcoupon.adapter.SearchShopAdapter;
import com.dalrivik.goldcoupon.config.Api;
import com.dalrivik.goldcoupon.db.DatabaseHelper;
import com.dalrivik.goldcoupon.db.DbMetaData;
import com.dalrivik.goldcoupon.http.Http;
import com.dalrivik.goldcoupon.model.Shop;
import com.dalrivik.goldcoupon.service.ActionService;
import com.dalrivik.goldcoupon.service.UploadService;
import com.dalrivik.goldcoupon.utils.AzkHelper;
import com.droid4you.util.cropimage.CropImage;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** J17 (post a food photo) and J18 (drafts and the upload queue). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PostFoodJobsTest {

	private Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * The device's media store, as far as starting the camera needs it: Android hands a file:// output Uri to
	 * MediaStore.scanFile before the camera starts; scanning gives the file's Uri back.
	 */
	public static class MediaStoreProvider extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		/**
		 * The other operations answer nothing: null for query, getType and insert, and 0 for
		 * delete and update.
		 */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Before
	public void setUp() {
		TestSupport.runTasksInLine();
		// Storage is marked mounted so that getExternalFilesDir and the camera output file can be
		// used, and the provider is registered under MediaStore.AUTHORITY so the platform's scan
		// call reaches it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.buildContentProvider(MediaStoreProvider.class).create(MediaStore.AUTHORITY);
	}

	/** The service the screen started with this extra (screens also start others, e.g. for the Weibo sync box). */
	private static Intent startedService(Activity from, String extra) {
		Intent intent;
		// This drains the started-service queue, so a service checked here is consumed and a
		// second call for the same extra finds nothing; it returns null when no started service
		// has the extra.
		while ((intent = shadowOf(from).getNextStartedService()) != null) {
			if (intent.hasExtra(extra)) {
				return intent;
			}
		}
		return null;
	}

	/** Opens the screen the activity started for a result (returnResult hands its answer back). */
	private <T extends Activity> T forResult(Activity from, Class<T> cls) {
		// peek leaves the request in the queue, so returnResult can later take it with
		// getNextStartedActivityForResult and pass the screen's answer back to that same request.
		Intent request = shadowOf(from).peekNextStartedActivityForResult().intent;
		assertEquals(cls.getName(), request.getComponent().getClassName());
		T activity = Robolectric.buildActivity(cls, request).setup().get();
		TestSupport.idle();
		return activity;
	}

	/** Taps the view that opens a picker and hands the picker's answer straight back. */
	private void answer(Activity from, int viewId, int resultCode, Intent data) {
		from.findViewById(viewId).performClick();
		// The picker screen is never built; its answer goes straight to the request the click just
		// started, so viewId must be a view that starts an activity for a result.
		shadowOf(from).receiveResult(shadowOf(from).getNextStartedActivityForResult().intent, resultCode, data);
	}

	private void returnResult(Activity from, Activity screen) {
		// The picker must have finished already; its result code and intent then go back through
		// the request that forResult left pending.
		assertTrue(screen.isFinishing());
		shadowOf(from).receiveResult(shadowOf(from).getNextStartedActivityForResult().intent, shadowOf(screen).getResultCode(),
				shadowOf(screen).getResultIntent());
	}

	private static void writePhoto(File file, int w, int h, boolean withGps) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		// A single flat colour makes any change to the pixels by a filter easy to detect after a
		// JPEG round trip.
		bitmap.eraseColor(Color.rgb(120, 110, 100));
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		if (withGps) {
			// The GPS tags are written after the JPEG is encoded, as degree/minute/second
			// rationals with N and E references, and saveAttributes rewrites the file.
			ExifInterface exif = new ExifInterface(file.getPath());
			exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "31/1,14/1,0/1");
			exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
			exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "121/1,28/1,0/1");
			exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
			exif.saveAttributes();
		}
	}

	private File photo(String name) throws Exception {
		File file = new File(app().getExternalFilesDir(null), name);
		// Every plain test photo is 40 by 30 with no GPS data.
		writePhoto(file, 40, 30, false);
		return file;
	}

	private int queued() {
		// Each call opens and closes its own database handle, so it can be used between screens
		// and services.
		SQLiteDatabase db = DatabaseHelper.getDatabase(app());
		int n = DatabaseHelper.queryUploadTotalNum(db);
		db.close();
		return n;
	}

	private HashMap<String, String> post(File image, String shopName, String foodName) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put(DbMetaData.IMAGE_PATH, Uri.fromFile(image).toString());
		map.put(DbMetaData.SHOP_NAME, shopName);
		map.put(DbMetaData.FOOD_NAME, foodName);
		return map;
	}

	@Test
	public void cameraPhotoIsCroppedFilteredPostedAndUploadedAsAStory() throws Exception {
		TestSupport.signIn("6601");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// what the camera tab's click runs (Robolectric's TabHost keeps the indicators out of the TabWidget,
		// so MainActivity's click handlers are not attached there)
		main.doTakePhotoAction();
		// Item 0 of the photo dialog starts the camera; the test writes a 60 by 40 photo with GPS
		// to the capture's output file itself, then returns RESULT_OK with no data.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowActivity.IntentForResult capture = shadowOf(main).getNextStartedActivityForResult();
		assertEquals("android.media.action.IMAGE_CAPTURE", capture.intent.getAction());
		File shot = new File(((Uri) capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		writePhoto(shot, 60, 40, true);
		shadowOf(main).receiveResult(capture.intent, Activity.RESULT_OK, null);

		// Each next() call yields the screen of the given class started by the one before, so this
		// chains the camera result to CropImage and then to ShowEffectImage.
		CropImage crop = TestSupport.next(main, CropImage.class);
		ShowEffectImage effect = TestSupport.next(crop, ShowEffectImage.class);
		effect.findViewById(R.id.retro).performClick();
		TestSupport.idle();
		effect.findViewById(R.id.save).performClick();
		TestSupport.idle();
		Bitmap saved = BitmapFactory.decodeFile(shot.getPath());
		// Saving overwrites the shot file with the crop, so the 60 by 40 input must come back with
		// equal sides.
		assertEquals("cropped square", saved.getWidth(), saved.getHeight());
		int pixel = saved.getPixel(20, 20);
		// no verified filter key: the photo goes on unchanged
		assertTrue("unchanged", Math.abs(Color.red(pixel) - 120) < 6 && Math.abs(Color.blue(pixel) - 100) < 6);
		// The GPS reference survives the crop and the save, so the location stays in the file that
		// gets uploaded.
		assertEquals("N", new ExifInterface(shot.getPath()).getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF));

		PostFood post = TestSupport.next(effect, PostFood.class);
		post.findViewById(R.id.where_text).performClick();
		SearchShop searchShop = forResult(post, SearchShop.class);
		TestSupport.idle();
		ListView nearby = searchShop.getListView();
		// The first nearby shop sits right after the header rows, so its position equals
		// getHeaderViewsCount(); the shop is kept so its name can be compared later.
		int row = nearby.getHeaderViewsCount();
		Shop shop = (Shop) nearby.getItemAtPosition(row);
		shadowOf(nearby).performItemClick(row);
		returnResult(post, searchShop);
		assertEquals(shop.getName(), ((TextView) post.findViewById(R.id.where_text)).getText().toString());

		post.findViewById(R.id.foodname_text).performClick();
		SearchFoodName searchFood = forResult(post, SearchFoodName.class);
		((EditText) searchFood.findViewById(R.id.search_edit)).setText("椒盐排条6601");
		// The search typed into search_edit gets 500 ms of clock before row 0 is picked.
		TestSupport.idleFor(500);
		shadowOf(searchFood.getListView()).performItemClick(0);
		TestSupport.idle();
		returnResult(post, searchFood);
		assertEquals("椒盐排条6601", ((TextView) post.findViewById(R.id.foodname_text)).getText().toString());
		((EditText) post.findViewById(R.id.price_text)).setText("28");
		((EditText) post.findViewById(R.id.post_text)).setText("外脆里嫩");

		post.findViewById(R.id.save).performClick();
		// The save click starts UploadService with the post map under POST_MAP_KEY, and the test
		// runs that service itself.
		TestSupport.runService(UploadService.class, startedService(post, UploadService.POST_MAP_KEY));

		assertEquals(0, queued());
		assertNotNull(TestSupport.broadcast(R.string.action_upload_success));
		// The new food is looked up on the server by shop id and name, and then its first story:
		// that story's detail must contain the typed text, and its served image must have the
		// width of the saved square.
		JSONArray foods = JSONArray.parseArray(Http.get(String.format(Api.SHOP_FOOD_SEARCH, shop.getId()))
				.with("name", "椒盐排条6601").go().stringBody());
		assertEquals(1, foods.size());
		JSONObject story = JSONObject.parseObject(Http.get(String.format(Api.PHOTO_COMMENTS, foods.getJSONObject(0).getString("id")))
				.go().stringBody()).getJSONArray("food_stories").getJSONObject(0);
		assertTrue(Http.get(String.format(Api.PHOTO_DETAIL, story.getString("id"))).go().stringBody().contains("外脆里嫩"));
		InputStream in = new URL(story.getString("image_url")).openStream();
		Bitmap served = BitmapFactory.decodeStream(in);
		in.close();
		assertEquals(saved.getWidth(), served.getWidth());
	}

	@Test
	public void draftIsQueuedListedReopenedAndLeavesTheQueueOncePublished() throws Exception {
		TestSupport.signIn("6602");
		File image = photo("draft.jpg");
		PostFood post = Robolectric.buildActivity(PostFood.class,
				new Intent().setData(Uri.fromFile(image))).setup().get();
		// answer hands PostFood the shop and food choices directly, without opening either picker.
		answer(post, R.id.where_text, PostFood.REQUEST_CODE_SHOP,
				new Intent().putExtra(DbMetaData.SHOP_ID, "").putExtra(DbMetaData.SHOP_NAME, "弄堂小馆6602"));
		answer(post, R.id.foodname_text, PostFood.REQUEST_CODE_FOOD,
				new Intent().putExtra(DbMetaData.FOOD_NAME, "葱油拌面"));
		((EditText) post.findViewById(R.id.post_text)).setText("先存着");
		post.findViewById(R.id.save_to_draft).performClick();
		assertEquals("已保存到草稿箱", ShadowToast.getTextOfLatestToast());
		// save_to_draft only shows the toast and starts ActionService with a "draft" extra; the
		// queue holds one row only after that service has run.
		TestSupport.runService(ActionService.class, startedService(post, "draft"));
		assertEquals(1, queued());

		UploadQueueList queue = Robolectric.buildActivity(UploadQueueList.class).setup().get();
		TestSupport.idle();
		ListView list = ((PullToRefreshListView) queue.findViewById(R.id.list)).getRefreshableView();
		int row = list.getHeaderViewsCount();
		// The list holds the header rows, one draft row and the footer rows, e.g. with one header
		// and one footer the count is 3.
		assertEquals(row + 1 + list.getFooterViewsCount(), list.getCount());
		// populateItems lays out the rows, so getChildAt can return the draft row.
		shadowOf(list).populateItems();
		assertEquals("未发布", ((TextView) list.getChildAt(row).findViewById(R.id.status)).getText().toString());
		shadowOf(list).performItemClick(row);

		// Tapping the draft row reopens PostFood filled with the draft's food name and text.
		PostFood reopened = TestSupport.next(queue, PostFood.class);
		assertEquals("葱油拌面", ((TextView) reopened.findViewById(R.id.foodname_text)).getText().toString());
		assertEquals("先存着", ((TextView) reopened.findViewById(R.id.post_text)).getText().toString());
		reopened.findViewById(R.id.save).performClick();
		TestSupport.runService(UploadService.class, startedService(reopened, UploadService.POST_MAP_KEY));
		assertEquals(0, queued());
		// Publishing the reopened draft empties the queue, and the open list drops its row, so
		// only headers and footers remain.
		assertEquals(list.getHeaderViewsCount() + list.getFooterViewsCount(), list.getCount());
	}

	/** A draft has no add-photo cell: backing out of the shop search keeps its photo selected. */
	@Test
	public void backingOutOfTheShopSearchKeepsTheDraftsPhotoSelected() throws Exception {
		// The draft is opened with from_draft and a data map instead of a Uri; after a cancelled
		// shop search the food-name tap must still start SearchFoodName.
		PostFood post = Robolectric.buildActivity(PostFood.class, new Intent().putExtra("from_draft", true)
				.putExtra("data", post(photo("kept.jpg"), "弄堂小馆", "菜饭"))).setup().get();
		answer(post, R.id.where_text, Activity.RESULT_CANCELED, null);
		post.findViewById(R.id.foodname_text).performClick();
		assertEquals(SearchFoodName.class.getName(),
				shadowOf(post).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	/** The screen is recreated (a rotation, say) while the camera is open: the photo still goes on to be cropped. */
	@Test
	public void aCameraPhotoTakenAcrossTheScreensRecreationIsCropped() throws Exception {
		ActivityController<PostFood> post = Robolectric.buildActivity(PostFood.class,
				new Intent().setData(Uri.fromFile(photo("first.jpg")))).setup();
		// Item 0 of the alert builder's dialog starts the camera, and the output path is recorded
		// before the screen is rebuilt.
		post.get().getAlertBuilder().show();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowActivity.IntentForResult capture = shadowOf(post.get()).getNextStartedActivityForResult();
		String shot = ((Uri) capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
		// recreate destroys and rebuilds PostFood between the camera start and its result, so the
		// output path must outlive the old instance; the new instance must pass that same path on
		// under image-path.
		post.recreate();
		shadowOf(post.get()).receiveResult(capture.intent, Activity.RESULT_OK, null);
		assertEquals(shot, shadowOf(post.get()).getNextStartedActivity().getStringExtra("image-path"));
	}

	/** A camera picture over 3 MB loads into the filter screen. */
	@Test
	public void aLargePhotoLoadsIntoTheFilterScreen() throws Exception {
		int[] pixels = new int[2000 * 1500];
		Random random = new Random(1);
		for (int i = 0; i < pixels.length; i++) {
			// Random opaque colours (alpha forced to ff) compress poorly, so 2000 by 1500 pixels
			// at quality 95 pass 3,000,000 bytes, as asserted; the fixed seed makes every run
			// produce the same file.
			pixels[i] = 0xff000000 | random.nextInt(0x1000000);
		}
		File big = new File(app().getExternalFilesDir(null), "big.jpg");
		FileOutputStream out = new FileOutputStream(big);
		Bitmap.createBitmap(pixels, 2000, 1500, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 95, out);
		out.close();
		assertTrue(big.length() > 3000000);
		ShowEffectImage effect = Robolectric.buildActivity(ShowEffectImage.class, new Intent().setData(Uri.fromFile(big)))
				.setup().get();
		// The filter screen must still show a drawable for a file this large.
		assertNotNull(((ImageView) effect.findViewById(R.id.image)).getDrawable());
	}

	@Test
	public void longPressingAShopInTheHistoryAsksToDeleteItAndPicksNothing() {
		// The history entry is stored as JSON under history_0, where SearchShop reads it when it
		// starts.
		AzkHelper.setStringPref(app(), "history_0", "{\"id\":\"2\",\"name\":\"甜蜜时光\",\"address\":\"\",\"time\":1}");
		SearchShop searchShop = Robolectric.buildActivity(SearchShop.class).setup().get();
		TestSupport.idle();
		View row = ((ViewGroup) searchShop.findViewById(R.id.history_list)).getChildAt(0);
		long down = SystemClock.uptimeMillis();
		// DOWN, then 1000 ms of clock, then UP on the same row make a long press; the screen must
		// not finish, so the long press picks no shop.
		row.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
		TestSupport.idleFor(1000);
		row.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
		TestSupport.idle();
		assertFalse(searchShop.isFinishing());

		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		// Confirming removes the entry both from the preference and from history_list.
		assertEquals("", AzkHelper.getStringPref(app(), "history_0"));
		assertEquals(0, ((ViewGroup) searchShop.findViewById(R.id.history_list)).getChildCount());
	}

	/** Taps the footer after the list's first page while the network is down, then again once it is back. */
	private static int tapFooterOfflineThenOnline(ListView list) throws Exception {
		// The footer is taken to sit 20 rows after the headers, so the first page must hold
		// exactly 20 items; callers compare the returned value with the total they expect.
		int footer = list.getHeaderViewsCount() + 20;
		return TestSupport.loadMoreAfterAFailure(list, () -> list.performItemClick(null, footer, footer));
	}

	@Test
	public void aFailedLoadOfMoreNearbyShopsIsAskedForAgain() throws Exception {
		TestSupport.signIn("6605");
		for (int i = 0; i < 16; i++) {
			Http.post(Api.ADD_SHOP).with("name", "无名小店6605-" + i).go().stringBody();
		}
		SearchShop searchShop = Robolectric.buildActivity(SearchShop.class).setup().get();
		TestSupport.idle();
		BDLocation at = AzkHelper.getApp(app()).bdLocation;
		JSONArray secondPage = JSONArray.parseArray(Http.get(Api.SHOP_NEARBY).with("lat", at.getLatitude())
				.with("lng", at.getLongitude()).with("page", 2).with("per_page", 20).go().stringBody());

		// The expected total is the first 20 plus whatever the server returns for page 2 at the
		// same location, so the test does not depend on how many shops exist.
		assertEquals(20 + secondPage.size(), tapFooterOfflineThenOnline(searchShop.getListView()));
		SearchShopAdapter shops = TestSupport.adapter(searchShop.getListView());
		// Item 20, the first of the retried page, must be the first shop of page 2, so the retry
		// neither skips a page nor repeats one.
		assertEquals(secondPage.getJSONObject(0).getString("id"), shops.getItem(20).getId());
	}

	@Test
	public void aFailedLoadOfMoreFoodNamesIsAskedForAgain() throws Exception {
		TestSupport.signIn("6606");
		String shop = JSONObject.parseObject(Http.post(Api.ADD_SHOP).with("name", "菜多多6606").go().stringBody()).getString("id");
		// 21 foods make one full page of 20 plus one more, so after the failed load and the retry
		// the list holds all 21.
		for (int i = 0; i < 21; i++) {
			Http.post(String.format(Api.ADD_SHOP_FOOD, shop)).with("name", "家常菜" + i).go().stringBody();
		}
		SearchFoodName searchFood = Robolectric.buildActivity(SearchFoodName.class, new Intent().putExtra("id", shop)).setup().get();
		TestSupport.idle();

		assertEquals(21, tapFooterOfflineThenOnline(searchFood.getListView()));
	}

	@Test
	public void aPhotoWithoutShopOrFoodNameIsNotPublished() throws Exception {
		TestSupport.signIn("6603");
		PostFood post = Robolectric.buildActivity(PostFood.class,
				new Intent().setData(Uri.fromFile(photo("refused.jpg")))).setup().get();
		post.findViewById(R.id.save).performClick();
		// Save checks the shop first and the food name second, and each missing choice gives its
		// own toast.
		assertEquals("我在哪儿还未选择", ShadowToast.getTextOfLatestToast());
		answer(post, R.id.where_text, PostFood.REQUEST_CODE_SHOP,
				new Intent().putExtra(DbMetaData.SHOP_ID, "").putExtra(DbMetaData.SHOP_NAME, "弄堂小馆"));
		post.findViewById(R.id.save).performClick();
		assertEquals("吃的什么还未选择", ShadowToast.getTextOfLatestToast());
		// When a choice is missing, no upload service is started and the screen stays open.
		assertNull(startedService(post, UploadService.POST_MAP_KEY));
		assertFalse(post.isFinishing());
	}

	/** A recycled row shows the draft it now holds, not the names of the one before. */
	@Test
	public void aRecycledQueueRowShowsNoNamesOfTheDraftBefore() throws Exception {
		SQLiteDatabase db = DatabaseHelper.getDatabase(app());
		DatabaseHelper.addUpload(db, post(photo("named.jpg"), "弄堂小馆", "菜饭"));
		DatabaseHelper.addUpload(db, post(photo("unnamed.jpg"), null, null));
		db.close();
		UploadQueueList queue = Robolectric.buildActivity(UploadQueueList.class).setup().get();
		TestSupport.idle();
		ListView list = ((PullToRefreshListView) queue.findViewById(R.id.list)).getRefreshableView();
		BaseAdapter adapter = TestSupport.adapter(list);
		// The view built for position 0 is passed as convertView for position 1, the draft added
		// with null names, so that row must show empty names instead of 弄堂小馆 and 菜饭.
		View row = adapter.getView(1, adapter.getView(0, null, list), list);
		assertEquals("", TestSupport.text(row, R.id.food_name));
		assertEquals("", TestSupport.text(row, R.id.shop_name));
	}

	@Test
	public void aFailedUploadStaysQueuedAndAVanishedImageIsDropped() throws Exception {
		TestSupport.signIn("6604");
		File empty = new File(app().getExternalFilesDir(null), "empty.jpg");
		// A zero-byte image fails to upload, so the post stays in the queue and the notification
		// says it was saved to drafts.
		empty.createNewFile();
		TestSupport.runService(UploadService.class, new Intent().putExtra(UploadService.POST_MAP_KEY, post(empty, "弄堂小馆", "菜饭")));
		assertEquals(1, queued());
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("上传失败，已保存到草稿箱", shadowOf(nm.getActiveNotifications()[0].getNotification()).getContentText());

		empty.delete();
		// Once the file is gone, running the same post again leaves the queue empty instead of
		// keeping the post.
		TestSupport.runService(UploadService.class, new Intent().putExtra(UploadService.POST_MAP_KEY, post(empty, "弄堂小馆", "菜饭")));
		assertEquals(0, queued());
	}

	@Test
	public void aPickWithoutAnImageShowsTheErrorToast() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.doTakePhotoAction();
		// Item 1 of the photo dialog picks an image with ACTION_GET_CONTENT.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());

		// A cancel shows no toast, RESULT_OK without a data Uri shows the error toast, and a
		// content Uri with no media row behind it shows a second toast.
		shadowOf(main).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
		assertNull(ShadowToast.getTextOfLatestToast());
		shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent());
		assertEquals("获取不到已选图片", ShadowToast.getTextOfLatestToast());
		shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/404")));
		assertEquals(2, ShadowToast.shownToastCount());
		// Apart from the picker intent nothing else was started, so none of the three results led
		// to cropping.
		assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(main).getNextStartedActivity().getAction());
		assertNull("no crop", shadowOf(main).getNextStartedActivity());
	}
}
