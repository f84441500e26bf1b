/*
 * Stages files shared into the app and queues them for upload. It also queues downloads of files
 * announced over the realtime channel and builds the notifications, dialogs and clipboard entries
 * around both. Shared content is copied into files/shared on a background thread, recorded in
 * SyncEventStore and handed to FileWorker through uniquely named WorkManager jobs, whose
 * cancellation is watched to clean up notifications, records and staged files. Every step carries
 * three values: an account scope (base URL plus username), a session scope from BackupWorker.scope
 * and a clear version from the sync_clear preferences. Work started under values that no longer
 * match the current ones is abandoned or cleaned up quietly. Notification ids are hashes of
 * request ids or file ids, so the staging, queued, progress, result and cancel paths all address
 * the same notification.
 */
package com.telnovex.sync;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.Operation;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members; the one piece of mutable state is the RESERVED_UPLOADS set, which is
 * shared by all staging threads.
 */
public class FileTransfer {

    /**
     * Alerting channel for received files and transfer results; initialize creates it at high
     * importance if it is missing.
     */
    public static final String CHANNEL = "telnovex_file_events";

    /**
     * Low-importance channel with sound and vibration off, used for staging and queued-upload
     * progress; it is created lazily by the quiet notification builder.
     */
    private static final String QUIET_CHANNEL = "telnovex_file_progress";

    /**
     * Record type passed to SyncEventStore for every file record written here, both incoming and
     * outgoing.
     */
    public static final String FILE = "FILE";

    /**
     * 去掉截图文件名中的哈希后缀。
     */
    public static String displayName(String name) {
        // Rewrites the name only when the whole name matches, case-insensitively, and otherwise
        // returns it unchanged; e.g. "Screenshot_1111-22-33-44-55-66_" plus 32 hex digits plus
        // ".jpg" becomes "Screenshot_1111-22-33-44-55-66.jpg". A null name throws
        // NullPointerException, and callers here pass optString results, which are never null.
        return name.replaceFirst(
            "(?i)^(Screenshot_\\d{4}-\\d{2}-\\d{2}-\\d{2}-\\d{2}-\\d{2}(?:-\\d{2,3})?)_[0-9a-f]{32}(\\.(?:jpe?g|png|webp))$",
            "$1$2"
        );
    }

    public static NotificationCompat.Builder notification(
        Context context,
        String title,
        String text,
        Intent intent
    ) {
        // Uses the alerting CHANNEL rather than the quiet progress channel.
        return notification(context, title, text, intent, false);
    }

    /**
     * quiet 为 true 时使用无声的传输状态渠道。
     */
    static NotificationCompat.Builder notification(
        Context context,
        String title,
        String text,
        Intent intent,
        boolean quiet
    ) {
        // Runs on every build so CHANNEL exists and the obsolete channels are gone before anything
        // is posted.
        initialize(context);
        if (quiet) {
            NotificationManager manager =
                context.getSystemService(NotificationManager.class);
            // The quiet channel is created only once; Android keeps a channel's sound and
            // importance fixed after creation, so later calls just reuse it.
            if (manager.getNotificationChannel(QUIET_CHANNEL) == null) {
                NotificationChannel channel =
                    new NotificationChannel(QUIET_CHANNEL, "文件传输状态",
                        NotificationManager.IMPORTANCE_LOW);
                channel.setSound(null, null);
                channel.enableVibration(false);
                manager.createNotificationChannel(channel);
            }
        }
        // The content PendingIntent's request code is the hash of the intent's data URI, so each
        // file or request gets its own PendingIntent while FLAG_UPDATE_CURRENT refreshes its
        // extras. The intent must carry data or getData() throws; fileHome always sets it.
        return new NotificationCompat.Builder(context,
            quiet ? QUIET_CHANNEL : CHANNEL)
            .setSmallIcon(R.drawable.ic_sync_tile)
            .setOnlyAlertOnce(true)
            .setAutoCancel(true)
            .setContentTitle(title)
            .setContentText(text)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .setContentIntent(PendingIntent.getActivity(context,
                intent.getData().toString().hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT
                    | PendingIntent.FLAG_IMMUTABLE));
    }

    /**
     * 删除旧渠道并创建文件事件渠道。
     */
    public static void initialize(Context context) {
        // Deletes two older channel ids if they still exist, then creates CHANNEL only when
        // absent, so repeated calls are cheap and idempotent.
        NotificationManager manager =
            context.getSystemService(NotificationManager.class);
        if (manager.getNotificationChannel("telnovex_files") != null) {
            manager.deleteNotificationChannel("telnovex_files");
        }
        if (manager.getNotificationChannel("telnovex_transfer") != null) {
            manager.deleteNotificationChannel("telnovex_transfer");
        }
        if (manager.getNotificationChannel(CHANNEL) == null) {
            manager.createNotificationChannel(
                    new NotificationChannel(CHANNEL, "文件分享与下载",
                        NotificationManager.IMPORTANCE_HIGH));
        }
    }

