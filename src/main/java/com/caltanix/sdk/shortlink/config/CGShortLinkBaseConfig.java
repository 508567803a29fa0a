package com.caltanix.sdk.shortlink.config;

import com.caltanix.sdk.shortlink.CGBuildShortLinkType;
import com.google.gson.JsonObject;

/**
 * Base of the short-link configs. Each subclass's Builder fills mJsonObject (sent as the request
 * body by getParamsJson) and mRequestUrl; the getters read the values back from mJsonObject.
 */
public abstract class CGShortLinkBaseConfig {

    /**
     * The subclass's Builder sets this. The getters and getParamsJson read it, so it must be
     * filled before either is called.
     */
    protected JsonObject mJsonObject;
    protected String mRequestUrl;

    public abstract String getRequestUrl();

    public abstract String getParamsJson();

    public abstract String getDomain();

    public abstract String getBaseLink();

    public abstract String getPayLoad();

    public abstract String getAppleAppStoreId();

    public abstract String getAndroidPackageName();

    public abstract String getIosBundleId();

    public abstract String getSenderId();

    /**
     * Appends the name of every missing required value to errorParameters and returns false if
     * any is missing.
     */
    public abstract boolean isAvailable(StringBuilder errorParameters);

    public abstract CGBuildShortLinkType getType();

    /**
     * null and "" both count as empty.
     */
    protected boolean isEmpty(String value) {
        // Whitespace is not empty: " " counts as a value.
        return value == null || value.length() == 0;
    }
}
