package com.example.batterylibrary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

public class BatteryReceiver extends BroadcastReceiver {

    private static final String TAG = "BatteryReceiver";
    private static int voltage;
    private static BatteryReceiver instance;

    public static void register(Context context) {
        // Registers at most once per process, on the application context, so it outlives the
        // activity that asked and is never unregistered.
        if (instance == null) {
            instance = new BatteryReceiver();
            IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            context.getApplicationContext().registerReceiver(instance, filter);
        }
    }

    public static int getVoltage() {
        return voltage;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
    }
}
