package com.caltanix.sdk.utils.LogUtils;

/**
 * 日志级别与日志类型
 */
public class CGLog {

    /**
     * d: debug, e: error, m: a notable message (printed as a warning)
     */
    public enum LogLevel {
        d, e, m
    }

    /**
     * rum: a log that is also meant for the RUM report; a log without a type stays in the terminal.
     */
    public enum LogType {
        /**
         * LogUtil compares against this single value to decide whether a log is also reported.
         */
        rum
    }
}
