// A small working replacement for the game-center server, which can't be had here. It answers the
// two calls the module makes, on 127.0.0.1 at a port chosen when it starts:
//   POST /v1/{gameId}/invite/report {clientId, invite_cid}  counts one invite for invite_cid
//   POST /v1/{gameId}/invite/get    {clientId}              {"error_code":0,"data":{"count":N}}
// The cloud key oZQUpi points the module at url().
package com.jalnenor.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class GameCenterServer {
    private final HttpServer server;
    private final Map<String, Integer> invites = new ConcurrentHashMap<>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    public GameCenterServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public int inviteCount(String clientId) {
        Integer count = invites.get(clientId);
        return count == null ? 0 : count;
    }

    // Each request received, as "path body".
    public List<String> requests() {
        return new ArrayList<>(requests);
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add(path + " " + body);
        String[] parts = path.split("/");
        int status = 200;
        JSONObject answer = new JSONObject();
        try {
            JSONObject request = new JSONObject(body);
            boolean invite = "POST".equals(exchange.getRequestMethod()) && parts.length == 5
                    && "v1".equals(parts[1]) && "invite".equals(parts[3]);
            if (invite && "report".equals(parts[4])) {
                invites.merge(request.getString("invite_cid"), 1, Integer::sum);
                answer.put("error_code", 0);
            } else if (invite && "get".equals(parts[4])) {
                answer.put("error_code", 0);
                answer.put("data", new JSONObject().put("count", inviteCount(request.getString("clientId"))));
            } else {
                status = 404;
                answer.put("error_code", 404);
            }
        } catch (JSONException e) {
            status = 400;
            answer = new JSONObject(Collections.singletonMap("error_code", 400));
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
