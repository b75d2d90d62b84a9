/*
 * Collects feedback text and an optional mobile number, then posts them together with device and
 * app details. When started with a "shop_id" extra, the screen becomes a correction form for that
 * shop and sends the shop's id. done copies the fields into mobile and content, and the task's
 * doHttp later reads those fields, so they must be set before the task starts. On success it shows
 * a thank-you toast and finishes. The progress dialog is shown during the request and closed in
 * onDestroy.
 */
package com.dalrivik.goldcoupon.activities;

import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dalrivik.goldcoupon.AzkApp;
import com.dalrivik.goldcoupon.R;
import com.dalrivik.goldcoupon.activities.base.BaseActivity;
import com.dalrivik.goldcoupon.config.Api;
import com.dalrivik.goldcoupon.http.Http;
import com.dalrivik.goldcoupon.http.Response;
import com.dalrivik.goldcoupon.task.DalrivikTask;
import com.dalrivik.goldcoupon.task.BaseAsyncTask;
import com.dalrivik.goldcoupon.utils.AzkHelper;
import com.dalrivik.goldcoupon.utils.DialogUtils;

import java.io.IOException;
import java.util.HashMap;

/**
 * 意见反馈
 *
 */
public class Feedback extends BaseActivity {

    private String mobile;
    private String content;
    private EditText contentEditText;
    private EditText mobileEditText;
    private String shopId;
    private DalrivikTask feedbackTask;
    private Dialog progressDialog;
    private TextView titleTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedback);
        progressDialog = DialogUtils.initDialog(this);

        contentEditText = (EditText) findViewById(R.id.text);
        titleTextView = (TextView) findViewById(R.id.title);

        mobileEditText = (EditText) findViewById(R.id.mobile);
        // Any editor action on the mobile field submits the form, as the done button does. It
        // returns false, so the keyboard's default handling still runs.
        mobileEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                done(null);
                return false;
            }
        });

        String shopIdString = getIntent().getStringExtra("shop_id");
        if (shopIdString != null) {
            contentEditText.setHint("地址有错？电话有误？请告诉小爱，我们感谢您的反馈。");
            titleTextView.setText("纠错");
            this.shopId = getIntent().getStringExtra("shop_id");
        }
    }

    /**
     * Takes a View so it can serve as a click handler; the editor action calls it with null.
     */
    public void done(View view) {
        mobile = mobileEditText.getText().toString().trim();
        content = contentEditText.getText().toString().trim();
        // Only the content is required. An empty mobile field is still sent, as an empty string.
        if (TextUtils.isEmpty(content)) {
            AzkHelper.showToast(this, "还没有填写您的反馈意见");
        } else {
            doFeedbackTask();
        }
    }

    private void doFeedbackTask() {
        // Any earlier request still running is cancelled, so repeated taps leave only one request
        // in flight.
        BaseAsyncTask.cancelTask(feedbackTask);
        feedbackTask = new DalrivikTask(this, feedbackCallback);
        feedbackTask.setDialog(progressDialog);
        feedbackTask.execute("");
    }

    private DalrivikTask.AbstractHttpCallback feedbackCallback = new DalrivikTask.AbstractHttpCallback() {
        @Override
        public void doSuccess(String returnString) {
            AzkHelper.showToast(getActivity(), "我们已收到您的反馈，感谢您对我们的支持！");
            finish();
        }

        public Response doHttp(String... params) throws IOException {
            HashMap<String, Object> hashMap = new HashMap<String, Object>();
            AzkApp app = AzkHelper.getApp(getActivity());
            hashMap.put("mobile", mobile);
            // The user name is sent only when the app has a nickname.
            if (!TextUtils.isEmpty(app.getNickname())) {
                hashMap.put("user", app.getNickname());
            }
            hashMap.put("os_version", Build.VERSION.RELEASE);
            hashMap.put("os_name", "android");
            hashMap.put("app_name", getString(R.string.app_name));
            hashMap.put("app_version", AzkHelper.getApplicationVersionString(getActivity()));
            hashMap.put("content", content);
            // shopId stays null unless the screen was opened with a "shop_id" extra.
            hashMap.put("shop_id", shopId);
            return Http.post(Api.FEEDBACK).with(hashMap).go();
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DialogUtils.closeDialog(progressDialog);
        // Cancels a request that is still running when the screen is destroyed.
        BaseAsyncTask.cancelTask(feedbackTask);
    }
}
