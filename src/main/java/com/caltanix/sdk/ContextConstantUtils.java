/*
 * Keeps process-wide SDK state in static fields: the game identity, the current activity and
 * context, the current user, config and key-value pools, request headers, mode flags and the
 * version string. initialize must run before onUserInfoUpdate, because it creates the UserInfo
 * object that onUserInfoUpdate mutates. getRequestHeader and onUserInfoUpdate reach local storage
 * through getCurrentActivity, so they depend on a live activity having been set. getActiveContext
 * prefers the Application, and getApplication falls back to reflection when none was set.
 */
package com.caltanix.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.caltanix.sdk.internal.UserInfo;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * 用于存储Context的全局信息，包含：
 * gameId:由initialize设置
 * gameKey:由initialize设置
 * currentActivity:当前Activity实例
 * externalIp:请求ip地址
 * currentUser:游戏用户数据
 * SDK_VERSION:sdk版本
 */
public class ContextConstantUtils {

    public static final String USER_SERVER_PROTOCOL = "terms_of_service_url";
    public static final String USER_PRIVACY_PROTOCOL = "privacy_policy_url";
    public static String USER_SERVER_PROTOCOL_URL = "https://www.publisher.example/terms-of-service/";
    public static String USER_PRIVACY_PROTOCOL_URL = "http://www.publisher.example/privacy-policy/";

    public static Intent onNewIntent = null;

    public static final String KEY_SENDER_ID = "CONTEXT_UTILS_SENDER_ID";
    public static final String KEY_TOKEN = "CONTEXT_UTILS_TOKEN";
    public static final String KEY_RECENTLY_USERID = "CONTEXT_UTILS_RECENTLY_USERID";
    public static final String KEY_RECENTLY_LEVEL = "CONTEXT_UTILS_RECENTLY_LEVEL";
    public static final String KEY_RECENTLY_VIPLEVEL = "CONTEXT_UTILS_RECENTLY_VIPLEVEL";
    public static final String KEY_RECENTLY_GAMEID = "CONTEXT_UTILS_RECENTLY_GAMEID";

    public static final String KEY_RECENTLY_SERVERID = "CONTEXT_UTILS_RECENTLY_SERVERID";

    public static final String ANTI_CACHE_IMGPATH = "Anti_Cache_ImgPath";
    public static final String ANTI_NATIVE_IMGNAME = "Anti_Native_ImgName";

    public static String country_code = "";
    public static boolean isShowPrivacyWindow = false;
    /**
     * Lookups for an absent key return null, not "", because getConfigParams only returns "" when
     * the map itself is null; setConfigParams recreates the map lazily in that case.
     */
    private static HashMap<String, String> configHashMap = new HashMap<>();


    private static JSONObject fpcsToolsConfig;

    private static boolean isOffLineMode;
    private static boolean isIdCardVerify;

    public static boolean IS_CHINA = false;
    private static String externalIp;
    private static Application application;
    /**
     * Only ever replaced by a non-empty map (see setRequestHeaderHM), so once a header is cached
     * it cannot be cleared through this class.
     */
    private static HashMap<String, String> requestHeaderHM;

    /**
     * Weak references keep this static holder from pinning a destroyed Activity or Context in
     * memory; their get() returns null once the referent has been collected.
     */
    private static WeakReference<Activity> currentActivity;
    private static WeakReference<Context> mContext;
    /**
     * Boxed so that "never set" (null) differs from false; getIsAppInForeground treats null as
     * false.
     */
    private static Boolean isAppInForeground;
    public static String unitySdkVersion;
    private static UserInfo currentUser;
    public static String gameId;
    public static String gameKey;

    public static final String PROMOTION_APPLICABLE = "promotion_applicable";

    public static final String VERSION_SIGNATURE_KEY = "publishing_mode";
    public static final String SHOW_PRIVACYPOLICY = "show_privacypolicy";
    public static boolean IS_VERSION_SIGNATURE = false;

