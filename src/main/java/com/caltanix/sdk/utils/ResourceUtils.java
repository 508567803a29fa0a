/*
 * Looks up resource ids by name and type in the app's own package. When the caller passes no
 * context, it falls back to ContextConstantUtils.getActiveContext. Every typed getter goes through
 * getResId, where 0 means no context, an empty name or no such resource; getString turns 0 into an
 * empty string.
 */
package com.caltanix.sdk.utils;

import android.content.Context;
import android.text.TextUtils;

import com.caltanix.sdk.ContextConstantUtils;

/**
 * 按名字查找应用包内的资源id，找不到时返回0
 */
public class ResourceUtils {

    private static int getResId(Context context, String name, String type) {
        Context ctx = context != null ? context : ContextConstantUtils.getActiveContext();
        if (ctx == null || TextUtils.isEmpty(name)) {
            return 0;
        }
        // getIdentifier also returns 0 for an unknown name, so callers cannot tell it apart from
        // the guards above.
        return ctx.getResources().getIdentifier(name, type, ctx.getPackageName());
    }

    public static int getLayoutId(Context context, String name) {
        return getResId(context, name, "layout");
    }

    public static int getId(Context context, String name) {
        return getResId(context, name, "id");
    }

    public static int getDrawableId(Context context, String name) {
        return getResId(context, name, "drawable");
    }

    public static int getStringId(Context context, String name) {
        return getResId(context, name, "string");
    }

    public static int getStyleId(Context context, String name) {
        return getResId(context, name, "style");
    }

    public static int getAnimId(Context context, String name) {
        return getResId(context, name, "anim");
    }

    /**
     * 字符串资源的文本，找不到时返回空字符串
     */
    public static String getString(Context context, String name) {
        int id = getStringId(context, name);
        if (id == 0) {
            return "";
        }
        // A nonzero id means getResId found a context, so the context is resolved here the same
        // way again.
        Context ctx = context != null ? context : ContextConstantUtils.getActiveContext();
        return ctx.getString(id);
    }
}
