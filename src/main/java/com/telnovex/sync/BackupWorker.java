/*
 * Runs a backup of SMS, contacts and call log as a WorkManager job, either enqueued manually or
 * scheduled automatically. A manual job carries the account scope and type choices captured at
 * enqueue time, and it fails if the account has changed since then. An automatic job reads its
 * choices from SyncPreferences when it runs. The worker tries to become a foreground task, passes
 * the chosen types to BackupManager.uploadAll and forwards throttled progress, and it records the
 * outcome with markBackup only if it was not stopped and the account is unchanged.
 */
package com.telnovex.sync;

import android.app.Notification;
import android.content.Context;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.util.Log;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ForegroundInfo;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class BackupWorker extends Worker {
    public static final String MANUAL_WORK = "telnovex-sync-manual-backup";
    /**
     * Time of the last progress message passed on; only the progress callback reads or writes it.
     */
    private long lastProgressAt;
    /**
     * The thread running uploadAll, kept so onStopped, called from another thread, can interrupt
     * it; it is null outside the upload.
     */
    private volatile Thread executingThread;

    public BackupWorker(Context context, WorkerParameters params) { super(context, params); }

    /**
     * A name-based UUID of base URL, username and token, so the same login always gives the same
     * value and the work input holds the UUID, not the raw token.
     */
    public static String scope(Context context) {
        return UUID.nameUUIDFromBytes((SyncPreferences.getBaseUrl(context) + "|"
                + SyncPreferences.getUsername(context) + "|"
                + SyncPreferences.getToken(context)).getBytes(StandardCharsets.UTF_8)).toString();
    }

    public static void enqueueManual(Context context) {
        Data input = new Data.Builder()
                .putBoolean("manual", true)
                .putString("scope", scope(context))
                // 手动备份使用入队时的选择，避免执行前被自动策略或设置页动态变化改写。
                .putBoolean("sms", SyncPreferences.isBackupSmsEnabled(context))
                .putBoolean("contacts", SyncPreferences.isBackupContactsEnabled(context))
                .putBoolean("calls", SyncPreferences.isBackupCallLogEnabled(context))
                .build();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(BackupWorker.class)
                .setInputData(input)
                .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build();
        // With KEEP, a tap while a manual backup is already queued or running is ignored, and the
        // earlier request keeps the choices it captured.
        WorkManager.getInstance(context).enqueueUniqueWork(MANUAL_WORK, ExistingWorkPolicy.KEEP, request);
    }

    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        boolean manual = getInputData().getBoolean("manual", false);
        String expectedScope = scope(context);
        // A manual job queued under another login fails instead of uploading into the new account.
        if (manual && !expectedScope.equals(getInputData().getString("scope"))) return Result.failure();
        // An automatic run with auto backup off or no type selected reports success, so it is not
        // retried.
        if (!manual && (!SyncPreferences.isAutoBackupEnabled(context) || !BackupManager.hasSelectedTypes(context))) return Result.success();
        if (SyncPreferences.getToken(context).isEmpty()) return Result.failure();
        // Only one backup may run at a time; retry lets WorkManager reschedule this one later.
        if (BackupManager.isRunning()) return Result.retry();
        boolean includeSms = manual ? getInputData().getBoolean("sms", false) : SyncPreferences.isBackupSmsEnabled(context);
        boolean includeContacts = manual ? getInputData().getBoolean("contacts", false) : SyncPreferences.isBackupContactsEnabled(context);
        boolean includeCallLog = manual ? getInputData().getBoolean("calls", false) : SyncPreferences.isBackupCallLogEnabled(context);
        // 自动备份无法转为前台任务时仍以普通后台任务继续执行。
        boolean foregroundReady = false;
        try {
            // Blocks until the foreground request settles. Manual backups require it and fail with
            // a recorded event if it is refused.
            setForegroundAsync(foreground("正在准备备份…")).get();
            foregroundReady = true;
        } catch (Exception error) {
            if (manual) {
                SyncEventStore.addBackupFailure(context, "备份无法启动", "系统未允许启动备份任务", error);
                return Result.failure();
            }
            Log.w("TelnovexSyncBackup", "自动备份降级为普通后台任务", error);
        }
        // Copied into an effectively final local so the lambda can capture it.
        boolean updateForeground = foregroundReady;
        BackupManager manager = new BackupManager(context, includeSms, includeContacts, includeCallLog,
                message -> progress(message, updateForeground));
        executingThread = Thread.currentThread();
        boolean success;
        try {
            success = manager.uploadAll();
        } finally {
            executingThread = null;
        }
        // A stop from WorkManager ends the run as a failure without marking the backup, whatever
        // uploadAll returned.
        if (isStopped()) return Result.failure();
        if (!expectedScope.equals(scope(context))) return Result.failure();
        SyncPreferences.markBackup(context, success);
        // The totals line first, then one line per type; the backup screen shows it when the work ends.
        String summary = manager.completionMessage(success) + "\n" + manager.resultSummary();
        Data output = new Data.Builder().putString("summary", summary).build();
        // A failed automatic run is retried later, while a failed manual run ends and carries the
        // summary in its output.
        return success ? Result.success(output) : manual ? Result.failure(output) : Result.retry();
    }

    @Override
    public void onStopped() {
        Thread thread = executingThread;
        if (thread != null) thread.interrupt();
    }

    private void progress(String message, boolean updateForeground) {
        long now = System.currentTimeMillis();
        // Messages within 500 ms of the last one passed on are dropped; e.g. messages at 0, 300
        // and 600 ms pass on the first and the third.
        if (now - lastProgressAt < 500) return;
        lastProgressAt = now;
        setProgressAsync(new Data.Builder().putString("message", message).build());
        // Not awaited; the notification text changes only when the worker actually became a
        // foreground task.
        if (updateForeground) setForegroundAsync(foreground(message));
    }

    private ForegroundInfo foreground(String message) {
        Notification notification = SyncNotifications.silent(getApplicationContext(),
                        "telnovex_backup_silent", "备份运行状态", "telnovex-backup", true)
                .setContentTitle("寻法同步 · 正在备份")
                .setContentText(message)
                .build();
        // From Android Q the foreground service type must be given. Every update uses id 4105, so
        // each one replaces the same notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return new ForegroundInfo(4105, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        }
        return new ForegroundInfo(4105, notification);
    }
}
