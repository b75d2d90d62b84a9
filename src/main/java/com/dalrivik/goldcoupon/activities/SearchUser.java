/*
 * Searches users by name and lets the user open a profile or toggle following from the results.
 * Pressing the editor action with non-blank text starts a search task whose callback asks for up
 * to 30 matches, replaces the adapter contents and then hides the keyboard. The adapter is created
 * on the first search. Tapping a row opens HomePage with that user's id. The follow button flips
 * the user's flag and the button's drawable level before sending the matching add or delete
 * request. The latest search and follow tasks are cancelled when the activity is destroyed.
 */
package com.dalrivik.goldcoupon.activities;

import android.content.Intent;
import android.graphics.drawable.LevelListDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrivik.goldcoupon.R;
import com.dalrivik.goldcoupon.activities.base.BaseListActivity;
import com.dalrivik.goldcoupon.adapter.UserAddAdapter;
import com.dalrivik.goldcoupon.config.Api;
import com.dalrivik.goldcoupon.http.Http;
import com.dalrivik.goldcoupon.http.Response;
import com.dalrivik.goldcoupon.model.UserNew;
import com.dalrivik.goldcoupon.task.DalrivikTask;
import com.dalrivik.goldcoupon.task.BaseAsyncTask;
import com.dalrivik.goldcoupon.utils.AzkHelper;
import com.dalrivik.goldcoupon.utils.StringUtils;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.io.IOException;
import java.util.ArrayList;

public class SearchUser extends BaseListActivity {
	private EditText searchEditText;
	private ListView mListView;
	private View emptyView;
	private UserAddAdapter userAddAdapter;
	private DalrivikTask searchTask;
	private DalrivikTask addTask;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_user);
		initView();
	}

	private void initView() {
		this.searchEditText = (EditText) findViewById(R.id.search_edit);
		this.searchEditText
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						String searchText = v.getText().toString();
						if (!StringUtils.isEmpty(searchText)) {
							doSearchTask(searchText.trim());
						}
						// Returning false leaves the event unconsumed, so the editor's default
						// action handling still runs after the search starts.
						return false;
					}
				});
		emptyView = findViewById(R.id.empty);
		mListView = (ListView) findViewById(android.R.id.list);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				try {
					// Reads the adapter back from the list rather than the field; any failure,
					// such as a bad cast or a missing item, is logged instead of ending the click
					// with a crash.
					UserAddAdapter adapter = (UserAddAdapter) mListView
							.getAdapter();
					UserNew user = adapter.getItem(position);
					Intent intent = new Intent(getActivity(), HomePage.class);
					intent.putExtra("id", user.getId());
					getActivity().startActivity(intent);
				} catch (Exception exception) {
					AzkHelper.showErrorLog(exception);
				}
			}
		});
	}
	
	private void doSearchTask(String searchText) {
		AzkHelper.showLog("searchText: " + searchText);
		// Any search still held in searchTask is cancelled before a new one replaces the
		// reference, so only the latest query's task is kept.
		BaseAsyncTask.cancelTask(this.searchTask);
		if (this.userAddAdapter == null) {
			this.userAddAdapter = new UserAddAdapter(new ArrayList<UserNew>(), this);
			mListView.setAdapter(userAddAdapter);
		}
		this.searchTask = new DalrivikTask(this, this.searchCallback);
		View loadingView = findViewById(R.id.loading);
		TextView loadingTextView = (TextView)findViewById(R.id.loading_text);
		if(loadingTextView != null){
			loadingTextView.setText("搜索中...");
		}
		this.searchTask.setLoading(loadingView);
		this.searchTask.execute(new String[] { searchText });
	}
	
	private DalrivikTask.AbstractHttpCallback searchCallback = new DalrivikTask.AbstractHttpCallback() {
		@Override
		public void doSuccess(String returnString) {
			ArrayList<UserNew> userList = JSONObject.parseObject(returnString,
			new TypeReference<ArrayList<UserNew>>() {});
			// The empty view is attached only after the first response, so the placeholder does
			// not appear before any search has been made.
			if(mListView.getEmptyView() == null){
				mListView.setEmptyView(emptyView);
			}
			int len = userList.size();
			AzkHelper.showLog("len: " + len);
			// replaceAll swaps in the whole result set; selecting position 0 is skipped for an
			// empty list, where there is no row to select.
			userAddAdapter.replaceAll(userList);
			if(len > 0){
				mListView.setSelection(0);
			}
		}
		
		@Override
		public Response doHttp(String... params) throws IOException {
			String name = params[0];
			return Http.get(Api.SEARCH_USER)
					.with("name", name)
					.with("per_page", 30)
					.go();
		}
		
		@Override
		public void end() {
			super.end();
			AzkHelper.hideImm(searchEditText,
					SearchUser.this.getApplicationContext());
		}
	};
	
	public void doAddTask(View v){
		// The button background's level holds the follow state: the old level is sent before being
		// flipped, and level 0 sends a follow (POST to ADD_FRIEND) while any other level sends an
		// unfollow (DELETE to DEL_FRIEND). For example, a tap at level 0 shows level 1 and posts a
		// follow.
		LevelListDrawable addLevelListDrawable = (LevelListDrawable) v.getBackground();
		int curLevel = addLevelListDrawable.getLevel();
		// The view's tag must hold the row's UserNew; without a tag the tap does nothing.
		if(v.getTag() != null){
			UserNew user = (UserNew)v.getTag();
			String id = user.getId();
			user.setFollowed(!user.isFollowed());
			addLevelListDrawable.setLevel(curLevel == 0 ? 1 : 0);
			// Each tap's follow request runs, in order; a second tap does not cancel the first.
			this.addTask = new DalrivikTask(this, this.addCallback);
			this.addTask.execute(new String[] { "" + curLevel, id });
			// Adds the task to the inherited taskList; the contains() check keeps a duplicate
			// entry out.
			if (!taskList.contains(addTask)) {
				taskList.add(addTask);
			}
		}
	}
	
	private DalrivikTask.AbstractHttpCallback addCallback = new DalrivikTask.AbstractHttpCallback() {
		@Override
		public void doSuccess(String returnString) {

		}
		
		@Override
		public Response doHttp(String... params) throws IOException {
			String level = params[0];
			String id = params[1];
			Response mResponse = null;
			if(level.equals("0")){
				mResponse = Http.post(Api.ADD_FRIEND)
				.with("target_id", id)
				.go();
			}else{
				mResponse = Http.delete(Api.DEL_FRIEND)
				.with("target_id", id)
				.go();
			}
			return mResponse;
		}
	};
	
	@Override
	protected void firstResume(){
		super.notFirstResume();
		if(this.searchEditText != null){
			// Posting with a 100 ms delay runs showImm later, on the view's message queue, instead
			// of inside this resume call.
			this.searchEditText.postDelayed(new Runnable() {
				public void run() {
					AzkHelper.showImm(searchEditText,
							SearchUser.this.getApplicationContext());
				}
	    	}, 100L);
		}
	}
	
	@Override
	protected void onDestroy() {
		// Only the latest search and follow tasks are referenced here; earlier follow tasks are
		// reachable only through taskList.
		BaseAsyncTask.cancelTask(this.searchTask, this.addTask);
		super.onDestroy();
	}
}
