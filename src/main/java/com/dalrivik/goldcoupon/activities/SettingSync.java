/*
 * Manages one checkbox for mark syncing, which is off when no preference is stored. Each change
 * first sends the new value to ActionService as the string extra weibo_sync_mark ("true" or
 * "false"). It then saves the value under the preference key that sets the box on the next create.
 */
package com.dalrivik.goldcoupon.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.dalrivik.goldcoupon.R;
import com.dalrivik.goldcoupon.activities.base.BaseActivity;
import com.dalrivik.goldcoupon.service.ActionService;
import com.dalrivik.goldcoupon.utils.AzkHelper;

public class SettingSync extends BaseActivity {
	private CheckBox markLikeCheckBox;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_sync);
		markLikeCheckBox = (CheckBox)findViewById(R.id.mark_like);
		// The stored value is applied before the listener is attached, so loading it sends nothing
		// to the service.
		if(AzkHelper.getBooleanPref(getApplicationContext(),
				getString(R.string.pref_weibo_sync_mark), false)){
			markLikeCheckBox.setChecked(true);
		}else{
			markLikeCheckBox.setChecked(false);
		}
		markLikeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				Intent intent = new Intent(SettingSync.this.getActivity(), ActionService.class);
				intent.putExtra("weibo_sync_mark", isChecked ? "true" : "false");
				SettingSync.this.startService(intent);
				AzkHelper.setBooleanPref(getApplicationContext(),
						getString(R.string.pref_weibo_sync_mark), isChecked);
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
