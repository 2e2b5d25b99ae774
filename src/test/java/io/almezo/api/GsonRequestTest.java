/*
 * Drives GsonRequest through a real Volley queue against a local HTTP server under Robolectric,
 * checking both the success path and the error path. The server's handlers record the request body
 * and the token header into shared atomic references, which the tests read back afterwards. Each
 * test builds a request, attaches the success listener with setListener, adds the request to the
 * queue and calls idleUntilSet. That helper runs the main looper until either listener has stored
 * its result. Setup starts a fresh server and queue for every test, and teardown stops both.
 */
package io.almezo.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.sun.net.httpserver.HttpServer;

import io.almezo.models.RedPacketList;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Every API call goes through GsonRequest: the signed body out, the model or the error back. */
@RunWith(RobolectricTestRunner.class)
public class GsonRequestTest {

    private HttpServer server;
    private String base;
    private RequestQueue queue;
    /**
     * These are written on the server's handler thread and read on the test thread, which is why
     * they are atomic references.
     */
    private final AtomicReference<byte[]> receivedBody = new AtomicReference<>();
    private final AtomicReference<String> receivedToken = new AtomicReference<>();

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/user/redBags", exchange -> {
            receivedToken.set(exchange.getRequestHeaders().getFirst("token"));
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // The whole body is drained before replying, so receivedBody holds exactly the bytes
            // Volley sent; the first test compares them byte for byte.
            in.transferTo(body);
            receivedBody.set(body.toByteArray());
            // No charset in the content type, as the server sends it: the body is still UTF-8.
            reply(exchange, 200, "{\"count\":1,\"total\":3,\"items\":[{\"id\":\"r1\",\"name\":\"新人红包\","
                    + "\"type\":\"NewUser\",\"firstValue\":5,\"secondValue\":20,"
                    + "\"beginTime\":\"2017-01-20 10:00:00\",\"endTime\":\"2017-02-20 23:59:59\"}]}");
        });
        // This handler always answers 400 with the error shape, whatever the method or body, so
        // any request sent to this path exercises the error listener.
        server.createContext("/acc/reg", exchange -> reply(exchange, 400,
                "{\"message\":\"The request is invalid.\",\"modelState\":{\"error\":[\"手机号已注册\"]}}"));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // A new queue is made for each test and stopped in stopServer, so no worker threads carry
        // over into the next test.
        queue = Volley.newRequestQueue(RuntimeEnvironment.getApplication());
    }

    private static void reply(com.sun.net.httpserver.HttpExchange exchange, int code, String json) throws java.io.IOException {
        // The length header must count bytes, not characters: each Chinese character takes three
        // UTF-8 bytes, so the string's length would cut the reply short.
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @After
    public void stopServer() {
        queue.stop();
        server.stop(0);
    }

    /** Runs what Volley posts to the main looper until one of the references is set. */
    private static void idleUntilSet(AtomicReference<?> a, AtomicReference<?> b) throws InterruptedException {
        // The ten-second cap keeps a request that never answers from hanging the test. On timeout
        // both references stay null, and the assertions that follow fail instead.
        long deadline = System.currentTimeMillis() + 10_000;
        while (a.get() == null && b.get() == null && System.currentTimeMillis() < deadline) {
            // Volley hands its responses to the main looper, which under Robolectric runs only
            // when idled, so without this call neither listener would ever fire.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void postSendsTheSignedBodyAndParsesTheListWithDates() throws Exception {
        String json = "{\"name\":\"张三\",\"total\":1.5}";
        Map<String, String> headers = new HashMap<>();
        headers.put("token", "t0k");
        headers.put("md5", "abc");
        AtomicReference<RedPacketList> result = new AtomicReference<>();
        AtomicReference<VolleyError> error = new AtomicReference<>();
        // The JSON string passed here is what the server must receive unchanged. The md5 header
        // travels along with it, but only the token header is checked on the server side.
        final GsonRequest<RedPacketList> request = new GsonRequest<>(base + "/user/redBags?state=0", json,
                RedPacketList.class, headers, error::set);
        AtomicReference<Integer> status = new AtomicReference<>();
        AtomicReference<String> raw = new AtomicReference<>();
        // The status and raw JSON are read inside the listener, after parsing has run, so they
        // describe the response just delivered.
        request.setListener(response -> {
            status.set(request.getStatusCode());
            raw.set(request.getRawJson());
            result.set(response);
        });
        queue.add(request);
        idleUntilSet(result, error);

        assertArrayEquals(json.getBytes(StandardCharsets.UTF_8), receivedBody.get());
        assertEquals("t0k", receivedToken.get());
        RedPacketList list = result.get();
        // The error's text becomes the assertion message, so a failed request shows why the list
        // is null.
        assertNotNull(String.valueOf(error.get()), list);
        assertEquals(Integer.valueOf(200), status.get());
        assertFalse(raw.get().isEmpty());
        assertEquals(3, list.total);
        assertEquals(1, list.items.size());
        assertEquals("r1", list.items.get(0).apiID);
        assertEquals("新人红包", list.items.get(0).name);
        assertEquals(5, list.items.get(0).firstValue);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The expected dates are parsed with the reply's pattern in the default time zone, so the
        // model's dates compare equal only if they were read in that same zone.
        assertEquals(format.parse("2017-01-20 10:00:00"), list.items.get(0).beginTime);
        assertEquals(format.parse("2017-02-20 23:59:59"), list.items.get(0).endTime);
    }

    @Test
    public void errorReplyReachesTheErrorListenerWithStatusAndBody() throws Exception {
        Map<String, String> headers = new HashMap<>();
        // A null header value still lets the request reach the server, as the 400 status asserted
        // below shows.
        headers.put("token", null);
        AtomicReference<VolleyError> error = new AtomicReference<>();
        AtomicReference<Object> result = new AtomicReference<>();
        // This constructor takes a method constant instead of a body. DELETE still reaches the
        // handler, because that handler ignores the method.
        GsonRequest<RedPacketList> request = new GsonRequest<>(base + "/acc/reg", Request.Method.DELETE,
                RedPacketList.class, headers, error::set);
        request.setListener(result::set);
        queue.add(request);
        idleUntilSet(result, error);

        assertNotNull(error.get());
        assertEquals(400, error.get().networkResponse.statusCode);
        // The raw error bytes are kept in networkResponse, so callers can read the modelState
        // message themselves.
        assertEquals("{\"message\":\"The request is invalid.\",\"modelState\":{\"error\":[\"手机号已注册\"]}}",
                new String(error.get().networkResponse.data, StandardCharsets.UTF_8));
    }
}
