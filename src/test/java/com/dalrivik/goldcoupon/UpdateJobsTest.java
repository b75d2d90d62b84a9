/*
 * Tests the app's update flow: the version check when MainActivity starts, the one
 * Setting.goUpdate runs, and the one PushService runs in the background. It also tests the APK
 * download through the dialog's positive button and through UpdateService. The checks run on
 * worker threads that post a dialog back. Each test therefore records the live threads before it
 * triggers a check, then lets dialogAfter join the new ones and idle the main looper. The
 * installed version comes from TestSupport.installed; the server's version and reply style come
 * from system properties that tearDown clears.
 */
package com.dalrivik.goldcoupon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.dalrivik.goldcoupon.activities.Setting;
import com.dalrivik.goldcoupon.config.Api;
import com.dalrivik.goldcoupon.service.PushService;
import com.dalrivik.goldcoupon.service.UpdateService;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Collections;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

/** J28: the version check at start, from Setting and in the background, and the APK download. */
@RunWith(RobolectricTestRunner.class)
public class UpdateJobsTest {

	private Context app() {
		return RuntimeEnvironment.getApplication();
	}

	@Before
	public void setUp() {
		// Download AsyncTasks run inline, so a single idle delivers their results.
		TestSupport.runTasksInLine();
	}

	@After
	public void tearDown() {
		// These properties persist across tests in the JVM, and
		// downloadsWithoutAContentLengthStillInstall sets one.
		System.clearProperty("server.version");
		System.clearProperty("server.chunked");
	}

	/** The dialog the check's worker thread posted to the main thread, once that thread has ended. */
	private static AlertDialog dialogAfter(Set<Thread> before, String title) throws InterruptedException {
		TestSupport.joinThreads(before);
		// The check posts its dialog, so it is the latest one only after joinThreads has idled the
		// main looper.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		assertEquals(title, String.valueOf(shadowOf(d).getTitle()));
		return d;
	}

	/**
	 * The install intent the app started, that its APK is the one the server serves, and that other apps may
	 * read it (the installer does) but not write it.
	 */
	private static void assertInstallsTheServedApk(Intent install) throws Exception {
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The server.apk property names the file whose bytes the download must match exactly.
		byte[] served = Files.readAllBytes(Paths.get(System.getProperty("server.apk")));
		Path apk = new File(install.getData().getPath()).toPath();
		assertArrayEquals(served, Files.readAllBytes(apk));
		// The app's chmod runs as a process of its own: give it time to end.
		for (int i = 0; i < 20 && !Files.getPosixFilePermissions(apk).contains(PosixFilePermission.OTHERS_WRITE); i++) {
			Thread.sleep(50);
		}
		assertTrue(Files.getPosixFilePermissions(apk).contains(PosixFilePermission.OTHERS_READ));
		assertFalse(Files.getPosixFilePermissions(apk).contains(PosixFilePermission.OTHERS_WRITE));
	}

	@Test
	public void startFindsTheNewVersionAndDownloadsItToInstall() throws Exception {
		// 0.9.0 is older than the version the server reports by default, so a dialog is expected.
		TestSupport.installed("0.9.0");
		Set<Thread> before = TestSupport.threads();
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		AlertDialog tips = dialogAfter(before, "有新版本更新");
		assertTrue(shadowOf(tips).getMessage().toString().startsWith("最新版本：1.0.0"));
		tips.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Clicking the button starts the download, and idling delivers its result, which starts
		// the installer.
		ShadowLooper.idleMainLooper();
		Intent install = shadowOf(main).getNextStartedActivity();
		assertInstallsTheServedApk(install);
	}

	@Test
	public void updateServiceDownloadsInTheBackgroundAndOpensTheInstaller() throws Exception {
		Intent command = new Intent(app(), UpdateService.class);
		TestSupport.runService(UpdateService.class, command);
		// The service starts the installer from the application context, so the intent is recorded
		// on the application's shadow.
		assertInstallsTheServedApk(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void checkFromSettingSaysLatestOrOpensTheApkAddress() throws Exception {
		Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
		Set<Thread> before = TestSupport.threads();
		setting.goUpdate(null);
		// Without a call to installed, the app's version equals the server's, so Setting reports
		// it is up to date.
		assertEquals("你当前版本1.0.0已经是最新版本了", shadowOf(dialogAfter(before, "提示")).getMessage().toString());

		// 0.10.0 is still older than 1.0.0, because its first part, 0, is lower.
		TestSupport.installed("0.10.0");
		before = TestSupport.threads();
		setting.goUpdate(null);
		// Setting's title starts with the app name, unlike the one shown at start.
		AlertDialog tips = dialogAfter(before, app().getString(R.string.app_name) + "有新版本更新");
		tips.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent browse = shadowOf(setting).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		assertEquals(Uri.parse(Api.APK_URL), browse.getData());
	}

	/** A reply without a content length (chunked) still ends at 100% and opens the installer. */
	@Test
	public void downloadsWithoutAContentLengthStillInstall() throws Exception {
		System.setProperty("server.chunked", "true");
		// Both download paths run again in this one test with the chunked reply.
		startFindsTheNewVersionAndDownloadsItToInstall();
		updateServiceDownloadsInTheBackgroundAndOpensTheInstaller();
	}

	/** Versions compare part by part as numbers: 1.10.0 is newer than 1.9.0. */
	@Test
	public void aTwoDigitVersionPartIsNewerAtStartInSettingAndInTheBackground() throws Exception {
		// As strings, "1.10.0" sorts before "1.9.0"; compared part by part as numbers, 10 > 9
		// makes it newer.
		System.setProperty("server.version", "1.10.0");
		TestSupport.installed("1.9.0");
		Set<Thread> before = TestSupport.threads();
		Robolectric.buildActivity(MainActivity.class).setup();
		assertTrue(shadowOf(dialogAfter(before, "有新版本更新")).getMessage().toString().startsWith("最新版本：1.10.0"));

		Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
		before = TestSupport.threads();
		setting.goUpdate(null);
		dialogAfter(before, app().getString(R.string.app_name) + "有新版本更新");

		// PushService checks when the app is in the background, on WiFi.
		shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE))
				.setProcesses(Collections.<ActivityManager.RunningAppProcessInfo>emptyList());
		// A connected WiFi network, the other condition PushService needs.
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
						true, NetworkInfo.State.CONNECTED));
		// PushService reports a new version as a notification rather than a dialog.
		TestSupport.runService(PushService.class, new Intent(app(), PushService.class));
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(shadowOf(nm).getNotification(777).tickerText.toString().contains("发布新版本1.10.0"));
	}
}
