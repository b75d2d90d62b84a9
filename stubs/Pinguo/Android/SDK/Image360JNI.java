// Stand-in for the Pinguo Image360 SDK's native image filter: holds an image and hands its pixels back as
// Android ARGB ints, as Bitmap.createBitmap(int[], w, h, ARGB_8888) reads them. The licence check always
// refuses (no key is made), so no effect is ever processed.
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

	/** Processes nothing without a verified key: returns null. */
	public int[] ProcessEffectImage(String effect, boolean keepExif) {
		return null;
	}
}
