/*
 * Keeps a broadcast receiver registered on the host activity from onCreate to onDestroy and turns
 * its broadcasts into overridable hooks, and splits onResume into a first call and later calls.
 * Each intent goes first to broadcastHandler; then the relogin action sets userChanged through
 * reLogin, and the finish action passes its "from" extra to onFinishReceived. The filter holds
 * only the relogin action plus whatever a subclass adds in addFilterAction, so the finish branch
 * is reached only when a subclass adds that action.
 */
package com.dalrivik.goldcoupon.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.dalrivik.goldcoupon.R;
import com.dalrivik.goldcoupon.utils.AzkHelper;

public class BaseFragment extends Fragment{
	/**
	 * Set by reLogin and never cleared in this class.
	 */
	protected boolean userChanged;
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initReceiver();
	}
    
    protected void reLogin(){
    	userChanged = true;
    }
	
	private void initReceiver() {
		AzkHelper.showLog("base initReceiver");
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcastHandler(intent);
				String action = intent.getAction();
				AzkHelper.showLog("action: " + action);
				String reloginAction = getString(R.string.action_relogin);
				if (action.equals(reloginAction)) {
					AzkHelper.showLog("BaseActivity::登陆用户发生改变");
					reLogin();
				} else if (action.equals(getString(R.string.action_finish))) {
					String from = intent.getStringExtra("from");
					onFinishReceived(from);
				}
			}
		};
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(getString(R.string.action_relogin));
		// Runs before registerReceiver, so the subclass's actions are part of the filter that gets
		// registered.
		addFilterAction(intentFilter);
		getActivity().registerReceiver(receiver, intentFilter);
	}
	
	// 子类注册新的broadcast
	protected void addFilterAction(IntentFilter intentFilter){
		
	}
	
	//子类只负责添加intent，不负责resitgerReceiver
	protected void broadcastHandler(Intent intent) {
		
	}
	
	protected void onRefreshReceiver(String action) {
		
	}

	protected void onFinishReceived(String from) {
		
	}
	
	/**
	 * Per instance: the first onResume calls firstResume, and every later one calls
	 * notFirstResume.
	 */
	private boolean isResumed;

	@Override
	public void onResume() {
		super.onResume();
		if(!isResumed){
			isResumed = true;
			firstResume();
		}else {
			notFirstResume();
		}
	}
	
	protected void firstResume(){
		
	}
	
	protected void notFirstResume() {
		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		getActivity().unregisterReceiver(receiver);
	}
	
	private BroadcastReceiver receiver;
}
