/*
 * Final step of the follow guide. For a Sina login it offers an optional follow action behind a
 * checkbox. The confirm button then always returns to Login with the "fromGuide" extra and closes
 * this screen. The stored avatar URL, when present, is loaded into the avatar view.
 */
package com.dalrivik.goldcoupon.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.dalrivik.goldcoupon.AzkApp;
import com.dalrivik.goldcoupon.Login;
import com.dalrivik.goldcoupon.R;
import com.dalrivik.goldcoupon.activities.base.BaseActivity;
import com.dalrivik.goldcoupon.config.Api;
import com.dalrivik.goldcoupon.service.ActionService;
import com.dalrivik.goldcoupon.utils.AzkHelper;
import com.dalrivik.goldcoupon.utils.LoginUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 关注用户
 *
 */
public class AddAimeiwei extends BaseActivity{
	private View followingAimeiweiView;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_aimeiwei);

		View confirmButton = findViewById(R.id.confirm);

		followingAimeiweiView = findViewById(R.id.following_aimeiwei);
		// The follow option is shown only for a Sina login; for any other login it is removed from
		// the layout.
		if(LoginUtils.isSinaLogin(this)){
			followingAimeiweiView.setVisibility(View.VISIBLE);
		}else{
			followingAimeiweiView.setVisibility(View.GONE);
		}
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox checkBox = (CheckBox)findViewById(R.id.checkbox);
				// Both conditions must hold, so a non-Sina user never triggers the follow request
				// even if the hidden checkbox is checked.
				if(checkBox.isChecked() && followingAimeiweiView.getVisibility() == View.VISIBLE){
					Intent actionIntent = new Intent(getActivity(), ActionService.class);
					actionIntent.putExtra("url", Api.ADD_AIMEIWEI);
					startService(actionIntent);
				}
				Intent intent = new Intent(getActivity(), Login.class);
				// CLEAR_TOP with SINGLE_TOP means that if Login is already in the task, the
				// activities above it are removed and that instance gets this intent instead of a
				// new one being created.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtra("fromGuide", true);
				startActivity(intent);
				finish();
			}
		});


		// When no avatar preference is stored, the avatar view keeps whatever the layout gives it.
		String avatarUrl = AzkHelper.getStringPref(this,"avatar");
		if(avatarUrl != null){
			ImageView imageView = (ImageView)findViewById(R.id.avatar);
            ImageLoader.getInstance().displayImage(avatarUrl, imageView, AzkApp.avatarOptions);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
