/*
 * Common base for the app's HTTP tasks. It provides pseudo status codes that subclasses report
 * when a request throws, a registry of which task last showed a shared indicator, and helpers that
 * cancel tasks only while they run.
 */
package com.dalrivik.goldcoupon.task;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

public abstract class BaseAsyncTask<Params, Progress, Result> extends
		AsyncTask<Params, Progress, Result> {
	/**
	 * Each value is below 100, so it never equals a real HTTP status such as 200 or 404.
	 */
	public final static int Exception = 0;
	public final static int ConnectTimeoutException = 7;
	public final static int SocketException = 8;
	public final static int SocketTimeoutException = 9;

	/** The task that last showed each progress dialog or loading view, which a cancelled task may hide. */
	protected static final Map<Object, AsyncTask<?, ?, ?>> shownBy = new WeakHashMap<Object, AsyncTask<?, ?, ?>>();

	public void cancelTask() {
		cancelIfRunning(this);
	}

	/**
	 * Null, pending and finished tasks are left alone; cancel(true) also interrupts the background
	 * thread.
	 */
	private static void cancelIfRunning(AsyncTask<?, ?, ?> asyncTask) {
		if (asyncTask != null
				&& asyncTask.getStatus() == AsyncTask.Status.RUNNING) {
			asyncTask.cancel(true);
		}
	}

	public static void cancelTask(AsyncTask<?, ?, ?>... asyncTasks) {
		for (AsyncTask<?, ?, ?> asyncTask : asyncTasks) {
			cancelIfRunning(asyncTask);
		}
	}

	public static void cancelTask(ArrayList<AsyncTask<?, ?, ?>> asyncTasks) {
		for (AsyncTask<?, ?, ?> asyncTask : asyncTasks) {
			cancelIfRunning(asyncTask);
		}
	}

	public static void cancelTask(AsyncTask<?, ?, ?> asyncTask) {
		cancelIfRunning(asyncTask);
	}
}
