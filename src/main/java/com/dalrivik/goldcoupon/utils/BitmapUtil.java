/*
 * Builds small thumbnails for WeChat sharing. getWXThumbBitmap decodes an image from a content Uri
 * in two passes: it reads the bounds first, then decodes with a power-of-two sample size, and
 * scales down further if needed. bmpToByteArray then turns a bitmap into PNG bytes.
 */
package com.dalrivik.goldcoupon.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 微信分享用的缩略图
 */
public class BitmapUtil {

	//微信缩略图的最长边（像素）
	private static final int THUMB_SIZE = 100;

	public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value has no effect on the output.
		bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
		if (needRecycle) {
			// The bitmap is recycled only after it has been compressed; once needRecycle is true,
			// the caller must not use bmp again.
			bmp.recycle();
		}
		return output.toByteArray();
	}

	/**
	 * 读出图片并缩成最长边 THUMB_SIZE 的缩略图，读不到时返回 null
	 */
	public static Bitmap getWXThumbBitmap(Uri uri, Activity activity) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			// With inJustDecodeBounds set, only the size is read and no pixels are allocated. A
			// failed read leaves the dimensions at or below zero, which the next check catches.
			decode(uri, activity, options);
			if (options.outWidth <= 0 || options.outHeight <= 0) {
				return null;
			}
			int scale = 1;
			// The sample size doubles while the longest side stays at or above 100 after halving.
			// For example, 3000 px gives scale 16, which decodes to about 187 px; 1600 px also
			// gives 16, which decodes to exactly 100.
			while (Math.max(options.outWidth, options.outHeight) / (scale * 2) >= THUMB_SIZE) {
				scale *= 2;
			}
			// Fresh options clear inJustDecodeBounds, so this decode allocates real pixels.
			options = new BitmapFactory.Options();
			options.inSampleSize = scale;
			Bitmap bitmap = decode(uri, activity, options);
			if (bitmap == null) {
				return null;
			}
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			float ratio = (float) THUMB_SIZE / Math.max(width, height);
			// When the decoded image is already 100 px or smaller on its longest side, it is
			// returned unscaled, as in the 1600 px case.
			if (ratio >= 1) {
				return bitmap;
			}
			// Math.max(1, ...) keeps a very thin image from scaling to a zero-size side. For
			// example, 187x140 becomes 100x74.
			Bitmap thumb = Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (width * ratio)),
					Math.max(1, (int) (height * ratio)), true);
			// createScaledBitmap can return the same object, and recycling it then would destroy
			// the result.
			if (thumb != bitmap) {
				bitmap.recycle();
			}
			return thumb;
		} catch (IOException e) {
			AzkHelper.showErrorLog(e);
			return null;
		}
	}

	private static Bitmap decode(Uri uri, Activity activity, BitmapFactory.Options options)
			throws IOException {
		// A new stream is opened for each decode because the first pass uses up the previous one.
		InputStream in = activity.getContentResolver().openInputStream(uri);
		try {
			return BitmapFactory.decodeStream(in, null, options);
		} finally {
			if (in != null) {
				in.close();
			}
		}
	}
}
