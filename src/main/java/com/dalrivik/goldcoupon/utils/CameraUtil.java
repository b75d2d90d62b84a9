/*
 * Builds an image-capture intent. When a system-like camera app handles it, that app is pinned as
 * the explicit target; otherwise the intent stays implicit.
 */
package com.dalrivik.goldcoupon.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.MediaStore;

import java.util.List;

public class CameraUtil {
    public static Intent getSystemCameraIntent(Context context) {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // MATCH_DEFAULT_ONLY keeps only activities that can answer an implicit start of this
        // intent.
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(
                cameraIntent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : list) {
            ActivityInfo activityInfo = resolveInfo.activityInfo;
            String packageName = activityInfo.packageName;
            // These are substring tests, so the first matching entry in list order wins and the
            // loop stops.
            if (packageName.contains("com.android") ||
                    packageName.contains("com.google.android") ||
                    packageName.contains("com.sec.android.app")) {
                cameraIntent.setComponent(
                        new ComponentName(activityInfo.packageName, activityInfo.name));
                break;
            }
        }
        // An empty list is only logged; the unchanged intent is still returned.
        if (list.size() == 0) {
            AzkHelper.showLog("你手机上没有相机程序");
        }
        return cameraIntent;
    }
}
