/*
 * Runs once per test run before any test; an api.base already set is kept, so the server starts
 * only when no address was given.
 */
package com.dalrivik.goldcoupon;

import com.dalrivik.goldcoupon.server.ApiServer;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Starts the server replacement on a free 127.0.0.1 port before any test, and points the app's
 * one address setting (api.base, read by config.Api) at it.
 */
public class ServerListener extends RunListener {

	@Override
	public void testRunStarted(Description description) throws Exception {
		if (System.getProperty("api.base") == null) {
			// Integer.getInteger falls back to port 0 when server.port is unset.
			ApiServer server = ApiServer.start(Integer.getInteger("server.port", 0));
			System.setProperty("api.base", server.base());
		}
	}
}
