/*
 * Helpers shared by the Robolectric tests. They call the app's Http client against the test server
 * to make users, posts and lists, open screens and run the main looper's posted and delayed work.
 * They also control when AsyncTasks and the app's own worker threads run. Nothing posted to the
 * main looper runs until idle or idleFor is called. The AsyncTask executor override is global and
 * lasts until the next override, so the order of runTasksInLine and tapQuickly matters.
 */
package com.dalrivik.goldcoupon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.webkit.CookieManager;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.dalrivik.goldcoupon.config.Api;
import com.dalrivik.goldcoupon.config.Constants;
import com.dalrivik.goldcoupon.http.Http;
import com.dalrivik.goldcoupon.model.AMWUser;
import com.dalrivik.goldcoupon.parser.AMWUserParser;
import com.dalrivik.goldcoupon.utils.AccessTokenKeeper;
import com.dalrivik.goldcoupon.utils.AzkHelper;
import com.weibo.sdk.android.Oauth2AccessToken;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;
import java.util.Set;

import javax.imageio.ImageIO;

import org.apache.http.HttpHost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/** What many tests share: a signed-in user, screens opened and settled, background work run to the end. */
public final class TestSupport {

	private TestSupport() {
	}

	/** Signs the Weibo account with this uid in at the server replacement, as Login does. */
	public static AMWUser signIn(String weiboUid) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The token comes from the uid, so each uid signs in with its own token. expires_in is in
		// seconds: 86400 is one day.
		String token = "weibo-token-" + weiboUid;
		String body = Http.post(Api.SIGNIN).with("token", token).with("uid", weiboUid)
				.with("expires_in", "86400").go().stringBody();
		AMWUser user = new AMWUserParser().parse(new JSONObject(body));
		// The user is set both in AzkApp and in the kept Weibo token, so the app sees a signed-in
		// user either way.
		AzkHelper.getApp(context).setUser(user.getId(), user.getAuth_token(), user.getNickname());
		AccessTokenKeeper.keepAccessToken(context, new Oauth2AccessToken(token, "86400"));
		return user;
	}

	/** AsyncTasks the app starts run at once; their results arrive when the main looper idles. */
	public static void runTasksInLine() {
		// Runnable::run runs each task body on the calling thread inside execute. The task's
		// result callback is still posted to the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/**
	 * Taps the views one after another before any request they start has run (quick taps on a slow network),
	 * then runs those requests in the order they were started; later tasks run at once again.
	 */
	public static void tapQuickly(View... views) {
		List<Runnable> queued = new ArrayList<Runnable>();
		// While this executor is in place, each click's task is added to the list instead of run.
		ShadowPausedAsyncTask.overrideExecutor(queued::add);
		for (View v : views) {
			v.performClick();
		}
		// Immediate execution is restored before the queue is drained, so any task started from
		// here on runs at once. Otherwise it would land in a list that nobody drains.
		runTasksInLine();
		for (Runnable task : queued) {
			task.run();
		}
		idle();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs an IntentService's onHandleIntent for this intent on its own worker thread, then destroys it. */
	public static void runService(Class<? extends IntentService> cls, Intent intent) {
		// Flags 0 and start id 1 stand for one ordinary start.
		ServiceController<? extends IntentService> service = Robolectric.buildService(cls, intent).create()
				.startCommand(0, 1);
		// IntentService runs onHandleIntent on its own looper, kept in the private field
		// mServiceLooper. Idling that looper runs the work, and idling the main looper then runs
		// what it posted back.
		Looper worker = ReflectionHelpers.getField(service.get(), "mServiceLooper");
		shadowOf(worker).idle();
		idle();
		service.destroy();
	}

	/**
	 * On a list showing one full page: pulls up once with the network down (every connection is
	 * refused), then once with it back. Returns how many rows the list then has.
	 */
	public static int loadMoreAfterAFailure(AdapterView<?> list, Runnable loadMore) throws IOException {
		// Precondition: the list shows exactly one page of Constants.PER_PAGE rows.
		assertEquals(Constants.PER_PAGE, adapter(list).getCount());
		int closed;
		// Binding port 0 takes a free port. Closing the socket leaves that port unbound, so
		// connections to it are refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		HttpParams params = Http.getHttpClient().getParams();
		Object proxy = params.getParameter(ConnRoutePNames.DEFAULT_PROXY);
		// Every request through the shared HttpClient now goes to that proxy and fails.
		params.setParameter(ConnRoutePNames.DEFAULT_PROXY, new HttpHost("127.0.0.1", closed));
		try {
			loadMore.run();
			idle();
		} finally {
			// Restored in finally, so the network comes back even if loadMore throws.
			params.setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
		}
		// The failed pull must keep the rows that were already shown.
		assertEquals(Constants.PER_PAGE, adapter(list).getCount());
		loadMore.run();
		idle();
		// With a full second page the count becomes 2 × PER_PAGE.
		return adapter(list).getCount();
	}

	public static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Starts the screen, then lets the location fix and the delayed first refresh run. */
	public static <T extends Activity> T open(Class<T> cls, Intent intent) {
		T activity = Robolectric.buildActivity(cls, intent).setup().get();
		// One second of idling covers the location fix and the delayed first refresh the screen
		// posts.
		idleFor(1000);
		return activity;
	}

	/** Opens the screen the activity started last, which must be this one. */
	public static <T extends Activity> T next(Activity from, Class<T> cls) {
		// The intent is removed from the shadow's queue, so the next call sees the one started
		// after it.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no screen started from " + from.getClass().getSimpleName(), intent);
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return open(cls, intent);
	}

	/** The last broadcast the app sent with this action, or null. */
	public static Intent broadcast(int action) {
		Context app = RuntimeEnvironment.getApplication();
		Intent found = null;
		// Every match overwrites found, so the last broadcast sent wins.
		for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if (app.getString(action).equals(sent.getAction())) {
				found = sent;
			}
		}
		return found;
	}

	/** The threads alive now; see {@link #joinThreads}. */
	public static Set<Thread> threads() {
		// The set is a copy, so threads started later do not show up in it.
		return new HashSet<Thread>(Thread.getAllStackTraces().keySet());
	}

	/**
	 * Waits for the app's own threads (its unnamed new Thread()s) started since then to end, then runs what
	 * they posted to the main thread.
	 */
	public static void joinThreads(Set<Thread> before) throws InterruptedException {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// "Thread-" plus a number is the name Java gives unnamed threads. Named threads and
			// those alive before are skipped. Each join waits at most 30 seconds.
			if (!before.contains(t) && t.getName().matches("Thread-\\d+")) {
				t.join(30000);
			}
		}
		idle();
	}

	/** Takes a fix from the location device and leaves it in the app, as the start chain (Splash) does. */
	public static void locate() {
		final AzkApp app = AzkHelper.getApp(RuntimeEnvironment.getApplication());
		BDLocationListener listener = new BDLocationListener() {
			public void onReceiveLocation(BDLocation location) {
				// The fix is stored on the app, where screens read bdLocation.
				app.bdLocation = location;
			}

			public void onReceivePoi(BDLocation location) {
			}
		};
		app.mLocationClient.registerLocationListener(listener);
		app.mLocationClient.start();
		// Idling delivers the fix to the listener registered above.
		idle();
		// The client is stopped and the listener removed, so later screens start from a stopped
		// client with only their own listeners.
		app.mLocationClient.stop();
		app.mLocationClient.unRegisterLocationListener(listener);
	}

	/** The signed-in user posts a photo of this food at 胡同卤煮 (shop 5, in 北京); returns the story id. */
	public static String post(String foodName) throws Exception {
		File image = File.createTempFile("story", ".jpg");
		// A 4×4 RGB image, all pixels zero, written as a real JPEG so the upload carries a valid
		// file.
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "jpg", image);
		return JSON.parseObject(Http.postFile(Api.UPLOAD_FOOD_V2).with("shop_id", "5").with("food_name", foodName)
				.with("image", image).go().stringBody()).getString("id");
	}

	public static com.alibaba.fastjson.JSONObject story(String id) throws IOException {
		return JSON.parseObject(Http.get(String.format(Api.PHOTO_DETAIL, id)).go().stringBody());
	}

	/** The signed-in user posts photos of n new foods at 胡同卤煮 (shop 5, in 北京); returns their food ids. */
	public static List<String> newFoods(String prefix, int n) throws Exception {
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < n; i++) {
			// Each food costs two requests: the post, then its story, from whose food object the
			// id is read.
			ids.add(story(post(prefix + i)).getJSONObject("food").getString("id"));
		}
		return ids;
	}

	/** The ids in a user list the server gives for user_id (following, followers), as the signed-in user sees it. */
	public static List<String> listed(String api, String userId) throws IOException {
		List<String> ids = new ArrayList<String>();
		// One request with per_page 100 returns at most the first 100 ids.
		for (Object o : JSON.parseArray(Http.get(api).with("user_id", userId).with("per_page", 100).go().stringBody())) {
			ids.add(((com.alibaba.fastjson.JSONObject) o).getString("id"));
		}
		return ids;
	}

	/** The app's own adapter behind a list (PullToRefresh wraps lists with its header). */
	@SuppressWarnings("unchecked")
	public static <A extends Adapter> A adapter(AdapterView<?> view) {
		Adapter adapter = view.getAdapter();
		// Only one wrapping level is removed; any other adapter is returned as it is.
		if (adapter instanceof HeaderViewListAdapter) {
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		}
		return (A) adapter;
	}

	/** The fragment a FragmentPagerAdapter keeps for this position of the screen's R.id.pager. */
	public static Fragment page(FragmentActivity activity, int position) {
		// "android:switcher:<view id>:<position>" is the tag FragmentPagerAdapter gives the
		// fragments it adds.
		return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
	}

	public static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	public static String text(Activity activity, int id) {
		// Looks the id up from the decor view, so the whole window is searched.
		return text(activity.getWindow().getDecorView(), id);
	}

	/** The installed app's version name. */
	public static void installed(String versionName) {
		Context app = RuntimeEnvironment.getApplication();
		// Changes the package info the shadow PackageManager returns, so the app reads this
		// versionName as its own.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = versionName;
	}

	/** The page as the WebView would get it: the app's cookies for that address go along. */
	public static String fetchPage(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// Robolectric's CookieManager holds the cookies the app set; null means none for this
		// address.
		String cookie = CookieManager.getInstance().getCookie(url);
		if (cookie != null) {
			c.setRequestProperty("Cookie", cookie);
		}
		assertEquals(200, c.getResponseCode());
		try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
			// The \A delimiter makes the whole stream one token; an empty body makes next throw
			// NoSuchElementException.
			return in.useDelimiter("\\A").next();
		}
	}
}
