/*
 * Holds the parameters for a Firebase short-link request as one Gson JsonObject plus a request
 * URL, both kept in inherited fields. The nested Builder is the only way to create an instance.
 * Its constructor seeds the object with os=android and type=firebase, each setter writes one
 * string property, and build hands back the same instance it has been filling. The overridden
 * getters read those properties back by key, and getParamsJson serializes the whole object.
 * isAvailable checks that nine required properties are non-empty before the config is used.
 */
package com.caltanix.sdk.shortlink.config;

import com.caltanix.sdk.shortlink.CGBuildShortLinkType;
import com.google.gson.JsonObject;

public class CGSLFirebaseConfig extends CGShortLinkBaseConfig {

    protected static final String LOG_TAG = "CGSLFirebaseConfig";

    /**
     * Private so that instances come only from Builder, which creates mJsonObject before any
     * getter can run.
     */
    private CGSLFirebaseConfig() {

    }

    @Override
    public String getRequestUrl(){
        return mRequestUrl;
    }
    @Override
    public String getParamsJson(){
        // Sends every property set so far, so the body also carries os, type and payload, none of
        // which isAvailable checks.
        return mJsonObject.toString();
    }

    @Override
    public String getDomain() {
        // The builder stores the domain under the key host, so this reads host. An absent key
        // yields an empty string rather than null, which isAvailable then reports as missing.
        if (mJsonObject.has("host")) {
            return mJsonObject.get("host").getAsString();
        }

        return "";
    }

    @Override
    public String getBaseLink() {
        // baseLink is stored under deep_link, not under a key named after the setter.
        if (mJsonObject.has("deep_link")) {
            return mJsonObject.get("deep_link").getAsString();
        }

        return "";
    }

    @Override
    public String getPayLoad() {
        if (mJsonObject.has("payload")) {
            return mJsonObject.get("payload").getAsString();
        }

        return "";
    }

    @Override
    public String getAppleAppStoreId() {
        if (mJsonObject.has("app_store_id")) {
            return mJsonObject.get("app_store_id").getAsString();
        }

        return "";
    }

    @Override
    public String getAndroidPackageName() {
        if (mJsonObject.has("package_name")) {
            return mJsonObject.get("package_name").getAsString();
        }

        return "";
    }

    @Override
    public String getIosBundleId() {
        if (mJsonObject.has("ios_bundle_id")) {
            return mJsonObject.get("ios_bundle_id").getAsString();
        }

        return "";
    }

    @Override
    public String getSenderId() {
        if (mJsonObject.has("sender_id")) {
            return mJsonObject.get("sender_id").getAsString();
        }
        return "";
    }

    /**
     * These three getters are private and read only by isAvailable, unlike the overridden ones
     * above.
     */
    private String getAppId() {
        if (mJsonObject.has("app_id")) {
            return mJsonObject.get("app_id").getAsString();
        }
        return "";
    }

    private String getDataVersion() {
        if (mJsonObject.has("data_version")) {
            return mJsonObject.get("data_version").getAsString();
        }
        return "";
    }


    private String getGameId() {
        if (mJsonObject.has("game_id")) {
            return mJsonObject.get("game_id").getAsString();
        }
        return "";
    }

