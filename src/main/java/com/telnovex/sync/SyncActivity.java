/*
 * The sync centre, built in code with SyncUi sections: the realtime switch with the connection
 * state and online devices, the feature switches, the records of one kind (SMS, EMAIL, CLIPBOARD or
 * FILE) from a chosen source, newest first, and the settings, links and sign-out. Records and the
 * connection state are redrawn from SyncEventStore and SyncWsClient listeners while the page is in
 * front. Intents from notifications and the tile (show_files, file_actions with file_action,
 * enable_sync) are handled in onCreate and onNewIntent.
 */
package com.telnovex.sync;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rikka.shizuku.Shizuku;

public class SyncActivity extends Activity {
    /** Permission requests: switching realtime sync on, and the SMS switch while sync runs. */
    private static final int REQUEST_SYNC = PermissionHelper.REQUEST_SYNC;
    private static final int REQUEST_SMS = 4106;
    private static final String[] KINDS = {"SMS", "EMAIL", "CLIPBOARD", "FILE"};
    private static final String[] KIND_LABELS = {"短信", "邮件", "剪贴板", "文件"};
    private static final String[] INTERVALS = {"startup", "daily", "weekly", "monthly"};
    private static final String[] INTERVAL_LABELS = {"每次启动", "每天", "每周", "每月"};

    /** The newest instance, so closeLive (sign-out) can finish it. */
    private static WeakReference<SyncActivity> live = new WeakReference<>(null);

    static void closeLive() {
        SyncActivity activity = live.get();
        if (activity != null && !activity.isFinishing()) activity.finish();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean appliedDark;
    /** True while switches are set from stored values, so their listeners do nothing. */
    private boolean binding;
    private Switch realtimeSwitch, smsSwitch, clipboardSwitch, emailCodeSwitch, keepAliveSwitch,
            darkSwitch, autoUpdateSwitch;
    private TextView stateView, devicesView;
    private Spinner kindSpinner, sourceSpinner, intervalSpinner;
    private LinearLayout recordList;
    private View recordsCard;
    private ScrollView pageScroll;
    private EditText aliasInput;
    private final EditText[] limitInputs = new EditText[KINDS.length];
    private String kind = "SMS";
    /** Selected source per kind; "" is every source. */
    private final String[] sources = {"", "", "", ""};
    private final List<JSONObject> shownSources = new ArrayList<>();
    /** fileId of a download started with open=true; the file opens when its record says done. */
    private String pendingOpen;

    private final Runnable renderRecords = this::renderRecords;
    private final SyncEventStore.Listener recordListener = scope -> handler.post(() -> {
        if (scope == null || scope.equals(kind)) {
            handler.removeCallbacks(renderRecords);
            handler.post(renderRecords);
        }
        if (scope == null || FileTransfer.FILE.equals(scope)) openPendingDownload();
    });
    private final SyncWsClient.ConnectionListener connectionListener =
            (state, detail) -> handler.post(this::renderConnection);

    @Override
    protected void onCreate(Bundle saved) {
        appliedDark = SyncUi.prepareAppearance(this, true);
        super.onCreate(saved);
        live = new WeakReference<>(this);
        SyncUi.paintSystemBars(this);
        setTitle("同步中心");
        if (getActionBar() != null) getActionBar().setDisplayHomeAsUpEnabled(true);
        if (SyncPreferences.getToken(this).isEmpty()) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return;
        }
        setContentView(createContent());
        // A recreated page (dark switch) keeps its intent, whose actions already ran.
        if (saved == null) handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (recordList != null) handleIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        SyncPreferences.setTaskExcluded(this, false);
        if (appliedDark != SyncPreferences.isDarkEntries(this)) { recreate(); return; }
        if (recordList == null) return;
        bindControls();
        SyncEventStore.addListener(recordListener);
        SyncWsClient.getInstance(this).addListener(connectionListener);
        renderRecords();
        openPendingDownload();
    }

