/*
 * Signs in through the real Login screen while system properties choose the Weibo uid, token or QQ
 * openid the sign-in reports; tearDown clears them after each test. signIn opens Login, finds the
 * button by its text with find, clicks it and idles long enough for the screen's delayed hand-off.
 * Each test then checks the stored user, the broadcasts and services started, and where Login went
 * next.
 */
package com.dalrivik.goldcoupon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.Button;

import com.dalrivik.goldcoupon.activities.AddFriendsGuide;
import com.dalrivik.goldcoupon.activities.Following;
import com.dalrivik.goldcoupon.config.Api;
import com.dalrivik.goldcoupon.config.Constants;
import com.dalrivik.goldcoupon.http.Http;
import com.dalrivik.goldcoupon.service.ActionService;
import com.dalrivik.goldcoupon.utils.AzkHelper;
import com.dalrivik.goldcoupon.utils.LoginUtils;

import cn.jpush.android.api.JPushInterface;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** Signing in with Weibo and QQ through the real Login screen against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class SignInJobsTest {

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		TestSupport.runTasksInLine();
	}

	@After
	public void tearDown() {
		// The properties are JVM-wide; clearing all three keeps a uid or token from reaching the
		// next test.
		for (String key : new String[] {"weibo.uid", "weibo.token", "qq.openid"}) {
			System.clearProperty(key);
		}
	}

	/** Opens Login with this intent, taps the button with this text and lets the sign-in finish. */
	private Login signIn(Intent intent, String button) {
		Login login = Robolectric.buildActivity(Login.class, intent).setup().get();
		find(login.getWindow().getDecorView(), button).performClick();
		TestSupport.idle();
		// The extra 500 ms covers the 400 ms the screen keeps itself shown before moving on.
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		return login;
	}

	private static View find(View view, String text) {
		// Depth-first over the view tree: the first Button in child order with exactly this text
		// wins, and null comes back when none matches, which signIn would then hit as a
		// NullPointerException.
		if (view instanceof Button && text.equals(((Button) view).getText().toString())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void weiboSignInOfAKnownAccountStoresTheUserAndGoesToTheDestination() throws Exception {
		System.setProperty("weibo.uid", "1001");
		Intent dest = new Intent(app, MainActivity.class).putExtra("jump", app.getString(R.string.me));
		Intent intent = new Intent(app.getString(R.string.action_login)).putExtra(Login.DESTINATION_INTENT, dest);
		// alias is reset first so the later check proves this sign-in set it.
		JPushInterface.alias = null;
		Login login = signIn(intent, "新浪微博登录");

		// Weibo uid 1001 is stored as user 2 with its nickname.
		assertEquals("2", AzkHelper.getStringPref(app, "username"));
		assertEquals("小米粥", AzkHelper.getStringPref(app, "nickname"));
		assertTrue(LoginUtils.isSinaLogin(login));
		assertFalse(LoginUtils.isQQLogin(login));
		assertEquals("2", JPushInterface.alias);
		assertTrue(CookieManager.getInstance().getCookie(Api.BASE_URL).contains("username=2"));
		assertNotNull(TestSupport.broadcast(R.string.action_relogin));
		// HTTP Basic auth with the stored id and token now passes the server's check.
		assertEquals(200, Http.get(Api.ACCOUNT).go().release().getStatusCode());

		// The sign-in starts ActionService with init and the user id, read from the application's
		// started services.
		Intent sync = shadowOf(app).getNextStartedService();
		assertEquals(ActionService.class.getName(), sync.getComponent().getClassName());
		assertEquals("init", sync.getStringExtra("init"));
		assertEquals("2", sync.getStringExtra("user_id"));

		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		// Login hands on the destination intent from its extra, jump included, and finishes
		// itself.
		assertEquals(app.getString(R.string.me), next.getStringExtra("jump"));
		assertTrue(login.isFinishing());
	}

	@Test
	public void qqSignInOfANewAccountOpensTheFriendGuide() {
		// nanoTime makes the openid unique per run, so the server meets it as a new account.
		System.setProperty("qq.openid", "QQNEW" + System.nanoTime());
		Login login = signIn(new Intent(app.getString(R.string.action_login)), "QQ登录");

		assertTrue(LoginUtils.isQQLogin(login));
		assertFalse(LoginUtils.isSinaLogin(login));
		assertTrue(AzkHelper.getStringPref(app, "nickname").startsWith("QQ用户"));
		assertFalse(AzkHelper.getStringPref(app, "avatar").isEmpty());
		Intent next = shadowOf(login).getNextStartedActivity();
		// A new account goes to AddFriendsGuide and not to a destination.
		assertEquals(AddFriendsGuide.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void leavingLoginWhileItKeepsItselfShownOpensNothing() throws Exception {
		System.setProperty("weibo.uid", "1001");
		Intent dest = new Intent(app, MainActivity.class);
		ActivityController<Login> controller = Robolectric.buildActivity(Login.class,
				new Intent(app.getString(R.string.action_login)).putExtra(Login.DESTINATION_INTENT, dest)).setup();
		find(controller.get().getWindow().getDecorView(), "新浪微博登录").performClick();
		// the reply is handled as if it came at once, so the screen keeps itself shown for its 400 ms
		Object callback = ReflectionHelpers.getField(controller.get(), "loginCallback");
		ReflectionHelpers.setField(callback, "startTime", System.currentTimeMillis());
		TestSupport.idle();
		assertEquals("2", AzkHelper.getStringPref(app, "username"));
		// peek leaves the queue untouched: the user is already stored, yet no activity has started
		// while the screen holds itself shown.
		assertNull(shadowOf(controller.get()).peekNextStartedActivity());
		controller.pause().stop().destroy();
		// After destroy the held time passes, and the hand-off must still start nothing.
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		assertNull(shadowOf(controller.get()).getNextStartedActivity());
	}

	@Test
	public void aTokenTheServiceDidNotIssueIsRefusedAndNoUserIsStored() {
		System.setProperty("weibo.uid", "1001");
		// The token is one the service did not issue for this uid; every later check expects
		// nothing stored, broadcast, started or finished.
		System.setProperty("weibo.token", "weibo-token-1002");
		Login login = signIn(new Intent(app.getString(R.string.action_login)), "新浪微博登录");

		assertEquals("", AzkHelper.getStringPref(app, "username"));
		assertFalse(LoginUtils.isSinaLogin(login));
		assertNull(TestSupport.broadcast(R.string.action_relogin));
		assertNull(shadowOf(app).getNextStartedService());
		assertNull(shadowOf(login).getNextStartedActivity());
		assertFalse(login.isFinishing());
	}

	@Test
	public void a401FromACallOpensTheLogin() {
		// A stored token the server no longer knows: the following feed asks for the signed-in user's stories.
		AzkHelper.getApp(app).setUser("2", "stale-token", "小米粥");
		Following following = Robolectric.buildActivity(Following.class).setup().get();
		// Idling past REFRESH_TIME_DELAY lets the feed's first load run and meet the 401.
		ShadowLooper.idleMainLooper(Constants.REFRESH_TIME_DELAY + 100, TimeUnit.MILLISECONDS);

		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		// Accepting the dialog starts the login action by its action string, not by a named class.
		assertEquals(app.getString(R.string.action_login), shadowOf(following).getNextStartedActivity().getAction());
	}
}
