/*
 * Static helpers that report app, device, display, locale and notch details, open a URL in an
 * external viewer, and move key/value pairs between JSON and CGSWebSP. Each String storage method
 * parses its text with CGSWebJsonUtils.parserJsonArray and passes the array to its JsonArray
 * counterpart, which makes one CGSWebSP call per element. The class keeps no state, so the methods
 * can be called in any order.
 */
package com.caltanix.sdk.webviewutil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.caltanix.sdk.bean.SafeArea;
import com.caltanix.sdk.utils.notch.DisplayMarginSize;
import com.caltanix.sdk.utils.notch.NotchUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class CGSWebviewUtils {
    public static String getVersion() {
        return "0.0.1";
    }

    public static String getGameVersionName(Context context) {
        // Returns UNKNOWN for a null context and also when the package lookup throws; the
        // exception is printed, not rethrown.
        if(context == null) return "UNKNOWN";
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
            return "UNKNOWN";
        }
    }

    public static String getDeviceName() {
        return Build.MODEL;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE + "";
    }

    public static float getDensity(Activity activity){
        // Each call fills a fresh DisplayMetrics from the window's default display, so width and
        // height follow the current orientation.
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.density;
    }
    
    public static int getWidthPixels(Activity activity){
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }
    
    public static int getHeightPixels(Activity activity){
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.heightPixels;
    }

    public static String getLanguage(Locale locale) {
        // Only Chinese is split by region: zh with TW, HK or MO gives zh_TW, any other zh country
        // gives zh_CN, and other locales return just the language, e.g. en-US gives en.
        if (locale.getLanguage().equals("zh")) {
            String country = locale.getCountry();
            if (country.equals("TW") || country.equals("HK") || country.equals("MO")) {
                return "zh_TW";
            } else {
                return "zh_CN";
            }
        }
        return locale.getLanguage();
    }

    public static SafeArea getNotchParamsSafeArea(Activity activity) {
        DisplayMarginSize size = NotchUtils.getDisplayMargin(activity);
        SafeArea result = new SafeArea();
        // A null margin is replaced by a new DisplayMarginSize, so the result is never null and
        // its four fields come from that default object.
        if (size == null) {
            size = new DisplayMarginSize();
        }

        result.safeArea_left = size.getLeft();
        result.safeArea_top = size.getTop();
        result.safeArea_right = size.getRight();
        result.safeArea_bottom = size.getBootom();

        return result;
    }

    public static void openWebBrowser(Activity activity, String url) {
        // Null or empty URLs are ignored; other text goes out as an ACTION_VIEW intent, and
        // startActivity throws ActivityNotFoundException when nothing handles it.
        if (TextUtils.isEmpty(url))
            return;

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        activity.startActivity(intent);
    }

    /** save data from web to native */
    public static void saveNormalJsonObject(Context context, JsonArray jsonArray) throws Exception {
        if (null == context || null == jsonArray) {
            return;
        }

        for (JsonElement element : jsonArray) {
            // Each element must be an object like {"key":"a","value":"1"}; a non-object or a
            // missing member throws and stops the loop, with earlier pairs already saved.
            JsonObject normalJsonObj = element.getAsJsonObject();
            CGSWebSP.putData(context, normalJsonObj.get("key").getAsString(), normalJsonObj.get("value").getAsString());
        }
    }

    public static void saveNormalValueArray(Context context, String normalString) throws Exception {
        if (null == context || TextUtils.isEmpty(normalString)) {
            return;
        }

        JsonArray normalJsonObjArr = CGSWebJsonUtils.parserJsonArray(normalString);
        saveNormalJsonObject(context, normalJsonObjArr);
    }

    /** get data from native */
    public static JsonArray getNormalValue(Context context, String key) throws Exception {
        if(context == null || TextUtils.isEmpty(key))
            return null;
        // Despite its name, key holds JSON array text of keys, e.g. ["a","b"]; a null context or
        // empty text returns null, not an empty array.
        return getNormalFromJsonArray(context, CGSWebJsonUtils.parserJsonArray(key));
    }

    public static JsonArray getNormalFromJsonArray(Context context, JsonArray jsonArray) {
        if (null == context || null == jsonArray) {
            return null;
        }

        JsonArray normalJsonObjArray = new JsonArray();
        for (JsonElement element : jsonArray) {
            // Output keeps input order and repeats an entry for each duplicate key, each value
            // read with an empty-string default.
            String key = element.getAsString();
            JsonObject normalJsonObj = new JsonObject();
            String value = (String) CGSWebSP.getData(context, key, "");
            normalJsonObj.addProperty("key", key);
            normalJsonObj.addProperty("value", value);
            normalJsonObjArray.add(normalJsonObj);
        }

        return normalJsonObjArray;
    }

    /** delete data from string */
    public static void deleteNormalFromString(Context context, String keyForDelete) throws Exception {
        if(context == null || TextUtils.isEmpty(keyForDelete))
            return;
        deleteNormalFromJsonArray(context, CGSWebJsonUtils.parserJsonArray(keyForDelete));
    }

    public static void deleteNormalFromJsonArray(Context context, JsonArray jsonArray) {
        if (null == context || null == jsonArray) {
            return;
        }

        for (JsonElement element : jsonArray) {
            String key = element.getAsString();
            // Deletion writes an empty string through the same putData used for saving, so a later
            // read reports "" for that key.
            CGSWebSP.putData(context, key, "");
        }
    }

    public static Map<String, String> getMapFromJsonObject(JsonObject jsonObject) {
        Map<String, String> parameterMap = new HashMap<>();
        if (null == jsonObject) {
            return parameterMap;
        }

        Set<String> keys = jsonObject.keySet();
        for (String key : keys){
            // Values go through getAsString, so they should be JSON primitives, e.g. {"n":1} gives
            // n -> "1".
            parameterMap.put(key, jsonObject.get(key).getAsString());
        }

        return parameterMap;
    }

    public static HashMap<String, String> sortHashMap(Map<String, String> parameterMap){
        // Copies every entry into a new HashMap, leaving parameterMap unchanged; the keys must be
        // non-null Strings for Arrays.sort.
        HashMap<String, String> map = new HashMap<>();
        Object[] key = parameterMap.keySet().toArray();
        Arrays.sort(key);
        for (int i=0;i<key.length;i++){

            map.put((String)key[i], parameterMap.get(key[i]));

        }

        return map;
    }



}
