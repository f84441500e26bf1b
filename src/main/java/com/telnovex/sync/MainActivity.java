/*
 * The launcher. Signed out it shows the sign-in form (server address, username, password); signed
 * in it checks the stored token with the server, asks the first-launch permissions, then opens the
 * home page (EntriesActivity, which checks for updates) and finishes. Launcher shortcuts,
 * reminder taps and the quick-settings tile come in here as intents: each chooses the home page's
 * target or asks for realtime sync, and waits for the sign-in when there is none. signOut ends the
 * session for this screen and for the sync screen.
 */
package com.telnovex.sync;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

public class MainActivity extends Activity {
    static final String EXTRA_TARGET = "target";
    /** Set by signOut when another screen signs out; shown above the form. */
    private static final String EXTRA_SIGN_OUT_REASON = "signOutReason";
    /** The home page's target chosen by a shortcut or reminder; null opens "/entries". */
    private String target;
    /** The tile asked for realtime sync; switched on after sign-in and the sync permissions. */
    private boolean enableSync;
    private EditText serverInput, userInput, passwordInput;
    private Button loginButton;
    private TextView messageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SyncUi.prepareAppearance(this, true);
        super.onCreate(savedInstanceState);
        SyncUi.paintSystemBars(this);
        setTitle(getString(R.string.app_name));
        readIntent(getIntent());
        if (SyncPreferences.getToken(this).isEmpty()) {
            showForm(getIntent().getStringExtra(EXTRA_SIGN_OUT_REASON));
        } else {
            checkLogin();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // This screen stays only while it shows the form or waits for a check or a permission
        // answer; both end in goHome, which then opens the target read here.
        readIntent(intent);
    }

    private void readIntent(Intent intent) {
        String shortcut = EntriesActivity.shortcutTarget(intent.getAction());
        if (shortcut != null) target = shortcut;
        String reminder = intent.getStringExtra("internalEntriesTarget");
        // A reminder opens only for the account that posted it.
        String account = SyncPreferences.getBaseUrl(this) + "|" + SyncPreferences.getUsername(this);
        if (reminder != null && account.equals(intent.getStringExtra("reminderAccount"))) target = reminder;
        if (intent.getBooleanExtra("enable_sync", false)) enableSync = true;
    }

    private void showForm(String message) {
        LinearLayout root = SyncUi.column(this, 20);
        LinearLayout card = SyncUi.section(this, root, "登录");
        serverInput = SyncUi.input(this, "IPv4 或 http(s):// 地址");
        serverInput.setText(SyncPreferences.getBaseUrl(this));
        userInput = SyncUi.input(this, "用户名");
        passwordInput = SyncUi.input(this, "密码");
        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        card.addView(SyncUi.labelledControl(this, "服务地址", serverInput));
        card.addView(SyncUi.labelledControl(this, "用户名", userInput));
        card.addView(SyncUi.labelledControl(this, "密码", passwordInput));
        loginButton = SyncUi.button(this, "登录", true, ignored -> signIn());
        card.addView(loginButton);
        messageView = SyncUi.text(this, message == null ? "" : message, SyncUi.HINT_SIZE, SyncUi.MUTED);
        card.addView(messageView);
        setContentView(SyncUi.page(this, root));
    }

    private void showStatus(String status) {
        LinearLayout root = SyncUi.column(this, 20);
        SyncUi.section(this, root, status);
        setContentView(SyncUi.page(this, root));
    }

