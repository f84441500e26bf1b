/*
 * Stand-in for the app's sync server (not the real one): one WebSocket connection at
 * /smsSocket/<token>. It answers REGISTER, PING and the sync frames of SyncWsClient (SMS, email,
 * clipboard, files, history, resync, manual stop) and the BACKUP_SNAPSHOT_* frames of
 * BackupManager. Frames are handled under the store's monitor, one at a time.
 */
package com.telnovex.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.eclipse.jetty.websocket.api.Callback;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.exceptions.WebSocketTimeoutException;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import static com.telnovex.stub.Json.bool;
import static com.telnovex.stub.Json.num;
import static com.telnovex.stub.Json.obj;
import static com.telnovex.stub.Json.objOf;
import static com.telnovex.stub.Json.str;

public final class SyncSocket implements Session.Listener.AutoDemanding {
    private static final Set<String> BACKUP_FRAMES = Set.of("SYNC_ACK", "SYNC_ERROR", "BACKUP_RESULT");

    private final SyncStore store;
    final String token;
    final String user;
    private Session session;
    private boolean closedByServer, timedOut;

    // Registration state, read by SyncStore.
    boolean registered, backup, replaced, stopped, standby, clipboardEnabled, fileCatchUp;
    String deviceId = "", deviceType = "";
    private int smsLimit = 100, emailLimit = 100, clipboardLimit = 100;

    SyncSocket(SyncStore store, String token) {
        this.store = store;
        this.token = token;
        this.user = store.userOf(token);
    }

    static JsonObject frame(String type, String deviceId, String messageId, JsonObject data) {
        return obj("type", type, "deviceId", deviceId, "messageId", messageId,
                "timestamp", System.currentTimeMillis(), "data", data);
    }

    /** Sends a frame; a BACKUP connection only gets acknowledgements, errors and results. */
    void send(JsonObject frame) {
        if (session == null || !session.isOpen()) return;
        if (backup && !BACKUP_FRAMES.contains(str(frame, "type"))) return;
        session.sendText(frame.toString(), Callback.NOOP);
    }

    void close(int code, String reason) {
        closedByServer = true;
        if (session != null) session.close(code, reason, Callback.NOOP);
    }

    @Override
    public void onWebSocketOpen(Session session) {
        synchronized (store) {
            this.session = session;
            if (user == null || store.userOf(token) == null) {
                close(1008, "TOKEN_REVOKED");
                return;
            }
            store.account(user).sockets.add(this);
        }
    }

    @Override
    public void onWebSocketText(String text) {
        synchronized (store) {
            JsonObject event;
            try {
                event = Json.parse(text);
            } catch (RuntimeException e) {
                error("", "BAD_REQUEST", "无法解析的消息");
                return;
            }
            String messageId = str(event, "messageId");
            try {
                handle(event, str(event, "type"), messageId, objOf(event, "data"));
            } catch (RuntimeException e) {
                error(messageId, "BAD_REQUEST", e.getMessage() == null ? e.toString() : e.getMessage());
            }
        }
    }

    @Override
    public void onWebSocketError(Throwable cause) {
        if (cause instanceof WebSocketTimeoutException) timedOut = true;
    }

    @Override
    public void onWebSocketClose(int code, String reason, Callback callback) {
        // What other devices see: TIMEOUT, CONNECTION_ERROR for an abnormal end, else nothing.
        store.closed(this, timedOut ? "TIMEOUT"
                : closedByServer || code == 1000 || code == 1001 ? "" : "CONNECTION_ERROR");
        callback.succeed();
    }

    private void handle(JsonObject event, String type, String messageId, JsonObject data) {
        if (store.userOf(token) == null) {
            close(1008, "TOKEN_REVOKED");
            return;
        }
        switch (type) {
            case "PING" -> send(frame("PONG", "server", messageId, new JsonObject()));
            case "REGISTER" -> register(str(event, "deviceId"), messageId, data);
            case "PONG", "SYNC_PROBE_REPLY" -> { }
            default -> {
                if (!registered) {
                    error(messageId, "STALE_SESSION", "连接尚未注册，请重新连接");
                } else {
                    handleRegistered(event, type, messageId, data, store.account(user));
                }
            }
        }
    }

