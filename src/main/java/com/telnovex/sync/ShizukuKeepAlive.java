/*
 * While realtime sync runs, keeps the app on the device-idle power-save whitelist through Shizuku
 * (`cmd deviceidle whitelist +<package>` in Shizuku's shell process); stop removes it again. Only
 * an entry this class added is removed. Without a running, granted Shizuku it does nothing.
 */
package com.telnovex.sync;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.PowerManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import moe.shizuku.server.IRemoteProcess;
import moe.shizuku.server.IShizukuService;
import rikka.shizuku.Shizuku;

final class ShizukuKeepAlive {
    /** 单线程执行，开始与停止按调用顺序生效。 */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();
    /** 仅在 worker 线程读写：白名单是否由本类加入。 */
    private static boolean added;

    private ShizukuKeepAlive() {
    }

    static void start(Context context) {
        Context appContext = context.getApplicationContext();
        worker.execute(() -> {
            String pkg = appContext.getPackageName();
            PowerManager power = appContext.getSystemService(PowerManager.class);
            // 已在白名单（用户自己加入或已加入）时不再处理。
            if (added || !available()
                    || (power != null && power.isIgnoringBatteryOptimizations(pkg))) return;
            if (whitelist(appContext, "+" + pkg)) {
                added = true;
                SyncEventStore.add(appContext, "SYSTEM", "Shizuku 保活已开启", "已加入省电白名单");
            }
        });
    }

    static void stop(Context context) {
        Context appContext = context.getApplicationContext();
        worker.execute(() -> {
            if (!added || !available()) return;
            if (whitelist(appContext, "-" + appContext.getPackageName())) {
                added = false;
                SyncEventStore.add(appContext, "SYSTEM", "Shizuku 保活已关闭", "已移出省电白名单");
            }
        });
    }

    private static boolean available() {
        try {
            return Shizuku.pingBinder()
                    && Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED;
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static boolean whitelist(Context context, String change) {
        try {
            IRemoteProcess process = IShizukuService.Stub.asInterface(Shizuku.getBinder())
                    .newProcess(new String[]{"cmd", "deviceidle", "whitelist", change}, null, null);
            return process.waitFor() == 0;
        } catch (Exception e) {
            SyncEventStore.addError(context, "SYSTEM", "Shizuku 保活失败", e);
            return false;
        }
    }
}
