package com.telnovex.sync;

import android.app.Activity;

import org.json.JSONObject;

public class SyncActivity extends Activity {
    static void closeLive() { }
    void downloadFile(JSONObject file, boolean open) { }
}
