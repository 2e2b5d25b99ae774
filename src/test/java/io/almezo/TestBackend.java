package io.almezo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.almezo.backend.BackendServer;
import io.almezo.common.AppState;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * One backend stand-in (stubs/backend) on 127.0.0.1 for the whole test run, with AppState.BASE_URL
 * pointing at it: the API client reads that base only once.
 */
public final class TestBackend {
    private static BackendServer server;

    public static synchronized BackendServer start() throws IOException {
        if (server == null)
            server = new BackendServer(0).start();
        AppState.BASE_URL = server.baseUrl();
        // SplashActivity sets this on a real start; every request carries it.
        AppState.PHONE_MODEL = "NoModel";
        return server;
    }

    /** Runs the main looper, where Volley delivers its answers, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
