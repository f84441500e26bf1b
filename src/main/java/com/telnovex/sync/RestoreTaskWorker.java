/*
 * A WorkManager job that asks the backup server for restore tasks aimed at this device and keeps
 * one silent notification in step with the result; tapping it opens BackupRestoreActivity.
 * schedule sets up a 15-minute periodic check plus one immediate check, both needing a network,
 * and cancels everything when there is no token. checkNow replaces any pending one-off check.
 * doWork counts the matching tasks, and updateNotification shows that count only if the account
 * has not changed and the restore screen is not in the foreground.
 */
package com.telnovex.sync;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class RestoreTaskWorker extends Worker {
    private static final String CHANNEL = "contact_restore_silent";
    /**
     * Also used as the PendingIntent request code, so each update reuses the same pending intent.
     */
    private static final int NOTIFICATION_ID = 4106;

    public RestoreTaskWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    public static void schedule(Context context) {
        WorkManager manager = WorkManager.getInstance(context);
        // An empty token means signed out: both jobs are cancelled and any notification is
        // removed.
        if (SyncPreferences.getToken(context).isEmpty()) {
            manager.cancelUniqueWork("telnovex-restore-watch");
            manager.cancelUniqueWork("telnovex-restore-check");
            clearNotification(context);
            return;
        }
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        PeriodicWorkRequest watch = new PeriodicWorkRequest.Builder(RestoreTaskWorker.class, 15, TimeUnit.MINUTES)
                .setConstraints(constraints)
                .build();
        // KEEP leaves an existing periodic schedule in place, so repeated calls do not restart its
        // timer.
        manager.enqueueUniquePeriodicWork("telnovex-restore-watch", ExistingPeriodicWorkPolicy.KEEP, watch);
        // KEEP here stops a second immediate check from being queued while one is still pending.
        manager.enqueueUniqueWork("telnovex-restore-check", ExistingWorkPolicy.KEEP,
                new OneTimeWorkRequest.Builder(RestoreTaskWorker.class).setConstraints(constraints).build());
    }

    public static void checkNow(Context context) {
        if (SyncPreferences.getToken(context).isEmpty()) return;
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        // REPLACE drops a pending check and queues a fresh one, so the result reflects the latest
        // server state.
        WorkManager.getInstance(context).enqueueUniqueWork("telnovex-restore-check",
                ExistingWorkPolicy.REPLACE,
                new OneTimeWorkRequest.Builder(RestoreTaskWorker.class).setConstraints(constraints).build());
    }

    /**
     * Synchronized on the class together with updateNotification, so clearing and posting cannot
     * interleave.
     */
    public static synchronized void clearNotification(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager != null) manager.cancel(NOTIFICATION_ID);
    }

    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        if (SyncPreferences.getToken(context).isEmpty()) {
            clearNotification(context);
            return Result.success();
        }
        // The account is read before the network call and compared again in updateNotification.
        String account = BackupWorker.scope(context);
        try {
            JSONObject response = new BackupApiClient(context).get("/deviceSyncBackup/restoreTasks?deviceId="
                    + URLEncoder.encode(SyncPreferences.getDeviceId(context), "UTF-8"));
            JSONArray tasks = response.optJSONArray("data");
            int count = 0;
            // A missing "data" array gives a count of 0, which clears the notification. Only tasks
            // whose targetDeviceId is this device and whose status is QUEUED or DELIVERED are
            // counted.
            for (int i = 0; tasks != null && i < tasks.length(); i++) {
                JSONObject item = tasks.getJSONObject(i);
                if (SyncPreferences.getDeviceId(context).equals(item.optString("targetDeviceId"))
                        && ("QUEUED".equals(item.optString("status"))
                        || "DELIVERED".equals(item.optString("status")))) count++;
            }
            // A stopped worker returns without touching the notification.
            if (isStopped()) return Result.success();
            updateNotification(context, account, count);
            return Result.success();
        } catch (Exception ignored) {
            // Any failure, whether network or JSON, asks WorkManager to retry and leaves the
            // current notification unchanged.
            return Result.retry();
        }
    }

    private static synchronized void updateNotification(Context context, String account, int count) {
        // Skip if the user logged out or switched account while the check was running.
        if (SyncPreferences.getToken(context).isEmpty() || !account.equals(BackupWorker.scope(context)))
            return;
        // No pending tasks, or the restore screen already visible, removes the notification.
        if (count <= 0 || BackupRestoreActivity.isForeground()) {
            clearNotification(context);
            return;
        }
        // On API 33+ without the notification permission it returns quietly, and any earlier
        // notification stays.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                != android.content.pm.PackageManager.PERMISSION_GRANTED) return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return;
        Intent intent = new Intent(context, BackupRestoreActivity.class);
        PendingIntent pending = PendingIntent.getActivity(context, NOTIFICATION_ID, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // setOnlyAlertOnce lets a changed count update the notification without alerting again,
        // and setAutoCancel removes it when tapped.
        Notification notification = SyncNotifications.silent(context, CHANNEL, "联系人恢复确认",
                        "contact-restore", false)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle("寻法同步 · 联系人恢复待确认")
                .setContentText("有 " + count + " 个恢复任务，请点此查看并确认")
                .setContentIntent(pending)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .build();
        manager.notify(NOTIFICATION_ID, notification);
    }
}
