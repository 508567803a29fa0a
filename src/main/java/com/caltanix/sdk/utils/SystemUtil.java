/*
 * Gathers device and app state for an SDK: install time, a clock anchored to a server timestamp,
 * root checks, carrier, network class, languages, audio, battery and screen values, manifest
 * meta-data and WebView details. Most methods read the activity that ContextConstantUtils reports
 * as current, and return null, -1, false or a default when there is none. Signal watching is split
 * into two steps: registerSignalListener stores one callback, listenSignalStrength attaches a
 * Wi-Fi receiver or a telephony listener that feeds it, and cancelListenSignal detaches both. It
 * also builds and shows dialogs, including a full-screen WebView dialog.
 */
package com.caltanix.sdk.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.CGLogUtil;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.notch.DisplayMarginSize;
import com.caltanix.sdk.utils.notch.NotchUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备系统相关工具类
 */
public class SystemUtil {
    private static String TAG = "SystemUtil";
    /**
     * One shared logger that every method in this class uses through its builder calls.
     */
    private static CGLogUtil mLogUtil = new CGLogUtil("utils", TAG);

    /**
     * Public and mutable. isNetworkConnected() with no arguments just returns it, so it only
     * reflects what callers have written into it. It starts as true.
     */
    public static boolean isNetWorkAvailable = true;

    // 无网络
    public final static int NETWORN_NONE = 0;
    // wifi网络
    public final static int NETWORN_WIFI = 1;
    // 2G网络
    public final static int NETWORN_2G = 2;
    // 3G网络
    public final static int NETWORN_3G = 3;
    // 4G网络
    public final static int NETWORN_4G = 4;
    // 5G网络
    public final static int NETWORN_5G = 5;
    // 移动网络
    public final static int NETWORN_MOBILE = 99;

    //应用安装时间
    public static long getFirstInstallTime(Context context) {
        // Returns the app's first install time as epoch milliseconds, read from the PackageInfo of
        // its own package. Returns 0 if the package lookup throws NameNotFoundException.
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            long firstInstallTime = packageInfo.firstInstallTime;
            //得安装时间转换为普通标准时间
            getTimeFromTs(firstInstallTime);
            return firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return 0;
    }

    //得安装时间转换为普通标准时间
    public static String getTimeFromTs(long time) {
        // A new SimpleDateFormat is built on each call, in the default locale and time zone, so
        // callers on different threads share no formatter.
        String pattern = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        return format.format(time);
    }

    /**
     * Together with mServerTime, holds the only state behind the server-anchored clock.
     * apkOpenTime is the elapsedRealtime reading taken when saveApkOpenTime stored the server
     * time.
     */
    private static long apkOpenTime;
    private static long mServerTime;

    /**
     * 打开apk当下的时间
     */
    public static long getAppLiveTime() {
        // Elapsed realtime is monotonic and keeps counting in deep sleep, so the offset added
        // below is unaffected by the user changing the wall clock.
        long curTime = SystemClock.elapsedRealtime(); //系统当前时间，打开应用进行计时
        long ts = mServerTime;
        // Until saveApkOpenTime has stored a positive server time, this falls back to the device
        // wall clock.
        if (ts <= 0) {
            return System.currentTimeMillis(); //获取毫秒时间;
        }
        // Example: the server time 1,000,000 was saved at elapsed 5,000. At elapsed 8,000 this
        // returns 1,000,000 + (8,000 - 5,000) = 1,003,000.
        return ts + (curTime - apkOpenTime);
    }

    /**
     * 保存apk打开时间到本地
     *
     * @param serverTime 服务器时间
     */
    public static void saveApkOpenTime(long serverTime) {
        // The elapsed reading and the server time must be stored together, because getAppLiveTime
        // measures time passed from this exact moment.
        apkOpenTime = SystemClock.elapsedRealtime();
        mServerTime = serverTime;
    }

    public static boolean isObtainServerTs() {
        // True once saveApkOpenTime has been given a positive value. Zero or negative values count
        // as not obtained, which matches the fallback in getAppLiveTime.
        return mServerTime > 0;
    }


    /**
     * 根据文件名称读取文件内容 ,从 files/crash/(文件名) 下查找该文件
     *
     * @param fileName 文件名称
     * @return 文件内容
     */
    public static String getFileContent(String fileName) {
        // A null or empty name is logged and returns null. Every other failure path returns a
        // string instead.
        if (TextUtils.isEmpty(fileName)) {
            mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs("error :file path is empty").build());
            return null;
        }