    /**
     * 正在暂存的分享，按上传身份记录，防止重复分享。
     */
    private static final Set<String> RESERVED_UPLOADS =
        new HashSet<>();

    /**
     * Id of the ongoing progress notification. For uploads it hashes "file-progress:" plus
     * requestId, the same id prepareShare uses for its staging notification, so the queued notice
     * replaces it. Downloads hash "file-progress:download:" plus the file's fileId. If the file
     * JSON fails to parse, the hash of the work id is used instead.
     */
    public static int noticeId(Data data, UUID workId) {
        if ("UPLOAD".equals(data.getString("action"))) {
            return ("file-progress:"
                + data.getString("requestId")).hashCode();
        }
        try {
            return ("file-progress:download:"
                + new JSONObject(data.getString("file"))
                    .getString("fileId")).hashCode();
        } catch (JSONException ignored) {
            return workId.toString().hashCode();
        }
    }

    /**
     * Id of the final result notification. For a download it is the plain hash of fileId, which
     * equals the id.hashCode() that receive posts under, so a result or cancel for that file
     * replaces or removes the received-file notification.
     */
    public static int resultNoticeId(Data data, UUID workId) {
        if ("UPLOAD".equals(data.getString("action"))) {
            return ("file-result:"
                + data.getString("requestId")).hashCode();
        }
        try {
            return new JSONObject(data.getString("file"))
                    .getString("fileId").hashCode();
        } catch (JSONException ignored) {
            return workId.toString().hashCode();
        }
    }