    private void signIn() {
        String baseUrl;
        try {
            baseUrl = SyncAuthClient.normalizeServiceUrl(serverInput.getText().toString());
        } catch (IllegalArgumentException e) {
            messageView.setText(e.getMessage());
            return;
        }
        String username = userInput.getText().toString().trim();
        String password = passwordInput.getText().toString();
        if (username.isEmpty() || password.isEmpty()) {
            messageView.setText("请输入用户名和密码");
            return;
        }
        loginButton.setEnabled(false);
        messageView.setText("正在登录…");
        new Thread(() -> {
            String token = null, failure = null;
            try {
                token = SyncAuthClient.requestToken(baseUrl, username, password);
            } catch (IOException e) {
                failure = "无法连接服务器：" + e.getMessage();
            } catch (Exception e) {
                failure = e.getMessage() == null ? "登录失败" : e.getMessage();
            }
            String newToken = token, message = failure;
            runOnUiThread(() -> {
                if (isDestroyed()) return;
                if (newToken == null) {
                    loginButton.setEnabled(true);
                    messageView.setText(message);
                    return;
                }
                SyncPreferences.saveLogin(this, baseUrl, username, newToken);
                SyncEventStore.add(this, "SYSTEM", "登录成功", username + " @ " + baseUrl);
                BackupApiClient.registerDeviceAsync(this);
                RestoreTaskWorker.schedule(this);
                BackupManager.updateBackupSchedule(this);
                enterApp();
            });
        }, "telnovex-sign-in").start();
    }

    /** Only a rejected login signs out; an unreachable server keeps the session. */
    private void checkLogin() {
        showStatus("正在验证登录…");
        String baseUrl = SyncPreferences.getBaseUrl(this), token = SyncPreferences.getToken(this);
        new Thread(() -> {
            String expired = null;
            try {
                SyncAuthClient.requestLoginCheck(baseUrl, token);
            } catch (SyncAuthClient.LoginExpiredException e) {
                expired = e.getMessage();
            } catch (Exception e) {
                Log.w("TelnovexMain", "登录状态暂时无法验证", e);
            }
            String reason = expired;
            runOnUiThread(() -> {
                if (isDestroyed() || !token.equals(SyncPreferences.getToken(this))) return;
                if (reason != null) signOut(this, "登录已失效：" + reason);
                else enterApp();
            });
        }, "telnovex-login-check").start();
    }

    private void enterApp() {
        // The update check runs on the home screen (EntriesActivity): this screen finishes at
        // once, and ClientUpdateManager drops a result for a finished activity.
        // A started request answers in onRequestPermissionsResult, which then goes home.
        if (!PermissionHelper.requestInitialIfNeeded(this)) goHome();
    }

    private void goHome() {
        if (enableSync) {
            if (!PermissionHelper.requestSyncIfNeeded(this, PermissionHelper.REQUEST_SYNC)) return;
            enableSync = false;
            SyncRuntime.setRealtimeEnabled(this, true);
        }
        startActivity(new Intent(this, EntriesActivity.class)
                .putExtra(EXTRA_TARGET, target == null ? "/entries" : target));
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PermissionHelper.REQUEST_SYNC && enableSync) {
            enableSync = false;
            if (PermissionHelper.hasSyncPermissions(this)) {
                SyncRuntime.setRealtimeEnabled(this, true);
            } else {
                Toast.makeText(this, "同步权限未允许，实时同步未开启", Toast.LENGTH_LONG).show();
            }
        }
        if (!SyncPreferences.getToken(this).isEmpty()) goHome();
    }

    /** Sign-out used by the sync screen and on an expired login; reason may be null. */
    static void signOut(Activity activity, String reason) {
        Context context = activity.getApplicationContext();
        String baseUrl = SyncPreferences.getBaseUrl(context), token = SyncPreferences.getToken(context);
        new Thread(() -> {
            try {
                SyncAuthClient.requestSignOut(baseUrl, token);
            } catch (Exception e) {
                Log.w("TelnovexMain", "退出登录未通知服务端", e);
            }
        }, "telnovex-sign-out").start();
        // Realtime sync stops while the account is still stored: it cancels that account's work.
        SyncRuntime.setRealtimeEnabled(context, false);
        SyncPreferences.clearLogin(context);
        EntryReminders.clear(context);
        EntryCalendarSync.clear(context);
        RestoreTaskWorker.schedule(context);
        SyncAuthClient.closeAppSessions(activity, activity.getTaskId());
        SyncEventStore.add(context, "SYSTEM", "已退出登录", reason == null ? "" : reason);
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).showForm(reason);
        } else {
            activity.startActivity(new Intent(activity, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    .putExtra(EXTRA_SIGN_OUT_REASON, reason));
        }
    }
}
