/*
 * A one-method callback that receives the View on which a like action was triggered.
 */
package com.dalrivik.goldcoupon.interfaces;

import android.view.View;

public interface LikeAction {
	void doLike(View v);
}
