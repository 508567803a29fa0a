/*
 * Holds the request URL and a JSON parameter object for building an Adjust short link. Instances
 * come only from the nested Builder, whose setters write non-empty values under fixed keys on top
 * of the seeded os and type entries. The getters read those keys back, returning "" when a key is
 * absent. isAvailable checks five required values and logs the names of the missing ones as an
 * error, and getType tags the config as Adjust.
 */
package com.caltanix.sdk.shortlink.config;

import android.text.TextUtils;

import com.caltanix.sdk.shortlink.CGBuildShortLinkType;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.google.gson.JsonObject;

public class CGSLAdjustConfig extends CGShortLinkBaseConfig {

    protected static final String LOG_TAG = CGSLAdjustConfig.class.getSimpleName();

    /**
     * JSON keys under which the Builder stores the Adjust values; the matching getters read the
     * same keys.
     */
    public final static String TRACKING_CODE_IOS = "adjust_trace_code_ios";      // adjust tag
    public final static String TRACKING_CODE_ANDROID = "adjust_trace_code_android";   // adjust tag
    public final static String CAMPAIGN = "campaign";          // adjust
    public final static String ADGROUP = "adgroup";           // adjust
    public final static String CREATIVE = "creative";          // adjust
    public final static String SCENE = "scene";             // adjust

    /**
     * Only the Builder can create instances, and it always creates mJsonObject first, so the
     * getters here read it without a null check.
     */
    private CGSLAdjustConfig() {
    }

    @Override
    public String getRequestUrl() {
        return mRequestUrl;
    }

    @Override
    public String getParamsJson() {
        return mJsonObject.toString();
    }

    @Override
    public String getDomain() {
        // The Builder never writes host, deep_link, app_store_id, package_name or ios_bundle_id,
        // so for a config it builds these overrides return "".
        if (mJsonObject.has("host")) {
            return mJsonObject.get("host").getAsString();
        }
        return "";
    }

