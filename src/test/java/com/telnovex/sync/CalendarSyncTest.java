/*
 * Syncs server tasks and the phone calendar in both directions, starting from the home screen,
 * with conflicts resolved through a dialog. FakeCalendar stands in for the calendar provider, so
 * the code under test reads and writes plain SQLite rows. Server tasks are created, edited and
 * read over HTTP with the signed-in token. Phone events are inserted, updated and queried through
 * the ContentResolver. The provider must be installed before EntriesActivity starts, so the first
 * sync pass finds a calendar to write to.
 */
package com.telnovex.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;

import com.telnovex.stub.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/** The user's server tasks and the app's own phone calendar kept in step from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class CalendarSyncTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;

    @After
    public void stop() throws Exception {
        // The server is created inside the test, so it may still be null if the test failed before
        // that point.
        if (server != null) server.stop();
    }

    @Test
    public void tasksAndPhoneEventsSyncBothWaysAndConflictsAsk() throws Exception {
        server = Harness.server();
        Harness.signIn(app, server);
        Harness.grantAll(app);
        FakeCalendar.install();
        JSONObject task = createTask("开庭准备", "2030-01-05T09:00");
        // Starting EntriesActivity is what sets the sync running; the test never calls the sync
        // code directly.
        Robolectric.buildActivity(EntriesActivity.class, new Intent(app, EntriesActivity.class)).setup();

        // The server task appears in the app's own calendar.
        Harness.idleUntil("task in phone calendar", () -> !events("title='开庭准备'").isEmpty(), 30_000);
        ContentValues event = events("title='开庭准备'").get(0);
        // SYNC_DATA1 on the phone event holds the server task id; the link lookups later in the
        // test rely on it.
        assertEquals(task.getString("id"), event.getAsString(Events.SYNC_DATA1));
        long calendarId = event.getAsLong(Events.CALENDAR_ID);

        // An event the user adds there becomes a server task.
        ContentValues added = new ContentValues();
        added.put(Events.CALENDAR_ID, calendarId);
        added.put(Events.TITLE, "见客户");
        added.put(Events.DTSTART, 1_900_000_000_000L);
        added.put(Events.DTEND, 1_900_003_600_000L);
        added.put(Events.EVENT_TIMEZONE, "UTC");
        app.getContentResolver().insert(Events.CONTENT_URI, added);
        Harness.idleUntil("phone event on server", () -> serverTask("见客户") != null, 30_000);
        // 1,900,000,000,000 ms is 17:46:40 UTC on that day, and the server's due value keeps only
        // the minutes.
        assertEquals("2030-03-17T17:46", serverTask("见客户").getString("due"));
        // The new event counts as linked once the pass writes the created task's id back into its
        // sync_data1.
        Harness.idleUntil("linked", () -> events("title='见客户' AND sync_data1 IS NOT NULL").size() == 1, 30_000);
        // Idles for 3 s only to let the follow-up sync passes settle before both sides are edited.
        long quiet = System.currentTimeMillis() + 3000;
        Harness.idleUntil("follow-up passes done", () -> System.currentTimeMillis() > quiet, 5000);

        // Both sides edit the first task: the dialog asks, and the phone's side chosen wins.
        assertEquals("1", Harness.http("POST", server.baseUrl() + "/lawyer/api/workbench/entries/" + task.getString("id")
                + "/content", SyncPreferences.getToken(app), payload("服务端标题", "2030-01-05T09:00",
                task.getInt("version")).toString()).getString("code"));
        ContentValues edit = new ContentValues();
        edit.put(Events.TITLE, "手机标题");
        app.getContentResolver().update(ContentUris.withAppendedId(Events.CONTENT_URI,
                event.getAsLong(Events._ID)), edit, null, null);
        Harness.idleUntil("conflict dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 30_000);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog shows the server's title. The positive button keeps the phone's title, which
        // the server must then hold in place of the server title.
        assertTrue(String.valueOf(org.robolectric.Shadows.shadowOf(dialog).getMessage()).contains("服务端标题"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Harness.idleUntil("phone side on server", () -> serverTask("手机标题") != null, 30_000);
        assertEquals(null, serverTask("服务端标题"));
        // The pass that pushed it has read the event back and dropped the choice.
        SharedPreferences state = app.getSharedPreferences("entryCalendarSync", Context.MODE_PRIVATE);
        // The conflict choice is kept in the entryCalendarSync preferences until a pass applies
        // it. Its absence shows the choice was consumed.
        Harness.idleUntil("choice applied", () -> !state.getAll().toString().contains("\"phone\""), 30_000);

        // An edited single instance of the linked event asks too; the server's side chosen leaves
        // one plain event.
        String id = task.getString("id");
        // Builds an exception instance of the linked event: the same task id, ORIGINAL_ID set to
        // the event, and a start 1 h later with a 30-minute length (3,600,000 to 5,400,000 ms).
        ContentValues instance = new ContentValues();
        instance.put(Events.CALENDAR_ID, calendarId);
        instance.put(Events.TITLE, "改期");
        instance.put(Events.DTSTART, event.getAsLong(Events.DTSTART) + 3_600_000L);
        instance.put(Events.DTEND, event.getAsLong(Events.DTSTART) + 5_400_000L);
        instance.put(Events.EVENT_TIMEZONE, "UTC");
        instance.put(Events.SYNC_DATA1, id);
        instance.put(Events.ORIGINAL_ID, event.getAsLong(Events._ID));
        app.getContentResolver().insert(Events.CONTENT_URI, instance);
        Harness.idleUntil("instance conflict dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != dialog
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 30_000);
        // The neutral button takes the server side. That removes the instance and leaves one event
        // with the server's title, which the previous choice made 手机标题, and no ORIGINAL_ID.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Harness.idleUntil("one event for the task", () -> events("sync_data1='" + id + "'").size() == 1, 30_000);
        ContentValues left = events("sync_data1='" + id + "'").get(0);
        assertEquals("手机标题", left.getAsString(Events.TITLE));
        assertEquals(null, left.getAsString(Events.ORIGINAL_ID));
    }

    /**
     * Uses the title's hash as the create request id. The reply's data is the new id, which is
     * then looked up in the full task list.
     */
    private JSONObject createTask(String title, String due) throws Exception {
        JSONObject reply = Harness.http("POST", server.baseUrl() + "/lawyer/api/workbench/entries?createRequestId="
                + title.hashCode(), SyncPreferences.getToken(app), payload(title, due, 1).toString());
        return serverTaskById(reply.getLong("data"));
    }

    private static JSONObject payload(String title, String due, int version) throws Exception {
        return new JSONObject().put("type", "task").put("title", title).put("body", "").put("dueDate", due)
                .put("allDay", false).put("zone", "UTC").put("repeatRule", "none").put("version", version);
    }

    /**
     * since=0&after=0 requests the whole list. Failures become AssertionErrors so the method can
     * be called inside idleUntil lambdas.
     */
    private JSONArray serverTasks() {
        try {
            return Harness.http("GET", server.baseUrl() + "/lawyer/api/workbench/device-calendar/tasks?since=0&after=0",
                    SyncPreferences.getToken(app), null).getJSONArray("data");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Returns the first task with this exact title, or null when none has it.
     */
    private JSONObject serverTask(String title) {
        JSONArray tasks = serverTasks();
        for (int i = 0; i < tasks.length(); i++) {
            if (title.equals(tasks.optJSONObject(i).optString("title"))) return tasks.optJSONObject(i);
        }
        return null;
    }

    private JSONObject serverTaskById(long id) {
        JSONArray tasks = serverTasks();
        for (int i = 0; i < tasks.length(); i++) {
            if (tasks.optJSONObject(i).optLong("id") == id) return tasks.optJSONObject(i);
        }
        throw new AssertionError("no task " + id);
    }

    /**
     * Runs a raw selection on events and copies each row into ContentValues, so the cursor can be
     * closed before the rows are used.
     */
    private List<ContentValues> events(String where) {
        try (Cursor cursor = app.getContentResolver().query(Events.CONTENT_URI, null, where, null, null)) {
            List<ContentValues> rows = new java.util.ArrayList<>();
            while (cursor.moveToNext()) {
                ContentValues row = new ContentValues();
                android.database.DatabaseUtils.cursorRowToContentValues(cursor, row);
                rows.add(row);
            }
            return rows;
        }
    }

    /**
     * Stands in for the phone's calendar provider, which Robolectric lacks: calendars, events and
     * (single, non-recurring) instances in an in-memory SQLite database, with change notifications.
     */
    public static final class FakeCalendar extends ContentProvider {
        /**
         * In-memory database, created in onCreate and living as long as this provider instance.
         */
        private SQLiteDatabase db;

        /**
         * Registers the provider under the calendar authority, so the app's resolver calls on
         * CalendarContract URIs reach this class.
         */
        static void install() {
            Robolectric.buildContentProvider(FakeCalendar.class).create(CalendarContract.AUTHORITY);
        }

        @Override
        public boolean onCreate() {
            // A null path makes SQLite keep the database in memory.
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE calendars(_id INTEGER PRIMARY KEY, account_name TEXT, account_type TEXT,"
                    + " ownerAccount TEXT, name TEXT, calendar_displayName TEXT, calendar_color INTEGER,"
                    + " calendar_access_level INTEGER, calendar_timezone TEXT, visible INTEGER DEFAULT 1, sync_events INTEGER)");
            db.execSQL("CREATE TABLE events(_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT, description TEXT,"
                    + " dtstart INTEGER, dtend INTEGER, duration TEXT, allDay INTEGER DEFAULT 0, eventTimezone TEXT,"
                    + " rrule TEXT, rdate TEXT, exdate TEXT, exrule TEXT, sync_data1 TEXT, deleted INTEGER DEFAULT 0,"
                    + " original_id INTEGER, originalInstanceTime INTEGER, visible INTEGER DEFAULT 1)");
            // Each event row gives exactly one instance, with no recurrence expansion. When dtend
            // is null, the end falls back to dtstart plus 1,800,000 ms (30 minutes).
            db.execSQL("CREATE VIEW instances AS SELECT _id AS event_id, title, description, calendar_id, allDay,"
                    + " visible, deleted, dtstart AS begin, COALESCE(dtend, dtstart + 1800000) AS \"end\" FROM events");
            return true;
        }

        /** events/5 selects row 5; instances/when/BEGIN/END selects the instances overlapping that range. */
        private static String where(Uri uri, String selection) {
            // events/5 gives "_id=5". instances/when/1000/5000 gives begin<5000 AND "end">1000, so
            // it matches any overlap. Any other path length adds nothing, and a caller's selection
            // is ANDed on in parentheses.
            List<String> path = uri.getPathSegments();
            String own = path.size() == 2 ? "_id=" + Long.parseLong(path.get(1))
                    : path.size() == 4 ? "begin<" + Long.parseLong(path.get(3)) + " AND \"end\">" + Long.parseLong(path.get(2)) : null;
            if (own == null) return selection;
            return selection == null ? own : own + " AND (" + selection + ")";
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The first path segment is used directly as the table or view name: events, calendars
            // or instances.
            return db.query(uri.getPathSegments().get(0), projection, where(uri, selection), args, null, null, sort);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Throws on a failed insert instead of returning -1, so a bad column fails the test
            // loudly.
            long id = db.insertOrThrow(uri.getPathSegments().get(0), null, values);
            changed();
            return ContentUris.withAppendedId(uri, id);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // A change notice is sent even when no rows matched.
            int count = db.update(uri.getPathSegments().get(0), values, where(uri, selection), args);
            changed();
            return count;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            int count = db.delete(uri.getPathSegments().get(0), where(uri, selection), args);
            changed();
            return count;
        }

        private void changed() {
            // Every write sends one notice on the calendar root URI, without saying which row or
            // table changed.
            getContext().getContentResolver().notifyChange(CalendarContract.CONTENT_URI, null);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }
}
