/*
 * Wraps one private SharedPreferences file that every caller shares, so keys from different
 * callers must not collide. Each method looks the file up afresh, and writes use apply, which
 * returns before the data reaches disk.
 */
package com.caltanix.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.caltanix.sdk.ContextConstantUtils;

/**
 * 本地键值存储（SharedPreferences）。
 * A null context (for example no current activity yet) falls back to
 * ContextConstantUtils.getActiveContext(); with no context at all, saves are dropped and reads
 * return the default.
 */
public class LocalStorageUtils {

    /**
     * Name of the single preferences file behind every key here, such as the distinct id of
     * DeviceUtils.
     */
    private static final String PREFS_NAME = "cg_sdk_local_storage";
    private static final String KEY_FIRST_LAUNCH_TS = "cg_first_launch_ts";

    private static SharedPreferences getPreferences(Context context) {
        Context ctx = context != null ? context : ContextConstantUtils.getActiveContext();
        return ctx == null ? null : ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void save(Context context, String key, String value) {
        SharedPreferences sp = getPreferences(context);
        if (sp != null) {
            // apply updates the in-memory values at once, so a retrieve right after sees the new
            // value.
            sp.edit().putString(key, value).apply();
        }
    }

    public static void save(Context context, String key, boolean value) {
        SharedPreferences sp = getPreferences(context);
        if (sp != null) {
            sp.edit().putBoolean(key, value).apply();
        }
    }

    public static String retrieve(Context context, String key, String defaultValue) {
        SharedPreferences sp = getPreferences(context);
        return sp == null ? defaultValue : sp.getString(key, defaultValue);
    }

    public static boolean retrieveBoolean(Context context, String key, boolean defaultValue) {
        SharedPreferences sp = getPreferences(context);
        return sp == null ? defaultValue : sp.getBoolean(key, defaultValue);
    }

    /**
     * Removes only this key; the other entries in the file stay.
     */
    public static void wipe(Context context, String key) {
        SharedPreferences sp = getPreferences(context);
        if (sp != null) {
            sp.edit().remove(key).apply();
        }
    }

    /**
     * 首次启动时间（毫秒）：第一次读取时记录当前时间，之后一直返回该值
     */
    public static long getFirstLaunchTs(Context context) {
        SharedPreferences sp = getPreferences(context);
        long now = System.currentTimeMillis();
        if (sp == null) {
            // Without any context nothing is stored, so each call returns a fresh current time
            // instead of a fixed first-launch time.
            return now;
        }
        long ts = sp.getLong(KEY_FIRST_LAUNCH_TS, 0L);
        // 0 is the default for an absent key, so any value of 0 or less means no time has been
        // recorded yet.
        if (ts <= 0) {
            ts = now;
            sp.edit().putLong(KEY_FIRST_LAUNCH_TS, ts).apply();
        }
        return ts;
    }
}
