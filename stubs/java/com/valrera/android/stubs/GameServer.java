// Stand-in for the game's server: answers each action with the reply a responses file gives for it.
package com.valrera.android.stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Listens on this machine. The action is the request path without its leading "/"; the reply is
 * the responses file's entry for it (or an override), with the server's own time put in as
 * "timeStamp" when the entry has none. An unknown action gets HTTP 404. Every request is kept,
 * as {action, body}, in the order it came.
 */
public class GameServer {
    private final int port;
    private final File responsesFile;
    private final Map<String, String> replies = new ConcurrentHashMap<>();
    private final Map<String, String> overrides = new ConcurrentHashMap<>();
    private final List<String[]> requests = new ArrayList<>();
    private HttpServer server;

    public GameServer(int port, File responsesFile) {
        this.port = port;
        this.responsesFile = responsesFile;
    }

    public void start() throws IOException {
        JSONObject all = JSON.parseObject(new String(Files.readAllBytes(responsesFile.toPath()), StandardCharsets.UTF_8));
        for (String action : all.keySet()) {
            replies.put(action, all.getJSONObject(action).toJSONString());
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public void respond(String action, String replyJson) {
        overrides.put(action, replyJson);
    }

    public void reset() {
        overrides.clear();
        synchronized (requests) {
            requests.clear();
        }
    }

    public List<String[]> getRequests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String action = path.startsWith("/") ? path.substring(1) : path;
        String body = read(exchange.getRequestBody());
        synchronized (requests) {
            requests.add(new String[]{action, body});
        }
        String reply = overrides.containsKey(action) ? overrides.get(action) : replies.get(action);
        if (reply == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        JSONObject json = JSON.parseObject(reply);
        if (!json.containsKey("timeStamp")) {
            json.put("timeStamp", System.currentTimeMillis());
        }
        byte[] bytes = json.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
