// Stand-in for the Sina Weibo SDK 2.x WeiboException: an error reported by the Weibo service.
package com.weibo.sdk.android;

public class WeiboException extends Exception {
}
