/*
 * Assembles the JSON payloads used for BI attribution and checks caller-supplied attribution
 * names. Two builders produce Gson objects. One reuses the property set of a freshly built
 * new-user event. The other gathers device, advertising-id, language and install data directly. A
 * third builds an org.json envelope of event, timestamp, session and user. getAvailableParams
 * keeps only keys that pass the parameter-name check. Every builder catches its own exceptions and
 * returns whatever it had filled in up to that point.
 */
package com.caltanix.sdk.bi.data;

import android.app.Activity;
import android.text.TextUtils;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.bi.CGBi;
import com.caltanix.sdk.bi.CGSDKBiSession;
import com.caltanix.sdk.bi.events.BiBaseEvent;
import com.caltanix.sdk.bi.events.BiKpiNewUserEvent;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.LanguageResourceUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.SystemUtil;
import com.google.gson.JsonObject;

import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class CGBiDataMsg implements Proguard {

    public static final String CG_BI_DATA_TAG = "bi_data";

    public static JsonObject getBiProperties() {
        JsonObject data = new JsonObject();
        try {
            // Building the event runs the whole BiBaseEvent constructor, so the result carries all
            // of its common properties. data_from is then removed, and session_id is added only
            // when a session id exists.
            BiBaseEvent event = new BiKpiNewUserEvent();
            data = event.getProperties();
            String sessionId = CGSDKBiSession.getSessionId();
            if (!TextUtils.isEmpty(sessionId)) {
                data.addProperty("session_id", sessionId);
            }
            if (data.has("data_from")) {
                data.remove("data_from");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    public static JsonObject getSelfAttributionBaseData() {
        JsonObject data = new JsonObject();
        try {
            Activity activity = ContextConstantUtils.getCurrentActivity();
            String sessionId = CGSDKBiSession.getSessionId();
            if (!TextUtils.isEmpty(sessionId)) {
                data.addProperty("session_id", sessionId);
            }
            // Version name and code are joined by a dot, so name 1.2.0 with code 15 gives
            // 1.2.0.15.
            String appVersion = DeviceUtils.getGameVersionName(activity) + "." +
                    DeviceUtils.getGameVersionCode(activity);
            data.addProperty("app_version", appVersion);
            data.addProperty("os", DeviceUtils.getOsName());
            data.addProperty("os_version", DeviceUtils.getOsVersion());
            data.addProperty("android_id", DeviceUtils.getAndroidId(activity));
            data.addProperty("device", DeviceUtils.getDeviceName());
            // China builds read oaid from dd_oaid_tag. Other builds add gaid and take oaid from
            // huawei_oaid. Each key is set only when its value is non-empty.
            if (ContextConstantUtils.IS_CHINA) {
                String oaid = LocalStorageUtils.retrieve(activity, "dd_oaid_tag", null);
                if (!TextUtils.isEmpty(oaid)) {
                    data.addProperty("oaid", oaid);
                }
            } else {
                String gaid = CGBi.getInstance().getGooglePlayAdId();
                if (!TextUtils.isEmpty(gaid)) {
                    data.addProperty("gaid", gaid);
                }
                String huaweiOaid = LocalStorageUtils.retrieve(activity, "huawei_oaid", null);
                if (!TextUtils.isEmpty(huaweiOaid)) {
                    data.addProperty("oaid", huaweiOaid);
                }
            }
            String gameLanguage = LanguageResourceUtils.getGameLanguageCode();
            if (!TextUtils.isEmpty(gameLanguage)) {
                // The game's language takes priority; the system language code is used only when
                // the game has none.
                data.addProperty("lang", gameLanguage);
            } else {
                data.addProperty("lang", SystemUtil.getLanguageCode());
            }
            // A stored network install source is used only when CGBi reports none; if both are
            // empty the key is left out.
            String source = CGBi.getInstance().getInstallSource();
            if (!TextUtils.isEmpty(source)) {
                data.addProperty("install_source", source);
            } else {
                String networkSource = LocalStorageUtils.retrieve(ContextConstantUtils.getCurrentActivity(), "install_source_network", null);
                if (!TextUtils.isEmpty(networkSource)) {
                    data.addProperty("install_source", networkSource);
                }
            }
            // An exception in any of these calls skips the remaining keys, and the partly filled
            // object is still returned.
            data.addProperty("install_ts", SystemUtil.getFirstInstallTime(ContextConstantUtils.getCurrentActivity()));
            data.addProperty("sdk_distinct_id", DeviceUtils.getDistinctId(activity));
            data.addProperty("ua", SystemUtil.getWebAgent());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    public static JSONObject getBiAttributionData(String event, long ts) {
        JSONObject data = new JSONObject();
        try {
            String version = CGBi.getDataVersion();
            // An empty or null data version is sent as 2.0. With org.json, putting a null value
            // removes the key, so a null session id or app tag leaves that key out.
            data.put("data_version", TextUtils.isEmpty(version) ? "2.0" : version);
            data.put("session_id", CGSDKBiSession.getSessionId());
            data.put("app_id", CGBi.getAppTag());
            data.put("ts", ts);
            data.put("event", event);
            String uid = LocalStorageUtils.retrieve(ContextConstantUtils.getActiveContext(), ContextConstantUtils.KEY_RECENTLY_USERID, null);
            // When no last-known user id is stored, user_id is sent as the literal unknown.
            data.put("user_id", TextUtils.isEmpty(uid) ? "unknown" : uid);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Accepts exactly event_1 through event_30. event_07 fails because the single-digit
     * alternative excludes zero, and event_31 fails because only 30 is allowed after the 2x range.
     */
    public static boolean isAvailableSelfAttributionEventName(String eventName) {
        Pattern p = Pattern.compile("^event_(?:[1-9]|[12]\\d|30)$");
        Matcher m = p.matcher(eventName);
        if (m.matches())
            return true;
        else
            return false;
    }

    /**
     * Accepts exactly param_1 through param_10; param_0, param_01 and param_11 all fail.
     */
    public static boolean isAvailableSelfAttributionParamName(String paramName) {
        Pattern p = Pattern.compile("^param_(?:[1-9]|10)$");
        Matcher m = p.matcher(paramName);
        if (m.matches())
            return true;
        else
            return false;
    }

    /**
     * Returns null for null input. Otherwise it returns a new object holding only keys that pass
     * the parameter-name check, each value stringified with String.valueOf; for example {param_1:
     * 5, foo: 1} yields {param_1: "5"}. A failure on one key is printed and the loop moves on.
     */
    public static JSONObject getAvailableParams(JSONObject jsonParams) {
        if (jsonParams == null) {
            return null;
        }
        JSONObject params = new JSONObject();
        Iterator<String> it = jsonParams.keys();
        while (it.hasNext()) {
            try {
                String key = it.next();
                if (isAvailableSelfAttributionParamName(key)) {
                    params.put(key, String.valueOf(jsonParams.get(key)));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return params;
    }
}
