/*
 * TextView badge that attaches itself to a target view or tab indicator by inserting a FrameLayout
 * and adding itself on top. Both constructors call init, which styles the text, starts the badge
 * hidden and adds it to the container. applyLayoutParams then places it in a corner chosen by
 * badgePosition and the two margins. setBadgePosition and setBadgeMargin reapply the placement at
 * once, and show and hide change visibility with an optional 200 ms fade.
 */
package com.dalrivik.goldcoupon.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.TabWidget;
import android.widget.TextView;

/**
 * 显示在某个 View 或某个 Tab 角上的数字提示。
 * 位置：1 左上，2 右上，3 左下，4 右下（setBadgePosition）。
 */
public class BadgeView extends TextView {
	private static final int POSITION_TOP_LEFT = 1;
	private static final int POSITION_TOP_RIGHT = 2;
	private static final int POSITION_BOTTOM_LEFT = 3;
	private static final int POSITION_BOTTOM_RIGHT = 4;
	private static final long FADE_TIME = 200;

	/**
	 * Any value other than 1, 3 or 4 is treated as top-right by applyLayoutParams.
	 */
	private int badgePosition = POSITION_TOP_RIGHT;
	private int horizontalMargin;
	private int verticalMargin;

	/**
	 * target 在原位置被换成一个 FrameLayout，target 和提示都放在里面。
	 */
	public BadgeView(Context context, View target) {
		super(context);
		// target must already be attached to a ViewGroup parent.
		ViewGroup parent = (ViewGroup) target.getParent();
		int index = parent.indexOfChild(target);
		ViewGroup.LayoutParams targetParams = target.getLayoutParams();
		// A view can have only one parent, so it is removed first. The container then takes its
		// index and layout params, so it fills the same slot.
		parent.removeView(target);

		FrameLayout container = new FrameLayout(context);
		parent.addView(container, index, targetParams);
		// Target fills the container so the container's size matches what the target had.
		container.addView(target, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		init(container);
	}

	/**
	 * 提示放进第 tabIndex 个 Tab 的指示 View 里，盖在它上面。
	 */
	public BadgeView(Context context, TabWidget tabWidget, int tabIndex) {
		super(context);
		View tabView = tabWidget.getChildTabViewAt(tabIndex);
		FrameLayout container = new FrameLayout(context);
		// 宿主把指示 View 放在别处时（没有这个 Tab 子 View），提示不挂到 Tab 上
		if (tabView instanceof ViewGroup) {
			((ViewGroup) tabView).addView(container, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		// When tabView is not a ViewGroup, the container stays detached and the badge never
		// appears.
		init(container);
	}

	private void init(FrameLayout container) {
		setTextColor(Color.WHITE);
		setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		setGravity(Gravity.CENTER);
		setVisibility(View.GONE);
		// Added after the target so it draws on top.
		container.addView(this);
		applyLayoutParams();
	}

	public void setBadgePosition(int position) {
		badgePosition = position;
		applyLayoutParams();
	}

	public void setBadgeMargin(int horizontal, int vertical) {
		horizontalMargin = horizontal;
		verticalMargin = vertical;
		applyLayoutParams();
	}

	private void applyLayoutParams() {
		// Margins apply only to the two edges that meet the chosen corner. Top-right with margins
		// (6,4) gets right 6 and top 4.
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		switch (badgePosition) {
		case POSITION_TOP_LEFT:
			lp.gravity = Gravity.LEFT | Gravity.TOP;
			lp.setMargins(horizontalMargin, verticalMargin, 0, 0);
			break;
		case POSITION_BOTTOM_LEFT:
			lp.gravity = Gravity.LEFT | Gravity.BOTTOM;
			lp.setMargins(horizontalMargin, 0, 0, verticalMargin);
			break;
		case POSITION_BOTTOM_RIGHT:
			lp.gravity = Gravity.RIGHT | Gravity.BOTTOM;
			lp.setMargins(0, 0, horizontalMargin, verticalMargin);
			break;
		default:
			lp.gravity = Gravity.RIGHT | Gravity.TOP;
			lp.setMargins(0, verticalMargin, horizontalMargin, 0);
			break;
		}
		setLayoutParams(lp);
	}

	public void show(boolean animate) {
		// Already visible means no-op, so repeated show(true) calls do not restart the fade.
		if (getVisibility() == View.VISIBLE) {
			return;
		}
		setVisibility(View.VISIBLE);
		if (animate) {
			Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
			fadeIn.setDuration(FADE_TIME);
			startAnimation(fadeIn);
		}
	}

	public void hide() {
		// Hides without animation.
		hide(false);
	}

	public void hide(boolean animate) {
		// Already GONE or INVISIBLE means no-op.
		if (getVisibility() != View.VISIBLE) {
			return;
		}
		if (animate) {
			Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
			fadeOut.setDuration(FADE_TIME);
			startAnimation(fadeOut);
		}
		setVisibility(View.GONE);
	}
}
