package com.caltanix.sdk.rum.events;

/**
 * RUM 事件数据模型，由使用 RUM 监控的模块持有
 */
public class RumEventModel {
}
