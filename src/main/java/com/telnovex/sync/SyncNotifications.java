package com.telnovex.sync;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

/** 静默通知：低重要性渠道，无声音无振动。 */
final class SyncNotifications {
    private SyncNotifications() {
    }

    static Notification.Builder silent(Context context, String channelId, String channelName,
                                       String group, boolean ongoing) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager != null && manager.getNotificationChannel(channelId) == null) {
            NotificationChannel channel = new NotificationChannel(channelId, channelName,
                    NotificationManager.IMPORTANCE_LOW);
            channel.setSound(null, null);
            channel.enableVibration(false);
            manager.createNotificationChannel(channel);
        }
        return new Notification.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_sync_tile)
                .setGroup(group)
                .setOngoing(ongoing);
    }
}
