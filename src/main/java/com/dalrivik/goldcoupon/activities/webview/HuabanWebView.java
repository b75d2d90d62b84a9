/*
 * A web view activity whose onCreate only calls BaseWebViewActivity's onCreate.
 */
package com.dalrivik.goldcoupon.activities.webview;

import android.os.Bundle;

import com.dalrivik.goldcoupon.activities.base.BaseWebViewActivity;

public class HuabanWebView extends BaseWebViewActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
