package com.telnovex.sync;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/** Writes one contact at a time into the device contacts provider, skipping ones already present. */
final class ContactRestoreHelper {
  private static final Object restoreLock = new Object();
  private static long contactVersion;
  private long loadedVersion = -1;
  private Set<String> contactNames;
  private Set<String> contactNumbers;

  boolean restore(Context context, String contactUid, String name, String number) throws Exception {
    synchronized (restoreLock) {
      return restoreContact(context, contactUid, name, number);
    }
  }

  private boolean restoreContact(
      Context context, String contactUid, String name, String number) throws Exception {
    String mappingKey =
        SyncPreferences.getBaseUrl(context)
            + "|"
            + SyncPreferences.getUsername(context)
            + "|"
            + contactUid;
    SharedPreferences mapping =
        context.getSharedPreferences("telnovex_contact_restore_rows", Context.MODE_PRIVATE);
    long mappedRawContactId = mapping.getLong(mappingKey, 0);
    if (mappedRawContactId > 0) {
      try (Cursor rawContact =
          context
              .getContentResolver()
              .query(
                  ContactsContract.RawContacts.CONTENT_URI,
                  new String[] {ContactsContract.RawContacts._ID},
                  ContactsContract.RawContacts._ID + "=? AND deleted=0",
                  new String[] {String.valueOf(mappedRawContactId)},
                  null)) {
        if (rawContact == null) throw new IllegalStateException("系统未返回联系人数据");
        if (rawContact.moveToFirst()) return false;
      }
    }
    if (contactExists(context, name, number)) return false;

    long rawContactId = insertContact(context, name, number);
    contactNames.add(name);
    contactNumbers.add(name + '\u0000' + normalizeNumber(number));
    loadedVersion = ++contactVersion;
    mapping.edit().putLong(mappingKey, rawContactId).apply();
    return true;
  }

  private boolean contactExists(Context context, String name, String number) {
    if (contactNames == null || loadedVersion != contactVersion) {
      Set<String> loadedNames = new HashSet<>();
      Set<String> loadedContacts = new HashSet<>();
      try (Cursor contacts =
          context
              .getContentResolver()
              .query(
                  ContactsContract.Contacts.CONTENT_URI,
                  new String[] {ContactsContract.Contacts.DISPLAY_NAME_PRIMARY},
                  null,
                  null,
                  null)) {
        if (contacts == null) throw new IllegalStateException("系统未返回联系人数据");
        while (contacts.moveToNext()) {
          loadedNames.add(
              contacts.isNull(0) ? "" : contacts.getString(0).trim());
        }
      }
      try (Cursor phones =
          context
              .getContentResolver()
              .query(
                  ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                  new String[] {
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER
                  },
                  null,
                  null,
                  null)) {
        if (phones == null) throw new IllegalStateException("系统未返回联系人数据");
        while (phones.moveToNext()) {
          loadedContacts.add(
              (phones.isNull(0) ? "" : phones.getString(0).trim())
                  + '\u0000'
                  + normalizeNumber(phones.getString(1)));
        }
      }
      contactNames = loadedNames;
      contactNumbers = loadedContacts;
      loadedVersion = contactVersion;
    }
    return number.isEmpty()
        ? contactNames.contains(name)
        : contactNumbers.contains(name + '\u0000' + normalizeNumber(number));
  }

