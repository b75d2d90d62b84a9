/*
 * Hosts the app's four tabs (a web view home, following, camera and me) in a TabHost, and handles
 * tab taps, photo picking, update checks and on-screen tips driven by broadcasts. onCreate reads
 * the tab tags from string resources before it builds the tabs, because addTab, getTabIndex and
 * the click listeners all compare against those tags and against the order kept in specArrayList.
 * A tap on the camera tab does not switch tabs. It opens a camera or album chooser, and the result
 * comes back through onActivityResult and goes to CropImage as a file path. A background thread
 * fetches update info and posts to the main thread, which compares versions and offers a download
 * in a dialog or through a service.
 */
package com.dalrivik.goldcoupon;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrivik.goldcoupon.activities.ActivityWebView;
import com.dalrivik.goldcoupon.activities.CameraActivity;
import com.dalrivik.goldcoupon.activities.Following;
import com.dalrivik.goldcoupon.activities.Me;
import com.dalrivik.goldcoupon.parser.UpdateInfoParser;
import com.dalrivik.goldcoupon.service.ActionService;
import com.dalrivik.goldcoupon.service.UpdateService;
import com.dalrivik.goldcoupon.utils.ActivityTagUtil;
import com.dalrivik.goldcoupon.utils.DalrivikFile;
import com.dalrivik.goldcoupon.utils.AzkHelper;
import com.dalrivik.goldcoupon.utils.FileChooserUtils;
import com.dalrivik.goldcoupon.utils.LoginUtils;
import com.dalrivik.goldcoupon.utils.ScreenMetrics;
import com.dalrivik.goldcoupon.utils.UpdateApp;
import com.dalrivik.goldcoupon.widget.BadgeView;
import com.droid4you.util.cropimage.CropImage;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Extends TabActivity, so each tab's content is a separate activity started from the Intent given
 * in addTab.
 */
public class MainActivity extends TabActivity {

    private TabHost tabHost;
    /**
     * Tags in the order the tabs were added, so position i here matches tab index i in the
     * TabWidget; getTabIndex and the click listeners rely on this.
     */
    private List<String> specArrayList = new ArrayList<String>();
    /**
     * Written in onSaveInstanceState and reapplied in onRestoreInstanceState only when it is above
     * 0.
     */
    private int curTabIndex = 0;

    /**
     * Holds either the camera output file Uri or the Uri returned by the album picker; cleared
     * each time the chooser opens.
     */
    private Uri mImageCaptureUri;
    /**
     * Absolute path of the camera output file. It is saved to and restored from instance state so
     * that a recreated activity can still crop the photo when the camera returns.
     */
    private String mCurrentPhotoPath;
    /**
     * True for 2000 ms after the first back press; a second press within that window exits.
     */
    private boolean doubleBackToExitPressedOnce;
    /**
     * Filled by initTagSpec and needed before initTab, since addTab compares specName with
     * spec_camera.
     */
    private String spec_home, spec_following, spec_camera, spec_me;
    /**
     * Request codes that tell the two kinds of result apart in onActivityResult.
     */
    private static final int PICK_FROM_CAMERA = 1;
    private static final int PICK_FROM_FILE = 2;

    /**
     * Built on the first call to showUploadTips and reused after that.
     */
    private AlertDialog shareTipAlertDialog;

    /**
     * Badge on the me tab. The message broadcast shows it and opening that tab hides it.
     */
    private BadgeView meBadgeView;
    /**
     * Registered in onCreate and unregistered in onDestroy; it is set to null afterwards so a
     * second unregister is skipped.
     */
    private BroadcastReceiver broadcastReceiver;

    private String fromCameraString = "拍照", fromGalleryString = "从相册选取";
    private String getPicErrorString = "获取不到已选图片";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AzkHelper.showLog("MainActivity onCreate");
        setContentView(R.layout.main);
        initTagSpec();
        initTab();
        initReceiver();
        // initData, checkNewVersion and initMeBadgeView run after initTab. The badge looks up the
        // me tab's index, so it needs the tabs to exist.
        initData();
        checkNewVersion();