    /**
     * The data URI "telnovex-file:home:" plus id makes intents for different files distinct when
     * PendingIntents are matched. REORDER_TO_FRONT brings an existing SyncActivity forward instead
     * of stacking a new one.
     */
    public static Intent fileHome(Context context, String id) {
        return new Intent(context, SyncActivity.class)
            .setData(Uri.parse("telnovex-file:home:" + id))
            .addFlags(
                Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            .putExtra("show_files", true);
    }

    /**
     * Posting can throw SecurityException. In that case a SYSTEM event is recorded instead, so the
     * outcome is still reachable in the file records.
     */
    public static void notify(
        Context context,
        int id,
        Notification notification
    ) {
        try {
            context.getSystemService(NotificationManager.class)
                .notify(id, notification);
        } catch (SecurityException ignored) {
            SyncEventStore.add(context, "SYSTEM",
                "文件通知未显示",
                "请在系统设置允许文件通知，传输结果可在文件记录查看");
        }
    }

    /**
     * The cursor is keyed by server, user and device, so switching any of them starts from an
     * empty cursor.
     */
    private static String receiveCursorKey(Context context) {
        return SyncPreferences.getBaseUrl(context)
            + "|" + SyncPreferences.getUsername(context)
            + "|" + SyncPreferences.getDeviceId(context);
    }

    /**
     * Returns -1 when no cursor has been stored for the current key.
     */
    public static long receiveCursor(Context context) {
        return context.getSharedPreferences("file_receive",
                Context.MODE_PRIVATE)
            .getLong(receiveCursorKey(context), -1L);
    }

    /**
     * 处理实时通道推送的文件消息或接收游标。
     */
    public static void receive(Context context, JSONObject payload) {
        // Messages are ignored entirely while the realtime channel is inactive.
        if (!SyncRuntime.isRealtimeActive(context)) return;
        // Read at entry, before any slow work, and passed with the finished notification to
        // SyncRuntime.postRealtimeNotification.
        long generation = SyncPreferences.syncStopGeneration(context);
        // The cursor only moves forward; e.g. stored 120 and pushed 100 keeps 120. A non-numeric
        // value reads as 0 and also leaves a non-negative stored cursor unchanged.
        if (payload.has("fileCursor")) {
            context.getSharedPreferences("file_receive",
                    Context.MODE_PRIVATE)
                .edit()
                .putLong(receiveCursorKey(context),
                    Math.max(receiveCursor(context),
                        payload.optLong("fileCursor")))
                .apply();
            return;
        }
        // Clipboard-group file messages are not handled here, and neither are messages without a
        // fileId.
        if (!payload.optString("clipboardGroup").isEmpty()) return;
        String id = payload.optString("fileId");
        if (id.isEmpty()) return;
        // Stamps the current account scope onto the payload, so download can later refuse the file
        // if the user has since switched accounts.
        try {
            payload.put("accountScope",
                SyncPreferences.getBaseUrl(context)
                    + "|" + SyncPreferences.getUsername(context));
        } catch (JSONException ignored) {
        }
        // The record id combines account scope and fileId, so the same file id under another
        // account is a separate record.
        String recordId = "file:"
            + payload.optString("accountScope")
            + "|" + id;
        // Returns early for a file already on record, and recordMessage's result below is checked
        // as a second guard before anything is posted.
        if (SyncEventStore.hasRecord(
                context, recordId)) {
            return;
        }
        boolean fresh = SyncEventStore.recordMessage(
            context, recordId, FILE, "收到文件",
            payload.optString("fileName"),
                payload.toString(),
                payload.optLong("uploadedAt",
                        System.currentTimeMillis()),
                payload.optBoolean("replayed"),
                payload.optString("sourceDeviceId"),
                payload.optString("sourceDeviceName"));
        if (!fresh) return;
        // Replayed messages are stored in the records but only notify when they are marked as
        // offline deliveries.
        if (payload.optBoolean("replayed")
                && !payload.optBoolean("offlineDelivery")) {
            return;
        }
        // The open and download actions use different request codes and data URIs (":download"
        // versus ":open"), so neither PendingIntent overwrites the other's "file_action" extra.
        PendingIntent download = PendingIntent.getActivity(context,
            id.hashCode(),
            fileHome(context, id + ":download")
                .putExtra("file_actions",
                    payload.toString())
                .putExtra("file_action", "下载"),
            PendingIntent.FLAG_UPDATE_CURRENT
                | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent open = PendingIntent.getActivity(context,
            (id + ":open").hashCode(),
            fileHome(context, id + ":open")
                .putExtra("file_actions",
                    payload.toString())
                .putExtra("file_action", "打开"),
            PendingIntent.FLAG_UPDATE_CURRENT
                | PendingIntent.FLAG_IMMUTABLE);
        // The body intent also opens the file. The notification is posted under id.hashCode(),
        // which resultNoticeId reproduces for a download of this file.
        Notification notification = notification(context,
            "收到文件："
                + displayName(payload.optString("fileName")),
            "来自 "
                + payload.optString("sourceDeviceName")
                + " · 打开时自动下载",
            fileHome(context, id + ":open")
                .putExtra("file_actions",
                    payload.toString())
                .putExtra("file_action", "打开"))
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setOnlyAlertOnce(true)
            .addAction(new NotificationCompat.Action.Builder(
                            0, "打开", open).build())
            .addAction(new NotificationCompat.Action.Builder(
                            0, "下载", download).build())
            .build();
        SyncRuntime.postRealtimeNotification(context,
            generation, () ->
                notify(context, id.hashCode(), notification));
    }

    /**
     * Convenience overload whose completion callback does nothing.
     */
    public static void prepareShare(
        Context context, Intent intent) {
        prepareShare(context, intent, () -> {
        });
    }

    /**
     * 在后台线程把分享的文件暂存到本地并加入上传队列，完成后执行 done。
     */
    public static void prepareShare(
        Context context, Intent intent, Runnable done) {
        // Without a token nothing is staged. On every path, including the early returns and the
        // thread's finally, done runs exactly once.
        if (SyncPreferences.getToken(context).isEmpty()) {
            done.run();
            return;
        }
        // URIs come from EXTRA_STREAM (a list for SEND_MULTIPLE, a single value otherwise).
        // ClipData is read only when that yields nothing, and a VIEW intent's data is added as
        // well.
        ArrayList<Uri> uris = new ArrayList<>();
        if (Intent.ACTION_SEND_MULTIPLE.equals(
                intent.getAction())) {
            ArrayList<Uri> stream = intent.getParcelableArrayListExtra(
                Intent.EXTRA_STREAM);
            if (stream != null) uris.addAll(stream);
        } else {
            Uri stream = intent.getParcelableExtra(
                Intent.EXTRA_STREAM);
            if (stream != null) uris.add(stream);
        }
        if (uris.isEmpty() && intent.getClipData() != null) {
            for (int position = 0; position < intent.getClipData()
                    .getItemCount(); position++) {
                Uri uri = intent.getClipData()
                    .getItemAt(position).getUri();
                if (uri != null) uris.add(uri);
            }
        }
        if (Intent.ACTION_VIEW.equals(intent.getAction())
                && intent.getData() != null) {
            uris.add(intent.getData());
        }
        // LinkedHashSet drops repeated URIs and keeps first-seen order; e.g. [a, b, a] becomes [a,
        // b].
        ArrayList<Uri> unique = new ArrayList<>(new LinkedHashSet<>(uris));
        if (unique.isEmpty()) {
            SyncEventStore.add(context, "SYSTEM",
                "分享文件",
                "未收到可读取的文件");
            done.run();
            return;
        }
        // Identity, session scope and clear version are captured on the caller's thread. The
        // staging thread compares them against fresh reads to detect an account switch or a
        // records clear that happened while it worked.
        String identity = SyncPreferences.getBaseUrl(context)
            + "|" + SyncPreferences.getUsername(context);
        String sessionScope = BackupWorker.scope(context);
        long clearVersion =
            context.getSharedPreferences(
                    "sync_clear", Context.MODE_PRIVATE)
                .getLong(identity + ":fileClear", 0L);
        new Thread(() -> {
            try {
                for (Uri uri : unique) {
                    // The reservation key is the same name-based UUID that enqueue uses in the
                    // upload's unique work name. If the URI is already being staged or has
                    // unfinished upload work, it is skipped.
                    String reservation = uploadIdentity(identity,
                        uri.toString());
                    if (!reserveUpload(context, reservation)) {
                        continue;
                    }
                    // Points at the staged file while this thread still owns it; the finally block
                    // deletes whatever it still points to.
                    File ownedStaged = null;
                    String requestId = UUID.randomUUID().toString();
                    String name = "文件";
                    try {
                        // Two checks abort before any copying: a changed session scope or a
                        // changed server/user.
                        if (!sessionScope.equals(
                                BackupWorker.scope(context))) {
                            throw new IOException(
                                "账户已切换，分享已取消");
                        }
                        if (!identity.equals(
                                SyncPreferences.getBaseUrl(context)
                                    + "|" + SyncPreferences.getUsername(context))) {
                            throw new IOException(
                                "账户已切换，请重新分享");
                        }
                        // Only content URIs are accepted; file paths and other schemes fail with a
                        // message shown to the user.
                        if (!"content".equals(uri.getScheme())) {
                            throw new IOException("请通过系统分享提供可读取的 content 文件，不接受私有文件路径");
                        }
                        // 文件大小
                        long size = -1;
                        // Size stays -1 when the provider returns no row or a null SIZE. A null or
                        // blank display name falls back to the generic name.
                        try (var cursor = context
                                .getContentResolver().query(uri,
                                        new String[] {
                                                OpenableColumns.DISPLAY_NAME,
                                                OpenableColumns.SIZE
                                        }, null, null, null)) {
                            if (cursor != null && cursor.moveToFirst()) {
                                name = cursor.getString(0);
                                if (!cursor.isNull(1)) {
                                    size = cursor.getLong(1);
                                }
                            }
                        }
                        if (name == null || name.isBlank()) {
                            name = "文件";
                        }
                        // The type comes from the provider, otherwise from the intent. An
                        // extension is appended only to the fallback name; e.g. type image/png
                        // turns it into "文件.png".
                        String mime = context.getContentResolver()
                            .getType(uri);
                        if (mime == null) mime = intent.getType();
                        if ("文件".equals(name) && mime != null) {
                            String extension =
                                MimeTypeMap.getSingleton()
                                    .getExtensionFromMimeType(mime);
                            if (extension != null) {
                                name += "." + extension;
                            }
                        }
                        // Creates the record in its "preparing" state. Later writes reuse the same
                        // record id and overwrite it with the waiting or failed state.
                        SyncEventStore.recordMessage(context,
                            "file-upload:" + identity
                                + "|" + requestId, FILE,
                            "准备文件",
                            name,
                            new JSONObject()
                                .put("fileName", name)
                                .put("requestId", requestId)
                                .put("accountScope", identity)
                                .toString(),
                            System.currentTimeMillis(), false);
                        // The custom view shows an indeterminate bar, since no byte progress is
                        // reported while staging.
                        RemoteViews views =
                            new RemoteViews(context.getPackageName(),
                                R.layout
                                    .file_transfer_notification);
                        views.setTextViewText(
                            R.id.transfer_title,
                            "正在分享："
                                + name);
                        views.setTextViewText(
                            R.id.transfer_detail,
                            "准备文件");
                        views.setProgressBar(
                            R.id.transfer_progress, 100,
                            0, true);
                        // Posted under the same id noticeId computes for this upload, so the
                        // queued notice from enqueue replaces it rather than adding a second one.
                        notify(context,
                            ("file-progress:" + requestId)
                                .hashCode(),
                            notification(context,
                                "正在分享："
                                    + name,
                                "准备文件",
                                    fileHome(context,
                                            requestId),
                                    true)
                                .setCategory(NotificationCompat
                                    .CATEGORY_MESSAGE)
                                .setStyle(
                                    new NotificationCompat
                                        .DecoratedCustomViewStyle())
                                .setCustomContentView(views)
                                .setOngoing(true)
                                .build());
                        // 文件暂存目录
                        File temporary = new File(
                            context.getFilesDir(), "shared");
                        // Staging lives in a fixed directory under internal files; the cleanup
                        // path in enqueue deletes only files inside it.
                        if (!temporary
                                .isDirectory()
                                && !temporary.mkdirs()) {
                            throw new IOException(
                                "缓存目录不可用");
                        }
                        // Only a known size is compared with free space; an unknown size of -1
                        // never triggers this check.
                        if (size > temporary.getUsableSpace()) {
                            throw new IOException("手机缓存空间不足");
                        }
                        // createTempFile gives each staged copy a unique name. Ownership is
                        // recorded at once, so a failure during the copy deletes the partial file.
                        File staged = File.createTempFile(
                            "share-", ".part", temporary);
                        ownedStaged = staged;
                        // Copies in 64 KiB chunks and rechecks the session scope before each
                        // write, so an account switch aborts a large copy midway. A null stream
                        // from the resolver is reported as unreadable.
                        try (InputStream input = context
                                .getContentResolver().openInputStream(uri);
                             OutputStream output = new FileOutputStream(staged)) {
                            if (input == null) {
                                throw new IOException("不能读取分享文件");
                            }
                            byte[] buffer = new byte[65536];
                            int length;
                            while (
                                    (length = input.read(buffer))
                                            != -1
            ) {
                                if (!sessionScope.equals(
                                        BackupWorker.scope(context))) {
                                    throw new IOException("账户已切换，分享已取消");
                                }
                                output.write(buffer, 0, length);
                            }
                        }
                        // The clear-version check, the record update and the enqueue all run while
                        // holding the SyncEventStore class lock, so other code holding that lock
                        // cannot interleave between them.
                        synchronized (SyncEventStore.class) {
                            if (clearVersion !=
                                    context.getSharedPreferences(
                                        "sync_clear", Context.MODE_PRIVATE)
                                        .getLong(identity
                                            + ":fileClear", 0L)) {
                                throw new IOException("文件记录已清空，分享已取消");
                            }
                            SyncEventStore.recordMessage(
                                context,
                                "file-upload:" + identity + "|" + requestId,
                                FILE,
                                "等待上传",
                                name,
                                new JSONObject()
                                    .put("fileName", name)
                                    .put("requestId", requestId)
                                    .put("localUri", uri.toString())
                                    .put("accountScope", identity)
                                    .toString(),
                                System.currentTimeMillis(), false);
                            // upload throws IllegalStateException if the token is gone or the
                            // session changed. That lands in the catch below with ownedStaged still
                            // set, so the staged copy is deleted.
                            upload(context, staged.getAbsolutePath(),
                                name, mime, requestId,
                                identity, uri.toString(),
                                new Data.Builder()
                                    .putString("accountSession", sessionScope)
                                    .putLong("clearVersion", clearVersion)
                                    .build());
                            // 暂存文件交由上传任务使用，不再删除
                            ownedStaged = null;
                        }
                    } catch (Exception e) {
                        // Failures are reported only while the session and clear version still
                        // match. The failure notification reuses the progress id, so it replaces
                        // the staging notice. Otherwise the progress notice is just cancelled and
                        // no record is written.
                        int progressId = ("file-progress:"
                            + requestId).hashCode();
                        if (sessionScope.equals(
                                BackupWorker.scope(context))
                                && clearVersion == context
                                .getSharedPreferences(
                                    "sync_clear",
                                    Context.MODE_PRIVATE)
                                .getLong(identity
                                    + ":fileClear", 0L)) {
                            SyncEventStore.addError(context,
                                "SYSTEM",
                                "文件准备失败",
                                e);
                            try {
                                SyncEventStore.recordMessage(context,
                                        "file-upload:" + identity
                                                + "|" + requestId,
                                        FILE,
                                        "失败："
                                        + e.getMessage(),
                                        name,
                                        new JSONObject()
                                            .put("fileName", name)
                                            .put("requestId", requestId)
                                            .put("accountScope", identity)
                                            .toString(),
                                        System.currentTimeMillis(),
                                        false);
                            } catch (JSONException ignored) {
                            }
                            notify(context, progressId,
                                notification(context, "分享失败",
                                    e.getMessage(), fileHome(
                                            context, requestId))
                                    .build());
                        } else {
                            context.getSystemService(
                                    NotificationManager.class)
                                .cancel(progressId);
                        }
                    } finally {
                        // The reservation is released even on success. From then on, duplicate
                        // detection depends on reserveUpload finding the unfinished unique work.
                        if (ownedStaged != null) ownedStaged.delete();
                        releaseUpload(reservation);
                    }
                }
            } finally {
                // Runs once, after every URI has been tried, whether or not any of them failed.
                done.run();
            }
        }, "telnovex-share-stage").start();
    }

    /**
     * Returns true only when a download job was queued. It refuses files from another account,
     * files already present locally, and cases where realtime sync or login is missing.
     */
    public static boolean download(
        Context context,
        JSONObject payload
    ) {
        String identity = SyncPreferences.getBaseUrl(context)
            + "|" + SyncPreferences.getUsername(context);
        if (!identity.equals(payload.optString("accountScope"))) {
            Toast.makeText(context,
                "文件属于此前登录的账户，请切回对应账户",
                Toast.LENGTH_LONG).show();
            return false;
        }
        if (!payload.optString("localUri").isEmpty()
                && isLocalFileAvailable(context, payload)) {
            Toast.makeText(context, "文件已下载，可在文件记录中打开",
                Toast.LENGTH_SHORT).show();
            return false;
        }
        if (!checkRealtime(context)) return false;
        // Mutates the caller's payload. The serialized file no longer carries a clipboard group.
        payload.remove("clipboardGroup");
        // The unique name ends in the fileId with KEEP policy, so tapping download again while one
        // is pending does not queue a second job.
        enqueue(context,
            new Data.Builder().putString("action", "DOWNLOAD")
                .putString("file", payload.toString())
                .putString("accountScope", identity)
                .putLong("syncStopGeneration",
                    SyncPreferences.syncStopGeneration(context))
                .build(), "telnovex-file-downloads");
        return true;
    }

    /**
     * A file counts as present when its URI opens for reading and the sizes agree, or when either
     * size is unknown; e.g. a recorded 2048 bytes with a stat of 2048 gives true and a stat of
     * 1024 gives false. Any exception, such as a missing file or a revoked grant, gives false.
     */
    public static boolean isLocalFileAvailable(
        Context context, JSONObject file
    ) {
        String value = file.optString("localUri");
        if (value.isEmpty()) {
            return false;
        }
        try (var descriptor = context.getContentResolver()
                .openFileDescriptor(Uri.parse(value), "r")) {
            return descriptor != null
                    && (
                        file.optLong("size", -1) < 0
                            || descriptor.getStatSize() < 0
                            || descriptor.getStatSize()
                                == file.optLong("size", -1)
                    );
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * 已下载则直接打开，否则询问打开或下载。
     */
    public static void showActions(
        Activity activity, JSONObject file) {
        // Any localUri routes to openDownloaded, which does its own availability check. Without a
        // fileId there is nothing to offer, so nothing happens.
        if (!file.optString("localUri").isEmpty()) {
            openDownloaded(activity, file);
            return;
        }
        if (file.optString("fileId").isEmpty()) return;
        new AlertDialog.Builder(activity)
            .setTitle(
                displayName(file.optString("fileName")))
            .setItems(
                new String[] {"打开", "下载"},
                (dialog, which) -> {
                    // Item 0 is open and item 1 is download. Inside SyncActivity the choice is
                    // handled directly; elsewhere it is relayed through a fileHome intent with the
                    // chosen action extra.
                    if (activity instanceof
                            SyncActivity) {
                        ((SyncActivity) activity)
                            .downloadFile(file, which == 0);
                    } else {
                        activity.startActivity(
                            fileHome(activity, file.optString("fileId"))
                                .putExtra("file_actions",
                                    file.toString())
                                .putExtra("file_action",
                                    which == 0
                                        ? "打开" : "下载"));
                    }
                }).show();
    }

    /**
     * 打开本机文件；本机文件已不存在时提示重新下载。
     */
    public static void openDownloaded(
        Activity activity, JSONObject file) {
        Uri uri = Uri.parse(
            file.optString("localUri"));
        // A missing local file can only be downloaded again when the record still has a fileId.
        if (!isLocalFileAvailable(activity, file)) {
            if (file.optString("fileId").isEmpty()) {
                new AlertDialog.Builder(activity)
                    .setMessage("本机文件已不存在，且云端没有可重新下载的文件。")
                    .setPositiveButton("知道了", null).show();
                return;
            }
            new AlertDialog.Builder(activity)
                .setTitle("文件已不在本机")
                .setMessage("本机文件已不存在，是否从云端重新下载？")
                .setNegativeButton("取消", null)
                .setPositiveButton("重新下载",
                    (dialog, which) -> {
                        if (activity instanceof
                                SyncActivity) {
                            ((SyncActivity) activity)
                                .downloadFile(
                                    file, true);
                        } else {
                            activity.startActivity(
                                fileHome(activity, file.optString("fileId"))
                                    .putExtra("file_actions",
                                        file.toString())
                                    .putExtra("file_action", "打开"));
                        }
                    }).show();
            return;
        }
        // Falls back to a generic binary type when no mimeType is recorded. The read grant lets
        // the chosen app read the content URI.
        Intent viewIntent = new Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri,
                file.optString("mimeType",
                    "application/octet-stream"));
        viewIntent.addFlags(
            Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            Intent chooser = Intent.createChooser(
                viewIntent, "打开文件");
            // ShareFileActivity is excluded from the chooser so the file is not offered back to
            // this app's own share entry. A failure to start the chooser shows a dialog instead of
            // crashing.
            chooser.putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS,
                new ComponentName[] {
                    new ComponentName(activity,
                        ShareFileActivity.class)});
            activity.startActivity(chooser);
        } catch (Exception e) {
            new AlertDialog.Builder(activity)
                .setMessage("无法打开文件，请确认文件仍存在且已安装可打开此类型的应用")
                .setPositiveButton("知道了", null).show();
        }
    }

    public static void copyDownloaded(
        Activity activity, JSONObject file) {
        // getString throws when localUri is absent, which ends in the same "cannot copy" toast as
        // any other failure.
        try {
            // 剪贴板
            ClipData clip = ClipData.newUri(
                activity.getContentResolver(), "寻法同步",
                    Uri.parse(file.getString("localUri")));
            // The clip's description carries a flag and the copy time under this package's keys,
            // tagging it as written by this app.
            PersistableBundle marker =
                new PersistableBundle();
            marker.putBoolean("com.telnovex.sync.remote_write", true);
            marker.putLong("com.telnovex.sync.copy_timestamp", System.currentTimeMillis());
            clip.getDescription().setExtras(marker);
            // 剪贴板
            activity.getSystemService(ClipboardManager.class)
                .setPrimaryClip(clip);
            Toast.makeText(activity, "文件已复制，目标应用需支持粘贴",
                Toast.LENGTH_SHORT).show();
        } catch (Exception ignored) {
            Toast.makeText(activity, "文件无法复制，请重新下载",
                Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Rechecks the token and session right before queueing. The IllegalStateException it throws is
     * caught by prepareShare's catch.
     */
    private static void upload(
        Context context,
        String path,
        String name,
        String mime,
        String requestId,
        String identity,
        String localUri,
        Data originalInput
    ) {
        if (SyncPreferences.getToken(context).isEmpty()
                || !originalInput.getString("accountSession")
                    .equals(BackupWorker.scope(context))) {
            throw new IllegalStateException(
                "账户已切换，分享已取消");
        }
        // originalInput supplies accountSession and clearVersion, which enqueue keeps instead of
        // filling in fresh values.
        enqueue(context, new Data.Builder()
            .putAll(originalInput)
            .putString("action", "UPLOAD")
            .putString("localUri", localUri)
            .putString("path", path)
            .putString("name", name)
            .putLong("requestTimestamp",
                System.currentTimeMillis())
            .putString("mime", mime)
            .putString("requestId", requestId)
            .putString("accountScope", identity)
            .build(), "telnovex-file-uploads");
    }

    /**
     * nameUUIDFromBytes is deterministic: the same account and source URI always give the same id,
     * and another account gives a different one.
     */
    private static String uploadIdentity(
        String identity, String sourceUri) {
        return UUID.nameUUIDFromBytes(
            (identity + "|" + sourceUri)
                .getBytes(java.nio.charset.StandardCharsets.UTF_8))
            .toString();
    }

    /**
     * Refuses when this process is already staging the key, or when WorkManager holds unfinished
     * work under "telnovex-file-uploads:" plus the key, the name enqueue gives uploads. The get()
     * blocks, so this must run off the main thread. A failed query is recorded as an error and the
     * URI is skipped.
     */
    private static boolean reserveUpload(
        Context context, String identity) {
        synchronized (RESERVED_UPLOADS) {
            if (RESERVED_UPLOADS.contains(identity)) {
                return false;
            }
            String uniqueName =
                "telnovex-file-uploads:" + identity;
            try {
                List<WorkInfo> existing = WorkManager
                    .getInstance(context)
                    .getWorkInfosForUniqueWork(uniqueName)
                    .get();
                for (WorkInfo info : existing) {
                    if (!info.getState().isFinished()) {
                        return false;
                    }
                }
            } catch (Exception e) {
                SyncEventStore.addError(context,
                    "SYSTEM", "检查重复分享任务失败", e);
                return false;
            }
            RESERVED_UPLOADS.add(identity);
            return true;
        }
    }

    /**
     * Called from prepareShare's finally for every reserved key, whether staging succeeded or
     * failed.
     */
    private static void releaseUpload(String identity) {
        synchronized (RESERVED_UPLOADS) {
            RESERVED_UPLOADS.remove(identity);
        }
    }

    /**
     * Shows a login prompt when there is no token; returns true only when one exists.
     */
    public static boolean checkShareEnabled(Context context) {
        if (!SyncPreferences.getToken(context).isEmpty()) return true;
        Toast.makeText(context, "请先登录后分享文件", Toast.LENGTH_LONG).show();
        return false;
    }

    /**
     * Needs both realtime enabled and a token. The toast names login first when the token is
     * missing, otherwise the disabled sync.
     */
    public static boolean checkRealtime(Context context) {
        if (SyncPreferences.isRealtimeEnabled(context)
                && !SyncPreferences.getToken(context).isEmpty()) return true;
        Toast.makeText(context, SyncPreferences.getToken(context).isEmpty()
            ? "请先登录后下载文件" : "请先开启文件接收同步", Toast.LENGTH_LONG).show();
        return false;
    }

    private static void enqueue(
        Context source, Data input, String uniqueName
    ) {
        // 应用上下文
        Context context = source.getApplicationContext();
        // The session defaults to the current BackupWorker scope and the clear version to the
        // stored value for the input's account scope. Uploads arrive with both already set from
        // staging. The two tags let all of an account's file work, or one direction of it, be
        // found by tag. Retries back off linearly from 10 seconds, and the job waits for a network
        // connection.
        OneTimeWorkRequest request =
            new OneTimeWorkRequest.Builder(FileWorker.class)
                .setInputData(new Data.Builder()
                    .putAll(input)
                    .putString("accountSession",
                        input.getString("accountSession") == null
                            ? BackupWorker.scope(context)
                            : input.getString("accountSession"))
                    .putLong("clearVersion",
                        input.getLong("clearVersion", context
                                .getSharedPreferences(
                                    "sync_clear",
                                    Context.MODE_PRIVATE)
                                .getLong(input.getString("accountScope")
                                    + ":fileClear",
                                    0L)))
                    .build())
                .addTag("telnovex-files:"
                    + input.getString("accountScope"))
                .addTag(uniqueName + ":"
                    + input.getString("accountScope"))
                .setBackoffCriteria(BackoffPolicy.LINEAR,
                    10, TimeUnit.SECONDS)
                .setConstraints(new Constraints.Builder()
                    .setRequiredNetworkType(
                        NetworkType.CONNECTED)
                    .build()).build();
        // Uploads are keyed by uploadIdentity and downloads by the file's fileId. If the file JSON
        // fails to parse, the whole JSON string remains the key.
        String unique = "UPLOAD".equals(input.getString("action"))
            ? uploadIdentity(input.getString("accountScope"),
            input.getString("localUri"))
            : input.getString("file");
        if ("DOWNLOAD".equals(
                input.getString("action"))) {
            try {
                unique = new JSONObject(
                    unique).optString("fileId");
            } catch (JSONException ignored) {
            }
        }
        Operation enqueued = WorkManager.getInstance(context)
            .enqueueUniqueWork(uniqueName + ":"
                + unique, ExistingWorkPolicy.KEEP, request);
        // Posts the queued-upload notice under the staging notification's id, with a cancel action
        // that cancels the work by id.
        if ("UPLOAD".equals(input.getString("action"))) {
            notify(context, noticeId(input, request.getId()),
                    notification(context,
                        "正在分享："
                            + input.getString("name"),
                        "等待上传",
                            fileHome(context, unique),
                            true)
                    .setOngoing(true)
                    .addAction(new NotificationCompat.Action
                        .Builder(0, "取消",
                        WorkManager.getInstance(context)
                            .createCancelPendingIntent(
                                request.getId()))
                        .build())
                        .build());
        }
        // observeForever must be called on the main thread, so registration is posted there once
        // the enqueue is done. The observer removes itself at the first finished state, or at once
        // when KEEP discarded this request and its id never exists, and acts only when that state
        // is CANCELLED.
        enqueued.getResult().addListener(() -> {
            LiveData<WorkInfo> liveData =
                WorkManager.getInstance(context)
                    .getWorkInfoByIdLiveData(
                        request.getId());
            liveData.observeForever(
                    // 任务被取消时清理通知、记录与暂存文件
                    new Observer<>() {
                        @Override
                        public void onChanged(
                            WorkInfo info) {
                            if (info != null
                                    && !info
                                        .getState()
                                        .isFinished()) {
                                return;
                            }
                            liveData
                                .removeObserver(this);
                            if (info == null) {
                                return;
                            }
                            if (info.getState()
                                    != WorkInfo.State
                                        .CANCELLED) {
                                return;
                            }
                            boolean upload =
                                    "UPLOAD".equals(
                                        input.getString(
                                                "action"));
                            // Cancellation clears both the progress and the result notification.
                            // For downloads the result id also removes the original received-file
                            // notification.
                            context.getSystemService(
                                            NotificationManager.class)
                                    .cancel(noticeId(input,
                                            request
                                                    .getId()));
            context.getSystemService(
                            NotificationManager.class)
                    .cancel(resultNoticeId(input,
                            request.getId()));
            // The record is rewritten as cancelled only while the same account is signed in. Its
            // summary, detail, time and source fields are kept, and its id follows the formats
            // receive and prepareShare use.
            String localScope =
                    SyncPreferences.getBaseUrl(
                                    context)
                            + "|"
                            + SyncPreferences
                                    .getUsername(
                                            context);
            String payloadScope =
                input.getString("accountScope");
            boolean sameScope =
                localScope.equals(
                    payloadScope);
            try {
                String recordId =
                    upload
                        ? "file-upload:"
                                + payloadScope
                                + "|"
                                + input.getString(
                                        "requestId")
        :
            "file:"
                + payloadScope
                + "|"
                + new JSONObject(
                        input.getString(
                                "file"))
                    .optString("fileId");
                JSONObject record =
                        SyncEventStore
                                .getRecord(
                                        context,
                                        recordId);
                if (sameScope
                        && record != null) {
                    SyncEventStore
                            .recordMessage(
                                    context,
                                    recordId,
                                    FILE,
                                    "已取消",
                                    record.optString(
                                            "summary"),
                                    record.optString(
                                            "detail"),
                                    record.optLong(
                                            "time"),
                                    false,
                                    record.optString(
                                            "sourceDeviceId"),
                                    record.optString(
                                            "sourceName"));
                }
            } catch (JSONException
                        ignored) {
            }
            // Staged files exist only for uploads, so downloads and path-less inputs stop here.
            if (!upload
                    || input.getString(
                                    "path")
                            == null) {
                return;
            }
            try {
                File staged =
                    new File(
                        input.getString(
                            "path"));
                // 文件暂存目录
                File temporary =
                    new File(
                        context
                            .getFilesDir(),
                        "shared");
                // The separator is appended so only files strictly inside files/shared are
                // deleted; e.g. files/shared/share-1.part qualifies and files/sharedX/a does not.
                if (staged.getCanonicalPath()
                        .startsWith(
                            temporary
                                .getCanonicalPath()
                                + File.separator)) {
                    staged.delete();
                }
            } catch (
                    IOException
                            ignored) {
            }
        }
    });
        }, new Handler(Looper.getMainLooper())::post);
    }
}
