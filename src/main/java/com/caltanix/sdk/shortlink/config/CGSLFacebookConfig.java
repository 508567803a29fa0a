/*
 * Holds the request URL and a JSON parameter object for building a Facebook-share short link. The
 * nested Builder seeds fixed entries and defaults, then its setters write each value under a fixed
 * key, storing "" for missing input. The getters read those keys back. isAvailable requires
 * thirteen of them and prints the names of the missing ones, and getType tags the config as
 * Facebook.
 */
package com.caltanix.sdk.shortlink.config;

import com.caltanix.sdk.shortlink.CGBuildShortLinkType;
import com.google.gson.JsonObject;

public class CGSLFacebookConfig extends CGShortLinkBaseConfig {

    /**
     * JSON keys shared by the Builder setters and the private getters that read them back.
     */
    public static final String TITLE = "title";
    public static final String CONTENT = "content";
    public static final String IMAGE_URL = "img_url";
    public static final String ANDROID_MAIN_ACTIVITY = "android_class";

    // facebook params
    public static final String FACEBOOK_APP_ID = "facebook_app_id";
    public static final String IOS_SCHEMA_URL = "ios_url";

    @Override
    public String getRequestUrl() {
        return mRequestUrl;
    }

    @Override
    public String getParamsJson() {
        // Returns "" instead of failing when mJsonObject is null; the other getters read it
        // directly.
        return mJsonObject != null ? mJsonObject.toString() : "";
    }

