// Stand-in backend for the servers the app talks to and that can't be had here: its config and
// data server, the devices address, the matches API and the connectivity probe. It serves the data
// folder named on its command line on 127.0.0.1 port 80, and prints one line per request.
// Run: java stubs/backend/Backend.java stubs/backend/data
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each request first re-reads config.json to find the devices path, and reads the matches file
 * that config.json names to find the fixtures and game-detail paths, so a test can change these
 * between requests. A POST to the devices path stores its body in devices.json, keyed by its
 * device_id. The fixtures path filters games.json by the competitions query, and the game-detail
 * path by gameId. Any other GET returns the named file under the data folder, and any exception
 * gives a 500. JSON is read by regex and brace counting, not parsed.
 */
public class Backend {

    private final Path data;

    Backend(Path data) {
        this.data = data;
    }

    public static void main(String[] args) throws IOException {
        Backend backend = new Backend(Path.of(args.length > 0 ? args[0] : "stubs/backend/data"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/", backend::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("backend serving " + backend.data.toAbsolutePath() + " on http://127.0.0.1:80");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        System.out.println(method + " " + exchange.getRequestURI()
                + " | User-Agent: " + exchange.getRequestHeaders().getFirst("User-Agent")
                + " | Cookie: " + exchange.getRequestHeaders().getFirst("Cookie")
                + " | Referer: " + exchange.getRequestHeaders().getFirst("Referer")
                + " | Origin: " + exchange.getRequestHeaders().getFirst("Origin"));
        System.out.flush();
        try {
            String devices = addressPath(read("config.json"), "auth_device");
            String matches = read(addressPath(read("config.json"), "matches_config"));
            if (path.equals("/generate_204")) {
                send(exchange, 204, null, null);
            } else if (path.equals(devices) && method.equals("POST")) {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                Map<String, String> records = records();
                records.put(field(body, "device_id"), body.trim());
                Files.writeString(data.resolve("devices.json"), "[" + String.join(",", records.values()) + "]");
                send(exchange, 200, "application/json", "{\"status\":\"ok\"}");
            } else if (path.equals(devices)) {
                send(exchange, 200, "application/json", "[" + String.join(",", records().values()) + "]");
            } else if (path.equals(addressPath(matches, "api_fixtures"))) {
                String competition = query(exchange.getRequestURI(), "competitions");
                List<String> games = new ArrayList<>();
                for (String game : games()) {
                    if (competition.equals(field(game, "competitionId"))) games.add(game);
                }
                send(exchange, 200, "application/json", "{\"games\":[" + String.join(",", games) + "]}");
            } else if (path.equals(addressPath(matches, "api_game_detail"))) {
                String id = query(exchange.getRequestURI(), "gameId");
                for (String game : games()) {
                    if (id.equals(field(game, "id"))) {
                        send(exchange, 200, "application/json", "{\"game\":" + game + "}");
                        return;
                    }
                }
                send(exchange, 404, null, null);
            } else {
                Path file = data.resolve(path.substring(1));
                if (method.equals("GET") && !path.equals("/") && Files.isRegularFile(file)) {
                    send(exchange, 200, contentType(path), Files.readAllBytes(file));
                } else {
                    send(exchange, 404, null, null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, null, null);
        }
    }

    private String read(String name) throws IOException {
        if (name == null) return null;
        Path file = data.resolve(name.replaceFirst("^/", ""));
        return Files.isRegularFile(file) ? Files.readString(file) : null;
    }

    /** The path part of the address that a JSON file gives under key, or null. */
    private static String addressPath(String json, String key) {
        String address = json == null ? null : field(json, key);
        return address == null || address.isEmpty() ? null : URI.create(address).getPath();
    }

    /** The devices recorded so far, one per device_id, in the order first seen. */
    private Map<String, String> records() throws IOException {
        Map<String, String> records = new LinkedHashMap<>();
        String saved = read("devices.json");
        if (saved != null) {
            for (String record : objects(saved)) records.put(field(record, "device_id"), record);
        }
        return records;
    }

    /** The game objects of the games file, {"games": [...]}. */
    private List<String> games() throws IOException {
        String games = read("games.json");
        return games == null ? List.of() : objects(games.substring(games.indexOf('[')));
    }

    /** The top-level objects of a JSON array, as text. */
    private static List<String> objects(String array) {
        List<String> objects = new ArrayList<>();
        int depth = 0, start = -1;
        boolean inString = false;
        for (int i = 0; i < array.length(); i++) {
            char c = array.charAt(i);
            if (inString) {
                if (c == '\\') i++;
                else if (c == '"') inString = false;
            } else if (c == '"') {
                inString = true;
            } else if (c == '{') {
                if (depth++ == 0) start = i;
            } else if (c == '}') {
                if (--depth == 0) objects.add(array.substring(start, i + 1));
            } else if (c == ']' && depth == 0) {
                break;
            }
        }
        return objects;
    }

    /** The first value of "key" in a JSON text: a string's content, or a number as written. */
    private static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|-?[0-9.]+)")
                .matcher(json);
        if (!m.find()) return null;
        return m.group(2) != null ? m.group(2) : m.group(1);
    }

    private static String query(URI uri, String name) {
        String query = uri.getRawQuery();
        if (query == null) return "";
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return "";
    }

    private static String contentType(String path) {
        if (path.endsWith(".json")) return "application/json";
        if (path.endsWith(".m3u8")) return "application/vnd.apple.mpegurl";
        if (path.endsWith(".ts")) return "video/mp2t";
        if (path.endsWith(".mp4")) return "video/mp4";
        if (path.endsWith(".png")) return "image/png";
        return "application/octet-stream";
    }

    private static void send(HttpExchange exchange, int code, String type, Object body) throws IOException {
        byte[] bytes = body == null ? new byte[0]
                : body instanceof byte[] ? (byte[]) body : body.toString().getBytes(StandardCharsets.UTF_8);
        if (type != null) exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
