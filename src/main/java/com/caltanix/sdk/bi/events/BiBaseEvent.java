/*
 * Builds the common record that BI events are sent as. It has a top-level attribute set (event,
 * app, data version, timestamp, session, user) and a nested property set covering device, user,
 * install and advertising identifiers. The constructor collects everything at creation time, so
 * subclasses call super first and then add their own keys to properties. trace() serializes
 * through toString, which nests properties into attributes, and then hands the event to CGBi.
 * Core-tagged events also go to VerificationUtils. Constructing a new_user event additionally
 * emits a RUM trace with the user's creation timestamp.
 */
package com.caltanix.sdk.bi.events;

import android.app.Activity;
import android.text.TextUtils;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.bi.CGBi;
import com.caltanix.sdk.bi.CGSDKBiSession;
import com.caltanix.sdk.bi.biException.UnRunSessionStartExcption;
import com.caltanix.sdk.internal.UserInfo;
import com.caltanix.sdk.rum.events.RumTraceNormalEvent;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.CGLogUtil;
import com.caltanix.sdk.utils.ReflectionUtils;
import com.caltanix.sdk.utils.StringUtils;
import com.caltanix.sdk.utils.SystemUtil;
import com.caltanix.sdk.utils.VerificationTool.VerificationUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Locale;

public class BiBaseEvent {

    private static final String LOG_TAG = "BiBaseEvent [BI_FUN_TAG]";
    private static CGLogUtil mLogUtil = new CGLogUtil("bi", LOG_TAG);

    protected String eventName;
    /**
     * Top-level envelope; toString inserts properties into it under the properties key.
     */
    protected JsonObject attributes;
    /**
     * Nested key set, filled by this constructor and extended by subclasses after super returns.
     */
    protected JsonObject properties;
    protected EventTag eventTag;
    /**
     * Event timestamp in milliseconds, the same value written to attributes as ts; it stays 0 if
     * the constructor fails before reaching it.
     */
    private long mts=0;

