/*
 * Saves, reads and removes one tag string in preferences through AzkHelper, under a key taken from
 * a string resource and cached in a static field.
 */
package com.dalrivik.goldcoupon.utils;

import android.content.Context;

import com.dalrivik.goldcoupon.R;

public class ActivityTagUtil {
    private static String key;

    public static void saveTag(Context context, String tag) {
        initPrefKey(context);
        AzkHelper.setStringPref(context, key, tag);
    }

    public static void deleteTag(Context context) {
        initPrefKey(context);
        AzkHelper.removePref(context, key);
    }

    public static String getTag(Context context) {
        initPrefKey(context);
        return AzkHelper.getStringPref(context, key);
    }

    private static void initPrefKey(Context context) {
        // Only the first call reads the resource; later calls reuse the cached key.
        if (key == null) {
            key = context.getString(R.string.pref_activity_tag);
        }
    }
}
