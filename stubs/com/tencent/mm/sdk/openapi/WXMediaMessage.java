// Stand-in for the old WeChat SDK's WXMediaMessage: the message a share carries.
package com.tencent.mm.sdk.openapi;

public class WXMediaMessage {

	public IMediaObject mediaObject;
	public String title;
	public String description;
	public byte[] thumbData;

	/** The content of a message, e.g. a web page. */
	public interface IMediaObject {
	}
}
