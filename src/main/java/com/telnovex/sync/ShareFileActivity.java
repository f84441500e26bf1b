package com.telnovex.sync;

import android.app.Activity;

public class ShareFileActivity extends Activity {
}
