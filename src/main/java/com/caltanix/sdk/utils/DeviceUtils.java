/*
 * Collects device, locale, app-package and storage facts for the SDK, and hashes strings into hex
 * digests. Methods that take a Context resolve it through orActive, and the package-based ones
 * share getPackageInfo, which turns a missing package into null. md5 and getSHA1Signature both
 * format their digest bytes with toHex. getDistinctId keeps its id in LocalStorageUtils so it
 * lasts across launches. Apart from constants, the class holds no state.
 */
package com.caltanix.sdk.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.StatFs;
import android.provider.Settings;
import android.text.TextUtils;

import com.caltanix.sdk.ContextConstantUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * 设备与应用信息。带Context的方法在Context为null时使用ContextConstantUtils.getActiveContext()，
 * 仍取不到时返回null（数值为0）。
 */
public class DeviceUtils {

    private static final String TAG = "DeviceUtils";
    /**
     * Preference key under which getDistinctId stores its UUID in the shared file of
     * LocalStorageUtils.
     */
    private static final String KEY_DISTINCT_ID = "sdk_distinct_id";

    /**
     * Shared fallback for every Context-taking method here; it can still return null, and each
     * caller checks for that before use.
     */
    private static Context orActive(Context context) {
        return context != null ? context : ContextConstantUtils.getActiveContext();
    }

    public static String getOsName() {
        return "android";
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * 设备型号
     */
    public static String getDeviceName() {
        return Build.MODEL;
    }

    /**
     * 语言代码，如 "en"、"zh"；旧代码 "in" 按 "id"（印尼语）返回
     */
    public static String getLanguage(Locale locale) {
        String language = locale.getLanguage();
        return "in".equals(language) ? "id" : language;
    }

    /**
     * 时区id，如 "Asia/Shanghai"
     */
    public static String getCurrentTimeZone() {
        return TimeZone.getDefault().getID();
    }

    public static String createUuid() {
        // A random version 4 UUID as 36 characters with hyphens.
        return UUID.randomUUID().toString();
    }

    /**
     * 32位小写十六进制MD5
     */
    public static String md5(String str) {
        // A null str fails at getBytes and is logged and turned into null, as a missing algorithm
        // is; UTF-8 encoding makes the same text hash the same on every device.
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            return toHex(digest.digest(str.getBytes(StandardCharsets.UTF_8)), "");
        } catch (Exception e) {
            LogUtil.terminal(LogUtil.LogType.e, e, TAG, "md5 fail: " + e);
            return null;
        }
    }

