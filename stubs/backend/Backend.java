// Stand-in for the game's backend servers (GMC2, mobileauth and the later areas' endpoints).
// One small HTTP server on 127.0.0.1 and a free port; each area registers its routes here.
// It prints one line for each request served, so a run shows what the program sent.
package backend;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

public final class Backend {
    /** Answers one request. */
    public interface Handler {
        Response handle(Request request) throws Exception;
    }

    /** A request as the handlers see it. */
    public static final class Request {
        public final String method;
        public final String path;
        public final Map<String, String> params = new LinkedHashMap<>();   // captured {segments}
        public final Map<String, String> query = new LinkedHashMap<>();
        public final Headers headers;
        public final byte[] body;
        public final String clientIp;
        final List<String> notes = new ArrayList<>();

        Request(String method, String path, Headers headers, byte[] body, String clientIp) {
            this.method = method;
            this.path = path;
            this.headers = headers;
            this.body = body;
            this.clientIp = clientIp;
        }

        public String param(String name) { return params.get(name); }

        public String query(String name) { return query.get(name); }

        public String header(String name) { return headers.getFirst(name); }

        /** The body as UTF-8 text, un-gzipped when Content-Encoding is gzip. */
        public String text() throws IOException {
            if ("gzip".equalsIgnoreCase(header("Content-Encoding"))) {
                try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(body))) {
                    return new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
            return new String(body, StandardCharsets.UTF_8);
        }

        /** Adds "key=value" to the request's printed line. */
        public void note(String key, Object value) { notes.add(key + "=" + value); }
    }

    /** Status, content type and body of an answer. */
    public static final class Response {
        public final int status;
        public final String contentType;
        public final byte[] body;

        public Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Response json(int status, Object value) {
            return new Response(status, "application/json; charset=utf-8", Backend.json(value).getBytes(StandardCharsets.UTF_8));
        }

        public static Response json(Object value) { return json(200, value); }

        public static Response text(int status, String text) {
            return new Response(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static final class Route {
        final String method;
        final String[] segments;
        final Handler handler;
        final String pattern;

        Route(String method, String pattern, Handler handler) {
            this.method = method;
            this.pattern = pattern;
            this.segments = split(pattern);
            this.handler = handler;
        }

        boolean match(Request request, String[] path) {
            if (!method.equals(request.method) || path.length != segments.length) return false;
            for (int i = 0; i < path.length; i++) {
                String s = segments[i];
                if (s.startsWith("{") && s.endsWith("}")) request.params.put(s.substring(1, s.length() - 1), path[i]);
                else if (!s.equals(path[i])) return false;
            }
            return true;
        }
    }

    private static Backend instance;

    private final HttpServer server;
    private final List<Route> routes = new CopyOnWriteArrayList<>();
    private final AtomicInteger served = new AtomicInteger();

    /** Switches that tests can flip. Key "errorCode METHOD pattern", value "errorCode" or "httpStatus errorCode":
     *  that route answers the error instead of calling its handler. */
    public final Map<String, String> settings = new ConcurrentHashMap<>();
    /** The GMC2 constants (sorted, so the checksum is stable); areas add their keys. */
    public final Map<String, String> constants = new ConcurrentSkipListMap<>();

    private Backend() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::serve);
        server.start();
    }

    /** Starts the stand-in once; later calls give the same server. */
    public static synchronized Backend start() {
        if (instance != null) return instance;
        try {
            instance = new Backend();
        } catch (IOException e) {
            throw new IllegalStateException("backend: cannot start", e);
        }
        Gmc2Api.register(instance);
        AuthApi.register(instance);
        // Later areas add their line below their own comment.
        // logs
        LogApi.register(instance);
        // push
        PushApi.register(instance);
        // billing
        IapApi.register(instance);
        OnestoreApi.register(instance);
        // tcp session
        TcpSessionApi.register(instance);
        DownloadApi.register(instance);
        // crash
        CrashApi.register(instance);
        // webviews
        WebViewApi.register(instance);
        // terms of service
        TermsApi.register(instance);
        // game review
        ReviewApi.register(instance);
        // channels
        EmailAuthApi.register(instance);
        SignInWithAppleApi.register(instance);
        ChannelApi.register(instance);
        ProfilesApi.register(instance);
        // otp
        OtpApi.register(instance);
        return instance;
    }

