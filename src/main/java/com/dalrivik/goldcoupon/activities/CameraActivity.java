package com.dalrivik.goldcoupon.activities;

import android.app.Activity;

/**
 * “上传”Tab 的内容。点击该 Tab 时 MainActivity 直接弹出拍照/相册选择，从不切换到这个 Tab。
 */
public class CameraActivity extends Activity {

}
