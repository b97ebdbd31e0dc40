/*
 * Stand-in for the app's web backend and its update server, which cannot be had here. It is no
 * part of the app: it keeps accounts, sessions, OTPs and orders in memory and answers the
 * endpoints that AuthRepository and UpdateManager call, on the JDK's own HTTP server.
 *
 * Payment is a billing stand-in: an order stays unpaid until a test calls markPaid(orderId). When
 * started alone, typing "block IDENTIFIER" on standard input blocks an account.
 *
 *   java stubs/Backend.java 8080 [latest=1.0.3] [minimum=1.0.0] [tls=target/tls/updates.p12]
 *
 * With tls=KEYSTORE it also listens with TLS on 127.0.0.1:443 (the update server's address).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Backend {

    static final class Account {
        String password;
        String deviceFp;
        boolean blocked;
        long planEndMillis;
        String otp;

        Account(String password, String deviceFp) {
            this.password = password;
            this.deviceFp = deviceFp;
        }
    }

    static final class Order {
        final String id;
        final String plan;
        final String amount;
        final int days;
        String owner;
        boolean paid;

        Order(String id, String plan, String amount, int days, String owner) {
            this.id = id;
            this.plan = plan;
            this.amount = amount;
            this.days = days;
            this.owner = owner;
        }
    }

    private static final long DAY_MILLIS = 24L * 3600L * 1000L;

    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, Order> orders = new HashMap<>();
    private final Map<String, String> release;
    private final SecureRandom random = new SecureRandom();
    private final List<HttpServer> servers = new ArrayList<>();

    /** release: latest, minimum, title, message and url of the newest release. */
    public Backend(Map<String, String> release) {
        this.release = new HashMap<>(release);
        this.release.putIfAbsent("latest", "1.0.2");
        this.release.putIfAbsent("minimum", "1.0.0");
        this.release.putIfAbsent("title", "New Update Available");
        this.release.putIfAbsent("message", "A new version of Ride Taker is ready.");
        this.release.putIfAbsent("url", "https://updates.example/download/ride-taker.apk");
    }

    /** Serves plain HTTP on 127.0.0.1:port (0 picks a free port); returns the base URL. */
    public String start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        serve(server);
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Serves HTTPS on 127.0.0.1:port with the key in a PKCS12 keystore (password changeit). */
    public void startTls(int port, String keystore) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore)) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        serve(server);
    }

    private void serve(HttpServer server) {
        server.createContext("/", exchange -> {
            try {
                route(exchange);
            } catch (RuntimeException e) {
                send(exchange, 500, "text/plain", String.valueOf(e));
            }
        });
        server.start();
        servers.add(server);
    }

    public void stop() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
        servers.clear();
    }

    /** The billing stand-in's only way to pay an order. */
    public synchronized void markPaid(String orderId) {
        Order order = orders.get(orderId);
        if (order == null || order.paid) {
            return;
        }
        order.paid = true;
        if (order.owner == null) {
            order.owner = "RT" + (100000 + random.nextInt(900000));
            accounts.put(order.owner, new Account(token(8), null));
        }
        Account account = accounts.get(order.owner);
        account.planEndMillis = Math.max(System.currentTimeMillis(), account.planEndMillis) + order.days * DAY_MILLIS;
    }

    public synchronized void block(String identifier) {
        Account account = accounts.get(identifier);
        if (account != null) {
            account.blocked = true;
        }
    }

    private synchronized void route(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = form(ex.getRequestURI().getRawQuery());
        String user = sessions.get(cookie(ex, "session"));
        switch (path) {
            case "/login.php":
                loginForm(ex, form(body(ex)));
                break;
            case "/heartbeat.php":
                heartbeat(ex, user);
                break;
            case "/create_order.php":
                createOrder(ex, user, body(ex));
                break;
            case "/verify_order.php":
                verifyOrder(ex, orders.get(query.get("order_id")));
                break;
            case "/payment_success.php":
                paymentSuccess(ex, orders.get(query.get("order_id")));
                break;
            case "/check_update.php":
                checkUpdate(ex, query.get("current_version"));
                break;
            case "/phone/version_check.php":
                versionCheck(ex, query.getOrDefault("current_version", "0"));
                break;
            default:
                send(ex, 404, "text/plain", "Not found");
        }
    }

    private void loginForm(HttpExchange ex, Map<String, String> f) throws IOException {
        String id = f.getOrDefault("identifier", "").trim();
        String password = f.getOrDefault("password", "");
        Account account = accounts.get(id);
        switch (f.getOrDefault("form_type", "login")) {
            case "login":
                if (account == null) {
                    page(ex, err("No account found with that email/phone."));
                } else if (!account.password.equals(password)) {
                    page(ex, err("Incorrect password."));
                } else if (account.blocked) {
                    page(ex, err("Your account is blocked."));
                } else if (account.deviceFp != null && !account.deviceFp.equals(f.get("device_fp"))) {
                    page(ex, err("Account locked to another device."));
                } else {
                    if (account.deviceFp == null) {
                        account.deviceFp = f.get("device_fp");
                    }
                    startSession(ex, id);
                }
                break;
            case "register":
                if (id.isEmpty()) {
                    page(ex, err("Please enter your email or phone number."));
                } else if (account != null) {
                    page(ex, err("An account with that email/phone already exists."));
                } else if (password.length() < 6) {
                    page(ex, err("Password must be at least 6 characters."));
                } else if (!password.equals(f.get("confirm_password"))) {
                    page(ex, err("Passwords do not match."));
                } else {
                    accounts.put(id, new Account(password, f.get("device_fp")));
                    startSession(ex, id);
                }
                break;
            case "forgot_send":
                if (account == null) {
                    page(ex, err("No account found with that email/phone."));
                } else {
                    account.otp = String.valueOf(1000 + random.nextInt(9000));
                    page(ex, "<p>Your OTP is <b data-testid=\"otp-code\">" + account.otp + "</b></p>");
                }
                break;
            case "forgot_reset":
                if (account == null || account.otp == null || !account.otp.equals(f.get("otp"))) {
                    page(ex, err("Invalid or expired OTP."));
                } else if (!password.equals(f.get("confirm_password"))) {
                    page(ex, err("Passwords do not match."));
                } else {
                    account.password = password;
                    account.otp = null;
                    page(ex, "<div class=\"ok\">Password has been reset! Please login.</div>");
                }
                break;
            default:
                page(ex, err("Unknown form."));
        }
    }

    private void startSession(HttpExchange ex, String id) throws IOException {
        String session = token(24);
        sessions.put(session, id);
        ex.getResponseHeaders().add("Set-Cookie", "session=" + session + "; Max-Age=2592000; Path=/; HttpOnly");
        page(ex, "<h2>Dashboard</h2><p>Signed in as " + id + "</p>");
    }

    private void heartbeat(HttpExchange ex, String user) throws IOException {
        Account account = user == null ? null : accounts.get(user);
        if (account == null) {
            json(ex, "{\"ok\":false,\"reason\":\"login_required\"}");
        } else if (account.blocked) {
            json(ex, "{\"ok\":false,\"reason\":\"blocked\"}");
        } else {
            long left = secondsLeft(account);
            json(ex, "{\"ok\":true,\"seconds_left\":" + left + ",\"plan_state\":\"" + (left > 0 ? "active" : "expired") + "\"}");
        }
    }

    private void createOrder(HttpExchange ex, String user, String body) throws IOException {
        String userId = field(body, "user_id");
        String plan = field(body, "plan");
        String amount = field(body, "amount");
        String days = field(body, "days");
        if (userId != null && !userId.equals(user)) {
            json(ex, "{\"success\":false,\"error\":\"login_required\"}");
        } else if (plan == null || amount == null || days == null) {
            json(ex, "{\"success\":false,\"error\":\"plan, amount and days are required\"}");
        } else {
            Order order = new Order("ORD" + token(10).toUpperCase(Locale.ROOT), plan, amount, Integer.parseInt(days), user);
            orders.put(order.id, order);
            String upi = "upi://pay?pa=ridetaker@upi&pn=Ride%20Taker&am=" + amount + "&cu=INR&tn=" + order.id;
            json(ex, "{\"success\":true,\"order_id\":\"" + order.id + "\",\"upi_uri\":\"" + upi
                    + "\",\"amount\":" + amount + ",\"plan\":\"" + plan + "\"}");
        }
    }

    private void verifyOrder(HttpExchange ex, Order order) throws IOException {
        if (order == null) {
            json(ex, "{\"success\":false,\"message\":\"Order not found.\"}");
        } else if (!order.paid) {
            json(ex, "{\"success\":false,\"status\":\"pending\",\"order_id\":\"" + order.id + "\",\"message\":\"Payment pending.\"}");
        } else {
            json(ex, "{\"success\":true,\"status\":\"paid\",\"order_id\":\"" + order.id + "\",\"amount\":" + order.amount + "}");
        }
    }

    private void paymentSuccess(HttpExchange ex, Order order) throws IOException {
        if (order == null || !order.paid) {
            page(ex, "<p>Payment not completed.</p>");
            return;
        }
        Account account = accounts.get(order.owner);
        String until = new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.US).format(new Date(account.planEndMillis));
        page(ex, "<p>User ID: <span id=\"uidVal\">" + order.owner + "</span></p><p>Password: <span id=\"pwdVal\">"
                + account.password + "</span></p><p>Access valid until: <strong>" + until + "</strong></p>");
    }

    private void checkUpdate(HttpExchange ex, String current) throws IOException {
        boolean force = current != null && compareVersions(current, release.get("minimum")) < 0;
        json(ex, "{\"latest_version\":\"" + release.get("latest") + "\",\"minimum_version\":\"" + release.get("minimum")
                + "\",\"update_title\":\"" + release.get("title") + "\",\"update_message\":\"" + release.get("message")
                + "\",\"download_url\":\"" + release.get("url") + "\",\"package_name\":\"com.ridetaker.app\",\"force_update\":"
                + force + ",\"popup_enabled\":true,\"maintenance_mode\":false,\"is_active\":true}");
    }

    private void versionCheck(HttpExchange ex, String current) throws IOException {
        json(ex, "{\"update_available\":" + (compareVersions(current, release.get("latest")) < 0)
                + ",\"force_update\":" + (compareVersions(current, release.get("minimum")) < 0)
                + ",\"popup_enabled\":true,\"update_title\":\"" + release.get("title") + "\",\"update_message\":\""
                + release.get("message") + "\",\"download_url\":\"" + release.get("url") + "\"}");
    }

    /** Compares dotted versions part by part as numbers: 1.0.10 is above 1.0.9. */
    static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = versionPart(x, i);
            int q = versionPart(y, i);
            if (p != q) {
                return Integer.compare(p, q);
            }
        }
        return 0;
    }

    /** A version part's leading digits ("3" of "3-beta"); 0 where there are none. */
    private static int versionPart(String[] parts, int i) {
        String digits = i < parts.length ? parts[i].replaceFirst("\\D.*", "") : "";
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    private static long secondsLeft(Account account) {
        return Math.max(0L, (account.planEndMillis - System.currentTimeMillis()) / 1000L);
    }

    private static String err(String message) {
        return "<h2>Login</h2><div class=\"err\">" + message + "</div>";
    }

    private String token(int length) {
        String alphabet = "abcdefghijkmnopqrstuvwxyz23456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(alphabet.charAt(random.nextInt(alphabet.length())));
        }
        return sb.toString();
    }

    /** A top-level value of a flat JSON object: a string's text or a literal's spelling. */
    private static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^,}\\s]+))").matcher(json);
        if (!m.find() || "null".equals(m.group(2))) {
            return null;
        }
        return m.group(1) != null ? m.group(1) : m.group(2);
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> map = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return map;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    private static String cookie(HttpExchange ex, String name) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String part : header.split(";")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(name)) {
                    return kv[1];
                }
            }
        }
        return null;
    }

    private static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void page(HttpExchange ex, String content) throws IOException {
        send(ex, 200, "text/html; charset=utf-8", "<html><body>" + content + "</body></html>");
    }

    private static void json(HttpExchange ex, String content) throws IOException {
        send(ex, 200, "application/json", content);
    }

    private static void send(HttpExchange ex, int status, String type, String content) throws IOException {
        byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> settings = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            String[] kv = args[i].split("=", 2);
            settings.put(kv[0], kv[1]);
        }
        Backend backend = new Backend(settings);
        System.out.println("Backend stand-in at " + backend.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080));
        if (settings.containsKey("tls")) {
            backend.startTls(443, settings.get("tls"));
            System.out.println("Update-server stand-in at https://127.0.0.1:443/");
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String[] words = line.trim().split("\\s+");
            if (words.length == 2 && words[0].equals("block")) {
                backend.block(words[1]);
            }
        }
    }
}
