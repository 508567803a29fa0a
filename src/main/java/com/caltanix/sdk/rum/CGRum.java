/*
 * Holds the single RUM module instance. initialize reads the log endpoint and app credentials from
 * the config and marks the module ready. traceEvent posts an event's text to that endpoint.
 * traceServiceMonitoring and traceLog build the properties of a "service_monitoring" or "sdk_log"
 * event and call trace() on it. traceEvent and traceLog do nothing until initialize has completed.
 */
package com.caltanix.sdk.rum;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.caltanix.sdk.BaseModule;
import com.caltanix.sdk.rum.events.RumBaseEvent;
import com.caltanix.sdk.rum.events.RumTraceNormalEvent;
import com.caltanix.sdk.rumproxy.CGRumImpl;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.CGLogUtil;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.NetworkUtils;
import com.caltanix.sdk.utils.StringUtils;
import com.google.gson.JsonObject;

import org.json.JSONObject;

/**
 * RUM 模块：按配置（endpoint, app_id, app_key, app_version）把 RUM 事件签名后发送到日志服务器。
 * Its own logs are terminal-only, so a failed report never produces another rum log.
 */
public class CGRum extends BaseModule {

    private static final String LOG_TAG = "CGRum";
    /**
     * Formats to "7.0.12.0.0", which is logged when the module initializes.
     */
    private static final String SUB_MODULE_VERSION = String.format("%s.%s", "7.0.12.0", 0);
    /**
     * Terminal logger under module "rum"; the module's own messages go only to the terminal.
     */
    private static CGLogUtil mLogUtil = new CGLogUtil("rum", LOG_TAG);
    private static final CGRum instance = new CGRum();

    private String appId;
    private String appKey;
    private String appVersion;
    private String endpoint;

    public static CGRum getInstance() {
        return instance;
    }

    @Override
    public void initialize(JSONObject config) throws Exception {
        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder()
                .logLevel(CGLog.LogLevel.d).logs(String.format("Module:%s,Version:%s", LOG_TAG, SUB_MODULE_VERSION))
                .build());
        moduleConfig = config;
        // getString throws JSONException when a key is missing; the exception reaches the caller
        // before moduleInitialized is set, so the module stays inactive even though moduleConfig
        // was already stored.
        endpoint = config.getString("endpoint");
        appId = config.getString("app_id");
        appKey = config.getString("app_key");
        appVersion = config.getString("app_version");
        moduleInitialized = true;
    }

    public String getAppId() {
        return appId;
    }

    /**
     * @return the RUM data version sent with every event
     */
    public String getAppVersion() {
        return appVersion;
    }

    /**
     * Sends one event to the log endpoint as ?tag=app_id&timestamp=ts&num=1&signature=
     * md5(app_id + ts + app_key), ts being the event's own ts. A failure is only logged.
     */
    public void traceEvent(RumBaseEvent event, CGRumImpl.RumType type) {
        // Events sent before initialize are dropped, not queued.
        if (!moduleInitialized) {
            return;
        }
        JsonObject attributes = event.getAttributes();
        // The event's own "ts" attribute is read as a string. When it is absent, the current epoch
        // time in milliseconds is used instead, and the same value goes into the URL signature.
        String timestamp = attributes.has("ts") ? attributes.get("ts").getAsString() : String.valueOf(System.currentTimeMillis());
        // The text is taken once as a final value, so the error callback logs exactly the body
        // that was posted.
        final String body = event.toString();
        NetworkUtils.postLog(endpoint, appId, appKey, timestamp, body, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d)
                        .logs(String.format("rum %s event sent: %s", type, response)).build());
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.e)
                        .logs(String.format("rum %s event failed: %s, event = %s", type, error, body)).build());
            }
        });
    }

    /**
     * Reports one request to a service: its outcome ("success"/"failure") as http_status, timing,
     * sizes and response text.
     */
    public void traceServiceMonitoring(String serviceName, String httpUrl, String httpStatus, int httpLatency,
                                       int requestSize, int responseSize, String errorCode, String requestId,
                                       String source, long requestTs, long responseTs, String extra) {
        // Unlike traceLog, null strings are not replaced here; Gson stores a null string as JSON
        // null.
        JsonObject properties = new JsonObject();
        properties.addProperty("service_name", serviceName);
        properties.addProperty("http_url", httpUrl);
        properties.addProperty("http_status", httpStatus);
        properties.addProperty("http_latency", httpLatency);
        properties.addProperty("request_size", requestSize);
        properties.addProperty("response_size", responseSize);
        properties.addProperty("error_code", errorCode);
        properties.addProperty("request_id", requestId);
        properties.addProperty("source", source);
        properties.addProperty("request_ts", requestTs);
        properties.addProperty("response_ts", responseTs);
        properties.addProperty("extra", extra);
        // No initialized check is made at this point; whether the event is sent depends on trace()
        // and traceEvent.
        new RumTraceNormalEvent("service_monitoring", properties).trace();
    }

    /**
     * Reports a log marked rum (LogUtil.terminal calls it) as an "sdk_log" event.
     */
    public void traceLog(CGNormalReportLog log) {
        // Logs marked rum that arrive before initialize are dropped.
        if (!moduleInitialized) {
            return;
        }
        JsonObject properties = new JsonObject();
        properties.addProperty("module", StringUtils.convertNullToEmpty(log.getModule()));
        properties.addProperty("tag", StringUtils.convertNullToEmpty(log.getTag()));
        // String.valueOf turns a null level into the text "null" rather than an empty string.
        properties.addProperty("log_level", String.valueOf(log.getLogLevel()));
        properties.addProperty("method_name", StringUtils.convertNullToEmpty(log.getMethodName()));
        properties.addProperty("e_tag", StringUtils.convertNullToEmpty(log.getETag()));
        properties.addProperty("event_params", StringUtils.convertNullToEmpty(log.getEventParams()));
        // error_code is added as it comes, without the null-to-empty step applied to the text
        // fields.
        properties.addProperty("error_code", log.getErrorCode());
        properties.addProperty("current_state", StringUtils.convertNullToEmpty(log.getCurrentState()));
        properties.addProperty("logs", StringUtils.convertNullToEmpty(log.getLogs()));
        new RumTraceNormalEvent("sdk_log", properties).trace();
    }
}
