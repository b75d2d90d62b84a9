/*
 * Maps a url to a file under the app cache's "files" folder, creating that folder when the cache
 * is constructed.
 */
package com.dalrivik.goldcoupon.utils;

import android.content.Context;

import java.io.File;

/**
 * 按 url 缓存文件，放在程序的缓存目录下
 */
public class FileCache {

	private File cacheDir;

	public FileCache(Context context) {
		cacheDir = new File(context.getCacheDir(), "files");
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
	}

	/**
	 * url 对应的缓存文件，可能还不存在
	 */
	public File getFile(String url) {
		// The name is the url's hashCode, so it can be negative, and two urls with equal hash
		// codes share one file.
		return new File(cacheDir, String.valueOf(url.hashCode()));
	}
}
