// Replacement for the shop's web server (login, unread messages, update check and download, prize wheel, nearby merchants, search, WeChat pay params) on 127.0.0.1.
package com.norrevan.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Started by the tests and the start command: binds the port that the system property
 * "norrevan.domain" names (http://127.0.0.1:port/), or a free one which it then writes into that
 * property, so Constants (which reads it once) must load after this.
 */
public class ShopServer {
    private static ShopServer running;

    private final HttpServer http;
    private final LiveRoomServer liveRooms;
    private final String base;
    private final SecureRandom random = new SecureRandom();
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    final Map<String, User> sessions = new ConcurrentHashMap<>();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> boundOpenids = new HashMap<>();
    private final List<Message> messages = new ArrayList<>();
    private final Map<String, Integer> orders = new HashMap<>();
    private final Map<String, Map<String, String>> payParams = new ConcurrentHashMap<>();
    private final String[] vouchers = {"5元|代金券", "10元|代金券", "谢谢|参与", "免运费|券", "20元|代金券", "再来|一次"};
    private final Map<Integer, LocalDate> drawn = new HashMap<>();
    private final List<Map<String, Object>> merchants = new ArrayList<>();
    private final List<Map<String, String>> products = new ArrayList<>();
    private final int latestVersion = 264;

    static class User {
        final int userid;
        final String username, password, merchant;
        long lasttime;

        User(int userid, String username, String password, String merchant) {
            this.userid = userid;
            this.username = username;
            this.password = password;
            this.merchant = merchant;
        }
    }

    static class Message {
        final int to;
        final Set<Integer> readBy = new HashSet<>();

        Message(int to, Integer... readBy) {
            this.to = to;
            this.readBy.addAll(java.util.Arrays.asList(readBy));
        }
    }

    public static synchronized ShopServer start() throws IOException {
        if (running == null) {
            running = new ShopServer();
        }
        return running;
    }

    /** Stops serving and forgets its sessions and rooms (so later tests find no server). */
    public static synchronized void stop() {
        if (running != null) {
            running.http.stop(0);
            running.liveRooms.stop();
            running = null;
        }
    }

    private ShopServer() throws IOException {
        String domain = System.getProperty("norrevan.domain");
        URI uri = domain == null ? null : URI.create(domain);
        int port = uri != null && "127.0.0.1".equals(uri.getHost()) ? uri.getPort() : 0;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        if (port == 0) {
            System.setProperty("norrevan.domain", base);
        }

        addUser(new User(1001, "13800000001", "123456", "1"));
        addUser(new User(1002, "13800000002", "abc123", "0"));
        boundOpenids.put("wx-unionid-1002", "13800000002");
        messages.add(new Message(0, 1002));     // a notice to everyone, read by 1002
        messages.add(new Message(1001));        // to 1001, unread
        messages.add(new Message(1002, 1002));  // to 1002, read
        orders.put("NR2024050100001", 1001);
        merchant("老街面馆", "和平路12号", 30.2741, 120.1551);
        merchant("鲜果超市", "和平路40号", 30.2760, 120.1580);
        merchant("城东五金", "东环大道8号", 30.3100, 120.2300);
        product("1", "有机大米 5kg", "59.90", "79.00");
        product("2", "糯米年糕", "12.50", "15.00");
        product("3", "东北大米 10kg", "99.00", "129.00");
        product("4", "手工面条", "8.80", "10.00");

        http.createContext("/api/user/login", handler(this::login));
        http.createContext("/api/message/unread", handler(this::unread));
        http.createContext("/api/app/version", handler(p -> version()));
        http.createContext("/api/lottery/wheel", handler(this::wheel));
        http.createContext("/api/merchant/nearby", handler(this::nearby));
        http.createContext("/api/goods/search", handler(this::search));
        http.createContext("/api/pay/weixin", handler(this::weixinPay));
        liveRooms = new LiveRoomServer(this);
        http.createContext("/live/", liveRooms);
        http.createContext("/img/", ex -> send(ex, "image/png", image(ex.getRequestURI().getPath())));
        http.createContext("/download/", ex -> send(ex, "application/vnd.android.package-archive", apk()));
        http.start();
    }

    public String getBase() {
        return base;
    }

    /** Lets the order be paid through WeChat with these params (a test's own call). */
    public void setPayParams(String orderSn, Map<String, String> params) {
        payParams.put(orderSn, params);
    }

    /** The file a live room's push is stored in. */
    public File roomStream(long roomid) {
        return liveRooms.stream(roomid);
    }

    User user(String token) {
        return token == null ? null : sessions.get(token);
    }

    private void addUser(User user) {
        users.put(user.username, user);
    }

    private void merchant(String name, String address, double lat, double lon) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("name", name);
        m.put("address", address);
        m.put("lat", lat);
        m.put("lon", lon);
        m.put("url", base + "mobile/merchant.html?id=" + (merchants.size() + 1));
        merchants.add(m);
    }

    private void product(String id, String name, String price, String market) {
        Map<String, String> p = new LinkedHashMap<>();
        p.put("goodsID", id);
        p.put("goodsName", name);
        p.put("shopPrice", price);
        p.put("marketPrice", market);
        p.put("commentCount", "0");
        p.put("salesSum", "0");
        p.put("goodsRemark", "");
        p.put("originalImg", base + "img/goods" + id + ".png");
        products.add(p);
    }

    private synchronized Object login(Map<String, String> p) {
        User user;
        if ("1".equals(p.get("login"))) {
            String username = p.getOrDefault("username", "");
            user = users.get(username);
            if (username.isEmpty()) {
                return result("0", "fail", "请输入手机号");
            } else if (user == null) {
                return result("0", "fail", "账号不存在");
            } else if (!user.password.equals(p.get("password"))) {
                return result("0", "fail", "密码错误");
            }
        } else {
            String openid = p.get(p.getOrDefault("login_from", ""));
            user = openid == null ? null : users.get(boundOpenids.get(openid));
            if (user == null) {
                return result("0", "fail", "该账号未绑定，请先注册");
            }
        }
        String token = hex(16);
        sessions.put(token, user);
        long last = user.lasttime;
        user.lasttime = System.currentTimeMillis() / 1000;
        return result("1", "success", "merchant=" + user.merchant + "&userid=" + user.userid + "&username=" + user.username
                + "&lasttime=" + last + "&token=" + token + "&auth=" + hex(16));
    }

    private Map<String, Object> result(String status, String state, String info) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("status", status);
        r.put("state", state);
        r.put("info", info);
        return r;
    }

    /** Messages to everyone (to 0) or to the token's user that this user has not read; guests read none. */
    private synchronized Object unread(Map<String, String> p) {
        User user = user(p.get("token"));
        int uid = user == null ? 0 : user.userid;
        int rows = 0;
        for (Message m : messages) {
            if ((m.to == 0 || m.to == uid) && !m.readBy.contains(uid)) {
                rows++;
            }
        }
        return Map.of("rows", rows);
    }

    private Object version() {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("version_code", String.valueOf(latestVersion));
        data.put("release_date", "2024-05-01");
        data.put("url", base + "download/norrevan-" + latestVersion + ".apk");
        return Map.of("status", "1", "data", data);
    }

    /** "get": the wheel's vouchers, images and ad; "set": draws the voucher at position for the user, once a day. */
    private synchronized Object wheel(Map<String, String> p) {
        Map<String, Object> result = new LinkedHashMap<>();
        if ("set".equals(p.get("act"))) {
            User user = user(p.get("token"));
            int position;
            try {
                position = Integer.parseInt(p.getOrDefault("position", ""));
            } catch (NumberFormatException e) {
                position = -1;
            }
            if (user == null) {
                return api(0, "请先登录", null);
            } else if (position < 0 || position >= vouchers.length) {
                return api(0, "无效的奖品", null);
            } else if (LocalDate.now().equals(drawn.get(user.userid))) {
                return api(0, "今天已经抽过奖了，明天再来吧", null);
            }
            drawn.put(user.userid, LocalDate.now());
            String prize = vouchers[position].replace("|", "");
            result.put("prize", prize);
            return api(1, "恭喜您抽中了" + prize, result);
        }
        List<String> imgs = new ArrayList<>();
        for (int i = 0; i < vouchers.length; i++) {
            imgs.add(base + "img/voucher" + i + ".png");
        }
        result.put("voucher", vouchers);
        result.put("imgs", imgs);
        result.put("params", Map.of("img", base + "img/ad.png", "url", base + "mobile/activity.html"));
        return api(1, "", result);
    }

    /** Merchants within 5 km of location {"lat":..,"lon":..}, nearest first. */
    private Object nearby(Map<String, String> p) {
        double lat, lon;
        try {
            JsonObject loc = JsonParser.parseString(p.getOrDefault("location", "")).getAsJsonObject();
            lat = loc.get("lat").getAsDouble();
            lon = loc.get("lon").getAsDouble();
        } catch (RuntimeException e) {
            return api(0, "位置无效", null);
        }
        List<Map<String, Object>> poss = new ArrayList<>();
        for (Map<String, Object> m : merchants) {
            double d = distance(lat, lon, (Double) m.get("lat"), (Double) m.get("lon"));
            if (d <= 5000) {
                Map<String, Object> pos = new LinkedHashMap<>(m);
                pos.put("distance", Math.round(d));
                poss.add(pos);
            }
        }
        poss.sort((a, b) -> Long.compare((Long) a.get("distance"), (Long) b.get("distance")));
        return api(1, "", Map.of("poss", poss));
    }

    private static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    private Object search(Map<String, String> p) {
        String key = p.getOrDefault("key", "").trim().toLowerCase();
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> product : products) {
            if (!key.isEmpty() && product.get("goodsName").toLowerCase().contains(key)) {
                found.add(product);
            }
        }
        return api(1, "", found);
    }

    /** The user's order gets the pay params set for it, else the refusal: no WeChat merchant account here. */
    private Object weixinPay(Map<String, String> p) {
        User user = user(p.get("token"));
        String orderSn = p.getOrDefault("order_sn", "");
        Integer owner = orders.get(orderSn);
        if (user == null) {
            return Map.of("retcode", -1, "retmsg", "请先登录");
        } else if (owner == null || owner != user.userid) {
            return Map.of("retcode", -1, "retmsg", "订单不存在");
        }
        Map<String, String> params = payParams.get(orderSn);
        return params != null ? params : Map.of("retcode", -2, "retmsg", "商户未开通微信支付，订单未支付");
    }

    private Map<String, Object> api(int status, String msg, Object result) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("status", status);
        r.put("msg", msg);
        if (result != null) {
            r.put("result", result);
        }
        return r;
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x));
        }
        return s.toString();
    }

    /** A 64x64 PNG in a colour taken from the path, so each image is told apart. */
    private static byte[] image(String path) throws IOException {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((path.hashCode() & 0xff) / 255f, 0.6f, 0.9f);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** The package of the latest version: a zip holding its release note. */
    private byte[] apk() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("assets/release.txt"));
            zip.write(("version " + latestVersion + "\n").getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }

    interface Endpoint {
        Object answer(Map<String, String> params) throws IOException;
    }

    /** Parses the query and a form body into params and answers the endpoint's object as JSON. */
    HttpHandler handler(Endpoint endpoint) {
        return ex -> send(ex, "application/json; charset=utf-8", gson.toJson(endpoint.answer(params(ex))).getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String part : ((query == null ? "" : query) + "&" + body).split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                p.put(URLDecoder.decode(part.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return p;
    }

    private static void send(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
