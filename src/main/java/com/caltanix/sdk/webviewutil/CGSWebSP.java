package com.caltanix.sdk.webviewutil;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Key/value store of web pages (SharedPreferences file {@link #SP_NAME}).
 */
public class CGSWebSP {
    public static final String SP_NAME = "cgs_web_sp";

    private static SharedPreferences getSp(Context context) {
        return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public static void putData(Context context, String key, String value) {
        // apply writes to disk in the background. A read right after it already sees the new
        // value.
        getSp(context).edit().putString(key, value).apply();
    }

    /**
     * Returns the string stored under key, or defaultValue when none is.
     */
    public static Object getData(Context context, String key, String defaultValue) {
        // A key stored with a non-string type makes getString throw ClassCastException.
        return getSp(context).getString(key, defaultValue);
    }
}