    private void handleRegistered(JsonObject event, String type, String messageId, JsonObject data,
            SyncStore.Account a) {
        switch (type) {
            case "SMS_RECEIVE" -> {
                SyncStore.Sms sms = upsertSms(a, messageId, data);
                send(frame("SYNC_ACK", "server", messageId, obj("id", sms.id, "syncSequence", sms.seq)));
            }
            case "SMS_RECENT_UPLOAD" -> {
                int stored = 0;
                JsonArray items = Json.arr(data, "items");
                for (JsonElement item : items) {
                    if (!item.isJsonObject() || str(item.getAsJsonObject(), "sourceId").isEmpty()) continue;
                    int before = a.sms.size();
                    upsertSms(a, UUID.randomUUID().toString(), item.getAsJsonObject());
                    stored += a.sms.size() - before;
                }
                send(frame("SYNC_ACK", "server", messageId, obj("received", items.size(), "stored", stored)));
            }
            case "CLIPBOARD" -> {
                if (str(data, "text").isEmpty()) {
                    error(messageId, "BAD_REQUEST", "剪贴板内容为空");
                    return;
                }
                store.addClip(a, deviceId, messageId, num(event, "timestamp", System.currentTimeMillis()), data);
                send(frame("SYNC_ACK", "server", messageId, new JsonObject()));
            }
            case "HISTORY_REQUEST" -> history(a, messageId, data);
            case "RESYNC_REQUEST" -> resync(a, data);
            case "FILE_CATCHUP" -> store.replayFiles(a, this, num(data, "after", -1));
            case "PHONE_SYNC_STOP" -> {
                if (bool(data, "keepStandby", false)) standby = true; else stopped = true;
                SyncStore.Device d = a.devices.get(deviceId);
                if (d != null) d.offlineReason = "USER_STOPPED";
                send(frame("SYNC_ACK", "server", messageId, new JsonObject()));
                if (!backup) store.broadcastOnline(a);
            }
            case "BACKUP_SNAPSHOT_BEGIN", "BACKUP_SNAPSHOT_BATCH", "BACKUP_SNAPSHOT_COMPLETE" ->
                    send(frame("BACKUP_RESULT", "server", messageId, store.backup(a, deviceId, type, data)));
            default -> error(messageId, "UNSUPPORTED", "不支持的消息类型：" + type);
        }
    }

    private void register(String id, String messageId, JsonObject data) {
        if (id.isEmpty()) {
            error(messageId, "BAD_REQUEST", "缺少设备 ID");
            return;
        }
        if (num(data, "protocolVersion", 0) != 2) {
            error(messageId, "UPDATE_REQUIRED", "请更新客户端到多设备协议版本");
            return;
        }
        SyncStore.Account a = store.account(user);
        String type = "DESKTOP".equals(str(data, "clientType")) ? "DESKTOP" : "ANDROID";
        boolean wasLive = registered && !backup;
        boolean backupMode = "BACKUP".equals(str(data, "connectionMode"));
        // A realtime registration announces the device below anyway; a backup one does it here.
        SyncStore.Device device = store.registerDevice(a, id, type, str(data, "defaultName"),
                str(data, "alias"), bool(data, "aliasChanged", false), backupMode);
        registered = true;
        backup = backupMode;
        deviceId = id;
        deviceType = type;
        stopped = false;
        standby = bool(data, "standby", false);
        clipboardEnabled = bool(data, "clipboardEnabled", false);
        smsLimit = limit(data, "smsRecordLimit", smsLimit);
        emailLimit = limit(data, "emailRecordLimit", emailLimit);
        clipboardLimit = limit(data, "clipboardRecordLimit", clipboardLimit);
        if (!backup) {
            // A second realtime connection of the same device replaces the first.
            for (SyncSocket other : new ArrayList<>(a.sockets)) {
                if (other != this && other.registered && !other.backup && !other.replaced
                        && other.deviceId.equals(id)) {
                    other.replaced = true;
                    other.close(1008, "DEVICE_REPLACED");
                }
            }
            if ("ANDROID".equals(type)) device.phoneSeen = true;
            device.offlineReason = "";
        }
        send(frame("SYNC_ACK", "server", messageId, obj("protocolVersion", 2,
                "sessionId", UUID.randomUUID().toString(), "connectionHealthV1", true,
                "alias", device.alias)));
        if (backup) {
            if (wasLive) store.broadcastOnline(a);
            return;
        }
        store.broadcastOnline(a);
        // Replays what the device missed: mails after its last record id, files after its cursor.
        if ("ANDROID".equals(type)) {
            List<SyncStore.Email> missed = new ArrayList<>();
            for (SyncStore.Email e : a.emails) {
                if (e.recordId > num(data, "lastEmailRecordId", 0)) missed.add(e);
            }
            for (SyncStore.Email e : missed.subList(Math.max(0, missed.size() - emailLimit), missed.size())) {
                send(SyncStore.emailFrame(e, true));
            }
        }
        store.replayFiles(a, this, num(data, "fileCursor", -1));
    }

