package com.caltanix.sdk.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

/**
 * 运行时权限检查
 */
public class PermissionUtil {

    /**
     * True when the app holds the permission; a permission the manifest does not declare is never
     * granted.
     */
    public static boolean checkPermission(Context context, String permission) {
        // Only PERMISSION_GRANTED counts, so PERMISSION_DENIED and any other result give false.
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
