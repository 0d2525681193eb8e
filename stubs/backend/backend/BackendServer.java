package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the device back end (and its billing), which cannot be had here: a small HTTP
 * server on loopback answering methods 1-1-1 activate, 1-1-2 login, 1-1-3 heartbeat, 1-1-4
 * channel list and 1-1-6 recharge card in the JSON that the library's parsers read, from the data
 * file stubs/backend/backend.json, and serving the upgrade APK. Each request's sign must be the
 * MD5 of app id + app key + method + time. Every device starts unpaid (code 10016); only a test's
 * own call to addCard makes a card that pay can use.
 */
public class BackendServer {
    public static final String DATA_FILE = "stubs/backend/backend.json";

    private static BackendServer instance;

    private final JsonObject data;
    private final HttpServer server;
    private final String base;
    private final SecureRandom random = new SecureRandom();
    /** card number -> password, added only by addCard */
    private final Map<String, String> cards = new ConcurrentHashMap<>();
    /** device sn -> its client; a device with a client is paid */
    private final Map<String, Client> clients = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> calls = new ConcurrentHashMap<>();
    private final AtomicInteger nextId = new AtomicInteger(100001);
    /** seconds a token lives, from the data file; a test may shorten it */
    public volatile long tokenLife;

    private static class Client {
        String id;
        String password;
        String token;
        /** every token issued to the client -> its expiry, seconds */
        final Map<String, Long> tokens = new ConcurrentHashMap<>();
        int days;
    }

    /**
     * Starts the server on the port of the data file, or of the system property backend.port.
     */
    public BackendServer() throws IOException {
        try (FileReader reader = new FileReader(DATA_FILE)) {
            data = JsonParser.parseReader(reader).getAsJsonObject();
        }
        tokenLife = data.get("token_life").getAsLong();
        int port = Integer.getInteger("backend.port", data.get("port").getAsInt());
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", this::handle);
        server.start();
    }

    /** The one server of this process, started on first use. */
    public static synchronized BackendServer get() throws IOException {
        if (instance == null) {
            instance = new BackendServer();
        }
        return instance;
    }

    public String base() {
        return base;
    }

    public void addCard(String number, String password) {
        cards.put(number, password);
    }

    /** Forgets every device, card and count: all devices are unpaid again. */
    public void reset() {
        cards.clear();
        clients.clear();
        calls.clear();
        tokenLife = data.get("token_life").getAsLong();
    }

    /** Makes every token issued so far expired. */
    public void expireTokens() {
        for (Client c : clients.values()) {
            c.tokens.replaceAll((token, expiry) -> 0L);
        }
    }

    public int calls(String method) {
        AtomicInteger n = calls.get(method);
        return n == null ? 0 : n.get();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.equals(data.get("upgrade_url").getAsString())) {
            send(ex, 200, Files.readAllBytes(new File(data.get("apk").getAsString()).toPath()));
            return;
        }
        // requests are answered on any path, whatever the host setting names
        if (!"POST".equals(ex.getRequestMethod())) {
            send(ex, 404, new byte[0]);
            return;
        }
        JsonObject req = JsonParser.parseReader(new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
        String method = req.get("method").getAsString();
        calls.computeIfAbsent(method, k -> new AtomicInteger()).incrementAndGet();
        JsonObject sys = req.getAsJsonObject("system");
        JsonObject params = req.getAsJsonObject("params");
        JsonObject reply;
        if (!signOk(sys, method)) {
            reply = result(10001, "bad sign");
        } else {
            reply = answer(method, params);
        }
        send(ex, 200, new Gson().toJson(reply).getBytes(StandardCharsets.UTF_8));
    }

    private JsonObject answer(String method, JsonObject params) {
        Client client = clients.get(str(params, "sn"));
        switch (method) {
            case "1-1-1":
                return client == null ? result(10016, "not paid") : result(0, "ok");
            case "1-1-2":
                return login(client, params);
            case "1-1-3":
                return tokenOk(client, params) ? heartbeat(client) : result(10004, "token expired");
            case "1-1-4":
                if (!tokenOk(client, params)) {
                    return result(10004, "token expired");
                }
                JsonObject list = result(0, "ok");
                JsonArray channels = new JsonArray();
                for (JsonElement e : data.getAsJsonArray("channels")) {
                    JsonObject ch = e.getAsJsonObject().deepCopy();
                    ch.addProperty("url", base + ch.get("url").getAsString());
                    channels.add(ch);
                }
                list.add("data", channels);
                return list;
            case "1-1-6":
                return pay(client, params);
            default:
                return result(10002, "unknown method");
        }
    }

