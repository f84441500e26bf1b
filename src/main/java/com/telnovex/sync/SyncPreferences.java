package com.telnovex.sync;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/** 应用设置与登录信息，统一保存在一个 SharedPreferences 文件中。 */
public final class SyncPreferences {
    private static final String FILE = "sync_prefs";
    static final int DEFAULT_RECORD_LIMIT = 100;

    private SyncPreferences() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    // ---- 账户 ----

    public static String getBaseUrl(Context context) {
        return prefs(context).getString("baseUrl", "");
    }

    public static String getUsername(Context context) {
        return prefs(context).getString("username", "");
    }

    /** 未登录时返回空字符串。 */
    public static String getToken(Context context) {
        return prefs(context).getString("token", "");
    }

    /** 登录成功后保存服务地址、用户名和令牌。 */
    public static void saveLogin(Context context, String baseUrl, String username, String token) {
        prefs(context).edit().putString("baseUrl", baseUrl).putString("username", username)
                .putString("token", token).apply();
    }

    /** 退出登录：清除令牌和用户名，保留服务地址。 */
    public static void clearLogin(Context context) {
        prefs(context).edit().remove("token").remove("username").apply();
    }

    /** 服务地址的 http/https 换成 ws/wss。 */
    public static String getWebSocketUrl(Context context) {
        String base = getBaseUrl(context);
        if (base.startsWith("https://")) return "wss://" + base.substring(8);
        if (base.startsWith("http://")) return "ws://" + base.substring(7);
        return base;
    }

