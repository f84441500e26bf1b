/*
 * Drives the backup screen of BackupRestoreActivity under Robolectric against a stub server, with
 * fake SMS, contact and call-log rows seeded before each test. Tests press buttons and pick
 * spinners, then pump the main looper until the screen text or the WorkManager state shows the
 * result. Restore tasks are created through HTTP as a second signed-in peer device. That path runs
 * through the restore notification, the activity it opens, and the dialog, where the user accepts
 * or declines. The server's task status is read back after each choice.
 */
package com.telnovex.sync;

import static com.telnovex.sync.FakePhoneData.awaitManualBackup;
import static com.telnovex.sync.FakePhoneData.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.telnovex.stub.StubServer;

import org.json.JSONArray;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The backup centre: back up now, schedule, missing permissions, restore tasks from another device. */
@RunWith(RobolectricTestRunner.class)
public class BackupRestoreActivityTest {
    @Rule public final ResetWorkManagerRule resetWorkManager = new ResetWorkManagerRule();
    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;
    private FakePhoneData phone;

    /**
     * Signs in first so the activity and the workers use the stub server's token. The seed data is
     * 2 SMS, 3 contacts and 1 call, 6 rows in all, which the count and summary assertions below
     * depend on.
     */
    @Before public void setUp() throws Exception {
        server = Harness.server();
        Harness.signIn(app, server);
        // The third contact has an empty number but still counts as one of the 3 contacts the
        // tests expect.
        phone = new FakePhoneData().sms("10086", "话费余额 12 元", 1_000).sms("95555", "验证码 4321", 2_000)
                .contact("张三", "13800000001").contact("李四", "13800000002").contact("王五", "")
                .call("13800000001", 1, 3_000, 60);
    }

    /**
     * Each test starts its own stub server in setUp, so it is stopped here even when an assertion
     * fails.
     */
    @After public void tearDown() throws Exception {
        server.stop();
    }

    /** The local and cloud count of one type's row ("短信", "联系人", "通话记录"). */
    private static String[] counts(View root, String label) {
        // Relies on the row layout: the label's parent holds, at child 1, a group whose children 1
        // and 3 are the local and cloud count texts. Any change to that layout breaks this lookup
        // with a cast or index error.
        ViewGroup block = (ViewGroup) ((ViewGroup) find(root, TextView.class, label).getParent()).getChildAt(1);
        return new String[]{((TextView) block.getChildAt(1)).getText().toString(),
                ((TextView) block.getChildAt(3)).getText().toString()};
    }

    /**
     * The first run fills the cloud. The second finds all 6 rows already there, so the summary
     * reads 6 checked, 6 unchanged, 0 stored.
     */
    @Test public void backupUploadsEachTypeAndSecondRunReportsUnchanged() {
        Harness.grantAll(app);
        try (ActivityController<BackupRestoreActivity> controller =
                     Robolectric.buildActivity(BackupRestoreActivity.class).setup()) {
            View root = controller.get().getWindow().getDecorView();
            find(root, Button.class, "备份所选内容").performClick();
            // Blocks until the manual backup work ends; anything other than SUCCEEDED fails here
            // before the counts are read.
            assertEquals(WorkInfo.State.SUCCEEDED, awaitManualBackup(app).getState());
            for (String[] row : new String[][]{{"短信", "2"}, {"联系人", "3"}, {"通话记录", "1"}}) {
                // The cloud count is filled in later than the work result, so the test idles until
                // it matches. The local count is then checked against the same expected value,
                // e.g. 短信 must show 2 on both sides.
                Harness.idleUntil(row[0] + " cloud count", () -> counts(root, row[0])[1].equals(row[1]), 10_000);
                assertEquals(row[1], counts(root, row[0])[0]);
            }

            find(root, Button.class, "备份所选内容").performClick();
            assertEquals(WorkInfo.State.SUCCEEDED, awaitManualBackup(app).getState());
            Harness.idleUntil("summary", () -> find(root, TextView.class, "备份完成") != null, 5_000);
            assertTrue(find(root, TextView.class, "备份完成").getText().toString()
                    .startsWith("备份完成：核对 6 条，未变化 6 条，本次入库 0 条"));
        }
    }