    private JsonObject login(Client client, JsonObject params) {
        if (client == null) {
            return result(10016, "not paid");
        }
        String id = str(params, "client_id");
        if (id != null && !(id.equals(client.id) && client.password.equals(str(params, "password")))) {
            return result(10003, "bad client");
        }
        issueToken(client);
        JsonObject reply = result(0, "ok");
        JsonObject d = new JsonObject();
        JsonObject app = new JsonObject();
        app.add("contact", data.get("contact"));
        d.add("app", app);
        d.add("client", clientObj(client));
        JsonObject server = new JsonObject();
        JsonArray hosts = new JsonArray();
        JsonObject host = new JsonObject();
        host.addProperty("url", base);
        hosts.add(host);
        server.add("hosts", hosts);
        server.add("api", data.get("api"));
        d.add("server", server);
        reply.add("data", d);
        return reply;
    }

    private JsonObject heartbeat(Client client) {
        issueToken(client);
        String gate = data.get("net_gate").getAsString();
        JsonObject app = new JsonObject();
        app.add("contact", data.get("contact"));
        JsonObject notice = new JsonObject();
        notice.add(gate, data.get("notices"));
        app.add("notice", notice);
        JsonArray images = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("images")) {
            images.add(base + e.getAsString());
        }
        JsonObject img = new JsonObject();
        img.add(gate, images);
        app.add("img", img);
        app.add("upgrade_version", data.get("upgrade_version"));
        app.add("upgrade_url", data.get("upgrade_url"));
        JsonObject cli = new JsonObject();
        cli.addProperty("token", client.token);
        cli.addProperty("time", now());
        JsonObject d = new JsonObject();
        d.add("app", app);
        d.add("client", cli);
        JsonObject reply = result(0, "ok");
        reply.add("data", d);
        return reply;
    }

    private JsonObject pay(Client client, JsonObject params) {
        String number = str(params, "card_sn");
        String sn = str(params, "sn");
        if (number == null || sn == null || !cards.remove(number, str(params, "card_pwd"))) {
            return result(10010, "bad card");
        }
        if (client == null) {
            client = new Client();
            client.id = String.valueOf(nextId.getAndIncrement());
            client.password = hex(4);
            clients.put(sn, client);
        }
        String days = data.get("recharge_days").getAsString();
        client.days += Integer.parseInt(days);
        JsonObject reply = result(0, data.get("pay_success").getAsString());
        JsonObject cli = new JsonObject();
        cli.addProperty("recharge_days", days);
        JsonObject d = new JsonObject();
        d.add("client", cli);
        reply.add("data", d);
        return reply;
    }

    private boolean tokenOk(Client client, JsonObject params) {
        String token = str(params, "token");
        Long expiry = client == null || token == null ? null : client.tokens.get(token);
        return expiry != null && expiry >= now();
    }

    /** A token is "a-<expiry seconds>-c-d-e", its other parts random. */
    private void issueToken(Client client) {
        long expiry = now() + tokenLife;
        client.token = hex(4) + "-" + expiry + "-" + hex(2) + "-" + hex(2) + "-" + hex(4);
        client.tokens.put(client.token, expiry);
    }

    private JsonObject clientObj(Client client) {
        JsonObject cli = new JsonObject();
        cli.addProperty("client_id", client.id);
        cli.addProperty("password", client.password);
        cli.addProperty("token", client.token);
        cli.addProperty("duration", String.valueOf(client.days));
        cli.addProperty("expire_time", String.valueOf(now() + client.days * 86400L));
        return cli;
    }

    private boolean signOk(JsonObject sys, String method) {
        JsonElement key = data.getAsJsonObject("apps").get(str(sys, "from"));
        String time = str(sys, "time");
        return key != null && time != null && md5(str(sys, "from") + key.getAsString() + method + time).equals(str(sys, "sign"));
    }

    private static JsonObject result(int code, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("msg", msg);
        return o;
    }

    private static String str(JsonObject o, String name) {
        JsonElement e = o == null ? null : o.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    private static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", x));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** Runs the server until the process is ended. */
    public static void main(String[] args) throws Exception {
        System.out.println("back-end stand-in on " + get().base());
    }
}
