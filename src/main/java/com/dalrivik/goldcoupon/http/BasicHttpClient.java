/*
 * Creates DefaultHttpClient instances that share a pooled connection manager, have fixed timeouts
 * and use UTF-8 content. It also attaches or removes user credentials. setUser stores the
 * credentials for any scope and, when requested, installs an interceptor at the front of the chain
 * that adds the Basic header to every request before any challenge. clearUser undoes both steps.
 * Call setUser again whenever the login changes.
 */
package com.dalrivik.goldcoupon.http;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.auth.AUTH;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.impl.conn.SchemeRegistryFactory;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;

/**
 * DefaultHttpClient 的工厂和设置。连接池可多线程共用一个 client。
 * 用户是 HTTP Basic 认证：用户名 = 用户 id，密码 = 登录返回的 auth_token。
 */
@SuppressWarnings("deprecation")
public class BasicHttpClient {
	/**
	 * 20 seconds to connect and 30 seconds of socket inactivity before a read fails.
	 */
	private static final int CONNECTION_TIMEOUT = 20 * 1000;
	private static final int SOCKET_TIMEOUT = 30 * 1000;
	/**
	 * Used both as the pool total and as the per-route limit, so requests to a single host can use
	 * all 10 connections.
	 */
	private static final int MAX_CONNECTIONS = 10;

	public static DefaultHttpClient newInstance() {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT);
		HttpConnectionParams.setSocketBufferSize(params, 8192);
		HttpProtocolParams.setContentCharset(params, "UTF-8");

		PoolingClientConnectionManager connectionManager =
				new PoolingClientConnectionManager(SchemeRegistryFactory.createDefault());
		connectionManager.setMaxTotal(MAX_CONNECTIONS);
		connectionManager.setDefaultMaxPerRoute(MAX_CONNECTIONS);

		return new DefaultHttpClient(connectionManager, params);
	}

	public static void setUserAgent(DefaultHttpClient httpClient, String userAgent) {
		HttpProtocolParams.setUserAgent(httpClient.getParams(), userAgent);
	}

	public static void setUser(DefaultHttpClient httpClient, String username, String password) {
		// The three-argument overload treats true and null alike, so this form always sends the
		// header up front.
		setUser(httpClient, username, password, true);
	}

	/**
	 * useToken: 密码是 token，第一次请求就带上认证头；否则只在服务器 401 质询时才发。
	 */
	public static void setUser(DefaultHttpClient httpClient, String username, String password,
			Boolean useToken) {
		// AuthScope.ANY offers these credentials to every host and realm.
		httpClient.getCredentialsProvider().setCredentials(AuthScope.ANY,
				new UsernamePasswordCredentials(username, password));
		// Removing first keeps repeated setUser calls from stacking several interceptors.
		httpClient.removeRequestInterceptorByClass(PreemptiveAuthInterceptor.class);
		if (useToken == null || useToken) {
			// Index 0 puts it ahead of the client's other request interceptors.
			httpClient.addRequestInterceptor(new PreemptiveAuthInterceptor(), 0);
		}
	}

	public static void clearUser(DefaultHttpClient httpClient) {
		// Removing only the interceptor would still leave the credentials for challenge-based
		// auth, so both are cleared.
		httpClient.removeRequestInterceptorByClass(PreemptiveAuthInterceptor.class);
		httpClient.getCredentialsProvider().clear();
	}

	/**
	 * 有凭证时给每个请求加上 Basic Authorization 头。
	 */
	private static class PreemptiveAuthInterceptor implements HttpRequestInterceptor {

		@Override
		public void process(HttpRequest request, HttpContext context) throws HttpException,
				IOException {
			// Skips requests that already carry an Authorization header, so the header is never
			// added twice.
			if (request.containsHeader(AUTH.WWW_AUTH_RESP)) {
				return;
			}
			CredentialsProvider credentialsProvider = (CredentialsProvider) context
					.getAttribute(ClientContext.CREDS_PROVIDER);
			if (credentialsProvider == null) {
				return;
			}
			// Looks up the same ANY scope that setUser stored under, and requests pass through
			// unchanged when no credentials are set.
			Credentials credentials = credentialsProvider.getCredentials(AuthScope.ANY);
			if (credentials != null) {
				request.addHeader(new BasicScheme().authenticate(credentials, request, context));
			}
		}
	}
}
