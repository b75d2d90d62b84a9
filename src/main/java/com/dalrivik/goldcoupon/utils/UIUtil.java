/*
 * Small UI helpers. changeTitle personalises a title when the page belongs to the logged-in user.
 * The backToTop methods make a tap on the action bar scroll a list, scroll view or web view to its
 * top.
 */
package com.dalrivik.goldcoupon.utils;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dalrivik.goldcoupon.R;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

public class UIUtil {
	public static void changeTitle(Activity context, String username) {
		TextView titleTextView = ((TextView) context.findViewById(R.id.title));
		// Acts only when the title view exists, a user is logged in, and username equals the app's
		// current username. Every "TA" in the title then becomes "我".
		if (titleTextView != null && LoginUtils.isLogin(context)) {
			if (AzkHelper.getApp(context).getUsername().equals(username)) {
				titleTextView.setText(titleTextView.getText().toString()
						.replace("TA", "我"));
			}
		}
	}

	public static void backToTopPullToRefreshListView(Activity context,
			final PullToRefreshListView mListView) {
		View actionbarView = context.findViewById(R.id.action_bar);
		if (actionbarView != null) {
			// Replaces any listener already on the action bar, so only the latest backToTop call
			// takes effect. A null view is checked at tap time, not here.
			actionbarView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mListView != null) {
						mListView.getRefreshableView()
								.setSelection(0);
					}
				}
			});
		}
	}
	
	public static void backToTopScrollView(Activity context,
			final ScrollView scrollView) {
		View actionbarView = context.findViewById(R.id.action_bar);
		if (actionbarView != null) {
			actionbarView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (scrollView != null) {
						scrollView.fullScroll(ScrollView.FOCUS_UP);
					}
				}
			});
		}
	}
	
	public static void backToTopWebView(Activity context,
			final WebView webView) {
		View actionbarView = context.findViewById(R.id.action_bar);
		if (actionbarView != null) {
			actionbarView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (webView != null) {
						webView.scrollTo(0, 0);
					}
				}
			});
		}
	}
}
