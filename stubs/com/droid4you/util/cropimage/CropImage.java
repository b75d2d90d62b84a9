// Stand-in for the CropImage library's CropImage screen: crops the centred square of the image at the "image-path"
// extra, writes it back over that file as a JPEG (keeping its EXIF GPS tags), keeps the path in the app's
// "image-path" preference (SearchShop reads the photo's position from it) and hands the file on to the app's filter
// screen. A missing or unreadable image ends it with RESULT_CANCELED.
package com.droid4you.util.cropimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class CropImage extends Activity {

	private static final String FILTER_SCREEN = "com.dalrivik.goldcoupon.activities.ShowEffectImage";
	private static final String[] GPS_TAGS = { ExifInterface.TAG_GPS_LATITUDE, ExifInterface.TAG_GPS_LATITUDE_REF,
			ExifInterface.TAG_GPS_LONGITUDE, ExifInterface.TAG_GPS_LONGITUDE_REF };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String path = getIntent().getStringExtra("image-path");
		File file = path == null ? null : new File(path);
		Bitmap image = file != null && file.isFile() ? BitmapFactory.decodeFile(path) : null;
		if (image == null) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		String[] gps = new String[GPS_TAGS.length];
		try {
			ExifInterface exif = new ExifInterface(path);
			for (int i = 0; i < GPS_TAGS.length; i++) {
				gps[i] = exif.getAttribute(GPS_TAGS[i]);
			}
		} catch (IOException e) {
			// no EXIF to keep
		}
		// The crop is always the centred square, picked with no user input; the library's
		// CropImage shows a box the user moves and resizes before saving.
		int side = Math.min(image.getWidth(), image.getHeight());
		Bitmap square = Bitmap.createBitmap(image, (image.getWidth() - side) / 2,
				(image.getHeight() - side) / 2, side, side);
		OutputStream out = null;
		try {
			out = new FileOutputStream(file);
			square.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} catch (IOException e) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		} finally {
			Util.closeSilently(out);
		}
		try {
			ExifInterface exif = new ExifInterface(path);
			for (int i = 0; i < GPS_TAGS.length; i++) {
				if (gps[i] != null) {
					exif.setAttribute(GPS_TAGS[i], gps[i]);
				}
			}
			exif.saveAttributes();
		} catch (IOException e) {
			// the crop stays, without position
		}
		PreferenceManager.getDefaultSharedPreferences(this).edit().putString("image-path", path).commit();
		Intent intent = new Intent();
		intent.setClassName(this, FILTER_SCREEN);
		intent.setData(Uri.fromFile(file));
		// The library's screen starts no other activity and only returns its result to the caller.
		startActivity(intent);
		setResult(RESULT_OK);
		finish();
	}
}
