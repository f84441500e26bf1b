package com.telnovex.sync;

import android.content.Context;

final class ShizukuKeepAlive {
    static void start(Context context) { }
    static void stop(Context context) { }
}
