package com.telnovex.sync;


import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Test stand-in for the phone's SMS, call-log and contacts providers, which Robolectric lacks: rows
 * live in memory, a query returns the asked columns of every row (contacts: filtered as the app's
 * selections need), and contact inserts through applyBatch land in the same rows. Also finds views
 * of the screens built in code and waits for a manual backup.
 */
final class FakePhoneData {
    final Table sms = Robolectric.setupContentProvider(Table.class, "sms");
    final Table calls = Robolectric.setupContentProvider(Table.class, "call_log");
    final Contacts contacts = Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");

    /**
     * Also puts the phone online (WorkManager's CONNECTED constraint wants a validated network) and,
     * as in a new app process, drops the backup connection an earlier test of the class left bound
     * to its own Application.
     */
    FakePhoneData() throws ReflectiveOperationException {
        Field backupConnection = SyncWsClient.class.getDeclaredField("backupInstance");
        backupConnection.setAccessible(true);
        backupConnection.set(null, null);
        Harness.online(RuntimeEnvironment.getApplication());
    }

    FakePhoneData sms(String address, String body, long date) {
        sms.add("address", address, "body", body, "date", date, "date_sent", date, "sub_id", 1);
        return this;
    }

    FakePhoneData call(String number, int type, long date, long duration) {
        calls.add("number", number, "type", type, "date", date, "duration", duration);
        return this;
    }

    FakePhoneData contact(String name, String number) {
        contacts.add("display_name", name, "data1", number, "has_phone_number", number.isEmpty() ? 0 : 1,
                "contact_last_updated_timestamp", 1_000L, "deleted", 0);
        return this;
    }

    /** The first view under root of this type whose text (TextView) or hint starts with text. */
    static <T extends View> T find(View root, Class<T> type, String text) {
        if (type.isInstance(root) && root instanceof TextView && root.isShown()
                && (((TextView) root).getText().toString().startsWith(text)
                || String.valueOf(((TextView) root).getHint()).startsWith(text))) return type.cast(root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type, text);
            if (found != null) return found;
        }
        return null;
    }

    /** Waits until the newest manual backup (BackupWorker through WorkManager) has finished. */
    static WorkInfo awaitManualBackup(Context context) {
        WorkInfo[] last = new WorkInfo[1];
        Harness.idleUntil("manual backup", () -> {
            try {
                List<WorkInfo> works = WorkManager.getInstance(context)
                        .getWorkInfosForUniqueWork(BackupWorker.MANUAL_WORK).get();
                last[0] = works.isEmpty() ? null : works.get(works.size() - 1);
                return last[0] != null && last[0].getState().isFinished();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, 60_000);
        return last[0];
    }

    public static class Table extends ContentProvider {
        final List<ContentValues> rows = new ArrayList<>();

        void add(Object... pairs) {
            ContentValues row = new ContentValues();
            for (int i = 0; i < pairs.length; i += 2) row.put((String) pairs[i], String.valueOf(pairs[i + 1]));
            store(row);
        }

        synchronized long store(ContentValues row) {
            row.put("_id", String.valueOf(rows.size() + 1));
            rows.add(row);
            return rows.size();
        }

        List<ContentValues> select(Uri uri, String selection, String[] args) { return rows; }

        @Override public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (ContentValues row : select(uri, selection, args)) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) values[i] = row.get(projection[i]);
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override public Uri insert(Uri uri, ContentValues values) {
            return ContentUris.withAppendedId(uri, store(new ContentValues(values)));
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** One row per contact with at most one number (data1); raw_contacts, data, contacts and phones share it. */
    public static class Contacts extends Table {
        /** Runs after each new contact, on the inserting thread. */
        volatile Runnable afterInsert;

        synchronized int count(String name) {
            return (int) rows.stream().filter(row -> name.equals(row.getAsString("display_name"))).count();
        }

        @Override List<ContentValues> select(Uri uri, String selection, String[] args) {
            List<ContentValues> matches = new ArrayList<>();
            String path = uri.getPath();
            for (ContentValues row : rows) {
                boolean hasPhone = "1".equals(row.getAsString("has_phone_number"));
                if (path.endsWith("/phones") ? hasPhone
                        : path.startsWith("/raw_contacts") ? args == null || args[0].equals(row.getAsString("_id"))
                        : selection == null || !hasPhone) matches.add(row);
            }
            return matches;
        }

        @Override public synchronized Uri insert(Uri uri, ContentValues values) {
            if (!uri.getPath().startsWith("/data")) {
                ContentValues row = new ContentValues();
                row.put("has_phone_number", "0");
                row.put("deleted", "0");
                Uri inserted = ContentUris.withAppendedId(uri, store(row));
                if (afterInsert != null) afterInsert.run();
                return inserted;
            }
            ContentValues row = rows.get(values.getAsInteger("raw_contact_id") - 1);
            boolean phone = values.getAsString("mimetype").endsWith("phone_v2");
            row.put(phone ? "data1" : "display_name", values.getAsString("data1"));
            if (phone) row.put("has_phone_number", "1");
            return ContentUris.withAppendedId(uri, rows.size());
        }
    }
}
