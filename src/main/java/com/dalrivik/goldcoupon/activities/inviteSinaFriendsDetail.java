/*
 * Shows one invitee's name, avatar and invitation text, and sends that text when the user taps
 * invite. onCreate reads the text and the InviteUser from the intent, and initViews replaces every
 * "XXX" in the text with "@" plus the screen name. doInvite starts a DalrivikTask with the
 * progress dialog. Its callback posts the text to Api.SEND_INVITE_WEIBO, then shows a toast and
 * finishes on success.
 */
package com.dalrivik.goldcoupon.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrivik.goldcoupon.R;
import com.dalrivik.goldcoupon.activities.base.BaseActivity;
import com.dalrivik.goldcoupon.config.Api;
import com.dalrivik.goldcoupon.http.Http;
import com.dalrivik.goldcoupon.http.Response;
import com.dalrivik.goldcoupon.model.InviteUser;
import com.dalrivik.goldcoupon.task.DalrivikTask;
import com.dalrivik.goldcoupon.task.BaseAsyncTask;
import com.dalrivik.goldcoupon.utils.AzkHelper;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;

public class inviteSinaFriendsDetail extends BaseActivity {
    private String weibo_invite_text;
    private TextView inviteTextView;
    private DalrivikTask dalrivikTask;
    private InviteUser inviteUser;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        weibo_invite_text = getIntent().getStringExtra("weibo_invite_text");
        inviteUser = (InviteUser) getIntent().getSerializableExtra(
                "invite_user");

        setContentView(R.layout.invite_friends_detail);

        initViews();

    }

    private void initViews() {
        TextView usernameTextView = (TextView) findViewById(R.id.username);
        String username = inviteUser.getScreen_name();
        // Concatenating with "" makes a null name show as the text null.
        usernameTextView.setText("" + username);
        inviteTextView = (TextView) findViewById(R.id.text);
        // The field itself is overwritten, so the substituted text is what doHttp sends. Both
        // extras must be present, because replaceAll and getScreen_name are called on them without
        // a null check.
        weibo_invite_text = weibo_invite_text.replaceAll("XXX", "@" + username);
        inviteTextView.setText("" + weibo_invite_text);
        ImageView avatarImageView = (ImageView) findViewById(R.id.photo_small);
        ImageLoader.getInstance().displayImage(inviteUser.getAvatar(),
                avatarImageView);
    }

    public void doInvite(View v) {
        doDalrivikTask();
    }

    private void doDalrivikTask() {
        // Any earlier invite task goes to cancelTask first. The shared progressDialog, showing the
        // sending message, is then attached to the new task.
        BaseAsyncTask.cancelTask(dalrivikTask);
        dalrivikTask = new DalrivikTask(this, dalrivikCallback);
        setDialogMessage("正在发送邀请...");
        dalrivikTask.setDialog(progressDialog);
        dalrivikTask.execute("");

    }

    private DalrivikTask.AbstractHttpCallback dalrivikCallback = new DalrivikTask.AbstractHttpCallback() {
        @Override
        public void doSuccess(String returnString){
            AzkHelper.showToast(getActivity(),"已成功发送邀请");
            // The screen closes after a successful send.
            finish();
        }

        @Override
        public Response doHttp(String... params) throws IOException {
            return Http.post(Api.SEND_INVITE_WEIBO).with("text", weibo_invite_text).go();
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