        // With no current activity nothing is read and the empty StringBuffer gives "".
        Context context = ContextConstantUtils.getCurrentActivity();
        StringBuffer sb = new StringBuffer();
        if (context != null) {
            FileInputStream fis;
            try {
                // Reads files/crash/<fileName> under the current activity's files dir; the file is
                // deleted after a full read, so a second call returns an empty string.
                File file = new File(context.getFilesDir().getAbsolutePath() + "/crash/" + fileName);
                // The file is read in 1024-byte chunks. Each chunk becomes a String with the
                // platform default charset and is appended in order.
                byte[] buffer = new byte[1024];
                int len;
                fis = new FileInputStream(file);
                try {
                    while ((len = fis.read(buffer)) != -1) {
                        sb.append(new String(buffer, 0, len));
                    }
                } finally {
                    fis.close();
                }
                // The delete only runs after a read with no exception. If the open or a read
                // throws, the catch blocks skip it and the file stays in place.
                file.delete();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return sb.toString();
    }

    /**
     * 判断是否 ROOT
     *
     * @return
     */
    public static boolean isRoot() {
        // Root counts as present only if an su binary exists at one of the two paths and its ls
        // listing shows an s or x execute flag for the owner.
        return (new File("/system/bin/su").exists() && isExecutable("/system/bin/su")) || (new File("/system/xbin/su").exists() && isExecutable("/system/xbin/su"));
    }


    private static boolean isExecutable(String filePath) {
        Process p = null;
        try {
            // Runs "ls -l" on the path and inspects only the first line of output, which holds the
            // permission string.
            p = Runtime.getRuntime().exec("ls -l " + filePath);
            // get the output line
            BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String str = in.readLine();
            mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs(str).build());
            if (str != null && str.length() >= 4) {
                // Index 3 is the owner execute slot of the permission string. For example,
                // "-rwsr-xr-x" has 's' there and "-rw-r--r--" has '-', so only the first gives
                // true. Lines shorter than 4 characters, or no output at all, give false.
                char flag = str.charAt(3);
                if (flag == 's' || flag == 'x')
                    return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (p != null) {
                // The child process is destroyed whether or not reading succeeded, so no ls
                // process outlives this call.
                p.destroy();
            }
        }
        return false;
    }


    /**
     * Cached carrier name. Only setCarryName writes it, and getCarrierName neither reads nor fills
     * it.
     */
    private static String carrierName;


    /**
     * 获取运营商
     *
     * @param context
     * @return
     */
    public static String getCarrierName(Context context) {
        // Returns a name only while the active network is cellular. Wi-Fi, any other type, or no
        // active network gives null, even when a SIM is present.
        if (context == null) {
            return null;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        // Cellular network status
        if (activeNetInfo != null && activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String networkOperatorName = telephonyManager.getNetworkOperatorName();
            return networkOperatorName;
        }
        return null;
    }

    public static String getCarryName() {
        return carrierName;
    }

    /**
     * Stores the value that getCarryName later returns, unchanged.
     */
    public static void setCarryName(String carryName) {
        carrierName = carryName;
    }

    /**
     * 获取网络状态
     *
     * @param context
     * @return
     */
    public static int getNetworkState(Context context) {
        // Returns one of the NETWORN_* constants. A null context, no ConnectivityManager, or no
        // available active network all give NETWORN_NONE.
        if (null == context) return NETWORN_NONE;

        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (null == connectivityManager) {
            return NETWORN_NONE;
        }

        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null || !networkInfo.isAvailable()) {
            return NETWORN_NONE;
        }

        // Wi-Fi is checked before mobile, so while Wi-Fi is connected or connecting this returns
        // NETWORN_WIFI even if mobile data is also up.
        NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifiInfo != null && wifiInfo.getState() != null) {
            NetworkInfo.State state = wifiInfo.getState();
            if (state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING) {
                return NETWORN_WIFI;
            }
        }

        NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (mobileInfo != null && mobileInfo.getState() != null) {
            NetworkInfo.State mobileState = mobileInfo.getState();
            String subtypeName = mobileInfo.getSubtypeName();
            if (mobileState == NetworkInfo.State.CONNECTED || mobileState == NetworkInfo.State.CONNECTING) {
                // The subtype comes from the active network, not from mobileInfo, so the mobile
                // connection state and the reported subtype can describe different NetworkInfo
                // objects.
                int networkType = networkInfo.getSubtype();
                // Maps radio subtypes to generations. For example, EDGE gives 2G, HSPA+ gives 3G
                // and NR gives 5G. LTE goes through a further check on Android Q and later.
                switch (networkType) {
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_CDMA:

                    case TelephonyManager.NETWORK_TYPE_1xRTT:

                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        return NETWORN_2G;

                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                        return NETWORN_3G;

                    case TelephonyManager.NETWORK_TYPE_LTE:
                        // On Q and later, an LTE subtype can still carry an NR link.
                        // adaptNetworkType inspects the service state and returns 5G or 4G.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            return adaptNetworkType(context);
                        }
                        return NETWORN_4G;
                    case TelephonyManager.NETWORK_TYPE_NR:
                        return NETWORN_5G;
                    default: {
                        // For subtype codes not listed, the subtype name decides. The three named
                        // 3G technologies give NETWORN_3G, and anything else gives the generic
                        // NETWORN_MOBILE.
                        if (subtypeName.equalsIgnoreCase("TD-SCDMA")
                                || subtypeName.equalsIgnoreCase("WCDMA")
                                || subtypeName.equalsIgnoreCase("CDMA2000")) {
                            return NETWORN_3G;
                        } else {
                            return NETWORN_MOBILE;
                        }
                    }
                }
            }
        }
        // Reached when neither Wi-Fi nor mobile is connected or connecting, even though an active
        // network exists, for example Ethernet.
        return NETWORN_NONE;
    }

    /**
     * 判断当前app是否已安装
     *
     * @param packagename 包名
     * @return 设备是否安装该应用。
     */
    public static boolean isAppInstall(String packagename) {
        // Installed means getPackageInfo returned a value. NameNotFoundException gives false, and
        // so does a missing current activity, whose NullPointerException is caught.
        PackageInfo packageInfo = null;
        try {
            packageInfo = ContextConstantUtils.getCurrentActivity().getPackageManager().getPackageInfo(packagename, 0);
            mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs("packageInfo:" + packageInfo.packageName).build());
        } catch (PackageManager.NameNotFoundException e) {
            mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs("packageInfo is not").build());
        } catch (NullPointerException e) {

        }
        return packageInfo != null;
    }

    /**
     * 获取已安装应用的版本
     *
     * @param package_name 应用包名
     */
    public static String getAppVersion(String package_name) {
        // Returns the installed versionName of the named package, or null for an empty name or a
        // package that is not installed.
        if (TextUtils.isEmpty(package_name)) return null;
        try {
            PackageInfo packageInfo = ContextConstantUtils.getCurrentActivity().getPackageManager().getPackageInfo(package_name, 0);
            String versionName = packageInfo.versionName;
            LogUtil.terminal(LogUtil.LogType.d, null, TAG, String.format("app(%s) version name is %s", package_name, versionName));
            return versionName;

        } catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
            return null;
        }

    }

    /**
     * 获取启动activity名字
     *
     * @param context 上下文
     * @return 启动activity名字
     */
    public static String getLaunchActivityName(Context context) {
        // 优先读取AndroidManifest.xml中application的metaData里配置的launcher_activity
        String launchActivityName = null;
        try {
            String packageName = context.getPackageName();
            // The manifest's launcher_activity meta-data wins when set and non-empty. A missing
            // meta-data bundle throws on getString and is caught here, so control falls through to
            // the launcher query.
            Bundle bundle = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA).metaData;
            launchActivityName = bundle.getString("launcher_activity");
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!TextUtils.isEmpty(launchActivityName)) {
            android.util.Log.d(TAG, "Manifest launchActivityName:" + launchActivityName);
            return launchActivityName;
        }

        PackageManager packageManager = context.getPackageManager();
        // The fallback asks PackageManager for this package's MAIN/LAUNCHER activities.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setPackage(context.getPackageName());
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent, 0);
        Iterator<ResolveInfo> iterator = resolveInfos.iterator();
        // Only the first resolved activity is used. If the package declares several launcher
        // entries, the others are ignored, and none gives null.
        ResolveInfo resolveInfo = iterator.hasNext() ? iterator.next() : null;
        if (resolveInfo != null) {
            android.util.Log.d(TAG, "packageManager launchActivityName:" + resolveInfo.activityInfo.name);
            return resolveInfo.activityInfo.name;
        }
        return null;
    }

    public interface pingCallBack {
        void connect(boolean isConnect);
    }

    /**
     * Checks reachability by opening a TCP connection to port 443 of the host on a new background
     * thread, with a 3,500 ms connect timeout.
     */
    public static void ping(final pingCallBack callback, final String target_name) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean isReachable = false;
                try {
                    Socket sock = new Socket();
                    SocketAddress addr = new InetSocketAddress(target_name, 443);
                    sock.connect(addr, 3500);
                    // A successful connect is the only test. The socket is closed at once and
                    // nothing is sent.
                    sock.close();
                    isReachable = true;
                } catch (final IOException e) {
                    isReachable = false;
                }
                // The callback runs on that worker thread, not on the main thread, so a callback
                // that touches views must switch threads itself.
                callback.connect(isReachable);
            }
        }).start();

    }

    /**
     * 检测域名连通
     *
     * @param host    域名
     * @param port    端口
     * @param timeout 超时时间
     * @return
     */
    public static boolean checkDomainConnectivity(String host, int port, int timeout) {
        // Blocking version of ping with a caller-chosen port and timeout in milliseconds. Any
        // IOException, including a timeout or an unresolvable host, gives false. On Android it
        // must not be called on the main thread, where network access throws.
        boolean isReachable = false;
        try {
            Socket sock = new Socket();
            SocketAddress addr = new InetSocketAddress(host, port);
            sock.connect(addr, timeout);
            sock.close();
            isReachable = true;
        } catch (IOException e) {
            isReachable = false;
        }
        return isReachable;
    }


    /**
     * Keys are the language codes that getLanguageCode() accepts, and values are the English names
     * that getLanguageTag() returns. Chinese is keyed by language plus region, as zh_CN and zh_TW,
     * rather than by the bare code.
     */
    private static final Map<String, String> supportedLanguages;

    static {
        supportedLanguages = new HashMap<>();
        supportedLanguages.put("ar", "Arabic");
        supportedLanguages.put("nl", "Dutch");
        supportedLanguages.put("en", "English");
        supportedLanguages.put("fr", "French");
        supportedLanguages.put("de", "German");
        supportedLanguages.put("id", "Indonesian");
        supportedLanguages.put("it", "Italian");
        supportedLanguages.put("ja", "Japanese");
        supportedLanguages.put("ko", "Korean");
        supportedLanguages.put("nb", "Norwegian");
        supportedLanguages.put("pl", "Polish");
        supportedLanguages.put("pt", "Portuguese");
        supportedLanguages.put("ru", "Russian");
        supportedLanguages.put("zh_CN", "Simplified Chinese");
        supportedLanguages.put("es", "Spanish");
        supportedLanguages.put("sv", "Swedish");
        supportedLanguages.put("th", "Thai");
        supportedLanguages.put("zh_TW", "Traditional Chinese");
        supportedLanguages.put("tr", "Turkish");
        supportedLanguages.put("vi", "Vietnamese");
        supportedLanguages.put("ms", "Malay");
    }

    /**
     * Cached user agent. It is empty until the task that getWebAgent posts to the main thread has
     * run.
     */
    private static String innerWebAgent = "";

    public static String getWebAgent() {
        // Once a non-empty agent is cached, it is returned with no further work.
        if (!TextUtils.isEmpty(innerWebAgent)) {
            return innerWebAgent;
        }
        // The WebView must be created on the main thread, so the lookup is posted there. This call
        // returns the cached value right away, before the posted task has run, so an early call
        // gets the initial value and a later call gets the filled-in one.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Activity activity = ContextConstantUtils.getCurrentActivity();
                    if (activity != null) {
                        WebView webView = new WebView(activity);
                        innerWebAgent = webView.getSettings().getUserAgentString();
                    }
                } catch (Exception e) {
                    // If creating the WebView throws, the JVM http.agent property is cached
                    // instead.
                    innerWebAgent = System.getProperty("http.agent");
                }

            }
        });

        return innerWebAgent;
    }

    /**
     * Returns the device language code as given by DeviceUtils.getLanguage if it is a key of
     * supportedLanguages, otherwise "en". For example, "fr" passes through and "fi" becomes "en".
     */
    public static String getLanguageCode() {
        String language = DeviceUtils.getLanguage(Locale.getDefault());
        if (supportedLanguages.containsKey(language)) {
            return language;
        }
        return "en";
    }

    public static String getLanguageTag() {
        // Unlike getLanguageCode(), this resolves bare Chinese to a regional key first and then
        // returns the English display name. For example, "de" gives "German", and an unsupported
        // code gives "English".
        String language = DeviceUtils.getLanguage(Locale.getDefault());
        if (language.equals("zh")) {
            String country = Locale.getDefault().getCountry();
            // Only the zh_CN and zh_SG locales, with or without a script such as zh_CN_#Hans, map
            // to Simplified Chinese; every other zh locale, such as zh_HK or zh_TW, maps to
            // Traditional.
            if (country.equals("CN") || country.equals("SG")) {
                language = "zh_CN";
            } else {
                language = "zh_TW";
            }
        }
        if (supportedLanguages.containsKey(language)) {
            return supportedLanguages.get(language);
        }
        return "English";
    }

    /**
     * Maps an enum constant to a language code. A null argument throws NullPointerException at the
     * switch, and the result is not checked against supportedLanguages.
     */
    public static String getLanguageCode(CGLanguage language) {

        String lang = null;

        // Each case sets one code. For example, Thai gives "th", SimplifiedChinese gives "zh_CN"
        // and Indonesian gives "in".
        switch (language) {
            case Arabic:
                lang = "ar";
                break;
            case Dutch:
                lang = "nl";
                break;
            case English:
                lang = "en";
                break;
            case French:
                lang = "fr";
                break;
            case German:
                lang = "de";
                break;
            case Indonesian:
                lang = "in";
                break;
            case Italian:
                lang = "it";
                break;
            case Japanese:
                lang = "ja";
                break;
            case Korean:
                lang = "ko";
                break;
            case Norwegian:
                lang = "nb";
                break;
            case Polish:
                lang = "pl";
                break;
            case Portuguese:
                lang = "pt";
                break;
            case Russian:
                lang = "ru";
                break;
            case SimplifiedChinese:
                lang = "zh_CN";
                break;
            case Spanish:
                lang = "es";
                break;
            case Swedish:
                lang = "sv";
                break;
            case Thai:
                lang = "th";
                break;
            case TraditionalChinese:
                lang = "zh_TW";
                break;
            case Turkish:
                lang = "tr";
                break;
            case Vietnamese:
                lang = "vi";
                break;
            case Malay:
                lang = "ms";
                break;
        }

        return lang;
    }

    /**
     * Public language choices. Each constant has a case in getLanguageCode(CGLanguage), so adding
     * a constant without a case there makes that method return null for it.
     */
    public enum CGLanguage implements Proguard {
        Arabic, Dutch, English, French, German, Indonesian,
        Italian, Japanese, Korean, Norwegian, Polish, Portuguese,
        Russian, SimplifiedChinese, Spanish, Swedish, Thai,
        TraditionalChinese, Turkish, Vietnamese, Malay
    }

    public static boolean isNetworkConnected() {
        // Reports only the stored flag and queries no system service. Use
        // isNetworkConnected(Context) for a live check.
        return isNetWorkAvailable;
    }

    /**
     * Returns a text label for the active network's transport. A null context gives "UNKNOWN", and
     * no active network gives "NONE".
     */
    public static String getNetworkType(Context context) {
        if (null == context) {
            return "UNKNOWN";
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null) {
            return "NONE";
        }

        // Each ConnectivityManager type maps to a fixed label. Types not listed, and cases where
        // the type is not recognised, give "UNKNOWN".
        switch (networkInfo.getType()) {
            case ConnectivityManager.TYPE_BLUETOOTH:
                return "BLUETOOTH";
            case ConnectivityManager.TYPE_DUMMY:
                return "DUMMY";
            case ConnectivityManager.TYPE_ETHERNET:
                return "ETHERNET";
            case ConnectivityManager.TYPE_MOBILE:
                try {
                    // For cellular, the radio technology comes from TelephonyManager and is named
                    // by getCurrentTelephonyNetworkType. Any exception, such as a
                    // SecurityException when phone-state permission is missing, is caught and
                    // gives "UNKNOWN".
                    TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    int networkType = telephonyManager.getNetworkType();
                    return getCurrentTelephonyNetworkType(networkType);
                } catch (Exception e) {
                    e.printStackTrace();
                    return "UNKNOWN";
                }
            case ConnectivityManager.TYPE_VPN:
                return "VPN";
            case ConnectivityManager.TYPE_WIFI:
                return "WIFI";
            case ConnectivityManager.TYPE_WIMAX:
                return "WIMAX";
            default:
                return "UNKNOWN";
        }
    }

    /**
     * Live check: true only if there is an active network and it reports itself available. A null
     * context gives false.
     */
    public static boolean isNetworkConnected(Context context) {
        if (context != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null) {
                return networkInfo.isAvailable();
            }
        }
        return false;
    }

    /**
     * 开机到现在的时间（毫秒）
     *
     * @return
     */
    public static String getBootTime() {
        // Converts nanoseconds to milliseconds in two integer divisions. For example,
        // 3,600,000,000,000 ns becomes 3,600,000 ms, which is one hour since boot.
        long ut = SystemClock.elapsedRealtimeNanos() / 1000 / 1000;
        return String.valueOf(ut);
    }

    /**
     * 获取屏幕分辨率 0宽度 1高度
     *
     * @return
     */
    public static int[] getDisplay() {
        // Returns {width, height} in pixels for the current activity's default display, or null
        // with no current activity.
        Activity context = ContextConstantUtils.getCurrentActivity();
        if (context == null) {
            return null;
        }
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // If the window manager or display is missing, the fresh DisplayMetrics is returned as it
        // stands, so the array holds its default zero sizes.
        if ((context.getWindowManager() != null) && (context.getWindowManager().getDefaultDisplay() != null)) {
            context.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        }
        return new int[]{displayMetrics.widthPixels, displayMetrics.heightPixels};
    }

    /**
     * 系统 音量 ，参照系统
     *
     * @param streamType
     * @return
     */
    public static int getCurrentVolume(int streamType) {
        // Returns the current index of the given AudioManager stream, or -1 when there is no
        // current activity or no audio service.
        Activity context = ContextConstantUtils.getCurrentActivity();
        if (context == null) {
            return -1;
        }
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            int volume = audioManager.getStreamVolume(streamType);
            return volume;
        }
        return -1;
    }

    /**
     * 耳机插拔状态。
     *
     * @return 插入
     */
    public static boolean isEarphonePlugin() {
        Activity context = ContextConstantUtils.getCurrentActivity();
        if (context == null) {
            return false;
        }
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) {
            return false;
        }
        // Output devices are scanned in the order the system lists them, and the first wired or
        // Bluetooth headset or headphone returns true. Bluetooth A2DP and SCO outputs count, so a
        // connected Bluetooth speaker also gives true.
        AudioDeviceInfo[] outputDevices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);

        for (AudioDeviceInfo info : outputDevices) {

            if (info.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET || info.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                    || info.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP || info.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                return true;
            }
        }
        return false;
    }

    /**
     * 系统 电池剩余电量百分比。
     *
     * @return
     */
    public static int getBatteryStatus() {
        // Returns the capacity property, a battery percentage from 0 to 100, or -1 when there is
        // no current activity.
        Activity context = ContextConstantUtils.getCurrentActivity();
        if (context == null) {
            return -1;
        }
        BatteryManager batteryManager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        return batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
    }

    /**
     * 系统 屏幕亮度。
     *
     * @return 0-1 为亮度百分比
     */
    public static float getScreenBrightness() {

        // Returns brightness as a fraction, or -1 with no current activity. If the setting is
        // missing, the exception is caught and 0 is returned.
        Activity context = ContextConstantUtils.getCurrentActivity();
        if (context == null) {
            return -1f;
        }
        float val = 0.0f;
        try {
            int level = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
            // The system setting runs from 0 to 255. For example, a level of 128 gives 128 / 255 ≈
            // 0.502.
            val = (level * 1.0f) / 255;
        } catch (Settings.SettingNotFoundException | ArithmeticException e) {
            e.printStackTrace();
        }
        return val;


    }

    //系统_设置屏幕亮度
    public static void setScreenBritness(final float brightness) {
        // Sets brightness both on the current window and in the system setting. It needs a current
        // activity and WRITE_SETTINGS permission, and it stops with a log message if either is
        // missing.
        final Activity current_activity = ContextConstantUtils.getCurrentActivity();
        if (current_activity == null) {
            LogUtil.terminal(LogUtil.LogType.e, null, TAG, "setScreenBritness fail: activity ==null");
            return;
        }

        if (!Settings.System.canWrite(current_activity)) {
            LogUtil.terminal(LogUtil.LogType.e, null, TAG, "setScreenBritness fail: has not permission WRITE_SETTINGS, 请到设置去勾选对应权限");
            return;
        }

        // Window attributes must be changed on the UI thread. This runnable is queued there, while
        // the system setting below is written on the calling thread.
        current_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WindowManager.LayoutParams lp = current_activity.getWindow().getAttributes();
                lp.screenBrightness = brightness;
                current_activity.getWindow().setAttributes(lp);
            }
        });
        // Scales the fraction back to 0 to 255 and truncates. For example, 0.5 gives (int) 127.5 =
        // 127, so a get after a set may not return the same float.
        Settings.System.putInt(current_activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, (int) (brightness * 255));
    }

    /**
     * 系统 电池充能状态。
     *
     * @return
     */
    public static boolean isCharging() {
        Activity context = ContextConstantUtils.getCurrentActivity();
        if (context == null) {
            return false;
        }
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Passing a null receiver registers nothing and just returns the last sticky battery
        // broadcast.
        Intent batteryStatus = context.registerReceiver(null, ifilter);

        // EXTRA_PLUGGED is 0 when running on battery and non-zero for any power source, so any
        // plugged-in source counts as charging.
        int plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
        return plugged != 0;
    }

    /**
     * 隐藏虚拟按键并全屏
     */
    public static void hideBottomUIMenu(Activity current_activity) {
        if (current_activity == null) {
            LogUtil.terminal(LogUtil.LogType.e, null, TAG, "hideBottomUIMenu fail: activity ==null");
            return;
        }
        Window window = current_activity.getWindow();
        View decorView = window.getDecorView();
        // 隐藏虚拟按键，并且全屏
        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        // Hides the navigation bar and lays content out behind the system bars. With the sticky
        // immersive flag, a swipe shows the bars only for a moment, after which they hide again
        // without the app resetting the flags.
        decorView.setSystemUiVisibility(uiOptions);
        // Makes the navigation bar translucent for the moments when it is shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
    }

    /**
     * Receives signal levels from both sources. The phone path passes SignalStrength.getLevel()
     * and the Wi-Fi path passes a 5-step level, so values run from 0 to 4 either way.
     */
    public interface SignalStatusListener {
        /**
         * 信号强度回调。
         *
         * @param signalLevel 信号强度 0-4。
         */
        void onSignalStatus(int signalLevel);
    }

    /**
     * 信号强度回调
     */
    private static SignalStatusListener signalStatusListener;
    /**
     * wifi信号监听
     */
    private static MyWifiStateListener myWifiStateListener;
    /**
     * 移动信号监听
     */
    private static MyPhoneStateListener myPhoneStateListener;


    /**
     * Set together with myPhoneStateListener when telephony listening starts, and cleared together
     * with it in cancelListenSignal. Its non-null value is the guard against registering twice.
     */
    private static TelephonyManager telephonyManager;

    /**
     * 系统_注册 网络信号状态监听
     *
     * @param signalStatusListener
     */

    public static void registerSignalListener(SignalStatusListener signalStatusListener) {
        mLogUtil.logToTerminal(mLogUtil.setBuilder().logLevel(CGLog.LogLevel.d).logs("registerSignalListener").build());
        // Storing the callback does not start listening. listenSignalStrength must also be called,
        // and events that arrive before this are dropped.
        SystemUtil.signalStatusListener = signalStatusListener;
    }

    /**
     * 系统_注册 网络信号状态监听
     */
    public static void listenSignalStrength(Context context) {
        if (context == null) return;
        // The source is chosen once, from the network state at this call. Switching between Wi-Fi
        // and mobile later does not swap listeners, and with no network nothing is registered.
        int networkState = getNetworkState(context);
        if (networkState == NETWORN_WIFI) {
            // The null check makes repeat calls a no-op while the receiver is registered. The same
            // context should later be passed to cancelListenSignal, because Android only
            // unregisters a receiver through the context that registered it.
            if (myWifiStateListener == null) {
                myWifiStateListener = new MyWifiStateListener();
                IntentFilter filter = new IntentFilter();
                //当前获得的信号强度值发生改变的时候
                filter.addAction(WifiManager.RSSI_CHANGED_ACTION);
                //当wifi开启，正在开启，关闭，正在关闭，或未知的状态发生改变的时候
                filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
                filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
                context.registerReceiver(myWifiStateListener, filter);
                mLogUtil.logToTerminal(mLogUtil.setBuilder().logLevel(CGLog.LogLevel.d).logs("register myWifiStateListener").build());
            }
        } else if (networkState != NETWORN_NONE) {
            // Both guards must be null to register, so repeat calls do not add a second
            // PhoneStateListener.
            if (telephonyManager == null) {
                if (myPhoneStateListener == null) {
                    telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    myPhoneStateListener = new MyPhoneStateListener();
                    telephonyManager.listen(myPhoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
                    mLogUtil.logToTerminal(mLogUtil.setBuilder().logLevel(CGLog.LogLevel.d).logs("register myPhoneStateListener").build());
                }
            }
        }

    }


    public static void cancelListenSignal(Context context) {
        if (context == null) return;
        // Whichever listener was registered is removed, whatever the network state is now.
        if (myWifiStateListener != null) {
            // Clearing the field after unregistering lets a later listenSignalStrength call
            // register a fresh receiver.
            context.unregisterReceiver(myWifiStateListener);
            myWifiStateListener = null;
            mLogUtil.logToTerminal(mLogUtil.setBuilder().logLevel(CGLog.LogLevel.d).logs("cancel myWifiStateListener").build());
        }
        if (telephonyManager != null && myPhoneStateListener != null) {
            // LISTEN_NONE stops every callback for this listener. Both fields are then nulled so
            // the guards in listenSignalStrength allow a new registration.
            telephonyManager.listen(myPhoneStateListener, PhoneStateListener.LISTEN_NONE);
            myPhoneStateListener = null;
            telephonyManager = null;
            mLogUtil.logToTerminal(mLogUtil.setBuilder().logLevel(CGLog.LogLevel.d).logs("cancel myPhoneStateListener").build());
        }


    }

    //wifi信号监听
    static class MyWifiStateListener extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Any of the three Wi-Fi actions triggers a report. The level is recomputed from the
            // current connection info, not taken from the intent extras.
            if (action.equals(WifiManager.RSSI_CHANGED_ACTION)
                    || action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)
                    || action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                if (signalStatusListener != null) {
                    signalStatusListener.onSignalStatus(calculateWifiStrength(context));
                }
            }

        }
    }

    //移动信号监听
    static class MyPhoneStateListener extends PhoneStateListener {
        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);
            //信号强度的大小
            int strength = signalStrength.getLevel();

            // Reports the SignalStrength level. Without a registered callback it is only logged.
            if (signalStatusListener != null) {
                signalStatusListener.onSignalStatus(strength);
            }
            mLogUtil.logToTerminal(mLogUtil.setBuilder().logLevel(CGLog.LogLevel.d).logs("phone signal level: " + strength).build());
        }
    }

    private static int calculateWifiStrength(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Uses the RSSI of the current Wi-Fi connection from WifiManager.
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        int rssi = wifiInfo.getRssi();
        // calculateSignalLevel with 5 levels gives 0 to 4, the same range as
        // SignalStrength.getLevel().
        int level = WifiManager.calculateSignalLevel(rssi, 5);
        mLogUtil.logToTerminal(mLogUtil.setBuilder().logLevel(CGLog.LogLevel.d).logs("wifi signal level: " + level).build());
        return level;
    }

    /**
     * 判断LTE网络是否为5G
     *
     * @param context
     * @return
     */
    private static int adaptNetworkType(Context context) {
        // Defaults to 4G. It gives 5G only when phone-state permission is granted and the service
        // state text shows NR as connected or not restricted. Any exception along the way keeps
        // 4G.
        int result = NETWORN_4G;
        if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            try {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                int subId = SystemUtil.getSubId();
                ServiceState ss = null;

                // With no default data subscription, the plain service state is used. Otherwise
                // the state for that subscription is read by reflection.
                if (subId == SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
                    ss = tm.getServiceState();
                } else {
                    try {
                        // getServiceStateForSubscriber is looked up by reflection because it is
                        // not a public method. Any failure is caught, and the null check below
                        // falls back to the public getServiceState().
                        Method getServiceStateForSubscriber = TelephonyManager.class.getDeclaredMethod("getServiceStateForSubscriber", int.class);
                        getServiceStateForSubscriber.setAccessible(true);
                        ss = (ServiceState) getServiceStateForSubscriber.invoke(tm, subId);
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }
                    if (ss == null) {
                        ss = tm.getServiceState();
                    }
                }

                // The check parses the text form of ServiceState, so it depends on that text
                // containing the nrState field.
                if (ss != null && isServiceStateFiveGAvailable(ss.toString())) {
                    result = NETWORN_5G;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            LogUtil.terminal(LogUtil.LogType.e, null, TAG, "just obtain 5g fail: has not permission READ_PHONE_STATE, 请到设置去勾选对应权限");
        }
        return result;
    }

    private static int getSubId() {
        // Returns the default data subscription ID, or INVALID_SUBSCRIPTION_ID when none is set.
        return SubscriptionManager.getDefaultDataSubscriptionId();
    }


    private static boolean isServiceStateFiveGAvailable(String serviceState) {
        // Matches either NR marker as a plain substring of the ServiceState text. Null or empty
        // text gives false.
        return !TextUtils.isEmpty(serviceState) && (serviceState.contains("nrState=NOT_RESTRICTED") || serviceState.contains("nrState=CONNECTED"));
    }

    public static void exitGame() {
        // Does nothing when there is no current activity, so the process keeps running.
        Activity currentActivity = ContextConstantUtils.getCurrentActivity();
        if(currentActivity == null) {
            return;
        }
        try {
            currentActivity.finish();
            // killProcess on the process's own pid ends it, so finish() above is only requested,
            // and the lines after this normally do not run.
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 获取AndroidManifest.xml配置中的数据
     *
     * @param key
     * @return
     */
    public static String getMetaData(String key) {
        // Reads one string entry from the application's manifest meta-data. If the bundle is
        // absent or the value is not a string, the result is null.
        Context context = ContextConstantUtils.getApplication();
        String metaData = null;
        try {
            String packageName = context.getPackageName();
            Bundle bundle = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA).metaData;
            metaData = bundle.getString(key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return metaData;
    }

    /**
     * 跳转到 google play
     */
    public static void gotoGooglePlay() {
        Context context = ContextConstantUtils.getActiveContext();
        // The ACTION_VIEW intent opens this package's store details page by URL, so a browser can
        // also handle it.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK is set because the active context may not be an activity, and starting an
        // activity from a non-activity context requires it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName()));
        // resolveActivity is checked first, so a device with no handler logs an error instead of
        // throwing ActivityNotFoundException.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        } else {
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, TAG).logLevel(CGLog.LogLevel.e).logs("You don't have an app market installed, not even a browser!").build());
        }
    }

    /**
     * @param activity
     * @param title
     * @param message
     * @param positiveText
     * @param positiveRunnable
     * @param negativeText
     * @param negativeRunnable
     * @param messageSize
     * @return
     */
    public static Dialog buildDialog(Activity activity, String title, String message, String positiveText, Runnable positiveRunnable
            , String negativeText, Runnable negativeRunnable, int messageSize) {
        // Builds a full-screen, non-cancelable dialog from named resources and returns it without
        // showing it. A null activity returns null. The button handlers run the given runnables
        // and do not dismiss the dialog, so each runnable must do that itself.
        Dialog dialog = null;
        if (activity != null) {
            // Style, layout, view IDs and animations are all looked up by resource name, so
            // renaming any of these resources breaks the lookup.
            dialog = new Dialog(activity, ResourceUtils.getStyleId(activity, "fp__dialog_fullscreen"));
            LayoutInflater inflater = LayoutInflater.from(activity);
            View dialogView = inflater.inflate(ResourceUtils.getLayoutId(activity, "dd_id_warn_dialog"), null);

            TextView tvCancel = dialogView.findViewById(ResourceUtils.getId(activity, "cancel"));
            TextView tvQuickLogin = dialogView.findViewById(ResourceUtils.getId(activity, "quick_login"));
            TextView tvWarning = dialogView.findViewById(ResourceUtils.getId(activity, "warning_tx"));
            LinearLayout protocolLy = dialogView.findViewById(ResourceUtils.getId(activity, "protocol_ly"));
            TextView titleView = dialogView.findViewById(ResourceUtils.getId(activity, "title_tx"));
            if (!TextUtils.isEmpty(title)) {
                titleView.setVisibility(View.VISIBLE);
                titleView.setText(title);
                // Protocol links appear only when the title equals the protocol-title string
                // resource. Each link opens a WebView dialog on its URL.
                if (title.equals(ResourceUtils.getString(activity, "fp__core_protocol_title"))) {
                    protocolLy.setVisibility(View.VISIBLE);
                    TextView user_server_pro = dialogView.findViewById(ResourceUtils.getId(activity, "user_server_pro"));
                    TextView privacy_pro = dialogView.findViewById(ResourceUtils.getId(activity, "privacy_pro"));
                    user_server_pro.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showWebViewDialog(activity, ContextConstantUtils.USER_SERVER_PROTOCOL_URL);
                        }
                    });
                    privacy_pro.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showWebViewDialog(activity, ContextConstantUtils.USER_PRIVACY_PROTOCOL_URL);
                        }
                    });
                }
            }

            tvCancel.setText(negativeText);
            tvQuickLogin.setText(positiveText);
            // The message is parsed as HTML, and messageSize is applied through setTextSize(int),
            // which uses scaled pixels.
            tvWarning.setText(Html.fromHtml(message));
            tvWarning.setTextSize(messageSize);

            dialog.getWindow().setWindowAnimations(ResourceUtils.getStyleId(activity, "popwin_anim"));
            dialog.setContentView(dialogView);

            //tvCancel
            tvCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The runnable is called with no null check, so a null negativeRunnable or
                    // positiveRunnable only fails when its button is clicked.
                    negativeRunnable.run();
                }
            });
            //tvQuickLogin
            tvQuickLogin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    positiveRunnable.run();
                }
            });
            //dialog
            dialog.setCancelable(false);//dialog 不可取消
            // Together with setCancelable(false), neither back nor an outside touch closes the
            // dialog, so the two buttons are the only way out.
            dialog.setCanceledOnTouchOutside(false);

        }
        return dialog;
    }

    /**
     * Shows a full-screen, non-cancelable dialog holding a WebView with JavaScript enabled. A
     * refresh button reloads the page and a return button dismisses the dialog. It is built on the
     * UI thread and does nothing for a null activity.
     */
    public static void showWebViewDialog(Activity activity, String url) {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int id = ResourceUtils.getStyleId(activity, "fp__dialog_fullscreen");
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity, id);
                    // The inflater uses the activity that ContextConstantUtils reports as current,
                    // not the activity passed in.
                    LayoutInflater inflater = LayoutInflater.from(ContextConstantUtils.getCurrentActivity());
                    View webViewLy = inflater.inflate(ResourceUtils.getLayoutId(activity, "dd_webview_dialog"), null);
                    WebView webView = webViewLy.findViewById(ResourceUtils.getId(activity, "web_view"));//对webview进行设置
                    Button refresh = webViewLy.findViewById(ResourceUtils.getId(activity, "refresh"));
                    Button return_game = webViewLy.findViewById(ResourceUtils.getId(activity, "return_game"));
                    Animation btnAnim = AnimationUtils.loadAnimation(activity, ResourceUtils.getAnimId(activity, "dd_anim"));
                    btnAnim.setInterpolator(new LinearInterpolator());
                    AlertDialog alertDialog = builder.create();
                    alertDialog.setCancelable(false);//dialog 不可取消
                    alertDialog.setCanceledOnTouchOutside(false);
                    return_game.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (alertDialog != null) {
                                alertDialog.dismiss();
                            }
                        }
                    });

                    // Loading starts before the WebViewClient is set, and the refresh button's
                    // animation runs until onPageFinished clears it.
                    webView.loadUrl(url);//加载url 页面加载完成前加载动画
                    refresh.setAnimation(btnAnim);
                    webView.setWebViewClient(new WebViewClient() {//这一行的代码使程序在不调用系统浏览器的情况下显示网页体（否则，相当于用Intent调用了系统浏览器）：
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                            // Each in-WebView navigation restarts the loading animation. Returning
                            // the super result keeps navigation inside this WebView.
                            refresh.setAnimation(btnAnim);
                            return super.shouldOverrideUrlLoading(view, request);
                        }

                        @Override
                        public void onPageFinished(WebView view, String url) {
                            super.onPageFinished(view, url);
                            //页面加载完成后，停止播放加载动画
                            refresh.clearAnimation();
                        }
                    });
                    webView.getSettings().setJavaScriptEnabled(true);//启用JavaScript
                    //设置refresh点击
                    refresh.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            refresh.setAnimation(btnAnim);
                            webView.reload();
                        }
                    });
                    //显示dialog
                    if ((alertDialog != null) && (alertDialog.isShowing() == false)) {
                        // The window attributes and content view are applied after show(), and the
                        // content is set on the dialog window to fill the screen.
                        alertDialog.show();
                        WindowManager.LayoutParams attrs = alertDialog.getWindow().getAttributes();//获取dialog的属性
                        attrs.width = WindowManager.LayoutParams.MATCH_PARENT; //宽高铺满
                        attrs.height = WindowManager.LayoutParams.MATCH_PARENT;
                        alertDialog.getWindow().setAttributes(attrs);//这行很重要，设置上
                        alertDialog.getWindow().setContentView(webViewLy); //之前写的相关属性设置了要放上;
                    }
                }
            });
        }

    }

    /**
     * Opens the URL with whatever app handles ACTION_VIEW. NEW_TASK is not set, so the context
     * should be an activity, and a URL with no handler throws ActivityNotFoundException.
     */
    public static void gotoWeb(Context context, String url) {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        context.startActivity(intent);
    }

    public static JSONObject getNotchParams(Activity activity) {
        DisplayMarginSize margin = NotchUtils.getDisplayMargin(activity);
        JSONObject jsonObject = new JSONObject();
        try {
            // When no margin is reported, a new DisplayMarginSize is used, so the JSON always has
            // all four keys.
            if (margin == null) {
                margin = new DisplayMarginSize();
            }
            jsonObject.put("width_unsafe_left_distance", margin.getLeft());
            jsonObject.put("width_unsafe_right_distance", margin.getRight());
            jsonObject.put("height_unsafe_top_distance", margin.getTop());
            jsonObject.put("height_unsafe_bottom_distance", margin.getBootom());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    public static JSONObject getWebViewVersion() {
        // requireNonNull sits outside the try, so with no current activity this throws
        // NullPointerException instead of returning null.
        PackageManager pm = Objects.requireNonNull(ContextConstantUtils.getCurrentActivity()).getPackageManager();

        try {
            // Reads the system WebView package. If it is missing or anything else throws, the
            // error is logged and null is returned.
            PackageInfo pi = pm.getPackageInfo("com.google.android.webview", 0);
            String versionName = pi.versionName;
            int versionCode = pi.versionCode;

            Log.d("AppVersion", "Version Name: " + versionName + ", Version Code: " + versionCode);

            JSONObject jsonObject = new JSONObject();

            jsonObject.put("versionName", versionName);
            jsonObject.put("versionCode", versionCode);
            return jsonObject;
        } catch (Exception e) {
            Log.e("AppVersion", "Package not found: com.google.android.webview", e);
        }
        return null;
    }

    public static String getAdbProperty(String key) {
        String result = null;
        try {
            // Runs getprop for the key and returns the whole standard output, decoded with the
            // default charset and trimmed. An IOException gives null.
            Process process = Runtime.getRuntime().exec("getprop " + key);
            InputStream inputStream = process.getInputStream();
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int bytesRead;

            while ((bytesRead = inputStream.read(buffer)) != -1) {
                byteArrayOutputStream.write(buffer, 0, bytesRead);
            }

            result = byteArrayOutputStream.toString().trim();

            // 关闭输入流和输出流
            inputStream.close();
            byteArrayOutputStream.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Names a TelephonyManager radio type, for example HSPAP gives "HSPA+" and NR gives "5G". Any
     * code not listed keeps "UNKNOWN".
     */
    private static String getCurrentTelephonyNetworkType(int networkType) {
        String type = "UNKNOWN";
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                type = "1xRTT";
                break;
            case TelephonyManager.NETWORK_TYPE_CDMA:
                type = "CDMA";
                break;
            case TelephonyManager.NETWORK_TYPE_EDGE:
                type = "EDGE";
                break;
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                type = "eHRPD";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                type = "EVD0 rev. 0";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                type = "EVD0 rev. A";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                type = "EVD0 rev. B";
                break;
            case TelephonyManager.NETWORK_TYPE_GPRS:
                type = "GPRS";
                break;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                type = "HSDPA";
                break;
            case TelephonyManager.NETWORK_TYPE_HSPA:
                type = "HSPA";
                break;
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                type = "HSPA+";
                break;
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                type = "HSUPA";
                break;
            case TelephonyManager.NETWORK_TYPE_IDEN:
                type = "iDen";
                break;
            case TelephonyManager.NETWORK_TYPE_LTE:
                type = "LTE";
                break;
            case TelephonyManager.NETWORK_TYPE_UMTS:
                type = "UMTS";
                break;
            case TelephonyManager.NETWORK_TYPE_NR:
                type = "5G";
                break;
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                type = "UNKNOWN";
                break;
        }

        return type;
    }

    /**
     * Buckets a dBm reading into levels 1 to 5 on 5 dB steps. For example, -80 gives 5, -87 gives
     * 4, -97 gives 2, and -100 or lower gives 1.
     */
    private static int getDbmLevel(int dbm) {
        if (dbm > -85) {
            return 5;
        } else if (dbm > -90) {
            return 4;
        } else if (dbm > -95) {
            return 3;
        } else if (dbm > -100) {
            return 2;
        }
        return 1;
    }
}
