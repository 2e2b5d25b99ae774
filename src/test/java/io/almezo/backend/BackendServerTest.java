/*
 * Runs BackendServer on a port picked at start and calls it with the JDK HttpClient, the way the
 * app would, to check order pricing, payment state, the order lifecycle and the error replies. The
 * call helper attaches the stored token once one is set and records the status code in a field, so
 * each test reads status right after the call it concerns. The order of calls matters: a code must
 * be requested before registering or logging in by code, and the token set by login is carried by
 * every later call.
 */
package io.almezo.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The backend stand-in's core rules, through HTTP as the app calls it. */
public class BackendServerTest {

    private static final String PHONE = "13800000001";
    private BackendServer server;
    private final HttpClient http = HttpClient.newHttpClient();
    private String token;
    /**
     * Overwritten by every call, so it must be read before the next one.
     */
    private int status;

    @Before
    public void start() throws Exception {
        // Port 0 gives a free port; baseUrl reports the address actually bound.
        server = new BackendServer(0).start();
    }

    @After
    public void stop() {
        server.stop();
    }

    private JsonObject call(String method, String path, String body) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(server.baseUrl() + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (token != null) b.header("token", token);
        HttpResponse<String> res = http.send(b.build(), HttpResponse.BodyHandlers.ofString());
        status = res.statusCode();
        // Every reply, including failures and the 404, is parsed as a JSON object. A body that is
        // not an object throws here rather than reaching the asserts.
        return JsonParser.parseString(res.body()).getAsJsonObject();
    }

    private static String firstError(JsonObject failure) {
        // Error replies carry their messages in the modelState.error array, and only the first
        // message is checked.
        return failure.getAsJsonObject("modelState").getAsJsonArray("error").get(0).getAsString();
    }

