/*
 * Shows a single guide screen; a tap anywhere on it records the guide as seen and moves on to the
 * next screen.
 */
package com.dalrivik.goldcoupon;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.dalrivik.goldcoupon.activities.SwitchCity;
import com.dalrivik.goldcoupon.activities.base.BaseActivity;
import com.dalrivik.goldcoupon.utils.AzkHelper;

public class Guide extends BaseActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guide);
		View guideView = findViewById(R.id.guide);
		guideView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//guide finished
				AzkHelper.setGuide(getApplicationContext());
				
				//MainActivity or CitySwitch
				String cityPrefKey = getString(R.string.pref_city);
				String cityString = AzkHelper.getStringPref(getApplicationContext(), cityPrefKey);
				// With no saved city the user goes to SwitchCity to choose one; otherwise straight
				// to the main screen.
				if (TextUtils.isEmpty(cityString)) {
					startActivity(new Intent(getActivity(), SwitchCity.class));
				} else {
					AzkHelper.goMainActivity(getActivity());
				}
				overridePendingTransition(R.anim.no_anim, R.anim.zoom_out);
				// Finishing after the zoom-out transition keeps Back from returning to the guide.
				finish();
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
}
