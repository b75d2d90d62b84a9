/*
 * Shared numeric settings (all times in milliseconds, sizes in pixels), the receiver log tag, and
 * the QQ and Weixin app ids.
 */
package com.dalrivik.goldcoupon.config;

/**
 * 常量。第三方的 app id 是占位符，发布时换成自己申请的。
 */
public final class Constants {

	//定位超时（毫秒）
	public static final long GPS_TIMEOUT = 10000;
	//首次加载列表前的延时（毫秒）
	public static final long REFRESH_TIME_DELAY = 300;
	//每页条数
	public static final int PER_PAGE = 20;
	//图片内存缓存的最大宽高（像素）
	public static final int IMAGE_SIZE = 480;
	//广播接收器日志的 tag
	public static final String RECEIVER_TAG = "receiver";

	public static final String QQ_APPID = "YOUR_QQ_APP_ID";
	public static final String WEIXIN_ID = "YOUR_WEIXIN_APP_ID";

	private Constants() {
	}
}
