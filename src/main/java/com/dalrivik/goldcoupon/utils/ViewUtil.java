/*
 * View helpers: styling a BadgeView with its background and 8 dp horizontal padding, and measuring
 * a view before layout so its measured size can be read.
 */
package com.dalrivik.goldcoupon.utils;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.dalrivik.goldcoupon.R;
import com.dalrivik.goldcoupon.widget.BadgeView;

public class ViewUtil {

	/**
	 * 未读数的小红点，BadgeView 默认显示在 target 右上角
	 */
	public static void initBadgeView(BadgeView badgeView, View target, Activity activity) {
		badgeView.setBackgroundResource(R.drawable.bg_message_tip);
		// Metrics are set on first use so the padding below uses this activity's density.
		if (!ScreenMetrics.inited) {
			ScreenMetrics.setMetrics(activity);
		}
		// At density 3 this is 24.5, truncated to 24 px.
		int padding = ScreenMetrics.getDipToPxInt(8.0f, activity);
		badgeView.setPadding(padding, 0, padding, 0);
	}

	/**
	 * 还没布局的 view 先测量一次，之后 getMeasuredHeight 才有值
	 */
	public static void measureView(View child) {
		ViewGroup.LayoutParams params = child.getLayoutParams();
		if (params == null) {
			// A view with no params is measured as MATCH_PARENT width and WRAP_CONTENT height.
			params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		// Parent spec 0 is UNSPECIFIED with size 0. An explicit width becomes EXACTLY that width,
		// and MATCH_PARENT or WRAP_CONTENT become UNSPECIFIED.
		int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, params.width);
		int childHeightSpec;
		// A positive height is enforced exactly. Otherwise the view takes its natural height.
		if (params.height > 0) {
			childHeightSpec = View.MeasureSpec.makeMeasureSpec(params.height, View.MeasureSpec.EXACTLY);
		} else {
			childHeightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		}
		child.measure(childWidthSpec, childHeightSpec);
	}
}
