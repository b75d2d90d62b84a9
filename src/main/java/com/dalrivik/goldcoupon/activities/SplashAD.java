/*
 * Splash screen that shows the cached welcome image for 2.4 seconds and then opens MainActivity.
 * If no cached file exists for the URL stored in preferences, or showing it throws, it goes
 * straight on.
 */
package com.dalrivik.goldcoupon.activities;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import com.dalrivik.goldcoupon.MainActivity;
import com.dalrivik.goldcoupon.R;
import com.dalrivik.goldcoupon.activities.base.BaseActivity;
import com.dalrivik.goldcoupon.utils.AzkHelper;
import com.dalrivik.goldcoupon.utils.FileCache;

import java.io.File;

public class SplashAD extends BaseActivity {

	private Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AzkHelper.showLog("进入SplashAD");
		overridePendingTransition(R.anim.fade_in, R.anim.no_anim);
		setContentView(R.layout.splash_ad);
		handler = new Handler();
		String url = AzkHelper.getStringPref(this,
				getString(R.string.pref_welcome_image));
		FileCache fileCache = new FileCache(this);
		// A null result means the image is not cached yet, so the ad is skipped.
		File file = fileCache.getFile(url);
		if (file != null) {
			try {
				ImageView adImageView = (ImageView) findViewById(R.id.ad);
				adImageView.setImageURI(Uri.fromFile(file));
				// Runs on the main thread after 2400 ms; jump finishes this activity so Back will
				// not return to it.
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						jump();
					}

				}, 2400);
			} catch (Exception e) {
				AzkHelper.showErrorLog(e);
				jump();
			}
		} else {
			jump();
		}
	}

	private void jump() {
		AzkHelper.goIntent(getActivity(), MainActivity.class);
		finish();
	}

	@Override
	protected void onPause() {
		// Sets the exit animation as the activity leaves.
		overridePendingTransition(R.anim.no_anim, R.anim.zoom_out);
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
