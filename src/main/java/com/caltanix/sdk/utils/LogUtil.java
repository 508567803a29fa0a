package com.caltanix.sdk.utils;

import android.text.TextUtils;
import android.util.Log;

import com.caltanix.sdk.rum.CGRum;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 日志输出工具：写入 logcat；类型为 rum 的日志同时经 CGRum 上报
 */
public class LogUtil {

    /**
     * Set while a rum log is being reported, so logs written during that report are not reported.
     */
    private static final ThreadLocal<Boolean> reportingRum = new ThreadLocal<>();

    /**
     * d: debug, e: error, m: a notable message (printed as a warning)
     */
    public enum LogType {
        d, e, m
    }

    /**
     * Prints a log built by CGNormalReportLog.Builder, e.g.
     * "[rum][account][authenticate][account-login-callback] params:google state:success login ok".
     * A log of type rum is also reported through CGRum.
     */
    public static void terminal(CGNormalReportLog log) {
        StringBuilder msg = new StringBuilder();
        // A terminal-only log has no type, so it gets no leading "[rum]".
        if (log.getLogType() != null) {
            msg.append('[').append(log.getLogType()).append(']');
        }
        // The module is always printed, as "[null]" when it is unset.
        msg.append('[').append(log.getModule()).append(']');
        if (!TextUtils.isEmpty(log.getMethodName())) {
            msg.append('[').append(log.getMethodName()).append(']');
        }
        if (!TextUtils.isEmpty(log.getETag())) {
            msg.append('[').append(log.getETag()).append(']');
        }
        if (!TextUtils.isEmpty(log.getEventParams())) {
            msg.append(" params:").append(log.getEventParams());
        }
        // 0 means no code, so an error code of 0 is never printed.
        if (log.getErrorCode() != 0) {
            msg.append(" code:").append(log.getErrorCode());
        }
        if (!TextUtils.isEmpty(log.getCurrentState())) {
            msg.append(" state:").append(log.getCurrentState());
        }
        // The log text always comes last; a null text shows as "null".
        msg.append(' ').append(log.getLogs());

        LogType type;
        // Maps each CGLog.LogLevel to the LogType of the same name; d takes the default branch.
        switch (log.getLogLevel()) {
            case e:
                type = LogType.e;
                break;
            case m:
                type = LogType.m;
                break;
            default:
                type = LogType.d;
                break;
        }
        terminal(type, null, log.getTag(), msg.toString());
        // The guard stops recursion: a rum log written on this thread during traceLog is printed
        // but not reported again.
        if (log.getLogType() == CGLog.LogType.rum && reportingRum.get() == null) {
            reportingRum.set(Boolean.TRUE);
            try {
                CGRum.getInstance().traceLog(log);
            } finally {
                // Clearing the guard in finally keeps later rum logs on this thread reported even
                // when traceLog throws.
                reportingRum.remove();
            }
        }
    }

    /**
     * @param tr optional, its stack trace is printed after the message
     */
    public static void terminal(LogType type, Throwable tr, String tag, String msg) {
        // String.valueOf turns a null message into "null" before it is printed.
        msg = String.valueOf(msg);
        if (tr != null) {
            msg = msg + '\n' + Log.getStackTraceString(tr);
        }
        switch (type) {
            case e:
                Log.e(tag, msg);
                break;
            case m:
                Log.w(tag, msg);
                break;
            default:
                Log.d(tag, msg);
                break;
        }
    }

    /**
     * Indents a JSON object or array string under a title line; any other text is kept as it is.
     */
    public static String getJsonFormate(String json, String title) {
        String body = json;
        try {
            // A null json is returned as "null" under the title.
            String trimmed = json == null ? "" : json.trim();
            if (trimmed.startsWith("{")) {
                // toString(4) indents each level by 4 spaces.
                body = new JSONObject(trimmed).toString(4);
            } else if (trimmed.startsWith("[")) {
                body = new JSONArray(trimmed).toString(4);
            }
        } catch (JSONException e) {
            // Text that looks like JSON but does not parse is returned as given.
            body = json;
        }
        return title + "\n" + body;
    }
}
