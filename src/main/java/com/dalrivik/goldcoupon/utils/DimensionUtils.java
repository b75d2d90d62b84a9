/*
 * Converts density-independent sizes to screen pixels and reads the default display from the
 * window service. Each overload takes a View, a Context or Resources and ends in the Resources or
 * Context form.
 */
package com.dalrivik.goldcoupon.utils;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

public class DimensionUtils {

    public static Display getDisplay(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return wm.getDefaultDisplay();
    }

    public static Display getDisplay(View view) {
        return getDisplay(view.getContext());
    }

    /**
     * The width comes from the default Display, not from any particular view.
     */
    public static int getDisplayWidth(Context context) {
        return getDisplay(context).getWidth();
    }

    public static int getDisplayWidth(View view) {
        return getDisplayWidth(view.getContext());
    }

    public static float getPixels(View view, int dip) {
        return getPixels(view.getResources(), dip);
    }

    public static float getPixels(Resources resources, int dip) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, resources.getDisplayMetrics());
    }
    
    public static int getIntPixels(View view, int dip) {
    	return getIntPixels(view.getResources(), dip);
    }
    
    public static int getIntPixels(Context context, int dip) {
    	return getIntPixels(context.getResources(), dip);
    }
    
    /**
     * Rounds half up by flooring pixels plus 0.5. At density 1.5, 3 dip gives 4.5 and then 5,
     * while 10 dip gives 15.0 and stays 15. getPixels returns the unrounded float instead.
     */
    public static int getIntPixels(Resources resources, int dip) {
    	float pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, resources.getDisplayMetrics());
    	return (int) Math.floor((0.5F) + pixels);
    }

}
