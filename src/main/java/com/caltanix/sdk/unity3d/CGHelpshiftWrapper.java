/*
 * Connects the Helpshift-based support helper to Unity. setDelegate stores the Unity callback and
 * installs one shared delegate. That delegate reports unread-message counts to Unity through
 * CGWrapperUtils.UnitSendMessage. Counts asked for with RequestUnreadMessageCount come back only
 * through this delegate, so setDelegate must be called first or the counts are just logged. The
 * remaining methods forward straight to the CGHelpshiftHelper singleton, and setCustomTags first
 * turns a JSON object string into a tag map.
 */
package com.caltanix.sdk.unity3d;

import android.text.TextUtils;

import com.caltanix.sdk.support.helpshift.CGHelpshiftHelper;
import com.caltanix.sdk.unity3d.core.CGSDKUnityCallBack;
import com.caltanix.sdk.utils.LogUtil;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class CGHelpshiftWrapper
{
    private static String LOG_TAG = "CGHelpshiftWrapper";
    private static CGSDKUnityCallBack callBack;

    public static void setDelegate(CGSDKUnityCallBack unityCallBack) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("unity setDelegate unityCallBack:%s", unityCallBack != null ? "non-null" : "null"));
        callBack = unityCallBack;
        CGHelpshiftHelper.getInstance().setDelegate(delegate);
    }

    /**
     * A single instance created at class initialisation; setDelegate hands over this same object
     * every time, and only the static callBack changes.
     */
    static private CGHelpshiftHelper.Delegate delegate = new CGHelpshiftHelper.Delegate() {

        @Override
        public void unreadServerCount(int messageCount) {

            if (callBack != null) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "fpDidReceiveUnreadMessagesCount");
                jsonObject.addProperty("hsMessagesCount", messageCount);
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("fpDidReceiveUnreadMessagesCount success :%s", jsonObject.toString()));
                CGWrapperUtils.UnitSendMessage(callBack, jsonObject.toString());
            } else {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "fpDidReceiveUnreadMessagesCount success ,but callback is null");
            }
        }

        @Override
        public void unreadCacheCount(int cacheMessageCount) {

            if (callBack != null) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "fpDidReceiveUnreadMessagesCount");
                jsonObject.addProperty("hsMessagesCount", cacheMessageCount);
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("fpDidReceiveUnreadMessagesCount success :%s", jsonObject.toString()));
                CGWrapperUtils.UnitSendMessage(callBack, jsonObject.toString());
            } else {
                LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "fpDidReceiveUnreadMessagesCount success ,but callback is null");
            }
        }
    };


    /**
     * The force flag passes through unchanged; the count arrives later through the delegate, not
     * from this call.
     */
    public static void RequestUnreadMessageCount(boolean force) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "unity RequestUnreadMessageCount unityCallBack");
        CGHelpshiftHelper.getInstance().RequestUnreadMessageCount(force);
    }

    public static void showConversation(){
        CGHelpshiftHelper.getInstance().showConversation();
    }

    public static void showFAQs(){
        CGHelpshiftHelper.getInstance().showFAQs();
    }

    public static void setCustomTheme(String json){
        CGHelpshiftHelper.getInstance().setCustomTheme(json);
    }



    /**
     * Each top-level entry is copied with its value kept as a Gson JsonElement. For example,
     * {"vip":true,"level":5} gives vip mapped to a JsonPrimitive true and level to a JsonPrimitive
     * 5. Malformed JSON or a non-object value such as an array throws from Gson, and nothing here
     * catches it.
     */
    public static void setCustomTags(String strTag) {

        if(TextUtils.isEmpty(strTag)){
            LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "setCustomTags has null strTag");
        }else{
            LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "setCustomTags strTag" + strTag);
            HashMap<String,Object>  tagMap= new HashMap<>();
            JsonObject objectMap = JsonParser.parseString(strTag).getAsJsonObject();
            Set<Map.Entry<String,JsonElement>> entrySet =  objectMap.entrySet();
            for(Map.Entry<String,JsonElement> entry :entrySet){
                String key = entry.getKey();
                tagMap.put(key,objectMap.get(key));
            }
            // An empty object such as {} yields an empty map, and the helper is then not called.
            if(!tagMap.isEmpty()){
                CGHelpshiftHelper.getInstance().setCustomTags(tagMap);
            }
        }
    }
}
