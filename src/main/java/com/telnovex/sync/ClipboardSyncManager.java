package com.telnovex.sync;

import android.content.Context;

final class ClipboardSyncManager {
    private static ClipboardSyncManager instance;
    static synchronized ClipboardSyncManager getInstance(Context context) {
        if (instance == null) instance = new ClipboardSyncManager();
        return instance;
    }
    void start() { }
    void stop() { }
    void applyRemoteText(String text, String messageId, String deviceId, String sourceLabel, long syncSequence, long timestamp) { }
    void copyVerificationCode(String code, String messageId) { }
    void resyncCurrentClipboard(int limit, long clearAfter) { }
    void cancelPendingWrites() { }
}
