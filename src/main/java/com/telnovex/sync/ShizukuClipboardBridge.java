package com.telnovex.sync;

import android.content.ClipData;
import android.content.Context;
import android.content.IClipboard;
import android.content.IOnPrimaryClipChangedListener;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.os.Process;

import java.lang.reflect.Method;
import java.util.function.Consumer;

import rikka.shizuku.Shizuku;
import rikka.shizuku.ShizukuBinderWrapper;
import rikka.shizuku.SystemServiceHelper;

/**
 * Android 10 起后台应用读不到剪贴板，所以经 Shizuku（以 shell 身份）调用系统剪贴板服务：
 * 读取当前内容，并登记剪贴板变化监听；新文本经 IClipboardCallback 交给 ClipboardSyncManager。
 */
final class ShizukuClipboardBridge {
    private static final int PERMISSION_REQUEST = 7301;
    private static ShizukuClipboardBridge instance;
    private volatile IClipboardCallback callback;
    /** 系统剪贴板变化时（在 Binder 线程上）经 Shizuku 读出文本，转给 callback。 */
    private final IOnPrimaryClipChangedListener.Stub listener =
            new IOnPrimaryClipChangedListener.Stub() {
                @Override
                public void dispatchPrimaryClipChanged() {
                    IClipboardCallback target = callback;
                    if (target == null) return;
                    try {
                        String text = readText();
                        if (!text.isEmpty()) {
                            target.onClipboardTextChanged(text, System.currentTimeMillis());
                        }
                    } catch (Exception e) {
                        try {
                            target.onDiagnostic("剪贴板读取失败", String.valueOf(e));
                        } catch (Exception ignored) {
                            // 回调在本进程内，不会失败
                        }
                    }
                }
            };

    static synchronized ShizukuClipboardBridge getInstance(Context context) {
        if (instance == null) instance = new ShizukuClipboardBridge();
        return instance;
    }

    /** Shizuku 服务在运行且已授权本应用。 */
    boolean isAuthorized() {
        try {
            return Shizuku.pingBinder()
                    && Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED;
        } catch (RuntimeException e) {
            // 服务在两次调用之间退出
            return false;
        }
    }

    /**
     * 剪贴板开关用：已授权时 done(true)，Shizuku 未运行时 done(false)，否则向 Shizuku 申请授权，
     * 用户选择后在主线程回调 done。
     */
    void requestPermission(Consumer<Boolean> done) {
        boolean authorized = isAuthorized();
        if (authorized || !Shizuku.pingBinder()) {
            done.accept(authorized);
            return;
        }
        Shizuku.addRequestPermissionResultListener(new Shizuku.OnRequestPermissionResultListener() {
            @Override
            public void onRequestPermissionResult(int requestCode, int grantResult) {
                if (requestCode != PERMISSION_REQUEST) return;
                Shizuku.removeRequestPermissionResultListener(this);
                done.accept(grantResult == PackageManager.PERMISSION_GRANTED);
            }
        }, new Handler(Looper.getMainLooper()));
        Shizuku.requestPermission(PERMISSION_REQUEST);
    }

    /**
     * 当前剪贴板文本；没有文本，或是本应用替其他设备写入的内容（描述里带
     * com.telnovex.sync.remote_write）时为 ""。
     */
    String readText() throws Exception {
        ClipData clip = (ClipData) call("getPrimaryClip", null);
        if (clip == null || clip.getItemCount() == 0) return "";
        PersistableBundle extras = clip.getDescription().getExtras();
        if (extras != null && extras.getBoolean("com.telnovex.sync.remote_write")) return "";
        CharSequence text = clip.getItemAt(0).getText();
        return text == null ? "" : text.toString();
    }

    /**
     * callback 非空时开始监听剪贴板变化，为 null 时停止。系统按监听者的 Binder 登记，重复登记只算一次。
     */
    synchronized void listen(IClipboardCallback next) throws Exception {
        if (next == null && callback == null) return;
        callback = next;
        call(next != null ? "addPrimaryClipChangedListener"
                : "removePrimaryClipChangedListener", listener);
    }

    /**
     * 经 Shizuku 调用系统剪贴板服务。IClipboard 的参数随系统版本而变（如 getPrimaryClip(包名
     * [, attributionTag], userId[, deviceId])），所以按方法名取本机的那个：第一个字符串填调用方包名，
     * 第一个整数填用户 id，其余字符串为 null、整数为 0，其他参数为 first。
     */
    private static Object call(String name, Object first) throws Exception {
        IClipboard service = IClipboard.Stub.asInterface(new ShizukuBinderWrapper(
                SystemServiceHelper.getSystemService(Context.CLIPBOARD_SERVICE)));
        // Shizuku 以 root 或 shell 运行，系统按调用方 uid 核对包名
        String callingPackage = Shizuku.getUid() == Process.ROOT_UID ? "root" : "com.android.shell";
        for (Method method : IClipboard.class.getMethods()) {
            if (!method.getName().equals(name)) continue;
            Class<?>[] types = method.getParameterTypes();
            Object[] args = new Object[types.length];
            boolean packageSet = false;
            boolean userSet = false;
            for (int i = 0; i < types.length; i++) {
                if (types[i] == String.class) {
                    args[i] = packageSet ? null : callingPackage;
                    packageSet = true;
                } else if (types[i] == int.class) {
                    // UserHandle.PER_USER_RANGE = 100000
                    args[i] = userSet ? 0 : Process.myUid() / 100000;
                    userSet = true;
                } else {
                    args[i] = first;
                }
            }
            return method.invoke(service, args);
        }
        throw new NoSuchMethodException("IClipboard." + name);
    }
}
