package com.caltanix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.caltanix.sdk.utils.LocalStorageUtils;
import com.vallenix.acelauncher.AceLaunchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.StandInServer;

/**
 * J1: launching AceLaunchActivity starts the SDK with the shipped config.
 */
@RunWith(RobolectricTestRunner.class)
public class CGSdkStartTest {

    @Test
    public void startReadsConfigAndInitializesContext() throws Exception {
        AceLaunchActivity activity = SdkTest.start();

        assertEquals("http://127.0.0.1:" + StandInServer.PORT, CGSdk.readConfig(activity).getString("server"));
        assertFalse(CGSdk.readConfig(activity).toString().contains("${server}"));
        assertEquals("2210", ContextConstantUtils.getGameId());
        assertEquals("d01global2210key", ContextConstantUtils.getGameKey());
        assertEquals("2210", LocalStorageUtils.retrieve(activity, ContextConstantUtils.KEY_RECENTLY_GAMEID, null));
        assertSame(activity, ContextConstantUtils.getCurrentActivity());
        assertSame(activity.getApplication(), ContextConstantUtils.getApplication());
        assertTrue(ContextConstantUtils.getIsAppInForeground());
    }

    /** The app is in the foreground while any activity is started; the resumed one is current. */
    @Test
    public void foregroundFollowsActivityLifecycle() throws Exception {
        StandInServer.start();
        ActivityController<AceLaunchActivity> launcher = Robolectric.buildActivity(AceLaunchActivity.class).setup();
        ActivityController<Activity> other = Robolectric.buildActivity(Activity.class).setup();
        assertSame(other.get(), ContextConstantUtils.getCurrentActivity());

        launcher.pause().stop();
        assertTrue(ContextConstantUtils.getIsAppInForeground());
        other.pause().stop();
        assertFalse(ContextConstantUtils.getIsAppInForeground());

        launcher.start().resume();
        assertTrue(ContextConstantUtils.getIsAppInForeground());
        assertSame(launcher.get(), ContextConstantUtils.getCurrentActivity());
    }
}
