/*
 * Builds a real-user-monitoring event as two Gson objects. attributes identify the app, event,
 * device, time, session and user. properties describe the build, device, OS, carrier, signing key
 * and, when IS_CHINA is false, the Play Store version. The constructor fills both from global SDK
 * state, trace logs them and passes the event with mType to the CGRum singleton, and toString
 * nests properties inside attributes to give one JSON string.
 */
package com.caltanix.sdk.rum.events;

import android.content.Context;
import android.text.TextUtils;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.bi.CGSDKBiSession;
import com.caltanix.sdk.internal.UserInfo;
import com.caltanix.sdk.rum.CGRum;
import com.caltanix.sdk.rumproxy.CGRumImpl;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.CGLogUtil;
import com.caltanix.sdk.utils.SystemUtil;
import com.google.gson.JsonObject;

public class RumBaseEvent {
    private static final String LOG_TAG = RumBaseEvent.class.getSimpleName();
    private static CGLogUtil sLog = new CGLogUtil("rum", LOG_TAG);

    public String eventName;
    protected JsonObject attributes;
    protected JsonObject properties;
    /**
     * Passed to traceEvent along with the event; subclasses can change it before trace is called.
     */
    protected CGRumImpl.RumType mType = CGRumImpl.RumType.RUM_NORMAL;

    public RumBaseEvent(String event) {
        this.eventName = event;
        Context context = ContextConstantUtils.getActiveContext();
        UserInfo currentUser = ContextConstantUtils.getCurrentUser();
        String uid = currentUser == null ? null : currentUser.getUid();
        String versionName = DeviceUtils.getGameVersionName(context);
        int versionCode = DeviceUtils.getGameVersionCode(context);
        attributes = new JsonObject();
        properties = new JsonObject();

        // Without an active context both objects stay empty, yet the event can still be traced
        // with only eventName set.
        if(context == null) {
            return;
        }

        // An exception stops filling at the failing step: keys added before it stay, later ones
        // are absent, and construction still completes.
        try {
            // attributes
            attributes.addProperty("app_id", CGRum.getInstance().getAppId());
            attributes.addProperty("data_version", CGRum.getInstance().getAppVersion());
            attributes.addProperty("event", this.eventName);
            attributes.addProperty("rum_id", DeviceUtils.getAndroidId(context));
            long currentTime = SystemUtil.getAppLiveTime();
            sLog.logToTerminal(sLog.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs("rum ts :" + currentTime).build());
            // A live time of 0 or below falls back to the wall clock, e.g. getAppLiveTime
            // returning 0 stores System.currentTimeMillis(); either way the number is stored as a
            // string.
            attributes.addProperty("ts", (currentTime <= 0 ? System.currentTimeMillis() : currentTime) + "");
            // session_id and user_id are left out, not set to empty, when there is no value.
            if(!TextUtils.isEmpty(CGSDKBiSession.getSessionId())){
                attributes.addProperty("session_id", CGSDKBiSession.getSessionId());
            }
            if(!TextUtils.isEmpty(uid)) {
                attributes.addProperty("user_id", uid);
            }

            // properties
            properties.addProperty("app_version", versionName);
            properties.addProperty("app_build_code", versionCode);
            properties.addProperty("sdk_version", ContextConstantUtils.getSdkVersion());
            properties.addProperty("device", DeviceUtils.getDeviceName());
            properties.addProperty("os", DeviceUtils.getOsName());
            properties.addProperty("os_version", DeviceUtils.getOsVersion());
            properties.addProperty("android_id", DeviceUtils.getAndroidId(context));
            // Every event starts with "success"; code holding the event can overwrite this key
            // through getProperties.
            properties.addProperty("http_status", "success"); // default
            String carrierName = SystemUtil.getCarryName();
            if (!TextUtils.isEmpty(carrierName)) {
                properties.addProperty("carrier", carrierName);
            }
            // 添加sha1
            final String sha1key = DeviceUtils.getSHA1Signature(context);
            properties.addProperty("sha-1", sha1key);
            // 海外 获取 android_gps_version
            if (!ContextConstantUtils.IS_CHINA) {
                String playVersion = SystemUtil.getAppVersion("com.android.vending");
                if (!TextUtils.isEmpty(playVersion)) {
                    properties.addProperty("android_gps_version", playVersion);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 直接打点
    public void trace() {
        sLog.logToTerminal(sLog.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs("RUM Trace event: " + this.eventName + " attributes = " + attributes.toString() + " properties = " + properties.toString()).build());
        CGRum.getInstance().traceEvent(this, mType);
    }

    // 获取 attributes
    public JsonObject getAttributes() {
        // Returns the live object rather than a copy, so changes made through it show up in trace
        // and toString.
        return attributes;
    }

    // 获取 properties
    public JsonObject getProperties() {
        return properties;
    }

    @Override
    public String toString() {
        try {
            // add replaces an existing "properties" member, so repeated calls don't nest it twice,
            // but from the first call on attributes itself holds properties, which getAttributes
            // and trace then expose.
            this.attributes.add("properties", properties);
            return this.attributes.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached only when building the string throws.
        return "";
    }


}
