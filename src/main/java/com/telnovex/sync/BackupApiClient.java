/*
 * Sends authenticated JSON requests to the backup server and registers this device with it. Each
 * client takes a snapshot of the base URL, token and username from SyncPreferences when it is
 * built. Every request compares that snapshot with the current preferences, both before connecting
 * and after reading the reply, so a response meant for a previous account is never returned.
 * Device registration runs on one shared background thread and is skipped once the current account
 * scope is registered, unless an alias change is still pending. A response counts as successful
 * only when the HTTP status is 2xx and the body's code field equals "1".
 */
package com.telnovex.sync;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class BackupApiClient {
    /**
     * A single thread, so concurrent registerDeviceAsync calls run one after another instead of
     * racing on registeredAccountScope.
     */
    private static final ExecutorService REGISTER_EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * The base URL, username and token of the last account registered in this process, joined by
     * "|". It stays empty until a registration succeeds, and is volatile so a check on the
     * caller's thread sees a write made on the executor thread.
     */
    private static volatile String registeredAccountScope = "";
    private final Context context;
    private final String baseUrl;
    private final String token;
    private final String username;

    /**
     * The values are read once here, so after an account switch this instance's requests fail in
     * isCurrentAccount instead of quietly using the new credentials.
     */
    public BackupApiClient(Context context) {
        this.context = context.getApplicationContext();
        baseUrl = SyncPreferences.getBaseUrl(this.context);
        token = SyncPreferences.getToken(this.context);
        username = SyncPreferences.getUsername(this.context);
    }

    public static void registerDeviceAsync(Context context) {
        Context appContext = context.getApplicationContext();
        String token = SyncPreferences.getToken(appContext);
        String scope = SyncPreferences.getBaseUrl(appContext) + "|"
                + SyncPreferences.getUsername(appContext) + "|" + token;
        // A quick pre-check on the caller's thread: nothing is queued when there is no token, or
        // when this exact scope is already registered and no alias edit is waiting. registerDevice
        // repeats the check because state can change before the task runs.
        if (token.isEmpty() || (scope.equals(registeredAccountScope) && !SyncPreferences.isAliasPending(appContext))) {
            return;
        }
        REGISTER_EXECUTOR.execute(() -> {
            try {
                new BackupApiClient(appContext).registerDevice();
            } catch (Exception error) {
                // Failures are only logged and the recorded scope stays unchanged, so the next
                // call tries again.
                Log.w("TelnovexBackupApi", "设备登记暂未完成", error);
            }
        });
    }

    /**
     * Returns false only when no token is stored. It returns true both when the device is already
     * registered and after a successful post; request and server failures come out as exceptions
     * from post.
     */
    public boolean registerDevice() throws Exception {
        if (token.isEmpty()) {
            return false;
        }
        String scope = baseUrl + "|" + username + "|" + token;
        if (scope.equals(registeredAccountScope) && !SyncPreferences.isAliasPending(context)) {
            return true;
        }
        JSONObject request = new JSONObject();
        request.put("deviceId", SyncPreferences.getDeviceId(context));
        request.put("deviceType", "ANDROID");
        request.put("defaultName", Build.MANUFACTURER + " " + Build.MODEL);
        request.put("alias", SyncPreferences.getAlias(context));
        // Tells the server whether the alias is a pending user edit; any alias in the reply's data
        // is then passed to SyncPreferences.acceptAlias.
        request.put("aliasChanged", SyncPreferences.isAliasPending(context));
        JSONObject response = post("/deviceSyncDevice/register", request);
        JSONObject data = response.optJSONObject("data");
        if (data != null && data.has("alias")) SyncPreferences.acceptAlias(context, data.optString("alias"));
        // Reached only when post returned without an exception, so a failed registration leaves
        // the scope unrecorded.
        registeredAccountScope = scope;
        return true;
    }

    public JSONObject get(String path) throws Exception { return request("GET", path, null); }
    public JSONObject post(String path, JSONObject body) throws Exception { return request("POST", path, body); }

    /**
     * Every text parameter is URL-encoded and a null is sent as an empty value; page and size go
     * in as plain integers, e.g. page 2 and size 20 end the query with pageNumber=2&pageSize=20.
     */
    public JSONObject listRecords(String type, String deviceId, String phoneNumber, String keyword, int page, int size, String lineNumber) throws Exception {
        return get("/deviceSyncBackup/records?type=" + encode(type) + "&deviceId=" + encode(deviceId)
                + "&phoneNumber=" + encode(phoneNumber) + "&lineNumber=" + encode(lineNumber)
                + "&keyword=" + encode(keyword) + "&pageNumber=" + page + "&pageSize=" + size);
    }

    private JSONObject request(String method, String path, JSONObject body) throws Exception {
        if (!isCurrentAccount()) throw new IllegalStateException("账号已切换，请重新操作");
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(20_000);
            connection.setRequestProperty("Accept", "application/json");
            // The session token travels as a cookie, not as an Authorization header.
            connection.setRequestProperty("Cookie", "telnovex=" + token);
            connection.setRequestProperty("User-Agent", "TelnovexSync-Android/1.0");
            connection.setRequestProperty("Accept-Language", "zh-CN");
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int http = connection.getResponseCode();
            // 401 and 403 get their own login-expired message, so callers can tell an expired
            // session apart from other HTTP failures.
            if (http == HttpURLConnection.HTTP_UNAUTHORIZED || http == HttpURLConnection.HTTP_FORBIDDEN) throw new IllegalStateException("登录已失效，请重新登录");
            if (http < 200 || http >= 300) throw new IllegalStateException("服务请求失败：HTTP " + http);
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                StringBuilder text = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) text.append(line);
                JSONObject response = new JSONObject(text.toString());
                // Checked again after the read, because the account may have changed while the
                // request was in flight.
                if (!isCurrentAccount()) throw new IllegalStateException("账号已切换，请重新操作");
                // 不能仅依赖 HTTP 状态码，否则业务失败会被误判为成功。
                if (!"1".equals(response.optString("code"))) {
                    throw new IllegalStateException(response.optString("msg", "备份服务请求失败"));
                }
                return response;
            }
        } finally { connection.disconnect(); }
    }

    /**
     * A null becomes an empty string, so a missing filter is sent as an empty parameter and not as
     * the text "null".
     */
    private String encode(String value) throws Exception {
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8.name());
    }

    /**
     * Compares all three snapshot values with the live preferences; any difference means the
     * account changed after this client was built.
     */
    private boolean isCurrentAccount() {
        return baseUrl.equals(SyncPreferences.getBaseUrl(context))
                && token.equals(SyncPreferences.getToken(context))
                && username.equals(SyncPreferences.getUsername(context));
    }
}