    private static String ddcommonWebConfig;

    public static final String DISABLE_B2B_AD_UNIT_IDS = "disable_b2b_ad_unit_ids";

    public static final String AD_MAX_KEYWORDS = "ad_max_keywords";

    public static final String AD_TOPON_SIGMOB_CONTROLLER = "AD_TOPON_SIGMOB_CONTROLLER";

    public static final String AD_TOPON_KS_CONTROLLER = "AD_TOPON_KS_CONTROLLER";

    public static final String AD_TOPON_GDT_CONTROLLER = "AD_TOPON_GDT_CONTROLLER";

    public static final String AD_TOPON_CSJ_CONTROLLER = "AD_TOPON_CSJ_CONTROLLER";

    public static boolean IS_OFFLINE_GAMES = false;

    public static boolean IS_MEDIA_CN = false;

    /**
     * Replaces currentUser with a fresh UserInfo, dropping any earlier user data. It also persists
     * gameID under KEY_RECENTLY_GAMEID using the given activity as the storage context.
     */
    public static void initialize(Activity activity, String gameID, String gameKey) {
        currentUser = new UserInfo();
        currentActivity = new WeakReference<>(activity);
        ContextConstantUtils.gameId = gameID;
        ContextConstantUtils.gameKey = gameKey;
        LocalStorageUtils.save(activity, KEY_RECENTLY_GAMEID, gameID);
    }

    public static String getConfigParams(String key) {
        // Example: after setConfigParams("a", "1"), getConfigParams("b") returns null, while
        // getConfigParams("a") returns "1".
        if (configHashMap != null) return configHashMap.get(key);
        else return "";
    }

    public static void setConfigParams(String key, String value) {
        if (configHashMap == null) {
            configHashMap = new HashMap<>();
        }
        configHashMap.put(key, value);
    }

    public static boolean isIdCardVerify() {
        return isIdCardVerify;
    }

    public static void setIsIdCardVerify(boolean isIdCardVerify) {
        ContextConstantUtils.isIdCardVerify = isIdCardVerify;
    }

    public static String getExternalIp() {
        return externalIp;
    }

    @Deprecated
    public static void setExternalIp(String externalIp) {
        ContextConstantUtils.externalIp = externalIp;
    }

    public static boolean getIsAppInForeground() {
        // Not set yet counts as not in the foreground.
        return Boolean.TRUE.equals(isAppInForeground);
    }

    public static void setIsAppInForeground(boolean isAppInForeground) {
        ContextConstantUtils.isAppInForeground = isAppInForeground;
    }

    public static String getGameId() {
        return gameId;
    }

    public static String getGameKey() {
        return gameKey;
    }

    public static Activity getCurrentActivity() {
        // Returns null both when no activity was ever set and when the referenced activity has
        // been garbage-collected.
        return (currentActivity != null) ? currentActivity.get() : null;
    }

    public static void setCurrentActivity(Activity currentActivity) {
        ContextConstantUtils.currentActivity = new WeakReference<>(currentActivity);
    }

    public static void setCurrentUser(UserInfo currentUser) {
        ContextConstantUtils.currentUser = currentUser;
    }

    public static UserInfo getCurrentUser() {
        return currentUser;
    }

    public static String getUserId() {
        // Returns "" instead of null when there is no user or its uid is empty, so callers can
        // concatenate the result without a null check.
        if (getCurrentUser() != null && !TextUtils.isEmpty(getCurrentUser().getUid())) {
            return getCurrentUser().getUid();
        } else {
            return "";
        }
    }

    public static void setApplication(Application application) {
        ContextConstantUtils.application = application;
    }

    /**
     * application未设置时通过反射获取作为兜底
     *
     * @return Application
     */
    public static Application getApplication() {
        // The reflective lookup is repeated on every call while application is unset, because its
        // result is not stored back into the field.
        if (application == null) {
            return getCurApplication();
        }
        return application;
    }

