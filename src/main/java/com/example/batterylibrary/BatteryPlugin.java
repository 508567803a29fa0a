/*
 * Registers BatteryReceiver once, then returns its last cached voltage divided by 1000, or 0
 * before any broadcast.
 */
package com.example.batterylibrary;

import android.app.Activity;

public class BatteryPlugin {
    public static void initialize(Activity activity) {
        BatteryReceiver.register(activity);
    }

    public static float getBatteryVoltage() {
        return BatteryReceiver.getVoltage() / 1000f;
    }
}
