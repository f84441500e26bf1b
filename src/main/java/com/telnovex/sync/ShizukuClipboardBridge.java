package com.telnovex.sync;

import android.content.Context;

final class ShizukuClipboardBridge {
    private static ShizukuClipboardBridge instance;
    static synchronized ShizukuClipboardBridge getInstance(Context context) {
        if (instance == null) instance = new ShizukuClipboardBridge();
        return instance;
    }
    boolean isAuthorized() { return false; }
}
