/*
 * Keeps realtime sync alive as a dataSync foreground service. Its ongoing notification shows the
 * connection state and the online devices (tap opens SyncActivity). While it runs it captures new
 * SMS (SMS_RECEIVED) and hands each to SyncWsClient.sendRealtimeSms under a "temp:" source id;
 * SyncEventStore.hasLocalSms matches such entries to the inbox row written later.
 */
package com.telnovex.sync;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.telephony.SubscriptionManager;

import androidx.core.content.ContextCompat;

import java.util.UUID;

import org.json.JSONObject;

public class SyncForegroundService extends Service {
    private static final String CHANNEL_ID = "telnovex_sync_service";
    private static final int NOTIFICATION_ID = 1001;
    private static final String EXTRA_REASON = "reason";
    private static final String EXTRA_VERSION = "version";

    private static volatile boolean running;
    private static volatile SyncWsClient.State connectionState;
    private static volatile int androidCount;
    private static volatile int desktopCount;
    private static volatile String peers = "";
    private static volatile String phoneStatus = "";

    private BroadcastReceiver smsReceiver;

    static void start(Context context, String reason, long version) {
        Intent intent = new Intent(context, SyncForegroundService.class)
                .putExtra(EXTRA_REASON, reason)
                .putExtra(EXTRA_VERSION, version);
        context.startForegroundService(intent);
    }

    static void stop(Context context) {
        // 立即停止刷新通知，随后的断开不会再把通知贴回来。
        running = false;
        context.stopService(new Intent(context, SyncForegroundService.class));
    }

    static boolean isRunning() {
        return running;
    }

    static void updateConnectionState(Context context, SyncWsClient.State state) {
        connectionState = state;
        // 断开后在线设备待重新注册后由服务端再次告知。
        if (state != SyncWsClient.State.CONNECTED && state != SyncWsClient.State.CHECKING) {
            androidCount = 0;
            desktopCount = 0;
            peers = "";
            phoneStatus = "";
        }
        refreshNotification(context);
    }

    static void updateOnlineDevices(Context context, int androidCount, int desktopCount,
                                    String peers, String phoneStatus) {
        SyncForegroundService.androidCount = androidCount;
        SyncForegroundService.desktopCount = desktopCount;
        SyncForegroundService.peers = peers == null ? "" : peers;
        SyncForegroundService.phoneStatus = phoneStatus == null ? "" : phoneStatus;
        refreshNotification(context);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // 系统重启服务时 intent 为空，按版本 0 自行恢复。
        long version = intent == null ? 0L : intent.getLongExtra(EXTRA_VERSION, 0L);
        String reason = intent == null ? "系统重启服务" : intent.getStringExtra(EXTRA_REASON);
        boolean allowed = SyncRuntime.canStartForeground(this, version);
        // 已在运行时忽略过期的启动请求。
        if (!allowed && running) return START_STICKY;
        // startForegroundService 之后必须先进入前台，不允许启动时再退出。
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIFICATION_ID, buildNotification(this),
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } else {
                startForeground(NOTIFICATION_ID, buildNotification(this));
            }
        } catch (RuntimeException e) {
            SyncEventStore.addError(this, "SYSTEM", "前台同步服务启动失败", e);
            allowed = false;
        }
        if (!allowed || !SyncRuntime.foregroundStarted(this, version)) {
            SyncRuntime.foregroundStartFailed(this, version);
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        running = true;
        registerSmsReceiver();
        if (SyncPreferences.isShizukuKeepAliveEnabled(this)) {
            ShizukuKeepAlive.start(this);
        }
        SyncEventStore.add(this, "SYSTEM", "前台同步服务已启动", reason == null ? "" : reason);
        SyncWsClient.getInstance(this).connect();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        running = false;
        if (smsReceiver != null) {
            unregisterReceiver(smsReceiver);
            smsReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void registerSmsReceiver() {
        if (smsReceiver != null) return;
        smsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onSmsReceived(context.getApplicationContext(), intent);
            }
        };
        ContextCompat.registerReceiver(this, smsReceiver,
                new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION),
                Manifest.permission.BROADCAST_SMS, null, ContextCompat.RECEIVER_EXPORTED);
    }

    private static void onSmsReceived(Context context, Intent intent) {
        try {
            SmsMessage[] parts = Telephony.Sms.Intents.getMessagesFromIntent(intent);
            if (parts == null || parts.length == 0 || parts[0] == null) return;
            StringBuilder body = new StringBuilder();
            for (SmsMessage part : parts) {
                if (part != null && part.getMessageBody() != null) body.append(part.getMessageBody());
            }
            // 与 uploadRecentSms 的字段一致；收件箱行尚未写入，来源 ID 用临时值，
            // 接收时间取本机时间，与短信应用写入收件箱的 date 相近。
            JSONObject item = new JSONObject();
            item.put("sourceId", "temp:" + UUID.randomUUID());
            item.put("address", parts[0].getDisplayOriginatingAddress());
            item.put("body", body.toString());
            item.put("receivedAt", System.currentTimeMillis());
            item.put("subscriptionId", intent.getIntExtra(
                    SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX,
                    intent.getIntExtra("subscription", -1)));
            SmsCardInfo.enrich(context, item);
            SyncWsClient client = SyncWsClient.getInstance(context);
            client.sendRealtimeSms(item, client.getRealtimeGeneration());
        } catch (Exception e) {
            SyncEventStore.addError(context, "SYSTEM", "实时短信读取失败", e);
        }
    }

    private static void refreshNotification(Context context) {
        if (!running) return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager != null) manager.notify(NOTIFICATION_ID, buildNotification(context));
    }

    /** Online devices as the notification shows them; the sync centre shows the same text. */
    static String onlineDevices() {
        return "在线设备：手机 " + androidCount + " 台，电脑 " + desktopCount + " 台"
                + (peers.isEmpty() ? "" : "\n" + peers) + (phoneStatus.isEmpty() ? "" : "\n" + phoneStatus);
    }

    private static Notification buildNotification(Context context) {
        Intent open = new Intent(context, SyncActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        PendingIntent openPi = PendingIntent.getActivity(context, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String devices = "在线设备：手机 " + androidCount + " 台，电脑 " + desktopCount + " 台";
        String detail = onlineDevices();
        return SyncNotifications.silent(context, CHANNEL_ID, "实时同步", "telnovex_sync", true)
                .setContentTitle("实时同步 · " + stateText(connectionState))
                .setContentText(devices)
                .setStyle(new Notification.BigTextStyle().bigText(detail))
                .setContentIntent(openPi)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
    }

    private static String stateText(SyncWsClient.State state) {
        if (state == null) return "未连接";
        return switch (state) {
            case CONNECTED -> "已连接";
            case CHECKING -> "正在检查连接";
            case CONNECTING, REGISTERING -> "连接中";
            case RETRY_DELAY -> "重连中";
            case WAITING_NETWORK -> "等待网络";
            default -> "未连接";
        };
    }
}
