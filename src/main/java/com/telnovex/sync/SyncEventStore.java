/*
 * Keeps a local SQLite log of sync activity per account: user-visible sync records for SMS,
 * clipboard, email and files, capped diagnostic rows, and an SMS outbox of messages awaiting
 * server confirmation. One helper is opened lazily by getDatabase, and on its first open it also
 * migrates events from an older preferences store and re-scrubs saved diagnostics. Rows are
 * partitioned by an account scope built from base URL and username. Clear timestamps and
 * deleted-file keys in the "sync_clear" preferences stop late or replayed events from reappearing
 * after a clear or delete. Each write notifies registered listeners with the affected scope, or
 * null after an account-wide clear.
 */
package com.telnovex.sync;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import androidx.work.WorkManager;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncEventStore {
    /**
     * Listeners run synchronously on the writing thread; when the writer is a synchronized method
     * they run while the class lock is held. The scope argument is null after clearAccountRecords,
     * meaning every scope for the account changed.
     */
    public interface Listener { void onChanged(String scope); }
    public static final String SMS = "SMS", CLIPBOARD = "CLIPBOARD",
            EMAIL = "EMAIL", BACKUP = "BACKUP", SYSTEM = "SYSTEM";
    /**
     * Cap on diagnostic rows (is_record=0), enforced after each write by deleting all but the
     * newest by event_time then id; getRecent also clamps its count to this value.
     */
    public static final int MAX_DIAGNOSTIC_LOGS = 2000;
    /**
     * Preferences file of the pre-SQLite store; it also holds the one-time flag for
     * sanitizeSavedDiagnostics.
     */
    private static final String LEGACY_NAME = "telnovex_sync_history";
    private static final String LEGACY_EVENTS = "events";
    private static final String LEGACY_MIGRATED = "sqlite_migrated";
    /**
     * A copy-on-write set lets notifyChanged iterate while a callback adds or removes listeners,
     * without a ConcurrentModificationException.
     */
    private static final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<>();
    /**
     * Created once by getDatabase from the application context and then shared by every method.
     */
    private static EventDatabase database;
    /**
     * Builds a display line from a row produced by query. Record rows show identifiers and a
     * character count, never content; other rows go through privateLogDetail; finally the
     * technical tokens in fields are swapped for labels in both type and detail.
     */
    public static String formatLog(JSONObject row) {
        long time = row.optLong("time");
        String result = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ROOT).format(
                new Date(time > 0 ? time : System.currentTimeMillis()));
        String detail = row.optString("detail");
        if (row.optBoolean("record")) {
            if ("FILE".equals(row.optString("scope")))
                try {
                    // FILE record details are JSON, and only their fileId is shown; unparsable
                    // detail becomes a fixed placeholder.
                    detail = "fileId=" + new JSONObject(detail).optString("fileId");
                } catch (JSONException ignored) {
                    detail = "文件详情已隐藏";
                }
            else detail = "recordId=" + row.optLong("id") + "；deviceId="
                    + row.optString("sourceDeviceId") + "；内容字符数="
                    + row.optString("summary").length();
        }
        else detail = privateLogDetail(detail);
        // Stack frames appended by addError and addBackupFailure begin with a newline and tab, so
        // only the first line is kept; for addBackupFailure that line is the message.
        if ("BACKUP".equals(row.optString("scope")) && detail.contains("\n\tat "))
            detail = detail.substring(0, detail.indexOf('\n')).trim();
        // Pairs of raw token and display label, applied in this order by plain text replacement.
        String[][] fields = { {"messageId=", "消息标识："}, {"deviceId=", "设备标识："},
                {"recordId=", "记录标识："}, {"sequence=", "同步序号："},
                {"replayed=true", "历史补齐"}, {"replayed=false", "实时接收"},
                {"Socket", "同步连接"}, {"REGISTER", "连接注册"}, {"ACK", "确认"}};
        String type = row.optString("type");
        for (String[] field : fields) {
            detail = detail.replace(field[0], field[1]);
            type = type.replace(field[0], field[1]);
        }
        boolean backup = "BACKUP".equals(row.optString("scope"));
        // Backup detail is placed on its own line; any other detail has each run of CR and LF
        // collapsed to a separator so the entry stays on one line. An empty detail leaves only
        // time and type.
        return result + "  " + type + (detail.isEmpty() ? ""
                : (backup ? "\n" : "  ") + (backup ? detail : detail.replaceAll("[\\r\\n]+", "；")));
    }
    public static void addListener(Listener listener) { listeners.add(listener); }
    public static void removeListener(Listener listener) { listeners.remove(listener); }
    /**
     * Derives the scope from keywords in the type via scopeOf.
     */
    public static void add(Context context, String type, String detail) { add(context, scopeOf(type), type, detail); }
    public static void add(Context context, String scope, String type, String detail) {
        // Diagnostic entries use the same text for summary and detail, and insert scrubs both
        // because record is false.
        insert(context, scope, type, detail, detail, false);
    }
    /**
     * Stamps the record with this device's id and the current time and treats it as a live,
     * non-replayed event; a null type gets a default label.
     */
    public static synchronized void addClipboardRecord(
            Context context, String type, String label, String content) {
        recordClipboard(context, type == null ? "剪贴板同步" : type,
                SyncPreferences.getDeviceId(context), label, content,
                System.currentTimeMillis(), false);
    }
    /**
     * The key combines account, device and a hash of the content, so the same text from the same
     * device always maps to one row and a repeat updates it instead of adding another. The scope
     * is trimmed to its configured limit afterwards.
     */
    public static synchronized void recordClipboard(Context context, String type, String device,
                                                    String label, String content, long time,
                                                    boolean replay) {
        String body = content == null ? "" : content;
        String key = clipboardRecordKey(context, device, body);
        // A label beginning with the three-character source prefix yields the name after it; any
        // other label gives an empty source name.
        String sourceName = label != null && label.startsWith("来源：") ? label.substring(3) : "";
        recordMessage(context, key, CLIPBOARD, type, body,
                (label == null ? "" : label) + "\n" + body,
                time, replay, device, sourceName);
        trimRecords(context, CLIPBOARD);
    }
    /**
     * Reports whether an SMS is already recorded locally: first by an exact key match, then by a
     * fuzzy match against the 40 newest SMS records from this device whose keys are still pending
     * in the outbox.
     */
    public static synchronized boolean hasLocalSms(
            Context context, String messageId, JSONObject data) {
        SQLiteDatabase db = getDatabase(context).getReadableDatabase();
        try (Cursor exact = db.query("sync_event", new String[]{"id"}, "event_key=?",
                new String[]{messageId}, null, null, null)) { if (exact.moveToFirst()) return true; }
        // Only rows whose key is "local:" plus an outbox message_id for this account are compared,
        // newest first.
        try (Cursor rows = db.query("sync_event", new String[]{"event_key","detail"},
                "scope=? AND source_device=? AND event_key IN (SELECT 'local:' || message_id "
                        + "FROM sms_outbox WHERE scope_key=?)",
                new String[]{SMS,SyncPreferences.getDeviceId(context),scopeKey(context)},
                null,null,"event_time DESC","40")) {
            while (rows.moveToNext()) {
                if (messageId.equals(rows.getString(0))) return true;
                String storedDetail = rows.getString(1);
                // Stored detail is expected to be a label line followed by JSON, so rows without a
                // newline cannot be compared and are skipped.
                int split = storedDetail.indexOf('\n');
                if (split < 0) continue;
                try {
                    JSONObject stored = new JSONObject(storedDetail.substring(split + 1));
                    // A temporary local id counts as a duplicate when body, address and
                    // subscription match (-1 when absent on both sides) and receivedAt differs by
                    // at most 15 seconds; for example, 1000 against 15999 differs by 14999, which
                    // is a match.
                    if (stored.optString("sourceId").startsWith("temp:")
                            && stored.optString("body").equals(data.optString("body"))
                            && stored.optString("address").equals(data.optString("address"))
                            && stored.optInt("subscriptionId", -1)
                            == data.optInt("subscriptionId", -1)
                            && Math.abs(stored.optLong("receivedAt") - data.optLong("receivedAt"))
                            <= 15_000) return true;
                } catch (JSONException ignored) { /* 无法解析的详情不参与去重 */ }
            }
        }
        return false;
    }
    public static synchronized boolean recordMessage(Context context, String key, String scope,
                                                     String type, String summary, String detail,
                                                     long time, boolean replay) {
        // Records without a source get empty device and source name.
        return recordMessage(context,key,scope,type,summary,detail,time,replay,"","");
    }
    /**
     * Upserts a record row by key and returns true only if no row with that key existed before. It
     * returns false without writing for a file key the user deleted, or for an event not newer
     * than the latest clear that applies to its scope.
     */
    public static synchronized boolean recordMessage(Context context, String key, String scope,
                                                     String type, String summary, String detail,
                                                     long time, boolean replay,
                                                     String device, String sourceName) {
        SharedPreferences prefs = context.getSharedPreferences("sync_clear", Context.MODE_PRIVATE);
        if ("FILE".equals(scope) && prefs.getStringSet(scopeKey(context) + ":deletedFiles",
                Collections.emptySet()).contains(key)) return false;
        SharedPreferences clear = context.getSharedPreferences("sync_clear", Context.MODE_PRIVATE);
        // Per-scope clear time written by clearAll. For the four message scopes, the time stored
        // under the bare account key also applies, and the later of the two wins.
        long cleared = clear.getLong(scopeKey(context) + ":localClear:" + scope, 0);
        if (SMS.equals(scope) || EMAIL.equals(scope)
                || CLIPBOARD.equals(scope) || "FILE".equals(scope))
            cleared = Math.max(cleared, clear.getLong(scopeKey(context), 0));
        // A replayed event without a time gets 0, so any clear rejects it; a live event without a
        // time uses now. Example: cleared=5000 and replay time 0 gives 0 <= 5000, so the event is
        // dropped.
        long eventTime = time > 0 ? time : replay ? 0 : System.currentTimeMillis();
        if (cleared > 0 && eventTime <= cleared) return false;
        SQLiteDatabase db = getDatabase(context).getWritableDatabase();
        boolean created;
        try (Cursor existing = db.query("sync_event", new String[]{"id"}, "event_key=?",
                new String[]{key}, null, null, null)) { created = !existing.moveToFirst(); }
        // Replayed file events never overwrite an existing file row.
        if (replay && !created && "FILE".equals(scope)) return false;
        // A replay of an existing key refreshes content and source but keeps its type and scope,
        // and clipboard rows keep their first time. Nothing new was created, so the result is
        // false even though the row changed.
        if (replay && !created) {
            ContentValues replayValues = new ContentValues();
            replayValues.put("account_scope", scopeKey(context)); replayValues.put("summary", summary);
            replayValues.put("detail", detail); replayValues.put("source_device", device);
            replayValues.put("source_name", sourceName);
            if (time > 0 && !CLIPBOARD.equals(scope)) replayValues.put("event_time", time);
            db.update("sync_event", replayValues, "event_key=?", new String[]{key});
            notifyChanged(scope);
            return false;
        }
        ContentValues values = new ContentValues();
        values.put("account_scope", scopeKey(context)); values.put("scope", scope);
        values.put("event_type", type); values.put("summary", summary);
        values.put("source_device", device); values.put("source_name", sourceName);
        values.put("detail", detail); values.put("is_record", 1);
        // eventTime can still be 0 here only for a replay with no clear recorded, which is stored
        // with the current time.
        values.put("event_time", eventTime > 0 ? eventTime : System.currentTimeMillis());
        values.put("event_key", key);
        // event_key has a unique index, so an update is tried first and an insert only when no row
        // matched; insertOrThrow raises if the insert fails.
        if (db.update("sync_event", values, "event_key=?", new String[]{key}) == 0)
            db.insertOrThrow("sync_event", null, values);
        // Every record write also trims diagnostics to the newest MAX_DIAGNOSTIC_LOGS.
        db.execSQL("DELETE FROM sync_event WHERE is_record=0 AND id NOT IN "
                + "(SELECT id FROM sync_event WHERE is_record=0 ORDER BY event_time DESC,id DESC LIMIT "
                + MAX_DIAGNOSTIC_LOGS + ")");
        notifyChanged(scope); return created;
    }
    /**
     * Removes one FILE row of the current account unless its type begins with either pending or
     * in-progress prefix. Its keys are added to deletedFiles first so that recordMessage refuses
     * to recreate the row.
     */
    public static synchronized boolean deleteFileRecord(Context context, long id) {
        SQLiteDatabase db = getDatabase(context).getWritableDatabase();
        String key; String detail;
        try (Cursor row = db.query("sync_event",
                new String[]{"event_key", "event_type","detail"}, "id=? AND account_scope=? AND scope=?",
                new String[]{Long.toString(id), scopeKey(context), "FILE"},
                null, null, null)) {
            if (!row.moveToFirst()) return false;
            String type = row.getString(1);
            if (type.startsWith("等待") || type.startsWith("正在")) return false;
            key = row.getString(0); detail = row.getString(2);
        }
        SharedPreferences prefs = context.getSharedPreferences("sync_clear", Context.MODE_PRIVATE);
        String deletedFilesKey = scopeKey(context) + ":deletedFiles";
        // Copies the set, since Android forbids modifying the instance returned by getStringSet.
        Set<String> deleted = new HashSet<>(prefs.getStringSet(deletedFilesKey, Collections.emptySet()));
        deleted.add(key);
        // Also blocks the derived keys "file:<scope>|<fileId>" and
        // "file-upload:<scope>|<requestId>", so the file cannot return under either form.
        try {
            JSONObject saved = new JSONObject(detail);
            if (!saved.optString("fileId").isEmpty())
                deleted.add("file:" + scopeKey(context) + "|" + saved.optString("fileId"));
            if (!saved.optString("requestId").isEmpty())
                deleted.add("file-upload:" + scopeKey(context) + "|" + saved.optString("requestId"));
        } catch (JSONException ignored) { /* 详情无法解析时仅按记录键屏蔽 */ }
        // commit writes synchronously; if saving the block list fails, the row is kept and false
        // is returned.
        if (!prefs.edit().putStringSet(deletedFilesKey, deleted).commit()) return false;
        db.delete("sync_event", "id=? AND account_scope=? AND scope=?",
                new String[]{Long.toString(id), scopeKey(context), "FILE"});
        notifyChanged("FILE");
        return true;
    }

    public static synchronized void queueSms(
            Context context, String messageId, JSONObject data) {
        SQLiteDatabase db = getDatabase(context).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("message_id", messageId); values.put("payload", data.toString());
        values.put("scope_key", scopeKey(context));
        // CONFLICT_IGNORE keeps the first payload and its queue position when the same message_id
        // is queued again.
        db.insertWithOnConflict("sms_outbox", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * Account partition "baseUrl|username"; if either value changes, rows saved under the old pair
     * no longer match account-scoped queries.
     */
    private static String scopeKey(Context context) {
        return SyncPreferences.getBaseUrl(context)+"|"+SyncPreferences.getUsername(context);
    }

    public static synchronized boolean hasRecord(Context context, String key) {
        try (Cursor row = getDatabase(context).getReadableDatabase().query("sync_event",
                new String[]{"id"}, "event_key=? AND account_scope=?",
                new String[]{key, scopeKey(context)}, null, null, null)) { return row.moveToFirst(); }
    }

    /**
     * Deletes SMS, email and clipboard records of this account, optionally from one device only,
     * whose key is not in recentKeys; other scopes are ignored. An empty recentKeys removes every
     * matching record. SMS rows still waiting in the outbox are kept.
     */
    public static synchronized void retainRecentRecords(
            Context context, String scope, Set<String> recentKeys, String deviceId) {
        if (!SMS.equals(scope) && !EMAIL.equals(scope) && !CLIPBOARD.equals(scope)) return;
        StringBuilder clause = new StringBuilder(
                "scope=? AND account_scope=? AND is_record=1");
        List<Object> args = new ArrayList<>();
        args.add(scope); args.add(scopeKey(context));
        if (deviceId != null && !deviceId.isEmpty()) {
            clause.append(" AND source_device=?"); args.add(deviceId);
        }
        if (!recentKeys.isEmpty()) {
            // COALESCE turns a NULL key into '' so such rows are still deleted; a bare NULL NOT IN
            // test would yield NULL and keep them.
            clause.append(" AND COALESCE(event_key,'') NOT IN (")
                    .append(String.join(",", Collections.nCopies(
                            recentKeys.size(), "?")))
                    .append(")");
            args.addAll(recentKeys);
        }
        if (SMS.equals(scope)) {
            clause.append(" AND COALESCE(event_key,'') NOT IN "
                    + "(SELECT 'local:' || message_id FROM sms_outbox WHERE scope_key=?)");
            args.add(scopeKey(context));
        }
        // args holds only strings, so converting it to a String array is exact.
        getDatabase(context).getWritableDatabase().delete("sync_event", clause.toString(), args.toArray(new String[0]));
        notifyChanged(scope);
    }

    /**
     * Renames a row's key, for example from a temporary id to a permanent one. The update is
     * skipped when newKey already exists, avoiding a unique-index violation and leaving the old
     * row under oldKey; no listener is notified.
     */
    public static synchronized void adoptMessageKey(
            Context context, String oldKey, String newKey) {
        if (oldKey.equals(newKey)) return;
        getDatabase(context).getWritableDatabase().execSQL(
                "UPDATE sync_event SET event_key=? WHERE event_key=? "
                + "AND NOT EXISTS (SELECT 1 FROM sync_event WHERE event_key=?)",
                new Object[]{newKey, oldKey, newKey});
    }

    /**
     * Returns up to 50 of this account's oldest outbox entries, in insertion order by rowid, each
     * as {messageId, data}. A payload that is not valid JSON makes the whole call throw.
     */
    public static synchronized JSONArray pendingSms(
            Context context) throws Exception {
        JSONArray result = new JSONArray();
        try (Cursor rows = getDatabase(context).getReadableDatabase().query(
                "sms_outbox", new String[]{"message_id", "payload"},
                "scope_key=?",new String[]{scopeKey(context)},null,null,"rowid ASC", "50")) {
            while (rows.moveToNext()) {
                JSONObject item = new JSONObject();
                item.put("messageId", rows.getString(0));
                item.put("data", new JSONObject(rows.getString(1)));
                result.put(item);
            }
        }
        return result;
    }

    /**
     * Removes the outbox entry by id and relabels its local record as confirmed. From then on
     * trimRecords and retainRecentRecords no longer protect that row.
     */
    public static synchronized void confirmSms(Context context, String messageId) {
        SQLiteDatabase db = getDatabase(context).getWritableDatabase();
        db.delete("sms_outbox", "message_id=?", new String[]{messageId});
        db.execSQL("UPDATE sync_event SET event_type='实时短信已确认' WHERE event_key=?",
                new Object[]{"local:" + messageId});
        notifyChanged(SMS);
    }
    /**
     * Bumps the file-clear counter and stamps the clear time for the four scopes, cancels this
     * account's tagged file work and pending clipboard writes, then deletes the account's rows and
     * all SYSTEM diagnostics. The preferences are committed before the deletes, so recordMessage
     * already rejects late events while deletion runs.
     */
    public static synchronized void clearAll(Context context) {
        SharedPreferences clear = context.getSharedPreferences("sync_clear", Context.MODE_PRIVATE);
        String account = scopeKey(context); long now = System.currentTimeMillis();
        SharedPreferences.Editor editor = clear.edit();
        // Counter increases by one per clear, for example from 2 to 3.
        editor.putLong(account + ":fileClear",
                clear.getLong(account + ":fileClear", 0) + 1);
        for (String scope : new String[]{SMS, EMAIL, CLIPBOARD, "FILE"})
            editor.putLong(account + ":localClear:" + scope, now);
        editor.commit();
        WorkManager.getInstance(context).cancelAllWorkByTag(
                "telnovex-files:" + account);
        ClipboardSyncManager.getInstance(context).cancelPendingWrites();
        clearAccountRecords(context, true);
    }

    public static synchronized void clearAccountRecords(Context context) {
        clearAccountRecords(context, false);
    }

    /**
     * The transaction makes both deletes all-or-nothing. clearSystem also removes SYSTEM rows of
     * every account, and the listener gets null because several scopes changed.
     */
    private static void clearAccountRecords(Context context, boolean clearSystem) {
        SQLiteDatabase db = getDatabase(context).getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete("sync_event",clearSystem?"account_scope=? OR scope='SYSTEM'"
                            :"account_scope=?",new String[]{scopeKey(context)});
            db.delete("sms_outbox", "scope_key=?", new String[]{scopeKey(context)});
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
        notifyChanged(null);
    }
    public static void addError(Context context, String scope, String type, Throwable error) {
        // Detail is the exception's simple class name plus one tab-indented line per frame; the
        // exception message is not included.
        StringBuilder detail = new StringBuilder(error == null ? "未知异常" : error.getClass().getSimpleName());
        if (error != null) for (StackTraceElement item : error.getStackTrace()) detail.append("\n\tat ").append(item);
        String value = detail.toString();
        insert(context, scope, type, type, value == null || value.isEmpty() ? "未知异常" : value, false);
    }
    /** One BACKUP log row: the message first, then the exception class and frames as addError writes them. */
    public static void addBackupFailure(Context context, String type, String message, Exception error) {
        // The message comes first so formatLog, which cuts BACKUP details at the first newline
        // when frames follow, shows only the message. insert still scrubs both summary and detail.
        StringBuilder detail = new StringBuilder(message == null ? "" : message).append('\n')
                .append(error == null ? "未知异常" : error.getClass().getSimpleName());
        if (error != null) for (StackTraceElement item : error.getStackTrace()) detail.append("\n\tat ").append(item);
        insert(context, BACKUP, type, message, detail.toString(), false);
    }
    /** Stores the server's mailbox list for the current account; it is replaced only by the next reply. */
    public static void saveEmailSources(Context context, JSONArray sources) {
        JSONArray saved = new JSONArray();
        // A null array saves an empty list; entries without sourceDeviceId are skipped, and a
        // missing name defaults to the id. apply writes asynchronously.
        for (int i = 0; sources != null && i < sources.length(); i++) {
            JSONObject item = sources.optJSONObject(i);
            String id = item == null ? "" : item.optString("sourceDeviceId");
            if (id.isEmpty()) continue;
            try {
                saved.put(new JSONObject().put("sourceDeviceId", id).put("sourceName", item.optString("sourceName", id)));
            } catch (JSONException ignored) { }
        }
        context.getSharedPreferences("email_sources", Context.MODE_PRIVATE).edit()
                .putString(scopeKey(context), saved.toString()).apply();
        notifyChanged(EMAIL);
    }
    /** The mailbox list saved by saveEmailSources for the current account. */
    public static JSONArray getEmailSources(Context context) {
        try {
            // An unparsable saved value yields an empty list.
            return new JSONArray(context.getSharedPreferences("email_sources", Context.MODE_PRIVATE)
                    .getString(scopeKey(context), "[]"));
        } catch (JSONException error) { return new JSONArray(); }
    }
    public static JSONArray getAll(Context context) {
        // SYSTEM rows of any account plus every row of the current account, oldest first.
        return query(context, null);
    }
    public static JSONArray getAll(Context context, String scope) {
        return query(context, scope);
    }
    public static JSONObject getRecord(Context context, String eventKey) {
        // Looks up one row by key within the current account, or returns null when there is none.
        if (eventKey==null||eventKey.isEmpty()) return null;
        return query(context,null,1,eventKey).optJSONObject(0);
    }
    public static JSONArray getRecent(Context context, String scope, int count) {
        if (count<=0) return new JSONArray();
        // A count above MAX_DIAGNOSTIC_LOGS is clamped to it.
        return query(context,scope,Math.min(MAX_DIAGNOSTIC_LOGS,count),null);
    }
    /**
     * Appends one row with no event_key, then trims diagnostics. Every caller here passes
     * record=false, so text is scrubbed, two noisy event types are dropped before writing, and
     * errors are logged rather than thrown.
     */
    private static synchronized void insert(Context context, String scope, String type, String summary, String detail, boolean record) {
        if (!record && ("Socket 已打开".equals(type) || "剪贴板已捕获".equals(type))) return;
        try {
            SQLiteDatabase db = getDatabase(context).getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("scope", scope == null ? SYSTEM : scope);
            values.put("account_scope", scopeKey(context));
            values.put("event_type", type == null ? "未知事件" : type);
            values.put("summary", record ? summary : privateLogDetail(summary));
            values.put("detail", record ? detail : privateLogDetail(detail));
            values.put("is_record", record ? 1 : 0);
            values.put("event_time", System.currentTimeMillis());
            db.insertOrThrow("sync_event", null, values);
            db.execSQL("DELETE FROM sync_event WHERE is_record=0 AND id NOT IN "
                    + "(SELECT id FROM sync_event WHERE is_record=0 "
                    + "ORDER BY event_time DESC,id DESC LIMIT " + MAX_DIAGNOSTIC_LOGS + ")");
            // Diagnostic rows notify SYSTEM, and backup diagnostics additionally notify BACKUP.
            notifyChanged(record ? scope : SYSTEM);
            if (!record && BACKUP.equals(scope)) notifyChanged(BACKUP);
        } catch (Exception error) { Log.e("TelnovexSyncEvent", "本机日志写入失败", error); }
    }

    private static JSONArray query(Context context, String scope) {
        return query(context, scope,0,null);
    }
    public static JSONArray getRecentRecords(Context context, String scope, int count, String deviceId) {
        // Record rows only, newest count in ascending order, optionally limited to one device.
        return query(context, scope, count, null, true, deviceId);
    }
    /**
     * Lists each device that has records in the scope for this account, with one name per device;
     * MAX chooses the greatest name when a device has several. On error the items read so far are
     * returned.
     */
    public static JSONArray getRecordSources(Context context, String scope) {
        JSONArray result = new JSONArray();
        try (Cursor cursor = getDatabase(context).getReadableDatabase().rawQuery(
                "SELECT source_device, MAX(source_name) FROM sync_event "
                + "WHERE scope=? AND account_scope=? AND is_record=1 "
                + "AND source_device<>'' GROUP BY source_device ORDER BY source_device",
                new String[]{scope, scopeKey(context)})) {
            while (cursor.moveToNext()) {
                JSONObject item = new JSONObject(); item.put("sourceDeviceId", cursor.getString(0));
                item.put("sourceName", cursor.getString(1)); result.put(item);
            }
        } catch (Exception error) { Log.e("TelnovexSyncEvent", "记录来源读取失败", error); }
        return result;
    }
    private static JSONArray query(Context context, String scope, int limit, String key) {
        return query(context, scope, limit, key, false, "");
    }
    /**
     * Shared reader. A null scope matches SYSTEM rows plus all account rows, SYSTEM matches SYSTEM
     * rows of every account, and any other scope matches that scope within the account; a key
     * replaces the scope filter entirely.
     */
    private static JSONArray query(Context context, String scope, int limit, String key,
                                   boolean onlySync, String sourceDeviceId) {
        JSONArray result = new JSONArray();
        try {
            SQLiteDatabase db = getDatabase(context).getReadableDatabase();
            String where = scope == null?"(scope=? OR account_scope=?)":SYSTEM.equals(scope)?"scope=?":
                    "scope=? AND account_scope=?";
            String[] args = scope == null?new String[]{SYSTEM,scopeKey(context)}:
                    SYSTEM.equals(scope)?new String[]{SYSTEM}:
                            new String[]{scope,scopeKey(context)};
            if (key != null) {
                where = "event_key=? AND account_scope=?";
                args = new String[]{key, scopeKey(context)};
            }
            if (onlySync) where = where + " AND is_record=1";
            if (sourceDeviceId != null && !sourceDeviceId.isEmpty()) {
                where = where + " AND source_device=?";
                args = Arrays.copyOf(args, args.length + 1);
                args[args.length - 1] = sourceDeviceId;
            }
            // Limited queries sort newest first to take the latest N and are reversed below, so
            // callers always receive ascending order. Clipboard ties break on device and summary,
            // the same order trimRecords uses, so trimming removes exactly the rows a limited read
            // leaves out.
            String order = CLIPBOARD.equals(scope)
                    ? (limit > 0 ? "event_time DESC,source_device COLLATE BINARY DESC,summary COLLATE BINARY DESC"
                    : "event_time ASC,source_device COLLATE BINARY ASC,summary COLLATE BINARY ASC")
                    : (limit > 0 ? "event_time DESC,id DESC" : "event_time ASC,id ASC");
            try (Cursor cursor = db.query(
                    "sync_event", new String[]{"id", "scope", "event_type", "summary", "detail",
                            "is_record", "event_time","source_device","source_name"},
                    where, args, null, null, order, limit > 0 ? String.valueOf(limit) : null)) {
                while (cursor.moveToNext()) {
                    JSONObject item = new JSONObject(); item.put("id", cursor.getLong(0));
                    item.put("scope", cursor.getString(1)); item.put("type", cursor.getString(2));
                    item.put("summary", cursor.getString(3)); item.put("detail", cursor.getString(4));
                    item.put("record", cursor.getInt(5) == 1); item.put("time", cursor.getLong(6));
                    item.put("sourceDeviceId", cursor.getString(7));
                    item.put("sourceName", cursor.getString(8)); result.put(item);
                }
            }
        } catch (Exception error) { Log.e("TelnovexSyncEvent", "本机日志读取失败", error); }
        // 限量查询按时间倒序取最近的记录，返回前翻转为正序
        if (limit > 0) { JSONArray reversed = new JSONArray(); for (int i = result.length()-1; i >= 0; i--) reversed.put(result.optJSONObject(i)); return reversed; }
        return result;
    }
    public static synchronized void trimConfiguredRecords(Context context) {
        // Applies the current per-scope limits, for example after a setting changes.
        for (String scope : new String[]{SMS, EMAIL, CLIPBOARD}) trimRecords(context, scope);
    }
    /**
     * Keeps the newest N records of the scope for this account, where N comes from the configured
     * limit. LIMIT -1 OFFSET N selects every row after the first N; with a limit of 100 and 130
     * rows, the 30 oldest are deleted. SMS rows pending in the outbox are neither counted nor
     * deleted.
     */
    private static void trimRecords(Context context, String scope) {
        SQLiteDatabase db = getDatabase(context).getWritableDatabase();
        String extra=SMS.equals(scope)?" AND COALESCE(event_key,'') NOT IN "
                + "(SELECT 'local:' || message_id FROM sms_outbox WHERE scope_key=?)":"";
        List<Object> args=new ArrayList<>();args.add(scope);
        args.add(scopeKey(context));
        if (SMS.equals(scope)) args.add(scopeKey(context));
        args.add(SyncPreferences.getRecordLimit(context, scope));
        db.execSQL("DELETE FROM sync_event WHERE id IN (SELECT id FROM sync_event "
                + "WHERE scope=? AND account_scope=? AND is_record=1"+extra+" ORDER BY "
                + (CLIPBOARD.equals(scope)?"event_time DESC,source_device COLLATE BINARY DESC,"
                +"summary COLLATE BINARY DESC":"event_time DESC,id DESC")+" LIMIT -1 OFFSET ?)",
                args.toArray());
        notifyChanged(scope);
    }

    public static synchronized void markSmsSubmitted(Context context, String messageId, JSONObject data) throws JSONException {
        // Works on a copy so the caller's object is not changed; nothing happens if the message is
        // not queued for this account.
        data = new JSONObject(data.toString());
        data.put("replayed", true);
        ContentValues values = new ContentValues();
        values.put("payload", data.toString());
        getDatabase(context).getWritableDatabase().update("sms_outbox", values, "message_id=? AND scope_key=?",
                new String[]{messageId,scopeKey(context)});
    }
    /**
     * A name-based UUID over the UTF-8 bytes gives equal content an equal hash. The resulting key
     * "clipboard:<baseUrl>|<user>|<origin>|<hash>" is what recoverAccountScope splits back into
     * the account.
     */
    public static String clipboardRecordKey(Context context, String origin, String content) {
        String hash = UUID.nameUUIDFromBytes(
                content.getBytes(StandardCharsets.UTF_8)).toString();
        return "clipboard:" + scopeKey(context) + "|" + origin + "|" + hash;
    }
    /**
     * The first call builds the helper, then migrates and sanitizes; each of those steps also
     * checks its own preference flag, so it does its work once per install.
     */
    private static synchronized EventDatabase getDatabase(Context context) {
        if (database == null) {
            database = new EventDatabase(context.getApplicationContext());
            migrateLegacyEvents(context.getApplicationContext(), database);
            sanitizeSavedDiagnostics(context.getApplicationContext(), database);
        }
        return database;
    }
    /**
     * Applies a chain of regex scrubs: the text after an exception class name and colon,
     * everything from a content-style label to the end, labelled descriptions up to a separator,
     * e-mail addresses, 11-digit mobile numbers starting with 1 and then 3 to 9, and Windows,
     * content, file and storage paths. Example: "java.io.IOException: timeout" keeps the class
     * name and replaces the text after the colon with a hidden marker.
     */
    public static String privateLogDetail(String detail) {
        if (detail == null) return "";
        detail = detail.replaceAll("(?m)^(\\s*(?:(?:Caused by|Suppressed):\\s*)?"
                + "[\\w.$]+(?:Exception|Error)):[^\\r\\n]*", "$1: 详情已隐藏")
                .replaceAll("(?:内容详情|内容|正文|发件人|收件人|主题|验证码)\\s*[:：][\\s\\S]*$",
                        "敏感详情：已隐藏")
                .replaceAll("(?:来源|本机号码|SIM|设备名称|文件名|本机路径)\\s*[:：=][^；\\r\\n]*",
                        "敏感描述：已隐藏")
                .replaceAll("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}", "[邮箱已隐藏]")
                .replaceAll("(?<!\\d)1[3-9]\\d{9}(?!\\d)", "[号码已隐藏]")
                .replaceAll("(?:[A-Za-z]:[\\\\/]|content://|file://|/storage/)[^；\\r\\n]*",
                        "[本机路径已隐藏]");
        if (detail.trim().startsWith("{") || detail.trim().startsWith("[")
                && !detail.startsWith("[号码") && !detail.startsWith("[邮箱")
                && !detail.startsWith("[本机")) return "响应详情已隐藏";
        return detail;
    }
    /**
     * Re-applies privateLogDetail to every saved diagnostic in a single transaction, and sets the
     * flag only afterwards.
     */
    private static void sanitizeSavedDiagnostics(
            Context context, EventDatabase database) {
        SharedPreferences legacy = context.getSharedPreferences(LEGACY_NAME, Context.MODE_PRIVATE);
        if (legacy.getBoolean("diagnostic_privacy_v1", false)) return;
        SQLiteDatabase db = database.getWritableDatabase();
        db.beginTransaction();
        try (Cursor rows = db.query("sync_event",
                new String[]{"id", "summary", "detail"}, "is_record=0",
                null, null, null, null)) {
            while (rows.moveToNext()) {
                ContentValues values = new ContentValues();
                values.put("summary", privateLogDetail(rows.getString(1)));
                values.put("detail", privateLogDetail(rows.getString(2)));
                db.update("sync_event", values, "id=?",
                        new String[]{Long.toString(rows.getLong(0))});
            }
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
        legacy.edit().putBoolean("diagnostic_privacy_v1", true).apply();
    }
    /**
     * Copies legacy JSON events into the table in one transaction. On failure it logs and returns
     * without setting the flag, so the migration retries on the next start. Migrated rows keep the
     * empty default account scope and no key, so non-SYSTEM rows among them match no
     * account-scoped query.
     */
    private static void migrateLegacyEvents(Context context, EventDatabase database) {
        SharedPreferences legacy = context.getSharedPreferences(LEGACY_NAME, Context.MODE_PRIVATE);
        if (legacy.getBoolean(LEGACY_MIGRATED, false)) return;
        SQLiteDatabase db = database.getWritableDatabase();
        db.beginTransaction();
        try {
            JSONArray array = new JSONArray(legacy.getString(LEGACY_EVENTS, "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject event = array.optJSONObject(i);
                if (event == null) continue;
                ContentValues values = new ContentValues();
                // A missing scope is guessed from keywords in the type.
                values.put("scope", event.optString("scope", scopeOf(event.optString("type"))));
                values.put("event_type", event.optString("type", "历史事件"));
                String detail = event.optString("detail");
                values.put("summary", legacySummary(values.getAsString("scope"), values.getAsString("event_type"), detail));
                values.put("detail", detail == null ? "" : detail);
                values.put("is_record", isSyncRecord(values.getAsString("scope"), values.getAsString("event_type")) ? 1 : 0);
                values.put("event_time", event.optLong("time", System.currentTimeMillis()));
                db.insert("sync_event", null, values);
            }
            db.execSQL("DELETE FROM sync_event WHERE is_record=0 "
                    + "AND id NOT IN (SELECT id FROM sync_event WHERE is_record=0 "
                    + "ORDER BY event_time DESC,id DESC LIMIT " + MAX_DIAGNOSTIC_LOGS + ")");
            db.setTransactionSuccessful();
        } catch (Exception error) {
            Log.e("TelnovexSyncEvent", "旧日志迁移失败", error);
            return;
        } finally { db.endTransaction(); }
        // The legacy array is removed only after a successful commit.
        legacy.edit().remove(LEGACY_EVENTS).putBoolean(LEGACY_MIGRATED, true).apply();
    }
    private static void notifyChanged(String scope) { for (Listener listener : listeners) listener.onChanged(scope); }
    /**
     * Keyword checks run in order, so a type naming both clipboard and SMS maps to CLIPBOARD, and
     * anything unmatched maps to SYSTEM.
     */
    private static String scopeOf(String type) {
        if (type != null && type.contains("剪贴板")) return CLIPBOARD;
        if (type != null && type.contains("邮件")) return EMAIL;
        if (type != null && type.contains("备份")) return BACKUP;
        return type != null && (type.contains("短信") || type.contains("验证码")) ? SMS : SYSTEM;
    }
    /**
     * Same rule the version 2 upgrade uses to backfill is_record.
     */
    private static boolean isSyncRecord(String scope, String type) {
        if (SMS.equals(scope)) return type != null && type.startsWith("实时短信");
        if (EMAIL.equals(scope)) return true;
        return CLIPBOARD.equals(scope) && type != null && (type.contains("已发送") || type.contains("已接收") || type.contains("测试成功"));
    }
    /**
     * Strips the label prefix the way the version 3 upgrade does: clipboard keeps the text after
     * the first newline, other records the text after the first full-width colon; text without the
     * separator is kept whole.
     */
    private static String legacySummary(String scope, String type, String detail) {
        if (isSyncRecord(scope, type)) {
            if (CLIPBOARD.equals(scope)) { int index = detail == null ? -1 : detail.indexOf('\n'); if (index >= 0) return detail.substring(index + 1); }
            else { int index = detail == null ? -1 : detail.indexOf('：'); if (index >= 0) return detail.substring(index + 1); }
        }
        return detail;
    }
    /**
     * onCreate builds the base table and then runs the same helpers the upgrades use, so fresh and
     * upgraded installs end with the same schema at version 7.
     */
    private static class EventDatabase extends SQLiteOpenHelper {
        EventDatabase(Context context) { super(context, "telnovex_sync_events.db", null, 7); }
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE sync_event (id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "scope TEXT NOT NULL, event_type TEXT NOT NULL, summary TEXT NOT NULL, detail TEXT NOT NULL, "
                    + "is_record INTEGER NOT NULL DEFAULT 0, event_time INTEGER NOT NULL)");
            db.execSQL("CREATE INDEX idx_sync_event_scope_time ON sync_event(scope, event_time DESC)");
            createMessageStorage(db);
            createSourceFields(db); createAccountScope(db);
        }
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Version 2 adds is_record and marks existing sync records.
            if (oldVersion < 2) { db.execSQL("ALTER TABLE sync_event ADD COLUMN is_record INTEGER NOT NULL DEFAULT 0"); db.execSQL("UPDATE sync_event SET is_record = 1 WHERE (scope = 'SMS' AND event_type LIKE '实时短信%') OR (scope = 'CLIPBOARD' AND (event_type LIKE '%已发送%' OR event_type LIKE '%已接收%' OR event_type LIKE '%测试成功%'))"); }
            if (oldVersion < 3) {
                db.execSQL("UPDATE sync_event SET summary = substr(summary, instr(summary, char(10)) + 1) WHERE scope = 'CLIPBOARD' AND is_record = 1 AND instr(summary, char(10)) > 0");
                db.execSQL("UPDATE sync_event SET summary = substr(summary, instr(summary, '：') + 1) WHERE scope = 'SMS' AND is_record = 1 AND instr(summary, '：') > 0");
            }
            if (oldVersion < 4) createMessageStorage(db);
            if (oldVersion < 5) createSourceFields(db);
            // Version 6 removes a four-character prefix from event types.
            if (oldVersion < 6) db.execSQL("UPDATE sync_event SET event_type=substr(event_type,5) WHERE substr(event_type,1,4)='新 · '");
            // Version 7 adds the account column and then fills it from keys and file details.
            if (oldVersion < 7) { createAccountScope(db); restoreAccountScopes(db); }
        }
        private void createAccountScope(SQLiteDatabase db) {
            db.execSQL("ALTER TABLE sync_event ADD COLUMN account_scope TEXT NOT NULL DEFAULT ''");
            db.execSQL("CREATE INDEX idx_sync_event_account_time ON sync_event(account_scope,scope,event_time DESC)");
        }
        /**
         * Rows whose account cannot be recovered keep ''. Local SMS rows fall back to the
         * scope_key of their outbox entry, found by the id after the "local:" prefix.
         */
        private void restoreAccountScopes(SQLiteDatabase db) {
            try (Cursor rows = db.query("sync_event", new String[]{"id", "scope", "event_key", "detail"}, null, null, null, null, null)) {
                while (rows.moveToNext()) {
                    String account = recoverAccountScope(rows.getString(1), rows.getString(2), rows.getString(3));
                    if (account.isEmpty() && rows.getString(2) != null && rows.getString(2).startsWith("local:"))
                        try (Cursor outbox = db.query("sms_outbox", new String[]{"scope_key"}, "message_id=?", new String[]{rows.getString(2).substring(6)}, null, null, null)) { if (outbox.moveToFirst()) account = outbox.getString(0); }
                    if (account.isEmpty()) continue;
                    ContentValues values = new ContentValues(); values.put("account_scope", account);
                    db.update("sync_event", values, "id=?", new String[]{String.valueOf(rows.getLong(0))});
                    if ("FILE".equals(rows.getString(1))) restoreFileKey(db, rows.getLong(0), account, rows.getString(3));
                }
            }
        }
        /**
         * Gives a FILE row the key "file:<account>|<fileId>". If another row already holds that
         * key, fields missing there are copied from this row, plus localUri when the other row had
         * none (it is then marked downloaded), and this row is deleted. Unparsable JSON leaves the
         * row untouched.
         */
        private void restoreFileKey(SQLiteDatabase db, long currentId, String account, String detail) {
            try {
                JSONObject saved = new JSONObject(detail); String fileId = saved.optString("fileId");
                if (fileId.isEmpty() || !account.equals(saved.optString("accountScope"))) return;
                String key = "file:" + account + "|" + fileId;
                try (Cursor existing = db.query("sync_event", new String[]{"id", "detail", "event_type"}, "event_key=?", new String[]{key}, null, null, null)) {
                    // When the key already belongs to this same row, the else branch just rewrites
                    // the same key.
                    if (existing.moveToFirst() && existing.getLong(0) != currentId) {
                        JSONObject current = new JSONObject(existing.getString(1)); if (!account.equals(current.optString("accountScope"))) return;
                        boolean improveLocalUri = current.optString("localUri").isEmpty() && !saved.optString("localUri").isEmpty();
                        for (Iterator<String> keys = saved.keys(); keys.hasNext(); ) { String name = keys.next(); if (!current.has(name) || ("localUri".equals(name) && improveLocalUri)) current.put(name, saved.get(name)); }
                        ContentValues values = new ContentValues(); values.put("account_scope", account); values.put("detail", current.toString());
                        if (improveLocalUri) values.put("event_type", "文件已下载"); db.update("sync_event", values, "id=?", new String[]{String.valueOf(existing.getLong(0))});
                        db.delete("sync_event", "id=?", new String[]{String.valueOf(currentId)});
                    } else {
                        ContentValues values = new ContentValues(); values.put("event_key", key); db.update("sync_event", values, "id=?", new String[]{String.valueOf(currentId)});
                    }
                }
            } catch (JSONException error) { Log.w("TelnovexSyncEvent", "文件记录归属无法确认，保留原记录"); }
        }
        private void createSourceFields(SQLiteDatabase db) {
            db.execSQL("ALTER TABLE sync_event ADD COLUMN source_device TEXT NOT NULL DEFAULT ''");
            db.execSQL("ALTER TABLE sync_event ADD COLUMN source_name TEXT NOT NULL DEFAULT ''");
        }
        private void createMessageStorage(SQLiteDatabase db) {
            // The key is nullable, and SQLite's unique index allows many NULLs, so keyless
            // diagnostic rows never collide.
            db.execSQL("ALTER TABLE sync_event ADD COLUMN event_key TEXT");
            db.execSQL("CREATE UNIQUE INDEX idx_sync_event_key ON sync_event(event_key)");
            db.execSQL("CREATE TABLE sms_outbox(message_id TEXT PRIMARY KEY,payload TEXT NOT NULL,"
                    + "scope_key TEXT NOT NULL,attempts INTEGER NOT NULL DEFAULT 0)");
        }
    }

    public static String recoverAccountScope(String scope, String eventKey, String detail) {
        if ("FILE".equals(scope) && detail != null)
            try { return new JSONObject(detail).optString("accountScope"); }
            catch (JSONException error) { return ""; }
        if (eventKey == null) return "";
        if (eventKey.startsWith("sms:") || eventKey.startsWith("remote:")
                || eventKey.startsWith("clipboard:")) {
            String[] parts = eventKey.substring(eventKey.indexOf(':') + 1).split("\\|", -1);
            return parts.length >= 3 && !parts[0].isEmpty() && !parts[1].isEmpty()
                    ? parts[0] + "|" + parts[1] : "";
        }
        if (eventKey.startsWith("email:")) {
            String body = eventKey.substring(6);
            int uidSplit = body.lastIndexOf(':');
            if (uidSplit <= 0) return "";
            String mailbox = body.substring(0, uidSplit);
            int mailSplit = mailbox.lastIndexOf(':');
            if (mailSplit > 0 && mailSplit < mailbox.length() - 1)
                return mailbox.substring(0, mailSplit) + "|" + mailbox.substring(mailSplit + 1);
        }
        return "";
    }
}
