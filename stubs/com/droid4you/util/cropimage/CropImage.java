// Stand-in for the CropImage library's CropImage screen: crops the centred square of the image at the "image-path"
// extra, writes it back over that file as a JPEG and hands the file on to the app's filter screen. A missing or
// unreadable image ends it with RESULT_CANCELED.
package com.droid4you.util.cropimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class CropImage extends Activity {

	private static final String FILTER_SCREEN = "com.dalrivik.goldcoupon.activities.ShowEffectImage";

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
		Intent intent = new Intent();
		intent.setClassName(this, FILTER_SCREEN);
		intent.setData(Uri.fromFile(file));
		startActivity(intent);
		setResult(RESULT_OK);
		finish();
	}
}
