/*
 * Shows the photo given as intent data, lets the user pick one of six filter thumbnails plus an
 * optional sharpen pass, and writes the result back over the same URI as a JPEG. initImage loads
 * the source into the image SDK and builds originalBitmap. Each thumbnail click or sharpen toggle
 * starts a ProcessTask, which applies the chosen effect string and hands the new bitmap to the UI
 * thread, where it is kept in effectBitmap. SaveTask compresses effectBitmap, or originalBitmap if
 * no effect has run, into the source URI, restores the saved GPS EXIF and opens PostFood. The
 * selected thumbnail is tracked by its LevelListDrawable level being 1, and each new task first
 * passes the previous one to BaseAsyncTask.cancelTask.
 */
package com.dalrivik.goldcoupon.activities;

import Pinguo.Android.SDK.Image360JNI;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.LevelListDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrivik.goldcoupon.R;
import com.dalrivik.goldcoupon.activities.base.BaseActivity;
import com.dalrivik.goldcoupon.task.BaseAsyncTask;
import com.dalrivik.goldcoupon.utils.AzkHelper;
import com.dalrivik.goldcoupon.utils.FileUtils;
import com.dalrivik.goldcoupon.utils.ImageUtils;
import com.dalrivik.goldcoupon.utils.ScreenMetrics;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;

public class ShowEffectImage extends BaseActivity {

	private ImageView mImageView;
	private ContentResolver resolver;
	private Uri sourceUri;
	/**
	 * GPS tags read in firstResume so they can be written back after saving, since Bitmap.compress
	 * writes no EXIF data.
	 */
	private String[] gpsData;
	/**
	 * effectBitmap is the latest result shown in the preview and may be the very same object as
	 * originalBitmap when the original is chosen.
	 */
	private Bitmap effectBitmap, originalBitmap;
	private Image360JNI mImageSDK;
	/**
	 * Dimensions of the loaded source, reused as the size of every effect output; they stay 0 if
	 * loading fails, and later code then asks the SDK instead.
	 */
	private int width, height;
	private SaveTask saveTask;
	private ProcessTask processTask;
	private final String _Image360SDK_KEY = "YOUR_IMAGE360_SDK_KEY";
	private CheckBox shaprenCheckBox;
	private Button delButton;
	/**
	 * True while the SDK's base image is the original; set false once sharpening has replaced it
	 * with an effect result.
	 */
	private boolean isBaseOriginal;
	/**
	 * Thumbnail view ids, matched to effect strings by getAction; index 0 is the unfiltered
	 * original and starts out selected.
	 */
	private int[] effects = {R.id.original, R.id.warm, R.id.night, R.id.soft,
			R.id.retro, R.id.shiftcolor };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AzkHelper.showLog("effect oncreate");
		mImageSDK = new Image360JNI();
		boolean bOK = mImageSDK.Verify(_Image360SDK_KEY);
		if (bOK) {
			AzkHelper.showLog("Image360 SDK Verify OK");
		} else {
			AzkHelper.showLog("Image360 SDK Verify Fail");
		}

		setContentView(R.layout.show_effect_image);

