/*
 * Checks the backup WorkManager job and the realtime switch by calling SyncPreferences,
 * BackupManager and SyncRuntime in the order the app does: settings are written first, then
 * updateBackupSchedule reads them and enqueues or cancels the unique work "telnovex-sync-backup".
 * The rule resets the WorkManager singletons after each test, so the next test gets a WorkManager
 * bound to its own Application.
 */
package com.telnovex.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;


import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** SyncPreferences as its callers use it: the backup schedule and the realtime switch rules. */
@RunWith(RobolectricTestRunner.class)
public class SchedulesTest {
    @Rule public final ResetWorkManagerRule resetWorkManager = new ResetWorkManagerRule();
    private final Context context = RuntimeEnvironment.getApplication();

    private List<WorkInfo> backupWork() throws Exception {
        return WorkManager.getInstance(context).getWorkInfosForUniqueWork("telnovex-sync-backup").get();
    }

    @Test
    public void backupScheduleFollowsLoginAndSwitch() throws Exception {
        SyncPreferences.setAutoBackupEnabled(context, true);
        BackupManager.updateBackupSchedule(context);
        // With no login the unique work is either absent, since an empty list passes allMatch, or
        // already finished.
        assertTrue("signed out: nothing scheduled", backupWork().stream().allMatch(w -> w.getState().isFinished()));

        SyncPreferences.saveLogin(context, "http://127.0.0.1:1", "alice", "token");
        SyncPreferences.setBackupScheduleType(context, "CUSTOM");
        SyncPreferences.setBackupIntervalDays(context, 45);
        // A custom interval of 45 days reads back as 30, so the stored value is capped.
        assertEquals(30, SyncPreferences.getBackupIntervalDays(context));
        BackupManager.updateBackupSchedule(context);
        // The login lets updateBackupSchedule enqueue the work; get(0) reads the first entry of
        // the unique work.
        assertEquals(WorkInfo.State.ENQUEUED, backupWork().get(0).getState());

        SyncPreferences.setAutoBackupEnabled(context, false);
        BackupManager.updateBackupSchedule(context);
        // Turning auto backup off cancels the same unique work rather than removing it.
        assertEquals(WorkInfo.State.CANCELLED, backupWork().get(0).getState());
    }

    @Test
    public void realtimeNeedsLoginAndEveryStopChangesGeneration() {
        SyncRuntime.setRealtimeEnabled(context, true);
        // Enabling realtime without a saved token leaves it off.
        assertFalse("no token: sync stays off", SyncPreferences.isRealtimeEnabled(context));

        long before = SyncPreferences.syncStopGeneration(context);
        SyncPreferences.saveLogin(context, "http://127.0.0.1:1", "alice", "token");
        SyncRuntime.setRealtimeEnabled(context, false);
        assertFalse(SyncPreferences.isRealtimeEnabled(context));
        // Switching off raises the stop generation even though realtime was already off.
        assertTrue(SyncPreferences.syncStopGeneration(context) > before);
        // The WebSocket URL is the login's http base with the scheme changed to ws, keeping host
        // and port.
        assertEquals("ws://127.0.0.1:1", SyncPreferences.getWebSocketUrl(context));
    }
}
