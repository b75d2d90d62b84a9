/*
 * Helpers for files and streams: decoding a bitmap at a reduced sample size, reading asset text,
 * downloading a url into a file, and asking the media scanner to index a path. All of them share
 * copy, which never closes its streams, and close, which never throws. Downloads delete the
 * partial file and rethrow on failure, while asset reads log the error and return an empty string.
 */
package com.dalrivik.goldcoupon.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileUtils {

	public static Bitmap decodeFile(File file) {
		return BitmapFactory.decodeFile(file.getAbsolutePath());
	}

	/**
	 * 按目标宽高缩小取样，图片不会小于 width x height
	 */
	public static Bitmap decodeFile(File file, int width, int height) {
		// First pass fills only outWidth and outHeight; no pixels are allocated.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), options);

		int scale = 1;
		// Scale doubles while the next halving still covers the target in both dimensions. With a
		// 4000x3000 source and an 800x600 target, scale 2 gives 2000x1500 and scale 4 gives
		// 1000x750, but 8 would give 500, so the result is 4. A zero or negative target keeps
		// scale 1.
		if (width > 0 && height > 0) {
			while (options.outWidth / (scale * 2) >= width
					&& options.outHeight / (scale * 2) >= height) {
				scale *= 2;
			}
		}
		// A fresh Options object turns inJustDecodeBounds off again, so the second decode returns
		// pixels.
		options = new BitmapFactory.Options();
		options.inSampleSize = scale;
		return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
	}

	/**
	 * 读 assets 里的文本文件，读不到时返回空字符串
	 */
	public static String getFromAssets(String fileName, Context context) {
		InputStream in = null;
		try {
			in = context.getAssets().open(fileName);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copy(in, out);
			// Bytes are gathered first and decoded as UTF-8 in one step, so a multi-byte character
			// split across buffer reads stays intact.
			return out.toString("UTF-8");
		} catch (IOException e) {
			AzkHelper.showErrorLog(e);
			return "";
		} finally {
			close(in);
		}
	}

	/**
	 * 下载 url 保存到 file
	 */
	public static void getImageFromInternet(String url, File file) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// 30-second limits on both connecting and reading.
		conn.setConnectTimeout(30000);
		conn.setReadTimeout(30000);
		InputStream in = null;
		OutputStream out = null;
		try {
			in = conn.getInputStream();
			out = new FileOutputStream(file);
			copy(in, out);
		} catch (IOException e) {
			// 下载不完整的文件不留在缓存里
			close(out);
			// The stream is closed before deleting so the file handle is released. Nulling it
			// stops finally from closing it a second time.
			out = null;
			file.delete();
			throw e;
		} finally {
			close(in);
			close(out);
			conn.disconnect();
		}
	}

	/**
	 * 通知媒体库扫描新文件，图库里才看得到
	 */
	public static void updateMedia(Context context, String path) {
		MediaScannerConnection.scanFile(context, new String[] { path }, null, null);
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int len;
		// Copies until read returns -1; the caller owns and closes both streams.
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
	}

	/**
	 * Null-tolerant close that logs instead of throwing, so it can be used in finally blocks
	 * without hiding the original exception.
	 */
	private static void close(java.io.Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				AzkHelper.showErrorLog(e);
			}
		}
	}
}
