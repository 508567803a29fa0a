package com.caltanix.sdk.rum.events;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

/**
 * A normal RUM event: the base fields plus the given values, added to its properties.
 */
public class RumTraceNormalEvent extends RumBaseEvent {

    /**
     * @param event      event name
     * @param properties values added to the event's properties; may be null
     */
    public RumTraceNormalEvent(String event, JsonObject properties) {
        super(event);
        if (properties != null) {
            for (Map.Entry<String, JsonElement> entry : properties.entrySet()) {
                // Values are added after the base fields. JsonObject.add replaces a key the base
                // event already set with the given value.
                this.properties.add(entry.getKey(), entry.getValue());
            }
        }
    }
}
