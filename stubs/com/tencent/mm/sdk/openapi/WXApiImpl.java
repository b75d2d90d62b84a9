// Stand-in for the old WeChat SDK's IWXAPI implementation. Whether the WeChat app is installed comes from the
// system property "weixin.installed" (default false); sendReq keeps the last request it sent in lastReq and,
// as the WeChat app does, answers by starting the app's .wxapi.WXEntryActivity. The user's answer comes from
// the system property "weixin.answer": success (default), cancel or deny.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

public class WXApiImpl implements IWXAPI {

	/** The first WeChat API level that can share to the timeline. */
	private static final int TIMELINE_SUPPORTED_SDK_INT = 0x21020001;

	private static final String EXTRA_ERR_CODE = "weixin.resp.errCode";

	/** The last request sent to WeChat. */
	public static BaseReq lastReq;

	private final Context context;
	private String appId;

	WXApiImpl(Context context, String appId) {
		this.context = context.getApplicationContext();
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
		// Any installed WeChat reports this one fixed level; the SDK reads the level from the
		// installed WeChat app instead.
		return isWXAppInstalled() ? TIMELINE_SUPPORTED_SDK_INT : 0;
	}

	@Override
	public boolean sendReq(BaseReq req) {
		// Only installation is checked; the SDK also calls the request's checkArgs and returns
		// false when it fails.
		if (!isWXAppInstalled()) {
			return false;
		}
		lastReq = req;
		String answer = System.getProperty("weixin.answer", "success");
		int errCode = "cancel".equals(answer) ? BaseResp.ErrCode.ERR_USER_CANCEL
				: "deny".equals(answer) ? BaseResp.ErrCode.ERR_AUTH_DENIED : BaseResp.ErrCode.ERR_OK;
		Intent intent = new Intent().setClassName(context, context.getPackageName() + ".wxapi.WXEntryActivity")
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra(EXTRA_ERR_CODE, errCode);
		context.startActivity(intent);
		return true;
	}

	@Override
	public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
		if (intent == null || !intent.hasExtra(EXTRA_ERR_CODE)) {
			return false;
		}
		BaseResp resp = new BaseResp();
		resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_OK);
		handler.onResp(resp);
		return true;
	}
}