    private SyncStore.Sms upsertSms(SyncStore.Account a, String messageId, JsonObject data) {
        if (str(data, "sourceId").isEmpty()) throw new IllegalArgumentException("缺少 sourceId");
        SyncStore.Sms sms = store.findSms(a, deviceId, data);
        return sms != null ? sms : store.addSms(a, deviceId, messageId, data);
    }

    private void history(SyncStore.Account a, String messageId, JsonObject data) {
        String kind = str(data, "kind");
        JsonArray items = new JsonArray();
        JsonObject reply = obj("kind", kind, "items", items);
        switch (kind) {
            case "SMS" -> {
                String source = str(data, "sourceDeviceId");
                int limit = limit(data, "limit", smsLimit);
                for (int i = a.sms.size() - 1; i >= 0 && items.size() < limit; i--) {
                    SyncStore.Sms s = a.sms.get(i);
                    if (!source.isEmpty() && !source.equals(s.deviceId)) continue;
                    JsonObject item = obj("deviceId", s.deviceId, "messageId", s.messageId,
                            "syncSequence", s.seq, "data", s.data.deepCopy());
                    items.add(item);
                }
                reply.addProperty("sourceDeviceId", source);
            }
            case "EMAIL" -> {
                Set<String> addresses = new LinkedHashSet<>();
                int limit = limit(data, "limit", emailLimit);
                for (int i = a.emails.size() - 1; i >= 0; i--) {
                    SyncStore.Email e = a.emails.get(i);
                    addresses.add(str(e.data, "emailAddress"));
                    if (items.size() >= limit) continue;
                    JsonObject copy = e.data.deepCopy();
                    copy.addProperty("replayed", true);
                    items.add(obj("messageId", e.messageId, "timestamp", num(e.data, "receivedAt", 0), "data", copy));
                }
                JsonArray sources = new JsonArray();
                for (String address : addresses) sources.add(obj("sourceDeviceId", address, "sourceName", address));
                reply.add("sources", sources);
            }
            case "CLIPBOARD" -> {
                int limit = limit(data, "limit", clipboardLimit);
                for (int i = a.clips.size() - 1; i >= 0 && items.size() < limit; i--) {
                    SyncStore.Clip c = a.clips.get(i);
                    items.add(obj("deviceId", c.deviceId, "deviceName", c.deviceName,
                            "content", c.text, "receivedAt", c.receivedAt));
                }
            }
            default -> {
                error(messageId, "BAD_REQUEST", "不支持的记录类型：" + kind);
                return;
            }
        }
        send(frame("SYNC_HISTORY", "server", messageId, reply));
    }

    private void resync(SyncStore.Account a, JsonObject data) {
        JsonObject forward = obj("limit", num(data, "limit", 20), "clearAfter", num(data, "clearAfter", 0));
        switch (str(data, "kind")) {
            case "SMS" -> {
                for (SyncSocket peer : a.peers(deviceId)) {
                    if ("ANDROID".equals(peer.deviceType)) {
                        peer.send(frame("SMS_RESYNC_REQUEST", deviceId, UUID.randomUUID().toString(), forward));
                    }
                }
            }
            case "CLIPBOARD" -> {
                for (SyncSocket peer : a.peers(deviceId)) {
                    peer.send(frame("CLIPBOARD_RESYNC_REQUEST", deviceId, UUID.randomUUID().toString(), forward));
                }
            }
            case "FILE" -> {
                // Files of other devices uploaded after the clear mark, the newest `limit` of them.
                long after = num(data, "clearAfter", 0);
                List<SyncStore.StoredFile> files = new ArrayList<>();
                for (SyncStore.StoredFile f : a.files) {
                    if (num(f.data, "uploadedAt", 0) > after && !str(f.data, "sourceDeviceId").equals(deviceId)) files.add(f);
                }
                int limit = limit(data, "limit", 100);
                for (SyncStore.StoredFile f : files.subList(Math.max(0, files.size() - limit), files.size())) {
                    JsonObject copy = f.data.deepCopy();
                    copy.addProperty("replayed", true);
                    send(frame("FILE_AVAILABLE", str(f.data, "sourceDeviceId"), UUID.randomUUID().toString(), copy));
                }
            }
            default -> { } // EMAIL: the app follows with HISTORY_REQUEST, which carries the mails.
        }
    }

    private void error(String messageId, String code, String message) {
        send(frame("SYNC_ERROR", "server", messageId, obj("code", code, "message", message)));
    }

    private static int limit(JsonObject data, String key, int fallback) {
        return (int) Math.max(1, Math.min(500, num(data, key, fallback)));
    }
}
