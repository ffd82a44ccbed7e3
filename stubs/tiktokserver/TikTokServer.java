/*
 * Stand-in for the TikTok hosts the watermark parser calls (the share pages of www.tiktok.com /
 * vm.tiktok.com and the aweme detail API of api-h2.tiktokv.com): a small HTTP server on 127.0.0.1
 * that answers from the files of a folder (stubs/data/tiktok):
 *   GET  .../video/<id>                       share page: share_page.html with {{base}} and {{id}}
 *                                             filled in, when the folder <id>/ exists
 *   GET  /t/<code>                            short share link: 302 to the share page of the id that
 *                                             short_links.properties gives the code
 *   GET  /aweme/v1/aweme/detail/?aweme_id=<id> detail JSON; video.play_addr.url_list holds the
 *                                             no-watermark file when <id>/play.mp4 exists
 *   GET|HEAD /media/<id>/<file>               the video files themselves, with Content-Length
 * The host is mirrored in the path (shareUrl gives http://127.0.0.1:port/www.tiktok.com/@user/video/<id>),
 * so the app's "tiktok.com" check passes for the stand-in's links. requests() lists what was asked.
 */
package tiktokserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TikTokServer {

    private static final Pattern VIDEO_PAGE = Pattern.compile("/video/(\\d+)/?$");
    private static final Pattern MEDIA = Pattern.compile("^/media/(\\d+)/([\\w.]+)$");
    private static final Pattern AWEME_ID = Pattern.compile("(?:^|&)aweme_id=(\\d+)");

    private final File dataDir;
    private final HttpServer server;
    private final List<String> requests = new CopyOnWriteArrayList<>();

    /** Starts on a free port of 127.0.0.1, answering from the files of dataDir. */
    public TikTokServer(File dataDir) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** http://127.0.0.1:port/ */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The share page link of a video. */
    public String shareUrl(String user, String id) {
        return baseUrl() + "www.tiktok.com/@" + user + "/video/" + id;
    }

    /** The short share link of a code of short_links.properties (no "/video/" in it). */
    public String shortUrl(String code) {
        return baseUrl() + "t/" + code + "/";
    }

    /** The detail API prefix the aweme id is appended to. */
    public String detailApiUrl() {
        return baseUrl() + "aweme/v1/aweme/detail/?aweme_id=";
    }

    /** The URL of a video file of the data folder. */
    public String mediaUrl(String id, String file) {
        return baseUrl() + "media/" + id + "/" + file;
    }

    /** The method, path and query of each request answered so far, in order. */
    public List<String> requests() {
        return requests;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            Matcher m;
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            if (path.startsWith("/aweme/v1/aweme/detail")) {
                m = AWEME_ID.matcher(query == null ? "" : query);
                if (!m.find() || !new File(dataDir, m.group(1)).isDirectory()) {
                    send(exchange, 404, "application/json", "{\"status_code\":2053,\"aweme_detail\":null}");
                    return;
                }
                send(exchange, 200, "application/json", detail(m.group(1)));
            } else if ((m = MEDIA.matcher(path)).find()) {
                File file = new File(new File(dataDir, m.group(1)), m.group(2));
                if (!file.isFile()) {
                    send(exchange, 404, "text/plain", "");
                    return;
                }
                sendFile(exchange, file);
            } else if (path.startsWith("/t/")) {
                Properties links = new Properties();
                try (FileInputStream in = new FileInputStream(new File(dataDir, "short_links.properties"))) {
                    links.load(in);
                }
                String id = links.getProperty(path.substring(3).replace("/", ""));
                if (id == null) {
                    send(exchange, 404, "text/html", "");
                    return;
                }
                exchange.getResponseHeaders().add("Location", shareUrl("user", id));
                exchange.sendResponseHeaders(302, -1);
            } else if ((m = VIDEO_PAGE.matcher(path)).find() && new File(dataDir, m.group(1)).isDirectory()) {
                String page = new String(Files.readAllBytes(new File(dataDir, "share_page.html").toPath()),
                        StandardCharsets.UTF_8);
                send(exchange, 200, "text/html", page.replace("{{base}}", baseUrl()).replace("{{id}}", m.group(1)));
            } else {
                send(exchange, 404, "text/html", "");
            }
        } finally {
            exchange.close();
        }
    }

    private String detail(String id) {
        String video = new File(new File(dataDir, id), "play.mp4").isFile()
                ? "{\"play_addr\":{\"url_list\":[\"" + mediaUrl(id, "play.mp4") + "\"]}}"
                : "{}";
        return "{\"status_code\":0,\"aweme_detail\":{\"aweme_id\":\"" + id + "\",\"video\":" + video + "}}";
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    private static void sendFile(HttpExchange exchange, File file) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", "video/mp4");
        exchange.getResponseHeaders().add("Content-Length", String.valueOf(file.length()));
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(200, -1);
            return;
        }
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }
}
