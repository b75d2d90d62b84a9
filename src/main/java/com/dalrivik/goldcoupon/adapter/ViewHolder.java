/*
 * Caches child views per row in a SparseArray stored as the row view's tag. Rows passed here must
 * not use their tag for anything else, or the cast fails.
 */
package com.dalrivik.goldcoupon.adapter;

import android.util.SparseArray;
import android.view.View;

/**
 * 列表行的子 View 缓存：行 View 的 tag 中保存一个 SparseArray，按 id 记住已找到的子 View。
 */
public class ViewHolder {

	@SuppressWarnings("unchecked")
	public static <T extends View> T get(View convertView, int id) {
		SparseArray<View> viewHolder = (SparseArray<View>) convertView.getTag();
		if (viewHolder == null) {
			viewHolder = new SparseArray<View>();
			convertView.setTag(viewHolder);
		}
		View childView = viewHolder.get(id);
		// A missing id also caches null, so the lookup is repeated on every call for that id.
		if (childView == null) {
			childView = convertView.findViewById(id);
			viewHolder.put(id, childView);
		}
		return (T) childView;
	}
}
