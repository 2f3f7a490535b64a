/*
 * Stand-in for the tracking server behind MainActivity.SERVER_URL, which can't be had here.
 * Plain JDK:  java stubs/TrackerServer.java [port]      (port 8080 when none is given)
 *
 * POST /live/tracker_update.php  with the app's JSON fix (id, pin1, lat, lon, acc, time): keeps
 *      the fix under its id, and the pin1 it came with.
 * GET  /live/tracker_live_map.php?id=..&pin1=..  answers that id's fixes as a JSON array, or 403
 *      when pin1 is not the one posted with them.
 * Fixes live in memory only, for as long as the process runs.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TrackerServer {
    static final Map<String, List<String>> fixes = new HashMap<>();
    static final Map<String, String> pins = new HashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/live/tracker_update.php", TrackerServer::update);
        server.createContext("/live/tracker_live_map.php", TrackerServer::liveMap);
        server.start();
        System.out.println("TrackerServer listening on http://127.0.0.1:" + port + "/live/");
    }

    static synchronized void update(HttpExchange exchange) throws IOException {
        String fix = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        String id = field(fix, "id");
        String pin1 = field(fix, "pin1");
        if (!"POST".equals(exchange.getRequestMethod()) || id == null || pin1 == null) {
            answer(exchange, 400, "bad request");
            return;
        }
        pins.put(id, pin1);
        fixes.computeIfAbsent(id, k -> new ArrayList<>()).add(fix);
        System.out.println("fix for " + id + ": " + fix);
        answer(exchange, 200, "OK");
    }

    static synchronized void liveMap(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : (raw == null ? "" : raw).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) query.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        String pin1 = pins.get(query.get("id"));
        if (pin1 == null || !pin1.equals(query.get("pin1"))) {
            answer(exchange, 403, "forbidden");
            return;
        }
        answer(exchange, 200, "[" + String.join(",", fixes.get(query.get("id"))) + "]");
    }

    /* a string field of the flat JSON object the app posts */
    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    static void answer(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }
}