    @Test
    public void anOrderIsPricedFromTheCatalogueAndStaysUnpaidUntilMarkedPaid() throws Exception {
        // This request issues the code that codeFor reads back below; without it there is no code
        // for this phone.
        call("GET", "/acc/code?phone=" + PHONE, null);
        JsonObject reg = call("POST", "/acc/reg", "{\"username\":\"" + PHONE + "\",\"password\":\"secret1\","
                + "\"confirmPassword\":\"secret1\",\"code\":\"" + server.codeFor(PHONE) + "\",\"jf\":0}");
        // Registration gives 50 coins even though the request sent jf 0, so the client's jf is not
        // taken.
        assertEquals(50, reg.get("jf").getAsInt());
        token = call("POST", "/acc/login", "{\"username\":\"" + PHONE + "\",\"password\":\"secret1\"}").get("token").getAsString();
        String address = call("POST", "/address", "{\"receiver\":\"张三\",\"telephone\":\"" + PHONE + "\",\"detail\":\"305室\","
                + "\"province\":{\"id\":\"p-zj\"},\"city\":{\"id\":\"c-hz\"},\"area\":{\"id\":\"a-xh\"},"
                + "\"school\":{\"id\":\"s-zju\"},\"dorm\":{\"id\":\"d-zju-1\"},\"isDefault\":false}").get("id").getAsString();

        // 3 x 6.8 + 15.0 = 35.4; full-down 30/3 -> 32.4; under freeMax 39, fare 3 -> 35.4; 50 coins = 5.0 -> 30.4
        JsonObject order = call("POST", "/mainOrder", "{\"price\":0.01,\"payType\":\"Alipay\",\"isUseJf\":true,"
                + "\"market\":{\"id\":\"m-xh\"},\"userAddress\":{\"id\":\"" + address + "\"},\"orders\":{\"items\":["
                + "{\"shop\":{\"id\":\"shop-fruit\"},\"orderProducts\":{\"items\":[{\"product\":{\"id\":\"p-apple\",\"price\":0.0},"
                + "\"sku\":{\"id\":\"k-apple-1\",\"price\":0.0},\"num\":3}]}},"
                + "{\"shop\":{\"id\":\"shop-tea\"},\"orderProducts\":{\"items\":[{\"product\":{\"id\":\"p-milktea\"},"
                + "\"sku\":{\"id\":\"k-milktea-l\"},\"num\":1}]}}]}}");
        // The total matches the trace above only because the 0.01 price and the 0.0 item prices
        // sent are ignored; the server prices every line from its catalogue.
        assertEquals(30.4, order.get("price").getAsDouble(), 1e-9);
        String id = order.get("id").getAsString();
        // Coins are spent when the order is placed, not when it is paid: all 50 go, worth 5.0 off.
        assertEquals(0, call("GET", "/user", null).get("jf").getAsInt());
        // State 10 lists paid orders, and there are none yet.
        assertEquals(0, call("GET", "/user/orders?state=10", null).get("total").getAsInt());
        assertFalse(call("GET", "/mainOrder/" + id, null).get("isPay").getAsBoolean());
        assertTrue(call("GET", "/mainOrder/" + id + "/sign", null).get("sign").getAsString().contains(id));
        assertFalse(call("GET", "/mainOrder/" + id, null).get("isPay").getAsBoolean());

        // The order is marked paid directly on the server, without going through the HTTP API.
        assertTrue(server.markPaid(id));
        JsonObject paid = call("GET", "/user/orders?state=10", null);
        // The two shops split the main order into two sub-orders, and both are now listed as paid.
        assertEquals(2, paid.get("total").getAsInt());
        assertEquals("Pay", paid.getAsJsonArray("items").get(0).getAsJsonObject().get("status").getAsString());
        JsonObject main = call("GET", "/mainOrder/" + id, null);
        assertTrue(main.get("isPay").getAsBoolean());
        // Paying awards coins: the balance goes from 0 to 30 for the 30.4 order.
        assertEquals(30, call("GET", "/user", null).get("jf").getAsInt());
        assertEquals(2, call("GET", "/user/order/num", null).get("payNum").getAsInt());

        String sub = paid.getAsJsonArray("items").get(0).getAsJsonObject().get("id").getAsString();
        // Confirming receipt before the order has shipped is rejected with 400. The body is the
        // JSON literal null.
        call("POST", "/order/" + sub + "/confirm", "null");
        assertEquals(400, status);
        assertTrue(server.ship(sub));
        call("POST", "/order/" + sub + "/confirm", "null");
        // Once the order is shipped and confirmed, it is listed under state 30 with status
        // Confirm.
        assertEquals("Confirm", call("GET", "/user/orders?state=30", null).getAsJsonArray("items").get(0).getAsJsonObject().get("status").getAsString());
        JsonObject review = call("POST", "/order/" + sub + "/review", "{\"items\":[{\"content\":\"好\",\"pictureList\":\"\",\"product\":{\"id\":\"p-milktea\"}}]}");
        assertEquals(5, review.get("jf").getAsInt());
        // After the review, the sub-order is listed under state 40.
        assertEquals(1, call("GET", "/user/orders?state=40", null).get("total").getAsInt());
        assertEquals("已签收", call("GET", "/order/" + sub + "/logistics", null).getAsJsonArray("items").get(0).getAsJsonObject().get("ProcessInfo").getAsString());
    }

    @Test
    public void failuresAnswerTheErrorShape() throws Exception {
        call("GET", "/acc/code?phone=" + PHONE, null);
        // Picks a code that is certain to differ from the one issued.
        String wrong = server.codeFor(PHONE).equals("000000") ? "111111" : "000000";
        JsonObject failure = call("POST", "/acc/login/code", "{\"username\":\"" + PHONE + "\",\"code\":\"" + wrong + "\"}");
        assertEquals(400, status);
        assertEquals("验证码错误或已过期", firstError(failure));

        // No token is set in this test, so the user endpoint answers 401.
        failure = call("GET", "/user", null);
        assertEquals(401, status);
        assertEquals("请先登录", firstError(failure));
        // An unknown product answers 404, and call still parses its body as a JSON object.
        call("GET", "/product/nothing", null);
        assertEquals(404, status);
    }
}