    @Override
    public boolean isAvailable(StringBuilder errorMsg) {
        // A null argument is replaced by a local builder so the checks and the console message
        // still work, but the caller then gets no list of missing fields.
        if (errorMsg == null) {
            errorMsg = new StringBuilder();
        }
        boolean isAvailable = true;
        // Every check runs even after an earlier one fails, so the message names all missing
        // fields, each followed by a comma. For example, with only domain and game id empty it
        // prints domain,GameId,are lost! and returns false.
        if (isEmpty(getDomain())) {
            errorMsg.append("domain").append(",");
            isAvailable = false;
        }
        if (isEmpty(getBaseLink())) {
            errorMsg.append("BaseLink").append(",");
            isAvailable = false;
        }
        if (isEmpty(getAppleAppStoreId())) {
            errorMsg.append("AppleAppStoreId").append(",");
            isAvailable = false;
        }
        if (isEmpty(getAndroidPackageName())) {
            errorMsg.append("AndroidPackageName").append(",");
            isAvailable = false;
        }
        if (isEmpty(getIosBundleId())) {
            errorMsg.append("IosBundleId").append(",");
            isAvailable = false;
        }
        if (isEmpty(getSenderId())) {
            errorMsg.append("SenderId").append(",");
            isAvailable = false;
        }
        if (isEmpty(getAppId())) {
            errorMsg.append("AppId").append(",");
            isAvailable = false;
        }
        if (isEmpty(getDataVersion())) {
            errorMsg.append("DataVersion").append(",");
            isAvailable = false;
        }
        if (isEmpty(getGameId())) {
            errorMsg.append("GameId").append(",");
            isAvailable = false;
        }
        if (!isAvailable) {
            System.out.println(errorMsg.append("are lost!").toString());
        }
        return isAvailable;
    }

    @Override
    public CGBuildShortLinkType getType() {
        return CGBuildShortLinkType.CGBuildShortLinkTypeFirebase;
    }

    public static class Builder {
        /**
         * build returns this same object, so setter calls made on the builder after build still
         * change the config already handed out.
         */
        private CGSLFirebaseConfig config;

        public Builder(String requestUrl) {
            config = new CGSLFirebaseConfig();
            // region 默认值
            config.mJsonObject = new JsonObject();
            // These two keys are written before any setter runs, so every request body carries
            // them; no setter writes os or type.
            config.mJsonObject.addProperty("os", "android");
            config.mJsonObject.addProperty("type", "firebase");

            // endregion
            config.mRequestUrl = requestUrl;
        }

        public CGSLFirebaseConfig.Builder appId(String appId) {
            // Values that isEmpty treats as empty are stored as an empty string, so the key is
            // present after any setter call. Calling a setter twice replaces the earlier value.
            config.mJsonObject.addProperty("app_id", config.isEmpty(appId) ? "" : appId);
            return this;
        }

        public CGSLFirebaseConfig.Builder dataVersion(String dataVersion) {
            config.mJsonObject.addProperty("data_version", config.isEmpty(dataVersion) ? "" : dataVersion);
            return this;
        }

        public CGSLFirebaseConfig.Builder gameId(String gameId) {
            config.mJsonObject.addProperty("game_id", config.isEmpty(gameId) ? "" : gameId);
            return this;
        }

        public CGSLFirebaseConfig.Builder domain(String domain) {
            config.mJsonObject.addProperty("host", config.isEmpty(domain) ? "" : domain);
            return this;
        }

        public CGSLFirebaseConfig.Builder baseLink(String baseLink) {
            config.mJsonObject.addProperty("deep_link", config.isEmpty(baseLink) ? "" : baseLink);
            return this;
        }

        public CGSLFirebaseConfig.Builder payload(String payload) {
            config.mJsonObject.addProperty("payload", config.isEmpty(payload) ? "" : payload);
            return this;
        }

        public CGSLFirebaseConfig.Builder appStoreId(String appStoreId) {
            config.mJsonObject.addProperty("app_store_id", config.isEmpty(appStoreId) ? "" : appStoreId);
            return this;
        }

        public CGSLFirebaseConfig.Builder androidPackageName(String androidPackageName) {
            config.mJsonObject.addProperty("package_name", config.isEmpty(androidPackageName) ? "" : androidPackageName);
            return this;
        }

        public CGSLFirebaseConfig.Builder iosBundleId(String iosBundleId) {
            config.mJsonObject.addProperty("ios_bundle_id", config.isEmpty(iosBundleId) ? "" : iosBundleId);
            return this;
        }

        public CGSLFirebaseConfig.Builder senderId(String senderId) {
            config.mJsonObject.addProperty("sender_id", config.isEmpty(senderId) ? "" : senderId);
            return this;
        }

        public CGSLFirebaseConfig build() {

            return config;
        }
    }
}
