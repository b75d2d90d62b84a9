/*
 * Adds a food item to the user's schedule or removes it, and keeps a TextView button in step.
 * scheduleHandler flips the button at once, then runs a DalrivikTask. The task's callback picks
 * the add or remove endpoint, shows points tips after a successful add, and restores the button if
 * the request fails. Level "0" means not scheduled (add) and "1" means scheduled (remove).
 */
package com.dalrivik.goldcoupon.utils;

import android.content.Context;
import android.text.TextUtils;
import android.widget.TextView;

import com.dalrivik.goldcoupon.R;
import com.dalrivik.goldcoupon.config.Api;
import com.dalrivik.goldcoupon.http.Http;
import com.dalrivik.goldcoupon.http.Response;
import com.dalrivik.goldcoupon.task.DalrivikTask;
import com.dalrivik.goldcoupon.task.BaseAsyncTask;

import java.io.IOException;

import org.json.JSONObject;

public class ScheduleAction {

	private static final String REMOVE_SCHEDULE = "取消行程";
	private static final String ADD_SCHEDULE="放入行程";
	private TextView scheduleButton;
	private Context context;
	
	public ScheduleAction(TextView scheduleButton, Context context){
		this.scheduleButton = scheduleButton;
		this.context = context;
	}
	
	public void scheduleHandler(String fid, boolean isInToDo) {
		// If isInToDo is true the level is "1": the button flips to the add label immediately, the
		// remove endpoint is posted, and a failure sets the button back to "1".
		String level = "0";
		
		if (isInToDo) {
			level = "1";
		}		
		changeScheduleButtonStatus(level, true,scheduleButton);
		AzkHelper.showScheduleEffect(context, level.equals("0"));

		doScheduleTask(level, fid);
	}
	
	
	private DalrivikTask scheduleTask;

	private void doScheduleTask(String level, String id) {
		// Cancels the task held in scheduleTask, if there is one, before starting a new one.
		BaseAsyncTask.cancelTask(scheduleTask);
		scheduleTask = new DalrivikTask(context, scheduleCallback);
		scheduleTask.execute(level, id);
	}

	private DalrivikTask.AbstractHttpCallback scheduleCallback = new DalrivikTask.AbstractHttpCallback() {
		// Set by doHttp from params[0] and read by doSuccess and doFailed. The one callback
		// instance is shared by every task this object starts.
		private String level;

		@Override
		public void doSuccess(String retString) {
			AzkHelper.showLog("schedule success");

			if (level.equals("0")) {
				try {
					JSONObject json = new JSONObject(retString);
					// The "point" value is itself a JSON string holding amount and word. An empty
					// string means no points tip is shown.
					String sPoint = json.getString("point");					
					if(!TextUtils.isEmpty(sPoint)){
						JSONObject jPoint = new JSONObject(sPoint);
						String amount = jPoint.getString("amount");
						String text = jPoint.getString("word");
				        AzkHelper.showPointTips(context, amount, text);
					}
					
				} catch (Exception e) {
					AzkHelper.showErrorLog(e);
				}

			}
		}

		@Override
		public void doFailed(String retString) {
			// Passing false applies level unchanged, which returns the button to its state before
			// the click.
			changeScheduleButtonStatus(level, false,scheduleButton);
		}

		@Override
		public Response doHttp(String... params) throws IOException {			
			level = params[0];
			String id= params[1];
			String url = Api.ADD_TO_SCHEDULE;

			if (level.equals("1")) {
				url = Api.REMOVE_FROM_SCHEDULE;
			}			
			return Http.post(url).with("food_id",id).go();
		}
	};
	
	public static void changeScheduleButtonStatus(String level, boolean alreadyClicked,TextView scheduleButton){		
    	
        // When alreadyClicked is true the button shows the opposite of level, e.g. "0" shows the
        // remove label, because the click has just changed the state.
        if (alreadyClicked) {
            if (level.equals("0")) {
                setScheduleStatus("1", scheduleButton);
            }else{
                setScheduleStatus("0", scheduleButton);
            }
        } else {
            setScheduleStatus(level,scheduleButton);
        }
	}
	
	private static void setScheduleStatus(String level,TextView scheduleButton){
		if (level.equals("1")) {
            scheduleButton.setBackgroundResource(R.drawable.detail_scheduled_selector);
            scheduleButton.setText(REMOVE_SCHEDULE);
        }else {
            scheduleButton.setBackgroundResource(R.drawable.detail_schedule_selector);
            scheduleButton.setText(ADD_SCHEDULE);
        }
	}
	
}
