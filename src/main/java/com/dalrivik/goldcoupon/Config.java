/*
 * Holds one global switch saying whether log output is enabled.
 */
package com.dalrivik.goldcoupon;

public class Config {
	//表示是否打印日志
	public static final boolean LOGGING = true;
}
