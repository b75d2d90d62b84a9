/*
 * Lets a subclass get a picture from the camera or the gallery and pass its file path to
 * CropImage. doTakePhotoAction shows the chooser from getAlertBuilder. Its click handler records
 * the source in the upload_from preference and as an analytics event, then starts the camera or
 * the gallery for a result. onActivityResult turns the result into a path, from mCurrentPhotoPath
 * for the camera or from the returned URI for the gallery, and goCropImage opens the crop screen.
 */
package com.dalrivik.goldcoupon.activities.base;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.dalrivik.goldcoupon.utils.ActivityTagUtil;
import com.dalrivik.goldcoupon.utils.DalrivikFile;
import com.dalrivik.goldcoupon.utils.AzkHelper;
import com.dalrivik.goldcoupon.utils.FileChooserUtils;
import com.droid4you.util.cropimage.CropImage;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public class BaseCameraActivity extends BaseActivity {
    private Uri mImageCaptureUri;

    private String mCurrentPhotoPath;
    /**
     * Request codes that onActivityResult uses to tell a camera result from a gallery result.
     */
    private static final int PICK_FROM_CAMERA = 1;
    private static final int PICK_FROM_FILE = 2;
    private String fromCameraString = "拍照";
    private String fromGalleryString = "从相册选取";
    private String getPicErrorString = "获取不到已选图片";

    protected void doTakePhotoAction() {
        AlertDialog.Builder alertBuilder = getAlertBuilder();
        alertBuilder.show().setCanceledOnTouchOutside(true);
    }

    public AlertDialog.Builder getAlertBuilder() {
        // Each call clears the path and URI left from an earlier pick, so a later result cannot
        // reuse a previous pick's file.
        ActivityTagUtil.deleteTag(getActivity());
        mImageCaptureUri = null;
        mCurrentPhotoPath = null;
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this).setItems(
                new CharSequence[]{fromCameraString, fromGalleryString}, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AzkHelper.showLog("which: " + which);
                        //统计此处操作
                        HashMap<String, String> sHashMap = new HashMap<String, String>();
                        sHashMap.put("name", (which == 1) ? fromGalleryString : fromCameraString);
                        MobclickAgent.onEvent(getActivity(), "上传", sHashMap);

                        // which is the index of the tapped item: 1 is the gallery entry, and any
                        // other value is the camera entry at index 0.
                        if (which == 1) {
                            AzkHelper.setStringPref(getApplicationContext(), "upload_from", "album");
                            Intent intent = FileChooserUtils.createGetImageContentIntent();
                            startActivityForResult(intent, PICK_FROM_FILE);
                        } else {
                            AzkHelper.showLog("MainActivity doTakePhotoAction");
                            AzkHelper.setStringPref(getApplicationContext(), "upload_from", "camera");
                            Intent cameraIntent = new Intent("android.media.action.IMAGE_CAPTURE");
                            try {
                                // The camera is told through EXTRA_OUTPUT to write into a file
                                // created beforehand, and that file's path is remembered because
                                // the camera result is read from it. If creating the file fails,
                                // the path is cleared and the camera is not started.
                                DalrivikFile af = new DalrivikFile();
                                File f = af.setUpPhotoFile(getActivity());
                                mCurrentPhotoPath = f.getAbsolutePath();
                                mImageCaptureUri = Uri.fromFile(f);

                                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
                                cameraIntent.putExtra("android.intent.extra.screenOrientation", 1);

                                startActivityForResult(cameraIntent, PICK_FROM_CAMERA);
                            } catch (IOException e) {
                                AzkHelper.showErrorLog(e);
                                mCurrentPhotoPath = null;
                            }
                        }
                    }
                });
        return alertBuilder;
    }

    /**
     * The camera result carries no image, so the photo path is kept in the saved state, in case
     * the activity is recreated while the camera is open.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("mCurrentPhotoPath", mCurrentPhotoPath);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mCurrentPhotoPath = savedInstanceState.getString("mCurrentPhotoPath");
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AzkHelper.showLog("MainActivity onActivityResult");
        // Cancelled or failed results are ignored, and mCurrentPhotoPath is left as it was.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case PICK_FROM_CAMERA:
                AzkHelper.showLog("startActivity: CropImage");
                // The camera wrote to the file chosen earlier, so the stored path is used and data
                // is not read.
                goCropImage(mCurrentPhotoPath);
                break;
            case PICK_FROM_FILE:
                // The gallery returns a URI, which FileChooserUtils.getPath converts to a file
                // path. A missing URI shows the error toast.
                mImageCaptureUri = data.getData();
                if (mImageCaptureUri == null) {
                    AzkHelper.showToast(this, getPicErrorString);
                } else {
                    String imagePath = FileChooserUtils.getPath(this, mImageCaptureUri);
                    goCropImage(imagePath);
                }
                break;
            default:
                break;
        }
    }

    private void goCropImage(String imagePath) {
        AzkHelper.showLog("goCropImage imagePath: " + imagePath);
        // A null or empty path shows the error toast instead of opening CropImage. This happens,
        // for example, when the camera file could not be created or getPath gives no path.
        if (TextUtils.isEmpty(imagePath)) {
            AzkHelper.showToast(this, getPicErrorString);
        } else {
            // The path is passed as image-path, and from is set to camera for both sources.
            Intent i = new Intent(this, CropImage.class);
            i.putExtra("image-path", imagePath);
            i.putExtra("from", "camera");
            startActivity(i);
        }
    }
}
