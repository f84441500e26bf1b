/*
 * Creates a timed task through the server's HTTP API and then reboots the app by sending
 * BOOT_COMPLETED to the receivers its manifest declares. The test waits until the reminder plan
 * stored in the "entryReminders" preferences names the task. It then moves the main looper's clock
 * past the advance-reminder time and checks that the notification appears then and not before.
 * Finally it opens the notification's tap intent in MainActivity, once as the task's user and once
 * as another user. reminder() finds the notification by tag prefix, and homeTarget reads the
 * target the finishing MainActivity hands to EntriesActivity.
 */
package com.telnovex.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import com.telnovex.stub.StubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;

/** Reminders: a due server task notifies at its time after a reboot; its tap opens that entry. */
@RunWith(RobolectricTestRunner.class)
public class RemindersTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;

    @After
    public void stop() throws Exception {
        server.stop();
    }

    /**
     * Returns the first active notification whose tag starts with the reminder prefix, or null.
     * The test treats null as "not shown yet".
     */
    private StatusBarNotification reminder() {
        for (StatusBarNotification n : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
            if (n.getTag() != null && n.getTag().startsWith("workbench_due_reminders")) return n;
        }
        return null;
    }

    private String homeTarget(Intent tap) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        Harness.idleUntil("home", main::isFinishing, 15_000);
        Intent home = shadowOf(main).getNextStartedActivity();
        assertEquals(EntriesActivity.class.getName(), home.getComponent().getClassName());
        return home.getStringExtra("target");
    }

    @Test
    public void dueTaskNotifiesAtItsTimeAfterBootAndItsTapOpensTheEntry() throws Exception {
        server = Harness.server();
        Harness.signIn(app, server);
        Harness.grantAll(app);
        // A device has a boot count and, here, internet; Robolectric has neither by default.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.BOOT_COUNT, 1);
        Harness.online(app);

        ZoneId zone = ZoneId.systemDefault();
        // Truncating to the minute puts the due time 20 to 21 minutes away. For example, 10:07:42
        // gives 10:28. The advance reminder at 10:13 is then 5 to 6 minutes off, which leaves room
        // for the setup waits.
        LocalDateTime due = LocalDateTime.now(zone).plusMinutes(21).truncatedTo(ChronoUnit.MINUTES);
        // The create call answers with the new entry's id in "data", and the expected tap target
        // is built from that id.
        long id = Harness.http("POST", server.baseUrl() + "/lawyer/api/workbench/entries?createRequestId=r1",
                SyncPreferences.getToken(app), new JSONObject().put("type", "task").put("title", "提交证据")
                        .put("body", "").put("dueDate", due.toString()).put("allDay", false).put("zone", zone.getId())
                        .put("repeatRule", "none").put("version", 1).toString()).getLong("data");

        // The device's reboot: Robolectric does not hand system broadcasts to manifest receivers in
        // binary-resources mode, so the receivers the manifest declares for it are registered here.
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName());
        // setPackage limits the query to this app's receivers. Each one is created through its
        // no-argument constructor and registered dynamically, so the broadcast below reaches it.
        for (ResolveInfo declared : app.getPackageManager().queryBroadcastReceivers(boot, 0)) {
            app.registerReceiver((BroadcastReceiver) Class.forName(declared.activityInfo.name).getDeclaredConstructor()
                    .newInstance(), new IntentFilter(Intent.ACTION_BOOT_COMPLETED));
        }
        app.sendBroadcast(boot);
        Harness.idleUntil("reminder plan", () -> app.getSharedPreferences("entryReminders", Context.MODE_PRIVATE)
                .getString("records", "").contains("提交证据"), 30_000);
        // The condition depends on time alone. It keeps the looper running 3 more seconds so that
        // refreshes started by the boot can finish before the check for no notification.
        long quiet = System.currentTimeMillis() + 3000;
        Harness.idleUntil("follow-up refreshes done", () -> System.currentTimeMillis() > quiet, 5000);
        assertNull(reminder());

        // The advance reminder is due 15 minutes before the task, not earlier.
        long wait = due.atZone(zone).minusMinutes(15).toInstant().toEpochMilli() - Instant.now().toEpochMilli();
        // Moves the looper clock to 5 s before the reminder time without waiting in real time. No
        // notification may exist yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(wait - 5000));
        assertNull(reminder());
        // Another 10 s puts the clock 5 s past the reminder time, so the notification must now be
        // present.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        StatusBarNotification shown = reminder();
        assertEquals("待办提醒 · 提前提醒", shown.getNotification().extras.getString(Notification.EXTRA_TITLE));

        // Its tap opens the entry for that task and day, for this account only.
        Intent tap = shadowOf(shown.getNotification().contentIntent).getSavedIntent();
        // The target carries the task id and the due date in ISO form.
        assertEquals("/entries?filter=schedule&task=" + id + "&day=" + due.toLocalDate(), homeTarget(tap));
        // Signing in as bob keeps the same server, so the tap, which is tied to alice, falls back
        // to plain "/entries".
        SyncPreferences.saveLogin(app, server.baseUrl(), "bob",
                SyncAuthClient.requestToken(server.baseUrl(), "bob", Harness.PASSWORD));
        assertEquals("/entries", homeTarget(tap));
    }
}
