/*
 * Keeps the signed-in user's server tasks and a calendar owned by this app on the phone in step,
 * in both directions. refresh waits a second and then runs sync on one background thread, and an
 * observer on the calendar provider calls refresh whenever calendar data changes. sync downloads
 * every task page by page and turns new phone events into server tasks. It then compares each task
 * and its event with the last synced pair stored in SharedPreferences to decide whether to push
 * the phone edit, write the server version, or record a conflict. Conflicts are stored per
 * account, announced by a notification and shown as a dialog in the attached activity. The user's
 * answer is stored as a choice and starts the next pass.
 */
package com.telnovex.sync;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.CalendarContract;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

final class EntryCalendarSync {
    /**
     * Calendars created here use this account type, and together with ACCOUNT_PREFIX it is how
     * managedCalendars recognises them.
     */
    private static final String ACCOUNT_TYPE = "LOCAL";
    private static final String ACCOUNT_PREFIX = "telnovex-todos-";
    /**
     * The fetch loop stops at the first page with fewer tasks than this, so a full page always
     * triggers another request; a total that is an exact multiple of 100 costs one extra, empty
     * request.
     */
    private static final int PAGE_SIZE = 100;
    /**
     * Calendar columns used for snapshots and comparisons; readWrittenEvent reads its cursor by
     * position in this array, so the order matters there.
     */
    private static final String[] EVENT_FIELDS = {"title", "description", "dtstart", "dtend", "duration", "allDay", "eventTimezone", "rrule", "rdate", "exdate", "exrule"};
    /**
     * A single thread, so a sync pass and any scheduled retry never run at the same time; sync
     * itself takes no lock.
     */
    private static final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static WeakReference<Activity> foreground = new WeakReference<>(null);
    /**
     * The scheduled regular sync or retry, if any; read and written only under the class lock.
     */
    private static ScheduledFuture<?> pending;
    private static ContentObserver observer;
    /**
     * Tells refresh whether pending is a retry, which it may replace, or a regular sync, which it
     * keeps.
     */
    private static boolean retryScheduled;
    /**
     * Failed passes since the last complete one; it indexes the retry delays and is reset by a
     * complete pass or by clear.
     */
    private static int failures;
    /**
     * True while a conflict dialog is open, so showConflicts never stacks a second one.
     */
    private static boolean showingConflict;
    /**
     * Account name plus conflict key of the dialog last shown, so the same unresolved conflict is
     * not shown again on every attach.
     */
    private static String shownConflict = "";

    private EntryCalendarSync() {}

