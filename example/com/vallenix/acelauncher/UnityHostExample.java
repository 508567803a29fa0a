package com.vallenix.acelauncher;

import com.caltanix.sdk.BaseModule;
import com.caltanix.sdk.CGDataControl;
import com.caltanix.sdk.SdkTest;
import com.caltanix.sdk.account.CGAccount;
import com.caltanix.sdk.unity3d.CGAppRateWrapper;
import com.caltanix.sdk.unity3d.CGCaffeineWrapper;
import com.caltanix.sdk.unity3d.CGHelpshiftWrapper;
import com.caltanix.sdk.unity3d.core.CGSDKUnityCallBack;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import standin.StandInServer;

/**
 * The example: plays Unity's part only. It starts the stand-in server, launches the launcher
 * activity (which starts the SDK with the shipped config), prints the modules and helpers that
 * initialized, hands the wrappers a callback that prints what Unity gets, logs in a guest and
 * prints why the BI module got no advertising id (Play services are not on this host).
 * Run it with: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() throws Exception {
        // Started before the launcher activity, so the server is already up when the SDK starts
        // and the account module opens its saved session.
        StandInServer.start();
        // setup() takes the activity through create, start and resume, so the modules also receive
        // onStart and onResume as the main activity's modules.
        Robolectric.buildActivity(AceLaunchActivity.class).setup();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.contains("Module:")) {
                System.out.println(item.tag + ": " + item.msg);
            }
        }
        // Lists only modules whose initialize succeeded, in load order; the lines printed above
        // include failures.
        for (BaseModule module : CGDataControl.getModules()) {
            System.out.println("loaded: " + module.getClass().getName());
        }

        List<String> unityMessages = new ArrayList<>();
        // Collects every message, so the awaits below can count them.
        CGSDKUnityCallBack callBack = message -> {
            System.out.println("Unity got: " + message);
            unityMessages.add(message);
        };
        // All three wrappers share one callback, so a message from any of them counts toward the
        // awaits.
        CGCaffeineWrapper.setDelegate(callBack);
        CGHelpshiftWrapper.setDelegate(callBack);
        CGAppRateWrapper.setDelegate(callBack);

        CGAccount.getInstance().createNewExpressAccount();
        // Waits for the first message from any wrapper after the guest login starts.
        SdkTest.await(() -> !unityMessages.isEmpty());
        System.out.println("logged in: " + CGAccount.getInstance().getSession().toJsonString());
        CGHelpshiftWrapper.RequestUnreadMessageCount(false);
        // A second message is expected once the unread count has been requested.
        SdkTest.await(() -> unityMessages.size() > 1);
        // the BI module asked Play services for the advertising id off the main thread
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CGBi")) {
            if (item.msg.contains("advertising id")) {
                System.out.println(item.tag + ": " + item.msg);
            }
        }
    }
}
