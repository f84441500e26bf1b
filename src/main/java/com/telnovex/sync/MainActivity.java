package com.telnovex.sync;

import android.app.Activity;

public class MainActivity extends Activity {
}
