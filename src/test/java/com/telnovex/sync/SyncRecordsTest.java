package com.telnovex.sync;

import static com.telnovex.sync.FakePhoneData.find;
import static com.telnovex.sync.SyncActivityTest.choose;
import static com.telnovex.sync.SyncActivityTest.items;
import static com.telnovex.sync.SyncActivityTest.mail;
import static com.telnovex.sync.SyncActivityTest.records;
import static com.telnovex.sync.SyncActivityTest.shows;
import static com.telnovex.sync.SyncActivityTest.sms;
import static com.telnovex.sync.SyncActivityTest.spinner;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Switch;

import com.telnovex.stub.StubServer;
import com.telnovex.stub.StubShizuku;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import rikka.shizuku.Shizuku;

/** The sync centre's records: SMS, mail and clipboard from other devices by kind and source; refresh; clear. */
@RunWith(RobolectricTestRunner.class)
public class SyncRecordsTest {
    @Rule public final ResetWorkManagerRule resetWorkManager = new ResetWorkManagerRule();
    private final Application app = RuntimeEnvironment.getApplication();

    @Test public void recordsShowByKindAndSourceRefreshAsksAgainAndClearEmpties() throws Exception {
        StubServer server = Harness.server();
        RealtimeSyncTest.prepare(app, server);
        Shizuku.onBinderReceived(new StubShizuku(app, false), app.getPackageName());
        try (Harness.Peer desktop = new Harness.Peer(server, "DESKTOP");
             Harness.Peer phone = new Harness.Peer(server, "ANDROID")) {
            RealtimeSyncTest.switchOn(app);
            ActivityController<SyncActivity> controller = Robolectric.buildActivity(SyncActivity.class).setup();
            View root = controller.get().getWindow().getDecorView();
            SyncWsClient client = SyncWsClient.getInstance(app);
            find(root, Switch.class, "剪贴板").performClick(); // Shizuku asks the user, who allows it
            Harness.idleUntil("clipboard ready", client::isClipboardReady, 15_000);
            assertTrue(SyncPreferences.isClipboardRealtimeEnabled(app));

            phone.send("SMS_RECEIVE", sms("7").put("body", "晚上七点开会").put("replayed", false));
            assertTrue(client.sendRealtimeSms(sms("temp:8"), client.getRealtimeGeneration()));
            desktop.send("CLIPBOARD", new JSONObject().put("text", "桌面上的文字").put("capturedAt", 1L)
                    .put("deviceName", "Peer DESKTOP").put("replayed", false));
            mail(server, "订单已发货");
            Spinner kinds = spinner(root, "类型"), sources = spinner(root, "来源");
            Harness.idleUntil("SMS rows and the mailbox list", () -> shows(root, "晚上七点开会") && shows(root, "余额 temp:8")
                    && SyncEventStore.getEmailSources(app).length() > 0, 10_000);
            choose(sources, "Peer ANDROID");
            assertTrue(shows(root, "晚上七点开会"));
            assertFalse("the phone's own SMS is another source", shows(root, "余额 temp:8"));
            choose(kinds, "邮件");
            assertTrue(shows(root, "订单已发货"));
            assertTrue(items(sources).contains("me@example.com"));
            choose(kinds, "剪贴板");
            Harness.idleUntil("clipboard row", () -> shows(root, "桌面上的文字"), 5_000);
            assertTrue(items(sources).contains("Peer DESKTOP"));

            find(root, Button.class, "刷新").performClick();
            phone.await("SMS_RESYNC_REQUEST", f -> true);
            desktop.await("CLIPBOARD_RESYNC_REQUEST", f -> true);

            find(root, Button.class, "清空本机记录").performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            for (String kind : new String[]{"SMS", "EMAIL", "CLIPBOARD", "FILE"}) assertEquals(kind, 0, records(kind));
            assertTrue(shows(root, "暂无记录"));
        } finally {
            Shizuku.onBinderReceived(null, app.getPackageName());
            server.stop();
        }
    }
}
