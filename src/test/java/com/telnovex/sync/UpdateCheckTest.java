/*
 * Starts EntriesActivity with a newer release on the server and expects its automatic update check
 * to show the new-version dialog naming that version. It then sets the server's release to the
 * installed version and calls ClientUpdateManager.check directly. It waits until the last-check
 * time moves plus a short settle, and expects neither a dialog nor a toast. The test sets the
 * server field, and the @After method stops it.
 */
package com.telnovex.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;

import com.telnovex.stub.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The home screen's automatic update check against the stand-in's release. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;

    @After
    public void stop() throws Exception {
        server.stop();
    }

    @Test
    public void homeReportsANewerReleaseAndStaysQuietWhenCurrent() throws Exception {
        server = Harness.server();
        Harness.signIn(app, server);
        // 2.1.0 must be newer than the installed version for the dialog to appear.
        server.setRelease("2.1.0", "/download/sync-2.1.0.apk", "修复日历同步");
        EntriesActivity home = Robolectric.buildActivity(EntriesActivity.class,
                new Intent(app, EntriesActivity.class)).setup().get();
        // The check runs when the screen starts; the test waits up to 15 seconds for its dialog.
        Harness.idleUntil("update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null, 15_000);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新版本", String.valueOf(shadowOf(dialog).getTitle()));
        assertTrue(String.valueOf(shadowOf(dialog).getMessage()).contains("最新版本：2.1.0"));
        dialog.dismiss();

        // The same automatic check (checkIfDue runs it when due) with the installed version on the server.
        ShadowAlertDialog.reset();
        // Once the dismissed dialog is cleared, the server offers the same version that
        // currentVersion reports, so nothing newer exists.
        server.setRelease(ClientUpdateManager.currentVersion(app), "/download/sync.apk", "");
        // A quiet result shows nothing, so the moving last-check time is the only sign the second
        // check finished.
        long before = SyncPreferences.getLastUpdateCheck(app);
        ClientUpdateManager.check(home, false);
        Harness.idleUntil("second check", () -> SyncPreferences.getLastUpdateCheck(app) > before, 15_000);
        long settle = System.currentTimeMillis() + 500;
        // Another half second lets any result posted to the main thread arrive before the null
        // checks.
        Harness.idleUntil("result posted", () -> System.currentTimeMillis() > settle, 2000);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // No toast either: the automatic check stays silent when the installed version is current.
        assertNull(ShadowToast.getLatestToast());
    }
}