    public String url() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    /** Number of requests served so far. */
    public int served() { return served.get(); }

    public static synchronized void stop() {
        if (instance == null) return;
        instance.server.stop(0);
        instance = null;
    }

    /** Registers a handler for METHOD and a path pattern such as /a/{id}/b. */
    public void route(String method, String pattern, Handler handler) {
        routes.add(new Route(method, pattern, handler));
    }

    private void serve(HttpExchange exchange) throws IOException {
        String[] path = split(exchange.getRequestURI().getRawPath());
        Request request = new Request(exchange.getRequestMethod(), "/" + String.join("/", path),
                exchange.getRequestHeaders(), exchange.getRequestBody().readAllBytes(),
                exchange.getRemoteAddress().getAddress().getHostAddress());
        String rawQuery = exchange.getRequestURI().getRawQuery();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (pair.isEmpty()) continue;
                request.query.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        Response response;
        try {
            response = dispatch(request, path);
        } catch (Exception e) {
            response = Response.text(500, String.valueOf(e));
        }
        StringBuilder line = new StringBuilder("backend: ").append(request.method).append(' ')
                .append(decode(exchange.getRequestURI().getRawPath()));
        request.query.forEach((k, v) -> line.append(' ').append(k).append('=').append(v.length() > 40 ? v.substring(0, 40) + "…" : v));
        request.notes.forEach(n -> line.append(' ').append(n));
        System.out.println(line.append(" -> ").append(response.status));
        served.incrementAndGet();
        exchange.getResponseHeaders().set("Content-Type", response.contentType);
        exchange.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(response.body);
        }
    }

    private Response dispatch(Request request, String[] path) throws Exception {
        String[] decoded = new String[path.length];
        for (int i = 0; i < path.length; i++) decoded[i] = decode(path[i]);
        for (Route route : routes) {
            request.params.clear();
            if (!route.match(request, decoded)) continue;
            String forced = settings.get("errorCode " + route.method + " " + route.pattern);
            if (forced != null) {
                // "errorCode" (HTTP 200) or "httpStatus errorCode"
                String[] f = forced.trim().split("\\s+");
                request.note("forced", forced);
                int errorCode = Integer.parseInt(f[f.length - 1]);
                return Response.json(f.length > 1 ? Integer.parseInt(f[0]) : 200, result(errorCode, "error set by test", null));
            }
            return route.handler.handle(request);
        }
        return Response.json(404, result(404, "no route for " + request.method + " " + request.path, null));
    }

    /** The usual answer body: {"errorCode","errorMessage","resultData"?}. */
    public static Map<String, Object> result(int errorCode, String errorMessage, Object resultData) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("errorCode", errorCode);
        map.put("errorMessage", errorMessage);
        if (resultData != null) map.put("resultData", resultData);
        return map;
    }

    /** JSON text of maps, collections, arrays, strings, numbers, booleans and null. */
    public static String json(Object value) {
        StringBuilder sb = new StringBuilder();
        write(sb, value);
        return sb.toString();
    }

    private static void write(StringBuilder sb, Object value) {
        if (value == null) {
            sb.append("null");
        } else if (value instanceof Number || value instanceof Boolean) {
            sb.append(value);
        } else if (value instanceof Map) {
            sb.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                sb.append(sep);
                write(sb, String.valueOf(e.getKey()));
                sb.append(':');
                write(sb, e.getValue());
                sep = ",";
            }
            sb.append('}');
        } else if (value instanceof Collection || value instanceof Object[]) {
            sb.append('[');
            String sep = "";
            for (Object o : value instanceof Object[] ? Arrays.asList((Object[]) value) : (Collection<?>) value) {
                sb.append(sep);
                write(sb, o);
                sep = ",";
            }
            sb.append(']');
        } else {
            sb.append('"');
            for (char c : value.toString().toCharArray()) {
                if (c == '"' || c == '\\') sb.append('\\').append(c);
                else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                else sb.append(c);
            }
            sb.append('"');
        }
    }

    private static String[] split(String path) {
        String p = path.replaceAll("^/+|/+$", "");
        return p.isEmpty() ? new String[0] : p.split("/+");
    }

    private static String decode(String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }
}
