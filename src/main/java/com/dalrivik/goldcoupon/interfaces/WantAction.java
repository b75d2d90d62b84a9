/*
 * A one-method callback that receives the View on which a want action was triggered.
 */
package com.dalrivik.goldcoupon.interfaces;

import android.view.View;

public interface WantAction {
	void doWant(View v);
}
