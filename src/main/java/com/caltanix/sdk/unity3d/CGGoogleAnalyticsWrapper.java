/*
 * Passes Unity analytics calls to CGGoogleanalyticsHelper, turning JSON strings into org.json
 * objects first. Malformed JSON is logged and its stack trace printed, and nothing is rethrown, so
 * the Unity caller never sees the error and the call to the helper is skipped.
 */
package com.caltanix.sdk.unity3d;

import android.text.TextUtils;

import com.caltanix.sdk.marketing.googleanalytics.CGGoogleanalyticsHelper;
import com.caltanix.sdk.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class CGGoogleAnalyticsWrapper {
    private static final String LOG_TAG = "CGGoogleAnalyticsWrapper";


    /**
     * There is no empty check here, so an empty string goes straight to the parser, which throws
     * JSONException and ends in the catch branch.
     */
    public static void setUserProperties(String propertiesJson){
        try {
            JSONObject jsonObject = new JSONObject(propertiesJson);
            CGGoogleanalyticsHelper.getInstance().setUserPropertis(jsonObject);
        } catch (JSONException ex){
            LogUtil.terminal(LogUtil.LogType.m, null, LOG_TAG, "CGGoogleAnalytics wrapper setUserPropertis error: " + (TextUtils.isEmpty(propertiesJson) ? "null" : propertiesJson));
            ex.printStackTrace();
        }
    }

    public static void traceEvent(String eventName, String paramJson){
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("caltanixGoogleAnalytics wrapper trace event eventName = %s, paramJson = %s", eventName, (TextUtils.isEmpty(paramJson) ? "null" : paramJson)));
        try {
            // An empty or null paramJson still records the event, with null parameters instead of
            // a parse failure; only non-empty malformed JSON drops the event.
            CGGoogleanalyticsHelper.getInstance().traceEvent(eventName, (TextUtils.isEmpty(paramJson) ? null : new JSONObject(paramJson)));
        } catch (JSONException e) {
            LogUtil.terminal(LogUtil.LogType.m, null, LOG_TAG, "CGGoogleAnalytics wrapper trackEvent error: " + (TextUtils.isEmpty(paramJson) ? "null" : paramJson));
            e.printStackTrace();
        }
    }


}
