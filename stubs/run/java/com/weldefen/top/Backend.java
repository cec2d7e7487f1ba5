package com.weldefen.top;

import com.lorlabex.sdk.help_center.KGEncrypt;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the SDKs' backend (the game's servers cannot be had here): the endpoints the SDKs
 * call, answered from backend.json beside this file and from each request, on 127.0.0.1.
 */
public final class Backend {

    private final HttpServer server;
    private final JSONObject data;
    private final Set<String> rewardedShares = ConcurrentHashMap.newKeySet();
    /** Uploaded files by path under /files/: content type and bytes. */
    private final Map<String, Object[]> files = new ConcurrentHashMap<>();

    private Backend(int port) throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/run/java/com/weldefen/top/backend.json")), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/init", handle(this::communityInit));
        server.createContext("/api/cms/status", handle(exchange -> send(exchange, 200, cms("status"))));
        server.createContext("/api/activity/initEvent", handle(exchange -> send(exchange, 200, cms("activity"))));
        server.createContext("/api/prg/init", handle(exchange -> send(exchange, 200, cms("prg"))));
        server.createContext("/api/cms/shareSendGift", handle(this::shareSendGift));
        server.createContext("/static/cms.png", handle(this::cmsImage));
        server.createContext("/api/v2/notice", handle(this::helpNotice));
        server.createContext("/upload", handle(this::upload));
        server.createContext("/files/", handle(this::file));
        server.start();
    }

    public static Backend start(int port) throws Exception {
        return new Backend(port);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Community init: the entry's state from the data file, greeting the player the request names. */
    private void communityInit(HttpExchange exchange) throws Exception {
        Map<String, String> query = params(exchange.getRequestURI().getRawQuery());
        JSONObject reply = new JSONObject();
        if (isEmpty(query.get("gameid")) || isEmpty(query.get("fpid"))) {
            reply.put("code", 400).put("msg", "gameid and fpid are required");
        } else {
            JSONObject init = new JSONObject(data.getJSONObject("community").toString());
            init.put("name", init.getString("name").replace("{name}", query.getOrDefault("name", "")));
            reply.put("code", 200).put("msg", "ok").put("data", init);
        }
        send(exchange, 200, reply);
    }

    /**
     * Help center unread messages: the JSON body is signed with the data file's secret (hex
     * HMAC-SHA256 of "k=v&..." over its other fields in their order); a bad auth is refused.
     */
    private void helpNotice(HttpExchange exchange) throws Exception {
        JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        JSONObject help = data.getJSONObject("help");
        StringBuilder signed = new StringBuilder();
        for (Iterator<String> keys = body.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!"auth".equals(key)) {
                signed.append(signed.length() > 0 ? "&" : "").append(key).append('=').append(body.get(key));
            }
        }
        String auth = KGEncrypt.hmacSHA256Encrypt(help.getString("secretKey"), signed.toString());
        JSONObject reply = new JSONObject();
        if (!auth.equals(body.optString("auth"))) {
            reply.put("code", 10001).put("msg", "auth check failed");
        } else {
            reply.put("code", 0).put("msg", "ok").put("data", help.getJSONObject("notice"));
        }
        send(exchange, 200, reply);
    }

    /** Upload: keeps the multipart part named "file" and answers the URL it is served back at. */
    private void upload(HttpExchange exchange) throws Exception {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        for (String part : body.split(boundary)) {
            int head = part.indexOf("\r\n\r\n");
            if (head < 0 || !part.substring(0, head).contains("name=\"file\"")) {
                continue;
            }
            String headers = part.substring(0, head);
            String name = headers.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1");
            String fileType = headers.replaceAll("(?s).*Content-Type: ([^\r\n]*).*", "$1");
            String path = files.size() + 1 + "/" + name;
            files.put(path, new Object[]{fileType, part.substring(head + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1)});
            send(exchange, 200, new JSONObject().put("code", 0).put("data", new JSONObject().put("url", url() + "/files/" + path)));
            return;
        }
        send(exchange, 400, new JSONObject().put("code", 400).put("msg", "no file part"));
    }

    /** Serves an uploaded file back. */
    private void file(HttpExchange exchange) throws Exception {
        Object[] file = files.get(exchange.getRequestURI().getPath().substring("/files/".length()));
        if (file == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        sendBytes(exchange, 200, (String) file[0], (byte[]) file[1]);
    }

    /** CMS: a reply from the data file's "cms" part, "{backend}" there standing for this server. */
    private JSONObject cms(String name) throws Exception {
        return new JSONObject(data.getJSONObject("cms").getJSONObject(name).toString().replace("{backend}", url()));
    }

    /** CMS share reward: errCode 0 the first time a player shares a share id, 27 after that. */
    private void shareSendGift(HttpExchange exchange) throws Exception {
        Map<String, String> form = params(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        boolean first = rewardedShares.add(form.get("fpid") + "/" + form.get("share_id"));
        send(exchange, 200, new JSONObject().put("errCode", first ? 0 : 27).put("msg", first ? "ok" : "already rewarded"));
    }

    /** The picture the CMS shares and shows behind its gift window. */
    private void cmsImage(HttpExchange exchange) throws Exception {
        sendBytes(exchange, 200, "image/png", Files.readAllBytes(Paths.get("stubs/run/java/com/weldefen/top/cms.png")));
    }

    interface Endpoint {
        void serve(HttpExchange exchange) throws Exception;
    }

    /** Answers 500 with the error when an endpoint fails. */
    static HttpHandler handle(Endpoint endpoint) {
        return exchange -> {
            try {
                endpoint.serve(exchange);
            } catch (Exception e) {
                byte[] bytes = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(500, bytes.length);
                exchange.getResponseBody().write(bytes);
                exchange.close();
            }
        };
    }

    static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    static Map<String, String> params(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return map;
    }

    static void send(HttpExchange exchange, int status, Object body) throws IOException {
        sendBytes(exchange, status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void sendBytes(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
