/*
 * Stand-in for the app maker's API server (ApiClient's base URL, MMKV KEY_HOST): a small HTTP
 * server on 127.0.0.1 that answers the calls the app makes, from the data files of a folder
 * (stubs/data) and from each request:
 *   GET  common/v2/config?configType=1|3  app config (app_config.json) or version info (version.json),
 *                                         Base64 JSON in "data"
 *   POST common/rkcl/ad                   risk ad types for the device (risk_ad.json)
 *   POST user/feedback                    stores the feedback (feedback.jsonl in the data folder)
 *   POST user/register                    gives the device a user id (the same id on every call)
 * Answers are {"result": 0 on success, "msg": ..., "data": ...}.
 */
package apiserver;

import android.util.Base64;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;

public final class ApiServer {

    private final File dataDir;
    private final HttpServer server;
    private final Map<String, Long> userIds = new HashMap<>();

    /** Starts on a free port of 127.0.0.1, answering from the files of dataDir. */
    public ApiServer(File dataDir) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base URL to put in KEY_HOST. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = read(exchange.getRequestBody());
        JsonObject answer;
        try {
            if (path.endsWith("/common/v2/config")) {
                answer = config(query(exchange.getRequestURI().getRawQuery()).get("configType"));
            } else if (path.endsWith("/common/rkcl/ad")) {
                answer = ok(JsonParser.parseString(file("risk_ad.json")));
            } else if (path.endsWith("/user/feedback")) {
                answer = feedback(body);
            } else if (path.endsWith("/user/register")) {
                answer = register(body);
            } else {
                send(exchange, 404, "{}");
                return;
            }
        } catch (Exception e) {
            answer = error(e.toString());
        }
        send(exchange, 200, answer.toString());
    }

    private JsonObject config(String configType) throws IOException {
        String name = "1".equals(configType) ? "app_config.json" : "3".equals(configType) ? "version.json" : null;
        if (name == null) {
            return error("unknown configType " + configType);
        }
        JsonObject answer = ok(null);
        answer.addProperty("data", Base64.encodeToString(file(name).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        return answer;
    }

    private synchronized JsonObject feedback(String body) throws IOException {
        JsonObject request = JsonParser.parseString(body).getAsJsonObject();
        if (!request.has("content") || request.get("content").getAsString().trim().isEmpty()) {
            return error("content is empty");
        }
        Files.write(new File(dataDir, "feedback.jsonl").toPath(), (request + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        return ok(null);
    }

    private synchronized JsonObject register(String body) {
        JsonObject request = JsonParser.parseString(body).getAsJsonObject();
        String deviceId = request.getAsJsonObject("clientInfo").get("deviceId").getAsString();
        Long userId = userIds.get(deviceId);
        if (userId == null) {
            userId = 100000L + userIds.size() + 1;
            userIds.put(deviceId, userId);
        }
        JsonObject user = new JsonObject();
        user.addProperty("userId", userId);
        user.addProperty("nickName", "user" + userId);
        return ok(user);
    }

    private String file(String name) throws IOException {
        return new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8);
    }

    private static JsonObject ok(com.google.gson.JsonElement data) {
        JsonObject answer = new JsonObject();
        answer.addProperty("result", 0);
        answer.addProperty("msg", "");
        if (data != null) {
            answer.add("data", data);
        }
        return answer;
    }

    private static JsonObject error(String msg) {
        JsonObject answer = new JsonObject();
        answer.addProperty("result", 1);
        answer.addProperty("msg", msg);
        return answer;
    }

    private static Map<String, String> query(String rawQuery) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (rawQuery == null) {
            return params;
        }
        for (String pair : rawQuery.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                params.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
