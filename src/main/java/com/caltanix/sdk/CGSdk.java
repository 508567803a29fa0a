/*
 * Starts the SDK from the host activity's onCreate. It records that activity as the main one,
 * reads the config from the assets and initializes the global game info. It then loads each
 * configured module and helper by reflection and registers it with CGDataControl. Application-wide
 * lifecycle callbacks then forward start, resume, pause, stop and destroy of the main activity to
 * every registered module. The host must also pass activity and permission results through
 * onActivityResult and onRequestPermissionsResult, which reach only modules registered by an
 * earlier onCreate.
 */
package com.caltanix.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.PhotoUtil;
import com.caltanix.sdk.utils.ReflectionUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SDK 入口：读取 assets 中的配置，初始化全局信息并按配置加载各模块
 */
public class CGSdk {

    private static final String LOG_TAG = "CGSdk";

    /**
     * The SDK config shipped in the app's assets.
     */
    public static final String CONFIG_FILE = "cgsdk_config.json";

    /**
     * Module sections, in load order: com.caltanix.sdk.<name>.CG<Name>.getInstance().
     */
    private static final String[] MODULES = {"rum", "bi", "account", "social", "caffeine", "support"};

    /**
     * Sections holding helpers only: com.caltanix.sdk.<group>.<helper>.CG<Helper>Helper.getInstance()
     * for each adapter.
     */
    private static final String[] HELPER_GROUPS = {"payment", "marketing"};

    /**
     * Weak, so the main activity is not kept alive by this class after it is destroyed; isMain
     * compares against it.
     */
    private static WeakReference<Activity> mainActivity;
    private static WeakReference<Application> lifecycleApplication;
    /**
     * Count of started activities across the whole application, used only to decide whether the
     * app is in the foreground.
     */
    private static int startedActivities = 0;

    public static void onCreate(Activity activity, Bundle savedInstanceState) {
        ContextConstantUtils.setApplication(activity.getApplication());
        ContextConstantUtils.setCurrentActivity(activity);
        ContextConstantUtils.setCurrentContext(activity);
        ContextConstantUtils.setIsAppInForeground(true);
        mainActivity = new WeakReference<>(activity);
        try {
            // A missing asset, bad JSON or no game_id or game_key is caught below and stops
            // everything after it, lifecycle registration included; a failure in one module is
            // caught inside loadModule instead.
            JSONObject config = readConfig(activity);
            ContextConstantUtils.initialize(activity, config.getString("game_id"), config.getString("game_key"));
            // Runs before modules load; a second onCreate with the same application adds no second
            // set of callbacks.
            registerLifecycle(activity.getApplication());
            for (String name : MODULES) {
                // Only sections present in the config load, in MODULES order; e.g. a "bi" section
                // loads com.caltanix.sdk.bi.CGBi with that object as its config and registers it
                // as "bi".
                if (config.has(name)) {
                    loadModule(name, String.format("com.caltanix.sdk.%s.CG%s", name, capitalize(name)), config.getJSONObject(name));
                }
            }
            for (String group : HELPER_GROUPS) {
                JSONObject groupConfig = config.optJSONObject(group);
                JSONArray adapters = groupConfig == null ? null : groupConfig.optJSONArray("adapters");
                for (int i = 0; adapters != null && i < adapters.length(); i++) {
                    // Adapter names are lowercased first, so "CdKey" under payment loads
                    // com.caltanix.sdk.payment.cdkey.CGCdkeyHelper with the group's "cdkey"
                    // object, or an empty one when there is none; an empty name makes capitalize
                    // throw, ending the loading here.
                    String helper = adapters.getString(i).toLowerCase(Locale.ROOT);
                    loadModule(helper, String.format("com.caltanix.sdk.%s.%s.CG%sHelper", group, helper, capitalize(helper)),
                            groupConfig.optJSONObject(helper) != null ? groupConfig.getJSONObject(helper) : new JSONObject());
                }
            }
        } catch (Exception e) {
            LogUtil.terminal(LogUtil.LogType.e, e, LOG_TAG, "SDK start failed: " + e);
        }
    }

    /**
     * Reads the config; the "server" value replaces every "${server}" in it, so one setting points
     * all endpoints at one host.
     */
    static JSONObject readConfig(Activity activity) throws Exception {
        try (InputStream in = activity.getAssets().open(CONFIG_FILE)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            String text = new String(out.toByteArray(), StandardCharsets.UTF_8);
            // The text is parsed twice: once to read "server", then again after the replacement,
            // so a value such as "${server}/account" anywhere in the file gets that host.
            return new JSONObject(text.replace("${server}", new JSONObject(text).optString("server")));
        }
    }

    private static void loadModule(String name, String className, JSONObject config) {
        try {
            // A missing class or getInstance, a result that is not a BaseModule, or an initialize
            // that throws all end in the catch, and loading goes on with the next entry.
            BaseModule module = (BaseModule) ReflectionUtils.invokeStaticMethod(className, "getInstance", null);
            module.initialize(config);
            // Registered only after initialize returns, so CGDataControl never dispatches to a
            // module whose initialize failed.
            CGDataControl.register(name, module);
        } catch (Throwable e) {
            LogUtil.terminal(LogUtil.LogType.e, e, LOG_TAG, String.format("%s not loaded: %s", className, e));
        }
    }

    private static String capitalize(String name) {
        return Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    private static void registerLifecycle(Application application) {
        // Skips a repeat registration for the same application; a different application starts the
        // count again at zero.
        if (lifecycleApplication != null && lifecycleApplication.get() == application) {
            return;
        }
        lifecycleApplication = new WeakReference<>(application);
        startedActivities = 0;
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                // Every activity counts toward the foreground state, but only the main activity's
                // transitions reach the modules.
                startedActivities++;
                ContextConstantUtils.setIsAppInForeground(true);
                if (isMain(activity)) {
                    for (BaseModule module : CGDataControl.getModules()) {
                        module.onStart();
                    }
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                ContextConstantUtils.setCurrentActivity(activity);
                if (isMain(activity)) {
                    for (BaseModule module : CGDataControl.getModules()) {
                        module.onResume();
                    }
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                if (isMain(activity)) {
                    for (BaseModule module : CGDataControl.getModules()) {
                        module.onPause();
                    }
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // Clamped at zero, since an activity started before the callbacks were registered
                // can still report a stop.
                startedActivities = Math.max(0, startedActivities - 1);
                ContextConstantUtils.setIsAppInForeground(startedActivities > 0);
                if (isMain(activity)) {
                    for (BaseModule module : CGDataControl.getModules()) {
                        module.onStop();
                    }
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                if (isMain(activity)) {
                    for (BaseModule module : CGDataControl.getModules()) {
                        module.onDestroy();
                    }
                }
            }
        });
    }

    private static boolean isMain(Activity activity) {
        // Compared by identity; once the weak reference is cleared, no activity counts as main.
        return mainActivity != null && mainActivity.get() == activity;
    }

    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // The result's activity becomes the current one before any module sees the result.
        ContextConstantUtils.setCurrentActivity(activity);
        for (BaseModule module : CGDataControl.getModules()) {
            module.onActivityResult(requestCode, resultCode, data);
        }
        // Photo results (pick, crop, camera, share, gallery) also go to PhotoUtil.
        if (requestCode >= ContextConstantUtils.IMAGE_PICKER_CODE && requestCode <= ContextConstantUtils.OPEN_GALLERY) {
            PhotoUtil.getInstance().reqeustPhoto(requestCode, data);
        }
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (BaseModule module : CGDataControl.getModules()) {
            module.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