        initMeBadgeView();
        handleIntent(getIntent());
    }

    /**
     * Starts ActionService with an "init" extra, and adds user_id only when the app has a
     * non-empty username.
     */
    private void initData() {
        Intent intent = new Intent(MainActivity.this, ActionService.class);
        intent.putExtra("init", "init");
        AzkApp app = AzkHelper.getApp(this);
        if (!TextUtils.isEmpty(app.getUsername())) {
            intent.putExtra("user_id", app.getUsername());
        }
        startService(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * getTabIndex(spec_me) gives 3 with the current add order, so the badge attaches to the fourth
     * indicator.
     */
    private void initMeBadgeView() {
        meBadgeView = new BadgeView(this, getTabWidget(),
                getTabIndex(spec_me));
        initBadgeView(meBadgeView);
    }

    private void initBadgeView(BadgeView badgeView) {
        badgeView.setBadgePosition(2);
        badgeView.setBackgroundResource(R.drawable.bg_message_tip);
        badgeView.setBadgeMargin(6, 12);
        // Screen metrics are set up here if nothing has done so yet, before 8dp is converted to
        // pixels for the left and right padding.
        if (!ScreenMetrics.inited) {
            ScreenMetrics.setMetrics(this);
        }
        int padding = ScreenMetrics.getDipToPxInt(8.0f, this);
        badgeView.setPadding(padding, 0, padding, 0);
    }

    private void initReceiver() {
        // 初始化Receiver
        broadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals(getString(R.string.action_message))) {
                    AzkHelper.showLog("收到显示我tab提示的broadcast");
                    int total_count = intent.getIntExtra("total_count", 0);
                    // The badge changes only for a positive count. A missing or zero count leaves
                    // the badge as it was instead of hiding it.
                    if (meBadgeView != null && total_count > 0) {
                        meBadgeView.setText(total_count + "");
                        meBadgeView.show(true);
                    }
                }
                if (action.equals(getString(R.string.action_message_hide))) {
                    if (meBadgeView != null) {
                        meBadgeView.hide();
                    }
                }
                if (action.equals(getString(R.string.action_point_login))) {
                    String sPoint = intent.getStringExtra("point");
                    AzkHelper.showLog("登陆提示: " + sPoint);
                    // The point extra is a JSON string with "amount" and "word" keys. If parsing
                    // fails or a key is missing, the error is logged and no tip appears.
                    if (sPoint != null) {
                        try {
                            JSONObject pointObject = new JSONObject(sPoint);
                            String amount = pointObject.getString("amount");
                            String text = pointObject.getString("word");
                            AzkHelper.showPointTips(MainActivity.this, amount,
                                    text);
                        } catch (Exception exception) {
                            AzkHelper.showErrorLog(exception);
                        }
                    }
                }
                if (action.equals(getString(R.string.action_upload_tips))) {
                    AzkHelper.showLog("没有美食记录时弹提示框");
                    showUploadTips();
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(getString(R.string.action_message));
        intentFilter.addAction(getString(R.string.action_message_hide));
        intentFilter.addAction(getString(R.string.action_point_login));
        intentFilter.addAction(getString(R.string.action_upload_tips));

        registerReceiver(broadcastReceiver, intentFilter);
    }

    private void unRegisterReceiver() {
        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
    }

    /**
     * Linear search over specArrayList. A tag that isn't found falls back to index 0, the home
     * tab.
     */
    private int getTabIndex(String tag) {
        int i = 0;
        for (i = 0; i < specArrayList.size(); i++) {
            if (tag.equals(specArrayList.get(i))) {
                return i;
            }
        }
        return 0;
    }

    private void initTab() {
        tabHost = getTabHost();
        // The order of these calls sets the tab indices: home 0, following 1, camera 2, me 3.
        addTab(ActivityWebView.class, spec_home, R.layout.tab_home);
        addTab(Following.class, spec_following, R.layout.tab_following);
        addTab(CameraActivity.class, spec_camera, R.layout.tab_camera);
        addTab(Me.class, spec_me, R.layout.tab_me);

        // Replacing each indicator's click listener takes over the TabWidget's own switching, so
        // the camera tab can open the chooser instead of showing its activity. Child i lines up
        // with specArrayList entry i because addTab fills both.
        for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
            tabHost.getTabWidget().getChildAt(i)
                    .setOnClickListener(tabClickHandler(i));
        }
    }

    /**
     * Maps a tab tag to its analytics label. Unknown tags get the home label.
     */
    private String getClickEventName(String spec) {
        String ret = "首页";
        if (spec.equals(spec_home)) {
            ret = "首页";
        } else if (spec.equals(spec_following)) {
            ret = "关注";
        } else if (spec.equals(spec_camera)) {
            ret = "上传";
        } else if (spec.equals(spec_me)) {
            ret = "我的";
        }
        return ret;
    }

    /**
     * Builds the click listener for the tab at position i.
     */
    private View.OnClickListener tabClickHandler(final int i) {
        return new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                String oldTag = tabHost.getCurrentTabTag();
                String destTabSpec = specArrayList.get(i);
                // The analytics event is sent only when the tapped tab differs from the current
                // one.
                if (!oldTag.equals(destTabSpec)) {
                    AzkHelper.showLog("destTabSpec: " + destTabSpec);
                    HashMap<String, String> sHashMap = new HashMap<String, String>();
                    sHashMap.put("name", getClickEventName(destTabSpec));
                    MobclickAgent.onEvent(getThis(), "导航条", sHashMap);
                }
                if (destTabSpec.equals(spec_camera)) {
                    doTakePhotoAction();
                } else {
                    // The me tab needs a login. Without one, the login dialog opens and the
                    // current tab stays as it is.
                    if (!LoginUtils.isLogin(getThis()) && destTabSpec.equals(spec_me)) {
                        AzkHelper.showLoginDialogFromHome(v.getContext(), spec_me);
                    } else {
                        tabHost.setCurrentTab(i);
                        String newTag = tabHost.getCurrentTabTag();
                        if ((spec_home.equals(newTag)
                                || spec_following.equals(newTag)
                                || spec_me.equals(newTag))) {
                            // A second tap on the already selected home, following or me tab sends
                            // action_refresh with the tag. For example, while on following,
                            // tapping following again gives oldTag equal to newTag, so a broadcast
                            // with tag following goes out.
                            if (newTag.equals(oldTag)) {
                                AzkHelper.showLog("click tag: " + newTag);
                                String action = getString(R.string.action_refresh);
                                Intent intent = new Intent(action);
                                intent.putExtra("tag", newTag);
                                sendBroadcast(intent);
                            }
                        }
                        // Opening the me tab hides any visible badge.
                        if (newTag.equals(spec_me)) {
                            if (meBadgeView != null && meBadgeView.isShown()) {
                                meBadgeView.hide();
                            }
                        }
                    }

                }
            }
        };
    }

    /**
     * iconId is the layout inflated as the tab indicator, and cls is the activity shown as the tab
     * content.
     */
    private void addTab(Class<?> cls, String specName, int iconId) {
        View view = LayoutInflater.from(this).inflate(iconId, null);
        Intent intent = new Intent(this, cls);
        // The camera indicator gets zero width and weight 1.0, so a LinearLayout parent sizes it
        // by weight.
        if (specName.equals(spec_camera)) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
            view.setLayoutParams(params);
        }
        TabHost.TabSpec spec = tabHost.newTabSpec(specName).setIndicator(view)
                .setContent(intent);
        tabHost.addTab(spec);
        specArrayList.add(specName);
    }

    private void initTagSpec() {
        spec_home = getString(R.string.home);
        spec_following = getString(R.string.following);
        spec_camera = getString(R.string.camera);
        spec_me = getString(R.string.me);
    }

    /**
     * Clears both photo fields so an earlier path can't be reused, then offers camera (item 0) or
     * album (item 1).
     */
    protected void doTakePhotoAction() {
        ActivityTagUtil.deleteTag(getActivity());
        mImageCaptureUri = null;
        mCurrentPhotoPath = null;
        final CharSequence[] items = { fromCameraString,
                fromGalleryString };
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AzkHelper.showLog("which: " + which);
                        HashMap<String, String> sHashMap = new HashMap<String, String>();
                        sHashMap.put("name", which == 1 ? fromGalleryString
                                : fromCameraString);
                        MobclickAgent.onEvent(getActivity(), "上传", sHashMap);
                        // Item 1 is the album and any other item is the camera. The "upload_from"
                        // preference records which source was chosen.
                        if (which == 1) {
                            AzkHelper.setStringPref(getApplicationContext(),
                                    "upload_from", "album");
                            // 从相册选取
                            Intent intent = FileChooserUtils
                                    .createGetImageContentIntent();
                            startActivityForResult(intent, PICK_FROM_FILE);
                        } else {
                            AzkHelper.showLog("MainActivity doTakePhotoAction");
                            AzkHelper.setStringPref(getApplicationContext(),
                                    "upload_from", "camera");
                            // 拍照
                            Intent intent = new Intent(
                                    MediaStore.ACTION_IMAGE_CAPTURE);
                            // If setUpPhotoFile throws IOException, the camera is not launched and
                            // the path stays null.
                            try {
                                DalrivikFile dalrivikFile = new DalrivikFile();
                                File photoFile = dalrivikFile
                                        .setUpPhotoFile(getActivity());
                                mCurrentPhotoPath = photoFile.getAbsolutePath();
                                mImageCaptureUri = Uri.fromFile(photoFile);
                                intent.putExtra(MediaStore.EXTRA_OUTPUT,
                                        mImageCaptureUri);
                                intent.putExtra(
                                        "android.intent.extra.screenOrientation",
                                        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                                startActivityForResult(intent, PICK_FROM_CAMERA);
                            } catch (IOException e) {
                                AzkHelper.showErrorLog(e);
                                mCurrentPhotoPath = null;
                            }
                        }
                    }
                }).show();
        // A touch outside the chooser dismisses it with no choice made.
        dialog.setCanceledOnTouchOutside(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AzkHelper.showLog("MainActivity onActivityResult");
        // Cancelled or failed results are ignored.
        if (resultCode == RESULT_OK) {
            String path;
            switch (requestCode) {
            case PICK_FROM_CAMERA:
                AzkHelper.showLog("startActivity: CropImage");
                // The camera writes to the EXTRA_OUTPUT file, so the crop reads the stored path
                // and not the result data.
                goCropImage(mCurrentPhotoPath);
                break;
            case PICK_FROM_FILE:
                // 从文件获取图片
                mImageCaptureUri = data.getData();
                if (mImageCaptureUri == null) {
                    AzkHelper.showToast(this, getPicErrorString);
                } else {
                    path = FileChooserUtils.getPath(this, mImageCaptureUri);
                    goCropImage(path);
                }
                break;
            }
        }
    }

    private void goCropImage(String imagePath) {
        AzkHelper.showLog("goCropImage imagePath: " + imagePath);
        // A null or empty path shows the error toast instead of starting the crop.
        if (TextUtils.isEmpty(imagePath)) {
            AzkHelper.showToast(this, getPicErrorString);
        } else {
            Intent intent = new Intent(MainActivity.this, CropImage.class);
            intent.putExtra("image-path", imagePath);
            // "from" is set to "camera" for both the camera and the album source.
            intent.putExtra("from", "camera");
            startActivity(intent);
        }
    }

    /**
     * Returns the outer activity for anonymous listeners, where plain this would be the listener.
     */
    private MainActivity getActivity() {
        return MainActivity.this;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            AzkHelper.showLog("MainActity landscape");
        } else {
            AzkHelper.showLog("MainActity portrait");
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The path of the current photo is in the saved state bundle.
        String photoPath = savedInstanceState.getString("mCurrentPhotoPath");
        AzkHelper.showLog("MainActivity onRestoreInstanceState: " + photoPath);
        mCurrentPhotoPath = photoPath;

        curTabIndex = savedInstanceState.getInt("tabIndex");
        AzkHelper.showLog("onRestoreInstanceState tabIndex:" + curTabIndex);

        // Index 0 is the tab that is selected by default, so only a non-zero index is reapplied.
        // tabHost is already set here because onCreate runs first.
        if (curTabIndex > 0 && tabHost != null) {
            tabHost.setCurrentTab(curTabIndex);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Store the current photo path and tab index in outState.
        AzkHelper.showLog("MainActivity onSaveInstanceState: "
                + mCurrentPhotoPath);
        outState.putString("mCurrentPhotoPath", mCurrentPhotoPath);

        // The tab index is saved only once the TabHost exists.
        if (tabHost != null) {
            curTabIndex = tabHost.getCurrentTab();
            outState.putInt("tabIndex", curTabIndex);
            AzkHelper.showLog("onSaveInstanceState tabIndex:" + curTabIndex);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
        } else {
            this.doubleBackToExitPressedOnce = true;
            int delayTime = 2000;
            Toast.makeText(this, "再按一次 退出应用", delayTime).show();
            // After the delay the flag resets, so a later single press warns again instead of
            // exiting.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;
                }
            }, delayTime);
        }
    }

    private MainActivity getThis() {
        return MainActivity.this;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    /**
     * Called from onCreate with the launch intent and from onNewIntent with later ones. The checks
     * run in order: logout selects home, jump selects a tab by tag, and notification selects home
     * last, so notification wins when both jump and notification are present.
     */
    private void handleIntent(Intent intent) {
        boolean logout = intent.getBooleanExtra("logout", false);
        if (logout) {
            AzkHelper.showLog("logout");
            if (tabHost != null) {
                tabHost.setCurrentTab(0);
            }
        }

        String jump = intent.getStringExtra("jump");
        AzkHelper.showLog("jump: " + jump);
        if (jump != null) {
            tabHost.setCurrentTabByTag(jump);
        }

        boolean notification = intent
                .getBooleanExtra("notification", false);
        if (notification) {
            AzkHelper.showLog("send broadcast action_jump_square");
            tabHost.setCurrentTab(0);
        }
    }

    /**
     * Does nothing when no network is available.
     */
    private void checkNewVersion() {
        // 执行后台检测动作
        final Handler handler = new Handler();
        if (AzkHelper.isNetworkAvailable(this)) {
            Thread updateThread = new Thread() {
                public void run() {
                    try {
                        final UpdateInfoParser updateInfo = new UpdateInfoParser();
                        // A null version means there is nothing to compare, so the thread ends
                        // without posting.
                        if (null == updateInfo.getVersion()) {
                            return;
                        } else {
                            // 在主线程比较版本
                            handler.post(new Runnable() {
                                public void run() {
                                    // Skips the dialog when the activity is finishing.
                                    if (!isFinishing()) {
                                        String curVersion = AzkHelper
                                                .getApplicationVersionString(getApplicationContext());
                                        String newVersion = updateInfo
                                                .getVersion();
                                        AzkHelper.showLog("curVersion version: "
                                                + curVersion);
                                        AzkHelper
                                                .showLog("newest version: " + newVersion);
                                        // Numeric order, part by part. For example, "1.10"
                                        // compared with "1.9" gives a positive result.
                                        if (AzkHelper.compareVersion(newVersion, curVersion) > 0) {
                                            AzkHelper.showLog("有新版本:"
                                                    + newVersion);
                                            updateTips(updateInfo);
                                        }
                                    }
                                }
                            });
                        }
                    } catch (Exception e) {
                        AzkHelper.showErrorLog("检查更新出错:" + e.getMessage());
                    }
                }
            };
            // Priority 4 is one below Thread.NORM_PRIORITY (5).
            updateThread.setPriority(4);
            updateThread.start();
        }
    }

    private void updateTips(final UpdateInfoParser updateInfo) {
        // Back can dismiss this dialog, but a touch outside it cannot.
        new AlertDialog.Builder(this)
                .setTitle("有新版本更新")
                .setMessage("最新版本：" + updateInfo.getVersion() + "\n"
                        + updateInfo.getMessage())
                .setCancelable(true)
                .setPositiveButton("立即更新",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // 显示更新进度
                                showUpdateProgress();
                            }
                        }).setNegativeButton("以后再说", null).show()
                .setCanceledOnTouchOutside(false);
    }

    /**
     * Shows a progress dialog that cannot be cancelled. Cancel stops the UpdateApp download.
     * Background update also stops it, then starts UpdateService.
     */
    private void showUpdateProgress() {
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        View custom_view = LayoutInflater.from(this).inflate(
                R.layout.update_dialog, null);
        alertDialog.setView(custom_view);
        alertDialog.setTitle("新版本更新");
        alertDialog.setCancelable(false);
        final UpdateApp updateApp = new UpdateApp(this, alertDialog);
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        updateApp.cancel();
                    }
                });
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "后台更新",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        updateApp.cancel();
                        Intent intent = new Intent(getThis(),
                                UpdateService.class);
                        startService(intent);
                    }
                });
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
        // The progress bar and text from the inflated layout go to UpdateApp.update, which fills
        // them in.
        ProgressBar progressBar = (ProgressBar) custom_view
                .findViewById(R.id.update_progress);
        TextView progressText = (TextView) custom_view
                .findViewById(R.id.update_text);
        updateApp.update(progressBar, progressText);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AzkHelper.showLog("MainActivity onDestroy");
        // Unregisters here so the receiver does not outlive the activity.
        unRegisterReceiver();
    }

    private void showUploadTips() {
        // The dialog is built once. If the stored upload text is empty, default wording is used.
        if (shareTipAlertDialog == null) {
            String uploadText = AzkHelper.getStringPref(getApplicationContext(), getString(R.string.pref_upload_text));
            if (TextUtils.isEmpty(uploadText)) {
                uploadText = "马上上传美味";
            }
            shareTipAlertDialog = new AlertDialog.Builder(getThis())
            .setTitle("你还没分享过美味哦")
            .setMessage(uploadText)
            .setPositiveButton("好的",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                int which) {
                            doTakePhotoAction();
                        }
                    })
            .setNegativeButton("回头再传", null).show();
        }
        // When the dialog was first built, show() has already run and this check is false. Later
        // broadcasts re-show the dialog only if it is hidden.
        if (!shareTipAlertDialog.isShowing()) {
            shareTipAlertDialog.show();
        }
    }

}
