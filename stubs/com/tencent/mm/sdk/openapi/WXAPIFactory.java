// Stand-in for the old WeChat SDK's WXAPIFactory: makes the IWXAPI (WXApiImpl) for an app id.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

public class WXAPIFactory {

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		// checkSignature is ignored here; the SDK uses it to decide whether to verify the
		// installed WeChat app's signature.
		return new WXApiImpl(context, appId);
	}
}