    @Override
    public String getBaseLink() {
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
     * These private getters feed only isAvailable; each maps an absent key to "".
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

    /**
     * Tracker codes, campaign, adgroup, creative and scene are optional: isAvailable never checks
     * them, and each returns "" when the Builder skipped it.
     */
    public String getTrackerIOS() {
        if (mJsonObject.has(TRACKING_CODE_IOS)) {
            return mJsonObject.get(TRACKING_CODE_IOS).getAsString();
        }
        return "";
    }

    public String getTrackerAndroid() {
        if (mJsonObject.has(TRACKING_CODE_ANDROID)) {
            return mJsonObject.get(TRACKING_CODE_ANDROID).getAsString();
        }
        return "";
    }

    public String getCampaign() {
        if (mJsonObject.has(CAMPAIGN)) {
            return mJsonObject.get(CAMPAIGN).getAsString();
        }
        return "";
    }

    public String getAdgroup() {
        if (mJsonObject.has(ADGROUP)) {
            return mJsonObject.get(ADGROUP).getAsString();
        }
        return "";
    }

    public String getCreative() {
        if (mJsonObject.has(CREATIVE)) {
            return mJsonObject.get(CREATIVE).getAsString();
        }
        return "";
    }

    public String getScene() {
        if (mJsonObject.has(SCENE)) {
            return mJsonObject.get(SCENE).getAsString();
        }
        return "";
    }

    @Override
    public boolean isAvailable(StringBuilder errorParameters) {
        // A null argument is swapped for a local builder, so the caller then gets back no list of
        // missing names.
        if(errorParameters == null) {
            errorParameters = new StringBuilder();
        }

        // Every check runs even after one fails, so all the gaps are reported in one pass, each
        // name followed by a comma.
        boolean isNotEmpty = true;
        if(isEmpty(getRequestUrl())) {
            errorParameters.append("RequestUrl,");
            isNotEmpty = false;
        }
        if(isEmpty(getSenderId())) {
            errorParameters.append("SenderId,");
            isNotEmpty = false;
        }
        if(isEmpty(getAppId())) {
            errorParameters.append("AppId,");
            isNotEmpty = false;
        }
        if(isEmpty(getDataVersion())) {
            errorParameters.append("DataVersion,");
            isNotEmpty = false;
        }
        if(isEmpty(getGameId())) {
            errorParameters.append("GameId,");
            isNotEmpty = false;
        }

        // Example: with AppId and GameId missing, the text becomes "AppId,GameId,are lost!" and
        // the log reads "Missing required parametersAppId,GameId,are lost!" with no space.
        if(!isNotEmpty) {
            errorParameters.append("are lost!");
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.TOOLS_MODULE)
                    .methodName("isAvailable").logLevel(CGLog.LogLevel.e)
                    .logs(String.format("Missing required parameters%s", errorParameters)).build());
        }
        return isNotEmpty;
    }

    @Override
    public CGBuildShortLinkType getType() {
        return CGBuildShortLinkType.CGBuildShortLinkTypeAdjust;
    }

    public static class Builder {
        private CGSLAdjustConfig config;

        /**
         * Every params JSON starts with os "android" and type "adjust"; the request URL is kept
         * outside the JSON and returned by getRequestUrl.
         */
        public Builder(String requestUrl) {
            config = new CGSLAdjustConfig();
            config.mJsonObject = new JsonObject();
            config.mJsonObject.addProperty("os", "android");
            config.mJsonObject.addProperty("type", "adjust");
            config.mRequestUrl = requestUrl;
        }

        /**
         * Setters skip null or empty input and leave the key absent; a later non-empty call for
         * the same key overwrites the earlier value.
         */
        public Builder setAppId(String appId) {
            if ( !TextUtils.isEmpty(appId) )
                config.mJsonObject.addProperty("app_id", appId);
            return this;
        }

        public Builder setDataVersion(String dataVersion) {
            if ( !TextUtils.isEmpty(dataVersion) )
                config.mJsonObject.addProperty("data_version", dataVersion);
            return this;
        }

        public Builder setGameId(String gameId) {
            if ( !TextUtils.isEmpty(gameId) )
                config.mJsonObject.addProperty("game_id", gameId);
            return this;
        }

        public Builder setTrackerIOS(String trackerIOS) {
            if ( !TextUtils.isEmpty(trackerIOS) )
                config.mJsonObject.addProperty(TRACKING_CODE_IOS, trackerIOS);
            return this;
        }

        public Builder setTrackerAndroid(String trackerAndroid) {
            if ( !TextUtils.isEmpty(trackerAndroid) )
                config.mJsonObject.addProperty(TRACKING_CODE_ANDROID, trackerAndroid);
            return this;
        }

        public Builder setCampaign(String campaign) {
            if ( !TextUtils.isEmpty(campaign) )
                config.mJsonObject.addProperty(CAMPAIGN, campaign);
            return this;
        }

        public Builder setPayload(String payload) {
            if ( !TextUtils.isEmpty(payload) )
                config.mJsonObject.addProperty("payload", config.isEmpty(payload) ? "" : payload);
            return this;
        }

        public Builder setAdgroup(String adgroup) {
            if ( !TextUtils.isEmpty(adgroup) )
                config.mJsonObject.addProperty(ADGROUP, adgroup);
            return this;
        }

        public Builder setCreative(String creative) {
            if ( !TextUtils.isEmpty(creative) )
                config.mJsonObject.addProperty(CREATIVE, creative);
            return this;
        }

        public Builder setScene(String scene) {
            if ( !TextUtils.isEmpty(scene) )
                config.mJsonObject.addProperty(SCENE, scene);
            return this;
        }

        /**
         * Sender id is one of the five values isAvailable requires, so skipping this call or
         * passing an empty value makes validation fail.
         */
        public Builder senderId(String senderId) {
            if ( !TextUtils.isEmpty(senderId) )
                config.mJsonObject.addProperty("sender_id", senderId);
            return this;
        }

        /**
         * Returns the Builder's own instance without validating it; call isAvailable before use.
         * Setters called after build still change the returned config.
         */
        public CGSLAdjustConfig build() {
            return config;
        }
    }

}