    /**
     * Returns the input widget that sits beside a label, the second child of the label's row.
     */
    private static View control(View root, String label) {
        return ((ViewGroup) find(root, TextView.class, label).getParent()).getChildAt(1);
    }

    /**
     * Reads the most recent entry under the unique work name and requires it to be waiting. For
     * example, an interval of 604,800,000 ms converts to 7 days.
     */
    private long backupPeriodDays() throws Exception {
        List<WorkInfo> works = WorkManager.getInstance(app).getWorkInfosForUniqueWork("telnovex-sync-backup").get();
        WorkInfo work = works.get(works.size() - 1);
        assertEquals(WorkInfo.State.ENQUEUED, work.getState());
        return TimeUnit.MILLISECONDS.toDays(work.getPeriodicityInfo().getRepeatIntervalMillis());
    }

    /**
     * Switching auto-backup on gives a daily period. Weekly with day index 2 gives 7 days and a
     * stored weekday of 3. Custom days are clamped into 1..30: 45 becomes 30 and 0 becomes 1, each
     * with an error text, while 12 is kept with no error.
     */
    @Test public void scheduleEnqueuesPeriodicWorkAndKeepsIntervalWithinRange() throws Exception {
        Harness.grantAll(app);
        try (ActivityController<BackupRestoreActivity> controller =
                     Robolectric.buildActivity(BackupRestoreActivity.class).setup()) {
            View root = controller.get().getWindow().getDecorView();
            // Lets the screen finish loading its saved settings before the switch is clicked.
            shadowOf(Looper.getMainLooper()).idle();
            find(root, Switch.class, "开启自动备份").performClick();
            assertEquals(1, backupPeriodDays());
            ((Spinner) control(root, "备份频率")).setSelection(1);
            shadowOf(Looper.getMainLooper()).idle();
            ((Spinner) control(root, "每周日期")).setSelection(2);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(7, backupPeriodDays());
            assertEquals(3, SyncPreferences.getBackupWeeklyDay(app));

            ((Spinner) control(root, "备份频率")).setSelection(2);
            shadowOf(Looper.getMainLooper()).idle();
            EditText days = (EditText) control(root, "间隔天数");
            for (String[] typed : new String[][]{{"45", "30"}, {"0", "1"}, {"12", "12"}}) {
                days.setText(typed[0]);
                // Pausing and resuming the activity is what makes the screen read the typed
                // interval here; only setting the text is not enough for the test.
                controller.pause().resume();
                assertEquals(typed[0].equals("12") ? null : "请输入1至30天", days.getError() == null ? null : days.getError().toString());
                assertEquals(Integer.parseInt(typed[1]), backupPeriodDays());
            }
        }
    }

