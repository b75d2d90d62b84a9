package com.dalrivik.goldcoupon;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.dalrivik.goldcoupon.config.Api;
import com.dalrivik.goldcoupon.http.Http;
import com.dalrivik.goldcoupon.model.AMWUser;
import com.dalrivik.goldcoupon.parser.AMWUserParser;
import com.dalrivik.goldcoupon.utils.AccessTokenKeeper;
import com.dalrivik.goldcoupon.utils.AzkHelper;
import com.weibo.sdk.android.Oauth2AccessToken;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** What many tests share: a signed-in user and background tasks run in line. */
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
}
