/*
 * TextView notice that shows text, then fades it with an AlphaAnimation that carries the caller's
 * listener.
 */
package com.dalrivik.goldcoupon.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

/**
 * 列表顶部的提示条（如刷新出错信息）：显示一会儿后淡出，
 * 动画结束时调用方的 AnimationListener 收到 onAnimationEnd，再调用 hide()。
 */
public class PullRefreshToast extends TextView {
	private static final long SHOW_TIME = 2000;
	private static final long FADE_TIME = 500;

	public PullRefreshToast(Context context) {
		super(context);
	}

	public PullRefreshToast(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void show(String text, Animation.AnimationListener listener) {
		setText(text);
		setVisibility(View.VISIBLE);
		Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
		// Stays fully opaque for 2000 ms, then fades over 500 ms, ending about 2.5 s after show.
		fadeOut.setStartOffset(SHOW_TIME);
		fadeOut.setDuration(FADE_TIME);
		fadeOut.setAnimationListener(listener);
		// No fillAfter is set, so after the fade the view draws opaque again until hide makes it
		// GONE. Starting a new animation replaces a running one, so calling show again restarts
		// the timer.
		startAnimation(fadeOut);
	}

	public void hide() {
		// Any pending fade is dropped before the view goes GONE.
		clearAnimation();
		setVisibility(View.GONE);
	}
}
