package com.caltanix.sdk.unity3d.core;

/**
 * Unity 侧实现的回调，SDK 通过它把结果（JSON 字符串）交给游戏
 */
public interface CGSDKUnityCallBack {

    /**
     * @param result a JSON string whose "callback_function_name" names the Unity handler
     */
    void onCommonResult(String result);
}
