/*
 * Checks the request layer that screens share: a Response read from a reply that has no body, and
 * DalrivikTask and CommonTask cleaning up after cancellation through BaseAsyncTask.cancelTask.
 * Both tasks run on a bare Activity, send real requests to Api.SUPPORT_CITY, and record into one
 * shared list from doSuccess, so an empty list shows that neither reported an outcome.
 */
package com.dalrivik.goldcoupon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ProgressDialog;
import android.view.View;

import com.dalrivik.goldcoupon.config.Api;
import com.dalrivik.goldcoupon.http.Http;
import com.dalrivik.goldcoupon.http.Response;
import com.dalrivik.goldcoupon.task.BaseAsyncTask;
import com.dalrivik.goldcoupon.task.CommonTask;
import com.dalrivik.goldcoupon.task.DalrivikTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpVersion;
import org.apache.http.message.BasicHttpResponse;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/** What every screen's requests rest on: reading a reply, and a request the screen cancels. */
@RunWith(RobolectricTestRunner.class)
public class RequestJobsTest {

	@Test
	public void aReplyWithoutABodyReadsAsNull() {
		// The BasicHttpResponse has no entity, so stringBody has nothing to read and returns null.
		Response reply = new Response(new BasicHttpResponse(HttpVersion.HTTP_1_1, 204, "No Content"));
		assertEquals(204, reply.getStatusCode());
		assertNull(reply.stringBody());
	}

	/** A cancelled request hides the dialog and loading view it showed, and reports no outcome. */
	@Test
	public void aCancelledRequestHidesWhatItShowed() {
		// Only the cancellation test runs tasks, so only this test sets up how they run.
		TestSupport.runTasksInLine();
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		final List<String> outcomes = new ArrayList<String>();

		DalrivikTask task = new DalrivikTask(screen, new DalrivikTask.AbstractHttpCallback() {
			public Response doHttp(String... params) throws IOException {
				return Http.get(Api.SUPPORT_CITY).go();
			}

			public void doSuccess(String ret) {
				outcomes.add(ret);
			}
		});
		CommonTask<String> common = new CommonTask<String>(screen, new CommonTask.AbstractHttpCallback<String>() {
			public Response doHttp(String... params) throws IOException {
				return Http.get(Api.SUPPORT_CITY).go();
			}

			public void doSuccess(String ret) {
				outcomes.add(ret);
			}
		});
		ProgressDialog dialog = new ProgressDialog(screen);
		View loading = new View(screen);
		View commonLoading = new View(screen);
		task.setDialog(dialog);
		task.setLoading(loading);
		common.setLoading(commonLoading);
		task.execute("");
		common.execute("");
		// Right after execute, the task shows its dialog and the common task shows its loading
		// view, before either has a result.
		assertTrue(dialog.isShowing());
		assertEquals(View.VISIBLE, commonLoading.getVisibility());

		// cancelTask accepts several tasks at once; after idle, both have hidden what they showed,
		// and neither doSuccess has run.
		BaseAsyncTask.cancelTask(task, common);
		TestSupport.idle();
		assertFalse(dialog.isShowing());
		assertEquals(View.GONE, loading.getVisibility());
		assertEquals(View.GONE, commonLoading.getVisibility());
		assertTrue(outcomes.isEmpty());

		// cancelled for a newer request that shows the same view: the older one leaves it shown
		DalrivikTask.AbstractHttpCallback callback = ReflectionHelpers.getField(task, "httpCallback");
		DalrivikTask older = new DalrivikTask(screen, callback);
		older.setLoading(loading);
		older.execute("");
		BaseAsyncTask.cancelTask(older);
		// With the executor swapped for one that only collects runnables into a throwaway list,
		// the newer task's work does not run; after idle the shared view must still be VISIBLE,
		// because the older task's cancellation may not hide a view the newer one shows.
		ShadowPausedAsyncTask.overrideExecutor(new ArrayList<Runnable>()::add);
		DalrivikTask newer = new DalrivikTask(screen, callback);
		newer.setLoading(loading);
		newer.execute("");
		TestSupport.runTasksInLine();
		TestSupport.idle();
		assertEquals(View.VISIBLE, loading.getVisibility());
	}
}
