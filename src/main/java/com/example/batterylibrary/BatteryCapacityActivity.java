package com.example.batterylibrary;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import java.lang.reflect.Method;

/**
 * Static helpers only; it is not an Android activity.
 */
public class BatteryCapacityActivity {
    static IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

    //获取电池容量
    public static double getBatteryCapacity(Context context){
        Object mPowerProfile_ = null;
        double batteryCapacity = 0 ;
        final String POWER_PROFILE_CLASS = "com.android.internal.os.PowerProfile";

        try {
            Class<?> powerProfileClass = Class.forName(POWER_PROFILE_CLASS);
            mPowerProfile_ = powerProfileClass.getConstructor(Context.class).newInstance(context);
            Method method =  powerProfileClass.getMethod("getBatteryCapacity");
            // Reflects into a hidden platform class; any failure, including its absence, yields -1
            // rather than 0.
            batteryCapacity = (double) method.invoke(mPowerProfile_);
        } catch (Exception e) {
            e.printStackTrace();
            batteryCapacity=-1;
        }
        return  batteryCapacity;
    }

    /** 获取电池电压 mV*/
    public static float getBatteryVoltage(Context context){
        int voltage=0;
        // A null receiver reads the sticky battery broadcast without registering.
        Intent batteryIntent=context.registerReceiver(null,ifilter);
        if (batteryIntent==null){
            return 0f;
        }
        voltage=batteryIntent.getIntExtra("voltage",-1);
        // Voltage extra is in millivolts, so 3800 becomes 3.8 volts; a missing extra gives -0.001.
        return (float)voltage/1000;
    }

    @TargetApi(21)
    public static float getBatteryElectricity(Context context){
        int electricNow=0;
        BatteryManager bm=(BatteryManager)context.getSystemService(Context.BATTERY_SERVICE);
        electricNow= bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW);
        return ToMA(electricNow);
    }

    @TargetApi(21)
    public static BatteryManager getBatteryManager(Context context){
        return (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
    }

    /**
     * Values of magnitude 10000 or more are taken as microamps and divided by 1000, e.g. -450000
     * becomes 450; the sign is always dropped.
     */
    static float ToMA(float y){
        if (y >=10000 || y <=-10000){
            y=y/1000;
        }
        if (y>0){
            return y;
        }else {
            return (-y);
        }
    }
}
