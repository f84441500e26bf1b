package com.telnovex.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SyncNotificationActionReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) { }
}
