/*
 * Builds the dsc_gameinfo Core event. The base constructor supplies the common attributes and
 * properties. This constructor then adds a snapshot of device state: boot time, carrier, screen
 * size, manufacturer, network type, volume, earphone, battery, brightness, charging, storage,
 * memory, web user agent and whether three specific packages are installed. A failure while
 * reading any of these skips the ones after it, but the event keeps what was already added.
 */
package com.caltanix.sdk.bi.events;

import android.app.Activity;
import android.media.AudioManager;
import android.os.Build;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.StringUtils;
import com.caltanix.sdk.utils.SystemUtil;

public class BiGameInfoEvent extends BiBaseEvent implements Proguard {

    public BiGameInfoEvent() {
        super("dsc_gameinfo", EventTag.Core);
        Activity activity = ContextConstantUtils.getCurrentActivity();
        try {
            this.properties.addProperty("elapsed_time", SystemUtil.getBootTime());
            this.properties.addProperty("carrier", StringUtils.convertNullToEmpty(SystemUtil.getCarryName()));
            String screenWidth = "";
            String screenHeight = "";
            // Screen size is left as empty strings when no display size is available; otherwise
            // index 0 is the width and index 1 the height.
            if (SystemUtil.getDisplay() != null) {
                screenWidth = String.valueOf(SystemUtil.getDisplay()[0]);
                screenHeight = String.valueOf(SystemUtil.getDisplay()[1]);
            }
            this.properties.addProperty("screen_width", StringUtils.convertNullToEmpty(screenWidth));
            this.properties.addProperty("screen_height", StringUtils.convertNullToEmpty(screenHeight));
            this.properties.addProperty("manufacturer", Build.MANUFACTURER);
            int networkState = SystemUtil.getNetworkState(activity);
            String networkType = "";
            // Wi-Fi and no network are named; every other state code is reported as mobile.
            switch (networkState) {
                case SystemUtil.NETWORN_WIFI:
                    networkType = "wifi";
                    break;
                case SystemUtil.NETWORN_NONE:
                    networkType = "none";
                    break;
                default:
                    networkType = "mobile";
                    break;
            }
            this.properties.addProperty("network_type", StringUtils.convertNullToEmpty(networkType));
            // Volume is read for the system stream, not the media stream.
            String volumeLevel = String.valueOf(SystemUtil.getCurrentVolume(AudioManager.STREAM_SYSTEM));
            // Boolean states are sent as the strings 1 or 0.
            String isEarPhone = String.valueOf(SystemUtil.isEarphonePlugin() ? 1 : 0);
            String batteryLevel = String.valueOf(SystemUtil.getBatteryStatus());
            String brightness = String.valueOf(SystemUtil.getScreenBrightness());
            String isCharging = String.valueOf(SystemUtil.isCharging() ? 1 : 0);
            this.properties.addProperty("volume_level", StringUtils.convertNullToEmpty(volumeLevel));
            this.properties.addProperty("is_earphone", StringUtils.convertNullToEmpty(isEarPhone));
            this.properties.addProperty("battery_level", StringUtils.convertNullToEmpty(batteryLevel));
            this.properties.addProperty("screen_luminance", StringUtils.convertNullToEmpty(brightness));
            this.properties.addProperty("is_charging", StringUtils.convertNullToEmpty(isCharging));
            // Free and total storage each sum the helper's results for both flag values, true and
            // false; both sums are sent as strings.
            long freeStorage = DeviceUtils.getFreeDiskSpaceBytes(activity, true) + DeviceUtils.getFreeDiskSpaceBytes(activity, false);
            long totalStorage = DeviceUtils.getTotalDiskSpaceBytes(activity, true) + DeviceUtils.getTotalDiskSpaceBytes(activity, false);
            this.properties.addProperty("total_storage", StringUtils.convertNullToEmpty(String.valueOf(totalStorage)));
            this.properties.addProperty("free_storage", StringUtils.convertNullToEmpty(String.valueOf(freeStorage)));
            this.properties.addProperty("total_memory", StringUtils.convertNullToEmpty(DeviceUtils.getTotalMemory(activity)));
            this.properties.addProperty("available_memory", StringUtils.convertNullToEmpty(DeviceUtils.getAvailableMemory(activity)));
            this.properties.addProperty("webview_useragent", StringUtils.convertNullToEmpty(SystemUtil.getWebAgent()));
            // These three flags keep the type isAppInstall returns instead of being converted to
            // strings like most other values.
            this.properties.addProperty("is_facebook_app_installed", SystemUtil.isAppInstall("com.facebook.katana"));
            this.properties.addProperty("is_facebook_messenger_installed", SystemUtil.isAppInstall("com.facebook.orca"));
            this.properties.addProperty("is_whatsapp_installed", SystemUtil.isAppInstall("com.whatsapp"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
