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
    static void updateOnlineDevices(Context context, int androidCount, int desktopCount, String peers, String phoneStatus) { }
    @Override public IBinder onBind(Intent intent) { return null; }
}
