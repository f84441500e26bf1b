package com.telnovex.sync;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class SyncForegroundService extends Service {
    static void start(Context context, String reason, long version) { }
    static void stop(Context context) { }
    static boolean isRunning() { return false; }
    static void updateConnectionState(Context context, SyncWsClient.State state) { }
    /** Online devices as ONLINE_DEVICES last reported them; the sync centre shows this text. */
    private static volatile String onlineDevices = "";
    static String onlineDevices() { return onlineDevices; }
    static void updateOnlineDevices(Context context, int androidCount, int desktopCount, String peers, String phoneStatus) {
        onlineDevices = "在线：手机 " + androidCount + " 台，电脑 " + desktopCount + " 台" + (peers.isEmpty() ? "" : "\n" + peers);
    }
    @Override public IBinder onBind(Intent intent) { return null; }
}
