/*
 * Shows the user's schedule in two swipeable pages, ordered by date and by distance, and offers
 * map and share actions. Each page is a ScheduleFragment, and tabList maps the same indices to the
 * two order tabs. Tab clicks and page swipes both move the selected state through currentTextView,
 * so the highlighted tab follows the visible page. A schedule broadcast or a new login refreshes
 * both fragments. Sharing reads the static fields ScheduleFragment.initied, count and
 * shareImageUrl to decide which dialog or message to show, and it sends chat shares through the
 * api created in onCreate.
 */
package com.dalrivik.goldcoupon.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import com.dalrivik.goldcoupon.AzkApp;
import com.dalrivik.goldcoupon.R;
import com.dalrivik.goldcoupon.activities.base.BaseFragmentActivity;
import com.dalrivik.goldcoupon.activities.map.ScheduleMap;
import com.dalrivik.goldcoupon.fragment.ScheduleFragment;
import com.dalrivik.goldcoupon.utils.AzkHelper;
import com.dalrivik.goldcoupon.utils.BitmapUtil;
import com.dalrivik.goldcoupon.utils.LoginUtils;
import com.dalrivik.goldcoupon.utils.WeixinUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class MySchedule extends BaseFragmentActivity {

	private IWXAPI api;
	private ArrayList<ScheduleFragment> scheduleFragments = new ArrayList<ScheduleFragment>();
	private SparseArray<TextView> tabList = new SparseArray<TextView>();
	private ViewPager viewPager;

	private TextView currentTextView;
	private TextView timeOrderTextView, distanceOrderTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_schedule);
		initView();
		// The api is created after initView, but it is only used from click handlers, so it exists
		// before any share runs.
		api = WeixinUtil.initWexinApi(this);
	}

	private void initView() {
		viewPager = (ViewPager) findViewById(R.id.pager);
		timeOrderTextView = (TextView) findViewById(R.id.time_order);
		distanceOrderTextView = (TextView) findViewById(R.id.distance_order);

		// The time tab starts out selected to match page 0, the date-ordered fragment.
		currentTextView = timeOrderTextView;
		currentTextView.setSelected(true);
		// Tab indices must line up with the fragment order added below; onPageSelected looks up
		// tabList.get(position), so each page index needs a tab.
		tabList.put(0, timeOrderTextView);
		tabList.put(1, distanceOrderTextView);

		for (int i = 0; i < tabList.size(); i++) {
			tabList.get(i).setOnClickListener(tabClickHandler());
		}
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				AzkHelper.showLog("fragment", "onPageSelected: " + position);
				currentTextView.setSelected(false);
				currentTextView = tabList.get(position);
				currentTextView.setSelected(true);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		ScheduleFragment fragment1 = new ScheduleFragment();
		Bundle b = new Bundle();
		b.putString("order", "date");
		fragment1.setArguments(b);
		scheduleFragments.add(fragment1);

		ScheduleFragment fragment2 = new ScheduleFragment();
		Bundle b2 = new Bundle();
		b2.putString("order", "distance");
		fragment2.setArguments(b2);
		scheduleFragments.add(fragment2);

		// The pager's adapter serves the fragments built above, in list order.
		viewPager.setAdapter(new ViewPageAdapter(getSupportFragmentManager()));

		View mapModeButton = findViewById(R.id.map_mode);
		if (null != mapModeButton) {
			mapModeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MobclickAgent.onEvent(getActivity(), "行程地图按钮");
					AzkHelper.goIntent(getActivity(), ScheduleMap.class);
				}
			});
		}

		View shareButtonView = findViewById(R.id.share_button);
		shareButtonView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(getActivity(), "行程分享按钮");
				rtAction();
			}
		});
	}

	@Override
	protected void broadcastHandler(Intent intent) {
		super.broadcastHandler(intent);
		// Receives only the actions registered in addFilterAction; the schedule action refreshes
		// every fragment.
		if (intent.getAction().equals(getString(R.string.action_schedule))) {
			AzkHelper.showLog("刷新行程列表");
			doRefresh();
		}
	}

	@Override
	protected void addFilterAction(IntentFilter intentFilter) {
		super.addFilterAction(intentFilter);
		intentFilter.addAction(getString(R.string.action_schedule));
	}

	/**
	 * Hands out the prebuilt fragments from scheduleFragments instead of creating new ones.
	 */
	private class ViewPageAdapter extends FragmentPagerAdapter {

		public ViewPageAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return scheduleFragments.get(position);
		}

		@Override
		public int getCount() {
			return scheduleFragments.size();
		}
	}

	/**
	 * Does nothing until a ScheduleFragment has loaded; after that, no schedules gives a toast,
	 * and a missing share image only writes a log.
	 */
	private void rtAction() {
		if (ScheduleFragment.initied) {
			if (ScheduleFragment.count == 0) {
				AzkHelper.showToast(this, "你还没有任何行程分享");
			} else if (TextUtils.isEmpty(ScheduleFragment.shareImageUrl)) {
				AzkHelper.showLog("还未读到行程列表");
			} else {
				// 新浪分享
				boolean isSinaLogin = LoginUtils.isSinaLogin(this);
				if (isSinaLogin) {
					String wb_shared_text = AzkHelper.getStringPref(
							getApplicationContext(),
							getString(R.string.pref_wb_shared_food_todo_text));
					// A text stored in preferences takes precedence over the built-in default.
					final String text = TextUtils.isEmpty(wb_shared_text) ? "刚刚整理了一份行程，把一些垂涎很久的美味放了进去。有时间一定要挨个尝一下，有人同去吗？"
							: wb_shared_text;
					if (!TextUtils.isEmpty(wb_shared_text)) {
						AzkHelper.showLog("content: " + wb_shared_text);
					}
					String[] shareItems = { "新浪微博" };
					// The two chat share items are added only when the chat app is installed, so
					// the item indices below match whichever array is shown.
					if (api.isWXAppInstalled()) {
						shareItems = new String[] { "新浪微博", "微信好友", "微信朋友圈" };
					}
					AlertDialog alertDialog = new AlertDialog.Builder(this)
							.setTitle("分享行程")
							.setItems(shareItems,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											switch (which) {
											// Index 0 opens ShareDetail with the image, the text
											// and a schedule flag; indices 1 and 2 forward false
											// and true to shareToWeixin.
											case 0:
												Intent intent = new Intent(
														getActivity(),
														ShareDetail.class);
												intent.putExtra("image_url",
														ScheduleFragment.shareImageUrl);
												intent.putExtra("text",
														text);
												intent.putExtra(
														"schedule",
														true);
												startActivity(intent);
												break;
											case 1:
												shareToWeixin(false);
												break;
											case 2:
												shareToWeixin(true);
												break;
											default:
												break;
											}
										}
									}).show();
					alertDialog.setCanceledOnTouchOutside(true);
				} else {
					// 新浪未登录
					String[] shareItems = { "微信好友", "微信朋友圈" };
					AlertDialog alertDialog = new AlertDialog.Builder(this)
							.setTitle("分享美味")
							.setItems(shareItems,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											switch (which) {
											case 0:
												shareToWeixin(false);
												break;
											case 1:
												shareToWeixin(true);
												break;
											default:
												break;
											}
										}
									}).show();
					alertDialog.setCanceledOnTouchOutside(true);
				}
			}
		}
	}

	/**
	 * The link carries the current username. The thumbnail comes from the image loader's disk
	 * cache for shareImageUrl, and null is passed when that file is not cached.
	 */
	protected void shareToWeixin(boolean shareToFriend) {
		AzkApp app = AzkHelper.getApp(this);
		String actionURL = "http://food-share.example/food_todos?user_id=" + app.getUsername();
		String title = "我的美食行程单";
		String text = "刚刚整理了一份行程，把一些垂涎很久的美味放了进去。有时间一定要挨个尝一下，有人同去吗？";
		File file = ImageLoader.getInstance().getDiscCache()
				.get(ScheduleFragment.shareImageUrl);
		Bitmap bitmap = null;
		if (file != null && file.exists()) {
			bitmap = BitmapUtil.getWXThumbBitmap(Uri.fromFile(file), this);
		}
		WeixinUtil.shareToWeixin(getActivity(), api, shareToFriend, actionURL,
				title, text, bitmap);
	}

	/**
	 * A new listener is built for each tab. Clicking the tab already selected does nothing;
	 * otherwise the tab's index in tabList picks the page and the analytics label, and index 1 is
	 * labelled as distance ordering.
	 */
	private View.OnClickListener tabClickHandler() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (currentTextView == v) {
					return;
				} else {
					currentTextView.setSelected(false);
					currentTextView = (TextView) v;
					currentTextView.setSelected(true);
					for (int i = 0; i < tabList.size(); i++) {
						TextView tv = tabList.get(i);
						if (tv == currentTextView) {
							// This also fires onPageSelected, which clears and resets the
							// selection on the same view, so the highlight does not change.
							viewPager.setCurrentItem(i, true);

							String name = "加入事件排序";
							if (i == 1) {
								name = "距离排序";
							}
							HashMap<String, String> map = new HashMap<String, String>();
							map.put("name", name);
							MobclickAgent.onEvent(getActivity(), "行程排序方式",
									map);
							return;
						}
					}
				}
			}
		};
	}

	@Override
	protected void reLogin() {
		AzkHelper.showLog("新用户登陆::刷新行程列表");
		doRefresh();
	}

	/**
	 * Asks each fragment to reload; an exception from one fragment ends the loop and is only
	 * logged.
	 */
	private void doRefresh() {
		if (scheduleFragments != null) {
			try {
				int len = scheduleFragments.size();
				for (int i = 0; i < len; i++) {
					scheduleFragments.get(i).doRefresh();
				}
			} catch (Exception e) {
				AzkHelper.showErrorLog(e);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
