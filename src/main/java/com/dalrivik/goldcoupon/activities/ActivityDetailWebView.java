/*
 * Detail web page with a share button that sends the page to WeChat, either to a single chat or to
 * the friends timeline. When a broadcast reports that a share has completed and the user is logged
 * in, the screen posts a signed request to the points API and shows any points earned. pageStarted
 * shows the share button once a title is known and preloads the share image, so shareToWeixin can
 * later find it in the ImageLoader disk cache as a thumbnail.
 */
package com.dalrivik.goldcoupon.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.dalrivik.goldcoupon.R;
import com.dalrivik.goldcoupon.config.Api;
import com.dalrivik.goldcoupon.http.Http;
import com.dalrivik.goldcoupon.http.Response;
import com.dalrivik.goldcoupon.task.DalrivikTask;
import com.dalrivik.goldcoupon.task.BaseAsyncTask;
import com.dalrivik.goldcoupon.utils.AzkHelper;
import com.dalrivik.goldcoupon.utils.BitmapUtil;
import com.dalrivik.goldcoupon.utils.BroadcastUtil;
import com.dalrivik.goldcoupon.utils.WeixinUtil;
import com.dalrivik.goldcoupon.webkit.BaseProgressWebViewActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tencent.mm.sdk.openapi.IWXAPI;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;

import org.json.JSONObject;

public class ActivityDetailWebView extends BaseProgressWebViewActivity {

	private View shareButton;
	private IWXAPI api;
	private DalrivikTask weixinPointTask;
	private BroadcastReceiver shareReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		api = WeixinUtil.initWexinApi(this);
		initUploadedReceiver();
	}

	private void initUploadedReceiver() {

		// The runnable runs when the WeChat share broadcast arrives. The login check means
		// anonymous users never trigger the points request.
		shareReceiver = BroadcastUtil.initWeixinUploadedReceiver(this,
				new Runnable() {

					@Override
					public void run() {
						if (AzkHelper.getApp(getActivity()).isLogin()) {
							weixinPointTask();
						}
					}
				});
	}

	@Override
	protected void onCreated() {
		super.onCreated();
		shareButton = findViewById(R.id.share_button);

		if (shareButton != null) {
			shareButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Index 0 shares to a single chat (isShareFriends false) and index 1 to the
					// friends timeline (true).
					String[] shareItems = new String[] { "微信好友", "微信朋友圈" };
					AlertDialog.Builder builder = new AlertDialog.Builder(
							getActivity());
					AlertDialog adialog = builder.setItems(shareItems,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									switch (which) {
									case 0:
										shareToWeixin(false);
										break;
									case 1:
										shareToWeixin(true);
										break;
									}
								}
							}).show();
					adialog.setCanceledOnTouchOutside(true);
				}
			});
		}
	}

	private void shareToWeixin(boolean isShareFriends) {
		Bitmap thumb = null;
		// A thumbnail is used only if the image URL is set and its file is already in the disk
		// cache. Otherwise null is passed and the share goes out without one.
		if (!TextUtils.isEmpty(wImageString)) {
			File f = ImageLoader.getInstance().getDiscCache().get(wImageString);
			if (f != null && f.exists()) {
				thumb = BitmapUtil.getWXThumbBitmap(Uri.fromFile(f),
						ActivityDetailWebView.this);
			}
		}
		WeixinUtil.shareToWeixin(getActivity(), api, isShareFriends, wUrl,
				wTittleString, wDescString, thumb);
	}

	@Override
	protected void pageStarted() {
		AzkHelper.showLog("wTittleString: " + wTittleString);
		AzkHelper.showLog("wDescString: " + wDescString);
		AzkHelper.showLog("wImageString: " + wImageString);

		if (!TextUtils.isEmpty(wTittleString)) {
			shareButton.setVisibility(View.VISIBLE);
		}

		if (!TextUtils.isEmpty(wImageString)) {
			// Loads the image only to warm the disk cache for shareToWeixin; the null listener
			// means the result is not used here.
			ImageLoader.getInstance().loadImage(wImageString, null);
		}
	}

	private void weixinPointTask() {
		weixinPointTask = new DalrivikTask(this, weixinPointCallback);
		weixinPointTask.execute("");
	}

	private DalrivikTask.AbstractHttpCallback weixinPointCallback = new DalrivikTask.AbstractHttpCallback() {

		@Override
		public void doSuccess(String returnString) {
			AzkHelper.showLog("ret: " + returnString);
			try {
				// A missing "point", "amount" or "word" key throws inside the try, so the error is
				// logged and no tip appears.
				JSONObject jo = new JSONObject(returnString);
				String pointStr = jo.getString("point");
				if (!TextUtils.isEmpty(pointStr)) {
					// The "point" value is itself a JSON string, so it is parsed a second time.
					JSONObject pointObj = new JSONObject(pointStr);
					String amount = pointObj.getString("amount");
					String word = pointObj.getString("word");
					AzkHelper.showPointTips(getActivity(), amount, word);
				}
			} catch (Exception e) {
				AzkHelper.showErrorLog(e);
			}
		}

		@Override
		public Response doHttp(String... par) throws IOException {
			// The same timeInMillis reading goes into both the hash and the datetime field, so the
			// two always match.
			Calendar now = Calendar.getInstance();
			long timeInMillis = now.getTimeInMillis();
			// signature: md5 of timestamp + salt + username
			String clear = timeInMillis + "<SIGN_SALT>"
					+ AzkHelper.getApp(getActivity()).getUsername();

			String md5 = AzkHelper.md5(clear);
			return Http.post(Api.WEIXIN_POINT)
					.with("datetime", timeInMillis).with("hex", md5).go();
		}
	};
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		BaseAsyncTask.cancelTask(weixinPointTask);
		// The receiver is unregistered only if initUploadedReceiver created one.
		if (shareReceiver != null) {
			unregisterReceiver(shareReceiver);
		}
	}
}
