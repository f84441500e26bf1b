/*
 * Checks the server for a newer Android release and, when there is one, offers a dialog that opens
 * its download link. checkIfDue starts automatic checks when they are enabled, at most once every
 * 30 seconds and once per chosen interval. check makes the request on one background thread, then
 * posts to the main thread to clear the in-progress flag and show a toast or dialog. The server
 * returns a JSON array; the entry whose key1 is "Android" gives the version in val1, the download
 * path in val3, notes in val4 and time in val5. Versions are compared number by number.
 */
package com.telnovex.sync;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** 手动检查和自动检查共用同一套更新解析、比较和跳转逻辑。 */
public final class ClientUpdateManager {
    /**
     * A single thread, which together with the checking flag allows at most one network check at a
     * time.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * True from the start of a check until its result is handled on the main thread; another check
     * started in that window is dropped.
     */
    private static final AtomicBoolean checking = new AtomicBoolean();
    /**
     * Held in memory only, so it resets with the process. Unlike the stored last-check time it is
     * also set when the request fails, which stops a new attempt on every activity start.
     */
    private static volatile long lastAttemptAt;

    private ClientUpdateManager() {}

    public static void checkIfDue(Activity activity) {
        if (!SyncPreferences.isAutoUpdateCheckEnabled(activity)) return;
        long now = System.currentTimeMillis();
        if (now - lastAttemptAt < 30_000L) return;
        // "startup" maps to 0, which skips the interval test, so every call past the 30-second
        // guard checks; unknown values fall back to daily.
        long interval = intervalMillis(SyncPreferences.getUpdateCheckInterval(activity));
        long lastChecked = SyncPreferences.getLastUpdateCheck(activity);
        // E.g. with a weekly interval and a last check three days ago, the gap is under seven days
        // and nothing happens.
        if (interval > 0 && now - lastChecked < interval) return;
        check(activity, false);
    }

    public static void check(Activity activity, boolean manual) {
        if (!checking.compareAndSet(false, true)) {
            if (manual) Toast.makeText(activity, "正在检查更新", Toast.LENGTH_SHORT).show();
            return;
        }
        lastAttemptAt = System.currentTimeMillis();
        if (manual) Toast.makeText(activity, "正在检查更新…", Toast.LENGTH_SHORT).show();
        // Trailing slashes are removed so later joins with "/" do not create double slashes.
        String endpoint = SyncPreferences.getBaseUrl(activity).replaceAll("/+$", "");
        executor.execute(() -> {
            JSONObject android = null;
            String error = "";
            try {
                String encodedCode = URLEncoder.encode("寻法同步版本", StandardCharsets.UTF_8.name());
                HttpURLConnection connection = (HttpURLConnection) new URL(endpoint + "/selParams?code=" + encodedCode).openConnection();
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(6_000);
                connection.setReadTimeout(10_000);
                connection.setUseCaches(false);
                try {
                    // Only status 200 is accepted; any other code becomes the failure message.
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("服务器暂时无法检查更新");
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    try (InputStream input = connection.getInputStream()) {
                        byte[] buffer = new byte[4096];
                        int read;
                        while ((read = input.read(buffer)) != -1) body.write(buffer, 0, read);
                    }
                    JSONArray releases = new JSONArray(body.toString(StandardCharsets.UTF_8.name()));
                    // Saved as soon as a release list parses, even one without an Android entry,
                    // so the interval counts from the last list that parsed.
                    SyncPreferences.setLastUpdateCheck(activity, System.currentTimeMillis());
                    for (int i = 0; i < releases.length(); i++) {
                        JSONObject item = releases.optJSONObject(i);
                        if (item != null && "Android".equalsIgnoreCase(item.optString("key1"))) { android = item; break; }
                    }
                    // A missing Android entry or an empty version becomes a failure message, which
                    // only manual checks show.
                    if (android == null || android.optString("val1").trim().isEmpty()) throw new IOException("服务器还没有发布 Android 版本信息");
                } finally { connection.disconnect(); }
            } catch (Exception exception) {
                // Cleared so that an entry found before a later exception is never shown.
                android = null;
                error = exception.getMessage() == null ? "检查更新失败" : exception.getMessage();
            }
            JSONObject release = android;
            String failure = error;
            new Handler(Looper.getMainLooper()).post(() -> {
                // Cleared before the activity check, so a finished activity cannot leave the flag
                // stuck.
                checking.set(false);
                if (activity.isFinishing() || activity.isDestroyed()) return;
                if (release == null) {
                    if (manual) Toast.makeText(activity, failure, Toast.LENGTH_LONG).show();
                    return;
                }
                String latest = release.optString("val1").trim();
                String current = currentVersion(activity);
                // A server version equal to or older than the installed one means no update, which
                // only a manual check reports.
                if (compareVersions(latest, current) <= 0) {
                    if (manual) Toast.makeText(activity, "当前已是最新版本 " + current, Toast.LENGTH_LONG).show();
                    return;
                }
                StringBuilder message = new StringBuilder("当前版本：").append(current)
                        .append("\n最新版本：").append(latest);
                String time = release.optString("val5").trim();
                String content = release.optString("val4").trim();
                if (!time.isEmpty()) message.append("\n更新时间：").append(time);
                if (!content.isEmpty()) message.append("\n\n更新内容：").append(content);
                new AlertDialog.Builder(activity)
                        .setTitle("发现新版本")
                        .setMessage(message.toString())
                        .setPositiveButton("前往下载", (dialog, which) -> openDownload(activity, endpoint, release.optString("val3")))
                        .setNegativeButton("稍后", null)
                        .show();
            });
        });
    }

