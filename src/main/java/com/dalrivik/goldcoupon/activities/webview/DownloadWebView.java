/*
 * An activity that adds nothing to BaseProgressWebViewActivity.
 */
package com.dalrivik.goldcoupon.activities.webview;

import com.dalrivik.goldcoupon.webkit.BaseProgressWebViewActivity;

public class DownloadWebView extends BaseProgressWebViewActivity {

}
