/*
 * Stand-in for the Houston back end, for the tests only: the real store and partner servers can't be reached here.
 * It serves on 127.0.0.1 (a free port) and, once per JVM, routes https for store.example, sandbox.store.example and
 * preview.store.example to itself as http://127.0.0.1:PORT/<host><path>, so the library's fixed URLs reach it.
 * Every answer is computed from the request and from what the test put in; as a billing stand-in it answers unpaid
 * unless the test's own call marks a receipt paid.
 */
package houston;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public final class HoustonStandIn {
    private static final String PORT_PROPERTY = "houston.standin.port";
    private static final Set<String> HOSTS = Set.of("store.example", "sandbox.store.example", "preview.store.example");
    private static HoustonStandIn instance;

    private final Map<String, String> storeEntries = new HashMap<>();
    private final Map<String, JSONArray> subscriptions = new HashMap<>();
    private final Map<String, Paid> paidReceipts = new HashMap<>();
    private final Map<String, Map<String, String>> codashopLedger = new HashMap<>();
    private final Set<String> consumed = new HashSet<>();
    private final List<String> requestedHosts = new ArrayList<>();
    private final AtomicInteger nextId = new AtomicInteger(1);
    private volatile String gameKey = "";

    public static synchronized HoustonStandIn start() throws IOException {
        if (instance == null) {
            instance = new HoustonStandIn();
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", instance::handle);
            server.start();
            System.setProperty(PORT_PROPERTY, String.valueOf(server.getAddress().getPort()));
            try {
                URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new Router() : null);
            } catch (Error alreadySet) {
                // another class loader of this JVM installed the router; it reads the port property on each call
            }
        }
        return instance;
    }

    /** path: "store/v2/packs.php" (packs, initialisation) or "store/v2/" (the feed). */
    public synchronized void putStoreEntry(String path, int product, String portal, String language, String json) {
        storeEntries.put(path + "|" + product + "|" + portal + "|" + language, json);
    }

    public synchronized void addSubscription(String deviceId, int product, String portal, String sku) {
        subscriptions.computeIfAbsent(deviceId + "|" + product + "|" + portal, k -> new JSONArray())
                .put(new JSONObject(Map.of("sku", sku)));
    }

    public synchronized void markPaid(String receipt, Instant expiresDate, boolean autoRenewing) {
        paidReceipts.put(receipt, new Paid(expiresDate, autoRenewing));
    }

    private record Paid(Instant expiresDate, boolean autoRenewing) {}

    public void setGameKey(String gameKey) {
        this.gameKey = gameKey;
    }

    /** The host that each request named, oldest first. */
    public synchronized List<String> requestedHosts() {
        return new ArrayList<>(requestedHosts);
    }

    private static final class Router extends URLStreamHandler {
        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            if (!HOSTS.contains(url.getHost())) {
                throw new IOException("The Houston stand-in does not serve " + url.getHost());
            }
            int port = Integer.getInteger(PORT_PROPERTY);
            return new URL("http", "127.0.0.1", port, "/" + url.getHost() + url.getFile()).openConnection();
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] hostAndPath = exchange.getRequestURI().getRawPath().substring(1).split("/", 2);
        String path = hostAndPath.length > 1 ? hostAndPath[1] : "";
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = 200;
        String answer;
        synchronized (this) {
            requestedHosts.add(hostAndPath[0]);
            if (path.equals("store/v2/packs.php") || path.equals("store/v2/")) {
                answer = storeEntries.get(path + "|" + query.get("product") + "|" + query.get("portal") + "|"
                        + query.get("language"));
                if (answer == null) {
                    status = 404;
                    answer = error(404, "no store entry");
                }
            } else if (path.equals("partners/user_subscriptions.php")) {
                if (query.getOrDefault("deviceid", "").isEmpty()) {
                    status = 400;
                    answer = error(400, "missing deviceid");
                } else {
                    answer = subscriptions.getOrDefault(query.get("deviceid") + "|" + query.get("product") + "|"
                            + query.get("portal"), new JSONArray()).toString();
                }
            } else if (path.equals("partners/codashop/")) {
                answer = codashop(query.get("action"), exchange.getRequestHeaders().getFirst("Date"), form(body));
                if (answer == null) {
                    status = 400;
                    answer = error(400, "unknown action");
                }
            } else if (path.matches("partners/[^/]+/")) {
                answer = validate(path.split("/")[1], form(body), exchange);
            } else {
                status = 404;
                answer = error(404, "not found");
            }
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String validate(String portal, Map<String, String> form, HttpExchange exchange) {
        boolean amazon = portal.equalsIgnoreCase("amazon");
        String action = amazon ? "transaction3" : "transaction";
        List<String> fields = amazon ? List.of("price", "product", "user_id", "receipt", "device_id")
                : List.of("price", "publickey", "signature", "receipt", "deviceid");
        if (!action.equals(form.get("action"))) {
            return error(1002, "unknown action " + form.get("action"));
        }
        for (String field : fields) {
            if (form.getOrDefault(field, "").isEmpty()) {
                return error(1000, "missing " + field);
            }
        }
        Paid paid = paidReceipts.get(form.get("receipt"));
        if (paid == null) {
            return error(1001, "receipt not paid");
        }
        boolean expired = paid.expiresDate().isBefore(Instant.now());
        JSONObject order = new JSONObject(Map.of("expires_date", paid.expiresDate().toString(),
                "expired", expired ? "yes" : "no", "autoRenewing", paid.autoRenewing()));
        String status = expired ? "expired" : paid.autoRenewing() ? "renewing" : "cancelled";
        exchange.getResponseHeaders().set("ubisoft-transaction-id", "HT-" + nextId.getAndIncrement());
        return new JSONObject(Map.of("code", 0, "code_str", "OK", "orders", new JSONArray(List.of(order)),
                "renewal_data", new JSONObject(Map.of("status", status)))).toString();
    }

    /** null for an unknown action. */
    private String codashop(String action, String date, Map<String, String> form) {
        if (!List.of("simulatePurchase", "transactions", "consume").contains(action)) {
            return null;
        }
        JSONObject request;
        try {
            StringBuilder key = new StringBuilder();
            for (int i = 0; i < gameKey.length(); i++) {
                key.append((char) (gameKey.charAt(i) ^ date.charAt(i % date.length())));
            }
            Base64.Decoder base64 = Base64.getMimeDecoder();
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.toString().getBytes(StandardCharsets.UTF_8), "AES"),
                    new IvParameterSpec(base64.decode(URLDecoder.decode(form.get("iv"), StandardCharsets.UTF_8))));
            byte[] data = base64.decode(URLDecoder.decode(form.get("data"), StandardCharsets.UTF_8));
            request = new JSONObject(new String(cipher.doFinal(data), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return error(2001, "request does not decrypt");
        }
        // the user's purchases: transaction id to sku
        Map<String, String> purchases = codashopLedger.computeIfAbsent(request.optString("user"),
                k -> new LinkedHashMap<>());
        if (action.equals("simulatePurchase")) {
            String id = "CS-" + nextId.getAndIncrement();
            purchases.put(id, request.optString("sku"));
            return new JSONObject(Map.of("transaction_id", id)).toString();
        }
        if (action.equals("transactions")) {
            JSONArray open = new JSONArray();
            purchases.forEach((id, sku) -> {
                if (!consumed.contains(id)) {
                    open.put(new JSONObject(Map.of("transaction_id", id, "sku", sku)));
                }
            });
            return new JSONObject(Map.of("transactions", open)).toString();
        }
        String id = request.optString("transaction_id");
        if (!purchases.containsKey(id) || !consumed.add(id)) {
            return error(2002, "unknown or consumed transaction");
        }
        return new JSONObject(Map.of("consumed", id)).toString();
    }

    private static String error(int code, String codeStr) {
        return new JSONObject(Map.of("code", code, "code_str", codeStr)).toString();
    }

    /** The clients send their values unencoded (Codashop's excepted): split on & and on the first =. */
    private static Map<String, String> form(String text) {
        Map<String, String> values = new HashMap<>();
        if (text == null || text.isEmpty()) {
            return values;
        }
        for (String pair : text.split("&")) {
            String[] nameValue = pair.split("=", 2);
            values.put(nameValue[0], nameValue.length > 1 ? nameValue[1] : "");
        }
        return values;
    }
}
