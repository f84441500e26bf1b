/*
 * Stand-in for the Shizuku service (the Shizuku app's server process behind
 * moe.shizuku.server.IShizukuService), not the real one. An in-process Binder that answers what the
 * Shizuku client library (dev.rikka.shizuku:api 13.1.5) asks of it: attach, version, uid, permission
 * check and request (granted on request), and remote transactions (ShizukuBinderWrapper →
 * Shizuku.transactRemote, code 1). A transaction for the system clipboard service is answered by a
 * small IClipboard backed by the app's ClipboardManager, with its primary-clip listeners.
 * Hand it over with rikka.shizuku.Shizuku.onBinderReceived(new StubShizuku(context, granted), packageName);
 * onBinderReceived(null, packageName) takes Shizuku away again.
 */
package com.telnovex.stub;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.IClipboard;
import android.content.IOnPrimaryClipChangedListener;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Process;
import android.os.RemoteException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import moe.shizuku.server.IRemoteProcess;
import moe.shizuku.server.IShizukuApplication;
import moe.shizuku.server.IShizukuService;
import moe.shizuku.server.IShizukuServiceConnection;
import rikka.shizuku.ShizukuApiConstants;

/**
 * Answers the Shizuku client in-process: onTransact passes remote calls on to their target binder,
 * or to the inner clipboard when the target is the clipboard service, and that clipboard relays
 * changes from the app's ClipboardManager to the listeners added through it.
 */
public class StubShizuku extends IShizukuService.Stub {
    private final ClipboardManager clipboard;
    private final Clipboard clipboardService = new Clipboard();
    private volatile boolean granted;
    private IShizukuApplication application;

    public StubShizuku(Context context, boolean granted) {
        this.clipboard = context.getSystemService(ClipboardManager.class);
        this.granted = granted;
        clipboard.addPrimaryClipChangedListener(clipboardService::dispatch);
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Unlike the real server, no permission check runs before forwarding, so calls go through
        // even while granted is false.
        if (code != ShizukuApiConstants.BINDER_TRANSACTION_transact) return super.onTransact(code, data, reply, flags);
        // transactRemote: token, target binder, code, flags (API 13), then the call's own parcel
        data.enforceInterface("moe.shizuku.server.IShizukuService");
        IBinder target = data.readStrongBinder();
        int targetCode = data.readInt();
        int targetFlags = data.readInt();
        Parcel call = Parcel.obtain();
        try {
            call.appendFrom(data, data.dataPosition(), data.dataAvail());
            IBinder to = "android.content.IClipboard".equals(target.getInterfaceDescriptor())
                    ? clipboardService : target;
            return to.transact(targetCode, call, reply, targetFlags);
        } finally {
            call.recycle();
        }
    }

    @Override public int getVersion() { return 13; }
    @Override public int getUid() { return Process.SHELL_UID; }
    /**
     * Every permission name gives 0 (granted) here, where the real server checks its own process.
     */
    @Override public int checkPermission(String permission) { return 0; }
    /**
     * Starts no process and gives null, where the real server runs the command.
     */
    @Override public IRemoteProcess newProcess(String[] cmd, String[] env, String dir) { return null; }
    @Override public String getSELinuxContext() { return "u:r:shell:s0"; }
    /**
     * Ignores the name and always gives back the default, unlike the real server, which reads the
     * property.
     */
    @Override public String getSystemProperty(String name, String defaultValue) { return defaultValue; }
    @Override public void setSystemProperty(String name, String value) { }
    @Override public int addUserService(IShizukuServiceConnection conn, Bundle options) { return -1; }
    @Override public int removeUserService(IShizukuServiceConnection conn, Bundle options) { return -1; }
    @Override public boolean checkSelfPermission() { return granted; }
    @Override public boolean shouldShowRequestPermissionRationale() { return false; }
    @Override public void exit() { }
    @Override public void attachUserService(IBinder binder, Bundle options) { }
    @Override public void dispatchPackageChanged(Intent intent) { }
    @Override public boolean isHidden(int uid) { return false; }
    @Override public void dispatchPermissionConfirmationResult(int uid, int code, int result, Bundle data) { }
    @Override public int getFlagsForUid(int uid, int mask) { return 0; }
    @Override public void updateFlagsForUid(int uid, int mask, int value) { }

    @Override
    public void attachApplication(IShizukuApplication app, Bundle args) throws RemoteException {
        application = app;
        Bundle reply = new Bundle();
        reply.putInt("shizuku:attach-reply-uid", Process.SHELL_UID);
        reply.putInt("shizuku:attach-reply-version", 13);
        reply.putString("shizuku:attach-reply-secontext", "u:r:shell:s0");
        reply.putBoolean("shizuku:attach-reply-permission-granted", granted);
        app.bindApplication(reply);
    }

    /** Whether the app listens to the clipboard (through Shizuku) now. */
    public boolean clipboardListened() {
        return !clipboardService.listeners.isEmpty();
    }

    /** The user allows the request in Shizuku's dialog. */
    @Override
    public void requestPermission(int requestCode) throws RemoteException {
        // Grants at once and reports allowed, with no dialog, where the real server asks the user.
        granted = true;
        Bundle result = new Bundle();
        result.putBoolean("shizuku:request-permission-reply-allowed", true);
        application.dispatchRequestPermissionResult(requestCode, result);
    }

    /** The system clipboard service as seen from the shell uid: the app's (Robolectric) clipboard. */
    private class Clipboard extends IClipboard.Stub {
        private final Map<IBinder, IOnPrimaryClipChangedListener> listeners = new ConcurrentHashMap<>();

        void dispatch() {
            for (IOnPrimaryClipChangedListener listener : listeners.values()) {
                try {
                    listener.dispatchPrimaryClipChanged();
                } catch (RemoteException ignored) {
                    // in-process
                }
            }
        }

        @Override public void setPrimaryClip(ClipData clip, String pkg, String tag, int user, int device) { clipboard.setPrimaryClip(clip); }
        @Override public void setPrimaryClipAsPackage(ClipData clip, String pkg, String tag, int user, int device, String source) { clipboard.setPrimaryClip(clip); }
        @Override public void clearPrimaryClip(String pkg, String tag, int user, int device) { clipboard.clearPrimaryClip(); }
        @Override public ClipData getPrimaryClip(String pkg, String tag, int user, int device) { return clipboard.getPrimaryClip(); }
        @Override public ClipDescription getPrimaryClipDescription(String pkg, String tag, int user, int device) { return clipboard.getPrimaryClipDescription(); }
        @Override public boolean hasPrimaryClip(String pkg, String tag, int user, int device) { return clipboard.hasPrimaryClip(); }
        @Override public boolean hasClipboardText(String pkg, String tag, int user, int device) { return clipboard.hasText(); }
        @Override public String getPrimaryClipSource(String pkg, String tag, int user, int device) { return null; }
        @Override public boolean areClipboardAccessNotificationsEnabledForUser(int user) { return false; }
        @Override public void setClipboardAccessNotificationsEnabledForUser(boolean enabled, int user) { }

        @Override
        public void addPrimaryClipChangedListener(IOnPrimaryClipChangedListener listener, String pkg, String tag, int user, int device) {
            listeners.put(listener.asBinder(), listener);
        }

        @Override
        public void removePrimaryClipChangedListener(IOnPrimaryClipChangedListener listener, String pkg, String tag, int user, int device) {
            listeners.remove(listener.asBinder());
        }
    }
}