		shaprenCheckBox = (CheckBox) findViewById(R.id.sharpen);
		// Toggling sharpen finds the thumbnail at level 1 and reruns its action, so the preview
		// picks up the new checkbox state.
		shaprenCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// re-run the currently selected effect
				for (int i = 0; i < effects.length; i++) {
					int resId = effects[i];
					ImageView imageView = (ImageView) findViewById(resId);
					LevelListDrawable levelListDrawable = (LevelListDrawable) imageView
							.getDrawable();
					if (levelListDrawable.getLevel() == 1) {
						String action = getAction(imageView.getId());
						doProcessTask(action);
						break;
					}
				}
			}
		});

		delButton = (Button) findViewById(R.id.photo_filter_delete);
		// When opened with can_delete, the delete button replaces the sharpen checkbox.
		if (getIntent().getBooleanExtra("can_delete", false)) {
			delButton.setVisibility(View.VISIBLE);
			shaprenCheckBox.setVisibility(View.GONE);
			delButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// CLEAR_TOP with SINGLE_TOP brings an existing PostFood back to the front
					// rather than stacking a new one, passing the same URI with can_delete set.
					Intent intent = new Intent(getActivity(), PostFood.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_SINGLE_TOP);
					intent.setData(sourceUri);
					intent.putExtra("can_delete", true);
					startActivity(intent);
				}
			});
		}
		mImageView = (ImageView) findViewById(R.id.image);
		setViewParam(mImageView);
		sourceUri = getIntent().getData();
		// Without a URI there is nothing to edit, so the activity finishes and the rest of setup
		// is skipped.
		if (sourceUri == null) {
			AzkHelper.showToast(this, "获取不到图片数据");
			finish();
		} else {
			resolver = getContentResolver();
			initImage();

			// The first thumbnail starts selected at level 1 and full alpha; the others are dimmed
			// to 191 of 255.
			for (int i = 0; i < effects.length; i++) {
				int resId = effects[i];
				ImageView imageView = (ImageView) findViewById(resId);
				if (i == 0) {
					imageView.setImageLevel(1);
					imageView.setAlpha(255);
				} else {
					imageView.setAlpha(191);
				}
				imageView.setOnClickListener(effectClickListener);
				imageView.setClickable(true);
			}

			setDialogMessage("加载效果中...");
			this.findViewById(R.id.discard).setOnClickListener(
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							onBackPressed();
						}
					});

			this.findViewById(R.id.save).setOnClickListener(
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							doSaveTask();
						}
					});
			TextView effectTextView = (TextView) findViewById(R.id.logo_360);
			String mystring = new String(effectTextView.getText().toString());
			SpannableString content = new SpannableString(mystring);
			// Tries the TextPaint setUnderlineText(int, float) method through reflection to draw a
			// coloured 2-pixel underline; if the call fails, the default underline is drawn.
			content.setSpan(new UnderlineSpan() {
				@Override
				public void updateDrawState(TextPaint ds) {
					try {
						Method m = TextPaint.class.getMethod(
								"setUnderlineText", int.class, float.class);
						m.invoke(ds, getResources().getColor(R.color.camera_360_underline), 2.0f);
					} catch (Exception e) {
						super.updateDrawState(ds);
					}

				}
			}, 0, mystring.length(), 0);
			effectTextView.setText(content);
			effectTextView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(
							Intent.ACTION_VIEW,
							Uri.parse("https://play.google.com/store/apps/details?id=vStudio.Android.Camera360&feature=search_result#?t=W251bGwsMSwyLDEsInZTdHVkaW8uQW5kcm9pZC5DYW1lcmEzNjAiXQ"));
					startActivity(intent);

				}
			});
			effectTextView.setClickable(true);
		}
	}

	/**
	 * Makes the preview square, with each side equal to the screen width, setting up ScreenMetrics
	 * first if it has not been set up.
	 */
	private void setViewParam(View v) {
		LayoutParams layoutParams = v.getLayoutParams();
		if (!ScreenMetrics.inited) {
			ScreenMetrics.setMetrics(getActivity());
		}
		int screenWidth = ScreenMetrics.getScreenWidthPX();
		layoutParams.width = screenWidth;
		layoutParams.height = screenWidth;
	}

	@Override
	protected void firstResume() {
		super.firstResume();
		if (sourceUri != null) {
			gpsData = ImageUtils.getImageExifGPS(sourceUri.getPath());
		}
	}

	private OnClickListener effectClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// A click on the thumbnail that is already selected does nothing; otherwise that
			// thumbnail becomes the only one at level 1 and its effect runs.
			int curId = v.getId();
			ImageView curImageView = (ImageView) v;
			LevelListDrawable levelListDrawable = (LevelListDrawable) curImageView
					.getDrawable();
			if (levelListDrawable.getLevel() != 1) {
				for (int i = 0; i < effects.length; i++) {
					int resId = effects[i];
					ImageView imageView = (ImageView) findViewById(resId);
					if (curId == resId) {
						imageView.setImageLevel(1);
						imageView.setAlpha(255);
					} else {
						imageView.setImageLevel(0);
						imageView.setAlpha(191);
					}
				}
				String action = getAction(curId);
				doProcessTask(action);
			}
		}
	};

	@Override
	public void onFinishReceived(String from) {
		if (from.equals(getString(R.string.finish_from_upload))) {
			finish();
		}

	}

	/**
	 * An empty action means the unfiltered original; unknown ids also yield the empty string.
	 */
	private String getAction(int curId) {
		String action = "";
		switch (curId) {
		case R.id.original:
			action = "";
			break;
		case R.id.warm:
			action = "effect=aimw_light_warm";
			break;
		case R.id.night:
			action = "effect=aimw_enhance_night";
			break;
		case R.id.soft:
			action = "effect=aimw_hdr_soft";
			break;
		case R.id.retro:
			action = "effect=aimw_retro_gold";
			break;
		case R.id.shiftcolor:
			action = "effect=aimw_shiftcolor_red";
			break;
		default:
			break;
		}
		return action;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Marks the edit as cancelled, so the caller gets RESULT_CANCELED.
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	private void doSaveTask() {
		BaseAsyncTask.cancelTask(saveTask);
		saveTask = new SaveTask();
		saveTask.execute("");
	}

	private void doProcessTask(String action) {
		BaseAsyncTask.cancelTask(processTask);
		processTask = new ProcessTask();
		processTask.execute(action);
	}

	private class SaveTask extends AsyncTask<String, Double, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog.show();
		}

		@Override
		protected void onPostExecute(Void result) {
			progressDialog.hide();
			Intent intent = new Intent(getActivity(), PostFood.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.setData(sourceUri);
			startActivity(intent);
		}

		@Override
		protected Void doInBackground(String... params) {
			// Writes at JPEG quality 85, replacing the file at the source URI. Media scanning and
			// the GPS restore run even when no stream was opened. Errors are only logged, so
			// onPostExecute still opens PostFood.
			if (sourceUri != null) {
				OutputStream outputStream = null;
				try {
					outputStream = resolver.openOutputStream(sourceUri);
					if (outputStream != null) {
						(effectBitmap == null ? originalBitmap : effectBitmap)
								.compress(Bitmap.CompressFormat.JPEG, 85,
										outputStream);
					}
					FileUtils.updateMedia(getApplicationContext(),
							sourceUri.getPath());
					if (gpsData != null) {
						ImageUtils.setImageExifGPS(gpsData,
								sourceUri.getPath());
					}

				} catch (Exception ex) {
					AzkHelper.showErrorLog(ex);
				} finally {
					com.droid4you.util.cropimage.Util
							.closeSilently(outputStream);
				}
			} else {
				AzkHelper.showErrorLog("outputUri null");
			}
			return null;
		}

	}

	private class ProcessTask extends AsyncTask<String, Double, Bitmap> {

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			progressDialog.hide();
			// Only a non-null result is shown and kept for saving. The previous effect result is
			// recycled here, on the UI thread, once the preview no longer shows it. originalBitmap
			// is never recycled here, because choosing the original sets effectBitmap to that same
			// object.
			if (result != null) {
				mImageView.setImageBitmap(result);
				if (effectBitmap != null && effectBitmap != originalBitmap && effectBitmap != result) {
					AzkHelper.showLog("effectBitmap recycle");
					effectBitmap.recycle();
				}
				effectBitmap = result;
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog.show();
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			Bitmap bitmap = null;
			String action = params[0];
			// Resets the SDK base to the original when an earlier sharpen left an effect result
			// there, so effects never stack.
			if (!isBaseOriginal) {
				setImageSDK(originalBitmap);
				isBaseOriginal = true;
			}
			if (action != "") {
				// A null pixel array leaves bitmap null, and onPostExecute then keeps the previous
				// preview.
				int[] bmpData = mImageSDK.ProcessEffectImage(params[0], false);
				if (bmpData != null) {
					int w;
					// Uses the source size when known; otherwise it asks the SDK for the size of
					// its current image.
					if (width > 0) {
						w = width;
					} else {
						w = mImageSDK.GetImageWidth();
					}
					int h = height > 0 ? height : mImageSDK.GetImageHeight();
					AzkHelper
							.showLog("width: " + width + ", height: " + height);
					bitmap = Bitmap.createBitmap(bmpData, w, h,
							Bitmap.Config.ARGB_8888);

					if (shaprenCheckBox.isChecked()) {
						// the effect result becomes the SDK's base image for sharpening
						setImageSDK(bitmap);
						isBaseOriginal = false;
						bitmap = sharepen();
					}
				}
			} else {
				// For the original with sharpen on, the SDK base is the original here, because of
				// the reset above.
				if (shaprenCheckBox.isChecked()) {
					bitmap = sharepen();
				} else {
					// Returns originalBitmap itself, which is why onPostExecute must not recycle
					// it.
					bitmap = originalBitmap;
				}
			}

			return bitmap;
		}

		/**
		 * Applies a fixed lineshift effect to whatever image the SDK currently holds, sized the
		 * same way as ProcessTask results.
		 */
		private Bitmap sharepen() {
			Bitmap bitmap = null;
			int[] bmpData = mImageSDK.ProcessEffectImage(
					"effect=aimw_lineshift,0,50,20,1,0,1,20", false);
			if (bmpData != null) {
				int w;
				if (width > 0) {
					w = width;
				} else {
					w = mImageSDK.GetImageWidth();
				}
				int h = height > 0 ? height : mImageSDK.GetImageHeight();
				bitmap = Bitmap.createBitmap(bmpData, w, h,
						Bitmap.Config.ARGB_8888);
			}
			return bitmap;
		}
	}

	/**
	 * The SDK keeps the decoded image for later effects, and its pixels also become
	 * originalBitmap. If decoding fails or throws, the error is logged and originalBitmap stays
	 * null.
	 */
	private void initImage() {
		try {
			// Reads the whole JPEG into memory, starting with a 3,000,000-byte buffer.
			byte jpegData[] = getBytesFromInputStream(
					resolver.openInputStream(sourceUri), 3000000);
			boolean bOK = mImageSDK.SetImageFromJpegData(jpegData,
					jpegData.length, 50);
			if (bOK) {
				width = mImageSDK.GetImageWidth();
				height = mImageSDK.GetImageHeight();
				int[] bmpData = mImageSDK.GetImageData();

				originalBitmap = Bitmap.createBitmap(bmpData, width, height,
						Bitmap.Config.ARGB_8888);
				mImageView.setImageBitmap(originalBitmap);
				isBaseOriginal = true;
			}
		} catch (Exception e) {
			AzkHelper.showErrorLog(e);
		}
	}

	/**
	 * Re-encodes the bitmap as a quality-100 JPEG and hands those bytes and its size to the SDK;
	 * returns false for a null bitmap or when the SDK rejects the image.
	 */
	private boolean setImageSDK(Bitmap bitmap) {
		if (bitmap != null) {
			boolean bOK = mImageSDK.SetImageFromRgbaIntArray(
					bitmapToBytes(bitmap), 50, bitmap.getWidth(),
					bitmap.getHeight());
			if (bOK) {
				return true;
			}
		}
		return false;
	}

	private static byte[] bitmapToBytes(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
		return os.toByteArray();
	}

	/**
	 * Decodes JPEG or other image bytes into a bitmap, using opts only when given; null bytes
	 * yield null.
	 */
	public static Bitmap getPicFromBytes(byte[] bytes,
			BitmapFactory.Options opts) {
		if (bytes != null) {
			if (opts != null) {
				return BitmapFactory.decodeByteArray(bytes, 0, bytes.length,
						opts);
			} else {
				return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
			}
		}
		return null;
	}

	// reads the whole stream into a buffer of bufsiz bytes, grown when the stream is longer
	public static byte[] getBytesFromInputStream(InputStream is, int bufsiz)
			throws IOException {
		// Reads in 4 KB chunks and returns exactly the bytes read. For example, a 10,000-byte
		// stream takes reads of 4096, 4096 and 1808 bytes. A stream longer than bufsiz moves the
		// bytes read so far into a buffer more than twice as large.
		int total = 0;
		byte[] bytes = new byte[4096];
		ByteBuffer bb = ByteBuffer.allocate(bufsiz);

		while (true) {
			int read = is.read(bytes);
			if (read == -1)
				break;
			if (bb.remaining() < read) {
				bb.flip();
				// For example, a full 3,000,000-byte buffer followed by a 4096-byte read grows to
				// 6,004,096 bytes, after the old contents are copied in.
				bb = ByteBuffer.allocate(bb.capacity() * 2 + read).put(bb);
			}
			bb.put(bytes, 0, read);
			total += read;
		}

		byte[] content = new byte[total];
		bb.flip();
		bb.get(content, 0, total);
		return content;
	}

	@Override
	protected void onDestroy() {
		AzkHelper.showLog("ShowEffectImage onDestroy");
		// Tasks are cancelled before the bitmaps are recycled, so no running task starts from a
		// recycled bitmap.
		BaseAsyncTask.cancelTask(processTask, saveTask);
		if (originalBitmap != null) {
			originalBitmap.recycle();
			originalBitmap = null;
		}
		if (effectBitmap != null) {
			effectBitmap.recycle();
			effectBitmap = null;
		}
		super.onDestroy();

	}

}
