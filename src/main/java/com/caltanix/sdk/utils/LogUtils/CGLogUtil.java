package com.caltanix.sdk.utils.LogUtils;

import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;

/**
 * 按模块与标签预设的日志工具，省去每次填写 tag 和 module
 */
public class CGLogUtil {

    private final String module;
    private final String tag;

    /**
     * module and tag are fixed for the instance and passed to each builder it creates.
     */
    public CGLogUtil(String module, String tag) {
        this.module = module;
        this.tag = tag;
    }

    /**
     * A builder for a log that callers may also mark as rum.
     */
    public CGNormalReportLog.Builder setBuilder() {
        // Both builders start the same, with no log type; a caller makes a log rum through
        // logType.
        return new CGNormalReportLog.Builder(tag, module);
    }

    /**
     * A builder for a log that is only printed to the terminal (no log type set).
     */
    public CGNormalReportLog.Builder setTerminalBuilder() {
        return new CGNormalReportLog.Builder(tag, module);
    }

    public void logToTerminal(CGNormalReportLog log) {
        LogUtil.terminal(log);
    }
}
