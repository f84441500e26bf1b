package com.telnovex.sync;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import com.telnovex.stub.StubServer;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/** Shared test plumbing: the stand-in server, the app's sign-in, a second device, waiting. */
final class Harness {
    static final String USER = "alice", PASSWORD = "secret";

    private Harness() {
    }

    /** A fresh stand-in server on a free port with the users alice and bob (password "secret"). */
    static StubServer server() throws Exception {
        return StubServer.start(0, Map.of(USER, PASSWORD, "bob", PASSWORD));
    }

    /** Signs the app in as a user would end up after MainActivity's sign-in: server address, user, token. */
    static void signIn(Application app, StubServer server) throws Exception {
        String token = SyncAuthClient.requestToken(server.baseUrl(), USER, PASSWORD);
        SyncPreferences.saveLogin(app, server.baseUrl(), USER, token);
    }

    /** The runtime permissions realtime sync and backups ask for. */
    static void grantAll(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS,
                Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
    }

    /** A validated network with internet: SyncWsClient and WorkManager's CONNECTED constraint wait for it. */
    static void online(Application app) {
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }

    /**
     * Runs the main looper, with its clock moving along real time, until the condition holds.
     * Delayed posts (retries, backoff) therefore fire about when they would on a device.
     */
    static void idleUntil(String what, BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A plain HTTP call to the server with the token cookie; body is JSON or null. */
    static JSONObject http(String method, String url, String token, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        if (token != null) connection.setRequestProperty("Cookie", "telnovex=" + token);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (in != null) in.transferTo(bytes);
            String text = bytes.toString(StandardCharsets.UTF_8);
            return new JSONObject(text.isEmpty() ? "{}" : text).put("httpStatus", status);
        }
    }

    /** Another device of the same user, played through a plain WebSocket client. */
    static final class Peer implements AutoCloseable {
        final String deviceId = UUID.randomUUID().toString();
        final String token;
        final List<JSONObject> frames = new CopyOnWriteArrayList<>();
        private final WebSocketClient socket;

        /** Signs in over HTTP and registers as a realtime DESKTOP or ANDROID device with clipboard on. */
        Peer(StubServer server, String clientType) throws Exception {
            this(server, USER, PASSWORD, clientType);
        }

        Peer(StubServer server, String user, String password, String clientType) throws Exception {
            token = SyncAuthClient.requestToken(server.baseUrl(), user, password);
            socket = new WebSocketClient(new URI(server.baseUrl().replaceFirst("^http", "ws") + "/smsSocket/" + token)) {
                @Override public void onOpen(ServerHandshake handshake) { }
                @Override public void onMessage(String message) {
                    try {
                        frames.add(new JSONObject(message));
                    } catch (Exception ignored) {
                    }
                }
                @Override public void onClose(int code, String reason, boolean remote) { }
                @Override public void onError(Exception error) { }
            };
            if (!socket.connectBlocking()) throw new AssertionError("peer could not connect");
            String register = send("REGISTER", new JSONObject().put("clientType", clientType)
                    .put("protocolVersion", 2).put("connectionMode", "REALTIME").put("smsEnabled", true)
                    .put("clipboardEnabled", true).put("fileCursor", 0).put("lastSmsSequence", 0)
                    .put("lastEmailRecordId", 0).put("defaultName", "Peer " + clientType)
                    .put("alias", "").put("aliasChanged", false).put("connectionHealthV1", true));
            await("SYNC_ACK", f -> register.equals(f.optString("messageId")));
        }

        /** Sends one frame and returns its messageId. */
        String send(String type, JSONObject data) throws Exception {
            String messageId = UUID.randomUUID().toString();
            socket.send(new JSONObject().put("type", type).put("deviceId", deviceId).put("messageId", messageId)
                    .put("timestamp", System.currentTimeMillis()).put("data", data).toString());
            return messageId;
        }

        /** Waits (idling the app's main looper) for a frame of this type that matches. */
        JSONObject await(String type, Predicate<JSONObject> match) {
            JSONObject[] found = new JSONObject[1];
            idleUntil(type, () -> {
                for (JSONObject frame : frames) {
                    if (type.equals(frame.optString("type")) && match.test(frame)) {
                        found[0] = frame;
                        return true;
                    }
                }
                return false;
            }, 15_000);
            return found[0];
        }

        long count(String type, Predicate<JSONObject> match) {
            return frames.stream().filter(f -> type.equals(f.optString("type")) && match.test(f)).count();
        }

        @Override public void close() throws Exception {
            socket.closeBlocking();
        }
    }
}
