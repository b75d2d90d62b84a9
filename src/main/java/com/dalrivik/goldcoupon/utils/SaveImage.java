/*
 * Saves a Bitmap as a PNG entry in the device's media store, recorded under a file path in the
 * DCIM folder on external storage. The save is skipped when a file with that name already exists
 * there. save checks for it through imageExisits, which also creates DCIM and sets
 * sdImageMainDirectory. saveToSDCard then writes through saveFile, but only when storage is
 * mounted read-write.
 */
package com.dalrivik.goldcoupon.utils;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

public class SaveImage {
	private static final String FOLDER = "DCIM";

	private static final String TAG       = "info";
	private Context context;
	/**
	 * Set only by imageExisits. saveFile uses it for the stored file path, so an existence check
	 * must run before a save.
	 */
	private File sdImageMainDirectory;
	
	public SaveImage(Context context){
		this.context = context;
	}
	public void save(Bitmap bitmap
			, String imageName){
		
		try{
			// Any exception from the check or the write is logged and swallowed, so the caller
			// gets no signal that the save failed.
			Log.i(TAG, "hasExternalStoragePublicPicture(imageName):"+imageExisits(imageName));
			boolean imageExist = imageExisits(imageName);
			if (!imageExist) {
			saveToSDCard(bitmap, imageName);
			}
		}catch(Exception e){
			Log.e(TAG, e.toString());
		}
		
	}
	
	
	public void saveToSDCard(Bitmap bitmap, String filename) {
		String state = Environment.getExternalStorageState();

		// Only the read-write mounted state saves. Read-only or absent storage just logs, and
		// these booleans are used only in the log text.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			boolean mExternalStorageWriteable = true;
			boolean mExternalStorageAvailable = mExternalStorageWriteable;
			Log.i(TAG, "SD Card is available for read and write " + mExternalStorageAvailable + mExternalStorageWriteable);
			saveFile(bitmap, filename);
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			boolean mExternalStorageAvailable = true;
			Log.i(TAG, "SD Card is available for read " + mExternalStorageAvailable);
		} else {
				boolean mExternalStorageWriteable;
				boolean mExternalStorageAvailable = mExternalStorageWriteable = false;
				Log.v(TAG, "Please insert a SD Card to save your image " + mExternalStorageAvailable + mExternalStorageWriteable);
		}
	
	}
	
	
	private void saveFile(Bitmap bitmap, String filename) {
			
		  ContentValues values = new ContentValues();
		  // The DATA column records the path DCIM/filename. The image bytes themselves are written
		  // through the content URI that insert returns.
		  values.put(MediaStore.Images.Media.DATA, (new File(sdImageMainDirectory, filename)).toString());
		  values.put(MediaStore.Images.Media.TITLE, filename);
		  values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis());
		  values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
		  Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		  try {
		    OutputStream outStream = context.getContentResolver().openOutputStream(uri);
		    // PNG is lossless, so the quality value 95 has no effect.
		    bitmap.compress(Bitmap.CompressFormat.PNG, 95, outStream);
		    outStream.flush();
		    outStream.close();
		  } catch (FileNotFoundException e) {
		    e.printStackTrace();
		  } catch (IOException e) {
		    e.printStackTrace();
		  }
		  
		}
	
	
	private boolean imageExisits(String imageName){
		
		// Creates DCIM if it is missing, as a side effect, even when the caller is only checking.
		sdImageMainDirectory = new File(Environment.getExternalStorageDirectory(), FOLDER);  
		if(!sdImageMainDirectory.exists())
		{
			sdImageMainDirectory.mkdirs();
		}
		File imageFile = new File(sdImageMainDirectory, imageName); 
		return imageFile.exists();
		
	}

}
