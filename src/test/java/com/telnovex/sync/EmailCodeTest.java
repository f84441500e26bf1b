/*
 * Sends a mail through StubServer's /stub/mail endpoint while realtime sync runs with a DESKTOP
 * peer connected, then checks the effects in order. First a notification with actions appears,
 * then the EMAIL record holds the code and the mailbox list gains the recipient, and finally
 * firing the notification's first action puts the code on the clipboard. RealtimeSyncTest.prepare
 * runs before switchOn, and the server is stopped in finally whatever fails.
 */
package com.telnovex.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;

import com.telnovex.stub.StubServer;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A mail reaches the phone, is recorded, and its code notification copies the code. */
@RunWith(RobolectricTestRunner.class)
public class EmailCodeTest {
    @Rule public final ResetWorkManagerRule resetWorkManager = new ResetWorkManagerRule();
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void mailCodeNotificationCopiesCode() throws Exception {
        StubServer server = Harness.server();
        RealtimeSyncTest.prepare(app, server);
        try (Harness.Peer desktop = new Harness.Peer(server, "DESKTOP")) {
            RealtimeSyncTest.switchOn(app);
            // The body carries the six-digit code 135790 inside its text, and every later check
            // looks for that exact string, so the body and the assertions must change together.
            Harness.http("POST", server.baseUrl() + "/stub/mail", null, new JSONObject()
                    .put("username", Harness.USER).put("emailAddress", "me@example.com")
                    .put("fromAddress", "no-reply@bank.example").put("subject", "登录验证码")
                    .put("body", "您的验证码是 135790，10 分钟内有效。").toString());

            NotificationManager notifications = app.getSystemService(NotificationManager.class);
            // Only a notification that carries actions counts, so a plain sync notification posted
            // earlier does not end the wait.
            Harness.idleUntil("code notification", () -> shadowOf(notifications).getAllNotifications().stream()
                    .anyMatch(n -> n.actions != null), 10_000);
            // This is checked only after the notification has appeared, so by then the EMAIL
            // record must already be stored; the query reads at most 10 recent records.
            assertTrue(SyncEventStore.getRecentRecords(app, "EMAIL", 10, "").toString().contains("135790"));
            Harness.idleUntil("mailbox list saved", () -> SyncEventStore.getEmailSources(app).toString()
                    .contains("me@example.com"), 5_000);

            ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
            // The clipboard is seeded with other text first, so the final wait can pass only if
            // the action replaced it.
            clipboard.setPrimaryClip(ClipData.newPlainText("other", "something else"));
            Notification.Action copy = shadowOf(notifications).getAllNotifications().stream()
                    .filter(n -> n.actions != null).findFirst().get().actions[0];
            assertEquals("复制验证码", copy.title.toString());
            // The system delivers the action's explicit broadcast to the receiver it names (Robolectric
            // routes broadcasts to manifest receivers only through intent filters, so deliver it here).
            Intent fired = shadowOf(copy.actionIntent).getSavedIntent();
            // The pending intent must name this receiver explicitly; only then does calling
            // onReceive directly match what the system would deliver.
            assertEquals(SyncNotificationActionReceiver.class.getName(), fired.getComponent().getClassName());
            new SyncNotificationActionReceiver().onReceive(app, fired);
            // contentEquals compares the clip's CharSequence with the code, so the match does not
            // depend on the clip holding a String.
            Harness.idleUntil("code on the clipboard", () ->
                    "135790".contentEquals(clipboard.getPrimaryClip().getItemAt(0).getText()), 5_000);
        } finally {
            server.stop();
        }
    }
}
