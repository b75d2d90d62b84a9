/*
 * ViewGroup that arranges its visible children in a grid of square cells, COLUMNS per row, with
 * spacing between cells. onMeasure and onLayout both derive the cell size from the width through
 * getCellSize, and both skip GONE children. This keeps the measured height and the laid-out
 * positions consistent.
 */
package com.dalrivik.goldcoupon.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * 美食记录中一个店家的照片块：子 View（照片）排成每行 COLUMNS 个的正方形格子，放不下时换行。
 */
public class RecordPhotoBlock extends ViewGroup {
	private static final int COLUMNS = 4;
	private static final float SPACING_DP = 4;

	private int spacing;

	public RecordPhotoBlock(Context context) {
		super(context);
		init();
	}

	public RecordPhotoBlock(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		// Converts dp to px with rounding: density 2.625 gives 10.5 + 0.5, truncated to 11 px.
		spacing = (int) (SPACING_DP * getResources().getDisplayMetrics().density + 0.5f);
	}

	private int getCellSize(int width) {
		int contentWidth = width - getPaddingLeft() - getPaddingRight();
		// Width 1080 with no padding and spacing 11 gives (1080 - 33) / 4 = 261, leaving 3 px
		// unused on the right. Max keeps very narrow widths at 0.
		return Math.max(0, (contentWidth - spacing * (COLUMNS - 1)) / COLUMNS);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The spec's size is taken as the width in every mode.
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int cellSize = getCellSize(width);
		int cellSpec = MeasureSpec.makeMeasureSpec(cellSize, MeasureSpec.EXACTLY);

		int count = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != View.GONE) {
				// Every visible child is forced to an exact square of the cell size.
				child.measure(cellSpec, cellSpec);
				count++;
			}
		}

		// Ceiling division: 5 photos need 2 rows. With cell 261 and spacing 11 that is 2*261 + 11
		// = 533 px plus padding.
		int rows = (count + COLUMNS - 1) / COLUMNS;
		int height = getPaddingTop() + getPaddingBottom();
		if (rows > 0) {
			height += rows * cellSize + (rows - 1) * spacing;
		}
		// resolveSize caps or overrides the wanted height according to the parent's spec mode.
		setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Cell size is recomputed from the actual laid-out width, which may differ from the
		// measured one.
		int cellSize = getCellSize(r - l);
		int index = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == View.GONE) {
				continue;
			}
			// index counts only visible children, so the 6th visible photo (index 5) sits in
			// column 1, row 1.
			int left = getPaddingLeft() + (index % COLUMNS) * (cellSize + spacing);
			int top = getPaddingTop() + (index / COLUMNS) * (cellSize + spacing);
			child.layout(left, top, left + cellSize, top + cellSize);
			index++;
		}
	}
}
