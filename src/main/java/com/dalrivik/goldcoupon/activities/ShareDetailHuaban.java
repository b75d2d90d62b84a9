/*
 * Adds nothing of its own: onCreate only runs the base activity's setup.
 */
package com.dalrivik.goldcoupon.activities;

import android.os.Bundle;

import com.dalrivik.goldcoupon.activities.base.BaseActivity;

public class ShareDetailHuaban extends BaseActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
}
