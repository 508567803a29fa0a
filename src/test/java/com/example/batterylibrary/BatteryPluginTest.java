/*
 * Checks that the battery plug-in, once initialized with the launcher activity, follows battery
 * broadcasts and scales their raw values. It also checks what BatteryCapacityActivity reads from
 * the BatteryManager. A second test covers parsing of purchase payload JSON into an
 * IabPurchaseInfo.
 */
package com.example.batterylibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import com.caltanix.sdk.SdkTest;
import com.caltanix.sdk.payment.googleiab.IabPurchaseInfo;
import com.vallenix.acelauncher.AceLaunchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The battery plug-in Unity initializes with the launcher activity, and the purchase
 * payload parser.
 */
@RunWith(RobolectricTestRunner.class)
public class BatteryPluginTest {

    @Test
    public void pluginFollowsBatteryBroadcasts() throws Exception {
        AceLaunchActivity activity = SdkTest.start();
        BatteryPlugin.initialize(activity);
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_VOLTAGE, 3800));
        // Idling the main looper delivers the broadcast to the plug-in's receiver before its value
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The voltage extra is in millivolts: 3800 / 1000 = 3.8.
        assertEquals(3.8f, BatteryPlugin.getBatteryVoltage(), 0.0001f);
        assertEquals(3.8f, BatteryCapacityActivity.getBatteryVoltage(activity), 0.0001f);

        BatteryManager manager = BatteryCapacityActivity.getBatteryManager(activity);
        shadowOf(manager).setIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, -450000);
        // A current of -450000 gives 450 (divided by 1000, sign dropped), while -1200 below gives
        // 1200 unscaled, so the scaling depends on the size of the raw value.
        assertEquals(450f, BatteryCapacityActivity.getBatteryElectricity(activity), 0.0001f);
        shadowOf(manager).setIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, -1200);
        assertEquals(1200f, BatteryCapacityActivity.getBatteryElectricity(activity), 0.0001f);
        assertEquals(1000.0, BatteryCapacityActivity.getBatteryCapacity(activity), 0.0);

        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        // A broadcast without a voltage extra gives -0.001, that is -1 with the same 1/1000
        // scaling.
        assertEquals(-0.001f, BatteryPlugin.getBatteryVoltage(), 0.00001f);
    }

    /** Keys are optional; malformed or null payloads give null. */
    @Test
    public void purchasePayloadParsing() {
        // purchase_info_json is a JSON string nested inside the payload; it comes back unescaped.
        IabPurchaseInfo info = IabPurchaseInfo.parse("{\"amount\":\"4.99\",\"currency_code\":\"EUR\",\"signature\":\"c2ln\","
                + "\"purchase_info_json\":\"{\\\"orderId\\\":\\\"GPA.1\\\"}\"}");
        assertEquals("4.99", info.amount);
        assertEquals("EUR", info.currencyCode);
        assertEquals("c2ln", info.signature);
        assertEquals("{\"orderId\":\"GPA.1\"}", info.purchaseInfoJson);
        // A numeric amount comes back as the string "1", and keys that are absent stay null.
        IabPurchaseInfo partial = IabPurchaseInfo.parse("{\"amount\":1}");
        assertEquals("1", partial.amount);
        assertNull(partial.signature);
        // Both truncated JSON and a null input give null instead of throwing.
        assertNull(IabPurchaseInfo.parse("{\"amount\":"));
        assertNull(IabPurchaseInfo.parse(null));
    }
}
