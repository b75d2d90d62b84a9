/*
 * Copies GPS EXIF tags between image files and applies per-pixel colour effects. getImageExifGPS
 * returns the tag values in GPS_TAGS order, and setImageExifGPS writes them back by the same
 * index. Each effect reads every pixel into a row-major int array, rewrites the colour channels
 * while keeping alpha, clamps them to 0..255 and returns a new ARGB_8888 bitmap; the source bitmap
 * is only read.
 */
package com.dalrivik.goldcoupon.utils;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;

import java.io.IOException;

/**
 * 图片处理：EXIF 里的 GPS 信息，几种简单的像素效果
 */
public class ImageUtils {

	/**
	 * Both read and write index by position in this array, so a values array is only meaningful
	 * against this exact order.
	 */
	private static final String[] GPS_TAGS = new String[] {
			ExifInterface.TAG_GPS_LATITUDE, ExifInterface.TAG_GPS_LATITUDE_REF,
			ExifInterface.TAG_GPS_LONGITUDE, ExifInterface.TAG_GPS_LONGITUDE_REF,
			ExifInterface.TAG_GPS_ALTITUDE, ExifInterface.TAG_GPS_ALTITUDE_REF,
			ExifInterface.TAG_GPS_TIMESTAMP, ExifInterface.TAG_GPS_DATESTAMP,
			ExifInterface.TAG_GPS_PROCESSING_METHOD };

	/**
	 * 读出 GPS 标签的值（顺序同 GPS_TAGS），没有经纬度时返回 null
	 */
	public static String[] getImageExifGPS(String path) {
		try {
			ExifInterface exif = new ExifInterface(path);
			// Without both latitude and longitude there is no position, so the whole result is
			// null. Otherwise the other entries may still be individually null.
			if (exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE) == null
					|| exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE) == null) {
				return null;
			}
			String[] values = new String[GPS_TAGS.length];
			for (int i = 0; i < GPS_TAGS.length; i++) {
				values[i] = exif.getAttribute(GPS_TAGS[i]);
			}
			return values;
		} catch (IOException e) {
			AzkHelper.showErrorLog(e);
			return null;
		}
	}

	/**
	 * 把 getImageExifGPS 读出的值写回图片
	 */
	public static void setImageExifGPS(String[] values, String path) {
		try {
			ExifInterface exif = new ExifInterface(path);
			// Stops at the shorter of the two arrays. A null entry leaves that tag as it is in the
			// file.
			for (int i = 0; i < GPS_TAGS.length && i < values.length; i++) {
				if (values[i] != null) {
					exif.setAttribute(GPS_TAGS[i], values[i]);
				}
			}
			// Rewrites the file in place; an IOException is logged, not thrown.
			exif.saveAttributes();
		} catch (IOException e) {
			AzkHelper.showErrorLog(e);
		}
	}

	/**
	 * 怀旧（褐色）效果
	 */
	public static Bitmap changeToOld(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		// A stride of width makes pixel (x, y) land at index y*width+x.
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		for (int i = 0; i < pixels.length; i++) {
			int r = Color.red(pixels[i]);
			int g = Color.green(pixels[i]);
			int b = Color.blue(pixels[i]);
			// Sepia weighted sums can exceed 255. White (255,255,255) gives about 344, 306 and
			// 238, which clamp to (255,255,238).
			int newR = clamp((int) (0.393 * r + 0.769 * g + 0.189 * b));
			int newG = clamp((int) (0.349 * r + 0.686 * g + 0.168 * b));
			int newB = clamp((int) (0.272 * r + 0.534 * g + 0.131 * b));
			pixels[i] = Color.argb(Color.alpha(pixels[i]), newR, newG, newB);
		}
		return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
	}

	/**
	 * 光照效果：以图片中心为光源，越近越亮
	 */
	public static Bitmap changeToLight(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int centerX = width / 2;
		int centerY = height / 2;
		// Light radius is half the shorter side: a 100x60 image has centre (50,30) and radius 30.
		// A 1-pixel side gives radius 0, which the check below uses to skip the division.
		int radius = Math.min(centerX, centerY);
		final float strength = 150f;
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int index = y * width + x;
				double distance = Math.sqrt(Math.pow(x - centerX, 2) + Math.pow(y - centerY, 2));
				if (radius > 0 && distance < radius) {
					// Brightness boost falls off linearly: +150 at the centre, +75 at half the
					// radius, and nothing at or beyond the radius.
					int add = (int) (strength * (1.0 - distance / radius));
					int pixel = pixels[index];
					pixels[index] = Color.argb(Color.alpha(pixel), clamp(Color.red(pixel) + add),
							clamp(Color.green(pixel) + add), clamp(Color.blue(pixel) + add));
				}
			}
		}
		return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
	}

	/**
	 * 分别按红、绿、蓝的 gamma 值调整，大于 1 变亮
	 */
	public static Bitmap doGamma(Bitmap bitmap, double red, double green, double blue) {
		// One 256-entry lookup per channel, built once instead of calling pow for every pixel.
		int[] redTable = gammaTable(red);
		int[] greenTable = gammaTable(green);
		int[] blueTable = gammaTable(blue);
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		for (int i = 0; i < pixels.length; i++) {
			int pixel = pixels[i];
			pixels[i] = Color.argb(Color.alpha(pixel), redTable[Color.red(pixel)],
					greenTable[Color.green(pixel)], blueTable[Color.blue(pixel)]);
		}
		return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
	}

	private static int[] gammaTable(double gamma) {
		int[] table = new int[256];
		for (int i = 0; i < 256; i++) {
			// Rounded 255*(i/255)^(1/gamma). With gamma 2, i=64 gives 255*0.501+0.5 ≈ 128, so
			// values above 1 brighten and 1 leaves values unchanged.
			table[i] = clamp((int) (255.0 * Math.pow(i / 255.0, 1.0 / gamma) + 0.5));
		}
		return table;
	}

	private static int clamp(int value) {
		return value < 0 ? 0 : (value > 255 ? 255 : value);
	}
}
