/*
 * Drives SyncActivity through Robolectric against a StubServer and a DESKTOP peer. It clicks the
 * screen's switches and buttons by their label text and checks what the app then does: sending or
 * holding SMS, recording mail without code notifications, trimming records, pushing the alias to
 * the server, opening other screens, following the quick-settings tile and stopping realtime.
 * Controls are found through labels: spinner() and input() take the second child of the label's
 * parent, shows() searches visible text, and choose() selects a spinner item and runs the main
 * looper. The realtime service starts at most once per test and is torn down after realtime is
 * switched off.
 */
package com.telnovex.sync;

import static com.telnovex.sync.FakePhoneData.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.telnovex.stub.StubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;


/** The sync centre: its switches, limits, alias, records and links drive the app. */
@RunWith(RobolectricTestRunner.class)
public class SyncActivityTest {
    @Rule public final ResetWorkManagerRule resetWorkManager = new ResetWorkManagerRule();
    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;
    private ActivityController<SyncActivity> controller;

    /**
     * Set by awaitRealtime or the tile test once realtime is on; it stays null when a test never
     * starts the service, which tearDown checks.
     */
    private ServiceController<SyncForegroundService> service;

    @Before public void setUp() throws Exception {
        server = Harness.server();
        // As in a new app process: no realtime client left bound to an earlier test's Application.
        Field instance = SyncWsClient.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After public void tearDown() throws Exception {
        // The activity goes through pause, stop and destroy in order, so its teardown runs before
        // the server stops.
        if (controller != null) controller.pause().stop().destroy();
        if (service != null) {
            SyncRuntime.setRealtimeEnabled(app, false);
            service.destroy();
        }
        server.stop();
    }

    /** Runs what the screen's realtime switch started and waits until the other device makes it ready. */
    private void awaitRealtime() {
        // Only the first call starts the service; later calls, made after each switch click, only
        // wait for canSyncRealtime again, for up to 15 seconds.
        if (service == null) service = RealtimeSyncTest.runStartedService(app);
        Harness.idleUntil("realtime ready", () -> SyncRuntime.canSyncRealtime(app), 15_000);
    }

    static JSONObject sms(String sourceId) throws Exception {
        // The sourceId also goes into the body, so shows() can find a row by it, for example "余额
        // temp:8".
        return new JSONObject().put("sourceId", sourceId).put("address", "10086").put("body", "余额 " + sourceId)
                .put("receivedAt", System.currentTimeMillis()).put("subscriptionId", 1);
    }

    static void mail(StubServer server, String subject) throws Exception {
        // Posting to the server's /stub/mail for Harness.USER makes a new mail reach the app; its
        // body holds a code, so a code notification would follow if one were enabled.
        Harness.http("POST", server.baseUrl() + "/stub/mail", null, new JSONObject().put("username", Harness.USER)
                .put("emailAddress", "me@example.com").put("fromAddress", "shop@example.com")
                .put("subject", subject).put("body", "您的验证码是 482913").toString());
    }

    static int records(String kind) {
        // Reads up to 500 records of one kind, which is the largest limit the screen accepts.
        return SyncEventStore.getRecentRecords(RuntimeEnvironment.getApplication(), kind, 500, "").length();
    }

    static Spinner spinner(View root, String label) {
        // The spinner is the label's sibling at index 1 in the same parent, the same layout
        // input() relies on.
        return (Spinner) ((ViewGroup) find(root, TextView.class, label).getParent()).getChildAt(1);
    }

    /** Whether a shown TextView under root contains text. */
    static boolean shows(View root, String text) {
        // The search is depth-first and skips views that are not shown, so rows hidden by a
        // spinner filter count as absent.
        if (root instanceof TextView && root.isShown() && ((TextView) root).getText().toString().contains(text)) return true;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            if (shows(((ViewGroup) root).getChildAt(i), text)) return true;
        }
        return false;
    }

    static List<String> items(Spinner spinner) {
        List<String> items = new ArrayList<>();
        // Items are kept as strings so that choose() can match them by text.
        for (int i = 0; i < spinner.getCount(); i++) items.add(String.valueOf(spinner.getItemAtPosition(i)));
        return items;
    }