    public static void setUnitySdkVersion(String version) {
        ContextConstantUtils.unitySdkVersion = version;
    }

    private static final String SDK_VERSION = "7.0.43.0";

    public static String getSdkVersion() {
        // Unity builds report a "U"-prefixed version: with unitySdkVersion "2.1" this returns
        // "U2.1"; with it null or empty, it returns the built-in SDK_VERSION.
        if (!TextUtils.isEmpty(unitySdkVersion)) {
            return String.format("U%s", unitySdkVersion);
        } else {
            return SDK_VERSION;
        }
    }

    public static void setAcc(String acc) {
        ContextConstantUtils.acc = acc;
    }

    /**
     * Default value returned by getAcc until setAcc overrides it.
     */
    private static String acc = "APA";

    public static String getAcc() {
        return acc;
    }

    /**
     * SDK是否为单机模式
     *
     * @return true:离线模式
     */
    public static boolean isOffLineMode() {
        return isOffLineMode;
    }

    public static void setIsOffLineMode(boolean offLineMode) {
        isOffLineMode = offLineMode;
    }

    public static void setFpcsToolsConfig(JSONObject jobj) {
        fpcsToolsConfig = jobj;
    }

    public static JSONObject getFpcsToolsConfig() {
        return fpcsToolsConfig;
    }

    public static void setDdcommonWebConfig(String config) {
        ContextConstantUtils.ddcommonWebConfig = config;
    }

    public static String getDdcommonWebConfig() {
        return ddcommonWebConfig;
    }

    /*
        安全令牌请求头，内存中没有时从本地读取
     */
    private static final String KEY_SEID = "cg_seid";

