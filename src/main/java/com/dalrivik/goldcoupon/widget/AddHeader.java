/*
 * Header wrapping the inflated add_headerview layout. setInfo sets the prompt text, show and hide
 * toggle the whole inner content, and showLoading and hideLoading toggle only the progress view,
 * independently of show and hide.
 */
package com.dalrivik.goldcoupon.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalrivik.goldcoupon.R;

/**
 * 搜索列表的头部：“添加新...”提示文字和加载进度。
 * 隐藏时只隐藏内部内容，头部本身留在 ListView 中，高度变为 0。
 */
public class AddHeader extends LinearLayout {
	private View contentView;
	private TextView infoTextView;
	private View loadingView;

	public AddHeader(Context context) {
		super(context);
		// Passing this as the root with attach set to false gives the inflated view LinearLayout
		// params, and addView then attaches it.
		contentView = LayoutInflater.from(context).inflate(R.layout.add_headerview, this, false);
		addView(contentView);
		infoTextView = (TextView) contentView.findViewById(R.id.add_info);
		loadingView = contentView.findViewById(R.id.add_loading);
	}

	public void setInfo(String info) {
		infoTextView.setText(info);
	}

	public void show() {
		contentView.setVisibility(View.VISIBLE);
	}

	public void hide() {
		// GONE collapses the content so the header measures 0 tall while still present in the
		// list.
		contentView.setVisibility(View.GONE);
	}

	public void showLoading() {
		loadingView.setVisibility(View.VISIBLE);
	}

	public void hideLoading() {
		loadingView.setVisibility(View.GONE);
	}
}
