// Stand-in for the old WeChat SDK's BaseReq: a request sent to the WeChat app.
package com.tencent.mm.sdk.openapi;

public abstract class BaseReq {

	public String transaction;
}
