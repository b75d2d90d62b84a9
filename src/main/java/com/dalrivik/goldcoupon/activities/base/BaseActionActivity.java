/*
 * Handles the want toggle on an item view for a logged-in user, and first asks about syncing to
 * Weibo. doWant sends a logged-out user to the login action. Otherwise judgeShowDialog decides
 * whether to show the sync dialog, whose confirm button stores the choices, starts ActionService
 * and then performs the want that was held back. doWantAction flips the indicator's level and the
 * count in place, and doWantTask sends the matching want or unwant request through wantCallback,
 * replacing wantTask. Subclasses can react to each toggle by overriding interactive.
 */
package com.dalrivik.goldcoupon.activities.base;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dalrivik.goldcoupon.R;
import com.dalrivik.goldcoupon.config.Api;
import com.dalrivik.goldcoupon.http.Http;
import com.dalrivik.goldcoupon.http.Response;
import com.dalrivik.goldcoupon.service.ActionService;
import com.dalrivik.goldcoupon.task.DalrivikTask;
import com.dalrivik.goldcoupon.task.BaseAsyncTask;
import com.dalrivik.goldcoupon.utils.AzkHelper;
import com.dalrivik.goldcoupon.utils.LoginUtils;

import java.io.IOException;

/**
 * @description Base activity for Want action (include sync dialog).
 */
public class BaseActionActivity extends BaseActivity {

    private DalrivikTask wantTask;

    private void showDialog(final View actionView) {
        // The dialog cannot be cancelled, so it closes only through the confirm button, which also
        // carries out the pending want.
        final Dialog dialog = new Dialog(this, R.style.NoTitleDialog);
        dialog.setContentView(R.layout.sync_dialog);
        Button confirmButton = (Button) dialog.findViewById(R.id.confirm);
        dialog.setCancelable(false);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AzkHelper.showLog("sync dialog ok");
                CheckBox syncCheckBox = (CheckBox) dialog.findViewById(R.id.to_weibo);
                CheckBox neverTipsCheckBox = (CheckBox) dialog.findViewById(R.id.never_tips);
                Intent intent = new Intent(getActivity(), ActionService.class);
                // The sync choice goes to ActionService as the string "true" or "false", not as a
                // boolean.
                intent.putExtra("weibo_sync_mark", syncCheckBox.isChecked() ? "true" : "false");
                startService(intent);
                // Both choices are saved so that judgeShowDialog can skip the dialog later;
                // checking either box stops it from appearing again.
                AzkHelper.setBooleanPref(getApplicationContext(), getString(R.string.pref_weibo_sync_mark), syncCheckBox.isChecked());
                AzkHelper.setBooleanPref(getApplicationContext(), getString(R.string.pref_sync_never_show), neverTipsCheckBox.isChecked());

                // The want runs only after confirmation, on the view captured when the dialog was
                // opened.
                doWantAction(actionView);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    public void doWant(View v) {
        if (!LoginUtils.isLogin(this)) {
            startActivity(new Intent(getString(R.string.action_login)));
        } else {
            // When the dialog is shown, the want is put off until its confirm button is pressed;
            // otherwise it runs now.
            if (!judgeShowDialog(v)) {
                doWantAction(v);
            }
        }
    }

    /**
     * if user has no sync up to weibo , prompt a dialog for user to setup to share to the weibo
     *
     * @param v Want view. will be used to doWantAction with delay.
     * @return should show dialog or not
     */
    private boolean judgeShowDialog(View v) {
        // 默认是不选， 不选的话不同步
        boolean neverShowDialog = AzkHelper.getBooleanPref(getApplicationContext(), getString(R.string.pref_sync_never_show), false);
        // The dialog appears only when the never-show and sync preferences are both unset (both
        // default to false) and the indicator is at level 0, the state in which doWantAction makes
        // a want rather than an unwant.
        if (!neverShowDialog) {
            boolean syncMark = AzkHelper.getBooleanPref(getApplicationContext(), getString(R.string.pref_weibo_sync_mark), false);
            if (!syncMark) {
                // getCompoundDrawables returns left, top, right and bottom, so index 1 is the top
                // drawable. It is cast to LevelListDrawable without a check.
                TextView textView = (TextView) v.findViewById(R.id.want_indicator);
                Drawable[] ds = textView.getCompoundDrawables();
                LevelListDrawable levelListDrawable = (LevelListDrawable) ds[1];
                int level = levelListDrawable.getLevel();
                if (level == 0) {
                    showDialog(v);
                    return true;
                }
            }
        }
        return false;

    }

    /**
     * start action to want food
     */
    private void doWantAction(View v) {
        if (v == null) {
            AzkHelper.showLog("want view is null");
            return;
        }

        TextView wantTextView = (TextView) v.findViewById(R.id.want_indicator);
        TextView wantNumTextView = (TextView) v.findViewById(R.id.want_num);
        // TODO ID不存在的话以及level不存在该怎样检测啊？？？
        int count = Integer.parseInt(wantNumTextView.getText().toString(), 10);
        Drawable[] ds = wantTextView.getCompoundDrawables();
        Drawable d = ds[1];
        if (d instanceof LevelListDrawable) {
            LevelListDrawable wantLevelListDrawable = (LevelListDrawable) d;
            final int level = wantLevelListDrawable.getLevel();
            // A missing tag returns before anything is shown, so the level, the count and the
            // request are all left untouched.
            if (wantTextView.getTag() == null) {
                AzkHelper.showLog("want tag is null");
                return;
            }

            final String id = wantTextView.getTag().toString();

            // Level 0 becomes 1 and adds one to the count; any other level becomes 0 and takes one
            // away. The shown count never goes below 0: a count of 0 at level 1 gives -1, which is
            // displayed as "0".
            if (level == 0) {
                wantLevelListDrawable.setLevel(1);
                count += 1;
            } else {
                wantLevelListDrawable.setLevel(0);
                count -= 1;
            }
            wantNumTextView.setText(count > 0 ? (count + "") : "0");

            // The level from before the toggle is sent, so 0 leads to Api.WANT, and interactive
            // gets true only when this toggle turned the want on.
            doWantTask(level, id);
            interactive(level == 0);
            AzkHelper.showWantEffect(v.getContext(), level == 0);
        }
    }

    /**
     * An empty hook for subclasses, called after each toggle with true for a want and false for an
     * unwant.
     */
    protected void interactive(boolean isWant) {

    }

    private void doWantTask(int level, String id) {
        // The previous wantTask goes to cancelTask before a new one replaces it.
        BaseAsyncTask.cancelTask(wantTask);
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
            // params[0] is the level from before the toggle and params[1] is the item id,
            // formatted into the chosen API path. The request carries no other parameters.
            return Http.post(String.format(level.equals("0") ? Api.WANT : Api.UNWANT, id)).go();
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The pending want request is also handed to cancelTask when the activity is destroyed.
        BaseAsyncTask.cancelTask(wantTask);
    }
}// end class
