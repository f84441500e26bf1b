package com.telnovex.sync;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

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
    long mappedContactId = mapping.getLong(mappingKey, 0);
    if (mappedContactId > 0) {
      try (Cursor rawContact =
          context
              .getContentResolver()
              .query(
                  ContactsContract.RawContacts.CONTENT_URI,
                  new String[] {ContactsContract.RawContacts._ID},
                  ContactsContract.RawContacts._ID + "=? AND deleted=0",
                  new String[] {String.valueOf(mappedContactId)},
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

  static final class Runner {
    interface Progress { void onProgress(String detail); }
    interface LocalDone { void onDone(String scope, int inserted, int skipped, String errorMessage); }
    interface TaskDone { void onDone(String scope, String status, int inserted, int skipped, int failed, String failure, boolean reportSent); }
    static boolean isRunning() { return false; }
    static String currentProgress() { return ""; }
    static void runTask(Context context, String scope, org.json.JSONObject task, Progress progress, TaskDone done) { }
    static void reportDeclined(Context context, String scope, org.json.JSONObject task, String reason, Runnable done) { }
    static void runLocalQuery(Context context, String scope, String deviceId, String phone, String keyword, Progress progress, LocalDone done) { }
    static void runLocal(Context context, String scope, java.util.List<org.json.JSONObject> items, Progress progress, LocalDone done) { }
  }
}