    /**
     * Gives two lowercase digits per byte, with the separator only between bytes: {0x0a, 0xff}
     * with ":" gives "0a:ff", and with "" it gives "0aff"; an empty array gives "".
     */
    private static String toHex(byte[] bytes, String separator) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            if (sb.length() > 0) {
                sb.append(separator);
            }
            // Masking with 0xff widens the signed byte to 0..255, so the byte -1 prints as ff.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    public static String getAndroidId(Context context) {
        Context ctx = orActive(context);
        // Null when no context is available at all.
        return ctx == null ? null : Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * flags selects what the package manager fills in: 0 for the version fields, GET_SIGNATURES
     * for the signatures.
     */
    private static PackageInfo getPackageInfo(Context ctx, int flags) {
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), flags);
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.terminal(LogUtil.LogType.e, e, TAG, "package info not found: " + e);
            return null;
        }
    }

    public static String getGameVersionName(Context context) {
        Context ctx = orActive(context);
        PackageInfo info = ctx == null ? null : getPackageInfo(ctx, 0);
        return info == null ? null : info.versionName;
    }

    public static int getGameVersionCode(Context context) {
        Context ctx = orActive(context);
        PackageInfo info = ctx == null ? null : getPackageInfo(ctx, 0);
        // 0 stands for unknown when there is no context or no package info.
        return info == null ? 0 : info.versionCode;
    }

    /**
     * 应用签名证书的SHA-1，形如 "AB:CD:..."
     */
    public static String getSHA1Signature(Context context) {
        Context ctx = orActive(context);
        PackageInfo info = ctx == null ? null : getPackageInfo(ctx, PackageManager.GET_SIGNATURES);
        Signature[] signatures = info == null ? null : info.signatures;
        if (signatures == null || signatures.length == 0) {
            return null;
        }
        try {
            // Only the first signing certificate is hashed; the 20-byte SHA-1 becomes 20
            // colon-separated pairs, upper-cased with a fixed locale so the device language cannot
            // change the letters.
            byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(signatures[0].toByteArray());
            return toHex(sha1, ":").toUpperCase(Locale.US);
        } catch (Exception e) {
            LogUtil.terminal(LogUtil.LogType.e, e, TAG, "getSHA1Signature fail: " + e);
            return null;
        }
    }

    /**
     * 本机安装内不变的随机id，首次读取时生成并存入本地
     */
    public static String getDistinctId(Context context) {
        // LocalStorageUtils has its own null-context fallback; with no context at all, retrieve
        // gives null and the save is dropped, so each call then returns a new UUID.
        String distinctId = LocalStorageUtils.retrieve(context, KEY_DISTINCT_ID, null);
        // A stored empty string counts as missing and is replaced.
        if (TextUtils.isEmpty(distinctId)) {
            distinctId = createUuid();
            LocalStorageUtils.save(context, KEY_DISTINCT_ID, distinctId);
        }
        return distinctId;
    }

    /**
     * 剩余存储空间（字节）：external为true时为应用外部存储所在分区，否则为应用内部存储所在分区
     */
    public static long getFreeDiskSpaceBytes(Context context, boolean external) {
        StatFs statFs = getStatFs(context, external);
        return statFs == null ? 0 : statFs.getAvailableBytes();
    }

    /**
     * 总存储空间（字节），分区的选择同getFreeDiskSpaceBytes
     */
    public static long getTotalDiskSpaceBytes(Context context, boolean external) {
        StatFs statFs = getStatFs(context, external);
        return statFs == null ? 0 : statFs.getTotalBytes();
    }

    private static StatFs getStatFs(Context context, boolean external) {
        Context ctx = orActive(context);
        if (ctx == null) {
            return null;
        }
        // getExternalFilesDir gives null when external storage is unavailable, so external=true
        // can report 0 while internal space exists.
        File dir = external ? ctx.getExternalFilesDir(null) : ctx.getFilesDir();
        if (dir == null || !dir.exists()) {
            return null;
        }
        try {
            // StatFs throws IllegalArgumentException for a path it cannot read; that case maps to
            // null, so the public methods report 0.
            return new StatFs(dir.getPath());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static ActivityManager.MemoryInfo getMemoryInfo(Context context) {
        Context ctx = orActive(context);
        if (ctx == null) {
            return null;
        }
        ActivityManager activityManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            return null;
        }
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        // The system fills the freshly created MemoryInfo in place.
        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo;
    }

    /**
     * 总内存（字节）
     */
    public static String getTotalMemory(Context context) {
        ActivityManager.MemoryInfo memoryInfo = getMemoryInfo(context);
        // The value comes back as a decimal string of bytes, for example "4294967296" for 4 GiB.
        return memoryInfo == null ? null : String.valueOf(memoryInfo.totalMem);
    }

    /**
     * 可用内存（字节）
     */
    public static String getAvailableMemory(Context context) {
        ActivityManager.MemoryInfo memoryInfo = getMemoryInfo(context);
        return memoryInfo == null ? null : String.valueOf(memoryInfo.availMem);
    }

    /**
     * 应用通知是否开启（Android 7.0以下无法查询，视为开启）
     */
    public static boolean isNotificationEnabled(Context context) {
        Context ctx = orActive(context);
        if (ctx == null) {
            // Without any context the answer is false, even on versions where the check is
            // otherwise taken as true.
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            return manager != null && manager.areNotificationsEnabled();
        }
        return true;
    }

    /**
     * 打开本应用的通知设置页
     */
    public static void gotoNotificationSetting(Context context) {
        Context ctx = orActive(context);
        if (ctx == null) {
            LogUtil.terminal(LogUtil.LogType.e, null, TAG, "gotoNotificationSetting fail: context == null");
            return;
        }
        Intent intent = new Intent();
        // From Android 8.0 the app's own notification page exists and takes the package as an
        // extra; older versions open the app details page, addressed by a package: URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, ctx.getPackageName());
        } else {
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", ctx.getPackageName(), null));
        }
        // Starting an activity from a context that is not an Activity needs
        // FLAG_ACTIVITY_NEW_TASK, or startActivity throws.
        if (!(ctx instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // A missing settings screen or any other failure to start is only logged.
        try {
            ctx.startActivity(intent);
        } catch (Exception e) {
            LogUtil.terminal(LogUtil.LogType.e, e, TAG, "gotoNotificationSetting fail: " + e);
        }
    }
}
