package com.vallenix.acelauncher;

import com.caltanix.sdk.BaseModule;
import com.caltanix.sdk.CGDataControl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import standin.StandInServer;

/**
 * The example: plays Unity's part only. It starts the stand-in server, launches the launcher
 * activity (which starts the SDK with the shipped config) and prints the modules and helpers
 * that initialized. Run it with: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() throws Exception {
        StandInServer.start();
        Robolectric.buildActivity(AceLaunchActivity.class).setup();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.contains("Module:")) {
                System.out.println(item.tag + ": " + item.msg);
            }
        }
        for (BaseModule module : CGDataControl.getModules()) {
            System.out.println("initialized: " + module.getClass().getName() + " " + module.isModuleInitialized());
        }
    }
}
