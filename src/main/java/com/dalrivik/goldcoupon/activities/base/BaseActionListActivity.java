/*
 * Provides the want toggle for list screens. doWant sends a logged-out user to the login action;
 * otherwise doWantAction flips the tapped view's background level and the Story in its tag.
 * doWantTask then sends the matching want or unwant request through wantCallback. Unlike
 * BaseActionActivity, there is no sync dialog and no count is updated.
 */
package com.dalrivik.goldcoupon.activities.base;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.view.View;

import com.dalrivik.goldcoupon.R;
import com.dalrivik.goldcoupon.config.Api;
import com.dalrivik.goldcoupon.http.Http;
import com.dalrivik.goldcoupon.http.Response;
import com.dalrivik.goldcoupon.model.Story;
import com.dalrivik.goldcoupon.task.DalrivikTask;
import com.dalrivik.goldcoupon.task.BaseAsyncTask;
import com.dalrivik.goldcoupon.utils.AzkHelper;
import com.dalrivik.goldcoupon.utils.LoginUtils;

import java.io.IOException;

public class BaseActionListActivity extends BaseListActivity {
    private DalrivikTask wantTask;

    public void doWant(View v) {
        if (!LoginUtils.isLogin(this)) {
            startActivity(new Intent(getString(R.string.action_login)));
        } else {
            doWantAction(v);

        }
    }

    /**
     * start action to want food
     */
    private void doWantAction(View v) {
        // The tag must be the row's Story; without one, nothing changes.
        if (v.getTag() == null) {
            AzkHelper.showLog("want tag is null");
            return;
        }

        Drawable d = v.getBackground();

        if (d instanceof LevelListDrawable) {
            LevelListDrawable wantLevelListDrawable = (LevelListDrawable) d;
            final int level = wantLevelListDrawable.getLevel();

            final Story story = (Story) v.getTag();
            final String id = story.getId();

            // Level 0 means the tap is a want, so the background goes to 1 and the story is marked
            // wanted. Any other level is an unwant, which goes back to 0 and clears the mark.
            if (level == 0) {
                wantLevelListDrawable.setLevel(1);
                story.setWanted(true);
            } else {
                wantLevelListDrawable.setLevel(0);
                story.setWanted(false);
            }

            // The level from before the toggle is sent, so 0 posts to Api.WANT and anything else
            // to Api.UNWANT.
            doWantTask(level, id);
            interactive(level == 0, v);
            AzkHelper.showWantEffect(v.getContext(), level == 0);
        } else {
            AzkHelper.showErrorLog("view's background should be LevelListDrawable");
        }
    }

    /**
     * An empty hook for subclasses, given true for a want along with the tapped view.
     */
    protected void interactive(boolean isWant, View v) {

    }

    private void doWantTask(int level, String id) {
        wantTask = new DalrivikTask(this, wantCallback);
        wantTask.execute(level + "", id);
    }

    private DalrivikTask.AbstractHttpCallback wantCallback = new DalrivikTask.AbstractHttpCallback() {
        @Override
        public void doSuccess(String returnString) {
            AzkHelper.showLog("want success");
        }

        @Override
        public Response doHttp(String... params) throws IOException {
            String level = params[0];
            String id = params[1];
            return Http.post(String.format(level.equals("0") ? Api.WANT : Api.UNWANT, id)).go();
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Any pending want request is handed to cancelTask when the activity is destroyed.
        BaseAsyncTask.cancelTask(wantTask);
    }
}// end class
