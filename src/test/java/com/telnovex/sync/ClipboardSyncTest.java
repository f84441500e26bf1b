package com.telnovex.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;

import com.telnovex.stub.StubServer;
import com.telnovex.stub.StubShizuku;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import rikka.shizuku.Shizuku;

/**
 * Clipboard sync with a second device. The realtime service is not part of this job: the test
 * connects SyncWsClient itself, as SyncForegroundService does.
 */
@RunWith(RobolectricTestRunner.class)
public class ClipboardSyncTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
    private final SyncWsClient client = SyncWsClient.getInstance(app);

    private void copy(String text) {
        clipboard.setPrimaryClip(ClipData.newPlainText("", text));
    }

    private String clip() {
        ClipData clip = clipboard.getPrimaryClip();
        return clip == null ? "" : String.valueOf(clip.getItemAt(0).getText());
    }

    private boolean recorded(String type, String text) {
        JSONArray rows = SyncEventStore.getAll(app, "CLIPBOARD");
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (type.equals(row.optString("type")) && text.equals(row.optString("summary"))) return true;
        }
        return false;
    }

    private static long clips(Harness.Peer peer, String text) {
        return peer.count("CLIPBOARD", f -> text.equals(f.optJSONObject("data").optString("text")));
    }

    /** Re-registers (as the sync screen does after a switch) and waits for the server's answer. */
    private void reregister() {
        client.refreshRegistration();
        assertFalse(client.isRealtimeReady());
        Harness.idleUntil("re-registered", client::isRealtimeReady, 15_000);
    }

    @Test
    public void clipboardNeedsShizukuThenSyncsBothWays() throws Exception {
        StubServer server = Harness.server();
        try (Harness.Peer peer = new Harness.Peer(server, "ANDROID")) {
            Harness.signIn(app, server);
            Harness.grantAll(app);
            SyncPreferences.setSyncMode(app, true, false);
            SyncPreferences.setSmsRealtimeEnabled(app, true);
            SyncPreferences.setClipboardRealtimeEnabled(app, true);
            // Robolectric's active network has no capabilities; SyncWsClient waits for INTERNET.
            Harness.online(app);
            client.connect();
            Harness.idleUntil("realtime ready", client::isRealtimeReady, 15_000);

            // No Shizuku, then Shizuku without permission: clipboard sync stays off.
            assertFalse(client.isClipboardReady());
            copy("secret-1");
            StubShizuku shizuku = new StubShizuku(app, false);
            Shizuku.onBinderReceived(shizuku, app.getPackageName());
            reregister();
            assertFalse(client.isClipboardReady());
            copy("secret-2");

            // The clipboard switch asks Shizuku; the user allows it.
            Boolean[] granted = new Boolean[1];
            ShizukuClipboardBridge.getInstance(app).requestPermission(ok -> granted[0] = ok);
            Harness.idleUntil("permission answer", () -> granted[0] != null, 5_000);
            assertTrue(granted[0]);
            reregister();
            Harness.idleUntil("clipboard ready", client::isClipboardReady, 15_000);
            Harness.idleUntil("clipboard watched", shizuku::clipboardListened, 5_000);

            copy("phone-1");
            peer.await("CLIPBOARD", f -> "phone-1".equals(f.optJSONObject("data").optString("text")));
            Harness.idleUntil("sent record", () -> recorded("剪贴板已发送", "phone-1"), 5_000);

            peer.send("CLIPBOARD", new JSONObject().put("text", "peer-1").put("capturedAt", 1L)
                    .put("deviceName", "Peer ANDROID").put("replayed", false));
            Harness.idleUntil("remote text on the clipboard", () -> "peer-1".equals(clip()), 15_000);
            assertTrue(recorded("剪贴板已接收", "peer-1"));

            // A code in an SMS from the other phone is copied (and not synced on).
            peer.send("SMS_RECEIVE", new JSONObject().put("sourceId", "7").put("address", "10690000")
                    .put("body", "您的验证码：482913，10 分钟内有效").put("receivedAt", System.currentTimeMillis())
                    .put("subscriptionId", -1).put("replayed", false));
            Harness.idleUntil("code on the clipboard", () -> "482913".equals(clip()), 15_000);
            assertEquals("验证码已复制：482913", ShadowToast.getTextOfLatestToast());

            // The peer asks for the clipboard again: the current clip is sent a second time.
            copy("phone-2");
            peer.await("CLIPBOARD", f -> "phone-2".equals(f.optJSONObject("data").optString("text")));
            peer.send("RESYNC_REQUEST", new JSONObject().put("kind", "CLIPBOARD"));
            Harness.idleUntil("resent", () -> clips(peer, "phone-2") == 2, 15_000);

            // Frames arrive in order: anything sent before phone-2 would be here by now.
            assertEquals(1, clips(peer, "phone-1"));
            assertEquals(0, clips(peer, "secret-1") + clips(peer, "secret-2"));
            assertEquals(0, clips(peer, "peer-1") + clips(peer, "482913"));

            // Records cleared while a clip still waits for the main thread: it is not written.
            ClipboardSyncManager.getInstance(app).applyRemoteText("late", "m", peer.deviceId,
                    "Peer ANDROID", 9, System.currentTimeMillis());
            client.clearLocalRecords();
            Harness.idleUntil("main looper ran", () -> true, 1_000);
            assertEquals("phone-2", clip());
            assertFalse(recorded("剪贴板已接收", "late"));
        } finally {
            client.disconnect();
            server.stop();
        }
    }
}
