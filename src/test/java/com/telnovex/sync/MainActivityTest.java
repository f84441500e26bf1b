/*
 * Drives MainActivity under Robolectric against a StubServer, using it the way a user would: it
 * finds views by type in the window's view tree, types into the form's three EditTexts in order,
 * and clicks the first Button. Each test then waits with Harness.idleUntil for one of three
 * things: visible text, the activity finishing, or a change on the server. It then checks what
 * SyncPreferences holds. homeTarget turns "went home" into a value, the "target" extra of the
 * EntriesActivity intent the finishing screen started. A fresh server is built per test instance
 * and stopped after each test.
 */
package com.telnovex.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.telnovex.stub.StubServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Sign in, stay signed in, sign out: MainActivity against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule public final ResetWorkManagerRule resetWorkManager = new ResetWorkManagerRule();
    private final Application app = RuntimeEnvironment.getApplication();
    private final StubServer server;

    /**
     * JUnit builds a new instance for every test, so each test gets its own server on a free port
     * and its own set of users.
     */
    public MainActivityTest() throws Exception {
        server = Harness.server();
    }

    @After
    public void stop() throws Exception {
        server.stop();
    }

    /**
     * Depth-first walk that visits a parent before its children, in child-index order. Callers
     * depend on that order: submit takes the first three EditTexts as address, user and password,
     * and the first Button as the sign-in button.
     */
    private static <T extends View> List<T> views(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views(((ViewGroup) view).getChildAt(i), type, found);
        }
        return found;
    }

    /**
     * Joins the text of every TextView, one per line, for contains() checks. EditText and Button
     * are TextViews too, so typed values and button labels are part of the result.
     */
    private static String text(Activity activity) {
        StringBuilder text = new StringBuilder();
        for (TextView view : views(activity.getWindow().getDecorView(), TextView.class, new ArrayList<>())) {
            text.append(view.getText()).append('\n');
        }
        return text.toString();
    }

    /** Types into the form as a user would and taps "登录". */
    private static MainActivity submit(String address, String user, String password) {
        // setup() takes the activity through create, start and resume, so the form is laid out and
        // can be clicked before any looper idling.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<EditText> inputs = views(activity.getWindow().getDecorView(), EditText.class, new ArrayList<>());
        inputs.get(0).setText(address);
        inputs.get(1).setText(user);
        inputs.get(2).setText(password);
        views(activity.getWindow().getDecorView(), Button.class, new ArrayList<>()).get(0).performClick();
        return activity;
    }

    /**
     * If the activity never finishes, idleUntil fails after 15 s. Otherwise the next started
     * activity must be EntriesActivity, and its "target" extra is returned, for example
     * "/entries".
     */
    private static String homeTarget(Activity activity) {
        Harness.idleUntil("home", activity::isFinishing, 15_000);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(EntriesActivity.class.getName(), next.getComponent().getClassName());
        return next.getStringExtra("target");
    }

    @Test
    public void wrongPasswordShowsServerMessage() {
        MainActivity activity = submit(server.baseUrl(), Harness.USER, "wrong");
        // The password is checked by the server, so the message appears only after the looper has
        // been idled. The empty token afterwards shows that nothing was stored.
        Harness.idleUntil("server message", () -> text(activity).contains("用户名或密码错误"), 15_000);
        assertEquals("", SyncPreferences.getToken(app));
    }

    @Test
    public void badAddressShowsAddressMessage() {
        // The octet 300 is above 255, so the form rejects the address itself. The message is
        // asserted right after the click, with no idling.
        MainActivity activity = submit("300.1.1.1", Harness.USER, Harness.PASSWORD);
        assertTrue(text(activity).contains("请输入有效的 IPv4 地址"));
        assertEquals("", SyncPreferences.getToken(app));
    }

    @Test
    public void signInReachesHomeAndSurvivesRestart() throws Exception {
        // Permissions are granted first, so this sign-in goes straight home instead of stopping at
        // the permission request that firstSignInWaitsForThePermissionAnswer covers.
        Harness.grantAll(app);
        assertEquals("/entries", homeTarget(submit(server.baseUrl(), Harness.USER, Harness.PASSWORD)));
        String token = SyncPreferences.getToken(app);
        assertEquals(Harness.USER, SyncPreferences.getUsername(app));
        // Polls the server's device list with the stored token until exactly one device is listed.
        // A failed call counts as "not yet".
        Harness.idleUntil("device registered", () -> {
            try {
                return Harness.http("GET", server.baseUrl() + "/deviceSyncDevice/list", token, null)
                        .getJSONArray("data").length() == 1;
            } catch (Exception e) {
                return false;
            }
        }, 15_000);
        // Started again: the stored token passes the login check and leads home.
        assertEquals("/entries", homeTarget(Robolectric.buildActivity(MainActivity.class).setup().get()));
        // The restart keeps the same token, so no new sign-in took place.
        assertEquals(token, SyncPreferences.getToken(app));
    }

    @Test
    public void firstSignInWaitsForThePermissionAnswer() {
        MainActivity activity = submit(server.baseUrl(), Harness.USER, Harness.PASSWORD);
        Harness.idleUntil("permission request", () -> shadowOf(activity).getLastRequestedPermission() != null, 15_000);
        assertFalse(activity.isFinishing());
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        // A zero-filled array means PERMISSION_GRANTED for every permission asked. Only after this
        // answer does the activity go home.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, asked, new int[asked.length]);
        assertEquals("/entries", homeTarget(activity));
    }

    @Test
    public void revokedTokenLeadsBackToForm() throws Exception {
        Harness.signIn(app, server);
        // The token is revoked on the server only, so the phone still holds it when MainActivity
        // starts.
        Harness.http("POST", server.baseUrl() + "/signOut", SyncPreferences.getToken(app), null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Harness.idleUntil("form", () -> text(activity).contains("请重新登录"), 15_000);
        assertEquals("", SyncPreferences.getToken(app));
        assertEquals(1, views(activity.getWindow().getDecorView(), Button.class, new ArrayList<>()).size());
    }

    @Test
    public void signOutClearsSessionOnServerAndPhone() throws Exception {
        Harness.signIn(app, server);
        String token = SyncPreferences.getToken(app);
        // Any screen but MainActivity (the sync screen in the app).
        Activity screen = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        // Signs out from a screen other than MainActivity. The local token and username are
        // cleared at once, and the base URL is kept for the next sign-in.
        MainActivity.signOut(screen, null);
        assertEquals("", SyncPreferences.getToken(app));
        assertEquals("", SyncPreferences.getUsername(app));
        assertEquals(server.baseUrl(), SyncPreferences.getBaseUrl(app));
        assertEquals(MainActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // Server-side revocation finishes later, so the check is polled until requestLoginCheck
        // throws LoginExpiredException. Any other exception keeps the poll going.
        Harness.idleUntil("token revoked", () -> {
            try {
                SyncAuthClient.requestLoginCheck(server.baseUrl(), token);
                return false;
            } catch (SyncAuthClient.LoginExpiredException e) {
                return true;
            } catch (Exception e) {
                return false;
            }
        }, 15_000);
    }

    @Test
    public void reminderOfAnotherAccountIsIgnored() throws Exception {
        Harness.signIn(app, server);
        Harness.grantAll(app);
        Intent reminder = new Intent(app, MainActivity.class).putExtra("internalEntriesTarget", "/entries?filter=schedule");
        // The account is given as base URL, "|", user. For bob, who is not signed in, the target
        // is ignored and home is plain "/entries". The same Intent is reused, and the second
        // putExtra overwrites the account with alice's.
        reminder.putExtra("reminderAccount", server.baseUrl() + "|bob");
        assertEquals("/entries", homeTarget(Robolectric.buildActivity(MainActivity.class, reminder).setup().get()));
        reminder.putExtra("reminderAccount", server.baseUrl() + "|" + Harness.USER);
        assertEquals("/entries?filter=schedule",
                homeTarget(Robolectric.buildActivity(MainActivity.class, reminder).setup().get()));
    }
}
