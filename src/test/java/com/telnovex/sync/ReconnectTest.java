package com.telnovex.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.telnovex.stub.StubServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** A dropped connection is retried with the backoff; a token the server no longer knows signs out. */
@RunWith(RobolectricTestRunner.class)
public class ReconnectTest {
    @Rule public final ResetWorkManagerRule resetWorkManager = new ResetWorkManagerRule();
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void droppedConnectionRetriesThenRevokedTokenSignsOut() throws Exception {
        StubServer server = Harness.server();
        RealtimeSyncTest.prepare(app, server);
        try (Harness.Peer desktop = new Harness.Peer(server, "DESKTOP")) {
            RealtimeSyncTest.switchOn(app);
        }
        List<String> details = new CopyOnWriteArrayList<>();
        SyncWsClient.getInstance(app).addListener((state, detail) -> details.add(detail));

        server.stop();
        Harness.idleUntil("second retry waits 3 s", () -> details.contains("3 秒后重连"), 10_000);
        assertTrue("first retry at once", details.subList(0, details.indexOf("3 秒后重连")).contains("正在重新连接"));

        // The server comes back without the app's token: the retry reaches it and is refused.
        StubServer restarted = StubServer.start(server.port(), Map.of(Harness.USER, Harness.PASSWORD));
        try {
            // Retries at 3, 5 and 8 s reach it (the 30 s step would need the reconnect alarm).
            Harness.idleUntil("signed out", () -> SyncPreferences.getToken(app).isEmpty(), 25_000);
            assertFalse(SyncPreferences.isRealtimeEnabled(app));
            assertEquals(SyncForegroundService.class.getName(),
                    shadowOf(app).getNextStoppedService().getComponent().getClassName());
        } finally {
            restarted.stop();
        }
    }
}
