/*
 * Stand-in for the app's sync server (not the real one): the in-memory state of one stand-in
 * server and the work done on it (sign-in tokens, devices, SMS, email, clipboard, files, backups,
 * restore tasks, workbench entries and their reminders). Every method runs under this object's
 * monitor, and WebSocket frames are sent from inside it, so frames keep the order of the changes.
 */
package com.telnovex.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.DateTimeException;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import static com.telnovex.stub.Json.num;
import static com.telnovex.stub.Json.obj;
import static com.telnovex.stub.Json.str;

final class SyncStore {
    static final class Device {
        String id, type = "ANDROID", defaultName = "", alias = "", offlineReason = "";
        /** An Android device that has had a realtime connection is listed in phoneStates. */
        boolean phoneSeen;

        String name() {
            return !alias.isEmpty() ? alias : !defaultName.isEmpty() ? defaultName : id;
        }
    }

    static final class Sms { long id, seq; String deviceId, messageId, sourceId; JsonObject data; }
    static final class Email { long recordId; String messageId; JsonObject data; }
    static final class Clip { long seq, receivedAt; String deviceId, deviceName, text, messageId; }
    static final class StoredFile { long seq; String requestId; JsonObject data; byte[] bytes; }
    static final class BackupRecord { long id; String deviceId, type, sourceId; JsonObject item; }

    static final class Snapshot {
        String type;
        long expected, batchCount;
        final TreeMap<Integer, JsonArray> batches = new TreeMap<>();
        JsonObject result;
    }

    static final class Task {
        long id;
        String target, status = "QUEUED";
        JsonArray records;
        JsonObject report = new JsonObject();
    }

    static final class Account {
        final String user;
        final Map<String, Device> devices = new LinkedHashMap<>();
        final List<SyncSocket> sockets = new ArrayList<>();
        final List<Sms> sms = new ArrayList<>();
        final List<Email> emails = new ArrayList<>();
        final List<Clip> clips = new ArrayList<>();
        final List<StoredFile> files = new ArrayList<>();
        final Map<String, Snapshot> snapshots = new HashMap<>();
        final Map<String, BackupRecord> backup = new LinkedHashMap<>();
        final List<Task> tasks = new ArrayList<>();
        final TreeMap<Long, JsonObject> entries = new TreeMap<>();
        final Map<String, Long> createRequests = new HashMap<>();
        long smsSeq, clipSeq, fileSeq, emailId;

        Account(String user) { this.user = user; }

        /** Registered realtime connections that have not been replaced. */
        List<SyncSocket> live() {
            List<SyncSocket> list = new ArrayList<>();
            for (SyncSocket s : sockets) if (s.registered && !s.backup && !s.replaced) list.add(s);
            return list;
        }

        /** Live connections that take part in sync, other than those of the given device. */
        List<SyncSocket> peers(String exceptDevice) {
            List<SyncSocket> list = new ArrayList<>();
            for (SyncSocket s : live()) {
                if (!s.stopped && !s.standby && !s.deviceId.equals(exceptDevice)) list.add(s);
            }
            return list;
        }
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> users;
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, String[]> tickets = new HashMap<>();
    private final Map<String, Account> accounts = new HashMap<>();
    private long nextId = 1;
    private String[] release;
    private int failUploads;

    SyncStore(Map<String, String> users) {
        this.users = new HashMap<>(users);
    }

    // ---- sign-in -------------------------------------------------------------------------

    synchronized String login(String user, String passwordMd5) {
        String password = users.get(user);
        if (password == null || !md5(password).equalsIgnoreCase(passwordMd5.trim())) return null;
        String token = randomHex(24);
        tokens.put(token, user);
        return token;
    }

    synchronized boolean hasUser(String user) { return users.containsKey(user); }

    synchronized String userOf(String token) {
        return token == null ? null : tokens.get(token);
    }

    /** Revokes the token and closes the connections opened with it. */
    synchronized void signOut(String token) {
        String user = tokens.remove(token);
        if (user == null) return;
        for (SyncSocket s : new ArrayList<>(account(user).sockets)) {
            if (s.token.equals(token)) s.close(1008, "TOKEN_REVOKED");
        }
    }

