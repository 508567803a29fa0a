/*
 * Reads battery figures three ways: capacity by reflection on an internal PowerProfile class,
 * voltage from the sticky battery-changed broadcast matched by the shared static filter, and
 * present current from BatteryManager, normalized by ToMA. No other state is kept between calls.
 */
package com.example.batterylibrary;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;

import java.lang.reflect.Method;

public class BatteryCapacityActivity {
    static IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

    //获取电池容量
    public static double getBatteryCapacity(Context context){
        Object powerProfile = null;
        double batteryCapacity = 0 ;
        final String POWER_PROFILE_CLASS = "com.android.internal.os.PowerProfile";

        try {
            Class<?> powerProfileClass = Class.forName(POWER_PROFILE_CLASS);
            // Any failure loading, constructing or invoking PowerProfile, or a non-Double result,
            // is caught and reported as -1.
            powerProfile = powerProfileClass.getConstructor(Context.class).newInstance(context);
            Method method =  powerProfileClass.getMethod("getBatteryCapacity");
            batteryCapacity = (double) method.invoke(powerProfile);
        } catch (Exception e) {
            e.printStackTrace();
            batteryCapacity=-1;
        }
        return  batteryCapacity;
    }

    /** 获取电池电压 mV*/
    public static float getBatteryVoltage(Context context){
        int voltage=0;
        // Registering a null receiver only returns the last sticky battery intent; nothing stays
        // registered.
        Intent batteryIntent=context.registerReceiver(null,ifilter);
        if (batteryIntent==null){
            return 0f;
        }
        voltage=batteryIntent.getIntExtra(BatteryManager.EXTRA_VOLTAGE,-1);
        // A reading of 3850 gives 3.85; a missing extra gives -0.001.
        return (float)voltage/1000;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static float getBatteryElectricity(Context context){
        int currentNow=0;
        BatteryManager bm=(BatteryManager)context.getSystemService(Context.BATTERY_SERVICE);
        currentNow= bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW);
        return ToMA(currentNow);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static BatteryManager getBatteryManager(Context context){
        return (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
    }

    static float ToMA(float current){
        // Values of magnitude 10000 or more are divided by 1000, then the sign is dropped: -250000
        // gives 250, while 5000 stays 5000.
        if (current >=10000 || current <=-10000){
            current=current/1000;
        }
        if (current>0){
            return current;
        }else {
            return (-current);
        }
    }
}
