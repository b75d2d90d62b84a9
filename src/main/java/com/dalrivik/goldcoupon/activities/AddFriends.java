/*
 * Friend-suggestion screen. It loads two user lists with one GET request and draws a row for each
 * user. Each row has a follow button whose drawable level records the follow state. Tapping the
 * button flips that level and sends a follow or unfollow request for the user id stored in the
 * button's tag. Both tasks are cancelled when the activity is destroyed.
 */
package com.dalrivik.goldcoupon.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.LevelListDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dalrivik.goldcoupon.AzkApp;
import com.dalrivik.goldcoupon.R;
import com.dalrivik.goldcoupon.activities.base.BaseActivity;
import com.dalrivik.goldcoupon.config.Api;
import com.dalrivik.goldcoupon.http.Http;
import com.dalrivik.goldcoupon.http.Response;
import com.dalrivik.goldcoupon.model.User;
import com.dalrivik.goldcoupon.parser.UserParser;
import com.dalrivik.goldcoupon.task.DalrivikTask;
import com.dalrivik.goldcoupon.task.BaseAsyncTask;
import com.dalrivik.goldcoupon.utils.AzkHelper;
import com.dalrivik.goldcoupon.utils.LoginUtils;
import com.dalrivik.goldcoupon.utils.UIUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 添加好友
 * 
 */
public class AddFriends extends BaseActivity {
	/**
	 * Made visible only when every list that is shown comes back empty.
	 */
	private View emptyView;
	private DalrivikTask dalrivikTask;
	private View loadingView;
	private DalrivikTask addTask;
	private ScrollView scrollView;
	/**
	 * The list-fetch callback: doHttp runs the request, and doSuccess turns the returned JSON into
	 * the two row groups. Any exception while parsing or building views is only logged, so the
	 * screen stays as it was.
	 */
	private DalrivikTask.AbstractHttpCallback dalrivikCallback = new DalrivikTask.AbstractHttpCallback() {
		@Override
		public void doSuccess(String returnString) {
			try {
				JSONObject dataObject = new JSONObject(returnString);
				// Both arrays must be present. A missing key throws before any row is added, and
				// the catch below means neither list is drawn.
				ArrayList<User> existFriendsList = new UserParser().parse(dataObject.getJSONArray("weibo_users"));
				ArrayList<User> recommendFriendsList = new UserParser().parse(dataObject.getJSONArray("editor_users"));
				// For a QQ login the existing-friends list is parsed but never drawn.
				if(!LoginUtils.isQQLogin(getActivity())){
					initExistFriendList(existFriendsList);
				}
				initRecommentFriendsList(recommendFriendsList);
		
				// The existing friends count only when they are shown (not for a QQ login).
				if((LoginUtils.isQQLogin(getActivity()) || existFriendsList.size() == 0) && recommendFriendsList.size() == 0){
					if(emptyView != null){
						emptyView.setVisibility(View.VISIBLE);
					}
				}
			} catch (Exception e) {
				AzkHelper.showErrorLog(e);
			}
		}

		private void initExistFriendList(ArrayList<User> existFriendsList) {
			View existFriendsWrapper = findViewById(R.id.exist_friends_wrapper);
			int len = existFriendsList.size();
			// The wrapper is only ever made visible here. An empty list leaves it with the
			// visibility the layout gives it.
			if (len > 0) {
				existFriendsWrapper.setVisibility(View.VISIBLE);
			}
			ViewGroup existsFriendsListGroup = (ViewGroup) findViewById(R.id.exist_friends_list);
			addChild(existsFriendsListGroup, existFriendsList);
		}

		private void initRecommentFriendsList(ArrayList<User> recommendFriendsList) {
			View recommendFriendsWrapper = findViewById(R.id.recommend_friends_wrapper);
			int len = recommendFriendsList.size();
			if (len > 0) {
				recommendFriendsWrapper.setVisibility(View.VISIBLE);
			}
			ViewGroup recommendFriendsListGroup = (ViewGroup) findViewById(R.id.recommend_friends_list);
			addChild(recommendFriendsListGroup, recommendFriendsList);
		}

		private void addChild(ViewGroup listGroup, ArrayList<User> data) {
			int len = data.size();
			// At most 50 rows are added per list; for 80 users, only indices 0 to 49 get rows.
			for (int i = 0; i < len && i < 50; i++) {
				User user = data.get(i);
				View itemView = LayoutInflater.from(getActivity()).inflate(
						R.layout.item_following_guide, null);
				ImageView actorAvatarImg = (ImageView) itemView.findViewById(R.id.image);
				TextView nameText = (TextView) itemView.findViewById(R.id.nickname);
				final ImageButton actionButton = (ImageButton) itemView.findViewById(R.id.add);
				final ProgressBar spinner = (ProgressBar) itemView.findViewById(R.id.loading);
				
				nameText.setText(""+user.getNickname());
				itemView.setOnClickListener(userListener(user.getId()));
				// Level 1 marks a followed user and level 0 an unfollowed one. doAddTask later
				// reads this level together with the id tag to choose the request.
				LevelListDrawable levelListDrawable = (LevelListDrawable) actionButton.getBackground();
				actionButton.setTag(user.getId());
				if(user.isFollowed()){
					levelListDrawable.setLevel(1);
				}else{
					levelListDrawable.setLevel(0);
				}
                // The row's spinner is visible while the avatar loads and is hidden on completion,
                // failure or cancellation.
                ImageLoader.getInstance().displayImage(user.getSmall_avatar_url(), actorAvatarImg, AzkApp.avatarOptions, new ImageLoadingListener() {

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        spinner.setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view,
                            Bitmap loadedImage) {
                        spinner.setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view,
                            FailReason failReason) {
                        spinner.setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        spinner.setVisibility(View.VISIBLE);
                    }
                    
                });
                listGroup.addView(itemView);
			}
		}
		
