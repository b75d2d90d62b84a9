// Stand-in for the Sina Weibo SDK 2.x WeiboDialogError: an error of the sign-in dialog.
package com.weibo.sdk.android;

public class WeiboDialogError extends Throwable {
}
