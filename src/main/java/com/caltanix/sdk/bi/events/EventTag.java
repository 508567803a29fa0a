package com.caltanix.sdk.bi.events;

/**
 * BI 事件分类：Core 事件另外发送给验证工具
 */
public enum EventTag {
    /**
     * The only tag, so onTraceData events are tagged Core as well.
     */
    Core
}
