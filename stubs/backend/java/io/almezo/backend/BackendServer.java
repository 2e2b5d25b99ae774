/*
 * Stand-in for the app's backend server, written from the app's calls (io.almezo.api.AlmezoVolleyClient):
 * every path, method and body the client sends gets a handler here, on the JDK's HTTP server, bound to
 * 127.0.0.1 only. Answers are JSON objects; failures are {"message":…,"modelState":{"error":[…]}} with a
 * 4xx status. Pictures (seed placeholders and uploads) are served under /pictures/, "@!small"-style suffixes
 * included. Nothing is ever paid through HTTP: a test marks an order paid with markPaid.
 *
 * Standalone on port 8080: mvn -B -q test-compile exec:java -Dexec.mainClass=io.almezo.backend.BackendServer
 * -Dexec.classpathScope=test. Another port: after test-compile, run exec:java alone with -Dexec.args=PORT
 * (in the same run as test-compile, exec.args would also replace the android-res script's arguments).
 */
package io.almezo.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public final class BackendServer {
    /** The seed file, relative to the project root. */
    public static final Path SEED = Paths.get("stubs", "backend", "seed.json");
    static final Gson GSON = new GsonBuilder().setDateFormat(Store.TIME_FORMAT).disableHtmlEscaping().create();
    private static final Pattern PICTURE = Pattern.compile("/pictures/[A-Za-z0-9._-]+");
    /** A retried POST (same token, URL, md5 header and body) within this time gets the first answer again. */
    private static final long RETRY_MILLIS = 10_000;

    /** One request: query, JSON body (or raw bytes), path parameters and the caller (null if anonymous). */
    static final class Req {
        final Map<String, String> q = new HashMap<>();
        final List<String> p = new ArrayList<>();
        JsonObject body = new JsonObject();
        byte[] raw;
        String contentType;
        Store.User user;

        String q(String key) {
            return q.get(key);
        }

        Store.User user() {
            if (user == null) throw new Store.ApiError(401, "请先登录");
            return user;
        }
    }

    interface Handler {
        Object handle(Req r) throws IOException;
    }

    private static final class Route {
        final String method;
        final String[] segments;
        final Handler handler;

        Route(String method, String pattern, Handler handler) {
            this.method = method;
            this.segments = pattern.substring(1).split("/");
            this.handler = handler;
        }
    }

    private final HttpServer http;
    private final Store store;
    private final String baseUrl;
    private final List<Route> routes = new ArrayList<>();
    private final Set<String> seedPictures = new HashSet<>();
    private final Map<String, byte[]> pictures = new HashMap<>();
    private final Map<String, Object[]> recentPosts = new HashMap<>();
    private final Map<String, Integer> failures = new HashMap<>();
    private int uploads;

    /** A server on 127.0.0.1:port (0 = any free port) with the catalogue of stubs/backend/seed.json; call start. */
    public BackendServer(int port) throws IOException {
        String seed = new String(Files.readAllBytes(SEED), StandardCharsets.UTF_8);
        Matcher m = PICTURE.matcher(seed);
        while (m.find()) seedPictures.add(m.group().substring("/pictures/".length()));
        store = new Store(JsonParser.parseString(seed).getAsJsonObject());
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::exchange);
        baseUrl = "http://127.0.0.1:" + http.getAddress().getPort();
        routes();
    }

    public BackendServer start() {
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
    }

    /** e.g. http://127.0.0.1:8080, without a trailing slash. */
    public String baseUrl() {
        return baseUrl;
    }

    /** The last SMS code sent to the phone by GET /acc/code and not used yet, or null. */
    public String codeFor(String phone) {
        synchronized (store) {
            return store.codeFor(phone);
        }
    }

    /** Marks a main order (purchase or recharge) paid, as the payment provider would (its shops become the buyer's favourite shops); false if unknown or already paid. */
    public boolean markPaid(String mainOrderId) {
        synchronized (store) {
            return store.markPaid(mainOrderId);
        }
    }

    /** The shop ships a paid order (an order id from /user/orders); false unless it waits for shipping. */
    public boolean ship(String orderId) {
        synchronized (store) {
            return store.ship(orderId);
        }
    }

    /** Serves another app release from GET /sys/version/android (the seed serves 1.1.1, oldest allowed 1.0.0). */
    public void setVersion(String currentVersion, String upgradeVersion) {
        synchronized (store) {
            store.seedObject("version").addProperty("currentVersion", currentVersion);
            store.seedObject("version").addProperty("upgradeVersion", upgradeVersion);
        }
    }

    /**
     * For tests: requests whose path starts with the prefix are answered with this status and an error body,
     * or, with status 0, not at all (the connection drops, as a lost network does); null clears the prefix.
     */
    public void fail(String pathPrefix, Integer status) {
        synchronized (store) {
            if (status == null) failures.remove(pathPrefix);
            else failures.put(pathPrefix, status);
        }
    }

    private void on(String method, String pattern, Handler handler) {
        routes.add(new Route(method, pattern, handler));
    }

    private void routes() {
        Store s = store;
        on("GET", "/acc/code", r -> s.sendCode(r.q("phone")));
        on("POST", "/acc/reg", r -> s.register(r.body));
        on("POST", "/acc/inviteExist", r -> s.inviteExist(r.q("invitePhone")));
        on("POST", "/acc/password", r -> s.resetPassword(r.body));
        on("POST", "/acc/phoneExist", r -> s.phoneExist(r.q("phone")));
        on("POST", "/acc/login", r -> s.login(r.body));
        on("POST", "/acc/login/code", r -> s.loginCode(r.body));

        on("GET", "/user", r -> s.userJson(r.user()));
        on("POST", "/user", r -> s.updateUser(r.user(), r.body));
        on("GET", "/user/order/num", r -> s.orderNum(r.user()));
        on("GET", "/user/jfs", r -> Store.page(Store.newestFirst(r.user().jfs), r.q));
        on("POST", "/user/coupon", r -> s.coupon(r.user(), r.q("code")));
        on("GET", "/user/flowCount", r -> s.flowCount(r.user()));
        on("GET", "/user/flows", r -> Store.page(Store.newestFirst(r.user().flows), r.q));
        on("POST", "/user/flow", r -> s.withdraw(r.user(), r.body));
        on("GET", "/user/invites", r -> Store.page(Store.newestFirst(r.user().invites), r.q));
        on("POST", "/user/application", r -> s.application(r.user(), r.body));
        on("POST", "/feedback", r -> s.feedback(r.user(), r.body));
        on("POST", "/upload", this::upload);

        on("GET", "/sys/openCity", r -> s.openCity(r.q("lat"), r.q("lng")));
        on("GET", "/openCity/*/markets", r -> s.cityMarkets(r.p.get(0)));
        on("GET", "/opencity/provinceList", r -> s.openProvinces());
        on("GET", "/market/list", r -> s.allMarkets());
        on("GET", "/sys/version/android", r -> s.seedObject("version"));
        on("GET", "/sys/set", r -> s.seedObject("settings"));
        on("GET", "/sys/fullDown", r -> s.seedList("fullDown"));
        on("GET", "/sys/recharge", r -> s.seedList("recharge"));

        on("GET", "/province/list", r -> s.provinces());
        on("GET", "/area/*/schools", r -> s.children(r.p.get(0), true));
        on("GET", "/school/*/dorms", r -> s.children(r.p.get(0), false));
        on("GET", "/user/addresss", r -> s.addresses(r.user()));
        on("GET", "/user/address/default", r -> s.defaultAddress(r.user()));
        on("GET", "/address/*", r -> s.getAddress(r.user(), r.p.get(0)));
        on("POST", "/address", r -> s.addAddress(r.user(), r.body));
        on("POST", "/address/*", r -> s.updateAddress(r.user(), r.p.get(0), r.body));
        on("POST", "/address/*/default", r -> s.setDefault(r.user(), r.p.get(0)));
        on("DELETE", "/address/*", r -> s.deleteAddress(r.user(), r.p.get(0)));

        on("GET", "/market/tag/*/products", r -> s.tagProducts(r.p.get(0), r.q));
        on("GET", "/market/channel/*/products", r -> s.channelProducts(r.p.get(0), r.q));
        // a section is one of the home page's tag sections (the app passes a tag id)
        on("GET", "/market/section/*/products", r -> s.tagProducts(r.p.get(0), r.q));
        on("GET", "/market/*/ad/list", r -> s.ofMarket("ads", r.p.get(0), r.q, false));
        on("GET", "/market/*/categorys", r -> s.ofMarket("categories", r.p.get(0), r.q, true));
        on("GET", "/market/*/tags", r -> s.ofMarket("tags", r.p.get(0), r.q, false));
        on("GET", "/market/*/home/products", r -> s.homeProducts(r.p.get(0), r.q));
        on("GET", "/market/*/list/products", r -> s.listProducts(r.p.get(0), r.q));
        on("GET", "/market/*/hot/products", r -> s.hotProducts(r.p.get(0), r.q));
        on("GET", "/market/*/fare", r -> s.fare(r.user(), r.p.get(0), r.q("addressId")));
        on("GET", "/shop/*", r -> s.shop(r.p.get(0)));
        on("GET", "/shop/*/browse", r -> s.shopBrowse(r.p.get(0)));
        on("GET", "/shop/*/products", r -> s.shopProducts(r.p.get(0), r.q));
        on("GET", "/product/*", r -> s.productOut(r.p.get(0)));
        on("GET", "/product/*/reviews", r -> s.productReviews(r.p.get(0), r.q));
        on("GET", "/sku/product/*", r -> s.firstSku(r.p.get(0)));
        on("GET", "/sku/list", r -> s.skuLines(r.q("ids")));

        on("GET", "/user/favs", r -> Store.page(r.user().favs, r.q));
        on("POST", "/shopPreference/top", r -> s.topFav(r.user(), r.body));
        on("POST", "/shopPreference/cancel", r -> s.cancelFav(r.user(), r.body));

        on("GET", "/user/redBag/count", r -> s.redBagCount(r.user()));
        on("GET", "/user/redBags", r -> s.redBags(r.user(), r.q));
        on("GET", "/user/redBag/available", r -> s.redBagAvailable(r.user(), r.q("price")));
        on("GET", "/user/redBag/show", r -> s.newRedBags(r.user));

        on("POST", "/mainOrder", r -> s.createOrder(r.user(), r.body));
        on("POST", "/mainOrder/recharge", r -> s.createRecharge(r.user(), r.body));
        on("GET", "/mainOrder/*", r -> s.mainOrder(r.user(), r.p.get(0)));
        on("GET", "/mainOrder/*/sign", r -> s.alipaySign(r.user(), r.p.get(0)));
        on("GET", "/mainOrder/*/wxSign", r -> s.wxSign(r.user(), r.p.get(0)));
        on("GET", "/user/orders", r -> s.userOrders(r.user(), r.q));
        on("POST", "/order/*/confirm", r -> s.confirm(r.user(), r.p.get(0)));
        on("POST", "/order/*/review", r -> s.review(r.user(), r.p.get(0), r.body));
        on("GET", "/order/*/logistics", r -> s.logistics(r.user(), r.p.get(0)));
    }

    private Object dispatch(String method, String path, Req r) throws IOException {
        String[] segs = path.replaceAll("^/+|/+$", "").split("/");
        boolean pathKnown = false;
        for (Route route : routes) {
            if (route.segments.length != segs.length) continue;
            List<String> params = new ArrayList<>();
            boolean match = true;
            for (int i = 0; i < segs.length && match; i++) {
                if (route.segments[i].equals("*")) params.add(segs[i]);
                else match = route.segments[i].equals(segs[i]);
            }
            if (!match) continue;
            pathKnown = true;
            if (!route.method.equals(method)) continue;
            r.p.addAll(params);
            return route.handler.handle(r);
        }
        throw new Store.ApiError(pathKnown ? 405 : 404, "接口不存在: " + method + " " + path);
    }

    private void exchange(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
            Integer failure = null;
            synchronized (store) {
                for (Map.Entry<String, Integer> f : failures.entrySet())
                    if (path.startsWith(f.getKey())) failure = f.getValue();
            }
            if (failure != null) {
                if (failure == 0) ex.close();
                else send(ex, failure, "application/json; charset=utf-8", error("服务器错误").getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (method.equals("GET") && path.startsWith("/pictures/")) {
                picture(ex, path.substring("/pictures/".length()).replaceAll("@!.*$", ""));
                return;
            }
            Req r = new Req();
            String query = ex.getRequestURI().getRawQuery();
            if (query != null) {
                for (String kv : query.split("&")) {
                    int eq = kv.indexOf('=');
                    if (eq > 0) r.q.putIfAbsent(URLDecoder.decode(kv.substring(0, eq), "UTF-8"), URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
                }
            }
            r.raw = ex.getRequestBody().readAllBytes();
            r.contentType = ex.getRequestHeaders().getFirst("Content-Type");
            String token = ex.getRequestHeaders().getFirst("token"), md5 = ex.getRequestHeaders().getFirst("md5");
            String text = path.equals("/upload") ? "" : new String(r.raw, StandardCharsets.UTF_8).trim();
            String retryKey = method.equals("POST") && md5 != null && !md5.isEmpty() ? token + " " + ex.getRequestURI() + " " + md5 + " " + text : null;
            int status = 200;
            String json;
            synchronized (store) {
                long now = System.currentTimeMillis();
                recentPosts.values().removeIf(v -> now - (long) v[0] > RETRY_MILLIS);
                Object[] previous = retryKey == null ? null : recentPosts.get(retryKey);
                if (previous != null) {
                    status = (int) previous[1];
                    json = (String) previous[2];
                } else {
                    try {
                        r.user = store.user(token == null || token.isEmpty() ? null : token);
                        if (!text.isEmpty() && !text.equals("null")) {
                            JsonElement body = JsonParser.parseString(text);
                            if (!body.isJsonObject()) throw Store.bad("请求数据格式错误");
                            r.body = body.getAsJsonObject();
                        }
                        json = GSON.toJson(dispatch(method, path, r));
                    } catch (Store.ApiError e) {
                        status = e.status;
                        json = error(e.getMessage());
                    } catch (com.google.gson.JsonParseException e) {
                        status = 400;
                        json = error("请求数据格式错误");
                    }
                    // pictures named by the seed are answered as absolute URLs on this server
                    json = json.replaceAll("(?<=[\",])/pictures/", baseUrl + "/pictures/");
                    if (retryKey != null) recentPosts.put(retryKey, new Object[]{now, status, json});
                }
            }
            send(ex, status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException | IOException e) {
            e.printStackTrace();
            send(ex, 500, "application/json; charset=utf-8", error("服务器错误").getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String error(String message) {
        JsonObject modelState = new JsonObject();
        modelState.add("error", GSON.toJsonTree(new String[]{message}));
        JsonObject o = new JsonObject();
        o.addProperty("message", "The request is invalid.");
        o.add("modelState", modelState);
        return GSON.toJson(o);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    /** Stores an uploaded picture: the raw body, or the (first file) part of a multipart/form-data body. */
    private Object upload(Req r) {
        r.user();
        if (!"Picture".equalsIgnoreCase(r.q("fileType"))) throw Store.bad("不支持的文件类型");
        byte[] data = r.raw;
        if (r.contentType != null && r.contentType.toLowerCase().startsWith("multipart/")) data = filePart(data, r.contentType);
        if (data == null || data.length == 0) throw Store.bad("请选择图片");
        String ext = data.length > 3 && data[1] == 'P' && data[2] == 'N' ? "png" : data.length > 3 && data[0] == 'G' && data[1] == 'I' ? "gif" : "jpg";
        String name = "up-" + (++uploads) + "." + ext;
        pictures.put(name, data);
        JsonObject o = new JsonObject();
        o.addProperty("id", name);
        o.addProperty("url", baseUrl + "/pictures/" + name);
        return o;
    }

    private static byte[] filePart(byte[] body, String contentType) {
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (!b.find()) throw Store.bad("上传格式错误");
        String text = new String(body, StandardCharsets.ISO_8859_1), first = null;
        for (String part : text.split(Pattern.quote("--" + b.group(1)))) {
            int head = part.indexOf("\r\n\r\n");
            if (head < 0) continue;
            String content = part.substring(head + 4).replaceAll("\r\n$", "");
            if (part.substring(0, head).contains("filename=")) return content.getBytes(StandardCharsets.ISO_8859_1);
            if (first == null && !content.isEmpty()) first = content;
        }
        return first == null ? null : first.getBytes(StandardCharsets.ISO_8859_1);
    }

    /** An uploaded picture, or a small solid-colour PNG for a picture the seed names. */
    private void picture(HttpExchange ex, String name) throws IOException {
        byte[] data;
        synchronized (store) {
            data = pictures.get(name);
            if (data == null && seedPictures.contains(name)) {
                BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
                int rgb = Color.HSBtoRGB((name.hashCode() & 0xffff) / 65536f, 0.45f, 0.9f);
                for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) img.setRGB(x, y, rgb);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ImageIO.write(img, "png", out);
                data = out.toByteArray();
                pictures.put(name, data);
            }
        }
        if (data == null) {
            send(ex, 404, "application/json; charset=utf-8", error("图片不存在").getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = name.endsWith(".png") ? "image/png" : name.endsWith(".gif") ? "image/gif" : "image/jpeg";
        send(ex, 200, type, data);
    }

    /** Runs the server standalone: args[0] is the port (default 8080). */
    public static void main(String[] args) throws Exception {
        BackendServer server = new BackendServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080).start();
        System.out.println("[backend] listening on " + server.baseUrl());
        Thread.currentThread().join();
    }
}
