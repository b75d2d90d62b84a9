/*
 * Checks the start chain screen by screen, and which screen Splash jumps to depending on stored
 * prefs: guide seen, chosen city, cached welcome image. Robolectric records started activities but
 * does not launch them, so each test reads the intent a screen started and builds that activity
 * itself through follow. Some tests set the system property baidu.location before a screen starts,
 * and clearLocation removes it afterwards. Other tests change the shadow ConnectivityManager.
 */
package com.dalrivik.goldcoupon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TabHost;

import com.alibaba.fastjson.JSON;
import com.baidu.location.LocationClient;
import com.dalrivik.goldcoupon.activities.CameraActivity;
import com.dalrivik.goldcoupon.activities.SplashAD;
import com.dalrivik.goldcoupon.activities.SwitchCity;
import com.dalrivik.goldcoupon.model.City;
import com.dalrivik.goldcoupon.utils.AzkHelper;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartChainTest {

	private Context app() {
		return RuntimeEnvironment.getApplication();
	}

	@After
	public void clearLocation() {
		// System properties live for the whole JVM, so a value one test set would otherwise reach
		// every later test.
		System.clearProperty("baidu.location");
	}

	/** Starts the activity the intent names and returns it, after the main looper ran. */
	private Activity follow(Intent intent) {
		assertNotNull("no screen was started", intent);
		Class<? extends Activity> cls;
		try {
			// Only an explicit component is followed; an intent without one would throw
			// NullPointerException here.
			cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
		// setup runs create, start, post-create, resume and visible. The idle that follows runs
		// whatever those steps posted without a delay.
		Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** Splash waits for a location fix and at least two seconds before it jumps. */
	private Intent splashJump() {
		Activity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
		// getNextStartedActivity removes the intent it returns, so Splash must be the first screen
		// LaunchActivity starts.
		Intent toSplash = shadowOf(launch).getNextStartedActivity();
		assertEquals(Splash.class.getName(), toSplash.getComponent().getClassName());
		Activity splash = follow(toSplash);
		// Three seconds covers the two-second minimum plus the fix. idleFor runs every delayed
		// post due within that window.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertNotNull("the location fix reached the app", AzkHelper.getApp(splash).bdLocation);
		return shadowOf(splash).getNextStartedActivity();
	}

	@Test
	public void firstRunGoesThroughGuideAndCityChoiceToMainTabs() {
		Intent toGuide = splashJump();
		assertEquals(Guide.class.getName(), toGuide.getComponent().getClassName());

		Activity guide = follow(toGuide);
		guide.findViewById(R.id.guide).performClick();
		// Clicking the guide view must record that the guide was seen, so showGuide now reads
		// false.
		assertTrue(!AzkHelper.showGuide(guide));
		Intent toSwitch = shadowOf(guide).getNextStartedActivity();
		assertEquals(SwitchCity.class.getName(), toSwitch.getComponent().getClassName());

		Activity switchCity = follow(toSwitch);
		ListView list = (ListView) switchCity.findViewById(R.id.list);
		// The list may carry header views, so the first data row is at the header count. getItem
		// on the list's adapter and performItemClick both count positions including headers.
		int row = list.getHeaderViewsCount();
		City picked = (City) list.getAdapter().getItem(row);
		list.performItemClick(list.getChildAt(row), row, row);
		// The chosen city is kept as fastjson JSON under the pref_city key. Reading it back shows
		// that the click stored the clicked row.
		City stored = JSON.parseObject(AzkHelper.getStringPref(app(), app().getString(R.string.pref_city)), City.class);
		assertEquals(picked.getName(), stored.getName());
		Intent toMain = shadowOf(switchCity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());

		MainActivity main = (MainActivity) follow(toMain);
		TabHost tabHost = main.getTabHost();
		// Tabs are tagged with these resource strings, so each lookup proves one of the four tabs
		// exists.
		for (int tag : new int[] {R.string.home, R.string.following, R.string.camera, R.string.me}) {
			assertNotNull(shadowOf(tabHost).getSpecByTag(app().getString(tag)));
		}
		assertEquals(app().getString(R.string.home), tabHost.getCurrentTabTag());
	}

	/** The other tabs' screens have their own tests; the camera tab's is never shown (MainActivity opens the chooser). */
	@Test
	public void theCameraTabsScreenOpens() {
		// Not finishing means the screen stays open after setup.
		assertTrue(!Robolectric.buildActivity(CameraActivity.class).setup().get().isFinishing());
	}

	/** What a recreated MainActivity gets back: its views as Android keeps them, with its own tab and photo path. */
	@Test
	public void mainSavesItsViewsWithItsOwnState() {
		Bundle state = new Bundle();
		// The state is saved after a full setup, as when the system stops a running MainActivity.
		Robolectric.buildActivity(MainActivity.class).setup().saveInstanceState(state);
		// Android keeps the views' saved state under this key.
		assertNotNull(state.getBundle("android:viewHierarchyState"));
		// Both keys must be present, not only the view state Android adds by itself.
		assertTrue(state.containsKey("tabIndex") && state.containsKey("mCurrentPhotoPath"));
	}

	@Test
	public void knownCityAndSeenGuideGoStraightToMain() {
		// Guide seen and a city stored, so neither Guide nor SwitchCity is needed.
		AzkHelper.setGuide(app());
		City city = new City();
		city.setName("上海");
		city.setLoc(new double[] {121.47, 31.23});
		AzkHelper.setStringPref(app(), app().getString(R.string.pref_city), JSON.toJSONString(city));
		Intent next = splashJump();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void noCityAfterGuideOpensSwitchCity() {
		AzkHelper.setGuide(app());
		Intent next = splashJump();
		assertEquals(SwitchCity.class.getName(), next.getComponent().getClassName());
	}

	/** A failed result (code 62, no city) is not taken for the located city; leaving releases the client. */
	@Test
	public void switchCityTakesNoFailedResultAndReleasesTheClientWhenLeft() {
		// Set before setup, so the lookup the screen starts sees it.
		System.setProperty("baidu.location", "62");
		ActivityController<SwitchCity> switchCity = Robolectric.buildActivity(SwitchCity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(AzkHelper.getApp(app()).bdLocation);
		// Destroying the screen must stop the shared client held by the app.
		switchCity.destroy();
		assertFalse(AzkHelper.getApp(app()).mLocationClient.isStarted());
	}

	/** Splash on the start path takes no failed result (code 63) for the app's location either. */
	@Test
	public void splashTakesNoFailedResult() {
		System.setProperty("baidu.location", "63");
		Robolectric.buildActivity(Splash.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(AzkHelper.getApp(app()).bdLocation);
	}

	@Test
	public void cachedWelcomeImageOpensSplashAdThenMain() {
		// Only the pref is set here; whether the image is fetched is not checked.
		AzkHelper.setStringPref(app(), app().getString(R.string.pref_welcome_image), "http://127.0.0.1/welcome.jpg");
		Intent next = splashJump();
		assertEquals(SplashAD.class.getName(), next.getComponent().getClassName());
		Activity ad = follow(next);
		// SplashAD's jump to MainActivity is delayed, and three seconds of idling lets it fire.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(MainActivity.class.getName(), shadowOf(ad).getNextStartedActivity().getComponent().getClassName());
	}

	/** Backing out of Splash stops its location lookup and its pending jump: no screen opens after it. */
	@Test
	public void leavingSplashBeforeItJumpsStopsLocatingAndOpensNothing() {
		// no fix yet: the lookup is still running
		System.setProperty("baidu.location", "");
		// With the lookup still pending, the client is left started.
		ActivityController<Splash> splash = Robolectric.buildActivity(Splash.class).setup();
		LocationClient client = AzkHelper.getApp(splash.get()).mLocationClient;
		assertTrue(client.isStarted());
		// The full teardown order is used so that whichever of onPause, onStop or onDestroy stops
		// the client is covered.
		splash.pause().stop().destroy();
		assertFalse(client.isStarted());

		// the fix came at once; the jump waits out the two seconds
		System.clearProperty("baidu.location");
		splash = Robolectric.buildActivity(Splash.class).setup();
		// Destroyed before the looper runs the jump that is still pending.
		splash.pause().stop().destroy();
		// Idling past the two seconds would run the jump if it had not been removed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertNull(shadowOf(splash.get()).getNextStartedActivity());
	}

	@Test
	public void noNetworkShowsTheDialogInsteadOfSplash() {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network means the device reports no connection.
		shadowOf(cm).setActiveNetworkInfo(null);
		Activity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
		// Nothing is started; the alert dialog is shown instead.
		assertEquals(null, shadowOf(launch).getNextStartedActivity());
		assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
	}
}
