/*
 * Creates a Weixin API handle registered with Constants.WEIXIN_ID and shares a web page link to
 * either a chat or the timeline. The link goes with a title, a description and an optional
 * thumbnail. When the app is missing, InstallUtil.installWeixin is called instead of sending.
 * Every exception is logged and swallowed, so callers never see a failure.
 */
package com.dalrivik.goldcoupon.utils;

import android.content.Context;
import android.graphics.Bitmap;

import com.dalrivik.goldcoupon.config.Constants;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

public class WeixinUtil {

	public static IWXAPI initWexinApi(Context curContext) {
		IWXAPI weixinApi = WXAPIFactory.createWXAPI(curContext, Constants.WEIXIN_ID, true);
		// The handle is registered with the same id it was created with before being returned for
		// sendReq.
		weixinApi.registerApp(Constants.WEIXIN_ID);
		return weixinApi;
	}

	/****
	 * 消息分享到微信，不止可分享会话，还可分享到朋友圈
	 * 
	 * @param curContext
	 * @param weixinApi
	 * @param isShareToTimeline
	 * @param weixinShareUrl
	 * @param weixinTitle
	 * @param weixinContent
	 * @param weixinIcon
	 */
	public static void shareToWeixin(Context curContext, IWXAPI weixinApi,
			boolean isShareToTimeline, String weixinShareUrl, String weixinTitle,
			String weixinContent, Bitmap weixinIcon) {
		AzkHelper.showLog(isShareToTimeline ? "分享到微信朋友圈" : "分享到微信会话");
		try {
			if (!weixinApi.isWXAppInstalled()) {
				InstallUtil.installWeixin(curContext);
			} else {
				AzkHelper.showLog("weixinShareUrl: " + weixinShareUrl);
				WXWebpageObject webpage = new WXWebpageObject();
				webpage.webpageUrl = weixinShareUrl;
				// 用WXWebpageObject对象初始化一个WXMediaMessage对象
				WXMediaMessage msg = new WXMediaMessage();
				msg.mediaObject = webpage;
				msg.description = weixinContent;
				msg.title = weixinTitle;
				// A null icon leaves thumbData unset, and the share goes out without a thumbnail.
				if (weixinIcon != null)
					msg.thumbData = BitmapUtil.bmpToByteArray(weixinIcon, true);

				// 构造一个Req
				SendMessageToWX.Req req = new SendMessageToWX.Req();
				// The current time in milliseconds makes each request's transaction string differ
				// from earlier ones.
				req.transaction = "webpage" + System.currentTimeMillis(); // transaction字段用于唯一标识一个请求
				req.message = msg;
				if (isShareToTimeline) {
					// test if support sending to friends cycle
					int wxSdkVersion = weixinApi.getWXAppSupportAPI();
					// When the reported API level is below this constant, a toast is shown and the
					// method returns without sending anything.
					if (wxSdkVersion < 0x21020001) {
						AzkHelper.showToast(curContext, "您当前的微信版本不支持发送到朋友圈");
						return;
					} else {
						req.scene = SendMessageToWX.Req.WXSceneTimeline;
					}
				} else {
					req.scene = SendMessageToWX.Req.WXSceneSession;
				}
				// 调用api接口发送数据到微信
				weixinApi.sendReq(req);
			}
		} catch (Exception e) {
			AzkHelper.showErrorLog(e);
		}
	}
}
