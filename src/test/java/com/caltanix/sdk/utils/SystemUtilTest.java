/*
 * Checks SystemUtil against device state that Robolectric shadows set up after SdkTest.start()
 * opens the launcher activity. It covers display, volume, headset, battery, brightness, charging,
 * meta-data, the launch activity and installed apps, then network state and the Wi-Fi listener. It
 * also covers the two dialogs, a connectivity check against a local server, the asynchronous ping
 * and language mapping. The no-argument SystemUtil getters are called without a context, so every
 * test except languageCodesAndTags starts the activity first. languageCodesAndTags changes the
 * JVM-wide default locale and puts it back when it is done.
 */
package com.caltanix.sdk.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.SdkTest;
import com.vallenix.acelauncher.AceLaunchActivity;

import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.StandInServer;

/**
 * SystemUtil reads the device state, shows its two dialogs, checks connectivity and maps
 * language codes.
 */
@RunWith(RobolectricTestRunner.class)
public class SystemUtilTest {

    @Test
    public void readsDeviceStateOfCurrentActivity() throws Exception {
        AceLaunchActivity activity = SdkTest.start();
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Flags 0 changes the volume without showing any UI; the value 5 is read back through
        // getCurrentVolume below.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        // The shadow's capacity property of 64 percent is what getBatteryStatus is expected to
        // return.
        shadowOf((BatteryManager) activity.getSystemService(Context.BATTERY_SERVICE))
                .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 64);
        // Brightness is stored on the 0 to 255 scale, so 51 becomes 51 / 255 = 0.2 in
        // getScreenBrightness below.
        Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 51);
        // The broadcast is sticky, so it is still held when isCharging runs later; a plugged value
        // of 2 must count as charging.
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, 2));
        Bundle meta = new Bundle();
        meta.putString("channel", "store-a");
        // The meta-data bundle is attached to the package's own applicationInfo, which is where
        // getMetaData looks up "channel"; a key that is not there gives null.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData = meta;

        // The array order is width first, then height, both taken from the activity's display
        // metrics.
        assertArrayEquals(new int[]{activity.getResources().getDisplayMetrics().widthPixels,
                activity.getResources().getDisplayMetrics().heightPixels}, SystemUtil.getDisplay());
        assertEquals(5, SystemUtil.getCurrentVolume(AudioManager.STREAM_MUSIC));
        // No output device is registered yet; the device added next is a wired headset, and
        // passing false skips notifying device callbacks.
        assertFalse(SystemUtil.isEarphonePlugin());
        shadowOf(audio).addOutputDevice(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build(), false);
        assertTrue(SystemUtil.isEarphonePlugin());
        assertEquals(64, SystemUtil.getBatteryStatus());
        assertEquals(0.2f, SystemUtil.getScreenBrightness(), 0.001f);
        assertTrue(SystemUtil.isCharging());
        assertEquals("store-a", SystemUtil.getMetaData("channel"));
        assertNull(SystemUtil.getMetaData("missing"));
        // The launch activity name resolves to the launcher activity's full class name.
        assertEquals(AceLaunchActivity.class.getName(), SystemUtil.getLaunchActivityName(activity));
        assertTrue(SystemUtil.isAppInstall(activity.getPackageName()));
        assertFalse(SystemUtil.isAppInstall("com.not.installed"));
    }

    /** Wi-Fi wins over mobile; the mobile generation comes from the active network's subtype. */
    @Test
    public void networkStateFollowsActiveNetwork() throws Exception {
        AceLaunchActivity activity = SdkTest.start();
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Arguments are detailed state, type, subtype 0, availability and state; Wi-Fi goes both
        // into the per-type table and in as the active network.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        assertEquals(SystemUtil.NETWORN_WIFI, SystemUtil.getNetworkState(activity));
        assertEquals("WIFI", SystemUtil.getNetworkType(activity));
        // Registering the listener adds a MyWifiStateListener receiver on the application, which
        // wifiListenerRegistered finds.
        SystemUtil.listenSignalStrength(activity);
        assertTrue(wifiListenerRegistered(activity));

        // The Wi-Fi entry is marked disconnected first so that it cannot win over the mobile
        // networks set as active in the loop.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        // Each row pairs a mobile subtype number with the generation constant getNetworkState must
        // return for it.
        int[][] subtypes = {{10, SystemUtil.NETWORN_3G}, {13, SystemUtil.NETWORN_4G}, {20, SystemUtil.NETWORN_5G}, {2, SystemUtil.NETWORN_2G}};
        for (int[] subtype : subtypes) {
            NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, subtype[0], true, NetworkInfo.State.CONNECTED);
            shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
            shadowOf(cm).setActiveNetworkInfo(mobile);
            assertEquals(subtype[1], SystemUtil.getNetworkState(activity));
        }
        // The active network is still the last mobile one, subtype 2, so the device counts as
        // connected.
        assertTrue(SystemUtil.isNetworkConnected(activity));
        // the Wi-Fi listener is removed on mobile too
        SystemUtil.cancelListenSignal(activity);
        // The receiver registered earlier while on Wi-Fi is gone, even though the active network
        // is now mobile.
        assertFalse(wifiListenerRegistered(activity));

        // With no active network, all three checks report none or false.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(SystemUtil.NETWORN_NONE, SystemUtil.getNetworkState(activity));
        assertEquals("NONE", SystemUtil.getNetworkType(activity));
        assertFalse(SystemUtil.isNetworkConnected(activity));
    }

    /** The protocol dialog: buttons run the caller's actions, links open the web-view dialog. */
    @Test
    public void dialogsShowTheirLayoutsAndButtonsAct() throws Exception {
        AceLaunchActivity activity = SdkTest.start();
        // clicks[0] counts runs of the first action and clicks[1] runs of the second.
        int[] clicks = new int[2];
        // The title is fetched by resource name; the dialog built with it shows protocol_ly, while
        // the "Notice" dialog built below hides it.
        String title = activity.getString(activity.getResources().getIdentifier("fp__core_protocol_title", "string", activity.getPackageName()));
        // The message is HTML, so the shown text drops the bold tags.
        Dialog dialog = SystemUtil.buildDialog(activity, title, "Read <b>both</b>", "Agree", () -> clicks[0]++, "Leave", () -> clicks[1]++, 15);
        dialog.show();
        // A dialog that cannot be cancelled is not closed by back or an outside touch.
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals(title, text(dialog, "title_tx"));
        assertEquals("Read both", text(dialog, "warning_tx"));
        assertEquals(View.VISIBLE, view(dialog, "protocol_ly").getVisibility());
        view(dialog, "quick_login").performClick();
        view(dialog, "cancel").performClick();
        // Each button ran its action exactly once, and neither click closed the dialog.
        assertArrayEquals(new int[]{1, 1}, clicks);
        assertTrue(dialog.isShowing());

        view(dialog, "privacy_pro").performClick();
        // Idling the main looper runs the queued work that shows the web-view dialog.
        shadowOf(Looper.getMainLooper()).idle();
        // The newest dialog must be a new one, not the protocol dialog.
        Dialog web = ShadowDialog.getLatestDialog();
        assertNotSame(dialog, web);
        WebView page = (WebView) view(web, "web_view");
        assertEquals(ContextConstantUtils.USER_PRIVACY_PROTOCOL_URL, shadowOf(page).getLastLoadedUrl());
        View refresh = view(web, "refresh");
        // Once page loading has finished, the refresh button has no animation running.
        shadowOf(page).getWebViewClient().onPageFinished(page, ContextConstantUtils.USER_PRIVACY_PROTOCOL_URL);
        assertNull(refresh.getAnimation());
        // A click on refresh reloads the page once and starts an animation on the button.
        refresh.performClick();
        assertEquals(1, shadowOf(page).getReloadInvocations());
        assertNotNull(refresh.getAnimation());
        view(web, "return_game").performClick();
        assertFalse(web.isShowing());

        Dialog plain = SystemUtil.buildDialog(activity, "Notice", "Hello", "OK", () -> { }, "No", () -> { }, 15);
        plain.show();
        assertEquals(View.GONE, view(plain, "protocol_ly").getVisibility());
        // A null activity gives a null dialog, even with null actions.
        assertNull(SystemUtil.buildDialog(null, "Notice", "Hello", "OK", null, "No", null, 15));
    }

    /** Ping reports on its own thread whether port 443 answers; the check takes any port. */
    @Test
    public void pingAndDomainConnectivity() throws Exception {
        StandInServer.start();
        // Any reachable port counts; 2000 is the timeout passed to the check.
        assertTrue(SystemUtil.checkDomainConnectivity("127.0.0.1", StandInServer.PORT, 2000));
        // Whether port 443 answers depends on the machine, so the result is stored for comparison
        // instead of being asserted.
        boolean https = SystemUtil.checkDomainConnectivity("127.0.0.1", 443, 2000);
        // The future completes with the thread the callback ran on.
        CompletableFuture<Thread> answer = new CompletableFuture<>();
        boolean[] result = new boolean[1];
        SystemUtil.ping(connected -> {
            result[0] = connected;
            answer.complete(Thread.currentThread());
        }, "127.0.0.1");
        // Waits up to 10 seconds; the callback must not have run on the test thread.
        assertNotSame(Thread.currentThread(), answer.get(10, TimeUnit.SECONDS));
        // Reading result[0] after answer.get() is safe because completing the future
        // happens-before get returns, so the write in the callback is visible.
        assertEquals(https, result[0]);
    }

    /** Codes and English names for the default locale; unsupported languages fall back to English. */
    @Test
    public void languageCodesAndTags() {
        // The default locale is global to the JVM, so it is restored in finally to keep other
        // tests unaffected.
        Locale saved = Locale.getDefault();
        try {
            // Each row is locale, code, tag: "in" becomes "id", both Chinese regions give code
            // "en" but keep their own tag, and Greek falls back to English for both.
            String[][] cases = {{"fr_FR", "fr", "French"}, {"in_ID", "id", "Indonesian"}, {"zh_CN", "en", "Simplified Chinese"},
                    {"zh_HK", "en", "Traditional Chinese"}, {"el_GR", "en", "English"}};
            for (String[] c : cases) {
                String[] parts = c[0].split("_");
                Locale.setDefault(new Locale(parts[0], parts[1]));
                // The locale string is the assertion message, so a failure names the row.
                assertEquals(c[0], c[1], SystemUtil.getLanguageCode());
                assertEquals(c[0], c[2], SystemUtil.getLanguageTag());
            }
            Locale.setDefault(Locale.forLanguageTag("zh-Hans-CN"));
            assertEquals("Simplified Chinese", SystemUtil.getLanguageTag());
        } finally {
            Locale.setDefault(saved);
        }
        // The enum overload does not depend on the default locale, so it runs after the restore.
        assertEquals("zh_TW", SystemUtil.getLanguageCode(SystemUtil.CGLanguage.TraditionalChinese));
        assertEquals("nb", SystemUtil.getLanguageCode(SystemUtil.CGLanguage.Norwegian));
    }

    private static boolean wifiListenerRegistered(AceLaunchActivity activity) {
        // The search covers the application's receivers, because that is where the listener is
        // registered.
        return shadowOf(activity.getApplication()).getRegisteredReceivers().stream()
                .anyMatch(w -> w.broadcastReceiver instanceof SystemUtil.MyWifiStateListener);
    }

    private static View view(Dialog dialog, String name) {
        Context context = dialog.getContext();
        // Ids are looked up by name at runtime through the dialog's own context.
        return dialog.findViewById(context.getResources().getIdentifier(name, "id", context.getPackageName()));
    }

    private static String text(Dialog dialog, String name) {
        // This cast assumes the named view is a TextView.
        return ((TextView) view(dialog, name)).getText().toString();
    }
}