    synchronized String ticket(String token, String target) {
        String ticket = randomHex(16);
        tickets.put(ticket, new String[] {token, target, Long.toString(System.currentTimeMillis() + 300_000)});
        return ticket;
    }

    /** A ticket works once, within five minutes, while its token is valid: {token, target}. */
    synchronized String[] useTicket(String ticket) {
        String[] value = tickets.remove(ticket);
        if (value == null || Long.parseLong(value[2]) < System.currentTimeMillis()
                || !tokens.containsKey(value[0])) return null;
        return value;
    }

    synchronized void setRelease(String version, String path, String notes) {
        release = version == null ? null : new String[] {version, path == null ? "" : path,
                notes == null ? "" : notes,
                LocalDateTime.now().withNano(0).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))};
    }

    synchronized String[] release() { return release; }

    synchronized void failNextUploads(int count) { failUploads = Math.max(0, count); }

    synchronized boolean takeUploadFailure() {
        if (failUploads <= 0) return false;
        failUploads--;
        return true;
    }

    synchronized Account account(String user) {
        return accounts.computeIfAbsent(user, Account::new);
    }

    // ---- devices -------------------------------------------------------------------------

    /**
     * Stores a device; an alias is taken on first sight or when marked as changed. With announce,
     * a change is sent to the account's live connections at once.
     */
    synchronized Device registerDevice(Account a, String id, String type, String defaultName,
            String alias, boolean aliasChanged, boolean announce) {
        Device d = a.devices.get(id);
        boolean changed = d == null;
        if (d == null) {
            d = new Device();
            d.id = id;
            d.alias = alias;
            a.devices.put(id, d);
        } else if (aliasChanged && !alias.equals(d.alias)) {
            d.alias = alias;
            changed = true;
        }
        if (!type.isEmpty()) d.type = type;
        if (!defaultName.isEmpty() && !defaultName.equals(d.defaultName)) {
            d.defaultName = defaultName;
            changed = true;
        }
        if (changed && announce && !a.live().isEmpty()) broadcastOnline(a);
        return d;
    }

    synchronized JsonArray deviceList(Account a) {
        JsonArray list = new JsonArray();
        for (Device d : a.devices.values()) {
            list.add(obj("deviceId", d.id, "deviceType", d.type, "alias", d.alias,
                    "defaultName", d.defaultName));
        }
        return list;
    }

    /** Sends every live connection of the account who is online, standing by or offline. */
    synchronized void broadcastOnline(Account a) {
        List<SyncSocket> live = a.live();
        JsonArray devices = new JsonArray();
        Set<String> active = new LinkedHashSet<>();
        Set<String> clipboard = new LinkedHashSet<>();
        int android = 0, desktop = 0;
        for (SyncSocket s : live) {
            if (s.stopped) continue;
            Device d = a.devices.get(s.deviceId);
            devices.add(obj("deviceId", d.id, "deviceType", d.type, "deviceName", d.name(),
                    "alias", d.alias, "standby", s.standby));
            if (s.standby || !active.add(s.deviceId)) continue;
            if ("DESKTOP".equals(d.type)) desktop++; else android++;
            if (s.clipboardEnabled) clipboard.add(s.deviceId);
        }
        JsonArray phones = new JsonArray();
        for (Device d : a.devices.values()) {
            if (!d.phoneSeen) continue;
            SyncSocket s = null;
            for (SyncSocket candidate : live) if (candidate.deviceId.equals(d.id)) s = candidate;
            String status = s == null || s.stopped ? "OFFLINE" : s.standby ? "STANDBY" : "ONLINE";
            phones.add(obj("deviceId", d.id, "deviceName", d.name(), "status", status,
                    "reason", "ONLINE".equals(status) ? "" : d.offlineReason));
        }
        JsonObject data = obj("realtimeReady", active.size() >= 2,
                "realtimeDeviceCount", active.size(), "clipboardPeersReady", clipboard.size() >= 2,
                "androidCount", android, "desktopCount", desktop, "devices", devices,
                "phoneStates", phones);
        for (SyncSocket s : live) s.send(SyncSocket.frame("ONLINE_DEVICES", "server", uuid(), data));
    }

    /** Called when a connection has closed, however it closed. */
    synchronized void closed(SyncSocket socket, String reason) {
        Account a = socket.user == null ? null : accounts.get(socket.user);
        if (a == null || !a.sockets.remove(socket)) return;
        if (!socket.registered || socket.backup || socket.replaced) return;
        Device d = a.devices.get(socket.deviceId);
        if (d != null && !socket.stopped) d.offlineReason = reason;
        broadcastOnline(a);
    }

    // ---- SMS, email, clipboard -----------------------------------------------------------

    /**
     * The stored SMS of this device with the same sourceId. An SMS sent live under a "temp:" id and
     * its inbox row uploaded later (same address and body, received within a minute) are one SMS.
     */
    synchronized Sms findSms(Account a, String deviceId, JsonObject data) {
        String sourceId = str(data, "sourceId");
        for (Sms s : a.sms) {
            if (!s.deviceId.equals(deviceId)) continue;
            if (s.sourceId.equals(sourceId)) return s;
            if (s.sourceId.startsWith("temp:") != sourceId.startsWith("temp:")
                    && str(s.data, "address").equals(str(data, "address"))
                    && str(s.data, "body").equals(str(data, "body"))
                    && Math.abs(num(s.data, "receivedAt", 0) - num(data, "receivedAt", 0)) <= 60_000) {
                return s;
            }
        }
        return null;
    }

    /** Stores a new SMS and relays it to the account's other devices. */
    synchronized Sms addSms(Account a, String deviceId, String messageId, JsonObject data) {
        Sms s = new Sms();
        s.id = nextId++;
        s.seq = ++a.smsSeq;
        s.deviceId = deviceId;
        s.messageId = messageId;
        s.sourceId = str(data, "sourceId");
        s.data = data.deepCopy();
        s.data.addProperty("id", s.id);
        Device d = a.devices.get(deviceId);
        s.data.addProperty("deviceName", d == null ? deviceId : d.name());
        a.sms.add(s);
        JsonObject frame = SyncSocket.frame("SMS_RECEIVE", deviceId, messageId, s.data.deepCopy());
        frame.addProperty("syncSequence", s.seq);
        for (SyncSocket peer : a.peers(deviceId)) peer.send(frame);
        return s;
    }

    /** Stands in for the server's mail fetching: stores a mail and pushes it to the phones. */
    synchronized Email addMail(Account a, JsonObject input) {
        Email e = new Email();
        e.recordId = ++a.emailId;
        e.messageId = uuid();
        e.data = obj("recordId", e.recordId, "emailAddress", str(input, "emailAddress"),
                "fromAddress", str(input, "fromAddress"), "subject", str(input, "subject"),
                "body", str(input, "body"), "receivedAt", System.currentTimeMillis());
        a.emails.add(e);
        for (SyncSocket s : a.peers("")) {
            if ("ANDROID".equals(s.deviceType)) s.send(emailFrame(e, false));
        }
        return e;
    }

    static JsonObject emailFrame(Email e, boolean replayed) {
        JsonObject data = e.data.deepCopy();
        data.addProperty("replayed", replayed);
        return SyncSocket.frame("EMAIL_RECEIVE", "server", e.messageId, data);
    }

    /** Stores a clip once per messageId and relays it to the devices with clipboard sync on. */
    synchronized void addClip(Account a, String deviceId, String messageId, long timestamp, JsonObject data) {
        for (Clip c : a.clips) if (c.messageId.equals(messageId)) return;
        Clip c = new Clip();
        c.seq = ++a.clipSeq;
        c.deviceId = deviceId;
        c.messageId = messageId;
        c.text = str(data, "text");
        Device d = a.devices.get(deviceId);
        c.deviceName = !str(data, "deviceName").isEmpty() ? str(data, "deviceName")
                : d == null ? deviceId : d.name();
        c.receivedAt = System.currentTimeMillis();
        a.clips.add(c);
        JsonObject frame = SyncSocket.frame("CLIPBOARD", deviceId, messageId, data.deepCopy());
        frame.addProperty("timestamp", timestamp);
        frame.addProperty("syncSequence", c.seq);
        for (SyncSocket peer : a.peers(deviceId)) if (peer.clipboardEnabled) peer.send(frame);
    }

    /** Drops the SMS, email and clipboard history and tells every connection. */
    synchronized void clearRecords(Account a) {
        a.sms.clear();
        a.emails.clear();
        a.clips.clear();
        JsonObject data = obj("clearVersion", System.currentTimeMillis());
        for (SyncSocket s : a.live()) s.send(SyncSocket.frame("SYNC_RECORDS_CLEARED", "server", uuid(), data));
    }

    // ---- files ---------------------------------------------------------------------------

    /** Stores an upload (one per device and requestId) and announces it to the other devices. */
    synchronized JsonObject addFile(Account a, Map<String, String> fields, String fileName,
            String mimeType, byte[] bytes) {
        String deviceId = fields.getOrDefault("deviceId", "");
        String requestId = fields.getOrDefault("requestId", "");
        String sha256 = sha256(bytes);
        for (StoredFile f : a.files) {
            if (!requestId.isEmpty() && f.requestId.equals(requestId)
                    && str(f.data, "sourceDeviceId").equals(deviceId)
                    && str(f.data, "sha256").equals(sha256)) return f.data.deepCopy();
        }
        Device d = a.devices.get(deviceId);
        StoredFile f = new StoredFile();
        f.seq = ++a.fileSeq;
        f.requestId = requestId;
        f.bytes = bytes;
        f.data = obj("fileId", randomHex(16), "fileName", fileName, "size", bytes.length,
                "sha256", sha256, "mimeType", mimeType, "uploadedAt", System.currentTimeMillis(),
                "sourceDeviceId", deviceId, "sourceDeviceName",
                d != null ? d.name() : fields.getOrDefault("deviceName", deviceId));
        a.files.add(f);
        for (SyncSocket peer : a.peers(deviceId)) {
            peer.send(SyncSocket.frame("FILE_AVAILABLE", deviceId, uuid(), f.data.deepCopy()));
            if (!peer.fileCatchUp) {
                peer.send(SyncSocket.frame("FILE_AVAILABLE", "server", uuid(),
                        obj("fileCursor", f.seq, "hasMore", false)));
            }
        }
        return f.data.deepCopy();
    }

    synchronized StoredFile file(Account a, String fileId) {
        for (StoredFile f : a.files) if (str(f.data, "fileId").equals(fileId)) return f;
        return null;
    }

    /**
     * Sends up to 20 files of other devices after the cursor as offline deliveries, then the
     * cursor in a frame of its own.
     */
    synchronized void replayFiles(Account a, SyncSocket s, long after) {
        List<StoredFile> due = new ArrayList<>();
        for (StoredFile f : a.files) {
            if (f.seq > after && !str(f.data, "sourceDeviceId").equals(s.deviceId)) due.add(f);
        }
        boolean more = due.size() > 20;
        long cursor = Math.max(after, 0);
        for (StoredFile f : due.subList(0, Math.min(20, due.size()))) {
            JsonObject data = f.data.deepCopy();
            data.addProperty("replayed", true);
            data.addProperty("offlineDelivery", true);
            s.send(SyncSocket.frame("FILE_AVAILABLE", str(f.data, "sourceDeviceId"), uuid(), data));
            cursor = f.seq;
        }
        if (!more) cursor = Math.max(cursor, a.fileSeq);
        s.fileCatchUp = more;
        s.send(SyncSocket.frame("FILE_AVAILABLE", "server", uuid(), obj("fileCursor", cursor, "hasMore", more)));
    }

    // ---- backup --------------------------------------------------------------------------

    /** One backup operation of a device; the reply is the BACKUP_RESULT data. */
    synchronized JsonObject backup(Account a, String deviceId, String operation, JsonObject d) {
        String id = str(d, "snapshotId");
        if (id.isEmpty()) return obj("accepted", false, "error", "缺少 snapshotId");
        Snapshot s = a.snapshots.get(deviceId + "|" + id);
        switch (operation) {
            case "BACKUP_SNAPSHOT_BEGIN": {
                String type = str(d, "backupType");
                if (!List.of("CONTACT", "CALL", "SMS").contains(type)) {
                    return obj("accepted", false, "error", "未知备份类型：" + type);
                }
                if (s == null) {
                    s = new Snapshot();
                    s.type = type;
                    s.expected = num(d, "expectedCount", 0);
                    s.batchCount = num(d, "batchCount", 0);
                    a.snapshots.put(deviceId + "|" + id, s);
                }
                if (s.result != null) return obj("accepted", true, "status", "COMPLETED");
                return obj("accepted", true, "status", "RECEIVING",
                        "receivedBatches", new ArrayList<>(s.batches.keySet()));
            }
            case "BACKUP_SNAPSHOT_BATCH": {
                if (s == null) return obj("accepted", false, "error", "备份快照不存在，请重新开始");
                if (s.result != null) return obj("accepted", true);
                long number = num(d, "batchNumber", -1);
                JsonArray items = Json.arr(d, "items");
                if (number < 0 || number >= s.batchCount) {
                    return obj("accepted", false, "error", "批次编号超出范围：" + number);
                }
                if (items.isEmpty() || items.size() > 50) {
                    return obj("accepted", false, "error", "批次条数不正确：" + items.size());
                }
                s.batches.put((int) number, items);
                return obj("accepted", true);
            }
            case "BACKUP_SNAPSHOT_COMPLETE": {
                if (s == null) return obj("accepted", false, "error", "备份快照不存在，请重新开始");
                if (s.result != null) return s.result;
                if (s.batches.size() != s.batchCount) {
                    return obj("accepted", false, "error", "批次未收齐：" + s.batches.size() + " / " + s.batchCount);
                }
                List<JsonObject> items = new ArrayList<>();
                for (JsonArray batch : s.batches.values()) {
                    for (JsonElement item : batch) {
                        if (!item.isJsonObject() || str(item.getAsJsonObject(), "sourceId").isEmpty()) {
                            return obj("accepted", false, "error", "备份条目缺少 sourceId");
                        }
                        items.add(item.getAsJsonObject());
                    }
                }
                if (items.size() != s.expected) {
                    return obj("accepted", false, "error", "条数不符：收到 " + items.size() + "，应为 " + s.expected);
                }
                int inserted = 0, updated = 0, skipped = 0;
                for (JsonObject item : items) {
                    String key = deviceId + "|" + s.type + "|" + str(item, "sourceId");
                    BackupRecord r = a.backup.get(key);
                    if (r == null) {
                        r = new BackupRecord();
                        r.id = nextId++;
                        r.deviceId = deviceId;
                        r.type = s.type;
                        r.sourceId = str(item, "sourceId");
                        r.item = item.deepCopy();
                        a.backup.put(key, r);
                        inserted++;
                    } else if (r.item.equals(item)) {
                        skipped++;
                    } else {
                        r.item = item.deepCopy();
                        updated++;
                    }
                }
                s.batches.clear();
                s.result = obj("accepted", true, "status", "COMPLETED", "receivedCount", items.size(),
                        "insertedCount", inserted, "updatedCount", updated, "skippedCount", skipped,
                        "addedBackupCount", inserted, "changedBackupCount", updated);
                return s.result;
            }
            default:
                return obj("accepted", false, "error", "未知备份操作：" + operation);
        }
    }

    /** One page of backed-up records, newest first; an empty filter does not filter. */
    synchronized JsonObject records(Account a, Map<String, String> q) {
        String type = q.getOrDefault("type", ""), deviceId = q.getOrDefault("deviceId", "");
        String phone = q.getOrDefault("phoneNumber", ""), line = q.getOrDefault("lineNumber", "");
        String keyword = q.getOrDefault("keyword", "").toLowerCase(Locale.ROOT);
        List<BackupRecord> found = new ArrayList<>();
        for (BackupRecord r : a.backup.values()) {
            JsonObject i = r.item;
            String number = "SMS".equals(r.type) ? str(i, "address") : str(i, "number");
            if (!type.isEmpty() && !type.equals(r.type)) continue;
            if (!deviceId.isEmpty() && !deviceId.equals(r.deviceId)) continue;
            if (!phone.isEmpty() && !phoneMatches(number, phone)) continue;
            if (!line.isEmpty() && !(str(i, "simLabel").contains(line) || phoneMatches(str(i, "lineNumber"), line))) continue;
            if (!keyword.isEmpty() && !(str(i, "body") + "\n" + str(i, "name") + "\n" + number)
                    .toLowerCase(Locale.ROOT).contains(keyword)) continue;
            found.add(r);
        }
        found.sort(Comparator.comparingLong((BackupRecord r) -> recordTime(r)).reversed()
                .thenComparing(Comparator.comparingLong((BackupRecord r) -> r.id).reversed()));
        long size = Math.max(1, Math.min(500, num(obj("n", q.get("pageSize")), "n", 50)));
        long page = Math.max(1, num(obj("n", q.get("pageNumber")), "n", 1));
        JsonArray list = new JsonArray();
        for (long index = (page - 1) * size; index < found.size() && index < page * size; index++) {
            list.add(recordJson(a, found.get((int) index)));
        }
        return obj("total", found.size(), "records", list);
    }

    private static long recordTime(BackupRecord r) {
        return num(r.item, "SMS".equals(r.type) ? "receivedAt" : "CALL".equals(r.type) ? "date" : "updatedAt", 0);
    }

    private static boolean phoneMatches(String number, String filter) {
        String digits = filter.replaceAll("\\D", "");
        return digits.isEmpty() ? number.contains(filter) : number.replaceAll("\\D", "").contains(digits);
    }

    private JsonObject recordJson(Account a, BackupRecord r) {
        Device d = a.devices.get(r.deviceId);
        String deviceName = d == null ? r.deviceId : d.name();
        JsonObject i = r.item;
        switch (r.type) {
            case "SMS":
                return obj("id", r.id, "messageBody", str(i, "body"), "originatingAddress", str(i, "address"),
                        "deviceName", deviceName, "receivedAt", num(i, "receivedAt", 0),
                        "receivingNumber", str(i, "lineNumber"), "simLabel", str(i, "simLabel"));
            case "CONTACT":
                return obj("id", r.id, "displayName", str(i, "name"), "phoneNumber", str(i, "number"),
                        "deviceName", deviceName, "dataUpdatedAt", num(i, "updatedAt", 0));
            default:
                return obj("id", r.id, "phoneNumber", str(i, "number"), "callType", num(i, "type", 0),
                        "deviceName", deviceName, "calledAt", num(i, "date", 0),
                        "durationSeconds", num(i, "duration", 0));
        }
    }

    // ---- restore tasks -------------------------------------------------------------------

    /** A task to restore backed-up contacts on a device; null when no record id is known. */
    synchronized JsonObject addRestoreTask(Account a, String target, JsonArray recordIds) {
        JsonArray records = new JsonArray();
        for (JsonElement id : recordIds) {
            for (BackupRecord r : a.backup.values()) {
                if ("CONTACT".equals(r.type) && Long.toString(r.id).equals(id.getAsString())) {
                    records.add(obj("id", r.id, "display_name", str(r.item, "name"),
                            "phone_number", str(r.item, "number")));
                }
            }
        }
        if (target.isEmpty() || records.isEmpty()) return null;
        Task t = new Task();
        t.id = nextId++;
        t.target = target;
        t.records = records;
        a.tasks.add(t);
        for (SyncSocket s : a.live()) {
            if (s.deviceId.equals(target)) {
                s.send(SyncSocket.frame("RESTORE_TASK_PENDING", "server", uuid(), obj("taskId", t.id)));
            }
        }
        return taskJson(t, true);
    }

    synchronized JsonArray restoreTasks(Account a, String deviceId, boolean claim) {
        JsonArray list = new JsonArray();
        for (Task t : a.tasks) {
            if (!deviceId.isEmpty() && !t.target.equals(deviceId)) continue;
            if (claim) {
                if (!"QUEUED".equals(t.status) && !"DELIVERED".equals(t.status)) continue;
                t.status = "DELIVERED";
            }
            list.add(taskJson(t, claim));
        }
        return list;
    }

    synchronized JsonObject reportRestoreTask(Account a, JsonObject body) {
        for (Task t : a.tasks) {
            if (Long.toString(t.id).equals(str(body, "taskId"))
                    && (str(body, "deviceId").isEmpty() || t.target.equals(str(body, "deviceId")))) {
                t.status = str(body, "status").isEmpty() ? "COMPLETED" : str(body, "status");
                t.report = body.deepCopy();
                return taskJson(t, false);
            }
        }
        return null;
    }

    private static JsonObject taskJson(Task t, boolean withRecords) {
        JsonObject json = obj("taskId", t.id, "targetDeviceId", t.target, "status", t.status);
        if (withRecords) json.add("records", t.records.deepCopy());
        for (String key : new String[] {"insertedCount", "skippedCount", "failedCount", "failureReason"}) {
            if (t.report.has(key)) json.add(key, t.report.get(key));
        }
        return json;
    }

    // ---- workbench entries ---------------------------------------------------------------

    /** Creates an entry; the same createRequestId gives the same id. Throws on bad input. */
    synchronized long createEntry(Account a, String requestId, JsonObject body) {
        if (!requestId.isEmpty() && a.createRequests.containsKey(requestId)) return a.createRequests.get(requestId);
        JsonObject entry = new JsonObject();
        long id = nextId++;
        entry.addProperty("id", id);
        applyEntry(entry, body);
        entry.addProperty("version", 1);
        a.entries.put(id, entry);
        if (!requestId.isEmpty()) a.createRequests.put(requestId, id);
        workbenchChanged(a);
        return id;
    }

    /** Edits an entry at the version it was read at; returns the new version. */
    synchronized long updateEntry(Account a, long id, JsonObject body) {
        JsonObject entry = a.entries.get(id);
        if (entry == null) throw new IllegalArgumentException("条目不存在");
        if (num(body, "version", -1) != num(entry, "version", 0)) throw new IllegalArgumentException("条目已被修改，请刷新后重试");
        JsonObject next = entry.deepCopy();
        applyEntry(next, body);
        next.addProperty("version", num(entry, "version", 0) + 1);
        a.entries.put(id, next);
        workbenchChanged(a);
        return num(next, "version", 0);
    }

    synchronized void deleteEntry(Account a, long id, long version) {
        JsonObject entry = a.entries.get(id);
        if (entry == null) throw new IllegalArgumentException("条目不存在");
        if (version != num(entry, "version", 0)) throw new IllegalArgumentException("条目已被修改，请刷新后重试");
        a.entries.remove(id);
        workbenchChanged(a);
    }

    private static void applyEntry(JsonObject entry, JsonObject body) {
        entry.addProperty("type", "note".equals(str(body, "type")) ? "note" : "task");
        entry.addProperty("title", str(body, "title"));
        entry.addProperty("body", str(body, "body"));
        entry.add("due", dateOrNull(body, "dueDate"));
        entry.add("end_at", dateOrNull(body, "endDate"));
        entry.addProperty("all_day", Json.bool(body, "allDay", false));
        entry.addProperty("zone", str(body, "zone"));
        String repeat = str(body, "repeatRule");
        entry.addProperty("repeat_rule", List.of("daily", "weekly", "monthly", "yearly").contains(repeat) ? repeat : "none");
        entry.add("collection_id", Json.raw(body, "collectionId"));
        entry.addProperty("is_pinned", Json.bool(body, "isPinned", false));
        entry.add("color", Json.raw(body, "color"));
    }

    /** A date-time string exactly as received, or null; throws when it is not a date-time. */
    private static JsonElement dateOrNull(JsonObject body, String key) {
        String text = str(body, key);
        if (text.isEmpty()) return JsonNull.INSTANCE;
        try {
            LocalDateTime.parse(text);
        } catch (DateTimeException e) {
            throw new IllegalArgumentException("时间格式不正确：" + text);
        }
        return Json.of(text);
    }

    /** Timed tasks with id above after, ascending, at most 100. */
    synchronized JsonArray calendarTasks(Account a, long after) {
        JsonArray list = new JsonArray();
        for (JsonObject e : a.entries.tailMap(after, false).values()) {
            if ("task".equals(str(e, "type")) && !str(e, "due").isEmpty() && list.size() < 100) list.add(e.deepCopy());
        }
        return list;
    }

    synchronized List<JsonObject> entries(Account a) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject e : a.entries.values()) list.add(e.deepCopy());
        return list;
    }

    private void workbenchChanged(Account a) {
        JsonObject data = obj("reminders", true, "timedTasks", true);
        for (SyncSocket s : a.live()) s.send(SyncSocket.frame("WORKBENCH_CHANGED", "server", uuid(), data));
    }

    /**
     * Reminders of task occurrences for the next seven days that have not expired: a timed task
     * has an "advance" reminder 15 minutes before it is due (until it is due) and a "due" one
     * (for an hour); an all-day task has one "due" reminder at 09:00 that lasts the day.
     */
    synchronized JsonObject reminders(Account a, String zoneParam) {
        Instant now = Instant.now().truncatedTo(ChronoUnit.MILLIS);
        ZoneId fallback = zone(zoneParam, ZoneOffset.UTC);
        JsonArray items = new JsonArray();
        for (JsonObject e : a.entries.values()) {
            if (!"task".equals(str(e, "type")) || str(e, "due").isEmpty()) continue;
            LocalDateTime base = LocalDateTime.parse(str(e, "due"));
            boolean allDay = Json.bool(e, "all_day", false);
            ZoneId zone = allDay ? fallback : zone(str(e, "zone"), fallback);
            ChronoUnit unit = switch (str(e, "repeat_rule")) {
                case "daily" -> ChronoUnit.DAYS;
                case "weekly" -> ChronoUnit.WEEKS;
                case "monthly" -> ChronoUnit.MONTHS;
                case "yearly" -> ChronoUnit.YEARS;
                default -> null;
            };
            long k = unit == null ? 0 : Math.max(0, unit.between(base, LocalDateTime.now(zone)) - 1);
            for (int guard = 0; guard < 400; guard++, k++) {
                LocalDateTime due = unit == null ? base : base.plus(k, unit);
                ZonedDateTime at = allDay ? due.toLocalDate().atTime(9, 0).atZone(zone) : due.atZone(zone);
                if (at.toInstant().isAfter(now.plus(Duration.ofDays(7)))) break;
                String occurrence = due.toLocalDate().toString();
                String dueText = allDay ? occurrence + " 全天" : due.toLocalDate() + " " + due.toLocalTime();
                if (allDay) {
                    addReminder(items, now, e, occurrence, due, "due", at.toInstant(),
                            due.toLocalDate().plusDays(1).atStartOfDay(zone).toInstant(), dueText);
                } else {
                    addReminder(items, now, e, occurrence, due, "advance",
                            at.toInstant().minus(Duration.ofMinutes(15)), at.toInstant(), dueText);
                    addReminder(items, now, e, occurrence, due, "due", at.toInstant(),
                            at.toInstant().plus(Duration.ofHours(1)), dueText);
                }
                if (unit == null) break;
            }
        }
        return obj("items", items, "server_now", now.toString(), "cursor", null);
    }

    private static void addReminder(JsonArray items, Instant now, JsonObject e, String occurrence,
            LocalDateTime due, String stage, Instant notifyAt, Instant expiresAt, String dueText) {
        if (!expiresAt.isAfter(now)) return;
        items.add(obj("delivery_key", "task:" + str(e, "id") + ":" + due + ":" + stage,
                "notify_at", notifyAt.toString(), "expires_at", expiresAt.toString(),
                "id", num(e, "id", 0), "occurrence", occurrence, "type", "task", "stage", stage,
                "title", str(e, "title"), "due_text", dueText, "hearing", false));
    }

    private static ZoneId zone(String id, ZoneId fallback) {
        try {
            return id == null || id.isBlank() ? fallback : ZoneId.of(id.trim());
        } catch (DateTimeException e) {
            return fallback;
        }
    }

    // ---- helpers -------------------------------------------------------------------------

    static String uuid() { return UUID.randomUUID().toString(); }

    private String randomHex(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        return hex(value);
    }

    static String md5(String text) { return digest("MD5", text.getBytes(StandardCharsets.UTF_8)); }

    static String sha256(byte[] bytes) { return digest("SHA-256", bytes); }

    private static String digest(String algorithm, byte[] bytes) {
        try {
            return hex(MessageDigest.getInstance(algorithm).digest(bytes));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] value) {
        StringBuilder text = new StringBuilder();
        for (byte b : value) text.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return text.toString();
    }
}
