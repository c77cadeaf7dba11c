// Stand-in for the app's backend: answers the app's calls and serves files
// from its data folder (apps.json, stories.json, disclaimer.html, images/).
package backend;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;

public class StoryServer {
    private final HttpServer server;
    private final Path dataDir;

    private StoryServer(HttpServer server, File dataDir) {
        this.server = server;
        this.dataDir = dataDir.toPath().toAbsolutePath().normalize();
    }

    public static StoryServer start(int port, File dataDir) throws IOException {
        HttpServer http = HttpServer.create(
                new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        StoryServer s = new StoryServer(http, dataDir);
        http.createContext("/", s::handle);
        http.start();
        return s;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        File data = new File(args.length > 1 ? args[1] : "stubs/server/data");
        start(port, data);
        System.out.println("Listening on http://127.0.0.1:" + port + "/ serving " + data.getAbsolutePath());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            if (method.equals("POST") && path.equals("/app_data")) {
                appData(ex, form(ex));
            } else if (method.equals("POST") && path.equals("/stories")) {
                stories(ex, form(ex));
            } else if (method.equals("GET")) {
                file(ex, path);
            } else {
                text(ex, 405, "method not allowed");
            }
        } catch (Exception e) {
            text(ex, 500, String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private void appData(HttpExchange ex, Map<String, String> form) throws IOException {
        JsonObject apps = readJson("apps.json").getAsJsonObject();
        String pkg = form.get("package_name");
        boolean known = pkg != null && apps.has(pkg) && apps.get(pkg).isJsonObject();
        JsonObject out = known ? apps.getAsJsonObject(pkg) : new JsonObject();
        out.addProperty("statuscode", known);
        JsonArray promoted = out.has("appDatas") ? out.getAsJsonArray("appDatas") : new JsonArray();
        for (JsonElement app : promoted) {
            absolutize(ex, app.getAsJsonObject(), "app_icon_url");
            absolutize(ex, app.getAsJsonObject(), "banner_url");
        }
        sendJson(ex, 200, out);
    }

    private void stories(HttpExchange ex, Map<String, String> form) throws IOException {
        int offset, count;
        try {
            offset = Integer.parseInt(form.get("offset").trim());
            count = Integer.parseInt(form.get("count").trim());
        } catch (RuntimeException e) {
            text(ex, 400, "bad offset or count");
            return;
        }
        JsonObject all = readJson("stories.json").getAsJsonObject();
        String cat = form.get("category_id");
        JsonArray list = cat != null && all.has(cat) ? all.getAsJsonArray(cat) : new JsonArray();
        JsonArray page = new JsonArray();
        for (int i = Math.max(offset, 0); i < list.size() && page.size() < count; i++) {
            JsonObject story = list.get(i).getAsJsonObject();
            absolutize(ex, story, "image");
            page.add(story);
        }
        JsonObject out = new JsonObject();
        out.addProperty("statuscode", page.size() > 0 ? 1 : 0);
        out.add("storyData", page);
        sendJson(ex, 200, out);
    }

    private void file(HttpExchange ex, String path) throws IOException {
        Path f = dataDir.resolve(path.replaceFirst("^/+", "")).normalize();
        if (path.contains("..") || !f.startsWith(dataDir) || !Files.isRegularFile(f)) {
            text(ex, 404, "not found");
            return;
        }
        String name = f.getFileName().toString().toLowerCase();
        String type = name.endsWith(".html") || name.endsWith(".htm") ? "text/html; charset=utf-8"
                : name.endsWith(".png") ? "image/png"
                : name.endsWith(".json") ? "application/json; charset=utf-8"
                : "application/octet-stream";
        send(ex, 200, type, Files.readAllBytes(f));
    }

    // Relative image paths become absolute URLs on the host the app called.
    private static void absolutize(HttpExchange ex, JsonObject obj, String key) {
        if (!obj.has(key) || !obj.get(key).isJsonPrimitive()) return;
        String url = obj.get(key).getAsString();
        if (url.isEmpty() || url.startsWith("http")) return;
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null || host.isEmpty()) host = "127.0.0.1:" + ex.getLocalAddress().getPort();
        obj.addProperty(key, "http://" + host + "/" + url.replaceFirst("^/+", ""));
    }

    private JsonElement readJson(String name) throws IOException {
        try (Reader r = Files.newBufferedReader(dataDir.resolve(name), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(r);
        }
    }

    // Form fields from the urlencoded body.
    private static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> m = new HashMap<>();
        for (String part : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? part : part.substring(0, eq), StandardCharsets.UTF_8);
            String v = eq < 0 ? "" : URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8);
            m.put(k, v);
        }
        return m;
    }

    private static void sendJson(HttpExchange ex, int code, JsonElement json) throws IOException {
        send(ex, code, "application/json; charset=utf-8", new Gson().toJson(json).getBytes(StandardCharsets.UTF_8));
    }

    private static void text(HttpExchange ex, int code, String msg) throws IOException {
        send(ex, code, "text/plain; charset=utf-8", msg.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}
