// Stand-in for the old WeChat SDK's IWXAPI implementation. Whether the WeChat app is installed comes from the
// system property "weixin.installed" (default false); sendReq keeps the last request it sent in lastReq.
package com.tencent.mm.sdk.openapi;

public class WXApiImpl implements IWXAPI {

	/** The first WeChat API level that can share to the timeline. */
	private static final int TIMELINE_SUPPORTED_SDK_INT = 0x21020001;

	/** The last request sent to WeChat. */
	public static BaseReq lastReq;

	private String appId;

	WXApiImpl(String appId) {
		this.appId = appId;
	}

	@Override
	public boolean registerApp(String appId) {
		this.appId = appId;
		return isWXAppInstalled();
	}

	@Override
	public boolean isWXAppInstalled() {
		return Boolean.parseBoolean(System.getProperty("weixin.installed", "false"));
	}

	@Override
	public int getWXAppSupportAPI() {
		return isWXAppInstalled() ? TIMELINE_SUPPORTED_SDK_INT : 0;
	}

	@Override
	public boolean sendReq(BaseReq req) {
		if (!isWXAppInstalled()) {
			return false;
		}
		lastReq = req;
		return true;
	}
}
