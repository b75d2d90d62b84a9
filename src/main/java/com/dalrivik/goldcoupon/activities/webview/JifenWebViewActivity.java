package com.dalrivik.goldcoupon.activities.webview;

import com.dalrivik.goldcoupon.webkit.BaseProgressWebViewActivity;

/**
 * 积分页面：打开 intent 的 "url"，标题为 "title"
 */
public class JifenWebViewActivity extends BaseProgressWebViewActivity {

}
