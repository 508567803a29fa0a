package com.caltanix.sdk.rumproxy;

/**
 * RUM 上报实现的类型集合
 */
public class CGRumImpl {

    /**
     * The channel a RUM event is reported through.
     */
    public enum RumType {
        /**
         * The only channel; traceEvent uses it only in its log lines.
         */
        RUM_NORMAL
    }
}
