package com.caltanix.sdk.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * 主线程工具类
 */
public class CGMainThreadUtils {

    /**
     * Always posts to the main looper, even from the main thread, so the caller returns before
     * the runnable runs.
     */
    public static void runOnUiThread(Runnable runnable) {
        // The runnable runs in a later turn of the main loop, never inside this call.
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