  private static long insertContact(
      Context context, String name, String number) throws Exception {
    ArrayList<ContentProviderOperation> operations = new ArrayList<>();
    operations.add(
        ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
            .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
            .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
            .build());
    operations.add(
        ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
            .withValue(
                ContactsContract.Data.MIMETYPE,
                ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
            .withValue(
                ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name)
            .build());
    if (!number.isEmpty()) {
      operations.add(
          ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
              .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
              .withValue(
                  ContactsContract.Data.MIMETYPE,
                  ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
              .withValue(
                  ContactsContract.CommonDataKinds.Phone.NUMBER, number)
              .withValue(
                  ContactsContract.CommonDataKinds.Phone.TYPE,
                  ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
              .build());
    }
    ContentProviderResult[] results =
        context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
    if (results.length == 0 || results[0].uri == null) {
      throw new IllegalStateException("联系人写入未返回结果");
    }
    return ContentUris.parseId(results[0].uri);
  }

  private static String normalizeNumber(String number) {
    return number == null ? "" : number.replaceAll("[^+0-9]", "");
  }

  /**
   * Runs contact restores (a remote task, a chosen list, or every record of a cloud query) one at a
   * time on one background thread. Progress and the final callback arrive on the main thread; the
   * final callback comes exactly once, after isRunning() has turned false. A run stops as soon as
   * the account scope (baseUrl|username|token) differs from the one it was started under.
   */
  static final class Runner {
    interface Progress { void onProgress(String detail); }
    interface LocalDone { void onDone(String scope, int inserted, int skipped, String errorMessage); }
    interface TaskDone { void onDone(String scope, String status, int inserted, int skipped, int failed, String failure, boolean reportSent); }

    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    private static final AtomicBoolean RUNNING = new AtomicBoolean();
    private static volatile String progressText = "";

    /** Counts of one run; failure keeps the first error message. */
    private static final class Outcome {
      int inserted, skipped, failed;
      String failure = "";
      boolean stopped;
    }

    static boolean isRunning() { return RUNNING.get(); }

    static String currentProgress() { return progressText; }

    static void runTask(Context context, String scope, JSONObject task, Progress progress, TaskDone done) {
      Context app = context.getApplicationContext();
      if (!RUNNING.compareAndSet(false, true)) {
        main(() -> done.onDone(scope, "FAILED", 0, 0, 0, "已有联系人恢复正在进行", false));
        return;
      }
      progressText = "正在恢复联系人…";
      EXECUTOR.execute(() -> {
        Outcome outcome = new Outcome();
        boolean reportSent = false;
        String status = "FAILED";
        try {
          BackupApiClient client = new BackupApiClient(app);
          outcome.stopped = !scope.equals(scope(app));
          JSONArray records = task.optJSONArray("records");
          int count = records == null ? 0 : records.length();
          ContactRestoreHelper helper = new ContactRestoreHelper();
          for (int i = 0; i < count && !outcome.stopped; i++) {
            JSONObject record = records.optJSONObject(i);
            if (record == null) continue;
            restoreOne(app, scope, helper, outcome, String.valueOf(record.optLong("id")),
                record.optString("display_name"), record.optString("phone_number"));
            report(progress, "正在恢复联系人 " + (i + 1) + " / " + count);
          }
          if (outcome.stopped) {
            outcome.failure = "账号已切换，已停止恢复";
          } else {
            status = outcome.failed == 0 ? "COMPLETED" : "FAILED";
            client.post("/deviceSyncBackup/restoreTasks/report", new JSONObject()
                .put("taskId", task.opt("taskId"))
                .put("deviceId", SyncPreferences.getDeviceId(app))
                .put("status", status)
                .put("insertedCount", outcome.inserted)
                .put("skippedCount", outcome.skipped)
                .put("failedCount", outcome.failed)
                .put("failureReason", outcome.failure));
            reportSent = true;
          }
        } catch (Exception error) {
          if (outcome.failure.isEmpty()) outcome.failure = String.valueOf(error.getMessage());
          SyncEventStore.addError(app, "BACKUP", "联系人恢复结果上报失败", error);
        }
        SyncEventStore.add(app, "BACKUP", "联系人恢复任务", "新增 " + outcome.inserted + " 个，跳过 "
            + outcome.skipped + " 个，失败 " + outcome.failed + " 个"
            + (outcome.failure.isEmpty() ? "" : "；" + outcome.failure));
        String finalStatus = status;
        boolean sent = reportSent;
        finish(() -> done.onDone(scope, finalStatus, outcome.inserted, outcome.skipped,
            outcome.failed, outcome.failure, sent));
      });
    }

    static void reportDeclined(Context context, String scope, JSONObject task, String reason, Runnable done) {
      Context app = context.getApplicationContext();
      EXECUTOR.execute(() -> {
        try {
          if (!scope.equals(scope(app))) throw new IllegalStateException("账号已切换，请重新操作");
          new BackupApiClient(app).post("/deviceSyncBackup/restoreTasks/report", new JSONObject()
              .put("taskId", task.opt("taskId"))
              .put("deviceId", SyncPreferences.getDeviceId(app))
              .put("status", "DECLINED")
              .put("insertedCount", 0)
              .put("skippedCount", 0)
              .put("failedCount", 0)
              .put("failureReason", reason));
        } catch (Exception error) {
          SyncEventStore.addError(app, "BACKUP", "联系人恢复取消上报失败", error);
        }
        main(done);
      });
    }

    static void runLocalQuery(Context context, String scope, String deviceId, String phone, String keyword, Progress progress, LocalDone done) {
      runLocal(context, scope, progress, done, (app, helper, outcome) -> {
        BackupApiClient client = new BackupApiClient(app);
        int restored = 0;
        for (int page = 1; !outcome.stopped; page++) {
          JSONObject data =
              client.listRecords("CONTACT", deviceId, phone, keyword, page, 50, "").optJSONObject("data");
          JSONArray records = data == null ? null : data.optJSONArray("records");
          if (records == null || records.length() == 0) return;
          int total = data.optInt("total");
          for (int i = 0; i < records.length() && !outcome.stopped; i++) {
            JSONObject record = records.getJSONObject(i);
            restoreOne(app, scope, helper, outcome, String.valueOf(record.optLong("id")),
                record.optString("displayName"), record.optString("phoneNumber"));
            report(progress, "正在恢复联系人 " + (++restored) + " / " + total);
          }
          if (page * 50 >= total) return;
        }
      });
    }

    static void runLocal(Context context, String scope, List<JSONObject> items, Progress progress, LocalDone done) {
      runLocal(context, scope, progress, done, (app, helper, outcome) -> {
        for (int i = 0; i < items.size() && !outcome.stopped; i++) {
          JSONObject record = items.get(i);
          restoreOne(app, scope, helper, outcome, String.valueOf(record.optLong("id")),
              record.optString("displayName"), record.optString("phoneNumber"));
          report(progress, "正在恢复联系人 " + (i + 1) + " / " + items.size());
        }
      });
    }

    private interface LocalJob {
      void run(Context app, ContactRestoreHelper helper, Outcome outcome) throws Exception;
    }

    private static void runLocal(Context context, String scope, Progress progress, LocalDone done, LocalJob job) {
      Context app = context.getApplicationContext();
      if (!RUNNING.compareAndSet(false, true)) {
        main(() -> done.onDone(scope, 0, 0, "已有联系人恢复正在进行"));
        return;
      }
      progressText = "正在恢复联系人…";
      EXECUTOR.execute(() -> {
        Outcome outcome = new Outcome();
        String error = "";
        try {
          outcome.stopped = !scope.equals(scope(app));
          if (!outcome.stopped) job.run(app, new ContactRestoreHelper(), outcome);
          if (outcome.stopped) error = "账号已切换，已停止恢复";
          else if (outcome.failed > 0) error = outcome.failed + " 个联系人未能恢复：" + outcome.failure;
        } catch (Exception failure) {
          error = "读取云端联系人失败：" + failure.getMessage();
          SyncEventStore.addError(app, "BACKUP", "联系人恢复失败", failure);
        }
        SyncEventStore.add(app, "BACKUP", "联系人恢复", "新增 " + outcome.inserted + " 个，跳过 "
            + outcome.skipped + " 个" + (error.isEmpty() ? "" : "；" + error));
        String message = error;
        finish(() -> done.onDone(scope, outcome.inserted, outcome.skipped, message));
      });
    }

    /** Restores one record into outcome, or marks the run stopped when the account changed. */
    private static void restoreOne(Context app, String scope, ContactRestoreHelper helper, Outcome outcome,
        String uid, String name, String number) {
      if (!scope.equals(scope(app))) {
        outcome.stopped = true;
        return;
      }
      try {
        if (helper.restore(app, uid, name.trim(), number == null ? "" : number)) outcome.inserted++;
        else outcome.skipped++;
      } catch (Exception error) {
        outcome.failed++;
        if (outcome.failure.isEmpty()) outcome.failure = String.valueOf(error.getMessage());
      }
    }

    private static String scope(Context context) {
      return SyncPreferences.getBaseUrl(context) + "|" + SyncPreferences.getUsername(context)
          + "|" + SyncPreferences.getToken(context);
    }

    private static void report(Progress progress, String detail) {
      progressText = detail;
      main(() -> progress.onProgress(detail));
    }

    /** Turns isRunning() off on the main thread just before the one final callback. */
    private static void finish(Runnable done) {
      main(() -> {
        progressText = "";
        RUNNING.set(false);
        done.run();
      });
    }

    private static void main(Runnable action) {
      new Handler(Looper.getMainLooper()).post(action);
    }
  }
}
