/*
 * Shows an image picked by content URI, lets the user apply colour effects to it, and saves the
 * result as a JPEG on external storage. Each effect button shows a progress dialog and computes
 * effectBitmap on a new thread from the unchanged sourceBitmap. The thread then messages the
 * handler, which hides the dialog and displays the result on the main thread. Reset drops the
 * effect and shows the source again.
 */
package com.dalrivik.goldcoupon.activities.image;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import com.dalrivik.goldcoupon.R;
import com.dalrivik.goldcoupon.activities.base.BaseActivity;
import com.dalrivik.goldcoupon.utils.AzkHelper;
import com.dalrivik.goldcoupon.utils.ImageUtils;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

@SuppressLint("HandlerLeak")
public class EffectImage extends BaseActivity {

	private ImageView showImageView;
	private Bitmap sourceBitmap;
	private Bitmap effectBitmap;
	private Handler handler;
	private ProgressDialog progressDialog;
	private ColorMatrix mLightnessMatrix;
	private ColorMatrix mSaturationMatrix;
	private ColorMatrix mHueMatrix;
	private ColorMatrix mAllMatrix;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.effect_image);

		showImageView = (ImageView) findViewById(R.id.image);
		try {
			// The intent's data URI is opened through the content resolver. Any failure leaves
			// sourceBitmap null, which the next check treats as unusable.
			sourceBitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(getIntent().getData()));
		} catch (Exception e) {
			AzkHelper.showErrorLog(e);
		}

		if (sourceBitmap == null) {
			this.finish();
		}

		reset(null);

		// Created on the main thread, so handleMessage runs there and may touch views; the message
		// code sent by the workers is not inspected.
		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				if (progressDialog != null) {
					progressDialog.hide();
				}
				showImageView.setImageBitmap(effectBitmap);
			}

		};

		// handleImage reuses these four matrices, so they must exist before any effect button is
		// pressed.
		initMatrix();

	}

	/**
	 * 初始化Matrix
	 */
	private void initMatrix() {
		if (mAllMatrix == null) {
			mAllMatrix = new ColorMatrix();
		}
		if (mLightnessMatrix == null) {
			mLightnessMatrix = new ColorMatrix();
		}
		if (mSaturationMatrix == null) {
			mSaturationMatrix = new ColorMatrix();
		}
		if (mHueMatrix == null) {
			mHueMatrix = new ColorMatrix();
		}
	}

	/**
	 * Draws bm into a new ARGB_8888 bitmap of the same size through one combined colour filter,
	 * leaving bm itself untouched. postConcat applies each added matrix after the ones before it.
	 * So colours are first scaled by 1.2 per RGB channel (a red of 100 becomes 120, clamped at
	 * 255), then saturation is raised to 1.6, then each axis is rotated by 0 degrees, which
	 * changes nothing.
	 */
	public Bitmap handleImage(Bitmap bm) {
		Bitmap bmp = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		float mHueValue = 1.2f;
		mHueMatrix.reset();
		mHueMatrix.setScale(mHueValue, mHueValue, mHueValue, 1);
		float mSaturationValue = 1.6f;
		mSaturationMatrix.reset();
		mSaturationMatrix.setSaturation(mSaturationValue);
		float mLumValue = 0f;
		mLightnessMatrix.reset();
		mLightnessMatrix.setRotate(0, mLumValue);
		mLightnessMatrix.setRotate(1, mLumValue);
		mLightnessMatrix.setRotate(2, mLumValue);
		mAllMatrix.reset();
		mAllMatrix.postConcat(mHueMatrix);
		mAllMatrix.postConcat(mSaturationMatrix);
		mAllMatrix.postConcat(mLightnessMatrix);
		paint.setColorFilter(new ColorMatrixColorFilter(mAllMatrix));
		canvas.drawBitmap(bm, 0, 0, paint);

		return bmp;
	}

	public void done(View v) {
		// Saves the current effect when one exists, otherwise the original.
		saveToLocal(effectBitmap != null ? effectBitmap : sourceBitmap);
	}

	/**
	 * Writes bm as JPEG at quality 85 to a fixed file name in the external storage root,
	 * overwriting any earlier save, and shows a toast on success. Returns that path, or null if
	 * opening or writing the file failed.
	 */
	private String saveToLocal(Bitmap bm) {
		String path = Environment.getExternalStorageDirectory()
				+ "/upload_aimeiwei.jpg";
		try {
			FileOutputStream fos = new FileOutputStream(path);
			bm.compress(Bitmap.CompressFormat.JPEG, 85, fos);
			fos.flush();
			fos.close();
			AzkHelper.showToast(getActivity(), "保存成功");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			path = null;
		} catch (IOException e) {
			e.printStackTrace();
			path = null;
		}

		return path;
	}

	public void oldStyle(View v) {
		progressDialog = ProgressDialog.show(this, "", "loading");
		// Effect work runs off the main thread, and the handler brings the result back for
		// display.
		new Thread() {

			@Override
			public void run() {

				effectBitmap = ImageUtils.changeToOld(sourceBitmap);

				handler.sendEmptyMessage(1);
			}

		}.start();
	}

	public void lightStyle(View v) {
		progressDialog = ProgressDialog.show(this, "", "loading");
		new Thread() {

			@Override
			public void run() {
				effectBitmap = ImageUtils.changeToLight(sourceBitmap);
				handler.sendEmptyMessage(1);
			}

		}.start();
	}

	public void sharpenStyle(View v) {
		progressDialog = ProgressDialog.show(this, "", "loading");
		new Thread() {

			@Override
			public void run() {

				effectBitmap = handleImage(sourceBitmap);

				handler.sendEmptyMessage(1);
			}

		}.start();
	}

	public void sharpenStyle2(View v) {
		progressDialog = ProgressDialog.show(this, "", "loading");
		new Thread() {

			@Override
			public void run() {
				effectBitmap = ImageUtils.doGamma(sourceBitmap, 1.6,
						1.6, 1.6);

				handler.sendEmptyMessage(1);
			}

		}.start();
	}

	public void smoothStyle(View v) {
		progressDialog = ProgressDialog.show(this, "", "loading");
		new Thread() {

			@Override
			public void run() {

				effectBitmap = ImageUtils.doGamma(sourceBitmap, 2,
						2, 2);

				handler.sendEmptyMessage(1);
			}

		}.start();
	}

	public void reset(View v) {
		// The previous effect bitmap is recycled to free its pixels before the source is shown
		// again. This is called from onCreate with a null view as well as from the reset button.
		if (effectBitmap != null) {
			effectBitmap.recycle();
			effectBitmap = null;
		}
		showImageView.setImageBitmap(sourceBitmap);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Dismisses a dialog that is still showing so it does not outlive the activity.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

}
