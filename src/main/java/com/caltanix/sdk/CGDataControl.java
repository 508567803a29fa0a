/*
 * Keeps the registry of loaded modules and helpers and routes calls and events among them. CGSdk
 * registers each one under its config name, and callApi reaches a public method of a registered
 * module by "Name.method" through reflection. traceData and logUserLogin send an event to every
 * registered module in load order. Login state is also kept here: logUserLogin stores the uid as
 * the recent user id and sets it on the current user, and logUserLogout clears both.
 */
package com.caltanix.sdk;

import com.caltanix.sdk.bi.events.BiBaseEvent;
import com.caltanix.sdk.bi.events.BiKpiNewUserEvent;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * 模块之间的数据总线：按名字调用模块方法，分发登录、登出和打点事件
 */
public class CGDataControl {

    private static final String LOG_TAG = "CGDataControl";

    /**
     * Loaded modules and directly loaded helpers, keyed by their lowercase config name.
     */
    private static final Map<String, BaseModule> modules = new LinkedHashMap<>();

    /**
     * The social type names that CGAccountGlobalPresenter.socialTypes turns into login and bind
     * choices; getTypeList hands out this list itself, not a copy, and setTypeList replaces the
     * reference.
     */
    private static List<String> typeList = new ArrayList<>();
    private static List<String> verifiableSocialTypeList = new ArrayList<>();
    private static List<String> recommendList = new ArrayList<>();

    static void register(String name, BaseModule module) {
        // Names are lowercased, so "Social" and "social" reach one entry; registering a name again
        // replaces the module but keeps its first place in the iteration order.
        modules.put(name.toLowerCase(Locale.ROOT), module);
    }

    public static List<BaseModule> getModules() {
        // A copy, so a module registered while an event is being dispatched does not disturb the
        // loop over it.
        return new ArrayList<>(modules.values());
    }

    /**
     * Invokes "Module.method" on that module's instance, e.g. "Social.isUserLoggedIn".
     *
     * @return the method's result, or null when the module or method is missing or throws
     */
    public static Object callApi(String api, Class<?>[] types, Object... args) {
        // With no dot in api, parts[1] is read inside the try below, and the call then returns
        // null like any other failure.
        String[] parts = api.split("\\.");
        BaseModule module = modules.get(parts[0].toLowerCase(Locale.ROOT));
        if (module == null) {
            LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "callApi: module not loaded: " + api);
            return null;
        }
        try {
            // getMethod finds only a public method whose parameter types match types exactly; a
            // missing method, wrong arguments or an exception thrown by the method all end in the
            // catch, so callers must treat null as "not available".
            Method method = module.getClass().getMethod(parts[1], types);
            return method.invoke(module, args);
        } catch (Exception e) {
            LogUtil.terminal(LogUtil.LogType.e, e, LOG_TAG, "callApi failed: " + api);
            return null;
        }
    }

    public static void traceData(String eventName, JSONObject params, int whichDataChannel) {
        for (BaseModule module : getModules()) {
            module.onTraceData(eventName, params, whichDataChannel);
        }
    }

    /**
     * Called by the account presenter once a user has logged in.
     */
    public static void logUserLogin(String uid) {
        // The uid is stored and set on the current user before any module hears of the login, so a
        // module reading either from onUserLogin sees the new value.
        LocalStorageUtils.save(ContextConstantUtils.getActiveContext(), ContextConstantUtils.KEY_RECENTLY_USERID, uid);
        if (ContextConstantUtils.getCurrentUser() != null) {
            ContextConstantUtils.getCurrentUser().setUid(uid);
        }
        for (BaseModule module : getModules()) {
            module.onUserLogin(uid);
        }
    }

    public static void logUserLogout() {
        // Unlike logUserLogin, this does not notify the modules.
        LocalStorageUtils.wipe(ContextConstantUtils.getActiveContext(), ContextConstantUtils.KEY_RECENTLY_USERID);
        if (ContextConstantUtils.getCurrentUser() != null) {
            ContextConstantUtils.getCurrentUser().setUid("");
        }
    }

    public static void logNewUser(String uid) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "logNewUser: " + uid);
        // the new user may not be the current user yet
        BiBaseEvent event = new BiKpiNewUserEvent();
        // The uid goes into the event attributes explicitly rather than being taken from the
        // current user.
        event.getAttributes().addProperty("user_id", uid);
        event.trace();
    }

    public static List<String> getTypeList() {
        return typeList;
    }

    public static void setTypeList(List<String> list) {
        typeList = list;
    }

    public static void setVerifiableSocialTypeList(List<String> list) {
        verifiableSocialTypeList = list;
    }

    public static void setRecommendList(List<String> list) {
        recommendList = list;
    }
}
