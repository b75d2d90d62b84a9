// Stand-in for the old WeChat SDK's WXWebpageObject: a web page shared in a WXMediaMessage.
package com.tencent.mm.sdk.openapi;

public class WXWebpageObject implements WXMediaMessage.IMediaObject {

	public String webpageUrl;
}
