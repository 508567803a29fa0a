package com.caltanix.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.vallenix.acelauncher.AceLaunchActivity;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

import standin.StandInServer;

/**
 * Test support: the real start (stand-in server, launcher activity, SDK with the shipped config)
 * and waiting for loopback answers.
 */
public final class SdkTest {

    private SdkTest() {
    }

    public static AceLaunchActivity start() throws Exception {
        StandInServer.start();
        return Robolectric.buildActivity(AceLaunchActivity.class).setup().get();
    }

    /** Idles the main looper until done holds, for at most ten seconds. */
    public static boolean await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        return done.getAsBoolean();
    }
}
