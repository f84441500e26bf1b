/*
 * Acts as a launch trampoline: it forwards the launching action to MainActivity only when
 * EntriesActivity.shortcutTarget recognises it, and it finishes in every case without showing UI.
 */
package com.telnovex.sync;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class EntriesShortcutActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String action = getIntent().getAction();
        if (EntriesActivity.shortcutTarget(action) != null) {
            startActivity(new Intent(this, MainActivity.class)
                    .setAction(getIntent().getAction())
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
        }
        finish();
    }
}
