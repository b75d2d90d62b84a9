/*
 * Adjusts a tapped item's like count. It climbs two parents from the view, finds want_num and
 * reads the count from that view's tag, then stores one more or one less in both the text and the
 * tag.
 */
package com.dalrivik.goldcoupon.activities.base;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalrivik.goldcoupon.R;
import com.dalrivik.goldcoupon.utils.AzkHelper;

public class BaseStreamActivity extends BaseActionListActivity {
	
    @Override
    protected void interactive(boolean like, View cv) {
        try {
            ViewGroup rl = (ViewGroup) cv.getParent().getParent();
            TextView likeTV = (TextView) rl.findViewById(R.id.want_num);
            // A tag of 12 with like true gives the text "13 赞" and the tag 13; a missing or
            // non-numeric tag throws into the catch.
            int likeNum = Integer.parseInt(likeTV.getTag().toString(), 10);

            if(like) {
            	likeNum++;
            	
            	likeTV.setText(likeNum + " 赞");
            	likeTV.setTag(likeNum);
            } else {
            	likeNum--;
	   			 
            	likeTV.setText(likeNum + " 赞");
            	likeTV.setTag(likeNum);
            }
            
        } catch (Exception e) {
            AzkHelper.showErrorLog(e);
        }
    }
    
}
