package com.sellenor.camnews;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.util.concurrent.Callable;

/** Test helper: starts the back-end stand-in (stubs/standin) and waits for the app's background work. */
public final class AppTestSupport {
    private AppTestSupport() {}

    public static void startBackEnd() {
        standin.BackendStandIn.start();
    }

    /** Runs the main looper until the condition holds, letting the app's worker threads post to it. */
    public static void waitFor(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                if (Boolean.TRUE.equals(condition.call())) return;
                Thread.sleep(50);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting for " + what);
    }
}
