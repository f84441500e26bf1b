/*
 * Drives ContactRestoreHelper.Runner.runLocal against FakePhoneData contacts and turns each done
 * callback into one string. The string holds the scope, the inserted/skipped counts and the error,
 * plus a marker if the runner still reported running or the callback came off the main thread.
 * run() starts a restore and waits for the first callback. It then idles another half second so a
 * second callback would show up, and returns the single string. One test has a contact already on
 * the phone, which must be skipped; the other changes the login after the first insert, which must
 * stop the run.
 */
package com.telnovex.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** ContactRestoreHelper.Runner's rules: callbacks on the main thread, done once, an account switch stops it. */
@RunWith(RobolectricTestRunner.class)
public class RestoreRunnerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The done callback fills this list, and the wait condition in run() reads it.
     */
    private final List<String> done = new CopyOnWriteArrayList<>();

    private static List<JSONObject> records(String... names) throws Exception {
        List<JSONObject> items = new java.util.ArrayList<>();
        for (int i = 0; i < names.length; i++) {
            // Each name gets a space on both sides, and each phone number ends in the record's
            // index, so the first record's number is 13800000000; the first test relies on this to
            // make 张三 a duplicate despite the padding.
            items.add(new JSONObject().put("id", i + 1).put("displayName", " " + names[i] + " ").put("phoneNumber", "1380000000" + i));
        }
        return items;
    }

    private String run(List<JSONObject> items) {
        // The scope joins the saved login's server, user and token with '|', so changing only the
        // token makes it stale.
        String scope = "http://127.0.0.1:1|alice|t1";
        ContactRestoreHelper.Runner.runLocal(app, scope, items,
                detail -> assertTrue(Looper.getMainLooper().isCurrentThread()),
                (doneScope, inserted, skipped, error) -> done.add(doneScope + " " + inserted + "/" + skipped + " " + error
                        + (ContactRestoreHelper.Runner.isRunning() ? " running" : "")
                        + (Looper.getMainLooper().isCurrentThread() ? "" : " off-main")));
        // This is still true right after runLocal returns, so the restore goes on after the call.
        assertTrue(ContactRestoreHelper.Runner.isRunning());
        Harness.idleUntil("done", () -> !done.isEmpty(), 10_000);
        // A second callback, if any, would arrive during this extra half second and fail the size
        // check below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(1, done.size());
        assertFalse(ContactRestoreHelper.Runner.isRunning());
        return done.get(0);
    }

    @Test public void doneComesOnceOnTheMainThreadAfterRunningEnds() throws Exception {
        SyncPreferences.saveLogin(app, "http://127.0.0.1:1", "alice", "t1");
        FakePhoneData phone = new FakePhoneData().contact("张三", "13800000000");
        // Of three records, one is already on the phone, giving 2 inserted and 1 skipped; the
        // empty error leaves only the trailing space, with no " running" or " off-main" marker.
        assertEquals("http://127.0.0.1:1|alice|t1 2/1 ", run(records("张三", "李四", "王五")));
        assertEquals(3, phone.contacts.rows.size());
        assertEquals(1, phone.contacts.count("李四"));
    }

    @Test public void anAccountSwitchStopsTheRestore() throws Exception {
        SyncPreferences.saveLogin(app, "http://127.0.0.1:1", "alice", "t1");
        FakePhoneData phone = new FakePhoneData();
        // The token becomes t2 after the first insert, so the run ends at 1/0 with the
        // account-switch message and only one row stays.
        phone.contacts.afterInsert = () -> SyncPreferences.saveLogin(app, "http://127.0.0.1:1", "alice", "t2");
        assertEquals("http://127.0.0.1:1|alice|t1 1/0 账号已切换，已停止恢复", run(records("张三", "李四", "王五")));
        assertEquals(1, phone.contacts.rows.size());
    }
}
