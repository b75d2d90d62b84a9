/*
 * Builds click listeners that toggle a food's want mark in a list. One click flips the icon level,
 * the model flag and the count together, then posts the change in the background and undoes it if
 * the request fails. Level 0 of the background LevelListDrawable means not wanted and level 1
 * means wanted. One static task and one static callback are shared by every listener, so a new
 * click cancels the pending request and overwrites the callback's fields with the latest click's
 * views and item.
 */
package com.dalrivik.goldcoupon.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.view.View;
import android.widget.TextView;

import com.dalrivik.goldcoupon.R;
import com.dalrivik.goldcoupon.config.Api;
import com.dalrivik.goldcoupon.http.Http;
import com.dalrivik.goldcoupon.http.Response;
import com.dalrivik.goldcoupon.model.FoodNew;
import com.dalrivik.goldcoupon.task.BaseAsyncTask;
import com.dalrivik.goldcoupon.task.CommonTask;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;

public class ExploreAdapterUtil extends CommonListenerUtil {
    /**
     * Holds the most recent request; it is cancelled before each new one, so at most one runs
     * through this class at a time.
     */
    private static CommonTask<Object> wantTask;

    /**
     * level is the value before the click. Example: level 0 with count text "5" gives level 1,
     * wanted true and "6". Level 1 with "1" gives level 0 and "0", and a count already at "0"
     * stays "0". The text must parse as a base-10 int, or parseInt throws.
     */
    private static void setWanted(int level, LevelListDrawable wantDrawable, FoodNew foodNew, TextView wantNum) {
        wantDrawable.setLevel(level == 0 ? 1 : 0);
        foodNew.setWanted(level == 0);

        int wantCount = Integer.parseInt(wantNum.getText().toString(), 10);
        wantNum.setText(level == 0 ? wantCount + 1 + ""
            : (wantCount - 1) > 0 ? (wantCount - 1) + "" : "0");
    }

    /**
     * 想吃列表里的图标处理。
     *
     * @param context
     * @param foodNew
     * @param wantNum
     */
    public static View.OnClickListener wantHandler(final Activity context, final FoodNew foodNew, final TextView wantNum) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The analytics event is sent before the login check, so clicks by logged-out
                // users are counted too.
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("name", context.getString(R.string.umeng_event_category_explore));
                MobclickAgent.onEvent(context, context.getString(R.string.umeng_event_love), map);

                if (!LoginUtils.isLogin(context)) {
                    AzkHelper.showLoginDialog(context);
                    return;
                }

                // The level is read from the clicked view's own background, so that view must
                // carry a LevelListDrawable; otherwise the click only logs an error.
                Drawable categoryWant = v.getBackground();
                if (!(categoryWant instanceof LevelListDrawable)) {
                    AzkHelper.showErrorLog("view's background should be LevelListDrawable");
                    return;
                }

                LevelListDrawable wantDrawable = (LevelListDrawable) categoryWant;
                int level = wantDrawable.getLevel();

                // Screen and model change before the request; they are reverted only in doFailed.
                setWanted(level, wantDrawable, foodNew, wantNum);
                AzkHelper.showWantEffect(context, level == 0);

                // 异步
                doWantTask(context, wantDrawable, foodNew, wantNum, level);
            }
        };
    }

    /*
     * 异步执行加想吃操作
     */
    private static void doWantTask(Context context, LevelListDrawable wantIcon, FoodNew foodNew, TextView wantNum,
                                   int level) {
        // Stops the previous request before replacing it; on the first click the field is still
        // null.
        BaseAsyncTask.cancelTask(wantTask);

        wantTask = new CommonTask<Object>(context, wantCallback);

        // The argument order must match the casts in doHttp: drawable, item, count view, then the
        // pre-click level boxed as Integer.
        wantTask.execute(wantIcon, foodNew, wantNum, level);
    }

    /**
     * Shared by every task. doHttp stores its arguments in these fields and doFailed reads them
     * back, so doFailed depends on doHttp having run for the same request.
     */
    private static CommonTask.AbstractHttpCallback<Object> wantCallback = new CommonTask.AbstractHttpCallback<Object>() {

        // Weak references let the drawable and view be collected while a request is pending. If
        // either is gone, doFailed skips the whole rollback, including the model flag.
        private WeakReference<LevelListDrawable> levelWeakReference;
        private WeakReference<TextView> wantNumWeakReference;
        private FoodNew foodNew;
        private int level;

        @Override
        public void doSuccess(String returnString) {
            AzkHelper.showLog("want success");
        }

        @Override
        public void doFailed(String returnString) {
            super.doFailed(returnString);

            LevelListDrawable wantIconWeak = levelWeakReference.get();
            TextView wantTextNumWeak = wantNumWeakReference.get();
            if (null == wantIconWeak || null == wantTextNumWeak) {
                return;
            }

            // Restores the pre-click state. Level 0 means the click added one, so one is taken
            // off; level 1 means one was removed, so one is added back. Unlike setWanted, this
            // path has no floor at 0.
            wantIconWeak.setLevel(level);
            foodNew.setWanted(level == 1);

            int wantCount = Integer.parseInt(wantTextNumWeak.getText().toString(), 10);
            wantTextNumWeak.setText(level == 0 ? wantCount - 1 + "" : wantCount + 1 + "");
        }

        @Override
        public Response doHttp(Object... params) throws IOException {
            levelWeakReference = new WeakReference<LevelListDrawable>((LevelListDrawable) params[0]);
            foodNew = (FoodNew) params[1];
            wantNumWeakReference = new WeakReference<TextView>((TextView) params[2]);
            level = (Integer) params[3];

            String foodNewId = foodNew.getId();
            // A pre-click level of 0 selects the want endpoint and 1 the unwant endpoint; each is
            // formatted with the food id.
            String postUrl = String.format(0 == level ? Api.WANT_FOOD : Api.UNWANT_FOOD, foodNewId);
            return Http.post(postUrl).go();
        }

    };
}
