// Stand-in for the app's server, which can't be had: a plain HTTP server on this machine, with its
// state in memory, started in the same JVM by the start and the tests.
package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.tencent.imsdk.TIMManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers POST /[test/|release/]&lt;service&gt;/&lt;method&gt; with {code, msg, data}, the body read as
 * JSON or as a form, and serves stored files under /files/. The port is the one the app's settings
 * (res/values/server.xml) point at.
 */
public class StubServer {
    public static final int PORT = 18765;
    public static final String ROOT = "http://localhost:" + PORT + "/";

    /** One server call: answers the data of a successful response, or throws ApiError. */
    public interface Endpoint {
        Object handle(JSONObject request) throws ApiError;
    }

    /** The message of a successful answer, which an endpoint may set; empty otherwise. */
    static String message = "";

    private static final Map<String, Endpoint> endpoints = new HashMap<>();
    private static HttpServer server;
    public static Store store;

    /**
     * Starts the server once per JVM, and starts its data afresh from the seed files (and the IM
     * service with it) on every call, so each test begins from the same state.
     */
    public static synchronized void start() {
        store = new Store();
        TIMManager.reset();
        CoreApi.register();
        AccountApi.register();
        PracticeApi.register();
        SubjectiveApi.register();
        CourseApi.register();
        ForumApi.register();
        ChatApi.register();
        ContactApi.register();
        if (server != null) {
            return;
        }
        try {
            server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        } catch (IOException e) {
            throw new IllegalStateException("port " + PORT + " is taken", e);
        }
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        server.start();
    }

    /** A service's method, e.g. "study/getCountDown". */
    public static void on(String path, Endpoint endpoint) {
        endpoints.put(path, endpoint);
    }

    /** Requests being answered right now. */
    public static final AtomicInteger inFlight = new AtomicInteger();

    private static void serve(HttpExchange exchange) throws IOException {
        inFlight.incrementAndGet();
        try {
            answer(exchange);
        } finally {
            inFlight.decrementAndGet();
        }
    }

    private static void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1).replaceFirst("^(test|release)/", "");
        byte[] body = read(exchange.getRequestBody());
        byte[] answer;
        String type = "application/json; charset=utf-8";
        int status = 200;
        // Seed files are served under files/, uploads under their bucket (study/upload).
        byte[] file = store.files.get(path.startsWith("files/") ? path.substring("files/".length()) : path);
        if (path.startsWith("files/") || file != null) {
            answer = file;
            type = URLConnection.guessContentTypeFromName(path);
            if (type == null) {
                type = "application/octet-stream";
            } else if (type.startsWith("text/")) {
                type += "; charset=utf-8";
            }
            if (answer == null) {
                status = 404;
                answer = new byte[0];
            }
        } else {
            Endpoint endpoint = endpoints.get(path);
            JSONObject result = new JSONObject();
            if (endpoint == null) {
                status = 404;
            } else {
                try {
                    Object data;
                    synchronized (store) {
                        message = "";
                        data = endpoint.handle(parse(exchange.getRequestHeaders().getFirst("Content-Type"), body));
                        result.put("msg", message);
                    }
                    result.put("code", 0);
                    result.put("data", data);
                } catch (ApiError e) {
                    result.put("code", e.code);
                    result.put("msg", e.getMessage());
                }
            }
            answer = JSON.toJSONString(result).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        OutputStream out = exchange.getResponseBody();
        out.write(answer);
        out.close();
    }

    private static JSONObject parse(String contentType, byte[] body) throws IOException {
        String text = new String(body, StandardCharsets.UTF_8);
        if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
            JSONObject form = new JSONObject();
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
            return form;
        }
        if (contentType != null && contentType.startsWith("multipart/form-data")) {
            // Each part: its headers, a blank line, its bytes; a file part's bytes are kept as they are.
            JSONObject form = new JSONObject();
            String raw = new String(body, StandardCharsets.ISO_8859_1);
            for (String part : raw.split("--" + contentType.replaceFirst(".*boundary=", ""))) {
                int split = part.indexOf("\r\n\r\n");
                Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
                if (split > 0 && name.find()) {
                    String value = part.substring(split + 4, part.lastIndexOf("\r\n"));
                    byte[] bytes = value.getBytes(StandardCharsets.ISO_8859_1);
                    form.put(name.group(1), part.substring(0, split).contains("filename=") ? bytes : new String(bytes, StandardCharsets.UTF_8));
                }
            }
            return form;
        }
        return text.trim().startsWith("{") ? JSON.parseObject(text) : new JSONObject();
    }

    static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        return out.toByteArray();
    }
}
