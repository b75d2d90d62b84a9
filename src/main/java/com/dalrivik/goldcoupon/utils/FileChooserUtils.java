/*
 * Builds an image-picking intent and turns the returned Uri into a filesystem path. A file Uri
 * yields its path directly, and a content Uri is queried for the media store's DATA column.
 */
package com.dalrivik.goldcoupon.utils;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * 从相册选图
 */
public class FileChooserUtils {

	public static Intent createGetImageContentIntent() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		return intent;
	}

	/**
	 * file:// 直接取路径，content:// 从媒体库查文件路径；取不到时返回 null
	 */
	public static String getPath(Activity activity, Uri uri) {
		if ("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}
		if ("content".equalsIgnoreCase(uri.getScheme())) {
			String[] projection = { MediaStore.Images.Media.DATA };
			Cursor cursor = null;
			try {
				// Query failures are logged and fall through to null. The finally block closes the
				// cursor on every path, including the early return.
				cursor = activity.getContentResolver().query(uri, projection, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
				}
			} catch (Exception e) {
				AzkHelper.showErrorLog(e);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		// Also reached for any other scheme, a null cursor, or an empty cursor.
		return null;
	}
}
