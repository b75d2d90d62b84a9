/*
 * Uploads one queued food post per intent on the IntentService worker thread. The intent carries a
 * string map, whose fields and image file are sent as a multipart POST. The outcome decides
 * whether the map's row is deleted from the local upload queue or written back to it. One
 * notification id tracks progress, and each uploading, failure or success notice replaces the
 * last. A Handler on the thread that built the service runs a timer that aborts the request held
 * in httpUriRequest.
 */
package com.dalrivik.goldcoupon.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import com.dalrivik.goldcoupon.R;
import com.dalrivik.goldcoupon.activities.UploadQueueList;
import com.dalrivik.goldcoupon.config.Api;
import com.dalrivik.goldcoupon.db.DatabaseHelper;
import com.dalrivik.goldcoupon.db.DbMetaData;
import com.dalrivik.goldcoupon.http.Http;
import com.dalrivik.goldcoupon.http.PostWithFile;
import com.dalrivik.goldcoupon.http.Response;
import com.dalrivik.goldcoupon.utils.AzkHelper;

import java.io.File;
import java.net.URI;
import java.util.HashMap;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONObject;

public class UploadService extends IntentService {
    /**
     * Android constructs services on the main thread, so this Handler is bound there rather than
     * to the worker running onHandleIntent. The timeout runnable can therefore fire while the
     * worker is blocked in go().
     */
    private Handler handler = new Handler();
    /**
     * Milliseconds before the timeout runnable aborts the request: 38000 ms is 38 seconds, counted
     * from just before go() is called.
     */
    private final int timeout = 38000;
    /**
     * Every notification here is posted under this id, so the uploading, failure and success
     * notices replace one another instead of stacking.
     */
    private static final int uploadId = 8989;

    /**
     * Static and assigned in onCreate; the display methods and the cancel in onHandleIntent depend
     * on onCreate having run first.
     */
    private static NotificationManager notificationManager;

    private final String FAIL_TIPS = "上传失败，已保存到草稿箱";
    /**
     * Opened lazily by saveToQueue or deleteFromQueue and closed in onDestroy.
     */
    private SQLiteDatabase sqliteDatabase;

    public static final String POST_MAP_KEY = "post_hashmap";

    /**
     * Kept in a field so the timeout runnable, on the Handler's thread, can reach the request that
     * go() is executing.
     */
    private HttpUriRequest httpUriRequest;

    /**
     * If go() throws after this abort, the exception reaches the outer catch in onHandleIntent and
     * is handled as a failed upload.
     */
    private Runnable requestTimeoutRunnable = new Runnable() {
        public void run() {
            try {
                AzkHelper.showLog("上传超时");
                if (httpUriRequest != null) {
                    httpUriRequest.abort();
                }
            } catch (UnsupportedOperationException e) {
                AzkHelper.showLog("httpUriRequest.abort: " + e);
            }
        }
    };

    public UploadService() {
        // The name labels the IntentService worker thread.
        super("uploadservice");
    }

