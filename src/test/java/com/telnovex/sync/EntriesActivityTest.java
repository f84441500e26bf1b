/*
 * Tests EntriesActivity against a StubServer that start() launches and signs into before each
 * test, and that stop() shuts down afterwards. The first test follows one activity through its
 * ticketed page load, link routing, action bar, calendar bridge and a later newIntent. The second
 * walks every intent in R.xml.entry_shortcuts through EntriesShortcutActivity, MainActivity and
 * EntriesActivity, and checks that the page lands on that shortcut's target. The helpers web and
 * link find the activity's WebView and fake a tapped link.
 */
package com.telnovex.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.telnovex.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** The home screen, signed in to the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class EntriesActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;

    @Before
    public void start() throws Exception {
        server = Harness.server();
        Harness.signIn(app, server);
    }

    @After
    public void stop() throws Exception {
        server.stop();
    }

    /**
     * Descends through first children only, starting at the content root, so it finds the WebView
     * only when it sits on that first-child chain. It returns null until the page view has been
     * added, which the tests poll on.
     */
    private static WebView web(EntriesActivity activity) {
        View view = activity.findViewById(android.R.id.content);
        while (view instanceof ViewGroup && !(view instanceof WebView) && ((ViewGroup) view).getChildCount() > 0) {
            view = ((ViewGroup) view).getChildAt(0);
        }
        return view instanceof WebView ? (WebView) view : null;
    }

    private static WebResourceRequest link(String url) {
        // The request looks like a user tap on a main-frame GET link: it has a gesture, is not a
        // redirect and carries no headers.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void homeShowsEntriesSignedInAndLeadsOnFromThere() throws Exception {
        ActivityController<EntriesActivity> controller =
                Robolectric.buildActivity(EntriesActivity.class, new Intent(app, EntriesActivity.class)).setup();
        EntriesActivity home = controller.get();
        Harness.idleUntil("entries page", () -> web(home) != null, 15_000);
        WebView web = web(home);
        // The WebView first loads a browserLogin URL carrying a ticket, not /entries directly; the
        // next lines open that URL by hand to check where it redirects.
        String ticketUrl = shadowOf(web).getLastLoadedUrl();
        assertTrue(ticketUrl, ticketUrl.startsWith(server.baseUrl() + "/browserLogin?ticket="));
        HttpURLConnection ticket = (HttpURLConnection) new URL(ticketUrl).openConnection();
        // Redirects are turned off so the status and its Location header can be read rather than
        // followed. Any 3xx status passes, because the code is divided by 100 (for example 302 /
        // 100 = 3).
        ticket.setInstanceFollowRedirects(false);
        assertEquals(3, ticket.getResponseCode() / 100);
        assertTrue(ticket.getHeaderField("Location").endsWith("/entries"));

        // A calculator link opens WebToolActivity; a foreign link opens outside.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link(server.baseUrl() + "/workInjuryCalc")));
        Intent tool = shadowOf(home).getNextStartedActivity();
        assertEquals(WebToolActivity.class.getName(), tool.getComponent().getClassName());
        // Only the path reaches WebToolActivity as EXTRA_TARGET, without the server base URL.
        assertEquals("/workInjuryCalc", tool.getStringExtra(WebToolActivity.EXTRA_TARGET));
        // Building WebToolActivity from that intent and finding it not finishing shows it accepts
        // the target.
        assertFalse(Robolectric.buildActivity(WebToolActivity.class, tool).setup().get().isFinishing());
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link("https://example.org/law")));
        assertEquals(Intent.ACTION_VIEW, shadowOf(home).getNextStartedActivity().getAction());

        // The action bar leads to the sync screen.
        shadowOf(home).clickMenuItem(1);
        // clickMenuItem(1) picks the item with id 1. getNextStartedActivity removes the intent it
        // returns, so later checks see only newer starts.
        assertEquals(SyncActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // The page asks for the phone's own events.
        CalendarSyncTest.FakeCalendar.install();
        // FakeCalendar is installed before these inserts, so the rows go to it; the new calendar's
        // id is read from the last path segment of the returned URI.
        ContentValues calendar = new ContentValues();
        calendar.put(CalendarContract.Calendars.ACCOUNT_NAME, "me@phone");
        calendar.put(CalendarContract.Calendars.ACCOUNT_TYPE, "com.google");
        long calendarId = Long.parseLong(app.getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, calendar)
                .getLastPathSegment());
        ContentValues event = new ContentValues();
        event.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        event.put(CalendarContract.Events.TITLE, "牙医");
        // The event starts 86_400_000 ms (one day) ahead and ends 90_000_000 ms (25 hours) ahead,
        // so it lies in the future whenever the test runs.
        event.put(CalendarContract.Events.DTSTART, System.currentTimeMillis() + 86_400_000L);
        event.put(CalendarContract.Events.DTEND, System.currentTimeMillis() + 90_000_000L);
        app.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, event);
        // The interface object is typed only as Object, so request(String) is looked up and
        // invoked by reflection, passing the name of the page callback to answer.
        Object bridge = shadowOf(web).getJavascriptInterface("TelnovexCalendar");
        bridge.getClass().getMethod("request", String.class).invoke(bridge, "onPhoneEvents");
        Harness.idleUntil("phone events in page", () -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript())
                .contains("牙医"), 15_000);
        // The answer arrives as evaluated JavaScript that calls window.onPhoneEvents with a JSON
        // array; the && guard means nothing runs if the page defines no such function.
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().startsWith("window.onPhoneEvents&&window.onPhoneEvents([{"));

        // A later launch with a target (shortcut, reminder) shows that page.
        controller.newIntent(new Intent(app, EntriesActivity.class).putExtra("target", "/entries?filter=schedule"));
        // newIntent on the running activity reloads the same WebView, and the last load is the
        // base URL plus the target extra rather than a ticket URL.
        assertEquals(server.baseUrl() + "/entries?filter=schedule", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void everyLauncherShortcutOpensItsTarget() throws Exception {
        Harness.grantAll(app);
        // A LinkedHashSet collapses shortcuts that share a target, so the count checked after the
        // loop is of distinct targets.
        Set<String> targets = new LinkedHashSet<>();
        XmlResourceParser xml = app.getResources().getXml(R.xml.entry_shortcuts);
        // Pull-parses the shortcut XML. Only intent start tags matter, and their action and
        // targetClass attributes are read under the android namespace URI.
        for (int type = xml.getEventType(); type != XmlResourceParser.END_DOCUMENT; type = xml.next()) {
            if (type != XmlResourceParser.START_TAG || !"intent".equals(xml.getName())) continue;
            String action = xml.getAttributeValue("http://schemas.android.com/apk/res/android", "action");
            assertEquals(EntriesShortcutActivity.class.getName(),
                    xml.getAttributeValue("http://schemas.android.com/apk/res/android", "targetClass"));
            // shortcutTarget maps an action to a page path, and every shortcut's action must map
            // to an /entries?filter= path.
            String target = EntriesActivity.shortcutTarget(action);
            assertTrue(action + " -> " + target, target != null && target.startsWith("/entries?filter="));
            targets.add(target);
            // The trampoline must forward the same action onward rather than open the page itself.
            EntriesShortcutActivity trampoline = Robolectric.buildActivity(EntriesShortcutActivity.class,
                    new Intent(action).setClass(app, EntriesShortcutActivity.class)).setup().get();
            Intent forward = shadowOf(trampoline).getNextStartedActivity();
            assertEquals(action, forward.getAction());
            // MainActivity checks the login and opens home, which signs the page in for the target.
            MainActivity main = Robolectric.buildActivity(MainActivity.class, forward).setup().get();
            // The test waits until MainActivity finishes, after which it must have started home
            // with the target extra.
            Harness.idleUntil("home", main::isFinishing, 15_000);
            Intent home = shadowOf(main).getNextStartedActivity();
            assertEquals(target, home.getStringExtra("target"));
            EntriesActivity entries = Robolectric.buildActivity(EntriesActivity.class, home).setup().get();
            Harness.idleUntil("page", () -> web(entries) != null, 15_000);
            // As in the first test, the ticket URL is opened without following redirects, and its
            // Location must end with this shortcut's target.
            HttpURLConnection ticket = (HttpURLConnection) new URL(shadowOf(web(entries)).getLastLoadedUrl()).openConnection();
            ticket.setInstanceFollowRedirects(false);
            assertTrue(ticket.getHeaderField("Location").endsWith(target));
        }
        // There must be six distinct targets, so a duplicated or missing shortcut in the XML
        // changes this count.
        assertEquals(6, targets.size());
        // Null and unknown actions map to no target, and for such an action the trampoline starts
        // nothing.
        assertNull(EntriesActivity.shortcutTarget(null));
        assertNull(EntriesActivity.shortcutTarget("com.telnovex.sync.shortcut.OTHER"));
        EntriesShortcutActivity unknown = Robolectric.buildActivity(EntriesShortcutActivity.class,
                new Intent("com.telnovex.sync.shortcut.OTHER").setClass(app, EntriesShortcutActivity.class)).setup().get();
        assertNull(shadowOf(unknown).getNextStartedActivity());
    }
}
