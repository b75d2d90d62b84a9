/*
 * Receives share results from the Weixin SDK. Each launching or new intent goes to
 * api.handleIntent, which calls back onResp with the result. onResp maps the error code to a toast
 * message and closes the activity.
 */
package com.dalrivik.goldcoupon.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dalrivik.goldcoupon.R;
import com.dalrivik.goldcoupon.utils.AzkHelper;
import com.dalrivik.goldcoupon.utils.WeixinUtil;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

/**
 * 微信分享的回调: 微信分享完回到这里, 提示结果, 分享成功时广播 action_share_success (各页面据此领积分)
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	private IWXAPI api;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weixin_entry);
		// The api must exist before handleIntent, which both onCreate and onNewIntent use.
		api = WeixinUtil.initWexinApi(this);
		handleIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so getIntent returns this one from now on.
		setIntent(intent);
		handleIntent(intent);
	}

	private void handleIntent(Intent intent) {
		// False means the SDK did not accept the intent; the activity finishes with no toast.
		if (!api.handleIntent(intent, this)) {
			finish();
		}
	}

	@Override
	public void onResp(BaseResp resp) {
		int result;
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_OK:
			result = R.string.wx_errcode_success;
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			result = R.string.wx_errcode_cancel;
			break;
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			result = R.string.wx_errcode_deny;
			break;
		default:
			// Any code not listed above gets the generic unknown message.
			result = R.string.wx_errcode_unknown;
			break;
		}
		AzkHelper.showToast(this, getString(result));
		if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
			// The action string is read from resources, so receivers must register the same
			// string.
			sendBroadcast(new Intent(getString(R.string.action_share_success)));
		}
		finish();
	}
}
