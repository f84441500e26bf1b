/*
 * Checks realtime sync switched on and off from SyncTileService while a DESKTOP Peer is connected
 * to the StubServer. Robolectric does not run started services by itself, so runStartedService
 * takes the start request from the queue and drives SyncForegroundService by hand. The test then
 * checks the socket state, the foreground service type, notification 1001 and the tile. It also
 * feeds the service a null-intent start like a system restart, then switches off and checks what
 * the peer is told. ReconnectTest reuses the static helpers prepare and switchOn.
 */
package com.telnovex.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.service.quicksettings.Tile;

import com.telnovex.stub.StubServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Realtime sync switched from the quick-settings tile, with its foreground service. */
@RunWith(RobolectricTestRunner.class)
public class RealtimeSyncTest {
    @Rule public final ResetWorkManagerRule resetWorkManager = new ResetWorkManagerRule();
    private final Application app = RuntimeEnvironment.getApplication();

    /** Runs the service the app asked the system to start, as the system would. */
    static ServiceController<SyncForegroundService> runStartedService(Application app) {
        Intent intent;
        do {
            // Drains the queue of started services until SyncForegroundService is reached. Any
            // other start requests before it are consumed and dropped.
            intent = shadowOf(app).getNextStartedService();
        } while (intent != null && !SyncForegroundService.class.getName().equals(intent.getComponent().getClassName()));
        assertTrue("SyncForegroundService was started", intent != null);
        // Builds the service from the requested intent and calls startCommand with flags 0 and
        // start id 1, as the system would deliver the first start.
        return Robolectric.buildService(SyncForegroundService.class, intent).create().startCommand(0, 1);
    }

    /** Signed in with every permission, online, with the phone's providers stood in. */
    static FakePhoneData prepare(Application app, StubServer server) throws Exception {
        Harness.signIn(app, server);
        Harness.grantAll(app);
        return new FakePhoneData();
    }

    /** Switches realtime on and waits until the peer makes it ready. */
    static ServiceController<SyncForegroundService> switchOn(Application app) {
        SyncRuntime.setRealtimeEnabled(app, true);
        ServiceController<SyncForegroundService> service = runStartedService(app);
        // canSyncRealtime is polled for up to 15 s. ReconnectTest calls this method with a DESKTOP
        // Peer open.
        Harness.idleUntil("realtime ready", () -> SyncRuntime.canSyncRealtime(app), 15_000);
        return service;
    }

    @Test
    public void tileSwitchesSyncAndServiceShowsDevices() throws Exception {
        StubServer server = Harness.server();
        prepare(app, server);
        SyncPreferences.setShizukuKeepAliveEnabled(app, true); // without Shizuku it must do nothing
        // The desktop registers before the tile is touched. try-with-resources closes its socket
        // when the test ends.
        try (Harness.Peer desktop = new Harness.Peer(server, "DESKTOP")) {
            SyncTileService tile = Robolectric.buildService(SyncTileService.class).create().get();
            tile.onStartListening();
            assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());

            // The click only enables realtime and asks for the service to start, so the service is
            // run by hand on the next line.
            tile.onClick();
            ServiceController<SyncForegroundService> service = runStartedService(app);
            Harness.idleUntil("realtime ready", () -> SyncRuntime.canSyncRealtime(app), 15_000);
            assertEquals(SyncWsClient.State.CONNECTED, SyncWsClient.getInstance(app).getState());
            assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC, service.get().getForegroundServiceType());
            NotificationManager notifications = app.getSystemService(NotificationManager.class);
            // The device list reaches the notification only after the server reports the peer, so
            // the big text is polled for up to 5 s.
            Harness.idleUntil("notification lists the desktop", () -> shadowOf(notifications).getNotification(1001)
                    .extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString().contains("电脑 1 台\nPC：Peer DESKTOP"), 5_000);
            assertEquals("实时同步 · 已连接", shadowOf(notifications).getNotification(1001).extras.getString(Notification.EXTRA_TITLE));
            // The tile state is read again by onStartListening. Without that call, getQsTile would
            // still show the state from before the click.
            tile.onStartListening();
            assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
            assertEquals("已连接", tile.getQsTile().getSubtitle());

            // Restarted by the system (null intent): it resumes on its own with version 0.
            service.destroy();
            SyncForegroundService restarted = Robolectric.buildService(SyncForegroundService.class).create().get();
            assertEquals(Service.START_STICKY, restarted.onStartCommand(null, 0, 1));
            assertTrue(SyncForegroundService.isRunning());

            // The second click switches sync off. The peer must see an ONLINE_DEVICES frame that
            // mentions USER_STOPPED, and the app must ask for the service to stop.
            tile.onClick();
            desktop.await("ONLINE_DEVICES", f -> f.optJSONObject("data").toString().contains("USER_STOPPED"));
            assertEquals(SyncForegroundService.class.getName(),
                    shadowOf(app).getNextStoppedService().getComponent().getClassName());
            tile.onStartListening();
            assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
            assertEquals("已关闭", tile.getQsTile().getSubtitle());
            assertFalse(SyncRuntime.isRealtimeActive(app));
            // The keep-alive preference set earlier must leave no Shizuku entry in the event log.
            assertFalse(SyncEventStore.getAll(app).toString().contains("Shizuku 保活"));
        } finally {
            // Runs even when an assertion fails, so the server does not outlive the test.
            server.stop();
        }
    }
}