    /**
     * Handles one upload per intent, in arrival order. A map missing the shop or food name is
     * queued without any network call. A map whose image file is gone has its queue row deleted.
     * Otherwise a 200 response deletes the row and broadcasts success, while any other status or
     * exception re-queues the map.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void onHandleIntent(Intent intent) {
        AzkHelper.showLog("进入UploadService onHandleIntent");

        // The extra must be a HashMap of strings stored under POST_MAP_KEY; because the cast is
        // unchecked, other value types fail only where a value is read as a String.
        HashMap<String, String> postHashMap = (HashMap<String, String>) intent.getSerializableExtra(POST_MAP_KEY);
        if (postHashMap.get(DbMetaData.SHOP_NAME) == null
                || postHashMap.get(DbMetaData.FOOD_NAME) == null) {
            saveToQueue(postHashMap);
            return;
        }

        try {
            String uploading_tips = "正在上传" + postHashMap.get(DbMetaData.FOOD_NAME);
            displayUploadingNotification(uploading_tips);

            // IMAGE_PATH must hold a file URI string, because File(URI) accepts only absolute
            // file-scheme URIs. A bare path such as /sdcard/a.jpg throws IllegalArgumentException,
            // and the outer catch turns that into a failure notice and a re-queue.
            String image_full_name = postHashMap.get(DbMetaData.IMAGE_PATH).toString();
            File upload_file = new File(URI.create(image_full_name));
            // A missing image can never be uploaded, so its row is removed instead of being kept
            // for a retry.
            if (!upload_file.exists()) {
                AzkHelper.showErrorLog("图片已不存在");
                deleteFromQueue(postHashMap);
                return;
            }
            // Multipart POST of six text fields copied from the map, plus the file under the part
            // name image.
            PostWithFile postWithFile = (PostWithFile) Http.postFile(Api.UPLOAD_FOOD_V2)
                    .with(DbMetaData.SHOP_ID, postHashMap.get(DbMetaData.SHOP_ID))
                    .with(DbMetaData.SHOP_NAME, postHashMap.get(DbMetaData.SHOP_NAME))
                    .with(DbMetaData.FOOD_NAME, postHashMap.get(DbMetaData.FOOD_NAME))
                    .with(DbMetaData.FOOD_PRICE, postHashMap.get(DbMetaData.FOOD_PRICE))
                    .with(DbMetaData.TEXT, postHashMap.get(DbMetaData.TEXT))
                    .with(DbMetaData.TO_WEIBO, postHashMap.get(DbMetaData.TO_WEIBO))
                    .with("image", upload_file);

            // Created before go() so the handle is already in httpUriRequest when the timer is
            // armed.
            httpUriRequest = postWithFile.createRequest();

            handler.postDelayed(requestTimeoutRunnable, timeout);
            Response response = postWithFile.go(httpUriRequest);

            int statusCode = response.getStatusCode();
            String ret = response.stringBody();
            AzkHelper.showLog("upload statusCode: " + statusCode);
            AzkHelper.showLog("ret: " + ret);
            if (statusCode == 200) {
                // 上传get point
                try {
                    // A body that is not JSON only lands in the catch below, and an absent or null
                    // point only skips the broadcast; either way the upload still counts as a
                    // success.
                    JSONObject retObject = new JSONObject(ret);
                    if (!retObject.isNull("point")) {
                        String sPoint = retObject.getString("point");
                        AzkHelper.showLog("point: " + sPoint);
                        Intent loginGetPointIntent = new Intent(getString(R.string.action_point_login));
                        loginGetPointIntent.putExtra("point", sPoint);
                        sendBroadcast(loginGetPointIntent);
                    }
                } catch (Exception e) {
                    AzkHelper.showErrorLog(e);
                }

                displaySuccessNotification("上传完成");
                notificationManager.cancel(uploadId);

                // The row is removed only after a 200, so if the process dies before this line the
                // post is still queued.
                deleteFromQueue(postHashMap);

                Intent broadIntent = new Intent(getString(R.string.action_upload_success));
                sendBroadcast(broadIntent);
            } else {
                // Any other status, such as 500, is a failure: the warning notice opens the queue
                // list and the map is written back for a later try.
                displayFailureNotification(FAIL_TIPS);
                saveToQueue(postHashMap);
            }
        } catch (Exception e) {
            displayFailureNotification(FAIL_TIPS);
            saveToQueue(postHashMap);
            AzkHelper.showErrorLog("美味上传失败了: " + e);
        }

        // Disarms the timer on every path that armed it; the two early returns leave the method
        // before it was posted.
        handler.removeCallbacks(requestTimeoutRunnable);
    }

    private void saveToQueue(HashMap<String, String> postHashMap) {
        if (sqliteDatabase == null) {
            sqliteDatabase = DatabaseHelper.getDatabase(UploadService.this);
        }

        // A null map is skipped, although the database has already been opened by then.
        if (postHashMap != null)
            DatabaseHelper.addUpload(sqliteDatabase, postHashMap);
    }

    private void deleteFromQueue(HashMap<String, String> postHashMap) {
        if (sqliteDatabase == null) {
            sqliteDatabase = DatabaseHelper.getDatabase(UploadService.this);
        }

        // The row is identified only by the image path passed to deleteUpload.
        DatabaseHelper.deleteUpload(sqliteDatabase, postHashMap.get(DbMetaData.IMAGE_PATH).toString());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Delegating unchanged leaves the restart mode to IntentService, which follows the
        // setIntentRedelivery call in onCreate.
        return super.onStartCommand(intent, flags, startId);
    }

    @SuppressWarnings("deprecation")
    private void displayUploadingNotification(String uploading_tips) {
        // setup statusbar indicator
        Intent launchIntent = new Intent(this, AzkHelper.getLaunchActivityClass());
        launchIntent.setAction(Intent.ACTION_MAIN);
        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        final int icon = android.R.drawable.stat_sys_upload;
        CharSequence tickerText = uploading_tips;
        CharSequence contentTitle = getString(R.string.app_name);
        CharSequence contentText = uploading_tips;
        long when = System.currentTimeMillis();
        Notification notification = new Notification(icon, tickerText, when);
        // An ongoing notice cannot be swiped away; it lasts until a failure or success notice
        // under the same id replaces it, or it is cancelled.
        notification.flags = Notification.FLAG_ONGOING_EVENT;

        // With FLAG_UPDATE_CURRENT, a matching existing PendingIntent is updated instead of a
        // second one being created.
        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0,
                launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notification.setLatestEventInfo(this, contentTitle, contentText, contentIntent);

        notificationManager.notify(uploadId, notification);
    }

    @SuppressWarnings("deprecation")
    private void displayFailureNotification(String failure_tips) {
        // setup statusbar indicator
        Intent launchIntent = new Intent(this, UploadQueueList.class);
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        final int icon = android.R.drawable.stat_sys_warning;
        CharSequence tickerText = failure_tips;
        CharSequence contentTitle = getString(R.string.app_name);
        CharSequence contentText = failure_tips;
        long when = System.currentTimeMillis();
        Notification notification = new Notification(icon, tickerText, when);
        // Auto-cancel removes the warning once it is tapped; the tap opens UploadQueueList.
        notification.flags = Notification.FLAG_AUTO_CANCEL;

        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0,
                launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notification.setLatestEventInfo(this, contentTitle, contentText, contentIntent);

        notificationManager.notify(uploadId, notification);
    }

    @SuppressWarnings("deprecation")
    private void displaySuccessNotification(String upload_tips) {
        // setup statusbar indicator
        Intent launchIntent = new Intent(this, AzkHelper.getLaunchActivityClass());
        launchIntent.setAction(Intent.ACTION_MAIN);
        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Same launch target as the uploading notice, but with the done icon and auto-cancel.
        final int icon = android.R.drawable.stat_sys_upload_done;
        CharSequence tickerText = upload_tips;
        CharSequence contentTitle = getString(R.string.app_name);
        CharSequence contentText = upload_tips;
        long when = System.currentTimeMillis();
        Notification notification = new Notification(icon, tickerText, when);
        notification.flags = Notification.FLAG_AUTO_CANCEL;

        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0,
                launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notification.setLatestEventInfo(this, contentTitle, contentText, contentIntent);

        notificationManager.notify(uploadId, notification);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // If the process dies mid-upload, the intent is delivered again, so the same map is
        // retried.
        setIntentRedelivery(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DatabaseHelper.closeDatabase(sqliteDatabase);
    }
}
