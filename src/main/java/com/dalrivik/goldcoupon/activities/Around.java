/*
 * Nearby tab screen: on creation it logs its entry and shows the around layout; it keeps no state
 * or tasks.
 */
package com.dalrivik.goldcoupon.activities;

import android.os.Bundle;

import com.dalrivik.goldcoupon.R;
import com.dalrivik.goldcoupon.activities.base.BaseActivity;
import com.dalrivik.goldcoupon.utils.AzkHelper;

/**
 * 附近tab
 * 
 */
public class Around extends BaseActivity{


	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AzkHelper.showLog("附近tab");
		setContentView(R.layout.around);
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
