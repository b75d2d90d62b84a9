package com.dalrivik.goldcoupon.http;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

public class Response {
	private HttpResponse realResponse;
	private int statusCode;

	public Response(HttpResponse realResponse) {
		this.realResponse = realResponse;

		// The status is read once, at construction.
		this.statusCode = realResponse.getStatusLine().getStatusCode();
	}

	public int getStatusCode() {
		return this.statusCode;
	}

	/**
	 * Reads the entity stream, so the body can be read only once. A reply without a body (204, say)
	 * gives null. If reading fails, the connection is released and null is returned.
	 */
	public String stringBody() {
	   String retString = null;
		try {
			if (realResponse.getEntity() != null) {
				retString = EntityUtils.toString(realResponse.getEntity());
			}
		} catch (IOException e) {
		    release(); // shut down connection
		}
		return retString;
	}

	public HttpResponse getRealResonse() {
		return this.realResponse;
	}

	/**
	 * Failures while consuming the content are ignored. Returns this for chaining.
	 */
	public Response release() {
		try {
			realResponse.getEntity().consumeContent();
		} catch(Exception e) {

		}
		return this;
	}
}