    /**
     * @param eventName event name
     * @param tag       event tag
     */
    public BiBaseEvent(String eventName, EventTag tag) {
        this.eventName = eventName;
        this.eventTag = tag;
        // A session_end event may only be built after the session has started; otherwise
        // construction throws before any data is gathered.
        if ("session_end".equals(eventName) && !CGBi.isIsSessionStarted()) {
            throw new UnRunSessionStartExcption();
        }
        Activity activity = ContextConstantUtils.getCurrentActivity();
        UserInfo userInfo = ContextConstantUtils.getCurrentUser();

        // Each user field is null when no user is current; server id, level and VIP level are
        // later replaced by stored last-known values.
        String userId = userInfo == null ? null : userInfo.getUid();
        String gameServerId = userInfo == null ? null : userInfo.getGameServerId();
        String level = userInfo == null ? null : userInfo.getLevel();
        String vipLevel = userInfo == null ? null : userInfo.getVipLevel();
        String openId = userInfo == null ? null : userInfo.getGameUserId();
        // Same name-dot-code form as the attribution payload in CGBiDataMsg.
        String appVersion = DeviceUtils.getGameVersionName(activity) + "." + DeviceUtils.getGameVersionCode(activity);

        long createTsV = 0;
        this.attributes = new JsonObject();
        this.properties = new JsonObject();
        try {
            this.attributes.addProperty("event", eventName);
            this.attributes.addProperty("app_id", CGBi.getAppTag());
            this.attributes.addProperty("data_version", CGBi.getDataVersion());
            long appLiveTime = SystemUtil.getAppLiveTime();
            mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder()
                    .logLevel(CGLog.LogLevel.d)
                    .logs("bi ts :"+ appLiveTime)
                    .build());
            // When the app live time is zero or negative, ts falls back to the wall clock.
            appLiveTime = appLiveTime <= 0 ? System.currentTimeMillis() : appLiveTime;
            this.attributes.addProperty("ts", String.valueOf(appLiveTime));
            mts = appLiveTime;
            String currentSessionId = CGSDKBiSession.getSessionId();
            this.attributes.addProperty("session_id", StringUtils.convertNullToEmpty(currentSessionId));
            this.attributes.addProperty("user_id", StringUtils.convertNullToEmpty(userId));

            this.properties.addProperty("android_id", DeviceUtils.getAndroidId(activity));
            this.properties.addProperty("device", DeviceUtils.getDeviceName());
            this.properties.addProperty("sdk_version", ContextConstantUtils.getSdkVersion());
            this.properties.addProperty("data_from", "android_phone");
            String recordedEmail = LocalStorageUtils.retrieve(activity, "account_email", null);
            this.properties.addProperty("email", StringUtils.convertNullToEmpty(recordedEmail));

            // Both branches write the key oaid but read it from different storage entries; only
            // non-China builds also add gaid.
            String fieldName = "";
            String oaid = "";
            if (ContextConstantUtils.IS_CHINA) {
                fieldName = "oaid";
                oaid = LocalStorageUtils.retrieve(activity, "dd_oaid_tag", null);
            } else {
                fieldName = "oaid";
                oaid = LocalStorageUtils.retrieve(activity, "huawei_oaid", null);
                String gaid = CGBi.getInstance().getGooglePlayAdId();
                this.properties.addProperty("gaid", StringUtils.convertNullToEmpty(gaid));
            }
            this.properties.addProperty(fieldName, StringUtils.convertNullToEmpty(oaid));
            // Server id, level and VIP level fall back to the last values saved in local storage
            // when the current user has none. They are sent as empty strings when both sources are
            // missing.
            gameServerId = TextUtils.isEmpty(gameServerId) ? LocalStorageUtils.retrieve(activity, ContextConstantUtils.KEY_RECENTLY_SERVERID, null) : gameServerId;
            this.properties.addProperty("gameserver_id", StringUtils.convertNullToEmpty(gameServerId));
            level = TextUtils.isEmpty(level) ? LocalStorageUtils.retrieve(activity, ContextConstantUtils.KEY_RECENTLY_LEVEL, null) : level;
            this.properties.addProperty("level", StringUtils.convertNullToEmpty(level));
            vipLevel = TextUtils.isEmpty(vipLevel) ? LocalStorageUtils.retrieve(activity, ContextConstantUtils.KEY_RECENTLY_VIPLEVEL, null) : vipLevel;
            this.properties.addProperty("vip_level", StringUtils.convertNullToEmpty(vipLevel));
            this.properties.addProperty("app_version", appVersion);
            this.properties.addProperty("os", DeviceUtils.getOsName());
            this.properties.addProperty("os_version", DeviceUtils.getOsVersion());
            // Language here comes from the default Locale, not the game language code used by the
            // attribution payload.
            String language = DeviceUtils.getLanguage(Locale.getDefault());
            this.properties.addProperty("lang", language);
            String installSource = CGBi.getInstance().getInstallSource();
            // Install source falls back to the stored network source when CGBi has none.
            installSource = TextUtils.isEmpty(installSource) ? LocalStorageUtils.retrieve(ContextConstantUtils.getCurrentActivity(), "install_source_network", null) : installSource;
            this.properties.addProperty("install_source", StringUtils.convertNullToEmpty(installSource));
            this.properties.addProperty("game_user_id", StringUtils.convertNullToEmpty(openId));
            this.properties.addProperty("app_install_ts", SystemUtil.getFirstInstallTime(ContextConstantUtils.getCurrentActivity()));
            long appInstallTs = SystemUtil.getFirstInstallTime(ContextConstantUtils.getCurrentActivity());
            long userIdCreateTs = 0;
            // The stored record is a JSON object with fpid and created_ts. If either field is
            // missing, the get call yields null and the next call throws into the outer catch, so
            // none of the later properties are added.
            String userIdCreateTsInfo = LocalStorageUtils.retrieve(activity, "created_ts", "");
            if (!TextUtils.isEmpty(userIdCreateTsInfo)) {
                JsonObject createdInfo = new JsonParser().parse(userIdCreateTsInfo).getAsJsonObject();
                if (userId != null && userId.equals(createdInfo.get("fpid").getAsString())) {
                    userIdCreateTs = createdInfo.get("created_ts").getAsLong();
                    createTsV = userIdCreateTs;
                    mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder()
                            .logLevel(CGLog.LogLevel.d)
                            .logs("userIdCreateTs:" + userIdCreateTs)
                            .build());
                    // For an offline new_user event the earlier of the stored creation time and
                    // the first launch time wins; for example, 1000 and 800 give 800. createTsV
                    // follows, so the RUM trace reports the same value.
                    if(ContextConstantUtils.isOffLineMode()
                            && eventName.equals("new_user")){
                        userIdCreateTs = Math.min(userIdCreateTs, LocalStorageUtils.getFirstLaunchTs(activity));
                        createTsV = userIdCreateTs;
                    }
                    this.properties.addProperty("install_ts", String.valueOf(userIdCreateTs));
                } else {
                    // stored record belongs to another user: use the app install time
                    this.properties.addProperty("install_ts", String.valueOf(appInstallTs > 0 ? appInstallTs : System.currentTimeMillis()));
                }
            } else {
                // no stored creation record: use the first launch time
                this.properties.addProperty("install_ts", LocalStorageUtils.getFirstLaunchTs(activity));
            }
            String timezone = DeviceUtils.getCurrentTimeZone();
            this.properties.addProperty("time_zone", timezone);
            String adid = "";
            // The Adjust id is looked up by reflection. When that fails it is logged and adid
            // stays empty, and this inner catch lets the remaining properties still be added.
            try {
                adid = (String) ReflectionUtils.invokeInstanceMethod("com.caltanix.sdk.marketing.adjust.CGAdjustHelper", "getAdjustId", null, new Object[0]);
            } catch(Exception e){
                mLogUtil.logToTerminal(mLogUtil.setBuilder()
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.d)
                        .methodName("BiBaseEvent")
                        .eTag("bi-data-send-sucess")
                        .logs(String.format("ADJUST module not support(%s)", e.getLocalizedMessage()))
                        .build());
            }
            this.properties.addProperty("adid", StringUtils.convertNullToEmpty(adid));
            // os_sdk_number is the numeric API level, while most other values here are strings.
            this.properties.addProperty("os_sdk_number", android.os.Build.VERSION.SDK_INT);
            String hashSign = DeviceUtils.getSHA1Signature(activity);
            this.properties.addProperty("sha-1", hashSign);
            String distinctId = DeviceUtils.getDistinctId(activity);
            this.properties.addProperty("sdk_distinct_id", distinctId);
            this.properties.addProperty("ip", "");
            this.properties.addProperty("ua", SystemUtil.getWebAgent());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The RUM trace carries createTsV, which stays 0 unless a stored record matched the
        // current user.
        if (this.eventName.equals("new_user")) {
            JsonObject createdTs = new JsonObject();
            createdTs.addProperty("created_ts", createTsV);
            createdTs.addProperty("fpid", userId);
            new RumTraceNormalEvent(eventName, createdTs).trace();
        }
    }

    /**
     * eventTag is dereferenced here, so it must be non-null. toString builds the logged text and
     * also nests properties into attributes before CGBi receives the event.
     */
    public void trace() {
        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder()
                .logLevel(CGLog.LogLevel.d)
                .logs(LogUtil.getJsonFormate(this.toString(), "BI Trace event"))
                .build());
        if(eventTag.equals(EventTag.Core)){
            // Core events are also passed to VerificationUtils with the serialized JSON and the
            // value 1, before the normal send.
            VerificationUtils.BiSendToPc(eventName,this.toString(),1);
        }
        CGBi.getInstance().traceEvent(this);
    }

    public JsonObject getAttributes() {
        return attributes;
    }

    public JsonObject getProperties() {
        return properties;
    }

    public EventTag getEventTag(){
        return eventTag;
    }

    /**
     * Each call re-adds properties under the properties key, replacing the previous entry. From
     * the first call on, attributes therefore contain the nested object, also as seen through
     * getAttributes. Returns an empty string if serialization fails.
     */
    public String toString() {
        try {
            this.attributes.add("properties", properties);
            return this.attributes.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
