package com.caltanix.sdk.typecollection;

/**
 * 单独上报的推送事件名，及其上报时使用的 tag 与签名 key
 */
public enum BiSingleEventName {
    /**
     * Each key goes into the request signature with the tag and a timestamp, so changing one
     * changes every signature sent for that event.
     */
    open("push_open", "push_open_key"),
    delivered("push_delivered", "push_delivered_key");

    private final String tag;
    private final String key;

    BiSingleEventName(String tag, String key) {
        this.tag = tag;
        this.key = key;
    }

    /**
     * @return the tag sent in the request url
     */
    public String getTag() {
        return tag;
    }

    /**
     * @return the key the request signature is made with
     */
    public String getKey() {
        return key;
    }
}
