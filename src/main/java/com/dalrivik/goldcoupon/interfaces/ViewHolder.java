/*
 * A generic row holder: init receives the row View, and render fills it from one data item of type
 * T.
 */
package com.dalrivik.goldcoupon.interfaces;

import android.view.View;

public interface ViewHolder<T> {
	void init(View convertView);

	void render(T data);
}
