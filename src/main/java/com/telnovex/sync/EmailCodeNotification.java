/*
 * Posts a silent notification showing an email verification code. Tapping it opens SyncActivity,
 * and its button sends the code to SyncNotificationActionReceiver with the COPY_EMAIL_CODE action.
 * The notification id and both PendingIntent request codes are derived from seq.
 */
package com.telnovex.sync;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class EmailCodeNotification {
    private static final String CHANNEL_ID = "telnovex_email_code_silent";

    public static void show(Context context, long seq, String sender, String codeLabel, String code) {
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        // Nothing is posted when the manager is missing or the user has disabled notifications.
        if (nm == null || !nm.areNotificationsEnabled()) return;

        // seq % 100000 lies strictly between -100000 and 100000, so its absolute value keeps
        // reqBase between 1000 and 100999; for example seq 1234567 gives 34567 + 1000 = 35567.
        int reqBase = (int) (1000 + Math.abs(seq % 100000));
        Intent openIntent = new Intent(context, SyncActivity.class);
        openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // FLAG_UPDATE_CURRENT makes an existing PendingIntent with the same request code take the
        // new intent's extras.
        PendingIntent openPi = PendingIntent.getActivity(context, reqBase, openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent copyIntent = new Intent(context, SyncNotificationActionReceiver.class);
        copyIntent.setAction(SyncNotificationActionReceiver.ACTION_COPY_EMAIL_CODE);
        copyIntent.putExtra("verify_code", code);
        // reqBase + 1 keeps the copy broadcast from sharing a request code with the open intent.
        PendingIntent copyPi = PendingIntent.getBroadcast(context, reqBase + 1, copyIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Falls back to a generic title when sender is null or empty; the label likewise falls
        // back when codeLabel is missing.
        String title = sender != null && !sender.isEmpty() ? sender + " · 邮件验证码" : "收到邮件验证码";
        String label = codeLabel == null || codeLabel.isEmpty() ? "验证码" : codeLabel;
        String text = label + "：" + code;

        Notification.Builder b = SyncNotifications.silent(context, CHANNEL_ID, "邮件验证码",
                        "telnovex_email_code", false)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setContentIntent(openPi)
                .addAction(new Notification.Action.Builder(android.R.drawable.ic_menu_set_as, "复制验证码", copyPi).build())
                .setAutoCancel(true)
                .setCategory(Notification.CATEGORY_MESSAGE);

        try {
            // reqBase also serves as the notification id, so the same seq replaces its earlier
            // notification.
            nm.notify(reqBase, b.build());
        } catch (SecurityException e) {
            // Posting can throw when notification permission is not granted; the code is then
            // dropped with only a log line.
            Log.w("TelnovexNotification", "通知权限未允许");
        }
    }
}
