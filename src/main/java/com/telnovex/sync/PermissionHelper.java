/*
 * Works out which Android runtime permissions the sync, backup and contact-restore features need,
 * finds the ones not yet granted, and either asks the system for them or shows a dialog that
 * explains them and links to the app's settings page. Each feature's list depends on
 * SyncPreferences toggles and the OS level. Every request path goes through requestMissing, which
 * asks only for ungranted permissions and returns true when nothing is missing. The "sync_clear"
 * preferences file records whether the initial request and the notification request have already
 * run, so each one is asked at most once across all these methods.
 */
package com.telnovex.sync;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

public final class PermissionHelper {
    /**
     * Public request codes that callers pass in and then match in the activity's permission-result
     * callback.
     */
    public static final int REQUEST_BACKUP = 4103;
    public static final int REQUEST_SYNC = 4102;
    /**
     * Used only by requestInitialIfNeeded, so the result of the first-launch request can be told
     * apart from feature requests.
     */
    private static final int REQUEST_INITIAL = 4105;

    private PermissionHelper() {
    }

    /**
     * Asks once for the broad first-launch set. After "initialPermissionsRequested" is stored,
     * later calls return at once, even if the user denied everything. Returns true when a request
     * was started, so the caller waits for its answer.
     */
    static boolean requestInitialIfNeeded(Activity activity) {
        SharedPreferences preferences = activity.getSharedPreferences("sync_clear", Context.MODE_PRIVATE);
        if (preferences.getBoolean("initialPermissionsRequested", false)) {
            return false;
        }
        List<String> permissions = new ArrayList<>(List.of(
                Manifest.permission.READ_SMS,
                Manifest.permission.RECEIVE_SMS,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_PHONE_NUMBERS,
                Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.READ_CALL_LOG,
                Manifest.permission.READ_CALENDAR
        ));
        // A single editor holds both flags, so they are written together by one apply.
        SharedPreferences.Editor editor = preferences.edit()
                .putBoolean("initialPermissionsRequested", true);
        // The notification permission exists only from API 33. It shares the
        // "notificationRequested" flag with requestSyncIfNeeded and requestNotifications, so
        // whichever path runs first is the only one that asks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !preferences.getBoolean("notificationRequested", false)) {
            permissions.add(Manifest.permission.POST_NOTIFICATIONS);
            editor.putBoolean("notificationRequested", true);
        }
        // Write access to shared storage is requested only on API 28 and lower.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        // The flags are saved before the system dialog opens, so a dismissed or unanswered dialog
        // is not shown again on the next launch.
        editor.apply();
        return !requestMissing(activity, REQUEST_INITIAL, permissions.toArray(new String[0]));
    }

    /**
     * Returns true only when nothing is missing; otherwise it starts a request and returns false.
     * For example, with realtime SMS off, API 34, notifications denied and the flag unset, the
     * list is [POST_NOTIFICATIONS] and the result is false. On the next call the flag is set, the
     * list is empty, and the result is true even though notifications are still denied.
     */
    public static boolean requestSyncIfNeeded(Activity activity, int requestCode) {
        // This list includes permissions that are already granted; requestMissing filters them
        // out.
        List<String> permissions = syncPermissions(activity);
        SharedPreferences preferences = activity.getSharedPreferences("sync_clear", Context.MODE_PRIVATE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && !hasPermissions(activity, Manifest.permission.POST_NOTIFICATIONS)
                && !preferences.getBoolean("notificationRequested", false)) {
            permissions.add(Manifest.permission.POST_NOTIFICATIONS);
            preferences.edit().putBoolean("notificationRequested", true).apply();
        }
        return requestMissing(activity, requestCode, permissions.toArray(new String[0]));
    }

    /**
     * Returns true only when it actually started a request. It calls requestPermissions directly,
     * so no SyncEventStore event is logged on this path.
     */
    public static boolean requestNotifications(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || hasPermissions(activity, Manifest.permission.POST_NOTIFICATIONS)) {
            return false;
        }
        SharedPreferences preferences = activity.getSharedPreferences("sync_clear", Context.MODE_PRIVATE);
        if (preferences.getBoolean("notificationRequested", false)) {
            return false;
        }
        preferences.edit().putBoolean("notificationRequested", true).apply();
        activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 4104);
        return true;
    }

    /**
     * Holds the four SMS/phone permissions only when realtime SMS sync is enabled. With that off
     * on API 29+ the list is empty, and hasSyncPermissions reports true.
     */
    private static List<String> syncPermissions(Context context) {
        List<String> permissions = new ArrayList<>();
        if (SyncPreferences.isSmsRealtimeEnabled(context)) {
            permissions.add(Manifest.permission.READ_SMS);
            permissions.add(Manifest.permission.RECEIVE_SMS);
            permissions.add(Manifest.permission.READ_PHONE_STATE);
            permissions.add(Manifest.permission.READ_PHONE_NUMBERS);
        }
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        return permissions;
    }

    private static List<String> missingSyncPermissions(Context context) {
        List<String> missing = new ArrayList<>();
        for (String permission : syncPermissions(context)) {
            if (!hasPermissions(context, permission)) {
                missing.add(permission);
            }
        }
        return missing;
    }

    /**
     * Adds one explanatory line per missing sync permission, in a fixed order, joined by newlines.
     * Returns an empty string when nothing is missing.
     */
    public static String syncPermissionMessage(Context context) {
        List<String> messages = new ArrayList<>();
        List<String> missing = missingSyncPermissions(context);
        if (missing.contains(Manifest.permission.READ_SMS)) {
            messages.add("读取短信：用于同步最近短信记录");
        }
        if (missing.contains(Manifest.permission.RECEIVE_SMS)) {
            messages.add("接收短信：用于同步新收到的短信");
        }
        if (missing.contains(Manifest.permission.READ_PHONE_STATE)) {
            messages.add("读取电话状态：用于识别短信对应的 SIM 卡");
        }
        if (missing.contains(Manifest.permission.READ_PHONE_NUMBERS)) {
            messages.add("读取电话号码：用于识别短信对应的 SIM 卡");
        }
        if (missing.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            messages.add("读取和保存文件：用于旧版 Android 的文件传输");
        }
        return String.join("\n", messages);
    }

    /**
     * Checks only the main read permission for each enabled backup type, not the phone-state ones
     * that are requested with SMS. Returns an empty string when nothing is missing.
     */
    public static String backupPermissionMessage(Context context) {
        List<String> messages = new ArrayList<>();
        if (SyncPreferences.isBackupSmsEnabled(context)
                && !hasPermissions(context, Manifest.permission.READ_SMS)) {
            messages.add("读取短信：用于备份手机短信");
        }
        if (SyncPreferences.isBackupContactsEnabled(context)
                && !hasPermissions(context, Manifest.permission.READ_CONTACTS)) {
            messages.add("读取通讯录：用于备份手机联系人");
        }
        if (SyncPreferences.isBackupCallLogEnabled(context)
                && !hasPermissions(context, Manifest.permission.READ_CALL_LOG)) {
            messages.add("读取通话记录：用于备份手机通话记录");
        }
        return String.join("\n", messages);
    }

    public static void showBackupPermissionHelp(Activity activity, String message) {
        // A null or empty message falls back to a generic line, so the dialog is never blank.
        String detail = message == null || message.isEmpty() ? "缺少所选备份数据的读取权限" : message;
        new AlertDialog.Builder(activity)
                .setTitle("需要读取权限")
                .setMessage(detail + "\n\n请在系统设置中允许以上权限，返回后重试。")
                .setPositiveButton("去授权", (dialog, which) -> {
                    // The positive button opens this app's system details screen through a
                    // "package:" URI, where the user can grant the permissions by hand.
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.parse("package:" + activity.getPackageName()));
                    activity.startActivity(intent);
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Unlike the backup dialog, this one has no fallback text. It also logs an event every time it
     * is shown.
     */
    public static void showSyncPermissionHelp(Activity activity) {
        String message = syncPermissionMessage(activity);
        SyncEventStore.add(activity, "SYSTEM", "同步权限未允许", message);
        new AlertDialog.Builder(activity)
                .setTitle("这些权限尚未允许")
                .setMessage(message + "\n\n请在系统设置中允许以上权限，返回后再次开启同步。")
                .setPositiveButton("去授权", (dialog, which) -> {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.parse("package:" + activity.getPackageName()));
                    activity.startActivity(intent);
                })
                .setNegativeButton("取消", null)
                .show();
    }

    public static boolean requestBackupIfNeeded(Activity activity, int requestCode) {
        // With includeRequestSupportPermissions set to true, the SMS phone-state permissions are
        // requested too. hasBackupPermissions leaves them out, so a backup counts as allowed once
        // the read permissions alone are granted.
        return requestMissing(activity, requestCode, selectedBackupPermissions(activity, true));
    }

    public static boolean requestBackupTypeIfNeeded(Activity activity, String type, int requestCode) {
        // An unrecognised type maps to an empty array, so this returns true without asking for
        // anything.
        return requestMissing(activity, requestCode, backupRequestPermissions(type));
    }

    public static boolean requestContactWriteIfNeeded(Activity activity, int requestCode) {
        // Asks for both read and write, while hasContactWritePermission checks only write.
        return requestMissing(activity, requestCode,
                Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS);
    }

    public static boolean hasContactWritePermission(Context context) {
        return hasPermissions(context, Manifest.permission.WRITE_CONTACTS);
    }

    public static boolean hasSyncPermissions(Context context) {
        return missingSyncPermissions(context).isEmpty();
    }

    public static boolean hasBackupPermissions(Context context) {
        return hasPermissions(context, selectedBackupPermissions(context, false));
    }

    public static boolean hasBackupPermissionsForType(Context context, String type) {
        // An unrecognised type gives an empty array, so the result is true.
        return hasPermissions(context, backupRequiredPermissions(type));
    }

    /**
     * The flag chooses between the request set and the check set. Example: with SMS and call log
     * enabled, true gives [READ_SMS, READ_PHONE_STATE, READ_PHONE_NUMBERS, READ_CALL_LOG] and
     * false gives [READ_SMS, READ_CALL_LOG].
     */
    private static String[] selectedBackupPermissions(Context context, boolean includeRequestSupportPermissions) {
        List<String> permissions = new ArrayList<>();
        if (SyncPreferences.isBackupSmsEnabled(context)) {
            permissions.add(Manifest.permission.READ_SMS);
            if (includeRequestSupportPermissions) {
                permissions.addAll(List.of(Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.READ_PHONE_NUMBERS));
            }
        }
        if (SyncPreferences.isBackupContactsEnabled(context)) {
            permissions.add(Manifest.permission.READ_CONTACTS);
        }
        if (SyncPreferences.isBackupCallLogEnabled(context)) {
            permissions.add(Manifest.permission.READ_CALL_LOG);
        }
        return permissions.toArray(new String[0]);
    }

    private static String[] backupRequiredPermissions(String type) {
        if ("SMS".equals(type)) {
            return new String[]{Manifest.permission.READ_SMS};
        }
        if ("CONTACT".equals(type)) {
            return new String[]{Manifest.permission.READ_CONTACTS};
        }
        if ("CALL".equals(type)) {
            return new String[]{Manifest.permission.READ_CALL_LOG};
        }
        return new String[0];
    }

    private static String[] backupRequestPermissions(String type) {
        if ("SMS".equals(type)) {
            return new String[]{
                    Manifest.permission.READ_SMS,
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.READ_PHONE_NUMBERS
            };
        }
        return backupRequiredPermissions(type);
    }

    /**
     * Stops at the first permission that is not granted. With no arguments it returns true.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true when everything is already granted and no dialog is shown. Returns false when a
     * request was started; the answer arrives later through the activity's result callback with
     * requestCode.
     */
    private static boolean requestMissing(Activity activity, int requestCode, String... permissions) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            return true;
        }
        SyncEventStore.add(activity, "SYSTEM", "请求应用权限", "申请当前功能所需的未授权权限");
        // Only missing permissions are passed, so granted ones are not shown to the user again.
        activity.requestPermissions(missing.toArray(new String[0]), requestCode);
        return false;
    }
}
