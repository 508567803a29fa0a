/*
 * Forwards push-notification events from CGCaffeine to Unity and answers notification-permission
 * queries. setDelegate stores the Unity callback in a public static field and registers a
 * listener. The listener turns each push event into a JSON message, keyed by the Unity method name
 * to call, and hands it to UnitSendMessage. Unlike a main-thread hop, UnitSendMessage calls the
 * callback directly on whatever thread it is called from. Permission status uses one code
 * everywhere: 3 when notifications are enabled and 2 otherwise.
 */
package com.caltanix.sdk.unity3d;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.caffeine.CGCaffeine;
import com.caltanix.sdk.unity3d.core.CGSDKUnityCallBack;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.google.gson.JsonObject;

import java.util.Locale;

public class CGCaffeineWrapper {
    private static final String LOG_TAG = "CGCaffeineWrapper";

    /**
     * Read each time an event fires and by getAppNotificationAuthorizationStatus, so replacing it
     * takes effect for the next message without registering again.
     */
    public static CGSDKUnityCallBack internlUnityCallback = null;

    public static void setDelegate(CGSDKUnityCallBack unityCallBack) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format(Locale.getDefault(), "unity setDelegate unityCallBack:%s", unityCallBack != null ? "non-null" : "null"));
        internlUnityCallback = unityCallBack;
        // This class forwards nothing until this call registers the listener, so any push event
        // that arrives before setDelegate never reaches Unity.
        CGCaffeine.registerPushNotificationListener(new CGCaffeine.OnReceivePushNotificationListener() {

            @Override
            public void onReceivePushNotification(String channelId, boolean isForeground, String jsonData) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnSdkReceiveNotificationMessage");
                jsonObject.addProperty("channel", channelId);
                // Sent as a number rather than a boolean: 1 when the app is in the foreground, 2
                // otherwise.
                jsonObject.addProperty("appState", isForeground ? 1 : 2);
                jsonObject.addProperty(CGWrapperUtils.MESSAGE, jsonData);
                UnitSendMessage(internlUnityCallback, jsonObject.toString());
            }

            @Override
            public void onPushRegisterReady(boolean isSuccess, String pushToken) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnSdkPushRegisterReadyMessage");
                jsonObject.addProperty("isRegister", isSuccess);
                jsonObject.addProperty("pushToken", pushToken);
                UnitSendMessage(internlUnityCallback, jsonObject.toString());
            }

            @Override
            public void onPushNotificationClickBack(String data) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnPushNotificationClickBack");
                jsonObject.addProperty("pushMessage", data);
                UnitSendMessage(internlUnityCallback, jsonObject.toString());
            }

            @Override
            public void onNotificationAuthorizationStatus(boolean isSuccess) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnNotificationAuthorizationStatus");
                // Uses the same 3/2 code as getAppNotificationAuthorizationStatus, so Unity can
                // decode both messages with one mapping.
                jsonObject.addProperty("status", isSuccess ? 3 : 2);
                UnitSendMessage(internlUnityCallback, jsonObject.toString());
            }
        });
    }

    /**
     * Runs synchronously on the caller's thread; with a null callback the message is only logged.
     */
    public static void UnitSendMessage(final CGSDKUnityCallBack unityCallBack, final String result) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format(Locale.getDefault(), "unity UnitSendMessage:%s ,currentThread:%s", result, Thread.currentThread().getName()));
        if (unityCallBack != null){
            unityCallBack.onCommonResult(result);
        }
    }

    /**
     * The answer comes back through the Unity callback as OnGetNotificationAuthorizationStatus,
     * not as a return value, so nothing arrives if setDelegate has not stored a callback.
     */
    public static void getAppNotificationAuthorizationStatus(){
        JsonObject data = new JsonObject();

        // 3 = notifications enabled, 2 = disabled
        int notiStatus = 2;
        if (DeviceUtils.isNotificationEnabled(ContextConstantUtils.getCurrentActivity())) {
            notiStatus = 3;
        }
        data.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnGetNotificationAuthorizationStatus");
        data.addProperty("status", notiStatus);
        UnitSendMessage(internlUnityCallback, data.toString());
    }

    /**
     * Same check as above, returned directly as a boolean for callers that want it inline.
     */
    public static boolean isNotificationStatus(){
        return DeviceUtils.isNotificationEnabled(ContextConstantUtils.getCurrentActivity());
    }

    public static void showNotificationSettings(){
        DeviceUtils.gotoNotificationSetting(ContextConstantUtils.getCurrentActivity());
    }
}
