/*
 * Lets the user write a comment on the story whose id arrives as the id extra, and posts it. The
 * save button calls doPostTask, which ignores empty text, cancels any earlier post and runs a
 * DalrivikTask with the activity's dialog. postCallback's doHttp sends the text as the text field
 * to the story's comment URL. On success the raw response returns to the caller in the comment
 * extra with RESULT_OK and the activity finishes; onDestroy cancels any post still running.
 */
package com.dalrivik.goldcoupon.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.dalrivik.goldcoupon.R;
import com.dalrivik.goldcoupon.activities.base.BaseActivity;
import com.dalrivik.goldcoupon.config.Api;
import com.dalrivik.goldcoupon.http.Http;
import com.dalrivik.goldcoupon.http.Response;
import com.dalrivik.goldcoupon.task.DalrivikTask;
import com.dalrivik.goldcoupon.task.BaseAsyncTask;
import com.dalrivik.goldcoupon.utils.AzkHelper;

import java.io.IOException;

/**
 * 评论图片：comments
 */
public class PostComment extends BaseActivity {
	
	private EditText postEditText;
	private DalrivikTask postTask;
	private String storyId;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // storyId fills the Api.POST_COMMENT format string in doHttp.
        storyId = getIntent().getStringExtra("id");
        setContentView(R.layout.post_comment);
        

    	postEditText = (EditText) findViewById(R.id.post_text);
    	Button postButton = (Button) findViewById(R.id.save);
    	postButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				doPostTask();
			}
		});
    }
	
	private DalrivikTask.AbstractHttpCallback postCallback = new DalrivikTask.AbstractHttpCallback() {
		@Override
		public void doSuccess(String returnString) {
			AzkHelper.showLog("comment; " + returnString);
			AzkHelper.showToast(getActivity(), "发表成功");
            
            Intent dataIntent = new Intent();
            // The caller receives the response body as an unparsed string.
            dataIntent.putExtra("comment", returnString);
            setResult(RESULT_OK, dataIntent);
            finish();
		}
		
		@Override
        public Response doHttp(String... params) throws IOException {
			// params[0] is the text that doPostTask passed to execute.
			return Http.post(String.format(Api.POST_COMMENT, storyId)).with("text", params[0]).go();
        }
	};
	
	private void doPostTask() {
	    String text = postEditText.getText().toString();
	    // With empty text the tap does nothing, and no message is shown.
	    if (!TextUtils.isEmpty(text)) {
            // Cancelling first means repeated taps never leave two posts running.
            BaseAsyncTask.cancelTask(postTask);

            postTask = new DalrivikTask(this, postCallback);
            setDialogMessage("发表中...");
            postTask.setDialog(getDialog());
            postTask.execute(text);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops a post that is still running when the screen is destroyed.
		BaseAsyncTask.cancelTask(postTask);
	}
}
