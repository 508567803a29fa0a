/*
 * Robolectric tests of the SDK start that launching AceLaunchActivity triggers. They cover reading
 * the config with the server address filled in, the game id and key, the tracked current activity
 * and foreground state, and which modules initialize and register. Each test starts StandInServer
 * first so the SDK's requests reach a local server. The third test also resets the Volley queue
 * and clears the log before launching, because it reads the log output.
 */
package com.caltanix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import com.caltanix.sdk.unity3d.CGAppRateWrapper;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.vallenix.acelauncher.AceLaunchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.StandInServer;

/**
 * Launching AceLaunchActivity starts the SDK with the shipped config.
 */
@RunWith(RobolectricTestRunner.class)
public class CGSdkStartTest {

    @Test
    public void startReadsConfigAndInitializesContext() throws Exception {
        AceLaunchActivity activity = SdkTest.start();

        // The ${server} placeholder must be replaced by the local server address, with no
        // placeholder left in the config text.
        assertEquals("http://127.0.0.1:" + StandInServer.PORT, CGSdk.readConfig(activity).getString("server"));
        assertFalse(CGSdk.readConfig(activity).toString().contains("${server}"));
        assertEquals("2210", ContextConstantUtils.getGameId());
        assertEquals("d01global2210key", ContextConstantUtils.getGameKey());
        // The game id is also persisted under KEY_RECENTLY_GAMEID.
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
        // setup runs each activity up to resumed, so the one resumed last becomes current while
        // the launcher stays started.
        ActivityController<Activity> other = Robolectric.buildActivity(Activity.class).setup();
        assertSame(other.get(), ContextConstantUtils.getCurrentActivity());

        // While one activity is still started the app counts as foreground; it leaves the
        // foreground only when the last one stops.
        launcher.pause().stop();
        assertTrue(ContextConstantUtils.getIsAppInForeground());
        other.pause().stop();
        assertFalse(ContextConstantUtils.getIsAppInForeground());

        // Restarting the launcher returns the app to the foreground and makes the launcher current
        // again.
        launcher.start().resume();
        assertTrue(ContextConstantUtils.getIsAppInForeground());
        assertSame(launcher.get(), ContextConstantUtils.getCurrentActivity());
    }

    /** Every module and helper of the config initializes, in order; the launcher's lifecycle reaches them. */
    @Test
    public void modulesLoadByConfigAndFollowTheLauncher() throws Exception {
        StandInServer.start();
        SdkTest.newRequestQueue();
        // The log is cleared so only lines from this launch are matched below.
        ShadowLog.clear();
        ActivityController<AceLaunchActivity> launcher = Robolectric.buildActivity(AceLaunchActivity.class).setup();
        List<String> initialized = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            Matcher module = Pattern.compile("Module:(\\w+),Version:").matcher(item.msg);
            // A line counts only when its tag equals the module name, e.g. tag CGBi with a message
            // holding Module:CGBi,Version:; the same text under another tag is skipped.
            if (module.find() && module.group(1).equals(item.tag)) {
                initialized.add(module.group(1));
            }
        }
        assertEquals(List.of("CGRum", "CGBi", "CGAccount", "CGSocial", "CGGoogleHelper",
                "CGCaffeine", "CGFcmHelper", "CGSupport", "CGRatingHelper", "CGHelpshiftHelper",
                "CGCdkeyHelper", "CGGoogleanalyticsHelper", "CGSurveyHelper"), initialized);
        List<String> registered = new ArrayList<>();
        // The registered list is a subset of the initialized one: CGGoogleHelper, CGFcmHelper,
        // CGRatingHelper and CGHelpshiftHelper initialize but are not among CGDataControl's
        // modules.
        for (BaseModule module : CGDataControl.getModules()) {
            registered.add(module.getClass().getSimpleName());
        }
        assertEquals(List.of("CGRum", "CGBi", "CGAccount", "CGSocial", "CGCaffeine", "CGSupport",
                "CGCdkeyHelper", "CGGoogleanalyticsHelper", "CGSurveyHelper"), registered);

        // a store app for the rate dialog's store button
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.android.vending";
        store.activityInfo.name = "Store";
        // Robolectric's package manager resolves no intent unless told to, so this registers the
        // store app for the details URL.
        shadowOf(launcher.get().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.d01.global")), store);
        CGAppRateWrapper.showAppRate();
        // Runs the pending main-thread work so the dialog is shown before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog rate = ShadowDialog.getLatestDialog();
        assertTrue(rate.isShowing());
        // Stopping the launcher must dismiss the rate dialog, which proves the launcher's
        // lifecycle reaches the rating code.
        launcher.pause().stop();
        assertFalse(rate.isShowing());
        launcher.destroy();
    }
}
