package com.telnovex.sync;

import android.app.Activity;

public class MainActivity extends Activity {
    /** Sign-out used by the sync screen and on an expired login; reason may be null. */
    static void signOut(Activity activity, String reason) { }
}