		// Tapping a row, outside its button, opens HomePage with the user's id under the "id"
		// extra.
		private View.OnClickListener userListener(final String id){
			return new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), HomePage.class);
					intent.putExtra("id",id);
					getActivity().startActivity(intent);
				}
			};
		}

		@Override
		public Response doHttp(String... params) throws IOException {
			// The params are ignored; this always fetches the same endpoint.
			return Http.get(Api.ADDFRIENDS).go();
		}
	};

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_friend);
		loadingView = findViewById(R.id.loading);
		emptyView = findViewById(R.id.empty);
		scrollView = (ScrollView) findViewById(R.id.scroll_view);
		doDalrivikTask();
		UIUtil.backToTopScrollView(this, scrollView);
		if(LoginUtils.isQQLogin(this)){
			View inviteSinaView = findViewById(R.id.invite_sina_wrapper);
			if(inviteSinaView != null){
				inviteSinaView.setVisibility(View.GONE);
			}
		}
		View searchButtonView = findViewById(R.id.searchButton);
		if(searchButtonView != null){
			searchButtonView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AzkHelper.goIntent(getActivity(),SearchUser.class);
				}
			});
		}
	}
	
	public void inviteSinaFriends(View v){
		AzkHelper.goIntent(this, InviteSinaFriends.class);
	}

	/**
	 * 获取好友列表
	 */
	private void doDalrivikTask() {
		// Any earlier fetch is cancelled first, so a repeat call does not add a second set of rows
		// on top of the first.
		BaseAsyncTask.cancelTask(dalrivikTask);
		dalrivikTask = new DalrivikTask(this, dalrivikCallback);
		dalrivikTask.setLoading(loadingView);
		// The empty-string argument reaches doHttp, which does not read it.
		dalrivikTask.execute("");
		loadingView.setVisibility(View.VISIBLE);
	}

	/**
	 * Receives the tapped follow button. Its tag holds the user id set in addChild, and its level
	 * is read before it is flipped.
	 */
	public void doAddTask(final View v){
		LevelListDrawable addLevelListDrawable = (LevelListDrawable)v.getBackground();
		final int curLevel = addLevelListDrawable.getLevel();
		final String id = v.getTag().toString();
		AzkApp app = AzkHelper.getApp(this);
		// If the id equals the app's username, only a toast is shown; the level is left unchanged
		// and no request is sent.
		if(id.equals(app.getUsername())){
			AzkHelper.showToast(this, "不能关注自己");
		}else{
			// The button is flipped before the request is sent. The shown callback never changes
			// it back.
			addLevelListDrawable.setLevel(curLevel == 0 ? 1 : 0);
			// Each toggle's request runs, in order, so an earlier pending one is not cancelled.
			addTask = new DalrivikTask(this, addCallback);
			// The old level is passed on. For example, a button at level 0 becomes 1 and doHttp
			// receives "0", which posts to ADD_FRIEND; a button at level 1 becomes 0 and sends a
			// DELETE to DEL_FRIEND.
			addTask.execute("" + curLevel , id);
		}
	}
	/**
	 * The follow-request callback only logs the server's reply.
	 */
	private DalrivikTask.AbstractHttpCallback addCallback = new DalrivikTask.AbstractHttpCallback() {

		@Override
		public void doSuccess(String returnString) {
			AzkHelper.showLog("addTask: " + returnString);
		}

		@Override
		public Response doHttp(String... params) throws IOException {
			String level = params[0];
			String id = params[1];
			return level.equals("0") ? Http.post(Api.ADD_FRIEND).with("target_id", id).go() : Http.delete(Api.DEL_FRIEND).with("target_id", id).go();
		}
	};

	/**
	 * 清理工作（结束所有异步任务）
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Both the list fetch and the latest follow request are cancelled.
		BaseAsyncTask.cancelTask(dalrivikTask, addTask);
	}

}