    public static HashMap<String, String> getRequestHeader() {

        // Lazy restore: when no header is cached, or the cached map is empty, the stored cg_seid
        // is read through the current activity. If it is non-empty, it is cached as {"cg-seid":
        // seid}; for example, a stored "abc" yields the header cg-seid: abc.
        if (requestHeaderHM == null || requestHeaderHM.size() <= 0) {
            String seid = LocalStorageUtils.retrieve(getCurrentActivity(), KEY_SEID, null);
            if (!TextUtils.isEmpty(seid)) {
                HashMap<String, String> map = new HashMap<>();
                map.put("cg-seid", seid);
                setRequestHeaderHM(map);
                LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "getRequestHeader from local");
            }
        }
        // Never returns null. When nothing is cached, a new empty map is returned on each call, so
        // entries put into it are not kept.
        return requestHeaderHM == null ? new HashMap<>() : requestHeaderHM;
    }

    public static void setRequestHeaderHM(HashMap<String, String> requestHeaderHM) {
        // Null or empty maps are ignored, which keeps a previously cached header in place.
        if(requestHeaderHM!=null && requestHeaderHM.size()>0){
            ContextConstantUtils.requestHeaderHM = requestHeaderHM;
        }
    }

    public static void setCurrentContext(Context context) {
        mContext = new WeakReference<>(context);
    }

    public static Context getCurrentContext() {
        return (mContext != null) ? mContext.get() : null;
    }

    /**
     * 返回可用Context
     *
     * @return Application or mContext or currentActivity or null
     */
    public static Context getActiveContext() {
        // Preference order: Application, then the stored context, then the current activity.
        // Because getApplication may resolve one via reflection, the later branches are reached
        // only when that also yields null.
        if (getApplication() != null) {
            return getApplication();
        } else if (mContext != null && mContext.get() != null) {
            return mContext.get();
        } else if (getCurrentActivity() != null) {
            return getCurrentActivity();
        } else {
            return null;
        }
    }

    /**
     * 更新当前用户信息并保存到本地
     *
     * @param userInfo
     */
    public static void onUserInfoUpdate(UserInfo userInfo) {
        // A null userInfo skips the update and persistence but still emits the log below. A
        // non-null one requires currentUser to be non-null, meaning initialize or setCurrentUser
        // has already run.
        if (userInfo != null) {
            getCurrentUser().update(userInfo.getGameServerId(), userInfo.getGameUserId(),
                    userInfo.getGameUserName(), userInfo.getLevel(), userInfo.getVipLevel(),
                    userInfo.isPaidUser());

            // Persists the merged values read back from currentUser, not the raw argument, through
            // the current activity, so they survive a restart.
            LocalStorageUtils.save(getCurrentActivity(), KEY_RECENTLY_SERVERID, getCurrentUser().getGameServerId());
            LocalStorageUtils.save(getCurrentActivity(), KEY_RECENTLY_LEVEL, getCurrentUser().getLevel());
            LocalStorageUtils.save(getCurrentActivity(), KEY_RECENTLY_VIPLEVEL, getCurrentUser().getVipLevel());
        }
        CGNormalReportLog log = new CGNormalReportLog.Builder(LOG_TAG, CGNormalReportLog.CORE_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("User information updated ")
                .build();
        LogUtil.terminal(log);
    }

    /**
     * Tries ActivityThread.currentApplication first, then AppGlobals.getInitialApplication if that
     * returned null. Any reflection failure is printed and yields null, so callers must handle a
     * null result.
     */
    private static Application getCurApplication() {
        Application application = null;
        try {
            Class<?> activityThread = Class.forName("android.app.ActivityThread");
            Method method = activityThread.getDeclaredMethod("currentApplication");
            method.setAccessible(true);
            application = (Application) method.invoke(null);
            if (application == null) {
                Class<?> appGlobals = Class.forName("android.app.AppGlobals");
                Method getInitialApplicationMethod = appGlobals.getDeclaredMethod("getInitialApplication");
                getInitialApplicationMethod.setAccessible(true);
                application = (Application) getInitialApplicationMethod.invoke(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return application;
    }

    private static final String LOG_TAG = "ContextConstantUtils";

    /**
     * 通用参数池
     */
    private static HashMap<String, Object> commonParamsPool;

    public static void setNormalKV(String key, Object value) {
        // Created on first write; a repeated key overwrites the earlier value, and null values are
        // accepted.
        if (commonParamsPool == null) {
            commonParamsPool = new HashMap<>();
        }
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "[CG-BASE-FUNC] setNormalKV：" + key + "--" + value);
        commonParamsPool.put(key, value);
        // Reads the value back after the put, so the log shows what the pool actually holds for
        // the key.
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "[CG-BASE-FUNC] setNormalKV commonParamsPool：" + key + "--" + commonParamsPool.get(key));
    }

    public static Object getNormalKV(String key) {
        // containsKey separates an absent key from one stored with a null value only in the log
        // text; both cases return null to the caller.
        if (commonParamsPool != null && commonParamsPool.containsKey(key)) {
            Object value = commonParamsPool.get(key);
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "[CG-BASE-FUNC] getNormalKV commonParamsPool：" + key + "--" + value);
            return value;
        } else {
            LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "[CG-BASE-FUNC] getNormalKV commonParamsPool：" + key + "-- null");
            return null;
        }
    }

    // 图片选择
    public static final int IMAGE_PICKER_CODE = 992;
    // 图片裁剪
    public static final int IMAGE_CROP_CODE = 993;
    // 相机
    public static final int IMAGE_CAMERA_CODE = 994;

    //自定义 Facebook 分享回调
    public static final int IMAGE_FACEBOOK_SHARE = 995;

    /**
     * These request codes cover 991 through 997 with no repeats, so an onActivityResult handler
     * can tell each flow apart by the code alone.
     */
    public static final int SHARE_TO_MESSENGER_REQUEST_CODE = 991;

    public static final int SHARE_TO_MESSENGER_REQUEST_CODE_ADJUST = 997;

    public static final int OPEN_GALLERY = 996;

    /**
     * Defaults to an empty string until it is assigned elsewhere.
     */
    public static String fpcsFileName = "";

}
