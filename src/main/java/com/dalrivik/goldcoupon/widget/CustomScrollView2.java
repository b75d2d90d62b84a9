/*
 * ScrollView that forwards each scroll-position change to one optional listener, passing itself
 * with the new and old offsets.
 */
package com.dalrivik.goldcoupon.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * 可以监听滚动位置变化的 ScrollView
 */
public class CustomScrollView2 extends ScrollView {
	private OnScrollViewListener onScrollViewListener;

	public CustomScrollView2(Context context) {
		super(context);
	}

	public CustomScrollView2(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Only one listener is kept; a later call replaces it, and null stops the callbacks.
	 */
	public void setOnScrollViewListener(OnScrollViewListener onScrollViewListener) {
		this.onScrollViewListener = onScrollViewListener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		// ScrollView's own handling runs before the listener hears about the change.
		super.onScrollChanged(l, t, oldl, oldt);
		if (onScrollViewListener != null) {
			onScrollViewListener.onScrollChanged(this, l, t, oldl, oldt);
		}
	}

	public interface OnScrollViewListener {
		/**
		 * l and t are the new horizontal and vertical scroll offsets; oldl and oldt are the
		 * previous ones.
		 */
		void onScrollChanged(ScrollView v, int l, int t, int oldl, int oldt);
	}
}
