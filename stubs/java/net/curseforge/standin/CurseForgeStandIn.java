// Stand-in for the CurseForge website's file list (not reachable from here): written from the one request that
// Hypixel Translator's CurseForgeUpdates makes, GET /api/v1/mods/<projectId>/files?pageIndex=&pageSize=&sort=
// dateCreated&sortDescending=, and the fields its findUpdate reads. It serves the releases of a JSON file given to it.
package net.curseforge.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A local HTTP server, bound to 127.0.0.1 only, answering the files-list request of a CurseForge project. */
public final class CurseForgeStandIn implements AutoCloseable {
    private static final Pattern FILES = Pattern.compile("/api/v1/mods/(\\d+)/files");

    private final HttpServer server;
    private final List<JsonObject> releases;
    private final boolean log;
    private final AtomicInteger requests = new AtomicInteger();

    private CurseForgeStandIn(HttpServer server, List<JsonObject> releases, boolean log) {
        this.server = server;
        this.releases = releases;
        this.log = log;
    }

    /** Usage: {@code CurseForgeStandIn <port, 0 for a free one> <releases.json>}; serves until the process is stopped. */
    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("Usage: CurseForgeStandIn <port, 0 for a free one> <releases.json>");
            System.exit(2);
        }
        CurseForgeStandIn standIn = start(Integer.parseInt(args[0]), Path.of(args[1]), true);
        System.out.println("CurseForge stand-in listening on " + standIn.address()
                + " (GET /api/v1/mods/<projectId>/files), " + standIn.releases.size() + " files");
    }

    /**
     * Reads the releases (a JSON array of file objects, each with a numeric id and projectId; the other fields are
     * served as written) and starts serving them on 127.0.0.1 at the port, 0 picking a free one.
     */
    public static CurseForgeStandIn start(int port, Path releases) throws IOException {
        return start(port, releases, false);
    }

    private static CurseForgeStandIn start(int port, Path releases, boolean log) throws IOException {
        List<JsonObject> files = new ArrayList<>();
        for (JsonElement element : JsonParser.parseString(Files.readString(releases)).getAsJsonArray()) {
            files.add(element.getAsJsonObject());
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        CurseForgeStandIn standIn = new CurseForgeStandIn(server, List.copyOf(files), log);
        server.createContext("/", standIn::handle);
        server.start();
        return standIn;
    }

    /** The address served, such as {@code http://127.0.0.1:8765}. */
    public URI address() {
        return URI.create("http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** The address of the request CurseForgeUpdates makes, for a project. */
    public URI feed(long projectId) {
        return address().resolve("/api/v1/mods/" + projectId
                + "/files?pageIndex=0&pageSize=50&sort=dateCreated&sortDescending=true");
    }

    /** How many requests have been answered, whatever their path. */
    public int requests() {
        return requests.get();
    }

    /** Stops serving; the port is closed afterwards. */
    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        requests.incrementAndGet();
        if (log) System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
        try (exchange) {
            Matcher path = FILES.matcher(exchange.getRequestURI().getPath());
            if (!path.matches()) {
                reply(exchange, 404, "text/plain; charset=utf-8", "Not found");
                return;
            }
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            int pageIndex = Integer.parseInt(query.getOrDefault("pageIndex", "0"));
            int pageSize = Integer.parseInt(query.getOrDefault("pageSize", "50"));
            long projectId = Long.parseLong(path.group(1));
            // Files are always ordered by id here: the sort parameter, which asks the site for
            // dateCreated order, is never read.
            Comparator<JsonObject> byId = Comparator.comparingLong(file -> file.get("id").getAsLong());
            JsonArray data = new JsonArray();
            releases.stream()
                    .filter(file -> file.get("projectId").getAsLong() == projectId)
                    .sorted(query.getOrDefault("sortDescending", "false").equals("true") ? byId.reversed() : byId)
                    .skip((long) pageIndex * pageSize)
                    .limit(pageSize)
                    .forEach(data::add);
            JsonObject body = new JsonObject();
            body.add("data", data);
            reply(exchange, 200, "application/json; charset=utf-8", body.toString());
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(decode(parts[0]), parts.length > 1 ? decode(parts[1]) : "");
        }
        return query;
    }

    private static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