    @Override
    public String getDomain() {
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
     * These private getters are used only by isAvailable, and each returns "" for an absent key.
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

    private String getImageUrl() {
        if (mJsonObject.has(IMAGE_URL)) {
            return mJsonObject.get(IMAGE_URL).getAsString();
        }
        return "";
    }

    private String getFacebookAppId() {
        if (mJsonObject.has(FACEBOOK_APP_ID)) {
            return mJsonObject.get(FACEBOOK_APP_ID).getAsString();
        }
        return "";
    }

    private String getAndroidMainActivity() {
        if (mJsonObject.has(ANDROID_MAIN_ACTIVITY)) {
            return mJsonObject.get(ANDROID_MAIN_ACTIVITY).getAsString();
        }
        return "";
    }

    private String getIosSchemaUrl() {
        if (mJsonObject.has(IOS_SCHEMA_URL)) {
            return mJsonObject.get(IOS_SCHEMA_URL).getAsString();
        }
        return "";
    }

    @Override
    public boolean isAvailable(StringBuilder errorParameters) {
        // A null argument is replaced by a local builder, so the caller then sees none of the
        // missing names.
        if(errorParameters == null) {
            errorParameters = new StringBuilder();
        }

        // Thirteen keys are checked; title, content, payload and the request URL are never
        // checked. Each missing name is followed by a comma, and every check runs, so all the gaps
        // are listed together.
        boolean isNotEmpty = true;
        if(isEmpty(getDomain())) {
            errorParameters.append("domain,");
            isNotEmpty = false;
        }
        if(isEmpty(getBaseLink())) {
            errorParameters.append("BaseLink,");
            isNotEmpty = false;
        }
        if(isEmpty(getAppleAppStoreId())) {
            errorParameters.append("AppleAppStoreId,");
            isNotEmpty = false;
        }
        if(isEmpty(getAndroidPackageName())) {
            errorParameters.append("AndroidPackageName,");
            isNotEmpty = false;
        }
        if(isEmpty(getIosBundleId())) {
            errorParameters.append("IosBundleId,");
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
        if(isEmpty(getImageUrl())) {
            errorParameters.append("ImageUrl,");
            isNotEmpty = false;
        }
        if(isEmpty(getAndroidMainActivity())) {
            errorParameters.append("AndroidMainActivity,");
            isNotEmpty = false;
        }
        if(isEmpty(getFacebookAppId())) {
            errorParameters.append("FacebookAppId,");
            isNotEmpty = false;
        }
        if(isEmpty(getIosSchemaUrl())) {
            errorParameters.append("IosSchemaUrl,");
            isNotEmpty = false;
        }

        // Example: with only the image URL unset, "ImageUrl,are lost!" is printed to standard
        // output, not to the SDK log as in the Adjust config.
        if(!isNotEmpty) {
            errorParameters.append("are lost!");
            System.out.println(errorParameters.toString());
        }
        return isNotEmpty;
    }

    @Override
    public CGBuildShortLinkType getType() {
        return CGBuildShortLinkType.CGBuildShortLinkTypeFacebook;
    }

    public static class Builder {

        private CGSLFacebookConfig config;

        /**
         * Seeds os, type "fbshare", data_version "2.0" and empty title, content and payload, so
         * these keys always appear in getParamsJson. data_version therefore passes isAvailable
         * even if dataVersion is never called.
         */
        public Builder(String requestUrl) {
            config = new CGSLFacebookConfig();
            config.mJsonObject = new JsonObject();
            config.mJsonObject.addProperty("os", "android");
            config.mJsonObject.addProperty("type", "fbshare");
            config.mJsonObject.addProperty("data_version", "2.0");
            config.mJsonObject.addProperty(TITLE, "");
            config.mJsonObject.addProperty(CONTENT, "");
            config.mJsonObject.addProperty("payload", "");
            config.mRequestUrl = requestUrl;
        }
        /**
         * These setters store null and "" alike as "", unlike the Adjust builder, which leaves the
         * key out; isAvailable reports either as lost.
         */
        public Builder domain(String val) {
            config.mJsonObject.addProperty("host", config.isEmpty(val) ? "" : val);
            return this;
        }
        public Builder baseLink(String val) {
            config.mJsonObject.addProperty("deep_link", config.isEmpty(val) ? "" : val);
            return this;
        }
        public Builder payload(String val) {
            config.mJsonObject.addProperty("payload", config.isEmpty(val) ? "" : val);
            return this;
        }
        public Builder appStoreId(String val) {
            config.mJsonObject.addProperty("app_store_id", config.isEmpty(val) ? "" : val);
            return this;
        }
        public Builder androidPackageName(String val) {
            config.mJsonObject.addProperty("package_name", config.isEmpty(val) ? "" : val);
            return this;
        }
        public Builder iosBundleId(String val) {
            config.mJsonObject.addProperty("ios_bundle_id", config.isEmpty(val) ? "" : val);
            return this;
        }
        public Builder senderId(String val) {
            config.mJsonObject.addProperty("sender_id", config.isEmpty(val) ? "" : val);
            return this;
        }
        public Builder appId(String val) {
            config.mJsonObject.addProperty("app_id", config.isEmpty(val) ? "" : val);
            return this;
        }

        /**
         * Passing null or empty overwrites the seeded "2.0" with "", after which isAvailable
         * reports DataVersion as lost.
         */
        public Builder dataVersion(String val) {
            config.mJsonObject.addProperty("data_version", config.isEmpty(val) ? "" : val);
            return this;
        }
        public Builder gameId(String val) {
            config.mJsonObject.addProperty("game_id", config.isEmpty(val) ? "" : val);
            return this;
        }
        public Builder imageUrl(String val) {
            config.mJsonObject.addProperty(IMAGE_URL, config.isEmpty(val) ? "" : val);
            return this;
        }
        /**
         * Title and content are optional: they keep their seeded "" unless set here, and
         * isAvailable ignores them.
         */
        public Builder title(String val) {
            config.mJsonObject.addProperty(TITLE, config.isEmpty(val) ? "" : val);
            return this;
        }
        public Builder content(String val) {
            config.mJsonObject.addProperty(CONTENT, config.isEmpty(val) ? "" : val);
            return this;
        }
        public Builder androidMainActivity(String val) {
            config.mJsonObject.addProperty(ANDROID_MAIN_ACTIVITY, config.isEmpty(val) ? "" : val);
            return this;
        }
        /**
         * The Facebook app id and the iOS scheme URL are both among the keys isAvailable requires.
         */
        public Builder fbAppId(String val) {
            config.mJsonObject.addProperty(FACEBOOK_APP_ID, config.isEmpty(val) ? "" : val);
            return this;
        }
        public Builder iosSchemaUrl(String val) {
            config.mJsonObject.addProperty(IOS_SCHEMA_URL, config.isEmpty(val) ? "" : val);
            return this;
        }

        /**
         * Returns the Builder's own instance without validating it, so isAvailable must be called
         * separately; setters called afterwards still change the returned config.
         */
        public CGSLFacebookConfig build() {
            return config;
        }
    }

}