    /**
     * The dialog is shown from already stored conflicts first, and the sync scheduled afterwards
     * may replace them.
     */
    static void attach(Activity activity) { foreground = new WeakReference<>(activity); showConflicts(activity); refresh(activity); }
    /**
     * Clears only when the given activity is the current one, so an older activity detaching after
     * a newer one attached keeps the newer reference.
     */
    static void detach(Activity activity) { if (foreground.get() == activity) foreground.clear(); }
    static boolean hasPermissions(Context context) {
        return context.checkSelfPermission(Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED
            && context.checkSelfPermission(Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * One preference file for all accounts; every key starts with the account name, so each server
     * and user pair has its own records, choices and conflicts.
     */
    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("entryCalendarSync", Context.MODE_PRIVATE);
    }

    /**
     * nameUUIDFromBytes gives the same UUID for the same bytes, so a given base URL and username
     * always map to the same calendar, while changing either one selects a different calendar and
     * a separate set of stored state.
     */
    private static String account(Context context) {
        return ACCOUNT_PREFIX + UUID.nameUUIDFromBytes((SyncPreferences.getBaseUrl(context)
            + "|" + SyncPreferences.getUsername(context)).getBytes(StandardCharsets.UTF_8));
    }

    static boolean enabled(Context context) {
        return hasPermissions(context) && !SyncPreferences.getToken(context).isEmpty();
    }

    /**
     * Matches the prefix rather than the current account, so it returns the calendars of every
     * account ever synced on this phone; throws when the provider returns no cursor.
     */
    static Set<Long> managedCalendars(ContentResolver resolver) {
        HashSet<Long> calendars = new HashSet<>();
        try (Cursor cursor = resolver.query(CalendarContract.Calendars.CONTENT_URI, new String[] {CalendarContract.Calendars._ID},
            CalendarContract.Calendars.ACCOUNT_TYPE + "=? AND " + CalendarContract.Calendars.ACCOUNT_NAME + " LIKE ?",
            new String[] {ACCOUNT_TYPE, ACCOUNT_PREFIX + "%"}, null)) {
            if (cursor == null) throw new IllegalStateException("手机日历不可用");
            while (cursor.moveToNext()) calendars.add(cursor.getLong(0));
        }
        return calendars;
    }

    /**
     * Uses the application context so the observer and the scheduled task hold no activity. A
     * burst of calls while a regular sync is waiting collapses into that one sync.
     */
    static synchronized void refresh(Context context) {
        Context application = context.getApplicationContext();
        if (!enabled(application)) return;
        // A failed registration is only logged; syncing still proceeds, just without change
        // notifications.
        try { observe(application); } catch (RuntimeException error) { Log.w("EntryCalendarSync", "无法监听手机日历", error); }
        if (pending != null && !pending.isDone()) {
            // A pending retry is replaced by an immediate sync; a pending regular sync is kept.
            if (!retryScheduled) return;
            pending.cancel(false);
        }
        retryScheduled = false;
        // The one-second delay merges a burst of provider notifications into one pass. pending is
        // cleared before sync starts, so edits made during a pass, including this class's own
        // writes, schedule a follow-up; that follow-up finds nothing to change, and upsert and
        // persist then skip their writes.
        pending = executor.schedule(() -> { synchronized (EntryCalendarSync.class) { pending = null; } sync(application); }, 1000, TimeUnit.MILLISECONDS);
    }

    private static synchronized void observe(Context context) {
        // The observer is registered once per process and kept for later calls.
        if (observer != null) return;
        ContentObserver registered = new ContentObserver(mainHandler) {
            // Runs on the main thread; refresh only schedules work, so nothing heavy happens here.
            @Override public void onChange(boolean selfChange) { refresh(context); }
        };
        context.getContentResolver().registerContentObserver(CalendarContract.CONTENT_URI, true, registered);
        observer = registered;
    }

    /**
     * Checked after every network call and loop step: a changed username or base URL, a new or
     * empty token, or a revoked permission makes a running pass stop before it writes state under
     * the wrong account.
     */
    private static boolean current(Context context, String account, String token) {
        return account.equals(account(context)) && token.equals(SyncPreferences.getToken(context)) && enabled(context);
    }

    private static void sync(Context context) {
        String token = SyncPreferences.getToken(context);
        String account = account(context);
        if (!current(context, account, token)) return;
        String baseUrl = SyncPreferences.getBaseUrl(context);
        try {
            ContentResolver resolver = context.getContentResolver();
            // 0 means no calendar exists for this account yet.
            long calendarId = existingCalendar(resolver, account);
            LinkedHashMap<String, JSONObject> remoteTasks = new LinkedHashMap<>();
            // Keyset paging by task id: each request asks for ids above the last one received,
            // while since is always 0, so every pass downloads the full task list.
            long after = 0;
            while (current(context, account, token)) {
                JSONArray remote = fetch(baseUrl, token, 0, after);
                if (!current(context, account, token)) return;
                for (int index = 0; index < remote.length(); index += 1) {
                    if (!current(context, account, token)) return;
                    JSONObject task = remote.getJSONObject(index);
                    long id = task.getLong("id");
                    // Ids must rise strictly; a page repeating or going back would otherwise keep
                    // the loop asking for the same range, so the pass is aborted into the retry
                    // path instead.
                    if (id <= after) throw new IllegalStateException("待办分页顺序不正确");
                    remoteTasks.put(Long.toString(id), task);
                    after = id;
                }
                if (remote.length() < PAGE_SIZE) break;
            }
            if (!current(context, account, token)) return;
            SharedPreferences preferences = preferences(context);
            // Per task id, the task as last synced ("remote") and the calendar event read back
            // after that write ("local"); this pair is the baseline for telling which side
            // changed.
            JSONObject records = new JSONObject(preferences.getString(account + ":records", "{}"));
            // A missing calendar makes stored baselines refer to events that no longer exist, so
            // they are dropped; a calendar is only created when there is at least one task to put
            // in it.
            if (calendarId == 0) {
                records = new JSONObject();
                if (!remoteTasks.isEmpty()) calendarId = createCalendar(resolver, account);
            }
            if (calendarId == 0) return;
            // Keys are task ids for linked events and "new:<event _ID>" for events the user added
            // in this calendar.
            Map<String, JSONObject> localEvents = readEvents(resolver, account, calendarId);
            JSONArray conflicts = new JSONArray();
            // Per task id, "server" or "phone", saved by chooseConflict and removed once applied.
            JSONObject choices = new JSONObject(preferences.getString(account + ":choices", "{}"));
            // Iterates over a copy because linked events are re-keyed in localEvents inside the
            // loop.
            for (var localEntry : new ArrayList<>(localEvents.entrySet())) {
                if (!current(context, account, token)) return;
                // Deleted unlinked events have nothing on the server to remove.
                if (!localEntry.getKey().startsWith("new:") || localEntry.getValue().optBoolean("deleted")) continue;
                JSONObject localEvent = localEntry.getValue();
                String unsupported = unsupportedRule(localEvent);
                // Such an event cannot become a task, so it is reported instead; the key contains
                // the whole event JSON, so editing the event makes the dialog appear again.
                if (!unsupported.isEmpty()) {
                    JSONObject conflict = new JSONObject().put("id", localEntry.getKey())
                        .put("title", localEvent.optString("title")).put("reason", unsupported)
                        .put("unsupported", true).put("phoneText", localEvent.optString("title"))
                        .put("serverText", "尚未创建")
                        .put("key", localEntry.getKey() + ":" + localEvent);
                    conflicts.put(conflict);
                    continue;
                }
                // version 1 stands in for the missing server task so entryPayload finds a version;
                // phoneTask copies it and overlays the event fields.
                JSONObject draft = phoneTask(localEvent, new JSONObject().put("version", 1));
                // Events with neither title nor description stay unlinked and are looked at again
                // on every pass.
                if (draft.optString("title").isBlank() && draft.optString("body").isBlank()) continue;
                // Derived from account and event _ID, so a retried creation for the same event
                // sends the same createRequestId, for example after the POST succeeded but linking
                // the event failed.
                String requestId = UUID.nameUUIDFromBytes((account + ":" + localEvent.getLong("eventId"))
                    .getBytes(StandardCharsets.UTF_8)).toString();
                JSONObject created = request(baseUrl + "/lawyer/api/workbench/entries?createRequestId="
                    + Uri.encode(requestId), token, "POST", entryPayload(draft));
                int taskId = created.getInt("data");
                if (!current(context, account, token)) return;
                ContentValues values = new ContentValues();
                // SYNC_DATA1 holds the task id; readEvents keys events by it, and upsert and
                // readWrittenEvent find rows through it.
                values.put(CalendarContract.Events.SYNC_DATA1, Integer.toString(taskId));
                int updated = resolver.update(owned(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI,
                    localEvent.getLong("eventId")), account), values, null, null);
                if (updated != 1) throw new IllegalStateException("保存手机日历对应关系失败");
                draft.put("id", taskId);
                // Re-keyed so the next loop treats the event as linked and the deletion loop does
                // not remove it as orphaned.
                localEvents.remove(localEntry.getKey());
                localEvents.put(Integer.toString(taskId), localEvent);
                // With record and event now equal to draft and localEvent, the next loop sees no
                // change on either side and only refreshes the stored remote task.
                remoteTasks.put(Integer.toString(taskId), draft);
                records.put(Integer.toString(taskId), new JSONObject().put("remote", draft).put("local", localEvent));
                // Saved straight away so a later failure in this pass does not lose the new
                // baseline.
                persist(preferences, account, records, choices);
            }
            for (var remoteEntry : remoteTasks.entrySet()) {
                if (!current(context, account, token)) return;
                String id = remoteEntry.getKey();
                try {
                    JSONObject remoteTask = remoteEntry.getValue();
                    JSONObject localEvent = localEvents.get(id);
                    JSONObject baseline = records.optJSONObject(id);
                    String choice = choices.optString(id);
                    // True when the event is missing from the calendar or only present as a
                    // deleted row.
                    boolean removeEvent = localEvent == null || localEvent.optBoolean("deleted");
                    boolean localChanged = baseline != null
                        && (removeEvent || !sameEvent(localEvent, baseline.getJSONObject("local")));
                    boolean serverChanged = baseline != null && !sameTask(remoteTask, baseline.getJSONObject("remote"));
                    // Without a baseline, an existing event counts as changed only if it differs
                    // from what the server task would produce, e.g. after stored preferences were
                    // lost; a missing or deleted event then counts as unchanged, so the task is
                    // written back rather than deleted on the server.
                    if (baseline == null && localEvent != null && !removeEvent)
                        localChanged = !sameEvent(localEvent, eventSnapshot(eventValues(calendarId, remoteTask)));
                    String unsupported = localEvent == null ? "" : unsupportedRule(localEvent);
                    // An edit that converts back to exactly the server task is not a change, e.g.
                    // both sides made the same edit or the user reverted it.
                    if (localChanged && !removeEvent && unsupported.isEmpty()
                        && sameTask(phoneTask(localEvent, remoteTask, baseline), remoteTask)) localChanged = false;
                    // Nothing changed and no choice is pending: only the stored remote task is
                    // refreshed, picking up fields sameTask ignores such as version, and the
                    // calendar is left alone. With a choice pending it falls through, rewrites the
                    // event from the server task and drops the choice.
                    if (baseline != null && !localChanged && !serverChanged && !removeEvent) {
                        if (choice.isEmpty()) { baseline.put("remote", remoteTask); continue; }
                    }
                    // Worked case: the phone changed the title and the server changed the body
                    // since the baseline, with no choice stored, so a conflict is recorded. If
                    // only the phone changed, the edit is pushed without asking. An unsupported
                    // rule is a conflict even with "phone" chosen; only "server" resolves it.
                    boolean preferServer = "server".equals(choice);
                    // Phone-side changes need a user choice unless they can be applied without losing server edits
                    if (!preferServer && localChanged && (!unsupported.isEmpty()
                        || serverChanged && !"phone".equals(choice)
                        || baseline == null && !removeEvent && !"phone".equals(choice))) {
                        // Both texts cut the description to 300 characters. The key holds the
                        // server version and the event JSON, so a new server edit or a further
                        // phone edit makes the dialog appear again.
                        conflicts.put(new JSONObject().put("id", id).put("title", remoteTask.optString("title", "待办"))
                            .put("reason", unsupported.isEmpty() ? "手机日历和寻法的内容不一致，请选择保留哪一份。" : unsupported)
                            .put("unsupported", !unsupported.isEmpty())
                            .put("serverText", remoteTask.optString("title") + "\n" + remoteTask.optString("due") + "\n"
                                + remoteTask.optString("body").substring(0, Math.min(300, remoteTask.optString("body").length())))
                            .put("phoneText", removeEvent ? "已删除" : localEvent.optString("title") + "\n"
                                + Instant.ofEpochMilli(localEvent.optLong("dtstart")).atZone(ZoneId.systemDefault()).toLocalDateTime()
                                + "\n" + localEvent.optString("description").substring(0, Math.min(300, localEvent.optString("description").length())))
                            .put("key", id + ":" + remoteTask.optInt("version") + ":" + (localEvent == null ? "deleted" : localEvent.toString())));
                        continue;
                    }
                    if (localChanged && !preferServer) {
                        // Reached only with a baseline, so a phone deletion is pushed only for a
                        // task that was synced before; the request carries the version of the
                        // fetched task.
                        if (removeEvent) {
                            request(baseUrl + "/lawyer/api/workbench/entries/" + id + "?version=" + remoteTask.getInt("version"), token, "DELETE", null);
                            if (!current(context, account, token)) return;
                            records.remove(id);
                            choices.remove(id);
                            persist(preferences, account, records, choices);
                            // Deleting through the sync-adapter URI removes the row itself instead
                            // of only marking it deleted.
                            if (localEvent != null) resolver.delete(owned(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, localEvent.getLong("eventId")), account), null, null);
                            continue;
                        }
                        // Phone values overlay the fetched task; the body is kept from the server
                        // when the description has not changed since the baseline.
                        remoteTask = phoneTask(localEvent, remoteTask, baseline);
                        JSONObject updated = request(baseUrl + "/lawyer/api/workbench/entries/" + id + "/content", token, "POST", entryPayload(remoteTask));
                        // The new version becomes part of the baseline and is sent with the next
                        // update or deletion.
                        remoteTask.put("version", updated.getJSONObject("data").getInt("version"));
                    }
                    if (!current(context, account, token)) return;
                    // The phone event changed again while syncing; keep it and sync once more
                    if (localEvent != null && !removeEvent
                        && !sameEvent(readWrittenEvent(resolver, account, calendarId, id), localEvent)) {
                        // The event differs from the snapshot this pass used, so it is left
                        // untouched. If a push happened, the pushed pair is saved as baseline so
                        // the next pass sees only the newer edit. If the event vanished,
                        // readWrittenEvent throws and this task is skipped.
                        if (localChanged && !preferServer) {
                            records.put(id, new JSONObject().put("remote", remoteTask).put("local", localEvent));
                            persist(preferences, account, records, choices);
                        }
                        refresh(context);
                        continue;
                    }
                    // Choosing the server for an event with an unsupported rule deletes every row
                    // linked to the task, exception rows included, so upsert can insert one clean
                    // event; upsert alone would only update the first row.
                    if (preferServer && !unsupported.isEmpty())
                        resolver.delete(owned(CalendarContract.Events.CONTENT_URI, account),
                            CalendarContract.Events.CALENDAR_ID + "=? AND " + CalendarContract.Events.SYNC_DATA1 + "=?",
                            new String[] {Long.toString(calendarId), id});
                    upsert(resolver, account, calendarId, remoteTask);
                    // The stored snapshot is read back from the provider rather than built from
                    // the written values, so it matches what later reads return.
                    records.put(id, new JSONObject().put("remote", remoteTask).put("local", readWrittenEvent(resolver, account, calendarId, id)));
                    choices.remove(id);
                    persist(preferences, account, records, choices);
                } catch (SyncAuthClient.LoginExpiredException error) {
                    throw error;
                } catch (Exception error) {
                    Log.w("EntryCalendarSync", "单条待办同步跳过 id=" + id, error);
                }
            }
            // Linked events whose task is no longer on the server are removed along with their
            // record and choice. This is only safe because the full task list was fetched; ids
            // that readEvents rejected are never reached here.
            for (var localEntry : localEvents.entrySet()) {
                if (!current(context, account, token)) return;
                if (!remoteTasks.containsKey(localEntry.getKey()) && !localEntry.getKey().startsWith("new:")) {
                    records.remove(localEntry.getKey());
                    choices.remove(localEntry.getKey());
                    persist(preferences, account, records, choices);
                    resolver.delete(owned(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI,
                        localEntry.getValue().getLong("eventId")), account), null, null);
                }
            }
            // Conflicts are rebuilt on every complete pass, so a conflict that has been resolved
            // disappears with this write.
            persist(preferences, account, records, choices);
            preferences.edit().putString(account + ":conflicts", conflicts.toString()).apply();
            failures = 0;
            if (conflicts.length() > 0) {
                try { notifyConflicts(context); }
                catch (RuntimeException error) {
                    Log.w("EntryCalendarSync", "显示同步冲突通知失败", error);
                }
            } else {
                // Tag "calendar-conflicts" and id 72 must match notifyConflicts for this cancel to
                // remove its notification.
                context.getSystemService(NotificationManager.class).cancel("calendar-conflicts", 72);
                shownConflict = "";
            }
            // Posted to the main thread because the dialog needs it, and skipped if the account
            // changed in the meantime.
            mainHandler.post(() -> { Activity activity = foreground.get(); if (activity != null && current(context, account, token)) showConflicts(activity); });
        } catch (Exception error) {
            Log.w("EntryCalendarSync", "待办与系统日历同步失败，保留未提交的本机修改", error);
            synchronized (EntryCalendarSync.class) {
                // No retry for a stale account, after three failures, for an HTTP 401 reported by
                // request, or when another sync is already scheduled.
                if (!current(context, account, token) || failures >= 3
                    || error.getMessage() != null && error.getMessage().contains("HTTP 401")
                    || pending != null && !pending.isDone()) return;
                // Up to three retries with growing delays
                long[] delays = {30, 120, 300};
                // failures counts 0, 1, 2 across consecutive failures, giving waits of 30, 120 and
                // 300 seconds; a fourth failure finds failures at 3 and stops.
                int attempt = failures++;
                retryScheduled = true;
                // The flags are cleared before running, so a refresh during this retry schedules a
                // regular sync.
                pending = executor.schedule(() -> {
                    synchronized (EntryCalendarSync.class) {
                        pending = null;
                        retryScheduled = false;
                    }
                    if (current(context, account, token)) sync(context);
                }, delays[attempt], TimeUnit.SECONDS);
            }
        }
    }

    /**
     * Records and choices are written together and only when one of them differs from what is
     * stored; a key not stored yet compares as "" and is always written.
     */
    private static void persist(SharedPreferences preferences, String account, JSONObject records, JSONObject choices) {
        String recordValue = records.toString(), choiceValue = choices.toString();
        if (recordValue.equals(preferences.getString(account + ":records", ""))
            && choiceValue.equals(preferences.getString(account + ":choices", ""))) return;
        preferences.edit().putString(account + ":records", recordValue)
            .putString(account + ":choices", choiceValue).apply();
    }

    /**
     * Rows come in _ID order, and several rows can carry one task id. A deleted row never replaces
     * a live entry for the same id. A later live row replaces a live earlier one and is flagged as
     * an exception, as is any row with ORIGINAL_ID set, and unsupportedRule then refuses the
     * event. SYNC_DATA1 values that are not a positive integer of up to 18 digits are ignored.
     */
    private static Map<String, JSONObject> readEvents(ContentResolver resolver, String account, long calendarId) throws Exception {
        LinkedHashMap<String, JSONObject> events = new LinkedHashMap<>();
        ArrayList<String> projection = new ArrayList<>(List.of(EVENT_FIELDS));
        projection.addAll(List.of(CalendarContract.Events._ID, CalendarContract.Events.SYNC_DATA1,
            CalendarContract.Events.DELETED, CalendarContract.Events.ORIGINAL_ID));
        try (Cursor cursor = resolver.query(owned(CalendarContract.Events.CONTENT_URI, account), projection.toArray(new String[0]),
            CalendarContract.Events.CALENDAR_ID + "=?", new String[] {Long.toString(calendarId)}, CalendarContract.Events._ID + " ASC")) {
            if (cursor == null) throw new IllegalStateException("手机日历不可用");
            while (cursor.moveToNext()) {
                String id = cursor.getString(cursor.getColumnIndexOrThrow(CalendarContract.Events.SYNC_DATA1));
                if (id == null || id.isEmpty()) id = "new:" + cursor.getLong(cursor.getColumnIndexOrThrow(CalendarContract.Events._ID));
                if (!id.startsWith("new:") && !id.matches("[1-9]\\d{0,17}")) continue;
                boolean deleted = cursor.getInt(cursor.getColumnIndexOrThrow(CalendarContract.Events.DELETED)) != 0;
                boolean root = cursor.isNull(cursor.getColumnIndexOrThrow(CalendarContract.Events.ORIGINAL_ID));
                JSONObject previous = events.get(id);
                if (previous != null && deleted && !previous.optBoolean("deleted")) continue;
                JSONObject event = new JSONObject();
                for (String field : EVENT_FIELDS) event.put(field, cursor.getString(cursor.getColumnIndexOrThrow(field)));
                boolean exception = !root || previous != null && !deleted && !previous.optBoolean("deleted");
                event.put("eventId", cursor.getLong(cursor.getColumnIndexOrThrow(CalendarContract.Events._ID)))
                    .put("deleted", deleted).put("exception", exception);
                events.put(id, event);
            }
        }
        return events;
    }

    /**
     * Builds the same shape readEvents produces, with getAsString turning numbers into the strings
     * a cursor would return.
     */
    private static JSONObject eventSnapshot(ContentValues values) throws Exception {
        JSONObject snapshot = new JSONObject();
        // org.json drops a key put with a null value, so null columns are absent and later compare
        // equal to "".
        for (String field : EVENT_FIELDS) snapshot.put(field, values.getAsString(field));
        return snapshot;
    }

    /**
     * Returns the last live row linked to the task, the row readEvents keeps for it, and throws
     * when there is none.
     */
    private static JSONObject readWrittenEvent(ContentResolver resolver, String account, long calendarId, String taskId) throws Exception {
        try (Cursor cursor = resolver.query(owned(CalendarContract.Events.CONTENT_URI, account), EVENT_FIELDS,
            CalendarContract.Events.CALENDAR_ID + "=? AND " + CalendarContract.Events.SYNC_DATA1 + "=? AND "
                + CalendarContract.Events.DELETED + "=0", new String[] {Long.toString(calendarId), taskId},
            CalendarContract.Events._ID + " DESC")) {
            if (cursor == null || !cursor.moveToFirst()) throw new IllegalStateException("写入的手机日历记录不存在");
            JSONObject event = new JSONObject();
            for (int index = 0; index < EVENT_FIELDS.length; index += 1)
                event.put(EVENT_FIELDS[index], cursor.getString(index));
            return event;
        }
    }

    /**
     * Compares only EVENT_FIELDS as strings, so eventId, deleted and exception never count as
     * changes.
     */
    private static boolean sameEvent(JSONObject left, JSONObject right) {
        for (String field : EVENT_FIELDS) if (!left.optString(field, "").equals(right.optString(field, ""))) return false;
        return true;
    }

    /**
     * Only the fields a calendar event can carry are compared; id, version, color and the like are
     * ignored.
     */
    private static boolean sameTask(JSONObject left, JSONObject right) {
        String[] fields = {"title", "body", "due", "end_at", "zone", "repeat_rule"};
        for (String field : fields) if (!left.optString(field, "").equals(right.optString(field, ""))) return false;
        return allDay(left) == allDay(right);
    }

    private static boolean allDay(JSONObject task) {
        // all_day may arrive as a boolean or as 1.
        return task.optBoolean("all_day") || task.optInt("all_day") == 1;
    }

    /**
     * A rule must be exactly "FREQ=" plus one of four frequencies; "FREQ=WEEKLY;BYDAY=MO" or any
     * COUNT or INTERVAL part fails the full-string match.
     */
    private static String unsupportedRule(JSONObject event) {
        String rrule = event.optString("rrule");
        if (event.optBoolean("exception") || !event.optString("rdate").isEmpty() || !event.optString("exdate").isEmpty()
            || !event.optString("exrule").isEmpty()
            || !rrule.isEmpty() && !rrule.matches("FREQ=(DAILY|WEEKLY|MONTHLY|YEARLY)"))
            return "手机日历使用了暂不支持的重复规则或单次例外。请在手机日历调整规则，或选择使用寻法内容；不会自动转换规则。";
        return "";
    }

    private static JSONObject phoneTask(JSONObject event, JSONObject remote) throws Exception {
        return phoneTask(event, remote, null);
    }

    /**
     * Starts from a copy of remote so fields the calendar cannot hold, such as id, version and
     * color, pass through to entryPayload.
     */
    private static JSONObject phoneTask(JSONObject event, JSONObject remote, JSONObject previous) throws Exception {
        JSONObject task = new JSONObject(remote.toString());
        boolean allDay = event.optInt("allDay") == 1;
        // All-day events are read in UTC, the zone eventValues writes them in, so their dates come
        // back unchanged.
        ZoneId zone = allDay ? ZoneOffset.UTC : safeZone(event.optString("eventTimezone"));
        long startTime = event.getLong("dtstart");
        long endTime = event.optLong("dtend");
        // Recurring events store DURATION instead of DTEND, e.g. "PT5400S" gives an end 90 minutes
        // after the start.
        if (endTime == 0 && !event.optString("duration").isEmpty()) endTime = startTime + parseDurationMillis(event.getString("duration"));
        if (endTime == 0) endTime = startTime + (allDay ? 86_400_000L : 1_800_000L);
        LocalDateTime due = Instant.ofEpochMilli(startTime).atZone(zone).toLocalDateTime().withSecond(0).withNano(0);
        LocalDateTime end = Instant.ofEpochMilli(endTime).atZone(zone).toLocalDateTime().withSecond(0).withNano(0);
        // The calendar's all-day end is exclusive: an event from day 1 00:00 UTC to day 3 00:00
        // UTC yields end_at on day 2, matching eventValues adding a day back.
        if (allDay) end = end.minusDays(1);
        String rrule = event.optString("rrule");
        // When the description is unchanged since the baseline, the server body is kept, so
        // stripping whitespace never counts as an edit.
        String body = previous != null && event.optString("description", "")
            .equals(previous.getJSONObject("local").optString("description", ""))
            ? remote.optString("body") : event.optString("description").strip();
        // The rule has already passed unsupportedRule in every caller, so dropping the five
        // characters of "FREQ=" leaves e.g. "weekly".
        task.put("title", event.optString("title").strip()).put("body", body).put("due", due.toString())
            .put("end_at", end.toString()).put("all_day", allDay)
            .put("zone", allDay ? remote.optString("zone", ZoneId.systemDefault().getId()) : zone.getId())
            .put("repeat_rule", rrule.isEmpty() ? "none" : rrule.substring(5).toLowerCase(Locale.ROOT));
        // A task saved without an end gets a default length in the calendar; when that length is
        // read back, end_at stays null. Example: due 09:00 without end is written with DTEND 30
        // minutes later, so 1,800,000 ms comes back and end_at remains null.
        if (remote.has("id") && remote.isNull("end_at") && endTime - startTime == (allDay ? 86_400_000L : 1_800_000L)) task.put("end_at", JSONObject.NULL);
        return task;
    }

    private static ZoneId safeZone(String value) {
        return safeZone(value, ZoneId.systemDefault());
    }

    /**
     * A blank or unknown zone id falls back instead of throwing.
     */
    static ZoneId safeZone(String value, ZoneId fallback) {
        if (value == null || value.isBlank()) return fallback;
        try { return ZoneId.of(value.trim()); } catch (Exception ignored) { return fallback; }
    }

    /**
     * Accepts calendar durations: "P2W" gives 2 × 604,800,000 ms, and "P3600S", which lacks the T
     * that Duration.parse needs, is rewritten to "PT3600S" and gives 3,600,000 ms. Anything
     * unparsable gives 0, and callers then use a default length.
     */
    static long parseDurationMillis(String duration) {
        if (duration == null || duration.isBlank()) return 0;
        String value = duration.trim();
        if (value.startsWith("+")) value = value.substring(1);
        if (value.matches("P\\d+W")) return Long.parseLong(value.substring(1, value.length() - 1)) * 604_800_000L;
        if (value.matches("-?P(?:\\d+H|\\d+M|\\d+S)+")) value = value.replaceFirst("^(-?)P", "$1PT");
        try { return Duration.parse(value).toMillis(); } catch (Exception ignored) { return 0; }
    }

    /**
     * Renames task fields for the request body; getInt throws when version is absent, so every
     * draft must carry one. Collection, pin and color come from the fetched task, so an update
     * keeps them.
     */
    private static JSONObject entryPayload(JSONObject draft) throws Exception {
        return new JSONObject().put("type", "task").put("title", draft.optString("title"))
            .put("body", draft.optString("body")).put("dueDate", draft.getString("due"))
            .put("endDate", draft.opt("end_at")).put("allDay", allDay(draft))
            .put("zone", draft.opt("zone")).put("repeatRule", draft.optString("repeat_rule", "none"))
            .put("version", draft.getInt("version")).put("collectionId", draft.opt("collection_id"))
            .put("isPinned", draft.optBoolean("is_pinned") || draft.optInt("is_pinned") == 1)
            .put("color", draft.opt("color"));
    }

    /**
     * cancel(false) does not interrupt a pass that is already running; stored records, choices and
     * the calendar itself stay in place.
     */
    static void clear(Context context) {
        synchronized (EntryCalendarSync.class) {
            if (pending != null && !pending.isDone()) pending.cancel(false);
            pending = null;
            retryScheduled = false;
            failures = 0;
            showingConflict = false;
        }
        NotificationManager manager = context.getApplicationContext().getSystemService(NotificationManager.class);
        if (manager != null) manager.cancel("calendar-conflicts", 72);
    }

    private static void notifyConflicts(Context context) {
        // From API 33 posting needs POST_NOTIFICATIONS; without it the conflict is still stored
        // and shown as a dialog.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Creating a channel that already exists does not create a second one, so calling this on
        // every pass is harmless.
        manager.createNotificationChannel(new NotificationChannel("telnovex_calendar_conflicts", "日历同步冲突", NotificationManager.IMPORTANCE_DEFAULT));
        PendingIntent intent = PendingIntent.getActivity(context, 72,
            new Intent(context, EntriesActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                .putExtra("target", "/entries?filter=schedule"),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // setOnlyAlertOnce keeps a re-posted notification from alerting again while it is still
        // showing.
        manager.notify("calendar-conflicts", 72, new Notification.Builder(context, "telnovex_calendar_conflicts")
            .setSmallIcon(android.R.drawable.ic_popup_reminder).setContentTitle("日历同步需要处理")
            .setContentText("手机日历和寻法存在不同修改，点此选择保留的内容").setContentIntent(intent)
            .setAutoCancel(true).setOnlyAlertOnce(true).build());
    }

    /**
     * Shows only the first stored conflict; after the user chooses, the next pass rewrites the
     * list and shows the next one. "Later" closes the dialog until that conflict's key changes.
     */
    private static void showConflicts(Activity activity) {
        if (showingConflict || activity.isFinishing() || activity.isDestroyed() || !enabled(activity)) return;
        try {
            String account = account(activity);
            SharedPreferences preferences = preferences(activity);
            JSONArray conflicts = new JSONArray(preferences.getString(account + ":conflicts", "[]"));
            if (conflicts.length() == 0) {
                activity.getSystemService(NotificationManager.class).cancel("calendar-conflicts", 72);
                shownConflict = "";
                return;
            }
            JSONObject conflict = conflicts.getJSONObject(0);
            String conflictKey = account + conflict.getString("key");
            if (conflictKey.equals(shownConflict)) return;
            shownConflict = conflictKey;
            showingConflict = true;
            AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle("日历同步冲突")
                .setMessage(conflict.getString("reason") + "\n\n寻法：\n" + conflict.optString("serverText")
                    + "\n\n手机日历：\n" + conflict.optString("phoneText"))
                .setNegativeButton("稍后", null);
            // A choice is saved on the sync thread, after any pass in progress, so that pass cannot
            // overwrite it with the choices it read before.
            // An unlinked phone event has no server task, so "server" is not offered.
            if (!conflict.optString("id").startsWith("new:"))
                builder.setNeutralButton("使用寻法内容",
                    (dialog, which) -> executor.execute(() -> chooseConflict(activity, account, conflict.optString("id"), "server")));
            // An unsupported rule cannot be pushed, so "phone" is not offered.
            if (!conflict.optBoolean("unsupported"))
                builder.setPositiveButton("使用手机修改",
                    (dialog, which) -> executor.execute(() -> chooseConflict(activity, account, conflict.optString("id"), "phone")));
            // Also runs after a button press, because pressing a dialog button dismisses it.
            builder.setOnDismissListener(dialog -> showingConflict = false).show();
        } catch (Exception error) {
            showingConflict = false;
            Log.w("EntryCalendarSync", "读取日历冲突失败", error);
        }
    }

    /**
     * Ignored when the account changed while the dialog was open, so a choice never lands in
     * another account's state.
     */
    private static void chooseConflict(Context context, String account, String id, String choice) {
        if (!account.equals(account(context))) return;
        try {
            SharedPreferences preferences = preferences(context);
            JSONObject choices = new JSONObject(preferences.getString(account + ":choices", "{}"));
            choices.put(id, choice);
            preferences.edit().putString(account + ":choices", choices.toString()).apply();
            // Cleared so the dialog can come back if this conflict is still not resolved after the
            // next pass.
            shownConflict = "";
            refresh(context);
        } catch (Exception error) {
            Log.w("EntryCalendarSync", "保存日历冲突选择失败", error);
        }
    }

    private static JSONArray fetch(String baseUrl, String token, long since, long after) throws Exception {
        return request(baseUrl + "/lawyer/api/workbench/device-calendar/tasks?since=" + since + "&after=" + after, token, "GET", null).getJSONArray("data");
    }

    /**
     * Sends the token as a cookie and does not follow redirects, so a 3xx counts as a failure. The
     * "HTTP <code>" text in the failure message is what sync inspects to spot a 401. A 200
     * response also fails unless its JSON code is "1".
     */
    private static JSONObject request(String address, String token, String method, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", "TelnovexSync-Android/1.0");
            connection.setRequestProperty("Accept-Language", "zh-CN");
            connection.setRequestProperty("Cookie", "telnovex=" + token);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                try (OutputStream output = connection.getOutputStream()) { output.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IllegalStateException("日历同步请求失败：HTTP " + connection.getResponseCode());
            try (InputStream input = connection.getInputStream()) {
                JSONObject result = new JSONObject(EntryReminders.readText(input));
                if (!"1".equals(result.optString("code")))
                    throw new IllegalStateException(result.optString("msg", "日历同步请求失败"));
                return result;
            }
        } finally { connection.disconnect(); }
    }

    /**
     * Acting as sync adapter for this account is what permits creating the calendar, writing
     * SYNC_DATA1 and deleting rows outright.
     */
    private static Uri owned(Uri uri, String account) {
        return uri.buildUpon().appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
            .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, account)
            .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, ACCOUNT_TYPE).build();
    }

    /**
     * Picks the lowest _ID when several calendars match, and returns 0 when there is none.
     */
    private static long existingCalendar(ContentResolver resolver, String account) {
        try (Cursor cursor = resolver.query(CalendarContract.Calendars.CONTENT_URI,
            new String[] {CalendarContract.Calendars._ID}, CalendarContract.Calendars.ACCOUNT_NAME + "=? AND "
                + CalendarContract.Calendars.ACCOUNT_TYPE + "=?", new String[] {account, ACCOUNT_TYPE}, CalendarContract.Calendars._ID + " ASC")) {
            if (cursor == null) throw new IllegalStateException("手机日历不可用");
            return cursor.moveToFirst() ? cursor.getLong(0) : 0;
        }
    }

    private static long createCalendar(ContentResolver resolver, String account) {
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Calendars.ACCOUNT_NAME, account);
        values.put(CalendarContract.Calendars.ACCOUNT_TYPE, ACCOUNT_TYPE);
        values.put(CalendarContract.Calendars.OWNER_ACCOUNT, account);
        values.put(CalendarContract.Calendars.NAME, account);
        values.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "寻法待办");
        values.put(CalendarContract.Calendars.CALENDAR_COLOR, 0xFF1767CF);
        values.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
        values.put(CalendarContract.Calendars.CALENDAR_TIME_ZONE, ZoneId.systemDefault().getId());
        values.put(CalendarContract.Calendars.VISIBLE, 1);
        values.put(CalendarContract.Calendars.SYNC_EVENTS, 1);
        Uri uri = resolver.insert(owned(CalendarContract.Calendars.CONTENT_URI, account), values);
        if (uri == null) throw new IllegalStateException("手机日历不可写入");
        return ContentUris.parseId(uri);
    }

    /**
     * Reads the first live linked row with exactly the columns about to be written, with _ID at
     * position 0. It updates only when a value differs as a string, so an unchanged task causes no
     * provider write, and it inserts when no row exists.
     */
    private static void upsert(ContentResolver resolver, String account, long calendarId, JSONObject task) throws Exception {
        String remoteId = task.getString("id");
        ContentValues values = eventValues(calendarId, task);
        ArrayList<String> columns = new ArrayList<>(values.keySet());
        columns.add(0, CalendarContract.Events._ID);
        Uri uri = owned(CalendarContract.Events.CONTENT_URI, account);
        try (Cursor cursor = resolver.query(uri, columns.toArray(new String[0]),
            CalendarContract.Events.CALENDAR_ID + "=? AND " + CalendarContract.Events.SYNC_DATA1 + "=? AND "
                + CalendarContract.Events.DELETED + "=0", new String[] {Long.toString(calendarId), remoteId}, CalendarContract.Events._ID + " ASC")) {
            if (cursor == null) throw new IllegalStateException("手机日历不可用");
            if (cursor.moveToFirst()) {
                boolean changed = false;
                for (int column = 1; column < columns.size(); column += 1)
                    if (!Objects.equals(cursor.getString(column), values.getAsString(columns.get(column)))) { changed = true; break; }
                if (changed) {
                    int updated = resolver.update(owned(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI,
                        cursor.getLong(0)), account), values, null, null);
                    if (updated != 1) throw new IllegalStateException("更新手机日历失败");
                }
                return;
            }
        }
        if (resolver.insert(uri, values) == null) throw new IllegalStateException("写入手机日历失败");
    }

    /**
     * Converts a task into a calendar row for insert or update. All-day tasks start at UTC
     * midnight of the due date and end at midnight after end_at, or after the due date if there is
     * none. Timed tasks without an end last 30 minutes, and a stop not after the start falls back
     * to these default lengths.
     */
    private static ContentValues eventValues(long calendarId, JSONObject task) throws Exception {
        boolean allDay = task.optBoolean("all_day") || task.optInt("all_day") == 1;
        ZoneId zone = allDay ? ZoneOffset.UTC : safeZone(task.isNull("zone") ? "" : task.optString("zone"));
        LocalDateTime due = LocalDateTime.parse(task.getString("due"));
        LocalDateTime end = task.isNull("end_at") ? null : LocalDateTime.parse(task.getString("end_at"));
        long start = (allDay ? due.toLocalDate().atStartOfDay(zone) : due.atZone(zone)).toInstant().toEpochMilli();
        long stop = allDay ? (end == null ? due.toLocalDate() : end.toLocalDate()).plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
            : end == null ? start + 1_800_000 : end.atZone(zone).toInstant().toEpochMilli();
        if (stop <= start) stop = start + (allDay ? 86_400_000L : 1_800_000L);
        String repeat = task.optString("repeat_rule");
        String rrule = switch (repeat) {
            case "daily" -> "DAILY";
            case "weekly" -> "WEEKLY";
            case "monthly" -> "MONTHLY";
            case "yearly" -> "YEARLY";
            default -> "";
        };
        ContentValues values = new ContentValues();
        String title = task.optString("title", "");
        values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        values.put(CalendarContract.Events.SYNC_DATA1, task.getString("id"));
        // A blank title becomes a fixed placeholder.
        values.put(CalendarContract.Events.TITLE, title.isBlank() ? "待办" : title);
        values.put(CalendarContract.Events.DESCRIPTION, task.isNull("body") ? "" : task.getString("body"));
        values.put(CalendarContract.Events.ALL_DAY, allDay ? 1 : 0);
        values.put(CalendarContract.Events.EVENT_TIMEZONE, allDay ? "UTC" : zone.getId());
        values.put(CalendarContract.Events.DTSTART, start);
        // Cleared on every write, so choosing the server also removes extra dates and exclusions
        // the phone had added.
        values.putNull(CalendarContract.Events.RDATE);
        values.putNull(CalendarContract.Events.EXDATE);
        values.putNull(CalendarContract.Events.EXRULE);
        // Recurring events get DURATION instead of DTEND, as the calendar provider expects.
        // Example: a weekly 09:00 to 10:30 task gives RRULE "FREQ=WEEKLY" and DURATION "PT5400S",
        // and a three-day all-day task gives "P3D".
        if (rrule.isEmpty()) {
            values.put(CalendarContract.Events.DTEND, stop);
            values.putNull(CalendarContract.Events.RRULE);
            values.putNull(CalendarContract.Events.DURATION);
        } else {
            values.putNull(CalendarContract.Events.DTEND);
            values.put(CalendarContract.Events.RRULE, "FREQ=" + rrule);
            long seconds = (stop - start) / 1000;
            String duration = allDay ? "P" + (seconds / 86_400) + "D" : "PT" + seconds + "S";
            values.put(CalendarContract.Events.DURATION, duration);
        }
        return values;
    }
}
