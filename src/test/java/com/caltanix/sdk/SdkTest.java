package com.caltanix.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.volley.RequestQueue;
import com.caltanix.sdk.utils.NetworkUtils;
import com.vallenix.acelauncher.AceLaunchActivity;

import java.lang.reflect.Field;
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
        newRequestQueue();
        // setup runs create, start and resume, as a real launch does.
        return Robolectric.buildActivity(AceLaunchActivity.class).setup().get();
    }

    /**
     * A new process gets a new Volley queue: the old one may hold requests whose delivery was
     * posted to an earlier test's main looper, and later requests to their URL would wait for them.
     */
    public static void newRequestQueue() throws Exception {
        Field queue = NetworkUtils.class.getDeclaredField("requestQueue");
        // The field is private, so it must be made accessible to read and reset it.
        queue.setAccessible(true);
        if (queue.get(null) != null) {
            ((RequestQueue) queue.get(null)).stop();
            queue.set(null, null);
        }
    }

    /** Idles the main looper until done holds, for at most ten seconds. */
    public static boolean await(BooleanSupplier done) throws InterruptedException {
        // 500 rounds of a 20 ms sleep plus 20 ms of looper time, about ten seconds. The sleep lets
        // network threads answer, and idleFor runs the callbacks they post.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // Checked once more, so a condition met in the last round still counts.
        return done.getAsBoolean();
    }
}
