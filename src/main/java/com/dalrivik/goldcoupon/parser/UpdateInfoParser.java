/*
 * Fetches version info from the server's check_version.json inside the constructor, so
 * constructing the object does blocking network I/O on the calling thread. A status of 300 or
 * more, a network error or a key that is missing is only logged and swallowed. In those cases
 * version and message stay null, except that version alone is set when only update_message is
 * missing.
 */
package com.dalrivik.goldcoupon.parser;

import android.util.Log;

import com.dalrivik.goldcoupon.config.Api;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class UpdateInfoParser {

	private static final String URL_CHECK_FOR_UPDATE = Api.BASE_URL + "/amw/check_version.json";
	private String version;
	private String message;

	private final String TAG = "update";

	public UpdateInfoParser() {
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(URL_CHECK_FOR_UPDATE);
		String responseString = null;
		try {
			HttpResponse response = httpClient.execute(httpGet);
			StatusLine statusLine = response.getStatusLine();
			// Redirect and error statuses become an exception so that they land in the catch
			// below; for example, a 404 is logged and leaves both fields null.
			if (statusLine.getStatusCode() >= 300) {
				Log.i(TAG, "statusLine.getStatusCode():"+statusLine.getStatusCode());
				throw new HttpResponseException(statusLine.getStatusCode(),
						statusLine.getReasonPhrase());
			}
			responseString = EntityUtils.toString(response.getEntity());
			JSONObject json = new JSONObject(responseString);
			// current_version is stored before update_message is read, so a response that lacks
			// only update_message still yields a version.
			setVersion(json.getString("current_version"));
			setMessage(json.getString("update_message"));
		} catch (Exception e) {
			Log.e(TAG, "UpdateInfoParser httpClient.execute error:"+e.getMessage());
		}
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

}
