/*
 * Shared helpers for the tests. start brings up one server per test run and points AppState at it.
 * login signs a phone in over plain HTTP and leaves the session where the app looks for it, and
 * waitFor pumps the Robolectric main looper. start must run before any client reads
 * AppState.BASE_URL; login calls it itself.
 */
package io.almezo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.almezo.backend.BackendServer;
import io.almezo.common.AppState;

import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * One backend stand-in (stubs/backend) on 127.0.0.1 for the whole test run, with AppState.BASE_URL
 * pointing at it: the API client reads that base only once.
 */
public final class TestBackend {
    /**
     * Created on the first start and reused afterwards; nothing here stops it.
     */
    private static BackendServer server;

    public static synchronized BackendServer start() throws IOException {
        // Port 0 asks the system for any free port.
        if (server == null)
            server = new BackendServer(0).start();
        // Set on every call, not only the first, so every test that calls start gets the base
        // again.
        AppState.BASE_URL = server.baseUrl();
        // SplashActivity sets this on a real start; every request carries it.
        AppState.PHONE_MODEL = "NoModel";
        return server;
    }

    /**
     * Logs a phone in with its SMS code straight against the backend (a new number is registered) and
     * stores the login where the app keeps it ("QM" Token and Username), as after an earlier session;
     * SplashActivity reads it back on start. Returns the token.
     */
    public static String login(Context context, String phone) throws Exception {
        start();
        HttpClient http = HttpClient.newHttpClient();
        // The answer to the code request is ignored; the server is then asked directly for the
        // code it issued.
        http.send(HttpRequest.newBuilder(URI.create(server.baseUrl() + "/acc/code?phone=" + phone)).build(),
                HttpResponse.BodyHandlers.ofString());
        // The JSON body is built by hand, so the phone must not contain quote characters.
        String body = "{\"username\":\"" + phone + "\",\"code\":\"" + server.codeFor(phone) + "\"}";
        HttpResponse<String> answer = http.send(HttpRequest.newBuilder(URI.create(server.baseUrl() + "/acc/login/code"))
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
        // A failed login has no token field, so get("token") returns null and getAsString throws.
        JsonObject login = JsonParser.parseString(answer.body()).getAsJsonObject();
        String token = login.get("token").getAsString();
        // commit writes synchronously, so the app sees the values as soon as this returns.
        context.getSharedPreferences("QM", Context.MODE_PRIVATE).edit()
                .putString("Token", token).putString("Username", phone).commit();
        return token;
    }

    /** Runs the main looper, where Volley delivers its answers, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // There is a ten-second limit. Each round sleeps 20 ms of real time for the HTTP threads,
        // then advances the looper clock by 100 ms to run posted work.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
