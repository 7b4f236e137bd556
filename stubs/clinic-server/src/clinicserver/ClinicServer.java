/*
 * Stand-in for the clinic's server, which is outside this program and can't be had. It is a small
 * working replacement on the JDK's com.sun.net.httpserver with Gson: it answers every path that the
 * app's path strings name, keeps its data in memory seeded from data/clinic-data.json, and does the
 * real work (codes for phones, stored records, read marks, problems). The sign-in (token) service
 * and the payment page are plain stand-ins (see AuthRoutes and BookingRoutes).
 *
 * Alone: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=clinicserver.ClinicServer
 * In tests: ClinicServerRule starts it in-process on the port of the app's server_url.
 */
package clinicserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class ClinicServer {

    public static final int DEFAULT_PORT = 8765;
    public static final Gson GSON = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").serializeNulls().create();

    /** The seeded data, changed by the routes; every request runs under this server's lock. */
    public final JsonObject data;
    public final int port;
    private final HttpServer server;
    private final List<Route> routes = new ArrayList<>();

    public ClinicServer(int port) throws IOException {
        data = loadData();
        this.port = port;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::dispatch);
        new AuthRoutes().register(this);
        new MessageRoutes().register(this);
        new ClinicRoutes().register(this);
        new BookingRoutes().register(this);
        new RecordRoutes().register(this);
        new FeedbackRoutes().register(this);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        new ClinicServer(port).start();
        System.out.println("Clinic server on http://127.0.0.1:" + port + "/");
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** A handler gets the request and returns the body to send as JSON (a String is sent as is), or a Reply. */
    public interface Handler {
        Object handle(Request request) throws Exception;
    }

    /** Registers a handler; {name} segments of the pattern match one path segment each. */
    public void route(String method, String pattern, Handler handler) {
        routes.add(new Route(method, pattern.replaceAll("^/+", "").split("/"), handler));
    }

    public static class Request {
        public final String method;
        public final String path;
        public final Map<String, String> params;
        public final String body;

        Request(String method, String path, Map<String, String> params, String body) {
            this.method = method;
            this.path = path;
            this.params = params;
            this.body = body;
        }

        public int intParam(String name) {
            return Integer.parseInt(params.get(name));
        }

        public <T> T body(Class<T> type) {
            return GSON.fromJson(body, type);
        }
    }

    public static class Reply {
        public final int status;
        public final Object body;

        public Reply(int status, Object body) {
            this.status = status;
            this.body = body;
        }
    }

    private static class Route {
        final String method;
        final String[] segments;
        final Handler handler;

        Route(String method, String[] segments, Handler handler) {
            this.method = method;
            this.segments = segments;
            this.handler = handler;
        }

        Map<String, String> match(String method, String[] path) {
            if (!this.method.equals(method) || path.length != segments.length)
                return null;
            Map<String, String> params = new HashMap<>();
            for (int i = 0; i < path.length; i++) {
                if (segments[i].startsWith("{"))
                    params.put(segments[i].substring(1, segments[i].length() - 1), path[i]);
                else if (!segments[i].equals(path[i]))
                    return null;
            }
            return params;
        }
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        int status = 404;
        Object body = "not found";
        try {
            URI uri = exchange.getRequestURI();
            String path = uri.getPath().replaceAll("^/+", "");
            String text = read(exchange.getRequestBody());
            for (Route route : routes) {
                Map<String, String> params = route.match(exchange.getRequestMethod(), path.split("/"));
                if (params == null)
                    continue;
                Object result;
                synchronized (this) {
                    result = route.handler.handle(new Request(exchange.getRequestMethod(), path, params, text));
                }
                if (result instanceof Reply) {
                    status = ((Reply) result).status;
                    body = ((Reply) result).body;
                } else {
                    status = 200;
                    body = result;
                }
                break;
            }
        } catch (Exception e) {
            status = 500;
            body = String.valueOf(e);
        }
        String text = body == null ? "" : body instanceof String ? (String) body : GSON.toJson(body);
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0)
            out.write(buffer, 0, n);
        return out.toString("UTF-8");
    }

    private static JsonObject loadData() throws IOException {
        InputStream in = ClinicServer.class.getResourceAsStream("/clinic-data.json");
        if (in == null)
            in = Files.newInputStream(new File("stubs/clinic-server/data/clinic-data.json").toPath());
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return GSON.fromJson(reader, JsonObject.class);
        }
    }
}