    @Override
    protected void onPause() {
        SyncEventStore.removeListener(recordListener);
        SyncWsClient.getInstance(this).removeListener(connectionListener);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) { finish(); return true; }
        return super.onOptionsItemSelected(item);
    }

    private void handleIntent(Intent intent) {
        if (intent == null) return;
        if (intent.getBooleanExtra("show_files", false)) {
            kindSpinner.setSelection(3);
            selectKind("FILE");
            pageScroll.post(() -> pageScroll.smoothScrollTo(0, recordsCard.getTop()));
        }
        String file = intent.getStringExtra("file_actions");
        if (file != null) {
            try {
                JSONObject payload = new JSONObject(file);
                String action = intent.getStringExtra("file_action");
                if ("打开".equals(action) || "下载".equals(action)) downloadFile(payload, "打开".equals(action));
                else FileTransfer.showActions(this, payload);
            } catch (JSONException ignored) {
                Toast.makeText(this, "文件信息无法读取", Toast.LENGTH_SHORT).show();
            }
        }
        if (intent.getBooleanExtra("enable_sync", false)) enableRealtime();
    }

    private ScrollView createContent() {
        LinearLayout root = SyncUi.column(this, 16);
        pageScroll = SyncUi.page(this, root);

        LinearLayout realtime = SyncUi.section(this, root, "实时同步");
        realtimeSwitch = setting("实时同步", "在本账号的设备间同步短信、邮件验证码、剪贴板和文件");
        realtimeSwitch.setOnCheckedChangeListener((view, checked) -> {
            if (binding) return;
            if (checked) enableRealtime(); else { SyncRuntime.stopManually(this); bindControls(); }
        });
        realtime.addView(realtimeSwitch);
        stateView = SyncUi.text(this, "", SyncUi.HINT_SIZE, SyncUi.MUTED);
        realtime.addView(stateView);
        devicesView = SyncUi.text(this, "", SyncUi.HINT_SIZE, SyncUi.MUTED);
        realtime.addView(devicesView);

        LinearLayout features = SyncUi.section(this, root, "同步内容");
        smsSwitch = setting("短信", "新短信发送到其他设备，并接收其他手机的短信");
        smsSwitch.setOnCheckedChangeListener((view, checked) -> { if (!binding) setSms(checked); });
        features.addView(smsSwitch);
        clipboardSwitch = setting("剪贴板", "需要 Shizuku 授权读取剪贴板");
        clipboardSwitch.setOnCheckedChangeListener((view, checked) -> {
            if (binding) return;
            if (!checked) { setClipboard(false); return; }
            withShizuku(() -> setClipboard(true), this::bindControls);
        });
        features.addView(clipboardSwitch);
        emailCodeSwitch = setting("邮件验证码通知", "收到含验证码的邮件时显示通知");
        emailCodeSwitch.setOnCheckedChangeListener((view, checked) -> {
            if (!binding) SyncPreferences.setEmailCodeNotificationEnabled(this, checked);
        });
        features.addView(emailCodeSwitch);

        LinearLayout records = SyncUi.section(this, root, "同步记录");
        recordsCard = records;
        kindSpinner = spinner(KIND_LABELS);
        sourceSpinner = new Spinner(this);
        LinearLayout choosers = SyncUi.actionRow(this);
        choosers.addView(SyncUi.labelledControl(this, "类型", kindSpinner),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        choosers.addView(SyncUi.labelledControl(this, "来源", sourceSpinner),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        records.addView(choosers);
        kindSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectKind(KINDS[position]);
            }
            @Override public void onNothingSelected(AdapterView<?> parent) { }
        });
        sourceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position < shownSources.size()) selectSource(shownSources.get(position).optString("sourceDeviceId"));
            }
            @Override public void onNothingSelected(AdapterView<?> parent) { }
        });
        LinearLayout recordActions = SyncUi.actionRow(this);
        recordActions.addView(SyncUi.button(this, "刷新", true, ignored -> refreshRecords()),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        recordActions.addView(SyncUi.button(this, "清空本机记录", false, ignored -> confirmClear()),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        records.addView(recordActions);
        // The list scrolls inside the page, so a long list does not push the settings away.
        RecordScrollView listScroll = new RecordScrollView(this);
        recordList = SyncUi.column(this, 0);
        listScroll.addView(recordList);
        LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, SyncUi.dp(this, 420));
        listParams.topMargin = SyncUi.dp(this, 8);
        records.addView(listScroll, listParams);

        LinearLayout device = SyncUi.section(this, root, "设备与记录条数");
        aliasInput = SyncUi.input(this, "设备名称");
        aliasInput.setText(SyncPreferences.getAlias(this));
        device.addView(SyncUi.labelledControl(this, "本机名称（其他设备看到的名称）", aliasInput));
        device.addView(SyncUi.button(this, "保存设备名称", true, ignored -> saveAlias()));
        for (int row = 0; row < 2; row++) {
            LinearLayout limits = SyncUi.actionRow(this);
            for (int column = 0; column < 2; column++) {
                int index = row * 2 + column;
                EditText input = SyncUi.input(this, "1至500");
                input.setInputType(InputType.TYPE_CLASS_NUMBER);
                input.setText(String.valueOf(SyncPreferences.getRecordLimit(this, KINDS[index])));
                limitInputs[index] = input;
                limits.addView(SyncUi.labelledControl(this, KIND_LABELS[index] + "记录条数", input),
                        new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            }
            device.addView(limits);
        }
        device.addView(SyncUi.button(this, "保存记录条数", true, ignored -> saveLimits()));

        LinearLayout app = SyncUi.section(this, root, "应用设置");
        keepAliveSwitch = setting("Shizuku 保活", "同步运行时通过 Shizuku 将应用加入省电白名单");
        keepAliveSwitch.setOnCheckedChangeListener((view, checked) -> {
            if (binding) return;
            if (!checked) { setKeepAlive(false); return; }
            withShizuku(() -> setKeepAlive(true), this::bindControls);
        });
        app.addView(keepAliveSwitch);
        darkSwitch = setting("深色外观", "");
        darkSwitch.setOnCheckedChangeListener((view, checked) -> {
            if (binding) return;
            SyncPreferences.setDarkEntries(this, checked);
            recreate();
        });
        app.addView(darkSwitch);
        autoUpdateSwitch = setting("自动检查更新", "");
        autoUpdateSwitch.setOnCheckedChangeListener((view, checked) -> {
            if (!binding) SyncPreferences.setAutoUpdateCheckEnabled(this, checked);
        });
        app.addView(autoUpdateSwitch);
        intervalSpinner = spinner(INTERVAL_LABELS);
        intervalSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (!binding) SyncPreferences.setUpdateCheckInterval(SyncActivity.this, INTERVALS[position]);
            }
            @Override public void onNothingSelected(AdapterView<?> parent) { }
        });
        app.addView(SyncUi.labelledControl(this, "检查频率", intervalSpinner));
        app.addView(SyncUi.button(this, "检查更新", false, ignored -> ClientUpdateManager.check(this, true)));

        LinearLayout logs = SyncUi.section(this, root, "日志与备份");
        logs.addView(SyncUi.button(this, "本机记录", false,
                ignored -> startActivity(new Intent(this, HistoryActivity.class))));
        logs.addView(SyncUi.button(this, "备份日志", false,
                ignored -> startActivity(new Intent(this, HistoryActivity.class)
                        .putExtra(HistoryActivity.EXTRA_SCOPE, SyncEventStore.BACKUP)
                        .putExtra(HistoryActivity.EXTRA_TITLE, "备份日志"))));
        logs.addView(SyncUi.button(this, "备份与恢复", true,
                ignored -> startActivity(new Intent(this, BackupRestoreActivity.class))));

        LinearLayout account = SyncUi.section(this, root, "账户");
        account.addView(SyncUi.text(this, SyncPreferences.getUsername(this) + " · "
                + SyncPreferences.getBaseUrl(this), SyncUi.BODY_SIZE, SyncUi.TEXT));
        account.addView(SyncUi.button(this, "退出登录", false, ignored -> new AlertDialog.Builder(this)
                .setMessage("退出后将停止同步，需要重新登录。")
                .setNegativeButton("取消", null)
                .setPositiveButton("退出登录", (dialog, which) -> MainActivity.signOut(this, null))
                .show()));
        bindControls();
        return pageScroll;
    }

    /** Sets every switch and the interval from the stored settings, without running listeners (realtime in renderConnection). */
    private void bindControls() {
        binding = true;
        smsSwitch.setChecked(SyncPreferences.isSmsRealtimeEnabled(this));
        clipboardSwitch.setChecked(SyncPreferences.isClipboardRealtimeEnabled(this));
        emailCodeSwitch.setChecked(SyncPreferences.isEmailCodeNotificationEnabled(this));
        keepAliveSwitch.setChecked(SyncPreferences.isShizukuKeepAliveEnabled(this));
        darkSwitch.setChecked(SyncPreferences.isDarkEntries(this));
        autoUpdateSwitch.setChecked(SyncPreferences.isAutoUpdateCheckEnabled(this));
        int interval = Arrays.asList(INTERVALS).indexOf(SyncPreferences.getUpdateCheckInterval(this));
        intervalSpinner.setSelection(Math.max(interval, 0), false);
        binding = false;
        renderConnection();
    }

    private void enableRealtime() {
        // Missing permissions are asked first; the result comes back in onRequestPermissionsResult.
        if (!PermissionHelper.requestSyncIfNeeded(this, REQUEST_SYNC)) { bindControls(); return; }
        SyncRuntime.setRealtimeEnabled(this, true);
        if (!SyncPreferences.isRealtimeEnabled(this) && !PermissionHelper.hasSyncPermissions(this)) {
            PermissionHelper.showSyncPermissionHelp(this);
        }
        bindControls();
    }

    private void setSms(boolean enabled) {
        SyncPreferences.setSmsRealtimeEnabled(this, enabled);
        // SMS needs its own permissions while sync runs.
        if (enabled && SyncPreferences.isRealtimeEnabled(this)
                && !PermissionHelper.requestSyncIfNeeded(this, REQUEST_SMS)) return;
        SyncWsClient.getInstance(this).refreshRegistration();
    }

    private void setClipboard(boolean enabled) {
        SyncPreferences.setClipboardRealtimeEnabled(this, enabled);
        SyncWsClient.getInstance(this).refreshRegistration();
        bindControls();
    }

    private void setKeepAlive(boolean enabled) {
        SyncPreferences.setShizukuKeepAliveEnabled(this, enabled);
        if (!enabled) ShizukuKeepAlive.stop(this);
        else if (SyncForegroundService.isRunning()) ShizukuKeepAlive.start(this);
        bindControls();
    }

    /** Runs granted once Shizuku answers and has granted this app (asking it if needed). */
    private void withShizuku(Runnable granted, Runnable denied) {
        ShizukuClipboardBridge.getInstance(this).requestPermission(authorized -> {
            if (isDestroyed()) return;
            if (authorized) { granted.run(); return; }
            Toast.makeText(this, Shizuku.pingBinder() ? "未获得 Shizuku 授权" : "请先安装并启动 Shizuku",
                    Toast.LENGTH_LONG).show();
            denied.run();
        });
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);
        if (code == REQUEST_SYNC) {
            if (PermissionHelper.hasSyncPermissions(this)) SyncRuntime.setRealtimeEnabled(this, true);
            else PermissionHelper.showSyncPermissionHelp(this);
            bindControls();
        } else if (code == REQUEST_SMS) {
            if (!PermissionHelper.hasSyncPermissions(this)) {
                SyncPreferences.setSmsRealtimeEnabled(this, false);
                PermissionHelper.showSyncPermissionHelp(this);
                bindControls();
            }
            SyncWsClient.getInstance(this).refreshRegistration();
        }
    }

    private void renderConnection() {
        if (stateView == null) return;
        SyncWsClient client = SyncWsClient.getInstance(this);
        String detail = client.getStateDetail();
        boolean enabled = SyncPreferences.isRealtimeEnabled(this);
        binding = true;
        realtimeSwitch.setChecked(enabled);
        binding = false;
        stateView.setText("连接状态：" + (enabled ? stateLabel(client.getState()) : "已关闭")
                + (enabled && detail != null && !detail.isEmpty() ? " · " + detail : ""));
        String devices = enabled && client.isConnected() ? SyncForegroundService.onlineDevices() : "";
        devicesView.setText(devices);
        devicesView.setVisibility(devices.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private static String stateLabel(SyncWsClient.State state) {
        switch (state) {
            case LOGGED_OUT: return "未登录";
            case LOGGED_IN_IDLE: return "未连接";
            case WAITING_NETWORK: return "等待网络";
            case CONNECTING: return "连接中";
            case REGISTERING: return "注册中";
            case CHECKING: return "正在确认连接";
            case CONNECTED: return "已连接";
            case RETRY_DELAY: return "等待重连";
            default: return "已断开";
        }
    }

    private void selectKind(String next) {
        if (next.equals(kind) && sourceSpinner.getAdapter() != null) return;
        kind = next;
        renderRecords();
    }

    private void selectSource(String source) {
        int index = Arrays.asList(KINDS).indexOf(kind);
        if (source.equals(sources[index])) return;
        sources[index] = source;
        // The server keeps one SMS history device per connection.
        if ("SMS".equals(kind)) SyncWsClient.getInstance(this).selectSmsHistoryDevice(source);
        renderRecords();
    }

    /** Rebuilds the source chooser and the list of the selected kind, newest first. */
    private void renderRecords() {
        if (recordList == null) return;
        int index = Arrays.asList(KINDS).indexOf(kind);
        JSONArray available = "EMAIL".equals(kind) ? SyncEventStore.getEmailSources(this)
                : SyncEventStore.getRecordSources(this, kind);
        shownSources.clear();
        List<String> labels = new ArrayList<>();
        shownSources.add(source("", "SMS".equals(kind) ? "全部设备" : "全部来源"));
        for (int i = 0; i < available.length(); i++) {
            JSONObject item = available.optJSONObject(i);
            if (item != null && !item.optString("sourceDeviceId").isEmpty()) shownSources.add(item);
        }
        int selected = 0;
        for (int i = 0; i < shownSources.size(); i++) {
            JSONObject item = shownSources.get(i);
            String id = item.optString("sourceDeviceId");
            String name = item.optString("sourceName");
            labels.add(name.isEmpty() ? id : name);
            if (id.equals(sources[index])) selected = i;
        }
        // A source that no longer exists falls back to every source.
        sources[index] = shownSources.get(selected).optString("sourceDeviceId");
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sourceSpinner.setAdapter(adapter);
        sourceSpinner.setSelection(selected, false);

        recordList.removeAllViews();
        JSONArray rows = SyncEventStore.getRecentRecords(this, kind,
                SyncPreferences.getRecordLimit(this, kind), sources[index]);
        if (rows.length() == 0) {
            recordList.addView(SyncUi.text(this, "暂无记录", SyncUi.HINT_SIZE, SyncUi.MUTED));
            return;
        }
        for (int i = rows.length() - 1; i >= 0; i--) {
            JSONObject row = rows.optJSONObject(i);
            if (row != null) recordList.addView(recordRow(row));
        }
    }

    private static JSONObject source(String id, String name) {
        try {
            return new JSONObject().put("sourceDeviceId", id).put("sourceName", name);
        } catch (JSONException impossible) {
            return new JSONObject();
        }
    }

    private View recordRow(JSONObject row) {
        LinearLayout item = SyncUi.column(this, 0);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = SyncUi.dp(this, 8);
        item.setLayoutParams(params);
        String source = row.optString("sourceName");
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(new Date(row.optLong("time")));
        item.addView(SyncUi.text(this, row.optString("type") + (source.isEmpty() ? "" : " · " + source)
                + " · " + time, SyncUi.HINT_SIZE, SyncUi.MUTED));
        boolean file = FileTransfer.FILE.equals(row.optString("scope"));
        String summary = file ? FileTransfer.displayName(row.optString("summary")) : row.optString("summary");
        TextView body = SyncUi.text(this, summary, SyncUi.BODY_SIZE, SyncUi.TEXT);
        body.setTextIsSelectable(!file);
        item.addView(body);
        if (!file) return item;
        JSONObject detail;
        try {
            detail = new JSONObject(row.optString("detail"));
        } catch (JSONException ignored) {
            detail = new JSONObject();
        }
        JSONObject payload = detail;
        item.setOnClickListener(ignored -> FileTransfer.showActions(this, payload));
        LinearLayout actions = SyncUi.actionRow(this);
        actions.addView(SyncUi.actionText(this, payload.optString("localUri").isEmpty() ? "打开或下载" : "打开",
                ignored -> FileTransfer.showActions(this, payload)));
        if (!payload.optString("localUri").isEmpty()) {
            actions.addView(SyncUi.actionText(this, "复制", ignored -> FileTransfer.copyDownloaded(this, payload)));
        }
        actions.addView(SyncUi.actionText(this, "删除", ignored -> {
            if (!SyncEventStore.deleteFileRecord(this, row.optLong("id"))) {
                Toast.makeText(this, "传输中的文件不能删除", Toast.LENGTH_SHORT).show();
            }
        }));
        item.addView(actions);
        return item;
    }

    private void refreshRecords() {
        if (!SyncRuntime.wantsRealtime(this)) {
            Toast.makeText(this, "请先开启实时同步", Toast.LENGTH_SHORT).show();
            return;
        }
        SyncWsClient.getInstance(this).resyncAllRecords();
        Toast.makeText(this, "正在刷新记录", Toast.LENGTH_SHORT).show();
    }

    private void confirmClear() {
        new AlertDialog.Builder(this)
                .setMessage("清空本机的短信、邮件、剪贴板和文件记录？云端记录不受影响。")
                .setNegativeButton("取消", null)
                .setPositiveButton("清空", (dialog, which) -> {
                    SyncWsClient.getInstance(this).clearLocalRecords();
                    Toast.makeText(this, "本机记录已清空", Toast.LENGTH_SHORT).show();
                })
                .show();
    }

    private void saveAlias() {
        String alias = aliasInput.getText().toString().trim();
        if (alias.isEmpty() || alias.length() > 32) {
            aliasInput.setError("请输入1至32个字符的设备名称");
            Toast.makeText(this, "设备名称需为1至32个字符", Toast.LENGTH_SHORT).show();
            return;
        }
        aliasInput.setError(null);
        SyncPreferences.setPendingAlias(this, alias);
        // Both the HTTP registration and the next REGISTER carry the pending alias.
        BackupApiClient.registerDeviceAsync(this);
        SyncWsClient.getInstance(this).refreshRegistration();
        Toast.makeText(this, "设备名称已保存", Toast.LENGTH_SHORT).show();
    }

    private void saveLimits() {
        int[] values = new int[KINDS.length];
        for (int i = 0; i < KINDS.length; i++) {
            try {
                values[i] = Integer.parseInt(limitInputs[i].getText().toString().trim());
            } catch (NumberFormatException ignored) {
                values[i] = 0;
            }
            if (values[i] < 1 || values[i] > 500) {
                limitInputs[i].setError("请输入1至500");
                Toast.makeText(this, KIND_LABELS[i] + "记录条数需为1至500", Toast.LENGTH_SHORT).show();
                return;
            }
            limitInputs[i].setError(null);
        }
        for (int i = 0; i < KINDS.length; i++) SyncPreferences.setRecordLimit(this, KINDS[i], values[i]);
        SyncEventStore.trimConfiguredRecords(this);
        // The limits go to the server in the next REGISTER.
        SyncWsClient.getInstance(this).refreshRegistration();
        renderRecords();
        Toast.makeText(this, "记录条数已保存", Toast.LENGTH_SHORT).show();
    }

    /**
     * Downloads the file (a stored record of it may already hold a newer local copy). With open,
     * a local copy opens at once, and a started download opens when its record reports it done.
     */
    void downloadFile(JSONObject file, boolean open) {
        JSONObject current = storedFile(file);
        if (open && FileTransfer.isLocalFileAvailable(this, current)) {
            FileTransfer.openDownloaded(this, current);
            return;
        }
        if (FileTransfer.download(this, current) && open) pendingOpen = current.optString("fileId");
    }

    private JSONObject storedFile(JSONObject file) {
        JSONObject result;
        try {
            result = new JSONObject(file.toString());
            JSONObject record = SyncEventStore.getRecord(this, fileRecordKey(file.optString("fileId")));
            if (record != null) {
                JSONObject detail = new JSONObject(record.optString("detail"));
                for (Iterator<String> keys = detail.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    result.put(key, detail.get(key));
                }
            }
        } catch (JSONException ignored) {
            result = file;
        }
        return result;
    }

    private String fileRecordKey(String fileId) {
        return "file:" + SyncPreferences.getBaseUrl(this) + "|" + SyncPreferences.getUsername(this) + "|" + fileId;
    }

    private void openPendingDownload() {
        if (pendingOpen == null || isFinishing()) return;
        JSONObject record = SyncEventStore.getRecord(this, fileRecordKey(pendingOpen));
        if (record == null) return;
        String type = record.optString("type");
        if (type.startsWith("失败") || type.startsWith("已取消")) { pendingOpen = null; return; }
        if (!type.startsWith("下载完成")) return;
        try {
            JSONObject detail = new JSONObject(record.optString("detail"));
            if (!FileTransfer.isLocalFileAvailable(this, detail)) return;
            pendingOpen = null;
            FileTransfer.openDownloaded(this, detail);
        } catch (JSONException ignored) {
            pendingOpen = null;
        }
    }

    private Switch setting(String title, String detail) {
        return SyncUi.setting(this, title, detail, false);
    }

    private Spinner spinner(String[] labels) {
        Spinner spinner = new Spinner(this);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        return spinner;
    }
}
