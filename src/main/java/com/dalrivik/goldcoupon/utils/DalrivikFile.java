/*
 * Creates uniquely named, empty JPEG files for the camera inside an album folder under the public
 * Pictures directory. The folder is created on demand, and storage problems surface as
 * IOException.
 */
package com.dalrivik.goldcoupon.utils;

import android.app.Activity;
import android.os.Environment;

import com.dalrivik.goldcoupon.Factory.AlbumStorageDirFactory;
import com.dalrivik.goldcoupon.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 拍照用的图片文件，放在系统相册目录下的本程序相册里
 */
public class DalrivikFile {

	private static final String JPEG_FILE_PREFIX = "IMG_";
	private static final String JPEG_FILE_SUFFIX = ".jpg";

	/**
	 * The album location is reached through this factory field, so it can be changed without
	 * touching getAlbumDir.
	 */
	private AlbumStorageDirFactory albumStorageDirFactory = new AlbumStorageDirFactory() {
		@Override
		public File getAlbumStorageDir(String albumName) {
			return new File(Environment.getExternalStoragePublicDirectory(
					Environment.DIRECTORY_PICTURES), albumName);
		}
	};

	private File getAlbumDir(Activity activity) throws IOException {
		// The check fails unless external storage is mounted for read and write, so a read-only
		// mount also throws here.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			throw new IOException("SD卡不可用");
		}
		File storageDir = albumStorageDirFactory.getAlbumStorageDir(activity
				.getString(R.string.album_name));
		// mkdirs is tried only when the directory is missing; this also throws if a plain file
		// already has that name.
		if (!storageDir.isDirectory() && !storageDir.mkdirs()) {
			throw new IOException("创建相册目录失败: " + storageDir);
		}
		return storageDir;
	}

	/**
	 * 新建一个空的 JPEG 文件，相机把照片写进去
	 */
	public File setUpPhotoFile(Activity activity) throws IOException {
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA).format(new Date());
		// createTempFile adds random digits between the prefix and the suffix, giving names like
		// IMG_yyyyMMdd_HHmmss_<digits>.jpg that stay unique within the same second. Unlike a true
		// temp file, this one is not deleted automatically.
		return File.createTempFile(JPEG_FILE_PREFIX + timeStamp + "_", JPEG_FILE_SUFFIX,
				getAlbumDir(activity));
	}
}
