/*
 * Lets the user edit a share text and post it to Weibo for a story, a food item or a schedule,
 * chosen by the launching intent's extras. onCreate reads the image URL, text, ids and schedule
 * flag. If the text is empty it shows a toast and closes at once; otherwise it shows the thumbnail
 * and the prefilled text. The share button trims the text and, when logged in, posts it through a
 * task with a progress dialog; when not logged in it opens the login action instead. On success it
 * shows any awarded points, or else a plain toast, and closes.
 */
package com.dalrivik.goldcoupon.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrivik.goldcoupon.R;
import com.dalrivik.goldcoupon.activities.base.BaseActivity;
import com.dalrivik.goldcoupon.config.Api;
import com.dalrivik.goldcoupon.http.Http;
import com.dalrivik.goldcoupon.http.Response;
import com.dalrivik.goldcoupon.task.DalrivikTask;
import com.dalrivik.goldcoupon.task.BaseAsyncTask;
import com.dalrivik.goldcoupon.utils.AzkHelper;
import com.dalrivik.goldcoupon.utils.LoginUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;

import org.json.JSONObject;

public class ShareDetail extends BaseActivity {
	private EditText postEditText;
	private TextView actionbarTitleTextView;
	private String imageUrl;
	private String story_id;
	private String food_id;
	private boolean isShareSchedule;
	private DalrivikTask dalrivikTask;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		imageUrl = getIntent().getStringExtra("image_url");
		String postText = getIntent().getStringExtra("text");
		story_id = getIntent().getStringExtra("story_id");
		food_id = getIntent().getStringExtra("food_id");
		isShareSchedule = getIntent().getBooleanExtra("schedule", false);
		if(TextUtils.isEmpty(postText)){
			AzkHelper.showToast(this, "分享文字为空！");
			finish();
			return;
		}
		setContentView(R.layout.share_detail);
		ImageView thumbView = (ImageView) findViewById(R.id.thumb);
		postEditText = (EditText) findViewById(R.id.post_text);
		ImageLoader.getInstance().displayImage(imageUrl, thumbView);
		postEditText.setText(postText);
		// Puts the cursor at the end of the prefilled text.
		postEditText.setSelection(postText.length());
		actionbarTitleTextView = (TextView) findViewById(R.id.actionbar_title);
		actionbarTitleTextView.setText("分享到微博");
		setDialogMessage("正在分享");
	}
	
	public void share(View v){
		sendToWeiboTask();
	}
	
	private void sendToWeiboTask(){
		String postText =  postEditText.getText().toString().trim();
		// Text that is blank after trimming does nothing; the earlier task is cancelled only when
		// a real attempt is made.
		if(!TextUtils.isEmpty(postText)){
			BaseAsyncTask.cancelTask(this.dalrivikTask);
			if(!LoginUtils.isLogin(this)){
				Intent loginIntent = new Intent(getString(R.string.action_login));
				startActivity(loginIntent);
			}else{
				this.dalrivikTask = new DalrivikTask(this, this.dalrivikCallback);
				this.dalrivikTask.setDialog(this.progressDialog);
				this.dalrivikTask.execute(new String[] { postText});
			}
		}
	}
	
	private DalrivikTask.AbstractHttpCallback dalrivikCallback = new DalrivikTask.AbstractHttpCallback() {
		@Override
		public void doSuccess(String returnString) {
			AzkHelper.showLog("ret: " + returnString);
			try{
				JSONObject retObject = new JSONObject(returnString);
				// isNull treats both a missing key and a JSON null as no points, which falls
				// through to the plain success toast.
				if (!retObject.isNull("point")){
					JSONObject pointObject = retObject.getJSONObject("point");
					String amount = pointObject.getString("amount");
					String text = pointObject.getString("word");
					AzkHelper.showPointTips(getActivity(), amount, text);
				}else{
					AzkHelper.showToast(getActivity(), "分享成功了");
				}
				// finish() runs only after the response parsed; an error in the points object is
				// logged and the screen stays open.
				finish();
			}catch(Exception e){
				AzkHelper.showErrorLog(e);
			}
		}

		@Override
		public Response doHttp(String... params) throws IOException {
			Response mResponse = null;
			// Targets are checked in order: story_id wins over food_id, which wins over the
			// schedule flag; when none applies, no request is sent and null is returned.
			if(!TextUtils.isEmpty(story_id)){
				mResponse = Http.post(String.format(Api.SEND_TO_WEIBO, story_id))
				.with("text", params[0]).go();
			}else if(!TextUtils.isEmpty(food_id)){
				mResponse = Http.post(String.format(Api.SEND_FOOD_TO_WEIBO, food_id))
				.with("text", params[0]).go();
			}else if(isShareSchedule){
				mResponse = Http.post(Api.SEND_SCHEDULE_TO_WEIBO).with("text", params[0]).go();
			}
			return mResponse;
		}
	};
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		BaseAsyncTask.cancelTask(dalrivikTask);
	}
}