    /** 本机设备编号，首次读取时生成并保存。 */
    public static synchronized String getDeviceId(Context context) {
        String id = prefs(context).getString("deviceId", "");
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString();
            prefs(context).edit().putString("deviceId", id).apply();
        }
        return id;
    }

    // ---- 设备别名 ----

    public static String getAlias(Context context) {
        return prefs(context).getString("alias", "");
    }

    public static boolean isAliasPending(Context context) {
        return prefs(context).getBoolean("aliasPending", false);
    }

    /** 设置页修改别名：待下次注册时提交服务端。 */
    public static void setPendingAlias(Context context, String alias) {
        prefs(context).edit().putString("alias", alias).putBoolean("aliasPending", true).apply();
    }

    /** 保存服务端返回的别名并清除待提交标记；空值忽略。 */
    public static void acceptAlias(Context context, String alias) {
        if (alias == null || alias.isEmpty()) return;
        prefs(context).edit().putString("alias", alias).putBoolean("aliasPending", false).apply();
    }

    // ---- 实时同步 ----

    public static boolean isRealtimeEnabled(Context context) {
        return prefs(context).getBoolean("realtimeEnabled", false);
    }

    public static boolean isManuallyPaused(Context context) {
        return prefs(context).getBoolean("manuallyPaused", false);
    }

    /** 每次关闭同步都会改变停止代数，旧任务据此自行失效。 */
    public static synchronized void setSyncMode(Context context, boolean enabled, boolean manuallyPaused) {
        SharedPreferences.Editor editor = prefs(context).edit()
                .putBoolean("realtimeEnabled", enabled).putBoolean("manuallyPaused", manuallyPaused);
        if (!enabled) editor.putLong("syncStopGeneration", syncStopGeneration(context) + 1);
        editor.apply();
    }

    public static long syncStopGeneration(Context context) {
        return prefs(context).getLong("syncStopGeneration", 0L);
    }

    // ---- 功能开关与显示 ----

    public static boolean isSmsRealtimeEnabled(Context context) {
        return prefs(context).getBoolean("smsRealtime", true);
    }

    public static void setSmsRealtimeEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean("smsRealtime", enabled).apply();
    }

    public static boolean isClipboardRealtimeEnabled(Context context) {
        return prefs(context).getBoolean("clipboardRealtime", false);
    }

    public static void setClipboardRealtimeEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean("clipboardRealtime", enabled).apply();
    }

    public static boolean isEmailCodeNotificationEnabled(Context context) {
        return prefs(context).getBoolean("emailCodeNotification", true);
    }

    public static void setEmailCodeNotificationEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean("emailCodeNotification", enabled).apply();
    }

    /** SMS、EMAIL、CLIPBOARD、FILE 各自的记录条数上限（1–500）。 */
    public static int getRecordLimit(Context context, String kind) {
        return clamp(prefs(context).getInt("recordLimit_" + kind, DEFAULT_RECORD_LIMIT), 1, 500);
    }

    public static void setRecordLimit(Context context, String kind, int limit) {
        prefs(context).edit().putInt("recordLimit_" + kind, clamp(limit, 1, 500)).apply();
    }

    public static boolean isDarkEntries(Context context) {
        return prefs(context).getBoolean("darkEntries", false);
    }

    public static void setDarkEntries(Context context, boolean dark) {
        prefs(context).edit().putBoolean("darkEntries", dark).apply();
    }

    public static boolean isLogWrapEnabled(Context context) {
        return prefs(context).getBoolean("logWrap", true);
    }

    public static void setLogWrapEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean("logWrap", enabled).apply();
    }

    /** 保存并应用到本应用的所有任务：是否从最近任务中隐藏。 */
    public static void setTaskExcluded(Context context, boolean excluded) {
        prefs(context).edit().putBoolean("taskExcluded", excluded).apply();
        ActivityManager manager = context.getSystemService(ActivityManager.class);
        if (manager == null) return;
        for (ActivityManager.AppTask task : manager.getAppTasks()) {
            try {
                task.setExcludeFromRecents(excluded);
            } catch (RuntimeException ignored) {
                // 任务可能已结束。
            }
        }
    }

    public static void setQuickTileAdded(Context context, boolean added) {
        prefs(context).edit().putBoolean("quickTileAdded", added).apply();
    }

    // ---- 更新检查 ----

    public static boolean isAutoUpdateCheckEnabled(Context context) {
        return prefs(context).getBoolean("autoUpdateCheck", true);
    }

    public static void setAutoUpdateCheckEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean("autoUpdateCheck", enabled).apply();
    }

    /** "startup"、"daily"、"weekly" 或 "monthly"。 */
    public static String getUpdateCheckInterval(Context context) {
        return prefs(context).getString("updateCheckInterval", "daily");
    }

    public static void setUpdateCheckInterval(Context context, String interval) {
        prefs(context).edit().putString("updateCheckInterval", interval).apply();
    }

    public static long getLastUpdateCheck(Context context) {
        return prefs(context).getLong("lastUpdateCheck", 0L);
    }

    public static void setLastUpdateCheck(Context context, long time) {
        prefs(context).edit().putLong("lastUpdateCheck", time).apply();
    }

    // ---- 保活 ----

    public static boolean isShizukuKeepAliveEnabled(Context context) {
        return prefs(context).getBoolean("shizukuKeepAlive", false);
    }

    public static void setShizukuKeepAliveEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean("shizukuKeepAlive", enabled).apply();
    }

    public static boolean isRootKeepAliveEnabled(Context context) {
        return prefs(context).getBoolean("rootKeepAlive", false);
    }

    // ---- 同步游标 ----

    public static long getLastSmsSequence(Context context) {
        return prefs(context).getLong("lastSmsSequence", 0L);
    }

    public static void setLastSmsSequence(Context context, long sequence) {
        prefs(context).edit().putLong("lastSmsSequence", sequence).apply();
    }

    public static long getLastEmailRecordId(Context context) {
        return prefs(context).getLong("lastEmailRecordId", 0L);
    }

    public static void setLastEmailRecordId(Context context, long recordId) {
        prefs(context).edit().putLong("lastEmailRecordId", recordId).apply();
    }

    // ---- 备份 ----

    public static boolean isBackupSmsEnabled(Context context) {
        return prefs(context).getBoolean("backupSms", true);
    }

    public static void setBackupSmsEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean("backupSms", enabled).apply();
    }

    public static boolean isBackupContactsEnabled(Context context) {
        return prefs(context).getBoolean("backupContacts", true);
    }

    public static void setBackupContactsEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean("backupContacts", enabled).apply();
    }

    public static boolean isBackupCallLogEnabled(Context context) {
        return prefs(context).getBoolean("backupCallLog", true);
    }

    public static void setBackupCallLogEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean("backupCallLog", enabled).apply();
    }

    public static boolean isAutoBackupEnabled(Context context) {
        return prefs(context).getBoolean("autoBackup", false);
    }

    public static void setAutoBackupEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean("autoBackup", enabled).apply();
    }

    /** "DAILY"（默认）、"WEEKLY" 或 "CUSTOM"。 */
    public static String getBackupScheduleType(Context context) {
        return prefs(context).getString("backupScheduleType", "DAILY");
    }

    public static void setBackupScheduleType(Context context, String type) {
        prefs(context).edit().putString("backupScheduleType", type).apply();
    }

    /** 1 = 周日 … 7 = 周六。 */
    public static int getBackupWeeklyDay(Context context) {
        return clamp(prefs(context).getInt("backupWeeklyDay", 1), 1, 7);
    }

    public static void setBackupWeeklyDay(Context context, int day) {
        prefs(context).edit().putInt("backupWeeklyDay", clamp(day, 1, 7)).apply();
    }

    public static int getBackupIntervalDays(Context context) {
        return clamp(prefs(context).getInt("backupIntervalDays", 1), 1, 30);
    }

    public static void setBackupIntervalDays(Context context, int days) {
        prefs(context).edit().putInt("backupIntervalDays", clamp(days, 1, 30)).apply();
    }

    /** 记录一次备份的时间与结果。 */
    public static void markBackup(Context context, boolean success) {
        prefs(context).edit().putLong("lastBackupAt", System.currentTimeMillis())
                .putBoolean("lastBackupSuccess", success).apply();
    }

    /** 记录某类数据最近一次备份的时间、结果与条数。 */
    public static void markBackupType(Context context, String type, boolean success, int count) {
        SharedPreferences.Editor editor = prefs(context).edit()
                .putLong("lastBackupAt_" + type, System.currentTimeMillis())
                .putBoolean("lastBackupSuccess_" + type, success);
        if (success) editor.putInt("lastBackupCount_" + type, count);
        editor.apply();
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
