/*
 * Entry for files shared into the app (ACTION_SEND, ACTION_SEND_MULTIPLE and VIEW). It shows no
 * screen of its own: FileTransfer stages the files and queues their uploads, and the activity
 * finishes once staging is done. Signed out, checkShareEnabled shows the sign-in message instead.
 */
package com.telnovex.sync;

import android.app.Activity;
import android.os.Bundle;

public class ShareFileActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!FileTransfer.checkShareEnabled(this)) {
            finish();
            return;
        }
        FileTransfer.prepareShare(this, getIntent(), () -> runOnUiThread(this::finish));
    }
}
