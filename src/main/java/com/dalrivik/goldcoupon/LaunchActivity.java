/*
 * Gates startup on network access: with a connection it forwards to Splash and closes itself,
 * otherwise it shows a dialog whose OK opens Wi-Fi settings and whose Cancel closes this activity.
 */
package com.dalrivik.goldcoupon;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import com.dalrivik.goldcoupon.activities.base.BaseActivity;
import com.dalrivik.goldcoupon.utils.AzkHelper;

public class LaunchActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (checkInternet()) {
			handleJumpActivity();
		} else {
			setNetWork();
		}
	}
	
	private void setNetWork(){
		AzkHelper.showAlertOkCancel(getActivity(), 
				"检测到你当前还没连接到网络,\n请检查下你的网络是否正常", 
				new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
					}
				},
				new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						getActivity().finish();
					}
				});
	}
	
	private void handleJumpActivity(){
		AzkHelper.goIntent(LaunchActivity.this, Splash.class);
		// Finished so that Back from Splash does not land here again.
		finish();
	}
	
	private boolean checkInternet(){
		return AzkHelper.isNetworkAvailable(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Repeats the check whenever BaseActivity invokes this hook, so a connection made meanwhile
	 * moves on to Splash; still offline, it toasts and shows the dialog again.
	 */
	@Override
	protected void notFirstResume() {
		super.notFirstResume();
		if (checkInternet()) {
			handleJumpActivity();
		} else {
			AzkHelper.showToast(getActivity(), "检测不到任何网络信号", true);
			setNetWork();
		}
	}
}
