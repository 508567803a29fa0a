/*
 * Drives CGSWebviewUtils, the calls a web page makes to the launcher, with the launcher activity
 * from SdkTest.start(). It covers device info, opening the browser, storing key and value pairs,
 * and mapping locales to language codes. Stored values are passed in and out as JSON strings.
 */
package com.caltanix.sdk.webviewutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;

import com.caltanix.sdk.SdkTest;
import com.caltanix.sdk.bean.SafeArea;
import com.vallenix.acelauncher.AceLaunchActivity;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * What a web page asks of the launcher through CGSWebviewUtils.
 */
@RunWith(RobolectricTestRunner.class)
public class CGSWebviewUtilsTest {

    @Test
    public void webPageGetsDeviceInfoOpensBrowserAndKeepsValues() throws Exception {
        AceLaunchActivity activity = SdkTest.start();

        // The version name is the one the test build's package reports.
        assertEquals("0.6.210", CGSWebviewUtils.getGameVersionName(activity));
        assertEquals(Build.MODEL, CGSWebviewUtils.getDeviceName());
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels, CGSWebviewUtils.getWidthPixels(activity));
        SafeArea area = CGSWebviewUtils.getNotchParamsSafeArea(activity);
        // The default test display has no notch, so all four insets sum to 0.
        assertEquals(0, area.safeArea_left + area.safeArea_top + area.safeArea_right + area.safeArea_bottom);

        // An empty URL starts nothing; only the second call queues an ACTION_VIEW intent, after
        // which the queue is empty.
        CGSWebviewUtils.openWebBrowser(activity, "");
        CGSWebviewUtils.openWebBrowser(activity, "https://news.publisher.example/a");
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://news.publisher.example/a", browser.getDataString());
        assertNull(shadowOf(activity).getNextStartedActivity());

        CGSWebviewUtils.saveNormalValueArray(activity, "[{\"key\":\"lang\",\"value\":\"fr\"},{\"key\":\"tab\",\"value\":\"2\"}]");
        CGSWebviewUtils.deleteNormalFromString(activity, "[\"tab\"]");
        // Results come back in request order; a deleted key and a key never saved both give an
        // empty value.
        assertEquals("[{\"key\":\"lang\",\"value\":\"fr\"},{\"key\":\"tab\",\"value\":\"\"},{\"key\":\"none\",\"value\":\"\"}]",
                CGSWebviewUtils.getNormalValue(activity, "[\"lang\",\"tab\",\"none\"]").toString());
    }

    /** Chinese splits by region; a bad pair stops the save after the pairs before it. */
    @Test
    public void languageRulesAndPartialSave() throws Exception {
        // Chinese maps to zh_TW for Hong Kong and to zh_CN for Singapore, while Portuguese drops
        // its region.
        assertEquals("zh_TW", CGSWebviewUtils.getLanguage(new Locale("zh", "HK")));
        assertEquals("zh_CN", CGSWebviewUtils.getLanguage(new Locale("zh", "SG")));
        assertEquals("pt", CGSWebviewUtils.getLanguage(new Locale("pt", "BR")));

        AceLaunchActivity activity = SdkTest.start();
        // The second pair has no "value", so the save throws after storing "a"; "c" is never
        // stored and reads back empty.
        assertThrows(Exception.class, () -> CGSWebviewUtils.saveNormalValueArray(activity,
                "[{\"key\":\"a\",\"value\":\"1\"},{\"key\":\"b\"},{\"key\":\"c\",\"value\":\"3\"}]"));
        assertEquals("[{\"key\":\"a\",\"value\":\"1\"},{\"key\":\"c\",\"value\":\"\"}]",
                CGSWebviewUtils.getNormalValue(activity, "[\"a\",\"c\"]").toString());
        // A key list that is not JSON throws instead of giving an empty result.
        assertThrows(Exception.class, () -> CGSWebviewUtils.getNormalValue(activity, "not json"));
    }
}
