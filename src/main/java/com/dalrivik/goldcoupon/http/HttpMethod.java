/*
 * Shared base for requests. The constructor resolves the URL, and with() calls gather string
 * parameters in order plus named files. A subclass turns that state into an HttpUriRequest in
 * createRequest, and go() executes it and wraps the result in a Response, using either the shared
 * client or one the caller passes in.
 */
package com.dalrivik.goldcoupon.http;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicNameValuePair;

/**
 * 请求的公共部分：收集参数（with），子类用 createRequest() 组装具体请求，go() 发送。
 * 不以 http 开头的地址前面补上 Http.getBaseUrl()。
 */
public abstract class HttpMethod {
	protected String url;
	/** 文件参数，只有 with(name, File) 过才不为 null */
	protected HashMap<String, File> fileHashMap;
	private List<BasicNameValuePair> stringParams = new ArrayList<BasicNameValuePair>();

	/**
	 * A relative path such as "/users" gets Http.getBaseUrl() in front of it. Anything starting
	 * with "http", including "https", is kept as given, and a null URL stays null.
	 */
	public HttpMethod(String url) {
		String baseUrl = Http.getBaseUrl();
		if (url != null && !url.startsWith("http") && baseUrl != null) {
			url = baseUrl + url;
		}
		this.url = url;
	}

	protected abstract HttpUriRequest createRequest() throws UnsupportedEncodingException;

	/**
	 * 值为 null 的参数不发送。
	 */
	public HttpMethod with(String name, Object value) {
		// Files are keyed by name, so a second file with the same name replaces the first, while
		// string parameters are kept as a list and may repeat a name.
		if (value instanceof File) {
			if (fileHashMap == null) {
				fileHashMap = new HashMap<String, File>();
			}
			fileHashMap.put(name, (File) value);
		} else if (value != null) {
			stringParams.add(new BasicNameValuePair(name, String.valueOf(value)));
		}
		return this;
	}

	public HttpMethod with(Map<String, ?> params) {
		if (params != null) {
			for (Map.Entry<String, ?> entry : params.entrySet()) {
				with(entry.getKey(), entry.getValue());
			}
		}
		return this;
	}

	public List<BasicNameValuePair> getStringParams() {
		return stringParams;
	}

	public Response go() throws IOException {
		return go(Http.getHttpClient());
	}

	public Response go(HttpClient httpClient) throws IOException {
		// createRequest runs on every call, so each go() builds and sends a fresh request.
		return new Response(httpClient.execute(createRequest()));
	}

	/**
	 * 发送已经建好的请求（上传时先建请求，超时可以 abort）。
	 */
	public Response go(HttpUriRequest request) throws IOException {
		return new Response(Http.getHttpClient().execute(request));
	}
}
