/*
 * Connects the app-rating prompt to Unity. Each public entry point forwards to the CGRatingHelper
 * singleton, passing the current activity or its package name. setDelegate stores the Unity
 * callback and registers a RatingDelegate. That delegate turns each rating UI event into a small
 * JSON message and posts it to the main thread through UnitSendMessage. Events only reach Unity
 * after setDelegate has stored a non-null callback; before that they are logged and dropped.
 */
package com.caltanix.sdk.unity3d;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.dynamicproxy.ApiAnnotation;
import com.caltanix.sdk.support.rating.CGRatingHelper;
import com.caltanix.sdk.unity3d.core.CGSDKUnityCallBack;
import com.caltanix.sdk.utils.LogUtil;
import com.google.gson.JsonObject;

public class CGAppRateWrapper
{
    private static String LOG_TAG = "CGAppRateWrapper";

    /**
     * Shared by every RatingDelegate through UnitSendMessage and read when the posted runnable
     * runs, not when the message is queued, so a later setDelegate call redirects messages still
     * waiting in the queue.
     */
    private static CGSDKUnityCallBack callBack;

    @ApiAnnotation(clazz = "CGGoogleiabWrapper")
    public static void setDelegate(CGSDKUnityCallBack unityCallBack) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("unity setDelegate unityCallBack:%s", unityCallBack != null ? "non-null" : "null"));
        callBack = unityCallBack;
        // A new RatingDelegate is created on each call; it holds no state and reads the static
        // callBack.
        CGRatingHelper.getInstance().registerRateListener(new RatingDelegate());
    }

    public static void showAppRate(){
        // Needs a current activity; its package name is what the helper receives.
        CGRatingHelper.getInstance().showRateAlert(ContextConstantUtils.getCurrentActivity().getPackageName());
    }

    public static void setTheme(String json){
        CGRatingHelper.getInstance().setRateTheme(json);
    }

    public static void gotoAppStore(){
        CGRatingHelper.getInstance().gotoRating(ContextConstantUtils.getCurrentActivity().getPackageName());
    }

    public static void inAppReview(){
        CGRatingHelper.getInstance().inAppReview(ContextConstantUtils.getCurrentActivity());
    }

    /**
     * Maps the three listener events to the Unity method names OnAppRateClickRate,
     * OnAppRateClickFeedback and OnAppRateClickClose, passing msg unchanged under the MESSAGE key.
     */
    static class RatingDelegate implements CGRatingHelper.OnAlertToRateListener {
        @Override
        public void onRateAction(String msg) {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnAppRateClickRate");
            jsonObject.addProperty(CGWrapperUtils.MESSAGE, msg);
            CGAppRateWrapper.UnitSendMessage(jsonObject.toString());
        }

        @Override
        public void onFeedbackAction(String msg) {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnAppRateClickFeedback");
            jsonObject.addProperty(CGWrapperUtils.MESSAGE, msg);
            CGAppRateWrapper.UnitSendMessage(jsonObject.toString());
        }

        @Override
        public void onCloseUIAction(String msg) {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnAppRateClickClose");
            jsonObject.addProperty(CGWrapperUtils.MESSAGE, msg);
            CGAppRateWrapper.UnitSendMessage(jsonObject.toString());
        }
    }

    public static void setGameObject(String gameObjectName) {
    }

    /**
     * Hops to the main thread with CGWrapperUtils.runInMain before calling onCommonResult, so
     * Unity always gets rating events on that thread whatever thread the helper used.
     */
    public static void UnitSendMessage(String result)
    {
        CGWrapperUtils.runInMain(new Runnable() {
            @Override
            public void run() {
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("unity UnitSendMessage:%s ,currentThread:%s", result, Thread.currentThread().getName()));
                if (callBack != null){
                    callBack.onCommonResult(result);
                }
            }
        });
    }
}
