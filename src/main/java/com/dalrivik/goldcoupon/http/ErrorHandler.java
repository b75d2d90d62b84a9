/*
 * Turns an error reply body into a toast. Short JSON replies show their message field; anything
 * else shows truncated raw text, unless it looks like an HTML page.
 */
package com.dalrivik.goldcoupon.http;

import android.content.Context;
import android.text.TextUtils;

import com.dalrivik.goldcoupon.utils.AzkHelper;
import com.dalrivik.goldcoupon.utils.StringUtils;

import org.json.JSONObject;

public class ErrorHandler {
	
	public static void showHttpToast(Context context,String errorStr) {
	
		if (!TextUtils.isEmpty(errorStr)) {

			// Bodies over 800 characters skip JSON parsing entirely.
			if (errorStr.length() > 800) {
			
				showToastWithoutMessage(context, errorStr);
				return;
			}

			// Non-JSON text or a missing message key throws, and the code falls back to the raw
			// text.
			try {
				JSONObject jsonObject = new JSONObject(errorStr);
				String message = jsonObject.getString("message");
			
				AzkHelper.showToast(context, message);

			} catch (Exception e) {
			
				showToastWithoutMessage(context, errorStr);

			}

		}
	
	}

	private static void showToastWithoutMessage(Context context,String errorStr) {
		// skip HTML error pages
		if (!errorStr.contains("<!")) {
			AzkHelper.showToast(context, StringUtils.truncateText(errorStr, 20),true);
		}

	}
}
