/*
 * Holds one immutable log record, built through its nested Builder and printed by
 * LogUtil.terminal. The Builder starts at level d with no log type and error code 0;
 * LogUtil.terminal treats an empty methodName, eTag, eventParams or currentState, or a code of 0,
 * as absent and leaves it out. Setting the log type to rum is what makes LogUtil.terminal also
 * report the record through CGRum.
 */
package com.caltanix.sdk.utils.LogUtils.bean;

import com.caltanix.sdk.utils.LogUtils.CGLog;

/**
 * 通用日志实体，由 Builder 创建，交给 LogUtil.terminal 输出
 */
public class CGNormalReportLog {

    /**
     * Module names for the Builder; LogUtil.terminal prints the module in brackets, as in
     * "[account]".
     */
    public static final String ACCOUNT_MODULE = "account";
    public static final String BI_MODULE = "bi";
    public static final String CAFFEINE_MODULE = "caffeine";
    public static final String CORE_MODULE = "core";
    public static final String MARKETING_MODULE = "marketing";
    public static final String TOOLS_MODULE = "tools";

    private final String tag;
    private final String module;
    private final CGLog.LogLevel logLevel;
    private final CGLog.LogType logType;
    private final String logs;
    private final String methodName;
    private final String eTag;
    private final String eventParams;
    /**
     * 0 means no code, and LogUtil.terminal leaves out " code:" for it, so a real code of 0 cannot
     * appear in the output.
     */
    private final int errorCode;
    private final String currentState;

    /**
     * Copies each builder field when build is called, so later changes to the builder leave a
     * built log unchanged.
     */
    private CGNormalReportLog(Builder builder) {
        this.tag = builder.tag;
        this.module = builder.module;
        this.logLevel = builder.logLevel;
        this.logType = builder.logType;
        this.logs = builder.logs;
        this.methodName = builder.methodName;
        this.eTag = builder.eTag;
        this.eventParams = builder.eventParams;
        this.errorCode = builder.errorCode;
        this.currentState = builder.currentState;
    }

    public String getTag() {
        return tag;
    }

    public String getModule() {
        return module;
    }

    public CGLog.LogLevel getLogLevel() {
        return logLevel;
    }

    /**
     * @return the log type, or null for a log that only goes to the terminal
     */
    public CGLog.LogType getLogType() {
        return logType;
    }

    public String getLogs() {
        return logs;
    }

    public String getMethodName() {
        return methodName;
    }

    public String getETag() {
        return eTag;
    }

    public String getEventParams() {
        return eventParams;
    }

    /**
     * @return the error code, 0 when none was set
     */
    public int getErrorCode() {
        return errorCode;
    }

    public String getCurrentState() {
        return currentState;
    }

    public static class Builder {
        private String tag;
        private String module;
        /**
         * Unless it is changed, a log prints at debug level through Log.d.
         */
        private CGLog.LogLevel logLevel = CGLog.LogLevel.d;
        /**
         * Null keeps the log in logcat only; rum also sends it through CGRum.
         */
        private CGLog.LogType logType;
        private String logs;
        private String methodName;
        private String eTag;
        private String eventParams;
        private int errorCode;
        private String currentState;

        /**
         * @param tag    logcat tag
         * @param module module name, e.g. ACCOUNT_MODULE
         */
        public Builder(String tag, String module) {
            // Neither argument is checked; a null module prints as "[null]".
            this.tag = tag;
            this.module = module;
        }

        public Builder module(String module) {
            this.module = module;
            return this;
        }

        public Builder logLevel(CGLog.LogLevel logLevel) {
            this.logLevel = logLevel;
            return this;
        }

        public Builder logType(CGLog.LogType logType) {
            this.logType = logType;
            return this;
        }

        public Builder logs(String logs) {
            this.logs = logs;
            return this;
        }

        public Builder methodName(String methodName) {
            this.methodName = methodName;
            return this;
        }

        public Builder eTag(String eTag) {
            this.eTag = eTag;
            return this;
        }

        public Builder eventParams(String eventParams) {
            this.eventParams = eventParams;
            return this;
        }

        public Builder errorCode(int errorCode) {
            this.errorCode = errorCode;
            return this;
        }

        public Builder currentState(String currentState) {
            this.currentState = currentState;
            return this;
        }

        /**
         * Can be called repeatedly; each call gives a separate snapshot of the builder's current
         * fields.
         */
        public CGNormalReportLog build() {
            return new CGNormalReportLog(this);
        }
    }
}
