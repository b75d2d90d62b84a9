// Stand-in for the Pinguo Image360 SDK's native image filter: holds an image and applies a per-pixel colour
// transform chosen by the effect name. Pixels are Android ARGB ints, as Bitmap.createBitmap(int[], w, h,
// ARGB_8888) reads them. The licence check always refuses (no key is made).
package Pinguo.Android.SDK;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class Image360JNI {

	private int[] pixels;
	private int width;
	private int height;

	public boolean Verify(String key) {
		return false;
	}

	/** Decodes the JPEG data and keeps its pixels. */
	public boolean SetImageFromJpegData(byte[] data, int length, int quality) {
		return keep(data == null ? null : BitmapFactory.decodeByteArray(data, 0, length));
	}

	/** Keeps the image the app hands over: its bitmap encoded as a JPEG, w by h. */
	public boolean SetImageFromRgbaIntArray(byte[] data, int quality, int w, int h) {
		return keep(BitmapFactory.decodeByteArray(data, 0, data.length));
	}

	private boolean keep(Bitmap bitmap) {
		if (bitmap == null) {
			return false;
		}
		width = bitmap.getWidth();
		height = bitmap.getHeight();
		pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		return true;
	}

	public int GetImageWidth() {
		return width;
	}

	public int GetImageHeight() {
		return height;
	}

	public int[] GetImageData() {
		return pixels;
	}

	/**
	 * Returns the held image with the effect applied; the held image stays as it is. The effect is given as
	 * "effect=name,parameters..."; an unknown name returns the pixels unchanged.
	 */
	public int[] ProcessEffectImage(String effect, boolean keepExif) {
		if (pixels == null) {
			return null;
		}
		String name = effect.substring("effect=".length());
		int comma = name.indexOf(',');
		if (comma >= 0) {
			name = name.substring(0, comma);
		}
		int[] out = new int[pixels.length];
		for (int i = 0; i < pixels.length; i++) {
			int p = pixels[i];
			int a = p >>> 24;
			int r = (p >> 16) & 0xff;
			int g = (p >> 8) & 0xff;
			int b = p & 0xff;
			int nr = r, ng = g, nb = b;
			if ("aimw_light_warm".equals(name)) {
				// warm tint
				nr = r + 20;
				ng = g + 8;
				nb = b - 20;
			} else if ("aimw_enhance_night".equals(name)) {
				// lifts the shadows most
				nr = r + (255 - r) * 3 / 10;
				ng = g + (255 - g) * 3 / 10;
				nb = b + (255 - b) * 3 / 10;
			} else if ("aimw_hdr_soft".equals(name)) {
				// softer contrast around mid grey
				nr = 128 + (r - 128) * 3 / 4;
				ng = 128 + (g - 128) * 3 / 4;
				nb = 128 + (b - 128) * 3 / 4;
			} else if ("aimw_retro_gold".equals(name)) {
				// sepia
				nr = (r * 393 + g * 769 + b * 189) / 1000;
				ng = (r * 349 + g * 686 + b * 168) / 1000;
				nb = (r * 272 + g * 534 + b * 131) / 1000;
			} else if ("aimw_shiftcolor_red".equals(name)) {
				// towards red
				nr = r + 40;
				ng = g - 10;
				nb = b - 10;
			} else if ("aimw_lineshift".equals(name)) {
				// crisper: a mild contrast
				nr = 128 + (r - 128) * 6 / 5;
				ng = 128 + (g - 128) * 6 / 5;
				nb = 128 + (b - 128) * 6 / 5;
			}
			out[i] = a << 24 | clamp(nr) << 16 | clamp(ng) << 8 | clamp(nb);
		}
		return out;
	}

	private static int clamp(int v) {
		return v < 0 ? 0 : (v > 255 ? 255 : v);
	}
}
