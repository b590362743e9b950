/*
 * Stand-in for the servers the app talks to, which can't be had here: the news server
 * (https://cloud.newsapp.example:8443/news/app_for_news/), the sign-in server
 * (https://cloud.news.example:8443/news/co_for_news/ and, for the image code,
 * http://server.example:8080/news/co_for_news/picture_verify), the upgrade server
 * (https://upgrade.example:8443/upgrade/public/app_ver) and the file host of the APK it names.
 * One HTTPS server on 8443 (key pair in server.p12, certificate in src/main/assets/app.cer) and
 * one HTTP server on 8080 answer them all; a hosts file (stubs/hosts) points the names at this
 * machine. News and the release come from news.json; devices, users, tokens and codes are kept in
 * memory. SMS and image codes are made at random and printed, as a plain stand-in for sending them.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class StandInServer {
    private static final long TOKEN_LIFETIME_MS = 2 * 60 * 60 * 1000L;
    private static final long SMS_INTERVAL_MS = 60 * 1000L;
    private static final char[] STORE_PASSWORD = "standin".toCharArray();

    private final File dataDir;
    private final PrintStream out;
    private final JSONObject data;
    private final SecureRandom random = new SecureRandom();
    private HttpsServer httpsServer;
    private HttpServer httpServer;

    /** device unique id -> device id */
    private final Map<String, Integer> devices = new HashMap<>();
    /** mobile -> MD5 of the password */
    private final Map<String, String> passwords = new HashMap<>();
    /** token -> mobile, and token -> the time it expires */
    private final Map<String, String> tokenUsers = new HashMap<>();
    private final Map<String, Long> tokenExpiry = new HashMap<>();
    /** mobile + ":" + type -> the SMS code, and when it was sent */
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Map<String, Long> smsSentAt = new HashMap<>();
    /** mobiles that must give an image code after a wrong password, and their codes */
    private final Set<String> imageCodeRequired = new HashSet<>();
    private final Map<String, String> imageCodes = new HashMap<>();

    public StandInServer(File dataDir, PrintStream out) throws Exception {
        this.dataDir = dataDir;
        this.out = out;
        data = new JSONObject(new String(Files.readAllBytes(new File(dataDir, "news.json").toPath()), StandardCharsets.UTF_8));
    }

    public static void main(String[] args) throws Exception {
        new StandInServer(new File(args.length > 0 ? args[0] : "stubs/server"), System.out).start();
    }

    public void start() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(dataDir, "server.p12"))) {
            keyStore.load(in, STORE_PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, STORE_PASSWORD);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers.getKeyManagers(), null, null);

        httpsServer = HttpsServer.create(new InetSocketAddress(8443), 0);
        httpsServer.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        httpsServer.createContext("/", this::handle);
        httpsServer.start();
        httpServer = HttpServer.create(new InetSocketAddress(8080), 0);
        httpServer.createContext("/", this::handle);
        httpServer.start();
        out.println("stand-in server up on 8443 (https) and 8080 (http)");
    }

    public void stop() {
        httpsServer.stop(0);
        httpServer.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            String text = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8).trim();
            JSONObject body = text.startsWith("{") ? new JSONObject(text) : new JSONObject();
            out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + text);
            String name = path.substring(path.lastIndexOf('/') + 1);
            if (path.startsWith("/upgrade/files/")) {
                File apk = new File(dataDir, data.getJSONObject("release").getString("file"));
                if (apk.getName().equals(name)) {
                    send(exchange, "application/vnd.android.package-archive", Files.readAllBytes(apk.toPath()));
                    return;
                }
            } else if (path.equals("/news/co_for_news/picture_verify")) {
                String code = randomDigits(4);
                imageCodes.put(query.get("mobile"), code);
                out.println("image code for " + query.get("mobile") + ": " + code);
                send(exchange, "image/png", Files.readAllBytes(new File(dataDir, "picture.png").toPath()));
                return;
            }
            JSONObject answer = answer(path, name, query, body);
            if (answer != null) {
                send(exchange, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
            exchange.sendResponseHeaders(404, -1);
        } catch (Exception e) {
            e.printStackTrace(out);
            try {
                exchange.sendResponseHeaders(500, -1);
            } catch (Exception ignored) {
                // the connection is gone
            }
        } finally {
            exchange.close();
        }
    }

    private JSONObject answer(String path, String name, Map<String, String> query, JSONObject body) throws Exception {
        if (path.startsWith("/news/app_for_news/")) {
            switch (name) {
                case "device_register": return registerDevice(body.optString("de"));
                case "category_list": return categoryList();
                case "news_list": return newsList(query);
                case "logoff": return logoff(query.get("access_token"));
                default: return null;
            }
        } else if (path.startsWith("/news/co_for_news/")) {
            String mobile = body.optString("mobile");
            switch (name) {
                case "need_verify_code": return result(imageCodeRequired.contains(mobile) ? 1 : 0, null);
                case "login": return login(mobile, body);
                case "register": return register(mobile, body);
                case "reset_passwrod": return resetPassword(mobile, body);
                case "sms_verify": return sendSmsCode(mobile, body.optInt("type", -1));
                default: return null;
            }
        } else if (path.equals("/upgrade/public/app_ver")) {
            return upgrade(body.optString("vsn"));
        }
        return null;
    }

    private JSONObject registerDevice(String uniqueId) throws Exception {
        Integer deviceId = devices.get(uniqueId);
        if (deviceId == null) {
            deviceId = devices.size() + 1;
            devices.put(uniqueId, deviceId);
        }
        return result(0, null).put("device_id", deviceId);
    }

    private JSONObject categoryList() throws Exception {
        JSONArray categories = new JSONArray();
        JSONArray channels = data.getJSONArray("channels");
        for (int i = 0; i < channels.length(); i++) {
            JSONObject channel = channels.getJSONObject(i);
            categories.put(new JSONObject().put("id", channel.getInt("id")).put("name", channel.getString("name")));
        }
        return result(0, null).put("categories", categories);
    }

    private JSONObject newsList(Map<String, String> query) throws Exception {
        String token = query.get("access_token");
        if (token != null) {
            if (userOf(token) == null) {
                return result(12, "the token has expired");
            }
        } else if (!devices.containsValue(parseInt(query.get("device_id")))) {
            return result(10, "unknown device");
        }
        JSONObject channel = channel(parseInt(query.get("category_id")));
        if (channel == null) {
            return result(1, "unknown category");
        }
        JSONArray all = channel.getJSONArray("news");
        JSONArray page = new JSONArray();
        int index = Math.max(0, parseInt(query.get("index")));
        int end = Math.min(all.length(), index + Math.max(0, parseInt(query.get("size"))));
        for (int i = index; i < end; i++) {
            page.put(new JSONObject(all.getJSONObject(i).toString()).put("category_id", channel.getInt("id")));
        }
        return result(0, null).put("news", page);
    }

    private JSONObject logoff(String token) throws Exception {
        if (userOf(token) == null) {
            return result(12, "the token has expired");
        }
        tokenUsers.remove(token);
        tokenExpiry.remove(token);
        return result(0, null);
    }

    private JSONObject login(String mobile, JSONObject body) throws Exception {
        if (!devices.containsValue(body.optInt("device_id", -1))) {
            return result(10, "unknown device");
        }
        if (!passwords.containsKey(mobile)) {
            return result(11, "unknown user");
        }
        if (imageCodeRequired.contains(mobile)) {
            if (!body.has("verify_code")) {
                return result(1, "an image code is needed");
            }
            if (!body.getString("verify_code").equalsIgnoreCase(imageCodes.remove(mobile))) {
                return result(2, "wrong image code");
            }
        }
        if (!passwords.get(mobile).equals(body.optString("password"))) {
            imageCodeRequired.add(mobile);
            return result(3, "wrong password");
        }
        imageCodeRequired.remove(mobile);
        String token = UUID.randomUUID().toString().replace("-", "");
        tokenUsers.put(token, mobile);
        tokenExpiry.put(token, System.currentTimeMillis() + TOKEN_LIFETIME_MS);
        return result(0, null).put("access_token", token);
    }

    private JSONObject register(String mobile, JSONObject body) throws Exception {
        JSONObject invalid = checkForm(mobile, body);
        if (invalid != null) {
            return invalid;
        }
        if (passwords.containsKey(mobile)) {
            return result(4, "the user exists");
        }
        if (!useSmsCode(mobile, 0, body.optString("verify_code"))) {
            return result(3, "wrong code");
        }
        passwords.put(mobile, body.getString("password"));
        return result(0, null);
    }

    private JSONObject resetPassword(String mobile, JSONObject body) throws Exception {
        JSONObject invalid = checkForm(mobile, body);
        if (invalid != null) {
            return invalid;
        }
        if (!passwords.containsKey(mobile)) {
            return result(11, "unknown user");
        }
        if (!useSmsCode(mobile, 1, body.optString("verify_code"))) {
            return result(3, "wrong code");
        }
        passwords.put(mobile, body.getString("password"));
        return result(0, null);
    }

    /** The checks that register and reset share: 1 for a bad phone number, 2 for a password that is no MD5. */
    private JSONObject checkForm(String mobile, JSONObject body) throws Exception {
        if (!mobile.matches("1\\d{10}")) {
            return result(1, "invalid phone number");
        }
        if (!body.optString("password").matches("[0-9a-f]{32}")) {
            return result(2, "the password is not an MD5");
        }
        return null;
    }

    private boolean useSmsCode(String mobile, int type, String code) {
        String key = mobile + ":" + type;
        if (code.isEmpty() || !code.equals(smsCodes.get(key))) {
            return false;
        }
        smsCodes.remove(key);
        return true;
    }

    private JSONObject sendSmsCode(String mobile, int type) throws Exception {
        if (type != 0 && type != 1) {
            return result(5, "unknown request type");
        }
        if (type == 0 && passwords.containsKey(mobile)) {
            return result(3, "the phone is registered");
        }
        if (type == 1 && !passwords.containsKey(mobile)) {
            return result(4, "the phone is not registered");
        }
        String key = mobile + ":" + type;
        Long sentAt = smsSentAt.get(key);
        long now = System.currentTimeMillis();
        if (sentAt != null && now - sentAt < SMS_INTERVAL_MS) {
            return result(2, "a code was sent less than a minute ago");
        }
        String code = randomDigits(6);
        smsCodes.put(key, code);
        smsSentAt.put(key, now);
        out.println("SMS code for " + mobile + ": " + code);
        return result(0, null);
    }

    private JSONObject upgrade(String appVersion) throws Exception {
        JSONObject release = data.getJSONObject("release");
        if (compareVersions(release.getString("version"), appVersion) <= 0) {
            return result(1, "no newer version");
        }
        return result(0, null).put("vsn", release.getString("version"))
                .put("url", "https://upgrade.example:8443/upgrade/files/" + release.getString("file"))
                .put("stl", release.getString("stl")).put("nt", release.getString("notes"));
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int difference = (i < x.length ? parseInt(x[i]) : 0) - (i < y.length ? parseInt(y[i]) : 0);
            if (difference != 0) {
                return difference;
            }
        }
        return 0;
    }

    private String userOf(String token) {
        Long expiry = token == null ? null : tokenExpiry.get(token);
        if (expiry == null || expiry < System.currentTimeMillis()) {
            return null;
        }
        return tokenUsers.get(token);
    }

    private JSONObject channel(int id) throws Exception {
        JSONArray channels = data.getJSONArray("channels");
        for (int i = 0; i < channels.length(); i++) {
            if (channels.getJSONObject(i).getInt("id") == id) {
                return channels.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject result(int code, String message) throws Exception {
        JSONObject result = new JSONObject().put("return_code", code);
        return message == null ? result : result.put("return_msg", message);
    }

    private String randomDigits(int count) {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < count; i++) {
            code.append(random.nextInt(10));
        }
        return code.toString();
    }

    private static int parseInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            return -1;
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) throws Exception {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int at = pair.indexOf('=');
                if (at > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, at), "UTF-8"), URLDecoder.decode(pair.substring(at + 1), "UTF-8"));
                }
            }
        }
        return query;
    }

    private static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) != -1; ) {
            buffer.write(chunk, 0, n);
        }
        return buffer.toByteArray();
    }

    private static void send(HttpExchange exchange, String contentType, byte[] bytes) throws Exception {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(bytes);
        }
    }
}
