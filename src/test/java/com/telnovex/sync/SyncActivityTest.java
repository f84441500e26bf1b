package com.telnovex.sync;

import static com.telnovex.sync.FakePhoneData.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;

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
import org.robolectric.shadows.ShadowToast;

/** The sync centre: its switches, limits, alias, records and links drive the app. */
@RunWith(RobolectricTestRunner.class)
public class SyncActivityTest {
    @Rule public final ResetWorkManagerRule resetWorkManager = new ResetWorkManagerRule();
    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;
    private ActivityController<SyncActivity> controller;

    @Before public void setUp() throws Exception {
        server = Harness.server();
        Harness.signIn(app, server);
    }

    @After public void tearDown() throws Exception {
        if (controller != null) controller.pause().stop().destroy();
        server.stop();
    }

    private View open() {
        controller = Robolectric.buildActivity(SyncActivity.class).setup();
        return controller.get().getWindow().getDecorView();
    }

    /** The input under a SyncUi.labelledControl label. */
    private static EditText input(View root, String label) {
        return (EditText) ((android.view.ViewGroup) find(root, android.widget.TextView.class, label).getParent()).getChildAt(1);
    }

    @Test public void invalidLimitOrAliasIsRefusedAndLinksOpenTheirScreens() {
        View root = open();
        for (String value : new String[]{"", "0", "501", "abc"}) {
            input(root, "短信记录条数").setText(value);
            find(root, Button.class, "保存记录条数").performClick();
            assertEquals("短信记录条数需为1至500", ShadowToast.getTextOfLatestToast());
        }
        assertEquals(SyncPreferences.DEFAULT_RECORD_LIMIT, SyncPreferences.getRecordLimit(app, "SMS"));
        input(root, "本机名称").setText("  ");
        find(root, Button.class, "保存设备名称").performClick();
        assertEquals("设备名称需为1至32个字符", ShadowToast.getTextOfLatestToast());
        assertFalse(SyncPreferences.isAliasPending(app));

        find(root, Button.class, "本机记录").performClick();
        Intent all = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(HistoryActivity.class.getName(), all.getComponent().getClassName());
        assertNull(all.getStringExtra(HistoryActivity.EXTRA_SCOPE));
        find(root, Button.class, "备份日志").performClick();
        assertEquals("BACKUP", shadowOf(controller.get()).getNextStartedActivity().getStringExtra(HistoryActivity.EXTRA_SCOPE));
        find(root, Button.class, "备份与恢复").performClick();
        assertEquals(BackupRestoreActivity.class.getName(),
                shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
    }
}
