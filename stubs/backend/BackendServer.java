package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app's backend: an HTTP server on 127.0.0.1 with its state in memory
 * (BackendState). The app reaches it through the string resource karttaselain_device_id
 * (res/values/servers.xml), which points at DEFAULT_PORT and PREFIX. Requests are answered from a
 * route table; each area registers its routes in start(). An unknown route answers 404, which the
 * app reads as InternalServiceError. Its licence side always refuses: no valid subscription is
 * ever sent.
 */
public final class BackendServer {

    public static final int DEFAULT_PORT = 18731;
    /** Path prefix of every backend route, the path part of karttaselain_device_id. */
    public static final String PREFIX = "/api";

    /** Answers one request. */
    public interface Handler {
        void handle(Call call) throws IOException;
    }

    private static final class Route {
        final String method;
        final String[] segments;
        final Handler handler;

        Route(String method, String path, Handler handler) {
            this.method = method;
            this.segments = path.split("/");
            this.handler = handler;
        }

        /** Path parameters by name when the path matches, else null. */
        Map<String, String> match(String requestMethod, String path) {
            String[] parts = path.split("/");
            if (!method.equals(requestMethod) || parts.length != segments.length) {
                return null;
            }
            Map<String, String> params = new HashMap<>();
            for (int i = 0; i < parts.length; i++) {
                if (segments[i].startsWith("{") && segments[i].endsWith("}")) {
                    params.put(segments[i].substring(1, segments[i].length() - 1), decode(parts[i]));
                } else if (!segments[i].equals(parts[i])) {
                    return null;
                }
            }
            return params;
        }
    }

    private static final List<Route> routes = new ArrayList<>();
    private static HttpServer server;

    private BackendServer() {
    }

    /**
     * Adds a route. The path follows PREFIX; a segment written {name} matches any one segment,
     * read back with Call.pathParam(name).
     */
    public static synchronized void route(String method, String path, Handler handler) {
        routeAt(method, PREFIX + path, handler);
    }

    /** Adds a route at a full path, outside PREFIX (the tile server's /tiles/). */
    static synchronized void routeAt(String method, String fullPath, Handler handler) {
        routes.add(new Route(method, fullPath, handler));
    }

    /** Starts on the port of the system property backend.port, else on DEFAULT_PORT. */
    public static int start() throws IOException {
        return start(Integer.getInteger("backend.port", DEFAULT_PORT));
    }

    /**
     * Starts the server on 127.0.0.1 and the given port (0 = any free one) with fresh state and
     * returns the port. A running server is stopped first.
     */
    public static synchronized int start(int port) throws IOException {
        stop();
        routes.clear();
        BackendState.reset();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        SyncRoutes.register();
        AccountRoutes.register();
        GroupRoutes.register();
        TrackerRoutes.register();
        ServiceRoutes.register(server.getAddress().getPort());
        TileRoutes.register();
        server.createContext("/", BackendServer::dispatch);
        server.start();
        return server.getAddress().getPort();
    }

    /** The servers stop outside the lock, which the exchanges they wait for take in dispatch. */
    public static void stop() {
        StorageServer.stop();
        PushBroker.stop();
        HttpServer running;
        synchronized (BackendServer.class) {
            running = server;
            server = null;
        }
        if (running != null) {
            running.stop(0);
        }
    }

    static void dispatch(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath();
            Route found = null;
            Map<String, String> params = null;
            synchronized (BackendServer.class) {
                for (Route route : routes) {
                    params = route.match(exchange.getRequestMethod(), path);
                    if (params != null) {
                        found = route;
                        break;
                    }
                }
            }
            Call call = new Call(exchange, params);
            if (found == null) {
                call.error(404, "NotFound");
            } else {
                found.handler.handle(call);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            new Call(exchange, null).error(500, "InternalServiceError");
        } finally {
            exchange.close();
        }
    }

    static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }

    /** Splits a=1&b=2 into a map; a repeated name keeps its last value. */
    static Map<String, String> parseForm(String text) {
        Map<String, String> values = new HashMap<>();
        if (text == null || text.isEmpty()) {
            return values;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) {
                values.put(decode(pair), "");
            } else {
                values.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
            }
        }
        return values;
    }

    /** One request and its answer. */
    public static final class Call {
        private final HttpExchange exchange;
        private final Map<String, String> pathParams;
        private final Map<String, String> query;
        private byte[] body;

        Call(HttpExchange exchange, Map<String, String> pathParams) {
            this.exchange = exchange;
            this.pathParams = pathParams;
            this.query = parseForm(exchange.getRequestURI().getRawQuery());
        }

        public String pathParam(String name) {
            return pathParams.get(name);
        }

        /** A query parameter, null when absent. */
        public String query(String name) {
            return query.get(name);
        }

        public String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        public byte[] body() throws IOException {
            if (body == null) {
                InputStream in = exchange.getRequestBody();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                body = out.toByteArray();
            }
            return body;
        }

        /** The form-encoded request body. */
        public Map<String, String> form() throws IOException {
            return parseForm(new String(body(), StandardCharsets.UTF_8));
        }

        /** The token of an "Authorization: Token ..." header, null without one. */
        public String authToken() {
            String value = header("Authorization");
            return value != null && value.startsWith("Token ") ? value.substring(6) : null;
        }

        public Call setHeader(String name, String value) {
            exchange.getResponseHeaders().set(name, value);
            return this;
        }

        public void reply(int status, String contentType, byte[] bytes) throws IOException {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            if (bytes.length > 0) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            }
        }

        public void json(String text) throws IOException {
            reply(200, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }

        /**
         * An error as the app reads it: a status other than 200 and the error code as the first
         * line of a plain-text body (BackendRequest.getErrorResponse).
         */
        public void error(int status, String code) throws IOException {
            reply(status, "text/plain; charset=utf-8", (code + "\n").getBytes(StandardCharsets.UTF_8));
        }
    }
}
