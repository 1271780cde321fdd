// Stand-in for OneSignal's REST API: a local server for POST /api/v1/notifications, for one app id and
// its REST API key. It checks each request and delivers a good one to the SDK stand-in on this device.
package com.onesignal.api;

import android.os.Handler;
import android.os.Looper;

import com.onesignal.OneSignal;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsServer {
    private final String appId;
    private final String apiKey;
    private final HttpServer server;
    private final AtomicInteger requests = new AtomicInteger();

    public NotificationsServer(String appId, String apiKey) throws IOException {
        this.appId = appId;
        this.apiKey = apiKey;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/v1/notifications", this::handle);
        server.start();
    }

    /** The address to set as onesignal.api.url. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/v1/notifications";
    }

    /** How many requests have reached the endpoint. */
    public int requests() {
        return requests.get();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        requests.incrementAndGet();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (!"POST".equals(exchange.getRequestMethod())) {
            fail(exchange, 405, "Only POST is served");
        } else if (!("Basic " + apiKey).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            fail(exchange, 403, "Access denied: the Authorization header needs a valid REST API key");
        } else {
            JSONObject request;
            try {
                request = new JSONObject(body);
            } catch (JSONException e) {
                request = null;
            }
            String error = request == null ? "The body is not a JSON object" : check(request);
            if (error != null) {
                fail(exchange, 400, error);
            } else {
                answer(exchange, 200, Map.of("id", UUID.randomUUID().toString(), "recipients", deliver(request) ? 1 : 0));
            }
        }
    }

    private static void fail(HttpExchange exchange, int code, String error) throws IOException {
        answer(exchange, code, Map.of("errors", List.of(error)));
    }

    private static void answer(HttpExchange exchange, int code, Map<String, Object> answer) throws IOException {
        byte[] bytes = new JSONObject(answer).toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** What is wrong with the request, or null when nothing is. */
    private String check(JSONObject request) {
        if (!appId.equals(request.optString("app_id"))) {
            return "app_id is not this app's id";
        }
        JSONObject contents = request.optJSONObject("contents");
        if (contents == null || !contents.has("en")) {
            return "contents.en is required";
        }
        Object segments = request.opt("included_segments");
        if (!(segments instanceof String || segments instanceof JSONArray) && request.optJSONArray("include_subscription_ids") == null) {
            return "included_segments or include_subscription_ids is required";
        }
        if (request.has("data") && request.optJSONObject("data") == null) {
            return "data must be a JSON object";
        }
        return null;
    }

    /** Shows the notification on this device when it is this app's, opted in, and targeted. */
    private boolean deliver(JSONObject request) {
        OneSignal.PushSubscription subscription = OneSignal.isInitialized() ? OneSignal.getUser().getPushSubscription() : null;
        if (subscription == null || !appId.equals(OneSignal.getAppId()) || !subscription.getOptedIn()) {
            return false;
        }
        JSONArray ids = request.optJSONArray("include_subscription_ids");
        // Any included_segments targets this device, whatever segment it names, whereas the real
        // API sends only to subscriptions in the named segments.
        boolean targeted = request.has("included_segments");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            targeted |= ids.optString(i).equals(subscription.getId());
        }
        if (targeted) {
            JSONObject headings = request.optJSONObject("headings");
            String title = headings == null ? null : headings.optString("en", null);
            String body = request.optJSONObject("contents").optString("en");
            JSONObject data = request.optJSONObject("data");
            new Handler(Looper.getMainLooper()).post(() -> OneSignal.getNotifications().receive(title, body, data));
        }
        return targeted;
    }
}
