// Stand-in for the ad service of com.telbenex.sdk.advert (not rebuilt): a tiny HTTP server on this
// machine that checks a request's app id, token and daily domain and answers the config or advice
// request it carries.
package advertserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * POST /advert with the JSON that AdvertConfig builds. A request with "adviceType" asks for an ad
 * of that kind; any other asks for the app's config. Answers {code, msg, data}; code 0 is success.
 */
public class AdvertServer {
    public static final int PORT = 18766;
    public static final String URL = "http://localhost:" + PORT + "/advert";
    static final List<String> ADVICE_TYPES = Arrays.asList("banner", "splash", "interstitial");

    private static HttpServer server;

    public static synchronized void start() {
        if (server != null) {
            return;
        }
        try {
            server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        } catch (IOException e) {
            throw new IllegalStateException("port " + PORT + " is taken", e);
        }
        server.createContext("/advert", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String body = new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8);
                JSONObject request = body.trim().startsWith("{") ? JSON.parseObject(body) : new JSONObject();
                byte[] answer = answer(request, exchange.getRequestHeaders().getFirst("domain")).toJSONString().getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(200, answer.length);
                OutputStream out = exchange.getResponseBody();
                out.write(answer);
                out.close();
            }
        });
        server.start();
    }

    static JSONObject answer(JSONObject request, String domain) {
        String appId = request.getString("appId");
        if (appId == null || appId.isEmpty()) {
            return result(1001, "appId is missing", null);
        }
        String raw = "version=" + request.getString("version") + "&appId=" + appId + "&time=" + request.getString("time");
        if (!md5(raw).equals(request.getString("token"))) {
            return result(1002, "token is invalid", null);
        }
        if (!("domain@" + new SimpleDateFormat("yyyy-MM-dd").format(new Date())).equals(domain)) {
            return result(1003, "domain is not today's", null);
        }
        JSONObject data = new JSONObject();
        data.put("appId", appId);
        String type = request.getString("adviceType");
        if (type == null) {
            data.put("accountId", request.getString("accountId"));
            data.put("version", request.getString("version"));
            data.put("adviceTypes", ADVICE_TYPES);
            return result(0, "", data);
        }
        if (!ADVICE_TYPES.contains(type)) {
            return result(1004, "no advice of type " + type, null);
        }
        data.put("adviceType", type);
        data.put("adviceId", appId + "-" + type + "-" + request.getString("time"));
        data.put("title", "法考备考课程 (" + type + ")");
        return result(0, "", data);
    }

    static JSONObject result(int code, String msg, Object data) {
        JSONObject result = new JSONObject();
        result.put("code", code);
        result.put("msg", msg);
        result.put("data", data);
        return result;
    }

    static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        return out.toByteArray();
    }
}
