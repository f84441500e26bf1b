package com.telnovex.sync;

import static com.telnovex.sync.FakePhoneData.awaitManualBackup;
import static com.telnovex.sync.FakePhoneData.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.work.WorkInfo;

import com.telnovex.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** "查看与恢复": cloud records per type with filters and pages, and contact restore to the phone. */
@RunWith(RobolectricTestRunner.class)
public class BackupDataActivityTest {
    @Rule public final ResetWorkManagerRule resetWorkManager = new ResetWorkManagerRule();
    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;
    private FakePhoneData phone;

    /** A phone with 2 SMS, 60 contacts and 1 call, backed up from the backup centre. */
    @Before public void setUp() throws Exception {
        server = Harness.server();
        Harness.signIn(app, server);
        Harness.grantAll(app);
        phone = new FakePhoneData().sms("10086", "话费余额 12 元", 1_000).sms("95555", "验证码 4321", 2_000)
                .call("13800000001", 1, 3_000, 60);
        for (int i = 0; i < 60; i++) phone.contact(String.format("联系人%02d", i), String.format("138000000%02d", i));
        BackupWorker.enqueueManual(app);
        assertEquals(WorkInfo.State.SUCCEEDED, awaitManualBackup(app).getState());
    }

    @After public void tearDown() throws Exception {
        server.stop();
    }

    private ActivityController<BackupDataActivity> openFromBackupCentre() {
        try (ActivityController<BackupRestoreActivity> centre =
                     Robolectric.buildActivity(BackupRestoreActivity.class).setup()) {
            find(centre.get().getWindow().getDecorView(), Button.class, "查看与恢复").performClick();
            Intent next = shadowOf(centre.get()).getNextStartedActivity();
            return Robolectric.buildActivity(BackupDataActivity.class, next).setup();
        }
    }

    private static View control(View root, String label) {
        return ((ViewGroup) find(root, TextView.class, label).getParent()).getChildAt(1);
    }

    private static void awaitStatus(View root, String status) {
        Harness.idleUntil(status, () -> find(root, TextView.class, status) != null, 10_000);
    }

    private static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test public void listsEachTypeWithFiltersAndPages() {
        try (ActivityController<BackupDataActivity> controller = openFromBackupCentre()) {
            View root = controller.get().getWindow().getDecorView();
            awaitStatus(root, "共 2 条 · 第 1/1 页");
            assertNotNull(find(root, TextView.class, "话费余额 12 元"));
            find(root, EditText.class, "关键词筛选").setText("验证码");
            find(root, Button.class, "筛选").performClick();
            awaitStatus(root, "共 1 条 · 第 1/1 页");
            find(root, EditText.class, "关键词筛选").setText("");

            ((Spinner) control(root, "数据类型")).setSelection(1);
            awaitStatus(root, "共 60 条 · 第 1/2 页 · 已选 0 条");
            find(root, Button.class, "下一页").performClick();
            awaitStatus(root, "共 60 条 · 第 2/2 页");
            find(root, EditText.class, "联系人号码").setText("13800000042");
            find(root, Button.class, "筛选").performClick();
            awaitStatus(root, "共 1 条 · 第 1/1 页");
            assertNotNull(find(root, CheckBox.class, "联系人42  13800000042"));
            find(root, EditText.class, "联系人号码").setText("");

            ((Spinner) control(root, "数据类型")).setSelection(2);
            awaitStatus(root, "共 1 条 · 第 1/1 页");
            assertNotNull(find(root, TextView.class, "13800000001 · 呼入"));
        }
    }

    @Test public void selectedContactsAndRestoreAllRestoreWithoutDuplicates() {
        phone.contacts.rows.clear();
        try (ActivityController<BackupDataActivity> controller = openFromBackupCentre()) {
            View root = controller.get().getWindow().getDecorView();
            ((Spinner) control(root, "数据类型")).setSelection(1);
            awaitStatus(root, "共 60 条 · 第 1/2 页");
            find(root, CheckBox.class, "联系人59").performClick();
            find(root, CheckBox.class, "联系人58").performClick();
            find(root, Button.class, "恢复到本机").performClick();
            confirm();
            Harness.idleUntil("selected restored", () -> "恢复完成：新增 2 个，跳过 0 个".equals(ShadowToast.getTextOfLatestToast()), 10_000);
            assertEquals(2, phone.contacts.rows.size());

            awaitStatus(root, "共 60 条 · 第 1/2 页 · 已选 0 条");
            find(root, TextView.class, "恢复全部").performClick();
            confirm();
            Harness.idleUntil("all restored", () -> "恢复完成：新增 58 个，跳过 2 个".equals(ShadowToast.getTextOfLatestToast()), 20_000);
            assertEquals(60, phone.contacts.rows.size());
            assertEquals(1, phone.contacts.count("联系人58"));
        }
    }

    /** After an account switch page 1 is listed for all devices, not for the old account's device. */
    @Test public void accountSwitchDropsTheOldDeviceFilter() throws Exception {
        try (Harness.Peer peer = new Harness.Peer(server, "DESKTOP");
             ActivityController<BackupDataActivity> controller = openFromBackupCentre()) {
            View root = controller.get().getWindow().getDecorView();
            awaitStatus(root, "共 2 条");
            Spinner devices = (Spinner) control(root, "设备");
            Harness.idleUntil("device list", () -> devices.getCount() > 1, 10_000);
            for (int i = 0; i < devices.getCount(); i++) {
                if (devices.getItemAtPosition(i).toString().startsWith("Peer")) devices.setSelection(i);
            }
            shadowOf(Looper.getMainLooper()).idle();
            awaitStatus(root, "共 0 条");

            controller.pause();
            SyncPreferences.saveLogin(app, server.baseUrl(), Harness.USER,
                    SyncAuthClient.requestToken(server.baseUrl(), Harness.USER, Harness.PASSWORD));
            controller.resume();
            awaitStatus(root, "共 2 条");
        }
    }
}