    static void choose(Spinner spinner, String item) {
        spinner.setSelection(items(spinner).indexOf(item));
        // Idling the main looper lets the selection listener refilter the list before the next
        // check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void switchesLimitsAndAliasChangeWhatTheAppDoes() throws Exception {
        RealtimeSyncTest.prepare(app, server);
        try (Harness.Peer desktop = new Harness.Peer(server, "DESKTOP")) {
            View root = open();
            find(root, Switch.class, "实时同步").performClick();
            awaitRealtime();
            // Waits for the status line to read connected and for the online list to name the
            // desktop peer.
            Harness.idleUntil("state and devices shown", () -> find(root, TextView.class, "连接状态：已连接") != null
                    && find(root, TextView.class, "在线设备").getText().toString().contains("PC：Peer DESKTOP"), 5_000);

            // SMS off: a new SMS is not sent; on again: it is.
            SyncWsClient client = SyncWsClient.getInstance(app);
            find(root, Switch.class, "短信").performClick();
            awaitRealtime();
            // With SMS off the send is refused and returns false; the count below confirms temp:1
            // never reached the desktop.
            assertFalse(client.sendRealtimeSms(sms("temp:1"), client.getRealtimeGeneration()));
            find(root, Switch.class, "短信").performClick();
            awaitRealtime();
            assertTrue(client.sendRealtimeSms(sms("temp:2"), client.getRealtimeGeneration()));
            desktop.await("SMS_RECEIVE", f -> "temp:2".equals(f.optJSONObject("data").optString("sourceId")));
            assertEquals(0, desktop.count("SMS_RECEIVE", f -> "temp:1".equals(f.optJSONObject("data").optString("sourceId"))));

            // Email-code notifications off: mails are recorded, no code notification is posted.
            find(root, Switch.class, "邮件验证码通知").performClick();
            for (String subject : new String[]{"第一封", "第二封", "第三封"}) mail(server, subject);
            // Mails are still recorded while code notifications are off.
            Harness.idleUntil("three mails", () -> records("EMAIL") == 3, 10_000);
            // No notification was posted on the silent email-code channel, although each body
            // holds a code.
            assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().stream()
                    .filter(n -> "telnovex_email_code_silent".equals(n.getChannelId())).count());

            // A smaller limit trims the list, and the next REGISTER carries it: the mailbox history the
            // server sends after re-registering holds two mails, so the trimmed one does not come back.
            long registrations = SyncEventStore.getAll(app, "SYSTEM").toString().split("Socket 注册成功").length;
            input(root, "邮件记录条数").setText("2");
            find(root, Button.class, "保存记录条数").performClick();
            // Saving trims the existing mail records at once, from 3 to 2.
            assertEquals(2, records("EMAIL"));
            awaitRealtime();
            Harness.idleUntil("re-registered", () -> SyncEventStore.getAll(app, "SYSTEM").toString()
                    .split("Socket 注册成功").length > registrations, 10_000);
            // After re-registering, the server resends mailbox history; still seeing 2 after 1.5
            // seconds shows the REGISTER carried the new limit.
            long settle = System.currentTimeMillis() + 1_500;
            Harness.idleUntil("mailbox history applied", () -> System.currentTimeMillis() > settle, 3_000);
            assertEquals(2, records("EMAIL"));

            // A new alias reaches the server's device list.
            input(root, "本机名称").setText("书房手机");
            find(root, Button.class, "保存设备名称").performClick();
            // Polls the server's device list with the saved token until the alias appears; an HTTP
            // failure fails the test as an AssertionError instead of being retried.
            Harness.idleUntil("alias on the server", () -> {
                try {
                    return Harness.http("GET", server.baseUrl() + "/deviceSyncDevice/list", SyncPreferences.getToken(app), null)
                            .toString().contains("\"alias\":\"书房手机\"");
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }, 10_000);
            // The desktop also sees the new alias in its ONLINE_DEVICES push.
            desktop.await("ONLINE_DEVICES", f -> f.optJSONObject("data").toString().contains("书房手机"));

            // Without Shizuku the clipboard switch stays off; the manual update check asks the server.
            find(root, Switch.class, "剪贴板").performClick();
            // No Shizuku binder is present in this test, so the click only shows this toast.
            assertEquals("请先安装并启动 Shizuku", ShadowToast.getTextOfLatestToast());
            assertFalse(SyncPreferences.isClipboardRealtimeEnabled(app));
            // Release 99.0 is above the installed version, so the manual check must show a dialog.
            server.setRelease("99.0", "/app.apk", "新功能");
            find(root, Button.class, "检查更新").performClick();
            Harness.idleUntil("update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null, 10_000);

            // Off from the screen: the service stops and the other device sees the phone stop.
            find(root, Switch.class, "实时同步").performClick();
            // Switching off from the screen reaches the desktop as USER_STOPPED in the online
            // device list.
            desktop.await("ONLINE_DEVICES", f -> f.optJSONObject("data").toString().contains("USER_STOPPED"));
            assertFalse(SyncPreferences.isRealtimeEnabled(app));
        }
    }

    private View open() {
        // setup() takes the activity through creation to visible; the controller is kept so that
        // tearDown can destroy it.
        controller = Robolectric.buildActivity(SyncActivity.class).setup();
        return controller.get().getWindow().getDecorView();
    }

    /** The input under a SyncUi.labelledControl label. */
    static EditText input(View root, String label) {
        return (EditText) ((ViewGroup) find(root, TextView.class, label).getParent()).getChildAt(1);
    }

    @Test public void invalidLimitOrAliasIsRefusedAndLinksOpenTheirScreens() throws Exception {
        // Only signed in: no realtime service is started in this test.
        Harness.signIn(app, server);
        View root = open();
        // Empty, zero, above 500 and non-numeric values each give the same range toast.
        for (String value : new String[]{"", "0", "501", "abc"}) {
            input(root, "短信记录条数").setText(value);
            find(root, Button.class, "保存记录条数").performClick();
            assertEquals("短信记录条数需为1至500", ShadowToast.getTextOfLatestToast());
        }
        // None of the refused values was stored, so the SMS limit is still the default.
        assertEquals(SyncPreferences.DEFAULT_RECORD_LIMIT, SyncPreferences.getRecordLimit(app, "SMS"));
        input(root, "本机名称").setText("  ");
        find(root, Button.class, "保存设备名称").performClick();
        assertEquals("设备名称需为1至32个字符", ShadowToast.getTextOfLatestToast());
        // An alias made only of spaces is refused, and no alias is left waiting to be sent.
        assertFalse(SyncPreferences.isAliasPending(app));

        find(root, Button.class, "本机记录").performClick();
        Intent all = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(HistoryActivity.class.getName(), all.getComponent().getClassName());
        // With no scope extra, the history screen lists all records.
        assertNull(all.getStringExtra(HistoryActivity.EXTRA_SCOPE));
        find(root, Button.class, "备份日志").performClick();
        // The backup log opens the same history screen with the scope BACKUP.
        assertEquals("BACKUP", shadowOf(controller.get()).getNextStartedActivity().getStringExtra(HistoryActivity.EXTRA_SCOPE));
        find(root, Button.class, "备份与恢复").performClick();
        assertEquals(BackupRestoreActivity.class.getName(),
                shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());

        find(root, Switch.class, "深色外观").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The dark appearance sets the root view's background to 0xFF111111.
        assertEquals(0xFF111111, ((ColorDrawable) controller.get().getWindow().getDecorView()
                .findViewById(android.R.id.content).getRootView().getBackground()).getColor());

        // Looked up from the window again rather than from root, so the lookup sees whatever view
        // tree the appearance change left.
        find(controller.get().getWindow().getDecorView(), Button.class, "退出登录").performClick();
        // Confirms the sign-out dialog; the idle below runs what the click posted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", SyncPreferences.getToken(app));
        // Signing out clears the token and finishes the screen.
        assertTrue(controller.get().isFinishing());
    }

    /** The tile opens the screen with enable_sync when permissions are missing: it asks, then switches on; off from the tile, it follows. */
    @Test public void enableSyncFromTheTileAsksPermissionsFirst() throws Exception {
        Harness.signIn(app, server);
        controller = Robolectric.buildActivity(SyncActivity.class,
                new Intent(app, SyncActivity.class).putExtra("enable_sync", true)).setup();
        // Because permissions are missing, enable_sync first requests them, READ_SMS among them,
        // and does not turn realtime on yet.
        assertTrue(Arrays.asList(shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.READ_SMS));
        assertFalse(SyncPreferences.isRealtimeEnabled(app));
        Harness.grantAll(app);
        // The arrays are empty, yet realtime turns on, so the handler checks the granted
        // permissions itself instead of reading grantResults.
        controller.get().onRequestPermissionsResult(PermissionHelper.REQUEST_SYNC, new String[0], new int[0]);
        assertTrue(SyncPreferences.isRealtimeEnabled(app));
        Switch realtime = find(controller.get().getWindow().getDecorView(), Switch.class, "实时同步");
        assertTrue(realtime.isChecked());
        // The service runs, so the tile click below stops a live sync.
        service = RealtimeSyncTest.runStartedService(app);

        // Off from the tile while the screen is in front: the switch follows.
        Robolectric.buildService(SyncTileService.class).create().get().onClick();
        // The switch on the open screen follows the tile within five seconds.
        Harness.idleUntil("switch off", () -> !realtime.isChecked(), 5_000);
        assertFalse(SyncPreferences.isRealtimeEnabled(app));
    }
}
