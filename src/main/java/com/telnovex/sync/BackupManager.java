/*
 * Backs up the device's contacts, call log and SMS to a sync server as resumable snapshots.
 * uploadAll checks the selection, login, permissions and the backup connection, then runs each
 * selected type in turn. For each type, a SnapshotWriter streams cursor rows into a local batch
 * file of JSON lines with at most 50 items each, plus a metadata file. sendSnapshot then replays
 * them through begin, batch and complete operations over the shared backup SyncWsClient. Local
 * files survive a failed run, are resumed before that type's next snapshot, and are deleted only
 * once the server confirms the full count; every step checks that the token and server/user scope
 * captured at construction are still current. updateBackupSchedule separately enqueues or cancels
 * the periodic WorkManager job.
 */
package com.telnovex.sync;

import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.util.AtomicFile;
import android.util.JsonReader;
import android.util.JsonToken;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public class BackupManager {
    /**
     * Static, so it is shared by every instance: an uploadAll call made while any run is active
     * returns false at once instead of running alongside it.
     */
    private static final AtomicBoolean RUNNING = new AtomicBoolean(false);
    private final Context context;
    /**
     * Read once here; isCurrentAccount compares it with the stored token so a run stops after
     * logout or a login change.
     */
    private final String loginToken;
    /**
     * Base URL and username joined by "|"; besides the account check, it is hashed into the
     * pending file names so each server and user pair keeps its own resumable snapshots.
     */
    private final String accountScope;
    private final boolean smsSelected;
    private final boolean contactsSelected;
    private final boolean callsSelected;
    private final ProgressListener progressListener;
    /**
     * Per-type result lines keyed by type, plus "RESULT" for a whole-run failure; insertion order
     * is kept so resultSummary lists them in the order the types ran.
     */
    private final Map<String, String> summaries = new LinkedHashMap<>();
    /**
     * Holds {checked, unchanged} pairs for successful types only; unchanged is -1 when the server
     * omitted its insert/update/skip counts.
     */
    private final Map<String, int[]> counts = new LinkedHashMap<>();

    public interface ProgressListener {
        void onProgress(String message);
    }

    public BackupManager(
            Context context,
            boolean smsSelected,
            boolean contactsSelected,
            boolean callsSelected,
            ProgressListener progressListener) {
        // Only the application context is kept, so this object does not hold a reference to a
        // shorter-lived Activity or Service.
        this.context = context.getApplicationContext();
        this.loginToken = SyncPreferences.getToken(this.context);
        this.accountScope = SyncPreferences.getBaseUrl(this.context)
                + "|"
                + SyncPreferences.getUsername(this.context);
        this.smsSelected = smsSelected;
        this.contactsSelected = contactsSelected;
        this.callsSelected = callsSelected;
        this.progressListener = progressListener;
    }

    public String resultSummary() {
        return String.join("\n", summaries.values());
    }

    /**
     * Sums counts over the types that succeeded. With CONTACT {120, 100} and CALL {30, 30},
     * checked is 150, saved is 130 and the message reports 20 stored. If CALL were {30, -1},
     * complete turns false and the message says the cloud gave no full statistics instead.
     */
    public String completionMessage(boolean allSucceeded) {
        int checked = 0;
        int saved = 0;
        boolean complete = true;
        for (int[] count : counts.values()) {
            checked += count[0];
            if (count[1] < 0) {
                complete = false;
            } else {
                saved += count[1];
            }
        }
        return allSucceeded
                ? "备份完成：核对 " + checked + " 条"
                + (complete ? "，未变化 " + saved + " 条，本次入库 " + (checked - saved) + " 条" : "，云端未提供完整入库统计")
                : "备份未全部完成，请查看备份日志";
    }

    /**
     * The listener is optional; with null, progress lines are dropped.
     */
    private void progress(String message) {
        if (progressListener != null) {
            progressListener.onProgress(message);
        }
    }

    /**
     * Runs the whole backup synchronously on the calling thread. Returns true only if every
     * selected type finished; false also covers the case where another run already holds RUNNING.
     */
    public boolean uploadAll() {
        if (!RUNNING.compareAndSet(false, true)) {
            return false;
        }
        boolean allSucceeded = true;
        try {
            // Fails fast if the thread is already interrupted or the account changed since
            // construction.
            ensureCurrentAccount();
            if (!smsSelected && !contactsSelected && !callsSelected) {
                throw new IOException("未选择备份内容");
            }
            if (loginToken.isEmpty()) {
                throw new IOException("请先登录后再备份");
            }
            if ((smsSelected && !PermissionHelper.hasBackupPermissionsForType(context, "SMS"))
                    || (contactsSelected && !PermissionHelper.hasBackupPermissionsForType(context, "CONTACT"))
                    || (callsSelected && !PermissionHelper.hasBackupPermissionsForType(context, "CALL"))) {
                throw new IOException("缺少所选数据的读取权限");
            }
            SyncEventStore.add(context, "备份开始", "正在分段核对所选数据");
            SyncWsClient client = SyncWsClient.getBackupInstance(context);
            // Waits up to 10 seconds for the backup socket; each later operation waits again on
            // its own.
            if (!client.waitForBackupConnection(10000L)) {
                throw new IOException("未连接到同步服务");
            }
            // Types run as contacts, call log, SMS. In each later condition the upload call is
            // evaluated first, so an earlier type's failure does not skip the later ones; it only
            // keeps allSucceeded false.
            if (contactsSelected && !uploadContacts()) {
                allSucceeded = false;
            }
            if (callsSelected && (!uploadCallLogs() || !allSucceeded)) {
                allSucceeded = false;
            }
            if (smsSelected && (!uploadSms() || !allSucceeded)) {
                allSucceeded = false;
            }
            SyncEventStore.add(
                    context,
                    allSucceeded ? "备份完成" : "备份失败",
                    resultSummary());
        } catch (Exception error) {
            // The checks above and account changes raised as IOException end here; the RESULT
            // entry makes the reason show up in resultSummary.
            allSucceeded = false;
            SyncEventStore.addError(context, "BACKUP", "备份执行失败", error);
            summaries.put("RESULT", "备份未完成：" + error.getMessage());
        } finally {
            // Always releases the backup connection and clears RUNNING, even when a check threw
            // before any upload, so the next run can start.
            SyncWsClient.getBackupInstance(context).finishBackupConnection();
            RUNNING.set(false);
        }
        return allSucceeded;
    }

    public static boolean isRunning() {
        return RUNNING.get();
    }

    /**
     * True when at least one data type is enabled in preferences; updateBackupSchedule uses it to
     * decide whether a job is needed at all.
     */
    public static boolean hasSelectedTypes(Context context) {
        return SyncPreferences.isBackupSmsEnabled(context)
                || SyncPreferences.isBackupContactsEnabled(context)
                || SyncPreferences.isBackupCallLogEnabled(context);
    }

    /**
     * Reads every schedule setting each time and replaces the existing job, so re-running it after
     * a settings change brings the job in line with them.
     */
    public static void updateBackupSchedule(Context context) {
        WorkManager manager = WorkManager.getInstance(context);
        // No token, no selected type, or auto backup switched off removes the job under the same
        // unique name instead of scheduling it.
        if (SyncPreferences.getToken(context).isEmpty()
                || !hasSelectedTypes(context)
                || !SyncPreferences.isAutoBackupEnabled(context)) {
            manager.cancelUniqueWork("telnovex-sync-backup");
            return;
        }
        int intervalDays = SyncPreferences.getBackupIntervalDays(context);
        int weeklyDay = SyncPreferences.getBackupWeeklyDay(context);
        String type = SyncPreferences.getBackupScheduleType(context);
        boolean weekly = "WEEKLY".equals(type);
        // Weekly repeats every 7 days, CUSTOM uses the stored interval in days, and any other type
        // repeats daily.
        int repeatInterval = weekly ? 7 : ("CUSTOM".equals(type) ? intervalDays : 1);
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        Calendar now = Calendar.getInstance();
        Calendar firstRun = (Calendar) now.clone();
        if (weekly) {
            // Next chosen weekday at 03:00; a week later if today's slot has passed.
            int daysUntil = (weeklyDay - now.get(Calendar.DAY_OF_WEEK) + 7) % 7;
            if (daysUntil == 0 && now.get(Calendar.HOUR_OF_DAY) >= 3) {
                daysUntil = 7;
            }
            firstRun.add(Calendar.DAY_OF_YEAR, daysUntil);
            firstRun.set(Calendar.HOUR_OF_DAY, 3);
            firstRun.set(Calendar.MINUTE, 0);
            firstRun.set(Calendar.SECOND, 0);
            firstRun.set(Calendar.MILLISECOND, 0);
        }
        // Non-weekly schedules first run one full interval after this call, not immediately;
        // weekly ones wait until the computed 03:00 slot, clamped at zero.
        long initialDelay = weekly
                ? Math.max(0L, firstRun.getTimeInMillis() - now.getTimeInMillis())
                : TimeUnit.DAYS.toMillis(repeatInterval);
        // Runs only with a network connection; the UPDATE policy replaces the settings of an
        // already enqueued job with this name.
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(
                BackupWorker.class, repeatInterval, TimeUnit.DAYS)
                .setInitialDelay(initialDelay, TimeUnit.MILLISECONDS)
                .setConstraints(constraints)
                .build();
        manager.enqueueUniquePeriodicWork(
                "telnovex-sync-backup", ExistingPeriodicWorkPolicy.UPDATE, request);
    }

    /**
     * A pending snapshot from an earlier run is sent first, and if that fails no new snapshot is
     * taken. After a successful resume, a fresh full snapshot is still built and sent.
     */
    private boolean uploadContacts() {
        if (hasPendingSnapshot("CONTACT") && !resumePendingSnapshot("CONTACT")) {
            return false;
        }
        // Resources close in reverse order: the cursor first, then the writer, which discards the
        // partial batch file if finish was not reached.
        try (SnapshotWriter writer = new SnapshotWriter("CONTACT");
             Cursor cursor = context.getContentResolver().query(
                     ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                     new String[]{
                             ContactsContract.CommonDataKinds.Phone._ID,
                             ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                             ContactsContract.CommonDataKinds.Phone.NUMBER,
                             ContactsContract.CommonDataKinds.Phone.CONTACT_LAST_UPDATED_TIMESTAMP
                     }, null, null, null)) {
            if (cursor == null) {
                throw new IllegalStateException("系统未返回联系人数据");
            }
            // One item per phone data row, so a contact with two numbers counts twice.
            while (cursor.moveToNext()) {
                writer.add(new JSONObject()
                        .put("sourceId", cursor.getString(0))
                        .put("name", cursor.getString(1))
                        .put("number", cursor.getString(2))
                        .put("updatedAt", cursor.getLong(3)));
            }
            // Contacts without any number are added separately; the "contact:" prefix keeps their
            // contact-table ids apart from the phone row ids used above.
            try (Cursor noNumberCursor = context.getContentResolver().query(
                    ContactsContract.Contacts.CONTENT_URI,
                    new String[]{
                            ContactsContract.Contacts._ID,
                            ContactsContract.Contacts.DISPLAY_NAME,
                            ContactsContract.Contacts.CONTACT_LAST_UPDATED_TIMESTAMP
                    },
                    ContactsContract.Contacts.HAS_PHONE_NUMBER + "=0",
                    null,
                    null)) {
                if (noNumberCursor == null) {
                    throw new IllegalStateException("系统未返回无号码联系人数据");
                }
                while (noNumberCursor.moveToNext()) {
                    writer.add(new JSONObject()
                            .put("sourceId", "contact:" + noNumberCursor.getString(0))
                            .put("name", noNumberCursor.getString(1))
                            .put("number", "")
                            .put("updatedAt", noNumberCursor.getLong(2)));
                }
            }
            // finish commits the batch file and writes the metadata before sending, so an
            // interrupted upload can be resumed on a later run.
            return sendSnapshot("CONTACT", writer.finish());
        } catch (Exception error) {
            // Any read, write or send failure, including an account switch, becomes a recorded
            // per-type failure instead of ending the whole run.
            return typeFailed("CONTACT", error);
        }
    }

    /**
     * Same flow as uploadContacts: resume any pending call-log snapshot, then stream every call
     * row into a new one.
     */
    private boolean uploadCallLogs() {
        if (hasPendingSnapshot("CALL") && !resumePendingSnapshot("CALL")) {
            return false;
        }
        try (SnapshotWriter writer = new SnapshotWriter("CALL");
             Cursor cursor = context.getContentResolver().query(
                     CallLog.Calls.CONTENT_URI,
                     new String[]{
                             CallLog.Calls._ID,
                             CallLog.Calls.NUMBER,
                             CallLog.Calls.TYPE,
                             CallLog.Calls.DATE,
                             CallLog.Calls.DURATION
                     }, null, null, null)) {
            if (cursor == null) {
                throw new IOException("系统未返回通话记录数据");
            }
            while (cursor.moveToNext()) {
                writer.add(new JSONObject()
                        .put("sourceId", cursor.getString(0))
                        .put("number", cursor.getString(1))
                        .put("type", cursor.getInt(2))
                        .put("date", cursor.getLong(3))
                        .put("duration", cursor.getLong(4)));
            }
            return sendSnapshot("CALL", writer.finish());
        } catch (Exception error) {
            return typeFailed("CALL", error);
        }
    }

    /**
     * Same flow for SMS; card details are loaded once before the query and passed to
     * SmsCardInfo.enrich for each message.
     */
    private boolean uploadSms() {
        if (hasPendingSnapshot("SMS") && !resumePendingSnapshot("SMS")) {
            return false;
        }
        Map<Integer, JSONObject> cards = SmsCardInfo.loadCards(context);
        try (SnapshotWriter writer = new SnapshotWriter("SMS");
             Cursor cursor = context.getContentResolver().query(
                     Telephony.Sms.CONTENT_URI,
                     new String[]{
                             Telephony.Sms._ID,
                             Telephony.Sms.ADDRESS,
                             Telephony.Sms.BODY,
                             Telephony.Sms.DATE,
                             Telephony.Sms.SUBSCRIPTION_ID,
                             Telephony.Sms.DATE_SENT
                     }, null, null, null)) {
            if (cursor == null) {
                throw new IOException("系统未返回短信数据");
            }
            while (cursor.moveToNext()) {
                // A NULL subscription id is stored as -1 rather than the 0 that getInt returns for
                // NULL.
                JSONObject item = new JSONObject()
                        .put("sourceId", cursor.getString(0))
                        .put("address", cursor.getString(1))
                        .put("body", cursor.getString(2))
                        .put("receivedAt", cursor.getLong(3))
                        .put("subscriptionId", cursor.isNull(4) ? -1 : cursor.getInt(4))
                        .put("sentAt", cursor.getLong(5));
                SmsCardInfo.enrich(item, cards);
                writer.add(item);
            }
            return sendSnapshot("SMS", writer.finish());
        } catch (Exception error) {
            return typeFailed("SMS", error);
        }
    }

    /**
     * Always returns false so callers can return its result directly. The summary is recorded in
     * any case, but preferences and the event log are touched only if the account is still
     * current, so a newly active account is not marked with another account's failure.
     */
    private boolean typeFailed(String type, Exception error) {
        String message = label(type) + "备份未完成：" + error.getMessage();
        summaries.put(type, message);
        if (isCurrentAccount()) {
            SyncPreferences.markBackupType(context, type, false, 0);
            SyncEventStore.addError(context, "BACKUP", message, error);
        }
        return false;
    }

    /**
     * Streams items into the type's batch file as lines of at most 50 JSON objects and, on finish,
     * writes the metadata that sendSnapshot and resumption read. A writer must end in finish or
     * close; until finishWrite, the file under the base name keeps its earlier committed content.
     */
    private final class SnapshotWriter implements AutoCloseable {
        private final String type;
        private final AtomicFile dataFile;
        private final FileOutputStream output;
        private final BufferedWriter writer;
        /**
         * Items not yet written; replaced with a fresh array after each flush.
         */
        private JSONArray batch = new JSONArray();
        /**
         * Total items added, which becomes expectedCount.
         */
        private int count;
        private boolean finished;

        SnapshotWriter(String type) throws Exception {
            this.type = type;
            dataFile = batchFile(type);
            // Starts an AtomicFile write, so new content is not visible under the base name until
            // finishWrite.
            output = dataFile.startWrite();
            writer = new BufferedWriter(new OutputStreamWriter(output, StandardCharsets.UTF_8));
            progress("正在读取" + label(type) + "…");
        }

        void add(JSONObject item) throws Exception {
            // Checked on every item, so a long read stops soon after logout, an account switch or
            // an interrupt.
            ensureCurrentAccount();
            batch.put(item);
            count++;
            // Batches are flushed at exactly 50, so every line but the last holds 50 items, which
            // matches the limit sendSnapshot enforces.
            if (batch.length() == 50) {
                flushBatch();
                progress("正在读取" + label(type) + "：" + count + " 条");
            }
        }

        void flushBatch() throws Exception {
            // An empty batch writes no line, so a snapshot of 0 items has an empty file and
            // batchCount (0 + 49) / 50 = 0.
            if (batch.length() == 0) {
                return;
            }
            writer.write(batch.toString());
            writer.newLine();
            batch = new JSONArray();
        }

        JSONObject finish() throws Exception {
            return finish(UUID.randomUUID().toString(), true);
        }

        /**
         * Order matters: the batch file is committed before the metadata, so existing metadata
         * always refers to finished batches. batchCount is a ceiling division; for example, 120
         * items gives (120 + 49) / 50 = 3 lines of 50, 50 and 20.
         */
        JSONObject finish(String snapshotId, boolean full) throws Exception {
            ensureCurrentAccount();
            flushBatch();
            writer.flush();
            dataFile.finishWrite(output);
            // Marks the data file as committed so close does not call failWrite on it.
            finished = true;
            JSONObject snapshot = new JSONObject()
                    .put("snapshotId", snapshotId)
                    .put("full", full)
                    .put("expectedCount", count)
                    .put("batchCount", (count + 49) / 50);
            AtomicFile metadata = pendingSnapshotFile(type);
            FileOutputStream metadataOutput = metadata.startWrite();
            try {
                metadataOutput.write(snapshot.toString().getBytes(StandardCharsets.UTF_8));
                metadata.finishWrite(metadataOutput);
            } catch (Exception error) {
                // Discards the partial metadata write and rethrows, so the caller records the type
                // as failed.
                metadata.failWrite(metadataOutput);
                throw error;
            }
            return snapshot;
        }

        @Override
        public void close() {
            // Without a completed finish, failWrite throws the new batch content away.
            if (!finished) {
                dataFile.failWrite(output);
            }
        }
    }

    /**
     * Lives next to the metadata file, with ".batches" appended to its name.
     */
    private AtomicFile batchFile(String type) {
        AtomicFile metadata = pendingSnapshotFile(type);
        return new AtomicFile(new File(
                metadata.getBaseFile().getPath() + ".batches"));
    }

    private AtomicFile pendingSnapshotFile(String type) {
        // A name-based UUID of the scope gives a stable, filename-safe key: the same server and
        // user always map to the same files.
        String scope = UUID.nameUUIDFromBytes(
                accountScope.getBytes(StandardCharsets.UTF_8)).toString();
        return new AtomicFile(new File(context.getFilesDir(),
                "backup-pending-" + scope + "-" + type + ".json"));
    }

    private boolean hasPendingSnapshot(String type) {
        File base = pendingSnapshotFile(type).getBaseFile();
        // Also counts a leftover ".bak" file, since AtomicFile.openRead can recover the base file
        // from it.
        return base.exists() || new File(base.getPath() + ".bak").exists();
    }

    /**
     * Returns true only when the stored snapshot was fully confirmed; any read or send error,
     * including malformed metadata, goes through typeFailed.
     */
    private boolean resumePendingSnapshot(String type) {
        try {
            JSONObject snapshot = readSnapshot(type);
            SyncEventStore.add(context, "BACKUP", "继续未完成备份", label(type));
            return sendSnapshot(type, snapshot);
        } catch (Exception error) {
            return typeFailed(type, error);
        }
    }

    /**
     * Parses the metadata with a streaming reader and copies plain fields as they are. An inline
     * "items" array, if present, is written through a new SnapshotWriter into the batch file. That
     * writer's finish then rewrites the metadata with the stored snapshotId and full flag and the
     * recounted totals.
     */
    private JSONObject readSnapshot(String type) throws Exception {
        try (JsonReader reader = new JsonReader(new InputStreamReader(
                pendingSnapshotFile(type).openRead(), StandardCharsets.UTF_8))) {
            JSONObject snapshot = new JSONObject();
            SnapshotWriter items = null;
            try {
                reader.beginObject();
                while (reader.hasNext()) {
                    String name = reader.nextName();
                    if ("items".equals(name)) {
                        // Inline items are rewritten into the batch file.
                        items = new SnapshotWriter(type);
                        reader.beginArray();
                        while (reader.hasNext()) {
                            // Each inline item must be a JSON object; anything else fails the cast
                            // and with it the resume.
                            items.add((JSONObject) readValue(reader));
                        }
                        reader.endArray();
                    } else {
                        snapshot.put(name, readValue(reader));
                    }
                }
                reader.endObject();
                if (items == null) {
                    return snapshot;
                }
                // snapshotId and full are read only after the whole object, so their position
                // relative to "items" does not matter.
                return items.finish(
                        snapshot.getString("snapshotId"), snapshot.getBoolean("full"));
            } finally {
                // Closing discards the new batch file when finish did not complete.
                if (items != null) {
                    items.close();
                }
            }
        }
    }

    /**
     * Rebuilds a JSON value token by token: objects recursively, null as JSONObject.NULL,
     * booleans, numbers as long, and everything else read as a string.
     */
    private Object readValue(JsonReader reader) throws Exception {
        JsonToken token = reader.peek();
        if (token == JsonToken.BEGIN_OBJECT) {
            JSONObject object = new JSONObject();
            reader.beginObject();
            while (reader.hasNext()) {
                object.put(reader.nextName(), readValue(reader));
            }
            reader.endObject();
            return object;
        }
        if (token == JsonToken.NULL) {
            reader.nextNull();
            return JSONObject.NULL;
        }
        if (token == JsonToken.BOOLEAN) {
            return reader.nextBoolean();
        }
        if (token == JsonToken.NUMBER) {
            // Ids, counts and timestamps written by this class are integers, so long keeps them
            // exact.
            return reader.nextLong();
        }
        return reader.nextString();
    }

    /**
     * Uploads one snapshot in three steps: begin, the batches the server lacks, then complete.
     * Returns true after the server confirms every item and false when the server reports the
     * snapshot cleared. Throws on any mismatch, so the local files stay for a later resume.
     */
    private boolean sendSnapshot(String type, JSONObject snapshot) throws Exception {
        ensureCurrentAccount();
        int expectedCount = snapshot.getInt("expectedCount");
        int batchCount = snapshot.getInt("batchCount");
        String snapshotId = snapshot.getString("snapshotId");
        String beginText = label(type) + "：本次快照 " + expectedCount + " 条，开始上传核对";
        if ("CONTACT".equals(type)) {
            beginText += "（按号码记录计数，含无号码联系人）";
        }
        SyncEventStore.add(context, "BACKUP", "开始备份核对", beginText);
        progress(beginText);
        // mode is FULL for fresh snapshots; resumed ones pass on their stored full flag.
        JSONObject begin = sendBackupOperation("BACKUP_SNAPSHOT_BEGIN", new JSONObject()
                .put("snapshotId", snapshotId)
                .put("backupType", type)
                .put("mode", snapshot.getBoolean("full") ? "FULL" : "DELTA")
                .put("expectedCount", expectedCount)
                .put("batchCount", batchCount));
        if (!accepted(begin)) {
            throw new IOException("服务端未确认备份开始");
        }
        // CLEARED means the server dropped this snapshot. Local files are deleted and the type is
        // reported as not backed up, without throwing, so typeFailed and its error entry are not
        // triggered.
        if ("CLEARED".equals(begin.optString("status"))) {
            pendingSnapshotFile(type).delete();
            batchFile(type).delete();
            summaries.put(type, label(type) + "：旧备份已取消，可重新备份");
            SyncEventStore.add(context, "BACKUP", "旧备份已取消", label(type));
            return false;
        }
        // Batches the server already holds are not sent again.
        Set<Integer> received = new HashSet<>();
        // A missing receivedBatches array means no batch is skipped.
        JSONArray receivedBatches = begin.optJSONArray("receivedBatches");
        for (int i = 0; receivedBatches != null && i < receivedBatches.length(); i++) {
            received.add(receivedBatches.getInt(i));
        }
        int uploaded = 0;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                batchFile(type).openRead(), StandardCharsets.UTF_8))) {
            // Every line is still read and checked even for skipped batches, so the local count
            // check covers the whole file.
            for (int batchNumber = 0; batchNumber < batchCount; batchNumber++) {
                ensureCurrentAccount();
                String line = reader.readLine();
                if (line == null) {
                    throw new IOException("本机备份批次不完整");
                }
                JSONArray items = new JSONArray(line);
                // Each line must hold 1 to 50 items, and the running total may never pass
                // expectedCount. With 120 expected, lines of 50, 50 and 20 pass, while a fourth
                // line would fail the trailing check below.
                if (items.length() < 1 || items.length() > 50
                        || uploaded + items.length() > expectedCount) {
                    throw new IOException("本机备份批次数量不一致");
                }
                uploaded += items.length();
                // A begin status of COMPLETED means the server already has the whole snapshot, so
                // nothing is resent and only the local check runs.
                if (!"COMPLETED".equals(begin.optString("status"))
                        && !received.contains(batchNumber)) {
                    JSONObject batch = new JSONObject()
                            .put("snapshotId", snapshotId)
                            .put("batchNumber", batchNumber)
                            .put("items", items);
                    if (!accepted(sendBackupOperation("BACKUP_SNAPSHOT_BATCH", batch))) {
                        throw new IOException("服务端未确认第" + (batchNumber + 1) + "批");
                    }
                }
                // Reported for skipped batches as well, so the figure climbs to expectedCount on
                // resumed uploads too.
                progress(label(type) + "：云端已确认上传 " + uploaded + " / " + expectedCount + " 条");
            }
            // The summed items must equal expectedCount, and the file must have no line beyond
            // batchCount.
            if (uploaded != expectedCount || reader.readLine() != null) {
                throw new IOException("本机备份数量核对失败");
            }
        }
        progress(label(type) + "：正在等待云端核对…");
        JSONObject complete = sendBackupOperation("BACKUP_SNAPSHOT_COMPLETE", new JSONObject()
                .put("snapshotId", snapshotId)
                .put("backupType", type));
        // Success requires acceptance, status COMPLETED and a receivedCount equal to
        // expectedCount; a missing count reads as -1 and fails.
        if (!accepted(complete) || !"COMPLETED".equals(complete.optString("status"))
                || complete.optInt("receivedCount", -1) != expectedCount) {
            throw new IOException("云端尚未完整确认备份");
        }
        // When all three counts are present, they must be non-negative and add up to
        // expectedCount; the sum is widened to long so large values cannot wrap round to a
        // matching int.
        if (complete.has("insertedCount") && complete.has("updatedCount")
                && complete.has("skippedCount")
                && (complete.getInt("insertedCount") < 0
                || complete.getInt("updatedCount") < 0
                || complete.getInt("skippedCount") < 0
                || (long) complete.getInt("insertedCount")
                + complete.getInt("updatedCount")
                + complete.getInt("skippedCount") != expectedCount)) {
            throw new IOException("云端备份统计数量不一致");
        }
        // The added/changed split is checked the same way against skippedCount.
        if (complete.has("addedBackupCount") && complete.has("changedBackupCount")
                && (complete.getInt("addedBackupCount") < 0
                || complete.getInt("changedBackupCount") < 0
                || (long) complete.getInt("addedBackupCount")
                + complete.getInt("changedBackupCount")
                + complete.getInt("skippedCount") != expectedCount)) {
            throw new IOException("云端备份分类数量不一致");
        }
        // Checked again just before writing preferences, so a late account switch does not mark
        // the new account's type as backed up.
        ensureCurrentAccount();
        SyncPreferences.markBackupType(context, type, true, expectedCount);
        // skippedCount becomes the unchanged count only when the full triple is present; otherwise
        // -1, which completionMessage treats as incomplete.
        int completeUnchangedCount = complete.has("insertedCount") && complete.has("updatedCount")
                && complete.has("skippedCount") ? complete.getInt("skippedCount") : -1;
        counts.put(type, new int[]{expectedCount, completeUnchangedCount});
        String summary = label(type) + "：核对完成 " + expectedCount + " 条";
        if (complete.has("insertedCount") && complete.has("updatedCount")
                && complete.has("skippedCount")) {
            summary += "，已有备份未变化 " + complete.getInt("skippedCount") + " 条";
            if (complete.has("addedBackupCount") && complete.has("changedBackupCount")) {
                summary += "，本次补充备份 " + complete.getInt("addedBackupCount")
                        + " 条，已有备份更新 " + complete.getInt("changedBackupCount") + " 条";
            } else {
                summary += "，本次处理 " + (complete.getInt("insertedCount")
                        + complete.getInt("updatedCount")) + " 条（云端未提供备份分类统计）";
            }
            // Optional detail counts, paired by index with the labels below; zero or missing ones
            // are left out of the summary.
            String[] extraKeys = {
                    "contentUpdatedCount",
                    "timestampOnlyCount",
                    "backupOnlyCount",
                    "reconciledCount"
            };
            String[] extraLabels = {
                    "字段变化",
                    "仅修改时间变化",
                    "首次补充备份仅需补标记",
                    "首次补充备份关联临时短信"
            };
            for (int index = 0; index < extraKeys.length; index++) {
                int count = complete.optInt(extraKeys[index], 0);
                if (count > 0) {
                    summary += "；" + extraLabels[index] + " " + count + " 条";
                }
            }
        } else {
            summary += "；云端未提供完整入库统计";
        }
        summaries.put(type, summary);
        // Local files are removed only after full confirmation; every earlier exit keeps them so
        // the next run resumes.
        pendingSnapshotFile(type).delete();
        batchFile(type).delete();
        return true;
    }

    /**
     * isInterrupted leaves the interrupt flag set, so later checks in the same run see it too.
     */
    private void ensureCurrentAccount() throws IOException {
        if (Thread.currentThread().isInterrupted() || !isCurrentAccount()) {
            throw new IOException("备份已停止或账号已切换");
        }
    }

    /**
     * Any type other than SMS or CONTACT gets the call-log label.
     */
    private String label(String type) {
        if ("SMS".equals(type)) {
            return "短信";
        }
        if ("CONTACT".equals(type)) {
            return "联系人";
        }
        return "通话记录";
    }

    /**
     * Tries up to three times, each time waiting up to 10 seconds for the connection, and stops
     * early if the account changes or the thread is interrupted. A null result means no reply
     * arrived. Error replies are logged but still returned, so accepted can reject them.
     */
    private JSONObject sendBackupOperation(String type, JSONObject payload) {
        JSONObject response = null;
        for (int i = 0; i < 3 && isCurrentAccount()
                && !Thread.currentThread().isInterrupted(); i++) {
            if (SyncWsClient.getBackupInstance(context).waitForBackupConnection(10000L)) {
                response = SyncWsClient.getBackupInstance(context)
                        .sendBackupOperation(type, payload);
                if (response != null) {
                    break;
                }
            }
        }
        if (response == null) {
            SyncEventStore.add(
                    context, "备份确认超时", "服务端未确认 " + type + "，可联网后重试");
            return null;
        }
        if (response.has("error") && !response.optString("error").isEmpty()) {
            SyncEventStore.add(context, "备份请求失败", response.optString("error"));
        }
        return response;
    }

    /**
     * A reply with no "accepted" field counts as accepted unless it carries a non-empty error;
     * null never counts as accepted.
     */
    private boolean accepted(JSONObject response) {
        return response != null
                && response.optString("error").isEmpty()
                && response.optBoolean("accepted", true);
    }

    /**
     * Both the token and the base URL/username pair must match what was read at construction.
     */
    private boolean isCurrentAccount() {
        return loginToken.equals(SyncPreferences.getToken(context))
                && accountScope.equals(
                SyncPreferences.getBaseUrl(context) + "|"
                        + SyncPreferences.getUsername(context));
    }
}
