package com.caltanix.sdk.unity3d;

import android.os.Handler;
import android.os.Looper;

import com.caltanix.sdk.unity3d.core.CGSDKUnityCallBack;
import com.caltanix.sdk.utils.LogUtil;

/**
 * Unity 封装层的公共工具：回调字段名与结果发送
 */
public class CGWrapperUtils {
    private static final String LOG_TAG = "CGWrapperUtils";

    /**
     * Field of the result JSON that names the Unity handler, as CGSDKUnityCallBack.onCommonResult
     * expects.
     */
    public static final String CALLBACK_FUNCTION_NAME = "callback_function_name";
    public static final String MESSAGE = "message";

    /**
     * Hands the result to Unity on the calling thread; a null callback drops it after it is
     * logged.
     */
    public static void UnitSendMessage(CGSDKUnityCallBack unityCallBack, String result) {
        // The thread name is logged because this method never switches threads; the callback runs
        // where the caller is.
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("unity UnitSendMessage:%s ,currentThread:%s", result, Thread.currentThread().getName()));
        if (unityCallBack != null) {
            unityCallBack.onCommonResult(result);
        }
    }

    /**
     * Posts the runnable to the main thread, also when called from it.
     */
    public static void runInMain(Runnable runnable) {
        // The main looper outlives any caller, so a fresh Handler per call needs no cleanup.
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
