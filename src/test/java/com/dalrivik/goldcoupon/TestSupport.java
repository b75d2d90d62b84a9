package com.dalrivik.goldcoupon;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.dalrivik.goldcoupon.config.Api;
import com.dalrivik.goldcoupon.http.Http;
import com.dalrivik.goldcoupon.model.AMWUser;
import com.dalrivik.goldcoupon.parser.AMWUserParser;
import com.dalrivik.goldcoupon.utils.AccessTokenKeeper;
import com.dalrivik.goldcoupon.utils.AzkHelper;
import com.weibo.sdk.android.Oauth2AccessToken;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/** What many tests share: a signed-in user, background tasks run in line, services run to the end. */
public final class TestSupport {

	private TestSupport() {
	}

	/** Signs the Weibo account with this uid in at the server replacement, as Login does. */
	public static AMWUser signIn(String weiboUid) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		String token = "weibo-token-" + weiboUid;
		String body = Http.post(Api.SIGNIN).with("token", token).with("uid", weiboUid)
				.with("expires_in", "86400").go().stringBody();
		AMWUser user = new AMWUserParser().parse(new JSONObject(body));
		AzkHelper.getApp(context).setUser(user.getId(), user.getAuth_token(), user.getNickname());
		AccessTokenKeeper.keepAccessToken(context, new Oauth2AccessToken(token, "86400"));
		return user;
	}

	/** AsyncTasks the app starts run at once; their results arrive when the main looper idles. */
	public static void runTasksInLine() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs an IntentService's onHandleIntent for this intent on its own worker thread, then destroys it. */
	public static void runService(Class<? extends IntentService> cls, Intent intent) {
		ServiceController<? extends IntentService> service = Robolectric.buildService(cls, intent).create()
				.startCommand(0, 1);
		Looper worker = ReflectionHelpers.getField(service.get(), "mServiceLooper");
		shadowOf(worker).idle();
		idle();
		service.destroy();
	}
}
