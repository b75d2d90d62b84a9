/*
 * Fetches images by URL through an on-disk cache, and can crop a bitmap to rounded corners. The
 * image is downloaded into the cached file when that file is missing or cannot be decoded.
 * FileCache maps each URL to a file, and FileUtils does the download and the decode. With a
 * PointF, decoding is requested at its x and y, truncated to int; without one, the single-argument
 * decode is used.
 */
package com.dalrivik.goldcoupon.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;

import java.io.File;

public class LoadImage {

    private FileCache fileCache;
    /**
     * Target decode size; it is null when the one-argument constructor is used.
     */
    private PointF pointF;

    public LoadImage(Context context, PointF pointF) {
        fileCache = new FileCache(context);
        this.pointF = pointF;
    }

    public LoadImage(Context context) {
        fileCache = new FileCache(context);
    }

    /* 获取文件路径 */
    public File saveFile(String url) {
        // Returns the cached file, downloading it first if it does not exist. Any exception is
        // logged and turns into null.
        File file = null;
        try {
            file = fileCache.getFile(url);
            if (!file.exists()) {
                FileUtils.getImageFromInternet(url, file);
            }
        } catch (Exception e) {
            AzkHelper.showErrorLog(e);
            file = null;
        }
        return file;
    }

    public String getFilePath(String url) {
        String returnFilePath = null;
        try {
            // When saveFile returns null, Uri.fromFile throws and the catch yields null, so
            // callers get null rather than an exception.
            File f = saveFile(url);
            returnFilePath = Uri.fromFile(f).toString();
        } catch (Exception e) {
            AzkHelper.showErrorLog(e.getMessage());
        }
        return returnFilePath;
    }

    /* 获得图片 */
    public Bitmap getBitmap(String url) {
        AzkHelper.showLog("getBitmap：" + url);
        try {
            Bitmap returnBitmap = null;
            File f = fileCache.getFile(url);

            if (f.exists()) {
                AzkHelper.showLog("getBitmap从本地读取图片");
                if (null == pointF) {
                    returnBitmap = FileUtils.decodeFile(f);
                } else {
                    returnBitmap = FileUtils.decodeFile(f, (int) pointF.x, (int) pointF.y);
                }
                
                // A cached file that fails to decode is deleted so the download below replaces it.
                if (returnBitmap != null) {
                    return returnBitmap;
                } else {
                    f.delete();
                }
            }

            // Reached on a cache miss or after a bad file was deleted. A null decode here is
            // logged and still returned as null.
            try {
                AzkHelper.showLog("getBitmap从网络抓取图片");
                FileUtils.getImageFromInternet(url, f);
                if (null == pointF) {
                    returnBitmap = FileUtils.decodeFile(f);
                } else {
                    returnBitmap = FileUtils.decodeFile(f, (int) pointF.x, (int) pointF.y);
                }

                if (returnBitmap == null) {
                    AzkHelper.showLog("LoadImage bitmap null");
                }
                return returnBitmap;

            } catch (Exception e) {
                AzkHelper.showErrorLog("LoadImage 获取网络图片失败:" + url);
                return null;
            }
        } catch (Exception e) {
            AzkHelper.showErrorLog("LoadImage getBitmap失败:" + e.getMessage());
            return null;
        }
    }

    /**
     * 获取圆角形bitmap
     * 
     * @param bitmap
     * @param roundPx
     *            圆角半径
     * @return
     */
    public Bitmap getRoundedCornerBitmap(Bitmap bitmap, float roundPx) {
        // The output matches the input size and is ARGB_8888 so the cut-away corners can be
        // transparent.
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xff424242);
        // Paints an opaque rounded rectangle as a mask. With SRC_IN the bitmap is kept only where
        // this mask has alpha, so the mask's grey colour itself never shows.
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

}