    /**
     * An empty path falls back to a default file on the server. Absolute http(s) paths are used as
     * they are; other paths are joined to the endpoint with leading slashes removed, e.g.
     * "/files/a.apk" becomes endpoint + "/files/a.apk".
     */
    private static void openDownload(Activity activity, String endpoint, String downloadPath) {
        String path = downloadPath.trim();
        if (path.isEmpty()) path = "/寻法同步安卓版安装包.apk";
        Uri uri = Uri.parse(path.startsWith("http://") || path.startsWith("https://")
                ? path : endpoint + "/" + path.replaceFirst("^/+", ""));
        String scheme = uri.getScheme();
        // Any scheme other than http or https is refused before an intent is launched.
        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
            Toast.makeText(activity, "下载地址无效", Toast.LENGTH_LONG).show();
            return;
        }
        try { activity.startActivity(new Intent(Intent.ACTION_VIEW, uri)); }
        catch (Exception ignored) { Toast.makeText(activity, "无法打开下载地址", Toast.LENGTH_LONG).show(); }
    }

    public static String currentVersion(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            // API 33 and later use the PackageInfoFlags overload; older versions take the int
            // flag.
            PackageInfo packageInfo = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    ? packageManager.getPackageInfo(context.getPackageName(), PackageManager.PackageInfoFlags.of(0))
                    : packageManager.getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName == null ? "未知" : packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException exception) { return "未知"; }
    }

    private static long intervalMillis(String interval) {
        switch (interval) {
            case "startup": return 0L;
            case "weekly": return 7L * 24 * 60 * 60 * 1000;
            case "monthly": return 30L * 24 * 60 * 60 * 1000;
            default: return 24L * 60 * 60 * 1000;
        }
    }

    /**
     * A missing part counts as zero, so "2.0" equals "2.0.0". Parts compare as numbers, so
     * "2.0.10" is newer than "2.0.9".
     */
    private static int compareVersions(String latest, String current) {
        ArrayList<Long> left = versionParts(latest);
        ArrayList<Long> right = versionParts(current);
        int size = Math.max(left.size(), right.size());
        for (int index = 0; index < size; index++) {
            long a = index < left.size() ? left.get(index) : 0L;
            long b = index < right.size() ? right.get(index) : 0L;
            if (a != b) return Long.compare(a, b);
        }
        return 0;
    }

    /**
     * Collects every run of digits in order and ignores other characters, e.g. "v2.0.46-beta"
     * gives 2, 0, 46; text without digits gives an empty list, which compares equal to zero.
     */
    private static ArrayList<Long> versionParts(String value) {
        ArrayList<Long> parts = new ArrayList<>();
        Matcher matcher = Pattern.compile("\\d+").matcher(value);
        while (matcher.find()) parts.add(Long.parseLong(matcher.group()));
        return parts;
    }
}