    /**
     * Only READ_SMS is granted, so the contacts and call-log reads are requested and then all
     * denied. The dialog explains both missing permissions, the status line names the problem, and
     * the type selection is left on.
     */
    @Test public void backupWithoutReadPermissionExplainsWhatIsMissing() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS);
        try (ActivityController<BackupRestoreActivity> controller =
                     Robolectric.buildActivity(BackupRestoreActivity.class).setup()) {
            BackupRestoreActivity activity = controller.get();
            View root = activity.getWindow().getDecorView();
            find(root, Button.class, "备份所选内容").performClick();
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            // Answers every requested permission with DENIED, whatever the count of permissions in
            // the request.
            int[] denied = new int[request.requestedPermissions.length];
            Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
            String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
            assertTrue(message, message.startsWith("读取通讯录：用于备份手机联系人\n读取通话记录：用于备份手机通话记录"));
            assertNotNull(find(root, TextView.class, "缺少所选数据的读取权限，无法备份"));
            assertTrue(BackupManager.hasSelectedTypes(app));
        }
    }

    /**
     * Lists restore tasks as the peer with an empty deviceId parameter and picks the one with this
     * taskId. It fails with an AssertionError rather than returning null.
     */
    private static JSONObject task(StubServer server, Harness.Peer peer, String taskId) throws Exception {
        JSONArray tasks = Harness.http("GET", server.baseUrl() + "/deviceSyncBackup/restoreTasks?deviceId=",
                peer.token, null).getJSONArray("data");
        for (int i = 0; i < tasks.length(); i++) {
            if (tasks.getJSONObject(i).optString("taskId").equals(taskId)) return tasks.getJSONObject(i);
        }
        throw new AssertionError("no task " + taskId);
    }

    /**
     * Backs up first so the server holds the 3 contacts, then empties the phone's contacts so a
     * restore has something to insert. The peer asks to restore every CONTACT record to this
     * device, by this device's id from SyncPreferences.
     */
    @Test public void restoreTaskFromAnotherDeviceIsRestoredOrDeclined() throws Exception {
        Harness.grantAll(app);
        BackupWorker.enqueueManual(app);
        assertEquals(WorkInfo.State.SUCCEEDED, awaitManualBackup(app).getState());
        phone.contacts.rows.clear();
        try (Harness.Peer peer = new Harness.Peer(server, "DESKTOP")) {
            JSONArray records = Harness.http("GET", server.baseUrl() + "/deviceSyncBackup/records?type=CONTACT",
                    peer.token, null).getJSONObject("data").getJSONArray("records");
            JSONArray ids = new JSONArray();
            // Collects every contact record id, so the restore task covers all 3 contacts.
            for (int i = 0; i < records.length(); i++) ids.put(records.getJSONObject(i).getLong("id"));
            String body = new JSONObject().put("targetDeviceId", SyncPreferences.getDeviceId(app)).put("recordIds", ids).toString();
            String first = Harness.http("POST", server.baseUrl() + "/deviceSyncBackup/restoreTasks", peer.token, body)
                    .getJSONObject("data").getString("taskId");

            // The app is not on the backup screen: the pending task raises the notification.
            RestoreTaskWorker.checkNow(app);
            NotificationManager notifications = app.getSystemService(NotificationManager.class);
            // Waits up to 20 s for the notification with id 4106, which the check posts for a
            // pending task.
            Harness.idleUntil("restore notification", () -> shadowOf(notifications).getNotification(4106) != null, 20_000);
            // The notification's content intent must open BackupRestoreActivity; the same intent
            // is then used to start it.
            Intent open = shadowOf(shadowOf(notifications).getNotification(4106).contentIntent).getSavedIntent();
            assertEquals(BackupRestoreActivity.class.getName(), open.getComponent().getClassName());

            try (ActivityController<BackupRestoreActivity> controller =
                         Robolectric.buildActivity(BackupRestoreActivity.class, open).setup()) {
                Harness.idleUntil("restore dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null, 10_000);
                AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
                // The dialog names the 3 contacts from the task; accepting runs the restore.
                assertTrue(shadowOf(dialog).getMessage().toString().startsWith("将 3 个联系人恢复到本机"));
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                View root = controller.get().getWindow().getDecorView();
                Harness.idleUntil("restored", () -> find(root, TextView.class, "联系人恢复完成：新增 3 个，跳过 0 个") != null, 20_000);
                // After the restore the server has the task COMPLETED with insertedCount 3, the
                // phone has 3 contacts again, and the notification is cleared.
                assertEquals("COMPLETED", task(server, peer, first).getString("status"));
                assertEquals(3, task(server, peer, first).getInt("insertedCount"));
                assertEquals(3, phone.contacts.rows.size());
                assertEquals(null, shadowOf(notifications).getNotification(4106));

                // The screen is open: another task is offered at once, and "暂不恢复" declines it.
                String second = Harness.http("POST", server.baseUrl() + "/deviceSyncBackup/restoreTasks", peer.token, body)
                        .getJSONObject("data").getString("taskId");
                // Returns true here because the screen is open, so the second task goes to the
                // screen as a dialog and not to a notification.
                assertTrue(BackupRestoreActivity.onRemoteRestorePending());
                // A new dialog is told apart from the first one by object identity.
                Harness.idleUntil("second dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != dialog, 10_000);
                ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
                Harness.idleUntil("decline report", () -> {
                    try { return "DECLINED".equals(task(server, peer, second).optString("status")); }
                    catch (Exception e) { throw new AssertionError(e); }
                }, 20_000);
                // Declining leaves the phone's 3 restored contacts untouched.
                assertEquals(3, phone.contacts.rows.size());
            }
        }
    }
}
