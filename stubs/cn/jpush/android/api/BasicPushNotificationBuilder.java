// Stand-in for the JPush SDK's BasicPushNotificationBuilder: how a pushed notification looks.
package cn.jpush.android.api;

import android.content.Context;

public class BasicPushNotificationBuilder {

	public int statusBarDrawable;

	public BasicPushNotificationBuilder(Context context) {
	}
}
