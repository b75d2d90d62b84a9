/*
 * Guide screen with paged lists of users to follow. It builds two or three tabs, depending on
 * whether the login is through Sina, and ties them to a ViewPager. The pager's page count comes
 * from the tab count, and tab check marks stay in step with the selected page. Follow buttons
 * inside the pages toggle the user model and the button level, then send one follow or unfollow
 * request. A new request cancels any pending one.
 */
package com.dalrivik.goldcoupon.activities;

import android.graphics.drawable.LevelListDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.View;
import android.widget.CheckedTextView;

import com.dalrivik.goldcoupon.R;
import com.dalrivik.goldcoupon.activities.base.BaseFragmentActivity;
import com.dalrivik.goldcoupon.config.Api;
import com.dalrivik.goldcoupon.fragment.NearyUserFragment;
import com.dalrivik.goldcoupon.fragment.RecommentUserFragment;
import com.dalrivik.goldcoupon.fragment.WeiboUserFragment;
import com.dalrivik.goldcoupon.http.Http;
import com.dalrivik.goldcoupon.http.Response;
import com.dalrivik.goldcoupon.model.UserNew;
import com.dalrivik.goldcoupon.task.DalrivikTask;
import com.dalrivik.goldcoupon.task.BaseAsyncTask;
import com.dalrivik.goldcoupon.utils.AzkHelper;
import com.dalrivik.goldcoupon.utils.LoginUtils;

import java.io.IOException;

/**
 * 关注用户
 * 
 */
public class AddFriendsGuide extends BaseFragmentActivity{

	private ViewPager viewPager;
	/**
	 * Keys are 0 to n-1 and match pager positions one to one.
	 */
	private SparseArray<CheckedTextView> tabList = new SparseArray<CheckedTextView>();
	private CheckedTextView currentTextView;
	private DalrivikTask addTask;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_friend_guide);
		
		View nextButton = findViewById(R.id.next_step);
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AzkHelper.goIntent(getActivity(), AddAimeiwei.class);
			}
		});


		initView();
	}

	private void initView() {
		viewPager = (ViewPager) findViewById(R.id.pager);
		// Using the current size as the key keeps the keys consecutive. The Weibo tab is added
		// only for a Sina login, giving 2 or 3 tabs.
		tabList.put(tabList.size(), (CheckedTextView)findViewById(R.id.recommend_tab));
		tabList.put(tabList.size(), (CheckedTextView)findViewById(R.id.near_tab));
		View weiboTabView = findViewById(R.id.weibo_tab);
		if(LoginUtils.isSinaLogin(this)){
			tabList.put(tabList.size(), (CheckedTextView)findViewById(R.id.weibo_tab));
			if(weiboTabView != null){
				weiboTabView.setVisibility(View.VISIBLE);
			}
		}
		// Each listener captures its own index, so tapping tab i moves the pager to page i, which
		// in turn fires onPageSelected.
		for(int i = 0; i < tabList.size(); i++){
			tabList.get(i).setOnClickListener(tabListener(i));
		}
		setCurrentItem(0);

		viewPager
				.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					@Override
					public void onPageSelected(int position) {
						AzkHelper.showLog("fragment", "onPageSelected: " + position);
						// Swipes and tab taps both end here, so exactly one tab is checked at any
						// time.
						setCurrentItem(position);
					}

					@Override
					public void onPageScrolled(int arg0, float arg1, int arg2) {
					}

					@Override
					public void onPageScrollStateChanged(int arg0) {
					}

				});

		// The limit equals the page count, so every page's fragment is kept alive.
		viewPager.setOffscreenPageLimit(tabList.size());
		ViewPageAdapter adapter = new ViewPageAdapter(
				getSupportFragmentManager());
		viewPager.setAdapter(adapter);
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

	private View.OnClickListener tabListener(final int i) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				viewPager.setCurrentItem(i);
			}
		};
	}
	/**
	 * Unchecks the previous tab before checking the new one. The position must be a key in
	 * tabList; pager positions always are, because getCount returns tabList's size.
	 */
	private void setCurrentItem(int position){
		if(currentTextView != null){
			currentTextView.setChecked(false);
		}
		currentTextView = tabList.get(position);
		currentTextView.setChecked(true);
	}
	private class ViewPageAdapter extends FragmentPagerAdapter {
		public ViewPageAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// The default covers position 0. Position 2 exists only when the Weibo tab was added,
			// since the count is the tab count.
			Fragment fragment = new RecommentUserFragment();
			switch(position){
			case 1:
				fragment = new NearyUserFragment();
				break;
			case 2:
				fragment = new WeiboUserFragment();
				break;
			}

			return fragment;
		}

		@Override
		public int getCount() {
			return tabList.size();
		}

	}
	/**
	 * The tag must hold the UserNew model; a button with no tag is ignored. The model's followed
	 * flag and the drawable level are both flipped before the request.
	 */
	public void doAddTask(final View v){
		LevelListDrawable addLevelListDrawable = (LevelListDrawable)v.getBackground();
		final int curLevel = addLevelListDrawable.getLevel();
		if(v.getTag() != null){
			UserNew user = (UserNew)v.getTag();
			final String id = user.getId();
			user.setFollowed(!user.isFollowed());
			addLevelListDrawable.setLevel(curLevel == 0 ? 1 : 0);
			 
			// A still-pending earlier request is cancelled before the new one starts, so rapid
			// taps leave only the latest request active.
			BaseAsyncTask.cancelTask(addTask);
			addTask = new DalrivikTask(this, addCallback);
			addTask.execute("" + curLevel , id);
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
			// The level before the tap decides the request: "0" posts to ADD_FRIEND, and any other
			// value sends a DELETE to DEL_FRIEND.
			return level.equals("0") ? Http.post(Api.ADD_FRIEND).with("target_id", id).go() : Http.delete(Api.DEL_FRIEND).with("target_id", id).go();
		}
	};
	
	
	/**
	 * 清理工作（结束所有异步任务）
	 */
	@Override
	protected void onDestroy() {
		// The pending follow request is cancelled before the superclass teardown runs.
		BaseAsyncTask.cancelTask(addTask);
		super.onDestroy();
	}

}
