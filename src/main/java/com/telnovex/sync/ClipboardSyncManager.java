package com.telnovex.sync;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.os.SystemClock;
import android.widget.Toast;

import org.json.JSONObject;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 剪贴板双向同步。剪贴板同步就绪期间（SyncWsClient 在就绪变化时调 start / stop）经
 * ShizukuClipboardBridge 监听本机剪贴板，每段新文本交给 SyncWsClient.sendClipboard 并记录。
 * 其他设备的文本和验证码写入系统剪贴板时带 com.telnovex.sync.remote_write 标记
 * （与 FileTransfer.copyDownloaded 相同），监听时据此跳过，不会再发回去。
 */
final class ClipboardSyncManager {
    private static final String DEVICE_NAME = Build.MANUFACTURER + " " + Build.MODEL;
    private static ClipboardSyncManager instance;
    private final Context context;
    private final ShizukuClipboardBridge bridge;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** 主线程上排队的剪贴板写入都带这个标记，cancelPendingWrites 按它撤下。 */
    private final Object writes = new Object();
    /** 经 Shizuku 读剪贴板和发送都按顺序在这一个线程上进行。 */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final IClipboardCallback callback = new IClipboardCallback.Default() {
        @Override
        public void onClipboardTextChanged(String text, long timestamp) {
            // 代次在复制时取，之后就绪变化或记录被清空时 sendClipboard 会拒收
            long generation = SyncWsClient.getInstance(context).getRealtimeGeneration();
            worker.execute(() -> capture(text, timestamp, generation));
        }

        @Override
        public void onDiagnostic(String tag, String message) {
            SyncEventStore.add(context, "SYSTEM", tag, message);
        }
    };
    private volatile boolean running;
    /** 最近发出或从其他设备写入的文本，同一段不重复发送；null 表示本进程还没开始过。 */
    private volatile String lastText;
    private volatile long lastCapturedAt;

    private ClipboardSyncManager(Context context) {
        this.context = context;
        this.bridge = ShizukuClipboardBridge.getInstance(context);
    }

    static synchronized ClipboardSyncManager getInstance(Context context) {
        if (instance == null) instance = new ClipboardSyncManager(context.getApplicationContext());
        return instance;
    }

    void start() {
        running = true;
        long generation = SyncWsClient.getInstance(context).getRealtimeGeneration();
        worker.execute(() -> {
            if (!running) return;
            try {
                String current = bridge.readText();
                // 第一次开始时已有的内容只作起点；之后重新就绪时，暂停期间复制的新文本照常发送
                if (lastText == null) lastText = current;
                else capture(current, System.currentTimeMillis(), generation);
                bridge.listen(callback);
            } catch (Exception e) {
                SyncEventStore.addError(context, "SYSTEM", "剪贴板监听启动失败", e);
            }
        });
    }

    void stop() {
        running = false;
        worker.execute(() -> {
            try {
                if (!running) bridge.listen(null);
            } catch (Exception e) {
                SyncEventStore.addError(context, "SYSTEM", "剪贴板监听停止失败", e);
            }
        });
    }

    /** 其他设备的剪贴板：写入系统剪贴板（带标记，不会发回），并记录。 */
    void applyRemoteText(String text, String messageId, String deviceId, String sourceLabel,
                         long syncSequence, long timestamp) {
        queueWrite(() -> {
            lastText = text;
            lastCapturedAt = 0;
            write(text);
            SyncEventStore.recordClipboard(context, "剪贴板已接收", deviceId,
                    "来源：" + sourceLabel, text, timestamp, false);
            SyncEventStore.add(context, "SYSTEM", "剪贴板已写入", "messageId=" + messageId
                    + "；deviceId=" + deviceId + "；sequence=" + syncSequence);
        });
    }

    /** 短信或邮件里的验证码写入剪贴板（带标记，不会同步出去），并提示。 */
    void copyVerificationCode(String code, String messageId) {
        queueWrite(() -> {
            write(code);
            Toast.makeText(context, "验证码已复制：" + code, Toast.LENGTH_SHORT).show();
            SyncEventStore.add(context, "SYSTEM", "验证码已复制", "messageId=" + messageId);
        });
    }

    /**
     * 其他设备要求重发：本机只有当前这一段，limit 小于 1、没有可发的文本，或它在对方清空记录
     * （clearAfter）之前就已复制时不发。
     */
    void resyncCurrentClipboard(int limit, long clearAfter) {
        long generation = SyncWsClient.getInstance(context).getRealtimeGeneration();
        worker.execute(() -> {
            try {
                String text = bridge.readText();
                long capturedAt = text.equals(lastText) ? lastCapturedAt : System.currentTimeMillis();
                if (limit < 1 || text.isEmpty() || capturedAt <= clearAfter) return;
                send(text, capturedAt, generation);
            } catch (Exception e) {
                SyncEventStore.addError(context, "SYSTEM", "剪贴板重发失败", e);
            }
        });
    }

    /** 撤下还没执行的剪贴板写入；在锁内调用，不等待。 */
    void cancelPendingWrites() {
        handler.removeCallbacksAndMessages(writes);
    }

    private void capture(String text, long capturedAt, long generation) {
        if (!running || text.isEmpty() || text.equals(lastText)) return;
        try {
            send(text, capturedAt, generation);
        } catch (Exception e) {
            SyncEventStore.addError(context, "SYSTEM", "剪贴板发送失败", e);
        }
    }

    private void send(String text, long capturedAt, long generation) throws Exception {
        JSONObject data = new JSONObject().put("text", text).put("capturedAt", capturedAt)
                .put("deviceName", DEVICE_NAME);
        // null：同步未就绪或代次已变，文本没有被接收
        if (SyncWsClient.getInstance(context).sendClipboard(data, generation) == null) return;
        lastText = text;
        lastCapturedAt = capturedAt;
        SyncEventStore.addClipboardRecord(context, "剪贴板已发送", "来源：" + DEVICE_NAME, text);
    }

    private void queueWrite(Runnable write) {
        handler.postAtTime(() -> {
            try {
                write.run();
            } catch (RuntimeException e) {
                SyncEventStore.addError(context, "SYSTEM", "剪贴板写入失败", e);
            }
        }, writes, SystemClock.uptimeMillis());
    }

    private void write(String text) {
        ClipData clip = ClipData.newPlainText("寻法同步", text);
        PersistableBundle marker = new PersistableBundle();
        marker.putBoolean("com.telnovex.sync.remote_write", true);
        marker.putLong("com.telnovex.sync.copy_timestamp", System.currentTimeMillis());
        clip.getDescription().setExtras(marker);
        context.getSystemService(ClipboardManager.class).setPrimaryClip(clip);
    }
}
