package com.caltanix.sdk.bi;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.caltanix.sdk.BaseModule;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.bi.events.BiBaseEvent;
import com.caltanix.sdk.bi.events.EventTag;
import com.caltanix.sdk.domain.CGDomainConnectivityChecker;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.CGLogUtil;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.NetworkUtils;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;

import org.json.JSONObject;

/**
 * BI 模块：按配置（endpoint, app_tag, app_key, data_version）把 BI 事件签名后发送到日志服务器
 */
public class CGBi extends BaseModule {

    private static final String LOG_TAG = "CGBi";
    /**
     * Formats to "7.0.12.0.0".
     */
    private static final String SUB_MODULE_VERSION = String.format("%s.%s", "7.0.12.0", 0);
    /**
     * Data channel of BI events in CGDataControl.traceData; -1 means every channel.
     */
    private static final int BI_DATA_CHANNEL = 4;
    private static CGLogUtil mLogUtil = new CGLogUtil(CGNormalReportLog.BI_MODULE, LOG_TAG);
    private static final CGBi instance = new CGBi();

    private static String appTag;
    private static String dataVersion;
    private static boolean isSessionStarted = false;
    private String appKey;
    private String endpoint;

    public static CGBi getInstance() {
        return instance;
    }

    @Override
    public void initialize(JSONObject config) throws Exception {
        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder()
                .logLevel(CGLog.LogLevel.d).logs(String.format("Module:%s,Version:%s", LOG_TAG, SUB_MODULE_VERSION))
                .build());
        moduleConfig = config;
        // getString throws when endpoint, app_tag or app_key is missing. initialize then stops
        // before moduleInitialized is set, and traceEvent drops every event.
        endpoint = config.getString("endpoint");
        appTag = config.getString("app_tag");
        appKey = config.getString("app_key");
        // Falls back to "2.0" when data_version is absent.
        dataVersion = config.optString("data_version", "2.0");
        // the push reports of the caffeine module send the same app id
        LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), "bi_app_key", appTag);
        moduleInitialized = true;
        // Runs after moduleInitialized is set. The id arrives later, so getGooglePlayAdId can
        // still return the old value or null meanwhile.
        fetchGooglePlayAdId(ContextConstantUtils.getActiveContext());
    }

    /**
     * Asks Play services for the advertising id off the main thread and stores it for
     * getGooglePlayAdId; where there is none, the stored one stays and the reason is logged.
     */
    private static void fetchGooglePlayAdId(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Blocks and must not run on the main thread, hence the worker thread.
                    AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    LocalStorageUtils.save(context, "google_ad_id", info.getId());
                } catch (Exception e) {
                    // Play services missing or failing ends up here. The stored id is left
                    // untouched.
                    mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.e)
                            .logs("no advertising id: " + e).build());
                }
            }
        }).start();
    }

    public static String getAppTag() {
        return appTag;
    }

    public static String getDataVersion() {
        return dataVersion;
    }

    /**
     * @return whether a session_start event was traced and no session_end after it
     */
    public static boolean isIsSessionStarted() {
        return isSessionStarted;
    }

    /**
     * @return the log endpoint, or null before the module is initialized
     */
    public String getEndpoint() {
        return endpoint;
    }

    /**
     * @return the stored advertising id, or null
     */
    public String getGooglePlayAdId() {
        return LocalStorageUtils.retrieve(ContextConstantUtils.getActiveContext(), "google_ad_id", null);
    }

    /**
     * @return the installer package of this app as the package manager reports it, or null
     */
    public String getInstallSource() {
        Context context = ContextConstantUtils.getActiveContext();
        return context.getPackageManager().getInstallerPackageName(context.getPackageName());
    }

    /**
     * Sends one event to the log endpoint as ?tag=app_tag&timestamp=ts&num=1&signature=
     * md5(app_tag + ts + app_key); ts is the event's own ts, so both match. A failed request is
     * logged and the endpoint's domain is checked again; the event is not retried.
     */
    public void traceEvent(BiBaseEvent event) {
        // Events before initialize are dropped, not queued.
        if (!moduleInitialized) {
            mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.e)
                    .logs("BI module not initialized, event dropped: " + event.getAttributes().get("event")).build());
            return;
        }
        JsonObject attributes = event.getAttributes();
        // With no "event" attribute the name is "", and the session flag does not change.
        String eventName = attributes.has("event") ? attributes.get("event").getAsString() : "";
        // The flag flips when the event is traced, before the server accepts it.
        if ("session_start".equals(eventName)) {
            isSessionStarted = true;
        } else if ("session_end".equals(eventName)) {
            isSessionStarted = false;
        }
        // Without a "ts" attribute the current time in milliseconds is used. The signature and the
        // query then still share one value.
        String timestamp = attributes.has("ts") ? attributes.get("ts").getAsString() : String.valueOf(System.currentTimeMillis());
        final String body = event.toString();
        NetworkUtils.postLog(endpoint, appTag, appKey, timestamp, body, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d)
                        .logs("bi event sent: " + response).build());
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.e)
                        .logs("bi event failed: " + error + ", event = " + body).build());
                // Only a domain check follows. The event itself is lost.
                CGDomainConnectivityChecker.getInstance().retryCheckModuleDomain(CGNormalReportLog.BI_MODULE);
            }
        });
    }

    /**
     * Events whose channel bits include the BI channel (or of every channel) are traced as BI events with that name, the
     * params added to their properties.
     */
    @Override
    public void onTraceData(String eventName, JSONObject params, int whichDataChannel) {
        // Bit test on the channel mask: 5 (1|4) and -1 pass, 3 (1|2) returns here.
        if (whichDataChannel != -1 && (whichDataChannel & BI_DATA_CHANNEL) == 0) {
            return;
        }
        try {
            BiBaseEvent event = new BiBaseEvent(eventName, EventTag.Core);
            if (params != null) {
                // Round-trips through a string into Gson. A params key equal to an existing
                // property replaces that property's value.
                for (Map.Entry<String, JsonElement> entry : JsonParser.parseString(params.toString()).getAsJsonObject().entrySet()) {
                    event.getProperties().add(entry.getKey(), entry.getValue());
                }
            }
            event.trace();
        } catch (Exception e) {
            mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.e)
                    .logs(String.format("bi onTraceData %s failed: %s", eventName, e)).build());
        }
    }
}
