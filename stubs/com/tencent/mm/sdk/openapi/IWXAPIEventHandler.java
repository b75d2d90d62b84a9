// Stand-in for the old WeChat SDK's IWXAPIEventHandler: gets the WeChat app's answer from handleIntent.
package com.tencent.mm.sdk.openapi;

public interface IWXAPIEventHandler {

	void onResp(BaseResp resp);
}
