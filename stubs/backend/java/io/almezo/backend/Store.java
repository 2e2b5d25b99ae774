/*
 * Stand-in for the app's backend server, written from the app's calls (io.almezo.api.AlmezoVolleyClient):
 * the catalogue read from stubs/backend/seed.json, and the accounts, addresses, red packets, coins, earnings
 * and orders of the users, kept in memory. Nothing here pays: an order stays unpaid until markPaid is called.
 */
package io.almezo.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Store {
    static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final long CODE_MILLIS = 10 * 60 * 1000L;
    /** Seed product keys the server keeps to itself. */
    private static final Set<String> PRODUCT_HIDDEN = new HashSet<>(Arrays.asList("shopId", "categoryId", "tagIds", "recommend", "created"));

    /** An answer other than success: the HTTP status and the message the app shows. */
    static final class ApiError extends RuntimeException {
        final int status;

        ApiError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** The list shape every list answer has. */
    static final class ListOf {
        int count;
        int total;
        List<?> items;

        ListOf(List<?> items, int total) {
            this.items = items;
            this.count = items.size();
            this.total = total;
        }
    }

    static final class User {
        String id, href, username, nickname, logo, gender, telephone, alipayAccount, alipayName;
        int jf, redBagCount;
        double jfMoney;
        transient String password;
        transient final List<Address> addresses = new ArrayList<>();
        transient final List<RedBag> redBags = new ArrayList<>();
        transient final List<Integral> jfs = new ArrayList<>();
        transient final List<Flow> flows = new ArrayList<>();
        transient final List<Inviter> invites = new ArrayList<>();
        transient final List<Fav> favs = new ArrayList<>();
        transient final List<SubOrder> orders = new ArrayList<>();
        transient final List<JsonObject> feedback = new ArrayList<>();
        transient final List<String> applications = new ArrayList<>();
    }

    static final class Address {
        String id, href, receiver, telephone, detail, address, addressName;
        boolean isDefault, isDelete, state;
        JsonObject province, city, area, school, dorm;
    }

    static final class RedBag {
        String id, name, type;
        int firstValue, secondValue, state = 10;
        Date beginTime, endTime;
        transient boolean shown;

        /** 10 unused, 20 used, 30 expired; an unused packet past its end turns expired. */
        int state() {
            if (state == 10 && endTime.before(new Date())) state = 30;
            return state;
        }
    }

    static final class Integral {
        String remark, time;
        int total;
    }

    static final class Flow {
        String remark, flowType, typeName;
        double total;
        Date time;
    }

    static final class Inviter {
        JsonObject toUser;
        Date time;
    }

    /** A favourite shop; the app reads the id as "id" or "ApiID". */
    static final class Fav {
        String id, ApiID, href;
        int order;
        JsonObject shop;
    }

    static final class MainOrder {
        String id, payType, orderType, createTime;
        double price;
        boolean isPay;
        int jf;
        transient User user;
        transient String telephone;
        transient JsonObject recharge;
        transient final List<SubOrder> subs = new ArrayList<>();
    }

    /** One order per shop; state 0 unpaid, then 10 Pay, 20 Ship, 30 Confirm, 40 Finish. */
    static final class SubOrder {
        String id, status = "Unpaid", createTime, receiver, telephone, address, remark, logistics, waybill;
        int state;
        double price;
        boolean isShowLogistics;
        JsonObject shop;
        ListOf orderProducts;
        transient double goods;
        transient final List<Line> lines = new ArrayList<>();
        transient final List<Logistics> trail = new ArrayList<>();
    }

    static final class Line {
        String id, productName, skuName;
        int num;
        double price;
        JsonObject product;
        transient JsonObject sku;
    }

    static final class Logistics {
        String Upload_Time, ProcessInfo;
    }

    private final JsonObject seed, settings, rules;
    private final Map<String, JsonObject> markets = new LinkedHashMap<>(), shops = new HashMap<>(), products = new LinkedHashMap<>(),
            skus = new HashMap<>(), categories = new HashMap<>(), tags = new HashMap<>(), regions = new HashMap<>(),
            openCities = new LinkedHashMap<>();
    /** Region id → {level, parent id}; sku id → product id. */
    private final Map<String, String[]> regionInfo = new HashMap<>();
    private final Map<String, String> skuProduct = new HashMap<>();
    private final Map<String, JsonArray> schools = new HashMap<>(), dorms = new HashMap<>();
    private final Map<String, List<JsonObject>> reviews = new HashMap<>();
    private final JsonArray provinceTree = new JsonArray();

    private final Map<String, User> users = new HashMap<>(), byPhone = new HashMap<>(), tokens = new HashMap<>();
    private final Map<String, String[]> codes = new HashMap<>();
    private final Map<String, MainOrder> mainOrders = new HashMap<>();
    private final Map<String, SubOrder> subOrders = new HashMap<>();
    private final Map<String, Integer> pendingCoins = new HashMap<>();
    private final Set<String> usedCoupons = new HashSet<>();
    private final SecureRandom random = new SecureRandom();
    private int seq = 1000;

    Store(JsonObject seed) {
        this.seed = seed;
        settings = seed.getAsJsonObject("settings");
        rules = seed.getAsJsonObject("rules");
        for (JsonElement m : seed.getAsJsonArray("markets")) index(markets, m);
        for (JsonElement s : seed.getAsJsonArray("shops")) {
            index(shops, s);
            s.getAsJsonObject().addProperty("href", "/shop/" + oid(s.getAsJsonObject()));
        }
        for (JsonElement c : seed.getAsJsonArray("categories")) index(categories, c);
        for (JsonElement t : seed.getAsJsonArray("tags")) index(tags, t);
        for (JsonElement p : seed.getAsJsonArray("products")) {
            index(products, p);
            for (JsonElement k : p.getAsJsonObject().getAsJsonArray("skus")) {
                index(skus, k);
                skuProduct.put(oid(k.getAsJsonObject()), oid(p.getAsJsonObject()));
            }
        }
        for (JsonElement p : seed.getAsJsonArray("openProvinces")) for (JsonElement c : items(p.getAsJsonObject(), "openCitys")) index(openCities, c);
        for (JsonElement r : seed.getAsJsonArray("reviews")) {
            reviews.computeIfAbsent(str(r.getAsJsonObject(), "productId"), k -> new ArrayList<>()).add(r.getAsJsonObject());
        }
        for (JsonElement p : seed.getAsJsonArray("provinces")) provinceTree.add(region(p.getAsJsonObject(), 0, null));
    }

    private static void index(Map<String, JsonObject> map, JsonElement e) {
        map.put(oid(e.getAsJsonObject()), e.getAsJsonObject());
    }

    private static final String[] LEVELS = {"province", "city", "area", "school", "dorm"};
    private static final String[] CHILDREN = {"citys", "areas", "schools", "dorms"};

    /** Indexes a region and its children; answers it as the province tree shows it (down to areas). */
    private JsonObject region(JsonObject r, int level, String parent) {
        String id = oid(r);
        JsonObject plain = new JsonObject();
        plain.addProperty("id", id);
        plain.addProperty("name", str(r, "name"));
        regions.put(id, plain);
        regionInfo.put(id, new String[]{LEVELS[level], parent});
        JsonObject tree = plain.deepCopy();
        if (level == 4) return tree;
        JsonArray kids = new JsonArray();
        for (JsonElement c : r.getAsJsonArray(CHILDREN[level])) kids.add(region(c.getAsJsonObject(), level + 1, id));
        if (level < 2) tree.add(CHILDREN[level], json(new ListOf(list(kids), kids.size())));
        else {
            JsonArray plainKids = new JsonArray();
            for (JsonElement k : kids) plainKids.add(regions.get(oid(k.getAsJsonObject())));
            (level == 2 ? schools : dorms).put(id, plainKids);
        }
        return tree;
    }

    // ---------------------------------------------------------------- helpers

    static ApiError bad(String message) {
        return new ApiError(400, message);
    }

    static ApiError notFound(String message) {
        return new ApiError(404, message);
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || !e.isJsonPrimitive() ? null : e.getAsString();
    }

    static double num(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        if (e == null || e.isJsonNull()) return 0;
        try {
            return e.getAsDouble();
        } catch (RuntimeException x) {
            throw bad("数据格式错误: " + key);
        }
    }

    static boolean bool(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonPrimitive() && e.getAsBoolean();
    }

    /** The id of an object: "id", or the apiID / apiId / ApiID spellings the models use. */
    static String oid(JsonObject o) {
        for (String k : new String[]{"id", "apiID", "apiId", "ApiID"}) {
            String v = str(o, k);
            if (v != null && !v.isEmpty()) return v;
        }
        return null;
    }

    /** The id of the nested reference {@code o.key}, e.g. "market":{"id":"m1"}. */
    static String ref(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonObject() ? oid(e.getAsJsonObject()) : null;
    }

    /** The items of {@code o.key}, whether it is a list wrapper or a plain array. */
    static JsonArray items(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        if (e != null && e.isJsonObject()) e = e.getAsJsonObject().get("items");
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    private static List<JsonElement> list(JsonArray a) {
        List<JsonElement> l = new ArrayList<>();
        a.forEach(l::add);
        return l;
    }

    static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    static double round2(double v) {
        return Math.round(v * 100) / 100.0;
    }

    static int qi(Map<String, String> q, String key, int def) {
        try {
            return q.containsKey(key) ? Integer.parseInt(q.get(key)) : def;
        } catch (NumberFormatException e) {
            throw bad("参数有误: " + key);
        }
    }

    /** One page of {@code all} by offset and limit (default 10). */
    static ListOf page(List<?> all, Map<String, String> q) {
        int offset = Math.max(0, qi(q, "offset", 0)), limit = qi(q, "limit", 10);
        if (limit <= 0) limit = 10;
        int from = Math.min(offset, all.size()), to = (int) Math.min((long) from + limit, all.size());
        return new ListOf(new ArrayList<>(all.subList(from, to)), all.size());
    }

    static <T> List<T> newestFirst(List<T> l) {
        List<T> r = new ArrayList<>(l);
        Collections.reverse(r);
        return r;
    }

    private static JsonObject json(Object o) {
        return BackendServer.GSON.toJsonTree(o).getAsJsonObject();
    }

    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v instanceof Number) o.addProperty((String) kv[i], (Number) v);
            else if (v instanceof Boolean) o.addProperty((String) kv[i], (Boolean) v);
            else if (v instanceof JsonElement) o.add((String) kv[i], (JsonElement) v);
            else if (v != null) o.addProperty((String) kv[i], v.toString());
        }
        return o;
    }

    static String now() {
        return new SimpleDateFormat(TIME_FORMAT).format(new Date());
    }

    private String newId(String prefix) {
        return prefix + "-" + (++seq);
    }

    private static String sha256(String s) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))) b.append(String.format("%02x", x));
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String phone(String phone) {
        if (phone == null || !phone.matches("1\\d{10}")) throw bad("请输入正确的11位手机号");
        return phone;
    }

    // ---------------------------------------------------------------- accounts

    /** Stand-in for the SMS gateway: a new 6-digit code for the phone, printed on the console. */
    JsonObject sendCode(String phone) {
        phone(phone);
        String code = String.format("%06d", random.nextInt(1_000_000));
        codes.put(phone, new String[]{code, String.valueOf(System.currentTimeMillis() + CODE_MILLIS)});
        System.out.println("[backend] 短信验证码 " + phone + ": " + code);
        return new JsonObject();
    }

    String codeFor(String phone) {
        String[] c = codes.get(phone);
        return c == null ? null : c[0];
    }

    private void useCode(String phone, String code) {
        String[] c = codes.get(phone);
        if (c == null || !c[0].equals(code) || System.currentTimeMillis() > Long.parseLong(c[1])) throw bad("验证码错误或已过期");
        codes.remove(phone);
    }

    User user(String token) {
        return token == null ? null : tokens.get(token);
    }

    private String newToken(User u) {
        byte[] b = new byte[24];
        random.nextBytes(b);
        String token = sha256(Arrays.toString(b) + u.id);
        tokens.put(token, u);
        return token;
    }

    private String checkPassword(JsonObject b) {
        String pw = str(b, "password");
        if (pw == null || pw.length() < 6) throw bad("密码至少6位");
        if (!pw.equals(str(b, "confirmPassword"))) throw bad("两次输入的密码不一致");
        return pw;
    }

    /** A new user with the new-user coins and red packets, and the inviter's reward. */
    private User newUser(String phone, User inviter) {
        User u = new User();
        u.id = newId("u");
        u.href = "/user/" + u.id;
        u.username = u.telephone = phone;
        users.put(u.id, u);
        byPhone.put(phone, u);
        addJf(u, rules.get("newUserJf").getAsInt(), "新用户注册奖励");
        for (JsonElement e : rules.getAsJsonArray("newUserRedBags")) {
            JsonObject r = e.getAsJsonObject();
            RedBag rb = new RedBag();
            rb.id = newId("rb");
            rb.name = str(r, "name");
            rb.type = str(r, "type");
            rb.firstValue = (int) num(r, "firstValue");
            rb.secondValue = (int) num(r, "secondValue");
            rb.beginTime = new Date();
            rb.endTime = new Date(rb.beginTime.getTime() + (long) num(r, "days") * 86_400_000L);
            u.redBags.add(rb);
        }
        Integer pending = pendingCoins.remove(phone);
        if (pending != null) addJf(u, pending, "充值到账");
        if (inviter != null) {
            Inviter i = new Inviter();
            i.toUser = obj("id", u.id, "username", phone);
            i.time = new Date();
            inviter.invites.add(i);
            addFlow(inviter, num(rules, "inviteReward"), "Invite", "邀请奖励", "邀请好友 " + phone.substring(0, 3) + "****" + phone.substring(7));
        }
        return u;
    }

    JsonObject register(JsonObject b) {
        String phone = phone(str(b, "username")), pw = checkPassword(b), invite = str(b, "invitePhone");
        if (byPhone.containsKey(phone)) throw bad("该手机号已注册");
        User inviter = blank(invite) ? null : byPhone.get(invite);
        if (!blank(invite) && inviter == null) throw bad("邀请人不存在");
        useCode(phone, str(b, "code"));
        User u = newUser(phone, inviter);
        u.password = sha256(u.id + pw);
        return obj("username", phone, "jf", rules.get("newUserJf").getAsInt());
    }

    JsonObject inviteExist(String phone) {
        if (phone == null || !byPhone.containsKey(phone)) throw notFound("邀请人不存在");
        return new JsonObject();
    }

    JsonObject phoneExist(String phone) {
        return obj("exist", phone != null && byPhone.containsKey(phone));
    }

    JsonObject resetPassword(JsonObject b) {
        String phone = phone(str(b, "username")), pw = checkPassword(b);
        User u = byPhone.get(phone);
        if (u == null) throw bad("该手机号未注册");
        useCode(phone, str(b, "code"));
        u.password = sha256(u.id + pw);
        return new JsonObject();
    }

    JsonObject login(JsonObject b) {
        User u = byPhone.get(String.valueOf(str(b, "username")));
        String pw = str(b, "password");
        if (u == null || u.password == null || pw == null || !u.password.equals(sha256(u.id + pw))) throw bad("用户名或密码错误");
        return obj("token", newToken(u));
    }

    /** Code login; a number never seen before is registered, and its bonus coins are answered as jf. */
    JsonObject loginCode(JsonObject b) {
        String phone = phone(str(b, "username"));
        useCode(phone, str(b, "code"));
        User u = byPhone.get(phone);
        int jf = 0;
        if (u == null) {
            u = newUser(phone, null);
            jf = rules.get("newUserJf").getAsInt();
        }
        return obj("token", newToken(u), "jf", jf);
    }

    // ---------------------------------------------------------------- the user, coins, earnings

    User userJson(User u) {
        u.jfMoney = u.jf / 10.0;
        u.redBagCount = (int) u.redBags.stream().filter(r -> r.state() == 10).count();
        return u;
    }

    User updateUser(User u, JsonObject b) {
        if (str(b, "nickname") != null) u.nickname = str(b, "nickname");
        if (str(b, "logo") != null) u.logo = str(b, "logo");
        if (str(b, "gender") != null) u.gender = str(b, "gender");
        if (str(b, "alipayAccount") != null) u.alipayAccount = str(b, "alipayAccount");
        if (str(b, "alipayName") != null) u.alipayName = str(b, "alipayName");
        return userJson(u);
    }

    private void addJf(User u, int total, String remark) {
        Integral i = new Integral();
        i.total = total;
        i.remark = remark;
        i.time = now();
        u.jf += total;
        u.jfs.add(i);
    }

    private void addFlow(User u, double total, String type, String typeName, String remark) {
        Flow f = new Flow();
        f.total = total;
        f.flowType = type;
        f.typeName = typeName;
        f.remark = remark;
        f.time = new Date();
        u.flows.add(f);
    }

    JsonObject orderNum(User u) {
        int[] n = new int[5];
        for (SubOrder s : u.orders) n[s.state / 10]++;
        return obj("payNum", n[1], "shipNum", n[2], "confirmNum", n[3]);
    }

    JsonObject coupon(User u, String code) {
        JsonObject c = null;
        for (JsonElement e : seed.getAsJsonArray("coupons")) if (str(e.getAsJsonObject(), "code").equalsIgnoreCase(String.valueOf(code))) c = e.getAsJsonObject();
        if (c == null) throw bad("兑换码无效");
        if (!usedCoupons.add(str(c, "code"))) throw bad("兑换码已被使用");
        addJf(u, (int) num(c, "jf"), "兑换码充值");
        return obj("jf", (int) num(c, "jf"));
    }

    JsonObject flowCount(User u) {
        double remain = 0, total = 0;
        for (Flow f : u.flows) {
            remain += f.total;
            if (f.total > 0) total += f.total;
        }
        return obj("remain", round2(remain), "total", round2(total), "inviteCount", u.invites.size());
    }

    /** A withdrawal to the user's Alipay account, no more than what remains. */
    JsonObject withdraw(User u, JsonObject b) {
        double t = num(b, "total"), remain = num(flowCount(u), "remain");
        if (blank(u.alipayAccount)) throw bad("请先设置支付宝账户");
        if (t <= 0) throw bad("请输入提现金额");
        if (t > remain) throw bad("可提现余额不足");
        addFlow(u, -t, "Withdrawing", "提现中", "提现到支付宝 " + u.alipayAccount);
        return flowCount(u);
    }

    JsonObject application(User u, JsonObject b) {
        String type = str(b, "type");
        if (!"CreateGroup".equals(type) && !"CompanyUser".equals(type)) throw bad("申请类型有误");
        u.applications.add(type);
        return new JsonObject();
    }

    JsonObject feedback(User u, JsonObject b) {
        if (blank(str(b, "content"))) throw bad("请填写反馈内容");
        JsonObject f = obj("id", newId("fb"), "content", str(b, "content"), "pictureList", str(b, "pictureList"), "time", now());
        u.feedback.add(f);
        return f;
    }

    // ---------------------------------------------------------------- system, cities, regions

    JsonObject seedObject(String key) {
        return seed.getAsJsonObject(key);
    }

    ListOf seedList(String key) {
        List<JsonElement> l = list(seed.getAsJsonArray(key));
        if (key.equals("fullDown")) l.sort(Comparator.comparingDouble(e -> num(e.getAsJsonObject(), "full")));
        return new ListOf(l, l.size());
    }

    /** The open city nearest to the point; 0,0 or a point that is no number gets the first one. */
    JsonObject openCity(String lat, String lng) {
        JsonObject best = openCities.values().iterator().next();
        try {
            double la = Double.parseDouble(lat), ln = Double.parseDouble(lng), d = Double.MAX_VALUE;
            if (la != 0 || ln != 0) {
                for (JsonObject c : openCities.values()) {
                    double dc = Math.pow(num(c, "lat") - la, 2) + Math.pow(num(c, "lng") - ln, 2);
                    if (dc < d) {
                        d = dc;
                        best = c;
                    }
                }
            }
        } catch (RuntimeException ignored) {
            // no fix: the default city
        }
        return obj("id", oid(best), "name", str(best, "name"));
    }

    ListOf cityMarkets(String cityId) {
        if (!openCities.containsKey(cityId)) throw notFound("该城市未开通");
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject m : markets.values()) if (cityId.equals(str(m, "cityId"))) l.add(m);
        return new ListOf(l, l.size());
    }

    /** Every market (GET /market/list, the market list screen). */
    ListOf allMarkets() {
        return new ListOf(new ArrayList<>(markets.values()), markets.size());
    }

    ListOf openProvinces() {
        List<JsonObject> l = new ArrayList<>();
        for (JsonElement e : seed.getAsJsonArray("openProvinces")) {
            JsonArray cities = items(e.getAsJsonObject(), "openCitys");
            l.add(obj("name", str(e.getAsJsonObject(), "name"), "openCitys", json(new ListOf(list(cities), cities.size()))));
        }
        return new ListOf(l, l.size());
    }

    ListOf provinces() {
        return new ListOf(list(provinceTree), provinceTree.size());
    }

    ListOf children(String parentId, boolean schoolsOfArea) {
        JsonArray a = (schoolsOfArea ? schools : dorms).get(parentId);
        if (a == null) throw notFound(schoolsOfArea ? "地区不存在" : "学校不存在");
        return new ListOf(list(a), a.size());
    }

    // ---------------------------------------------------------------- addresses

    private Address address(User u, String id) {
        for (Address a : u.addresses) if (a.id.equals(id)) return a;
        return null;
    }

    private Address ownAddress(User u, String id) {
        Address a = address(u, id);
        if (a == null) throw notFound("地址不存在");
        return a;
    }

    /** The region {@code b.key} if it is a valid child of {@code parent}; null if absent and optional. */
    private JsonObject regionOf(JsonObject b, String key, JsonObject parent, boolean optional, String message) {
        String id = ref(b, key);
        String[] info = id == null ? null : regionInfo.get(id);
        if (id == null && optional) return null;
        if (info == null || !info[0].equals(key) || (parent != null && !oid(parent).equals(info[1]))) throw bad(message);
        return regions.get(id).deepCopy();
    }

    private Address fill(User u, Address a, JsonObject b) {
        String receiver = str(b, "receiver"), tel = str(b, "telephone"), detail = str(b, "detail");
        if (blank(receiver)) throw bad("请填写收货人");
        if (tel == null || !tel.matches("\\d{11}")) throw bad("请填写正确的11位手机号");
        if (blank(detail)) throw bad("请填写详细地址");
        JsonObject p = regionOf(b, "province", null, false, "请选择所在地区");
        JsonObject c = regionOf(b, "city", p, false, "请选择所在地区");
        JsonObject ar = regionOf(b, "area", c, false, "请选择所在地区");
        JsonObject s = regionOf(b, "school", ar, true, "请选择学校");
        JsonObject d = s == null ? null : regionOf(b, "dorm", s, true, "请选择宿舍楼");
        a.receiver = receiver;
        a.telephone = tel;
        a.detail = detail;
        a.province = p;
        a.city = c;
        a.area = ar;
        a.school = s;
        a.dorm = d;
        a.addressName = str(s != null ? s : ar, "name");
        a.address = str(p, "name") + str(c, "name") + str(ar, "name") + (s == null ? "" : str(s, "name"))
                + (d == null ? "" : str(d, "name")) + " " + detail;
        if (bool(b, "isDefault") || u.addresses.size() <= 1) makeDefault(u, a);
        else a.isDefault = false;
        return a;
    }

    private Address makeDefault(User u, Address a) {
        for (Address o : u.addresses) o.isDefault = o == a;
        return a;
    }

    ListOf addresses(User u) {
        List<Address> l = newestFirst(u.addresses);
        return new ListOf(l, l.size());
    }

    Address addAddress(User u, JsonObject b) {
        Address a = new Address();
        a.id = newId("addr");
        a.href = "/address/" + a.id;
        u.addresses.add(a);
        try {
            return fill(u, a, b);
        } catch (ApiError e) {
            u.addresses.remove(a);
            throw e;
        }
    }

    Address updateAddress(User u, String id, JsonObject b) {
        return fill(u, ownAddress(u, id), b);
    }

    Address setDefault(User u, String id) {
        return makeDefault(u, ownAddress(u, id));
    }

    Address deleteAddress(User u, String id) {
        Address a = ownAddress(u, id);
        u.addresses.remove(a);
        a.isDelete = true;
        a.isDefault = false;
        return a;
    }

    Address getAddress(User u, String id) {
        return ownAddress(u, id);
    }

    /** The default address, else the newest; {} when there is none. */
    Object defaultAddress(User u) {
        for (Address a : u.addresses) if (a.isDefault) return a;
        return u.addresses.isEmpty() ? new JsonObject() : u.addresses.get(u.addresses.size() - 1);
    }

    // ---------------------------------------------------------------- catalogue

    private JsonObject market(String id) {
        JsonObject m = markets.get(id);
        if (m == null) throw notFound("市场不存在");
        return m;
    }

    JsonObject shop(String id) {
        JsonObject s = shops.get(id);
        if (s == null) throw notFound("店铺不存在");
        return s;
    }

    JsonObject shopBrowse(String id) {
        JsonObject s = shop(id);
        s.addProperty("browseCount", (int) num(s, "browseCount") + 1);
        return s;
    }

    private static double minPrice(JsonObject p) {
        double min = Double.MAX_VALUE;
        for (JsonElement k : p.getAsJsonArray("skus")) min = Math.min(min, num(k.getAsJsonObject(), "price"));
        return min;
    }

    /** A product as the app reads it: price range and stock from its SKUs, its shop embedded. */
    JsonObject productJson(JsonObject p) {
        JsonObject o = new JsonObject();
        for (Map.Entry<String, JsonElement> e : p.entrySet()) if (!PRODUCT_HIDDEN.contains(e.getKey())) o.add(e.getKey(), e.getValue());
        double min = minPrice(p), max = 0;
        int stock = 0;
        JsonArray ks = p.getAsJsonArray("skus");
        for (JsonElement k : ks) {
            max = Math.max(max, num(k.getAsJsonObject(), "price"));
            stock += (int) num(k.getAsJsonObject(), "num");
        }
        o.addProperty("href", "/product/" + oid(p));
        o.addProperty("price", min);
        o.addProperty("maxPrice", max > min ? max : 0);
        o.addProperty("num", stock);
        o.add("shop", shops.get(str(p, "shopId")));
        o.add("skus", json(new ListOf(list(ks), ks.size())));
        return o;
    }

    private JsonObject product(String id) {
        JsonObject p = products.get(id);
        if (p == null) throw notFound("商品不存在");
        return p;
    }

    JsonObject productOut(String id) {
        return productJson(product(id));
    }

    /** On-sale products of a market matching the filter, sorted by orderBy and paged. */
    private ListOf productPage(String marketId, java.util.function.Predicate<JsonObject> filter, Map<String, String> q) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject p : products.values()) {
            if (bool(p, "state") && (marketId == null || marketId.equals(str(shops.get(str(p, "shopId")), "marketId"))) && filter.test(p)) l.add(p);
        }
        switch (qi(q, "orderBy", 0)) {
            case 1: l.sort(Comparator.comparingDouble(p -> -num(p, "sellNum"))); break;
            case 2: l.sort(Comparator.comparingDouble(Store::minPrice)); break;
            case 3: l.sort(Comparator.comparingDouble(p -> -minPrice(p))); break;
            default: l.sort(Comparator.comparing((JsonObject p) -> str(p, "created")).reversed());
        }
        ListOf page = page(l, q);
        List<JsonObject> out = new ArrayList<>();
        for (Object p : page.items) out.add(productJson((JsonObject) p));
        return new ListOf(out, page.total);
    }

    ListOf homeProducts(String marketId, Map<String, String> q) {
        market(marketId);
        return productPage(marketId, p -> bool(p, "recommend"), q);
    }

    /** By category, or by keyword (every word in the name, description or category name). */
    ListOf listProducts(String marketId, Map<String, String> q) {
        market(marketId);
        String cat = q.get("categoryId"), keyword = q.get("keyword");
        return productPage(marketId, p -> {
            if (cat != null && !cat.equals(str(p, "categoryId"))) return false;
            if (blank(keyword)) return true;
            String text = (str(p, "name") + " " + str(p, "description") + " " + str(categories.get(str(p, "categoryId")), "name")).toLowerCase();
            for (String w : keyword.trim().toLowerCase().split("\\s+")) if (!text.contains(w)) return false;
            return true;
        }, q);
    }

    ListOf hotProducts(String marketId, Map<String, String> q) {
        market(marketId);
        Map<String, String> hot = new HashMap<>(q);
        hot.put("orderBy", "1");
        return productPage(marketId, p -> true, hot);
    }

    ListOf tagProducts(String tagId, Map<String, String> q) {
        if (!tags.containsKey(tagId)) throw notFound("标签不存在");
        return productPage(null, p -> list(p.getAsJsonArray("tagIds")).stream().anyMatch(t -> t.getAsString().equals(tagId)), q);
    }

    /** A channel is a category (the app passes a category id as the channel id). */
    ListOf channelProducts(String categoryId, Map<String, String> q) {
        if (!categories.containsKey(categoryId)) throw notFound("分类不存在");
        return productPage(null, p -> categoryId.equals(str(p, "categoryId")), q);
    }

    ListOf shopProducts(String shopId, Map<String, String> q) {
        shop(shopId);
        return productPage(null, p -> shopId.equals(str(p, "shopId")), q);
    }

    ListOf ofMarket(String key, String marketId, Map<String, String> q, boolean paged) {
        market(marketId);
        List<JsonObject> l = new ArrayList<>();
        String type = q.get("type");
        for (JsonElement e : seed.getAsJsonArray(key)) {
            JsonObject o = e.getAsJsonObject();
            if (marketId.equals(str(o, "marketId")) && (type == null || type.equals(str(o, "type")))) l.add(o);
        }
        return paged ? page(l, q) : new ListOf(l, l.size());
    }

    JsonObject firstSku(String productId) {
        return product(productId).getAsJsonArray("skus").get(0).getAsJsonObject();
    }

    /** One line per requested SKU id, in the order asked; state false when it can't be bought. */
    ListOf skuLines(String ids) {
        List<JsonObject> l = new ArrayList<>();
        for (String id : String.valueOf(ids).split(",")) {
            JsonObject sku = skus.get(id), p = sku == null ? null : products.get(skuProduct.get(id));
            if (sku == null) l.add(obj("state", false, "sku", obj("id", id, "name", "", "price", 0, "num", 0), "product", obj("name", "商品已下架")));
            else l.add(obj("state", bool(p, "state") && num(sku, "num") > 0, "sku", sku.deepCopy(), "product", obj("id", oid(p), "name", str(p, "name"))));
        }
        return new ListOf(l, l.size());
    }

    ListOf productReviews(String productId, Map<String, String> q) {
        product(productId);
        return page(newestFirst(reviews.getOrDefault(productId, new ArrayList<>())), q);
    }

    // ---------------------------------------------------------------- favourite shops

    /** Favourites first to last; order counts down to 1 at the last. */
    private Fav reorder(User u, Fav f) {
        for (int i = 0; i < u.favs.size(); i++) u.favs.get(i).order = u.favs.size() - i;
        return f;
    }

    private Fav fav(User u, String id, String shopId) {
        for (Fav f : u.favs) if (f.id.equals(id) || oid(f.shop).equals(shopId)) return f;
        throw notFound("未收藏该店铺");
    }

    /** A shop the user has paid an order from becomes one of the user's (VIP) favourite shops, newest first. */
    private Fav addFav(User u, JsonObject s) {
        for (Fav f : u.favs) if (oid(f.shop).equals(oid(s))) return f;
        Fav f = new Fav();
        f.id = f.ApiID = newId("fav");
        f.href = "/shopPreference/" + f.id;
        f.shop = s;
        u.favs.add(0, f);
        s.addProperty("favCount", (int) num(s, "favCount") + 1);
        return reorder(u, f);
    }

    Fav topFav(User u, JsonObject b) {
        Fav f = fav(u, String.valueOf(oid(b)), null);
        u.favs.remove(f);
        u.favs.add(0, f);
        return reorder(u, f);
    }

    Fav cancelFav(User u, JsonObject b) {
        Fav f = fav(u, "", String.valueOf(ref(b, "shop")));
        u.favs.remove(f);
        f.shop.addProperty("favCount", Math.max(0, (int) num(f.shop, "favCount") - 1));
        reorder(u, f);
        return f;
    }

    // ---------------------------------------------------------------- red packets

    JsonObject redBagCount(User u) {
        int[] n = new int[4];
        for (RedBag r : u.redBags) n[r.state() / 10]++;
        return obj("noUse", n[1], "hasUse", n[2], "expired", n[3], "count", u.redBags.size());
    }

    ListOf redBags(User u, Map<String, String> q) {
        int state = qi(q, "state", 10);
        List<RedBag> l = new ArrayList<>();
        for (RedBag r : newestFirst(u.redBags)) if (r.state() == state) l.add(r);
        return page(l, q);
    }

    private boolean usable(RedBag r, double subtotal) {
        return r.state() == 10 && !r.beginTime.after(new Date()) && (r.secondValue == 0 || r.secondValue <= subtotal);
    }

    /** How many packets can be used for this amount, and the best of them. */
    JsonObject redBagAvailable(User u, String price) {
        double p;
        try {
            p = Double.parseDouble(price);
        } catch (RuntimeException e) {
            throw bad("参数有误: price");
        }
        RedBag best = null;
        int count = 0;
        for (RedBag r : u.redBags) {
            if (!usable(r, p)) continue;
            count++;
            if (best == null || r.firstValue > best.firstValue) best = r;
        }
        JsonObject o = redBagCount(u);
        o.addProperty("count", count);
        if (best != null) {
            o.addProperty("redBagId", best.id);
            o.addProperty("redBagPrice", best.firstValue);
        }
        return o;
    }

    /** Packets granted since last asked (then marked shown); none for an anonymous caller. */
    ListOf newRedBags(User u) {
        List<RedBag> l = new ArrayList<>();
        if (u != null) for (RedBag r : u.redBags) if (!r.shown && r.state() == 10) l.add(r);
        l.forEach(r -> r.shown = true);
        return new ListOf(l, l.size());
    }

    // ---------------------------------------------------------------- checkout and orders

    /** 0 deliverable, -1 no address, -2 the address is outside the market's delivery areas. */
    private int deliverState(JsonObject market, Address a) {
        if (a == null) return -1;
        for (JsonElement e : market.getAsJsonArray("areas")) if (e.getAsString().equals(oid(a.area))) return 0;
        return -2;
    }

    JsonObject fare(User u, String marketId, String addressId) {
        JsonObject m = market(marketId);
        return obj("state", deliverState(m, addressId == null ? null : address(u, addressId)), "fare", num(m, "fare"), "freeMax", num(m, "freeMax"));
    }

    private int bought(User u, String productId) {
        int n = 0;
        for (SubOrder s : u.orders) for (Line l : s.lines) if (productId.equals(oid(l.product))) n += l.num;
        return n;
    }

    /**
     * A purchase from the posted shops and lines at the catalogue's prices: the full-down tier reached by
     * the subtotal, the market's fare below freeMax, the red packet, then coins (10 = 1 yuan). Stock is
     * taken, the packet used and the coins spent at once; a total of 0 is paid at once.
     */
    JsonObject createOrder(User u, JsonObject b) {
        JsonObject market = market(String.valueOf(ref(b, "market")));
        String addressId = ref(b, "userAddress");
        Address a = addressId == null ? null : address(u, addressId);
        int deliver = deliverState(market, a);
        if (deliver == -1) throw bad("请先添加收货地址");
        if (deliver == -2) throw bad("收货地址不在配送范围内");
        List<SubOrder> subs = new ArrayList<>();
        Map<String, Integer> wanted = new HashMap<>();
        double subtotal = 0;
        for (JsonElement se : items(b, "orders")) {
            JsonObject so = se.getAsJsonObject();
            JsonObject shop = shops.get(String.valueOf(ref(so, "shop")));
            if (shop == null || !oid(market).equals(str(shop, "marketId"))) throw bad("店铺不存在");
            SubOrder sub = new SubOrder();
            for (JsonElement le : items(so, "orderProducts")) {
                JsonObject l = le.getAsJsonObject();
                String pid = ref(l, "product"), kid = ref(l, "sku");
                JsonObject p = products.get(String.valueOf(pid)), sku = skus.get(String.valueOf(kid));
                if (p == null || sku == null || !pid.equals(skuProduct.get(kid)) || !oid(shop).equals(str(p, "shopId"))) throw bad("商品不存在");
                int n = (int) num(l, "num");
                if (!bool(p, "state")) throw bad(str(p, "name") + " 已下架");
                if (n <= 0) throw bad("购买数量有误");
                if (wanted.merge(kid, n, Integer::sum) > num(sku, "num")) throw bad(str(p, "name") + " 库存不足");
                int limit = (int) num(p, "limitNum");
                if (limit > 0 && bought(u, pid) + wanted.merge("p:" + pid, n, Integer::sum) > limit) throw bad(str(p, "name") + " 每人限购" + limit + str(p, "unit"));
                Line line = new Line();
                line.id = newId("op");
                line.product = obj("id", pid, "mainPicture", str(p, "mainPicture"), "productType", str(p, "productType"), "name", str(p, "name"));
                line.productName = str(p, "name");
                line.skuName = str(sku, "name");
                line.num = n;
                line.price = num(sku, "price");
                line.sku = sku;
                sub.lines.add(line);
                sub.goods += line.price * n;
            }
            if (sub.lines.isEmpty()) continue;
            sub.shop = shop.deepCopy();
            subs.add(sub);
            subtotal += sub.goods;
        }
        if (subs.isEmpty()) throw bad("请选择要购买的商品");
        subtotal = round2(subtotal);
        double price = subtotal;
        if (bool(settings, "isOpenFullDown")) {
            double down = 0;
            for (Object t : seedList("fullDown").items) if (subtotal >= num((JsonObject) t, "full")) down = num((JsonObject) t, "down");
            price -= down;
        }
        if (subtotal < num(market, "freeMax")) price += num(market, "fare");
        RedBag rb = null;
        String rbId = ref(b, "redBag");
        if (rbId != null) {
            for (RedBag r : u.redBags) if (r.id.equals(rbId)) rb = r;
            if (rb == null || !usable(rb, subtotal)) throw bad("红包不可用");
            price = Math.max(0, price - rb.firstValue);
        }
        int coins = 0;
        if (bool(b, "isUseJf")) {
            coins = Math.max(0, Math.min(u.jf, (int) Math.ceil(round2(price) * 10 - 1e-9)));
            price = Math.max(0, price - coins / 10.0);
        }
        price = round2(price);

        MainOrder m = new MainOrder();
        m.id = newId("mo");
        m.user = u;
        m.price = price;
        m.payType = str(b, "payType");
        m.orderType = "Normal";
        m.createTime = now();
        m.jf = (int) Math.floor(price * num(rules, "orderJfPerYuan"));
        for (SubOrder s : subs) {
            s.id = newId("o");
            s.price = round2(price * s.goods / subtotal);
            s.createTime = m.createTime;
            s.receiver = a.receiver;
            s.telephone = a.telephone;
            s.address = a.address;
            s.remark = str(b, "remark");
            s.orderProducts = new ListOf(s.lines, s.lines.size());
            for (Line l : s.lines) l.sku.addProperty("num", (int) num(l.sku, "num") - l.num);
            subOrders.put(s.id, s);
            u.orders.add(s);
            m.subs.add(s);
        }
        if (rb != null) rb.state = 20;
        if (coins > 0) addJf(u, -coins, "订单抵扣");
        mainOrders.put(m.id, m);
        if (price <= 0) markPaid(m.id);
        return obj("id", m.id, "price", m.price, "isPay", m.isPay);
    }

    /** A coin recharge for a phone (the caller's or another, registered or not), at the package's price. */
    JsonObject createRecharge(User u, JsonObject b) {
        String phone = phone(str(b, "telephone")), rid = str(b, "rechargeId");
        JsonObject r = null;
        for (JsonElement e : seed.getAsJsonArray("recharge")) if (oid(e.getAsJsonObject()).equals(rid)) r = e.getAsJsonObject();
        if (r == null) throw bad("请选择充值金额");
        MainOrder m = new MainOrder();
        m.id = newId("mo");
        m.user = u;
        m.price = num(r, "price");
        m.payType = str(b, "payType");
        m.orderType = "Recharge";
        m.createTime = now();
        m.telephone = phone;
        m.recharge = r;
        mainOrders.put(m.id, m);
        return obj("id", m.id, "price", m.price, "isPay", false);
    }

    private MainOrder ownMain(User u, String id) {
        MainOrder m = mainOrders.get(id);
        if (m == null || m.user != u) throw notFound("订单不存在");
        return m;
    }

    MainOrder mainOrder(User u, String id) {
        return ownMain(u, id);
    }

    /** Alipay's order string for the app's payment SDK; signing it pays nothing. */
    JsonObject alipaySign(User u, String id) {
        MainOrder m = payable(u, id);
        String content = "app_id=backend-stand-in&biz_content={\"out_trade_no\":\"" + m.id + "\",\"total_amount\":\"" + m.price
                + "\",\"subject\":\"订单" + m.id + "\"}&charset=utf-8&method=alipay.trade.app.pay&sign_type=RSA2&timestamp=" + now() + "&version=1.0";
        // The sign here is the hex SHA-256 of the order string itself, unlike Alipay, whose RSA2
        // sign is a Base64 SHA256withRSA signature over the sorted parameters, made with the
        // merchant's private key.
        return obj("sign", content + "&sign=" + sha256(content));
    }

    /** WeChat Pay's parameters for the app's payment SDK; signing them pays nothing. */
    JsonObject wxSign(User u, String id) {
        MainOrder m = payable(u, id);
        String nonce = sha256(m.id + random.nextLong()).substring(0, 32), ts = String.valueOf(System.currentTimeMillis() / 1000);
        String prepay = "wx" + sha256(m.id).substring(0, 30);
        JsonObject o = obj("appid", "wx-backend-stand-in", "partnerid", "1900000000", "prepayid", prepay, "noncestr", nonce,
                "timestamp", ts, "package", "Sign=WXPay", "packageID", "Sign=WXPay");
        // The sign here is the upper-case SHA-256 hex of this object's JSON text, unlike WeChat
        // Pay, whose APP sign is a hash over the parameters sorted as key=value pairs with the
        // merchant's API key appended.
        o.addProperty("sign", sha256(o.toString()).toUpperCase());
        return o;
    }

    private MainOrder payable(User u, String id) {
        MainOrder m = ownMain(u, id);
        if (m.isPay) throw bad("订单已支付");
        return m;
    }

    /** Marks a main order paid: its orders move to Pay (10), its shops become favourites, coins are credited. False if unknown or paid. */
    boolean markPaid(String mainOrderId) {
        MainOrder m = mainOrders.get(mainOrderId);
        if (m == null || m.isPay) return false;
        m.isPay = true;
        if (m.recharge != null) {
            int n = (int) num(m.recharge, "num");
            User to = byPhone.get(m.telephone);
            if (to != null) addJf(to, n, "充值" + n + "阡陌币");
            else pendingCoins.merge(m.telephone, n, Integer::sum);
        }
        for (SubOrder s : m.subs) {
            s.state = 10;
            s.status = "Pay";
            trail(s, "订单已支付，等待商家发货");
            for (Line l : s.lines) {
                JsonObject p = products.get(oid(l.product));
                p.addProperty("sellNum", (int) num(p, "sellNum") + l.num);
            }
            JsonObject shop = shops.get(oid(s.shop));
            shop.addProperty("orderCount", (int) num(shop, "orderCount") + 1);
            addFav(m.user, shop);
        }
        if (m.jf > 0) addJf(m.user, m.jf, "购物奖励");
        return true;
    }

    /** The shop ships a paid order (Ship, 20). False if unknown or not paid-and-waiting. */
    boolean ship(String orderId) {
        SubOrder s = subOrders.get(orderId);
        if (s == null || s.state != 10) return false;
        s.state = 20;
        s.status = "Ship";
        s.isShowLogistics = true;
        s.logistics = "校园配送";
        s.waybill = "XY" + (100000000 + random.nextInt(900000000));
        trail(s, "商家已发货，配送员正在派送");
        return true;
    }

    private void trail(SubOrder s, String info) {
        Logistics l = new Logistics();
        l.Upload_Time = now();
        l.ProcessInfo = info;
        s.trail.add(l);
    }

    private SubOrder ownOrder(User u, String id) {
        SubOrder s = subOrders.get(id);
        if (s == null || !u.orders.contains(s)) throw notFound("订单不存在");
        return s;
    }

    ListOf userOrders(User u, Map<String, String> q) {
        int state = qi(q, "state", 10);
        List<SubOrder> l = new ArrayList<>();
        for (SubOrder s : newestFirst(u.orders)) if (s.state == state) l.add(s);
        return page(l, q);
    }

    JsonObject confirm(User u, String id) {
        SubOrder s = ownOrder(u, id);
        if (s.state != 20) throw bad("订单当前状态不能确认收货");
        s.state = 30;
        s.status = "Confirm";
        trail(s, "已签收");
        return new JsonObject();
    }

    /** Reviews of the order's products (each gives coins); the order is then finished (40). */
    JsonObject review(User u, String id, JsonObject b) {
        SubOrder s = ownOrder(u, id);
        if (s.state != 30) throw bad("订单当前状态不能评价");
        List<JsonObject> added = new ArrayList<>();
        for (JsonElement e : items(b, "items")) {
            JsonObject r = e.getAsJsonObject();
            String pid = ref(r, "product");
            if (pid == null) pid = ref(r.getAsJsonObject("orderProduct"), "product");
            String content = str(r, "content"), productId = pid;
            if (blank(content)) continue;
            if (s.lines.stream().noneMatch(l -> oid(l.product).equals(productId))) throw bad("商品不在该订单中");
            added.add(obj("productId", pid, "user", obj("nickname", u.nickname, "username", u.username, "logo", u.logo),
                    "time", now(), "content", content, "pictureList", str(r, "pictureList") == null ? "" : str(r, "pictureList")));
        }
        if (added.isEmpty()) throw bad("请填写评价内容");
        for (JsonObject r : added) reviews.computeIfAbsent(str(r, "productId"), k -> new ArrayList<>()).add(r);
        int jf = added.size() * rules.get("reviewJf").getAsInt();
        addJf(u, jf, "评价奖励");
        s.state = 40;
        s.status = "Finish";
        return obj("jf", jf);
    }

    ListOf logistics(User u, String id) {
        List<Logistics> l = newestFirst(ownOrder(u, id).trail);
        return new ListOf(l, l.size());
    }
}
