/*
 * List footer wrapping the footview_more layout. normal and loading switch the label text and
 * progress view, while show and hide toggle the whole inner content.
 */
package com.dalrivik.goldcoupon.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalrivik.goldcoupon.R;

/**
 * 列表底部的“更多”：normal 时显示文字，loading 时显示进度。
 * 隐藏时只隐藏内部内容，底部本身留在 ListView 中，高度变为 0。
 */
public class ListViewFooter extends LinearLayout {
	private View contentView;
	private TextView moreTextView;
	private View progressView;

	public ListViewFooter(Context context) {
		super(context);
		// Inflated with this as root but not attached, so it gets LinearLayout params before
		// addView.
		contentView = LayoutInflater.from(context).inflate(R.layout.footview_more, this, false);
		addView(contentView);
		moreTextView = (TextView) contentView.findViewById(R.id.list_more);
		progressView = contentView.findViewById(R.id.list_more_progressbar);
	}

	public void normal() {
		moreTextView.setText("更多");
		// Label and progress state persist across hide and show, so show restores whichever of
		// normal or loading was last set.
		progressView.setVisibility(View.GONE);
	}

	public void loading() {
		moreTextView.setText("加载中...");
		progressView.setVisibility(View.VISIBLE);
	}

	public void show() {
		contentView.setVisibility(View.VISIBLE);
	}

	public void hide() {
		// GONE collapses the content so the footer measures 0 tall while staying in the list.
		contentView.setVisibility(View.GONE);
	}
}
