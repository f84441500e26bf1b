package com.telnovex.sync;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

/**
 * The app's Application: it gives WorkManager its configuration, so WorkManager.getInstance
 * initialises on demand where androidx.startup's provider has not run.
 */
public class SyncApplication extends Application implements Configuration.Provider {
    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }
}
