/*
 * STAND-IN: the platform's web server, which can't be had here. A plain HTTP server on
 * 127.0.0.1 at the port that res/xml/gree_config.xml names ("serverUrl"), state in memory,
 * starting data from stubs/server/data.json. Each area of the SDK registers its endpoints in its
 * own *Routes class. It checks nothing it need not (no OAuth signature checks).
 * Start it alone: see README.md.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PlatformServer {

    /** One request as a route sees it. */
    public static final class Call {
        public String method;
        public String path;
        public Matcher match;
        public String body;
        public final Map<String, String> params = new LinkedHashMap<>();
        public final Map<String, String> headers = new LinkedHashMap<>();

        /** The request body parsed as JSON (an empty object when there is none). */
        public JsonObject json() {
            return body == null || body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
        }
    }

    /** One answer. */
    public static final class Reply {
        public int status = 200;
        public String contentType = "application/json; charset=utf-8";
        public byte[] body = new byte[0];
        public final Map<String, String> headers = new LinkedHashMap<>();

        public static Reply json(Object value) {
            return text(value instanceof JsonElement ? value.toString() : new Gson().toJson(value), "application/json; charset=utf-8");
        }

        public static Reply text(String text, String contentType) {
            Reply reply = new Reply();
            reply.contentType = contentType;
            reply.body = text.getBytes(StandardCharsets.UTF_8);
            return reply;
        }

        public static Reply error(int status, String json) {
            Reply reply = text(json, "application/json; charset=utf-8");
            reply.status = status;
            return reply;
        }

        public Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    public interface Route {
        Reply handle(Call call) throws Exception;
    }

    private static final class Entry {
        final String method;
        final Pattern path;
        final Route route;

        Entry(String method, Pattern path, Route route) {
            this.method = method;
            this.path = path;
            this.route = route;
        }
    }

    private static final Path DATA = Paths.get("stubs", "server", "data.json");
    private static final Pattern SERVER_URL = Pattern.compile("name=\"serverUrl\">http://127\\.0\\.0\\.1:(\\d+)<");

    private static HttpServer server;
    private static final List<Entry> routes = new ArrayList<>();
    /** The server's whole state; routes read and change it under the class lock. */
    public static JsonObject data;

    private PlatformServer() {
    }

    /** Adds an endpoint: method ("GET", "POST", or null for any) and a regular expression for the path. */
    public static void route(String method, String pathRegex, Route route) {
        routes.add(new Entry(method, Pattern.compile(pathRegex), route));
    }

    public static synchronized int port() throws IOException {
        String config = new String(Files.readAllBytes(Paths.get("src", "main", "res", "xml", "gree_config.xml")), StandardCharsets.UTF_8);
        Matcher m = SERVER_URL.matcher(config);
        if (!m.find()) {
            throw new IOException("no serverUrl on 127.0.0.1 in gree_config.xml");
        }
        return Integer.parseInt(m.group(1));
    }

    /** Starts the server once per process; later calls only reset its state to the starting data. */
    public static synchronized void start() throws IOException {
        reset();
        if (server != null) {
            return;
        }
        PeopleRoutes.register();
        AuthRoutes.register();
        GameRoutes.register();
        BillingRoutes.register();
        NotificationRoutes.register();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port()), 0);
        server.createContext("/", PlatformServer::serve);
        server.start();
    }

    /** Puts the state back to the starting data. */
    public static synchronized void reset() throws IOException {
        data = JsonParser.parseString(new String(Files.readAllBytes(DATA), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            reply = dispatch(exchange);
        } catch (Exception e) {
            reply = Reply.error(500, "{\"code\":500,\"message\":\"" + e + "\"}");
        }
        for (Map.Entry<String, String> h : reply.headers.entrySet()) {
            exchange.getResponseHeaders().add(h.getKey(), h.getValue());
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private static Reply dispatch(HttpExchange exchange) throws Exception {
        Call call = new Call();
        URI uri = exchange.getRequestURI();
        call.method = exchange.getRequestMethod().toUpperCase();
        call.path = uri.getPath();
        for (Map.Entry<String, List<String>> h : exchange.getRequestHeaders().entrySet()) {
            call.headers.put(h.getKey().toLowerCase(), h.getValue().get(0));
        }
        call.body = read(exchange.getRequestBody());
        parseQuery(uri.getRawQuery(), call.params);
        String type = call.headers.get("content-type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            parseQuery(call.body, call.params);
        }
        for (Entry entry : routes) {
            Matcher m = entry.path.matcher(call.path);
            if ((entry.method == null || entry.method.equals(call.method)) && m.matches()) {
                call.match = m;
                synchronized (PlatformServer.class) {
                    return entry.route.handle(call);
                }
            }
        }
        return Reply.error(404, "{\"code\":404,\"message\":\"no such endpoint\"}");
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    private static void parseQuery(String query, Map<String, String> into) {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stand-in platform server on http://127.0.0.1:" + port() + "/ (Ctrl-C ends it)");
    }
}
