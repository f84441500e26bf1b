/*
 * Builds a backup screen entirely in code: three per-type switches showing local and cloud record
 * counts, a manual backup button, and auto-backup schedule controls stored through
 * SyncPreferences. Manual backup progress does not come from direct calls; it comes from observing
 * the unique WorkManager work "telnovex-sync-manual-backup" and mirroring its state into manualQueued
 * and the status line. While resumed, the instance publishes itself in a static weak reference and
 * polls every 30 seconds to claim contact restore tasks, which are confirmed one at a time in a
 * dialog. Counting and claiming run on two single-thread executors and post results to the main
 * thread, where stale results are dropped by comparing a request revision or an account scope
 * string.
 */
package com.telnovex.sync;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** 备份中心：手动备份、自动备份计划以及远程任务促醒入口。 */
public class BackupRestoreActivity extends Activity {

    /**
     * Request codes used when a "去授权" count link asks for one data type's permission;
     * onRequestPermissionsResult maps each back to SMS, CONTACT or CALL and reloads the counts.
     */
    private static final int REQUEST_COUNT_SMS = 4111;
    private static final int REQUEST_COUNT_CONTACT = 4112;
    private static final int REQUEST_COUNT_CALL = 4113;
    /**
     * Request code for contact read/write permission; when the result arrives, the pending
     * currentRestoreTask is either restored or reported as declined.
     */
    private static final int REQUEST_RESTORE_CONTACTS = 4104;

    /**
     * Set in onResume and cleared in onPause, so it points at an instance only while that instance
     * is in the foreground. The weak reference does not keep a destroyed activity alive, and
     * volatile makes each replacement visible to readers on other threads.
     */
    private static volatile WeakReference<BackupRestoreActivity> foregroundRef = new WeakReference<>(null);

    /**
     * True only when a foreground instance exists and it is neither finishing nor destroyed.
     */
    static boolean isForeground() {
        BackupRestoreActivity a = foregroundRef.get();
        return a != null && !a.isFinishing() && !a.isDestroyed();
    }

    /** 立即促醒联系人恢复任务的领取。 */
    static boolean onRemoteRestorePending() {
        // Returns false when there is no usable foreground instance, so the caller knows nothing
        // was triggered here.
        BackupRestoreActivity a = foregroundRef.get();
        if (a == null || a.isFinishing() || a.isDestroyed()) return false;
        // Posting to the main-looper handler makes the poll run on the main thread whatever thread
        // calls this; pollRestoreTasks itself returns early if a claim is already in flight or a
        // task is being shown.
        a.restoreHandler.post(a::pollRestoreTasks);
        return true;
    }

    /**
     * Runs the restore-task claim requests; being single-threaded, claims never overlap. Both
     * executors are shut down in onDestroy.
     */
    private final ExecutorService restoreExecutor = Executors.newSingleThreadExecutor();
    /**
     * Separate queue for count loads, so a slow network count does not delay restore claiming, and
     * count requests run strictly in order.
     */
    private final ExecutorService countExecutor = Executors.newSingleThreadExecutor();
    /**
     * Dark-mode state applied in onCreate; onResume recreates the activity when the preference no
     * longer matches it.
     */
    private boolean appliedDark;
    private Switch autoBackupSwitch, smsSwitch, contactsSwitch, callsSwitch;
    private TextView statusView;
    private View statusRow;
    private TextView smsLocalCount;
    private TextView smsCloudCount;
    private TextView contactsLocalCount;
    private TextView contactsCloudCount;
    private TextView callsLocalCount;
    private TextView callsCloudCount;
    /**
     * Incremented by each loadBackupCounts call; a finished load applies its results only if no
     * newer load has started since.
     */
    private int backupCountRequestRevision;
    private Spinner scheduleSpinner;
    private Spinner weekdaySpinner;
    private EditText intervalDaysInput;
    private View intervalControl;
    private View weekdayControl;
    /**
     * Stays false until a runnable posted at the end of createContent runs, so spinner callbacks
     * raised during setup do not save the schedule and reschedule backups.
     */
    private boolean scheduleUiReady;
    /**
     * Marks that the permission request with code REQUEST_BACKUP came from the manual backup button.
     * updateAutoBackup uses the same code, and this flag keeps that path from starting a backup.
     */
    private boolean backupAfterPermissions;
    private TextView cancelManualButton;
    private Button allBackupButton;
    private LiveData<List<WorkInfo>> manualWork;
    private UUID activeManualWorkId;
    private boolean manualQueued;
    /**
     * Progress text of the queued or running manual work; empty when no work is active.
     */
    private String lastProgressMessage = "";
    /**
     * Last finished outcome or instruction shown when nothing is running; refreshStatus hides the
     * status row when both texts are empty.
     */
    private String lastResultSummary = "";
    private final Handler restoreHandler = new Handler(Looper.getMainLooper());
    private final Runnable backupCountRefresh = this::loadBackupCounts;
    /**
     * LiveData calls this on the main thread with every state of the unique manual-backup work.
     * Any unfinished entry marks the backup as running and remembers its id. The finished entry
     * with the remembered id supplies the summary and toast once, then the id is cleared so later
     * emissions of the same finished work do not toast again.
     */
    private final Observer<List<WorkInfo>> workObserver = works -> {
        boolean running = false;
        boolean offline = false;
        String progress = "";
        if (works != null) {
            for (WorkInfo work : works) {
                if (!work.getState().isFinished()) {
                    running = true;
                    activeManualWorkId = work.getId();
                    // Work that is still ENQUEUED while the device has no internet capability is
                    // reported as waiting for a network instead of as preparing.
                    if (work.getState() == WorkInfo.State.ENQUEUED && !hasNetwork()) offline = true;
                    // The progress data may lack "message", which yields null; the null case falls
                    // back to the generic text below.
                    progress = work.getProgress().getString("message");
                } else if (activeManualWorkId != null && activeManualWorkId.equals(work.getId())) {
                    String summary = work.getOutputData().getString("summary");
                    if (summary != null && !summary.isEmpty()) {
                        lastResultSummary = summary;
                        Toast.makeText(this, work.getState() == WorkInfo.State.SUCCEEDED ? "备份完成" : "备份未完成", Toast.LENGTH_SHORT).show();
                    }
                    activeManualWorkId = null;
                }
            }
        }
        // manualQueued follows the observed work rather than BackupManager, so the button stays
        // disabled from enqueue until the work finishes or is cancelled.
        manualQueued = running;
        if (running) {
            if (offline) progress = "当前无网络，已等待联网后自动备份…";
            else if (progress == null || progress.isEmpty()) progress = "正在准备备份…";
            lastProgressMessage = progress;
        } else lastProgressMessage = "";
        refreshStatus();
    };

    /**
     * Account scope under which currentRestoreTask was claimed; compared with accountScope() so a
     * task never carries over to another login.
     */
    private String currentRestoreTaskScope = "";
    /**
     * Scope of the tasks in pendingRestoreTasks, set when a claim response is accepted.
     */
    private String pendingRestoreTasksScope = "";
    /**
     * The task whose confirmation dialog is shown or whose restore is running; non-null blocks
     * both new polls and showing another task.
     */
    private JSONObject currentRestoreTask;
    private final List<JSONObject> pendingRestoreTasks = new ArrayList<>();
    /**
     * True from the start of a claim request until its result or error is handled on the main
     * thread, so polls do not overlap.
     */
    private boolean restoreTasksLoading;
    /**
     * Events are handed to the main handler so that views are only touched there. Removing and
     * re-posting the delayed refresh collapses a burst of BACKUP events into a single count load
     * 1200 ms after the last one.
     */
    private final SyncEventStore.Listener logListener = scope -> {
        if ("BACKUP".equals(scope)) restoreHandler.post(() -> {
            refreshStatus();
            // 短暂延后刷新数量。
            restoreHandler.removeCallbacks(backupCountRefresh);
            restoreHandler.postDelayed(backupCountRefresh, 1200);
        });
    };
    /**
     * First posted in onResume. Each run re-posts itself, and onPause removes the pending
     * callback, which stops the chain until the next resume starts it again.
     */
    private final Runnable restorePoll = new Runnable() {
        @Override public void run() {
            pollRestoreTasks();
            // 每 30 秒轮询一次恢复任务。
            restoreHandler.postDelayed(this, 30_000);
        }
    };

    @Override protected void onCreate(Bundle saved) {
        // Appearance is prepared before super.onCreate so the chosen theme applies before any view
        // is built; its return value is the dark state being applied.
        appliedDark = SyncUi.prepareAppearance(this, true); super.onCreate(saved);
        SyncUi.paintSystemBars(this);
        setTitle("备份与恢复"); configureNavigation(); setContentView(createContent());
        manualWork = WorkManager.getInstance(this).getWorkInfosForUniqueWorkLiveData("telnovex-sync-manual-backup");
        // observeForever keeps delivering work states while the activity is paused, so the status
        // is current on return; the observer is removed in onDestroy.
        manualWork.observeForever(workObserver);
    }

    @Override protected void onResume() {
        super.onResume();
        foregroundRef = new WeakReference<>(this);
        SyncPreferences.setTaskExcluded(this, false);
        // After recreate the method returns at once, so the outgoing instance does not register
        // listeners or start polling.
        if (appliedDark != SyncPreferences.isDarkEntries(this)) { recreate(); return; }
        BackupApiClient.registerDeviceAsync(this);
        RestoreTaskWorker.clearNotification(this);
        refreshStatus(); loadBackupCounts();
        SyncEventStore.addListener(logListener);
        // Posted rather than run directly, so the first poll happens after onResume finishes;
        // later polls follow at 30-second intervals.
        restoreHandler.post(restorePoll);
    }

    @Override protected void onPause() {
        foregroundRef = new WeakReference<>(null);
        // Saving here keeps an interval typed into a field that never lost focus.
        saveSchedule();
        SyncEventStore.removeListener(logListener); restoreHandler.removeCallbacks(restorePoll);
        super.onPause();
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        if (manualWork != null) manualWork.removeObserver(workObserver);
        // Drops any pending poll, delayed count refresh or posted remote trigger so none run on a
        // destroyed activity.
        restoreHandler.removeCallbacksAndMessages(null);
        // shutdownNow interrupts running count or claim work; their main-thread callbacks also
        // check isDestroyed before touching state.
        restoreExecutor.shutdownNow(); countExecutor.shutdownNow();
    }

    private void configureNavigation() { if (getActionBar() != null) getActionBar().setDisplayHomeAsUpEnabled(true); }
    @Override public boolean onOptionsItemSelected(MenuItem i) { if (i.getItemId() == android.R.id.home) { finish(); return true; } return super.onOptionsItemSelected(i); }

    /**
     * Builds three cards: content selection, manual backup with its status line, and auto-backup
     * scheduling. Each spinner's initial selection is set before its listener is attached, and
     * updateScheduleVisibility runs once so that only the control for the stored schedule type is
     * shown.
     */
    private ScrollView createContent() {
        ScrollView scroll = new ScrollView(this);
        scroll.setFitsSystemWindows(true);
        scroll.setBackgroundColor(SyncUi.color(this, SyncUi.PAGE));
        LinearLayout root = column(); scroll.addView(root);
        // 备份内容只负责选择备份范围；查看与恢复由单独页面承载。
        LinearLayout contentCard = card(); contentCard.addView(sectionTitle("备份内容"));
        contentCard.addView(backupItemRow("SMS", "短信",
                SyncPreferences.isBackupSmsEnabled(this)));
        contentCard.addView(backupItemRow("CONTACT", "联系人",
                SyncPreferences.isBackupContactsEnabled(this)));
        contentCard.addView(backupItemRow("CALL", "通话记录",
                SyncPreferences.isBackupCallLogEnabled(this)));
        root.addView(contentCard, cardParams());
        LinearLayout card = card(); card.addView(sectionTitle("手动备份"));
        LinearLayout actions = SyncUi.actionRow(this);
        allBackupButton = button("备份所选内容", true, ignored -> backupNow());
        allBackupButton.setSingleLine(true);
        allBackupButton.setEllipsize(TextUtils.TruncateAt.END);
        Button viewRestore = button("查看与恢复", true,
                ignored -> startActivity(new Intent(this, BackupDataActivity.class)));
        viewRestore.setSingleLine(true);
        viewRestore.setEllipsize(TextUtils.TruncateAt.END);
        actions.addView(allBackupButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        actions.addView(viewRestore, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        card.addView(actions);
        // 状态只在有真实内容时占位，避免默认状态下显示空白区域。
        LinearLayout statusLine = new LinearLayout(this);
        statusLine.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        statusParams.topMargin = SyncUi.dp(this, 12);
        statusView = text("", SyncUi.HINT_SIZE, SyncUi.MUTED); statusView.setGravity(Gravity.START); statusView.setPadding(0, 0, 0, 0); statusView.setLineSpacing(0, 1.35f);
        cancelManualButton = SyncUi.actionText(this, "取消", ignored -> cancelManualBackup());
        cancelManualButton.setVisibility(View.GONE);
        statusLine.addView(statusView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        statusLine.addView(cancelManualButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The status line starts hidden and refreshStatus shows it only when it has progress or a
        // result to display.
        statusLine.setVisibility(View.GONE); statusRow = statusLine;
        card.addView(statusLine, statusParams);
        root.addView(card, cardParams());
        LinearLayout auto = card(); auto.addView(sectionTitle("自动备份"));
        autoBackupSwitch = setting("开启自动备份", "按下方计划执行；系统会根据网络和省电策略安排时间", SyncPreferences.isAutoBackupEnabled(this));
        autoBackupSwitch.setOnCheckedChangeListener((v, checked) -> updateAutoBackup());
        auto.addView(autoBackupSwitch);
        scheduleSpinner = new Spinner(this);
        ArrayAdapter<String> scheduleAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,
                new String[]{"每天", "每周", "自定义间隔天数"});
        scheduleAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        scheduleSpinner.setAdapter(scheduleAdapter);
        // Stored type maps to a position: WEEKLY to 1, CUSTOM to 2, anything else to 0 (daily).
        // saveSchedule applies the reverse mapping.
        scheduleSpinner.setSelection("WEEKLY".equals(SyncPreferences.getBackupScheduleType(this)) ? 1
                : "CUSTOM".equals(SyncPreferences.getBackupScheduleType(this)) ? 2 : 0);
        auto.addView(labelledControl("备份频率", scheduleSpinner));
        weekdaySpinner = new Spinner(this);
        ArrayAdapter<String> dayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,
                new String[]{"星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"});
        dayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        weekdaySpinner.setAdapter(dayAdapter);
        // Stored weekday is 1-based with 1 meaning 星期日, so a stored 2 selects position 1, 星期一.
        weekdaySpinner.setSelection(SyncPreferences.getBackupWeeklyDay(this) - 1);
        weekdayControl = labelledControl("每周日期", weekdaySpinner);
        auto.addView(weekdayControl);
        intervalDaysInput = SyncUi.input(this, "输入间隔天数");
        intervalDaysInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        intervalDaysInput.setText(String.valueOf(SyncPreferences.getBackupIntervalDays(this)));
        intervalControl = labelledControl("间隔天数（1至30天）", intervalDaysInput);
        auto.addView(intervalControl);
        scheduleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateScheduleVisibility();
                if (scheduleUiReady) saveSchedule();
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });
        weekdaySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (scheduleUiReady) saveSchedule();
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });
        // The interval text is saved on focus loss (and in onPause), not on every keystroke.
        intervalDaysInput.setOnFocusChangeListener((view, focused) -> {
            // 失焦即保存。
            if (!focused && scheduleUiReady) saveSchedule();
        });
        root.addView(auto, cardParams());
        updateScheduleVisibility();
        // Posted so that it runs after the pending layout and selection callbacks of the new
        // views.
        scheduleSpinner.post(() -> scheduleUiReady = true);
        return scroll;
    }

    /** 每类数据用单行展示标签、本机/云端数量与开关。 */
    private LinearLayout backupItemRow(String type, String label, boolean checked) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(SyncUi.dp(this, 48));
        row.setPadding(0, SyncUi.dp(this, 4), 0, SyncUi.dp(this, 4));
        TextView name = text(label, SyncUi.BODY_SIZE, SyncUi.TEXT);
        name.setSingleLine(true);
        name.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        name.setPadding(0, 0, 0, 0);
        row.addView(name, new LinearLayout.LayoutParams(SyncUi.dp(this, 76), ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout countBlock = new LinearLayout(this);
        countBlock.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        TextView localPrefix = text("本机 ", SyncUi.HINT_SIZE, SyncUi.MUTED);
        localPrefix.setTextSize(13);
        localPrefix.setPadding(0, 0, 0, 0);
        localPrefix.setIncludeFontPadding(false);
        TextView local = text("—", SyncUi.BODY_SIZE, SyncUi.BLUE);
        local.setTextSize(15);
        local.setSingleLine(true);
        local.setPadding(0, 0, 0, 0);
        local.setIncludeFontPadding(false);
        TextView cloudPrefix = text("云端 ", SyncUi.HINT_SIZE, SyncUi.MUTED);
        cloudPrefix.setTextSize(13);
        cloudPrefix.setPadding(0, 0, 0, 0);
        cloudPrefix.setIncludeFontPadding(false);
        TextView cloud = text("—", SyncUi.BODY_SIZE, SyncUi.BLUE);
        cloud.setTextSize(15);
        cloud.setSingleLine(true);
        cloud.setPadding(0, 0, 0, 0);
        cloud.setIncludeFontPadding(false);
        countBlock.addView(localPrefix);
        countBlock.addView(local);
        LinearLayout.LayoutParams cloudPrefixParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cloudPrefixParams.leftMargin = SyncUi.dp(this, 10);
        countBlock.addView(cloudPrefix, cloudPrefixParams);
        countBlock.addView(cloud);
        row.addView(countBlock, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Switch toggle = new Switch(this); toggle.setChecked(checked);
        // Any switch change persists all three selections together.
        toggle.setOnCheckedChangeListener((view, isChecked) -> updateBackupSelection());
        name.setOnClickListener(view -> {
            // Tapping the label toggles the switch only while it is enabled, so it follows the
            // busy state set by setBackupButtonsEnabled.
            if (toggle.isEnabled()) toggle.toggle();
        });
        LinearLayout.LayoutParams toggleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        toggleParams.leftMargin = SyncUi.dp(this, 8);
        row.addView(toggle, toggleParams);
        if ("SMS".equals(type)) { smsSwitch = toggle; smsLocalCount = local; smsCloudCount = cloud; }
        else if ("CONTACT".equals(type)) { contactsSwitch = toggle; contactsLocalCount = local; contactsCloudCount = cloud; }
        else { callsSwitch = toggle; callsLocalCount = local; callsCloudCount = cloud; }
        return row;
    }

    private void loadBackupCounts() {
        // Skips loading when called before createContent has created the count views.
        if (smsLocalCount == null || smsCloudCount == null
                || contactsLocalCount == null || contactsCloudCount == null
                || callsLocalCount == null || callsCloudCount == null) return;
        // Example: loads with revisions 3 and 4 both queued; when the result of 3 arrives the
        // counter already reads 4, so it is discarded and only load 4 updates the views.
        final int revision = ++backupCountRequestRevision;
        final String scope = accountScope();
        // Only views still showing the initial "—" switch to "…", so a refresh keeps the previous
        // numbers visible until the new ones arrive.
        if ("—".equals(smsLocalCount.getText().toString())) smsLocalCount.setText("…");
        if ("—".equals(smsCloudCount.getText().toString())) smsCloudCount.setText("…");
        if ("—".equals(contactsLocalCount.getText().toString())) contactsLocalCount.setText("…");
        if ("—".equals(contactsCloudCount.getText().toString())) contactsCloudCount.setText("…");
        if ("—".equals(callsLocalCount.getText().toString())) callsLocalCount.setText("…");
        if ("—".equals(callsCloudCount.getText().toString())) callsCloudCount.setText("…");
        countExecutor.execute(() -> {
            // Local counts query content providers and cloud counts make network requests, all on
            // countExecutor's thread. Every result is already a display string, so the UI step
            // only assigns text.
            String sms = localBackupCount("SMS");
            String contacts = localBackupCount("CONTACT");
            String calls = localBackupCount("CALL");
            String smsCloud = cloudBackupCount("SMS");
            String contactsCloud = cloudBackupCount("CONTACT");
            String callsCloud = cloudBackupCount("CALL");
            runOnUiThread(() -> {
                // Results are dropped if the activity is destroyed, a newer load has started, or
                // the login changed while the load was running.
                if (isDestroyed() || revision != backupCountRequestRevision
                        || !scope.equals(accountScope())) return;
                applyLocalCountView(smsLocalCount, sms, "SMS", REQUEST_COUNT_SMS);
                smsCloudCount.setText(smsCloud);
                applyLocalCountView(contactsLocalCount, contacts, "CONTACT", REQUEST_COUNT_CONTACT);
                contactsCloudCount.setText(contactsCloud);
                applyLocalCountView(callsLocalCount, calls, "CALL", REQUEST_COUNT_CALL);
                callsCloudCount.setText(callsCloud);
            });
        });
    }

    /** 本机列未授权时显示“去授权”，点击申请对应权限。 */
    private void applyLocalCountView(TextView view, String value, String type, int requestCode) {
        // "未授权" is the string localBackupCount returns when permission is missing; it becomes a
        // clickable link that asks for that type's permission with the matching request code.
        if ("未授权".equals(value)) {
            view.setText("去授权");
            view.setTextSize(13);
            view.setOnClickListener(ignored -> PermissionHelper.requestBackupTypeIfNeeded(this, type, requestCode));
        } else {
            view.setText(value);
            view.setTextSize(15);
            // Clearing the listener and clickable state stops a view that earlier showed "去授权"
            // from still asking for permission once a number is shown.
            view.setOnClickListener(null);
            view.setClickable(false);
        }
    }

    private boolean hasNetwork() {
        ConnectivityManager manager = getSystemService(ConnectivityManager.class);
        // Without a ConnectivityManager the device is assumed to be online. Otherwise it counts as
        // online only if the active network reports the internet capability.
        if (manager == null) return true;
        Network network = manager.getActiveNetwork();
        NetworkCapabilities capabilities = network == null ? null : manager.getNetworkCapabilities(network);
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    private void cancelManualBackup() {
        // 只取消手动备份队列，不影响周期备份。
        WorkManager.getInstance(this).cancelUniqueWork("telnovex-sync-manual-backup");
        // Local state is reset at once. Because activeManualWorkId is cleared, the observer's
        // later callback for the cancelled work does not match it and shows no second toast.
        manualQueued = false; activeManualWorkId = null; lastProgressMessage = ""; lastResultSummary = "已取消本次备份";
        refreshStatus(); Toast.makeText(this, "已取消本次备份", Toast.LENGTH_SHORT).show();
    }

    private String localBackupCount(String type) {
        // 未授权时无法读取数量。
        if (!PermissionHelper.hasBackupPermissionsForType(this, type)) return "未授权";
        try {
            // 只查询 _id 列计数。
            if ("SMS".equals(type)) return Integer.toString(countRows(Telephony.Sms.CONTENT_URI, null));
            if ("CALL".equals(type)) return Integer.toString(countRows(CallLog.Calls.CONTENT_URI, null));
            // Contacts are counted as phone rows (one per number) plus contacts with no number.
            // Example: one contact with two numbers and one with none gives 2 + 1 = 3.
            int contacts = countRows(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null)
                    + countRows(ContactsContract.Contacts.CONTENT_URI,
                    ContactsContract.Contacts.HAS_PHONE_NUMBER + "=0");
            return Integer.toString(contacts);
        }
        catch (SecurityException ignored) { return "未授权"; }
        catch (Exception ignored) { return "—"; }
    }

    private int countRows(Uri uri, String selection) {
        // Projecting only _id keeps the cursor small; try-with-resources closes it on every path.
        try (Cursor cursor = getContentResolver().query(uri, new String[]{"_id"}, selection, null, null)) {
            if (cursor != null) return cursor.getCount();
        }
        // A null cursor ends up here, and the caller's generic catch turns it into "—".
        throw new IllegalStateException("读取备份数量失败");
    }

    private String cloudBackupCount(String type) {
        try {
            // Only data.total from the response is used; the listed records are ignored.
            JSONObject root = new BackupApiClient(this).listRecords(type,
                    SyncPreferences.getDeviceId(this), "", "", 1, 1, "");
            JSONObject data = root.optJSONObject("data");
            // 无法读取总数时显示“—”。
            int total = data == null ? -1 : data.optInt("total", -1);
            return total < 0 ? "—" : Integer.toString(total);
        } catch (Exception ignored) {
            return "—";
        }
    }

    private void updateBackupSelection() {
        // Read before the new values are written so the change can be compared. Example: turning
        // off the last enabled type gives had = true, has = false, so the schedule is updated;
        // turning on a second type while one is already on leaves it unchanged.
        boolean hadTypes = BackupManager.hasSelectedTypes(this);
        SyncPreferences.setBackupSmsEnabled(this, smsSwitch.isChecked());
        SyncPreferences.setBackupContactsEnabled(this, contactsSwitch.isChecked());
        SyncPreferences.setBackupCallLogEnabled(this, callsSwitch.isChecked());
        // 选择从无到有或变为空时更新自动备份计划。
        if (!hadTypes || !BackupManager.hasSelectedTypes(this)) BackupManager.updateBackupSchedule(this);
        refreshStatus();
    }

    private void updateAutoBackup() {
        // The preference is written first. When it is reset below, setChecked(false) calls this
        // listener again, which saves false and updates the schedule before the outer call
        // returns.
        SyncPreferences.setAutoBackupEnabled(this, autoBackupSwitch.isChecked());
        // 没有可备份内容时关闭开关。
        if (autoBackupSwitch.isChecked() && !BackupManager.hasSelectedTypes(this)) {
            autoBackupSwitch.setChecked(false);
            lastResultSummary = "请先打开上方至少一项备份开关（短信、联系人或通话记录）";
            Toast.makeText(this, "请先选择至少一种备份内容", Toast.LENGTH_SHORT).show();
            refreshStatus(); return;
        }
        // 开启自动任务时申请读取权限。
        if (autoBackupSwitch.isChecked() && !PermissionHelper.requestBackupIfNeeded(this, PermissionHelper.REQUEST_BACKUP)) {
            Toast.makeText(this, "请允许读取权限，自动备份才可运行", Toast.LENGTH_SHORT).show();
        }
        BackupManager.updateBackupSchedule(this); refreshStatus();
    }

    private void saveSchedule() {
        if (scheduleSpinner == null || weekdaySpinner == null || intervalDaysInput == null) return;
        int selected = scheduleSpinner.getSelectedItemPosition();
        // The reverse of the mapping used when building the spinner: 1 is WEEKLY, 2 is CUSTOM,
        // anything else is DAILY.
        SyncPreferences.setBackupScheduleType(this, selected == 1 ? "WEEKLY" : selected == 2 ? "CUSTOM" : "DAILY");
        // Position 0 (星期日) is stored as 1, matching the "- 1" used when the spinner is built.
        SyncPreferences.setBackupWeeklyDay(this, weekdaySpinner.getSelectedItemPosition() + 1);
        try {
            int days = Integer.parseInt(intervalDaysInput.getText().toString().trim());
            // Any parsed number is passed to SyncPreferences; the 1–30 check on the next line only
            // sets or clears the field error.
            SyncPreferences.setBackupIntervalDays(this, days);
            intervalDaysInput.setError(days >= 1 && days <= 30 ? null : "请输入1至30天");
        } catch (NumberFormatException ignored) {
            // 无法解析时保留原间隔。
            intervalDaysInput.setError("请输入1至30天");
        }
        // The schedule is updated on every save, so a changed type, day or interval takes effect
        // at once.
        BackupManager.updateBackupSchedule(this); updateScheduleVisibility();
    }

    private void updateScheduleVisibility() {
        if (scheduleSpinner == null) return;
        int selected = scheduleSpinner.getSelectedItemPosition();
        // The weekday control is visible only for the weekly position 1, and the interval control
        // only for the custom position 2.
        weekdayControl.setVisibility(selected == 1 ? View.VISIBLE : View.GONE);
        intervalControl.setVisibility(selected == 2 ? View.VISIBLE : View.GONE);
    }

    /**
     * Checks login token, then type selection, then permissions, stopping at the first failure
     * with a status message. A pending permission request defers startBackup to
     * onRequestPermissionsResult through backupAfterPermissions.
     */
    private void backupNow() {
        if (SyncPreferences.getToken(this).isEmpty()) {
            lastResultSummary = "请先登录后再备份"; Toast.makeText(this, "请先登录后再备份", Toast.LENGTH_SHORT).show(); refreshStatus(); return;
        }
        if (!BackupManager.hasSelectedTypes(this)) {
            lastResultSummary = "请先打开上方至少一项备份开关（短信、联系人或通话记录）";
            Toast.makeText(this, "请先选择至少一种备份内容", Toast.LENGTH_SHORT).show();
            refreshStatus(); return;
        }
        // 读取权限齐备后再排队。
        if (!PermissionHelper.requestBackupIfNeeded(this, PermissionHelper.REQUEST_BACKUP)) {
            backupAfterPermissions = true; lastResultSummary = "请允许本次备份所需的读取权限"; refreshStatus(); return;
        }
        startBackup();
    }

    private void startBackup() {
        // Rejects a second request while BackupManager reports a running backup or manual work is
        // still queued, so the unique work is not enqueued twice.
        if (BackupManager.isRunning() || manualQueued) { Toast.makeText(this, "已有备份任务正在执行", Toast.LENGTH_SHORT).show(); return; }
        lastResultSummary = ""; lastProgressMessage = hasNetwork() ? "正在准备备份…" : "当前无网络，已等待联网后自动备份…";
        // manualQueued is set before enqueueing so the button disables at once, before the
        // observer reports the new work.
        manualQueued = true; refreshStatus(); BackupWorker.enqueueManual(this);
    }

    private void setBackupButtonsEnabled(boolean idle) {
        if (allBackupButton == null) return;
        // Busy also covers a running backup or queued manual work, so the type switches cannot
        // change while a backup reads the selection.
        boolean busy = !idle || BackupManager.isRunning() || manualQueued;
        allBackupButton.setEnabled(!busy); smsSwitch.setEnabled(!busy); contactsSwitch.setEnabled(!busy); callsSwitch.setEnabled(!busy);
    }

    @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);
        // The three checks are independent. REQUEST_BACKUP starts a backup only when
        // backupAfterPermissions was set by backupNow and is then cleared, so a grant made for the
        // auto-backup switch does nothing here.
        if (code == PermissionHelper.REQUEST_BACKUP && backupAfterPermissions) {
            backupAfterPermissions = false;
            if (PermissionHelper.hasBackupPermissions(this)) { loadBackupCounts(); startBackup(); }
            else { String message = PermissionHelper.backupPermissionMessage(this); lastResultSummary = "缺少所选数据的读取权限，无法备份"; refreshStatus();
                PermissionHelper.showBackupPermissionHelp(this, message); }
        }
        // After the per-type request, a denial shows help text for that type; counts are reloaded
        // either way so a newly granted type shows its number.
        if (code == REQUEST_COUNT_SMS || code == REQUEST_COUNT_CONTACT || code == REQUEST_COUNT_CALL) {
            String type = code == REQUEST_COUNT_SMS ? "SMS" : code == REQUEST_COUNT_CONTACT ? "CONTACT" : "CALL";
            if (!PermissionHelper.hasBackupPermissionsForType(this, type)) {
                PermissionHelper.showBackupPermissionHelp(this,
                        "SMS".equals(type) ? "读取短信：用于备份手机短信"
                                : "CONTACT".equals(type) ? "读取通讯录：用于备份手机联系人"
                                : "读取通话记录：用于备份手机通话记录");
            }
            loadBackupCounts();
        }
        if (code == REQUEST_RESTORE_CONTACTS && currentRestoreTask != null) {
            // With both contact permissions granted the confirmed task is restored; otherwise it
            // is reported as declined, which moves on to the next task.
            if (PermissionHelper.hasPermissions(this, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)) restoreCurrentTask();
            else reportRestore(currentRestoreTask, "DECLINED", 0, 0, 0, "联系人读写权限未允许");
        }
    }

    private void refreshStatus() {
        // 视图尚未创建时跳过。
        if (statusView == null || statusRow == null) return;
        // A backup counts as running if BackupManager says so or manual work is queued, so the
        // status covers the gap before the worker starts.
        boolean backupRunning = BackupManager.isRunning() || manualQueued;
        boolean restoreRunning = ContactRestoreHelper.Runner.isRunning();
        setBackupButtonsEnabled(!backupRunning);
        // 手动备份排队期间显示取消入口。
        if (cancelManualButton != null) cancelManualButton.setVisibility(manualQueued ? View.VISIBLE : View.GONE);
        // Priority order: restore progress, then backup progress, then the last result summary;
        // with none of these the row is hidden.
        if (restoreRunning) {
            statusRow.setVisibility(View.VISIBLE); statusView.setText(ContactRestoreHelper.Runner.currentProgress());
        } else if (backupRunning) { statusRow.setVisibility(View.VISIBLE); statusView.setText(lastProgressMessage.isEmpty() ? "正在备份，请稍候…" : lastProgressMessage); }
        else if (!lastResultSummary.isEmpty()) {
            statusRow.setVisibility(View.VISIBLE); statusView.setText(lastResultSummary);
        } else { statusRow.setVisibility(View.GONE); }
    }

    /** 从服务端领取待确认的联系人恢复任务。 */
    private void pollRestoreTasks() {
        // Claims are skipped while one is in flight, while a task is shown or queued, and when not
        // logged in; this keeps a remote trigger or timer tick from claiming duplicates.
        if (restoreTasksLoading || currentRestoreTask != null || !pendingRestoreTasks.isEmpty()
                || SyncPreferences.getToken(this).isEmpty()) return;
        restoreTasksLoading = true;
        // Scope is captured before the request so the response can be checked against the account
        // active when it arrives.
        String taskScope = accountScope();
        restoreExecutor.execute(() -> {
            try {
                BackupApiClient client = new BackupApiClient(this);
                // Device registration runs before each claim, on the executor thread, together
                // with the claim request.
                client.registerDevice();
                JSONObject body = new JSONObject()
                        .put("deviceId", SyncPreferences.getDeviceId(this));
                JSONObject root = client.post("/deviceSyncBackup/restoreTasks/claim", body);
                JSONArray tasks = root.optJSONArray("data");
                runOnUiThread(() -> {
                    restoreTasksLoading = false;
                    if (isFinishing() || isDestroyed()) return;
                    // If the login changed during the request, the claimed tasks and any current
                    // task are all dropped rather than offered to the new account.
                    if (!taskScope.equals(accountScope())) { pendingRestoreTasks.clear(); currentRestoreTask = null; currentRestoreTaskScope = ""; return; }
                    if (tasks == null) return;
                    pendingRestoreTasksScope = taskScope;
                    for (int i = 0; i < tasks.length(); i++) {
                        JSONObject task = tasks.optJSONObject(i);
                        if (task != null) pendingRestoreTasks.add(task);
                    }
                    showNextRestoreTask();
                });
            } catch (Exception error) {
                // Only the loading flag is reset on failure; the next 30-second poll tries again.
                runOnUiThread(() -> restoreTasksLoading = false);
                Log.w("TelnovexBackupRestore", "读取联系人恢复任务失败", error);
            }
        });
    }

    private void showNextRestoreTask() {
        // 账号已切换时丢弃旧任务，不自动继承到新登录身份。
        if (currentRestoreTask != null && !currentRestoreTaskScope.equals(accountScope())) {
            currentRestoreTask = null; currentRestoreTaskScope = ""; pendingRestoreTasks.clear();
        }
        // 待显示的远程任务同样绑定账号。
        if (!pendingRestoreTasksScope.isEmpty() && !pendingRestoreTasksScope.equals(accountScope())) pendingRestoreTasks.clear();
        if (isFinishing() || isDestroyed() || currentRestoreTask != null || pendingRestoreTasks.isEmpty()) return;
        // Tasks are shown in the order the server returned them, one dialog at a time.
        currentRestoreTask = pendingRestoreTasks.remove(0);
        currentRestoreTaskScope = pendingRestoreTasksScope;
        JSONArray records = currentRestoreTask.optJSONArray("records");
        int count = records == null ? 0 : records.length();
        StringBuilder preview = new StringBuilder();
        preview.append("将 ").append(count)
                .append(" 个联系人恢复到本机。此操作会新增联系人，不会覆盖手机现有联系人。");
        // The preview lists at most eight records. Example: a task with 12 records announces 12
        // contacts and lists the first 8 names and numbers.
        for (int i = 0; records != null && i < Math.min(records.length(), 8); i++) {
            JSONObject record = records.optJSONObject(i);
            if (record != null) preview.append("\n").append(record.optString("display_name", "未命名"))
                    .append("  ").append(record.optString("phone_number"));
        }

        new AlertDialog.Builder(this)
                .setTitle("确认恢复联系人")
                .setMessage(preview.toString())
                .setCancelable(false)
                .setPositiveButton("恢复", (dialog, which) -> {
                    // If permission must still be requested, the restore resumes in
                    // onRequestPermissionsResult under REQUEST_RESTORE_CONTACTS.
                    if (!PermissionHelper.requestContactWriteIfNeeded(this, REQUEST_RESTORE_CONTACTS)) return;
                    restoreCurrentTask();
                })
                .setNegativeButton("暂不恢复", (dialog, which) ->
                        reportRestore(currentRestoreTask, "DECLINED", 0, 0, 0, "用户取消"))
                .show();
    }

    private void restoreCurrentTask() {
        // The scope is captured and passed to the runner, so the completion callback can tell
        // whether the login changed while restoring.
        JSONObject task = currentRestoreTask; if (task == null) return; String taskScope = currentRestoreTaskScope;
        refreshStatus();
        ContactRestoreHelper.Runner.runTask(this, taskScope, task, ignored -> {
            if (!isDestroyed()) refreshStatus();
        }, (scope, status, inserted, skipped, failed, failure, reportSent) -> {
            // A result for a different account, or one arriving after destruction, leaves this
            // activity's state untouched.
            if (isDestroyed() || !scope.equals(accountScope())) { return; }
            currentRestoreTask = null; currentRestoreTaskScope = "";
            String changeSummary = "COMPLETED".equals(status)
                    ? "联系人恢复完成：新增 " + inserted + " 个，跳过 " + skipped + " 个"
                    : "联系人恢复未全部完成：新增 " + inserted + " 个，失败 " + failed + " 个"
                    + (failure.isEmpty() ? "" : "；" + failure);
            // 结果未上传时附加提示。
            lastResultSummary = reportSent ? changeSummary : changeSummary + "（结果暂未上传，稍后可重试）";
            refreshStatus(); Toast.makeText(this, lastResultSummary, Toast.LENGTH_LONG).show();
            loadBackupCounts();
            // 仅在结果已上传时继续下一项。
            if (reportSent) showNextRestoreTask();
        });
    }

    private void reportRestore(JSONObject task, String status, int inserted, int skipped, int failed, String failureReason) {
        // The scope checked is that of the current task, which the dialog's decline passes as
        // task; on an account mismatch the task is dropped without a report.
        if (task == null) return; String taskScope = currentRestoreTaskScope;
        if (!taskScope.equals(accountScope())) { currentRestoreTask = null; currentRestoreTaskScope = ""; return; }
        ContactRestoreHelper.Runner.reportDeclined(this, taskScope, task, failureReason, () -> {
            // After the decline report finishes, the current task is cleared and the next queued
            // task, if any, is shown.
            if (isDestroyed() || !taskScope.equals(accountScope())) return;
            Toast.makeText(this, "恢复任务已取消", Toast.LENGTH_LONG).show();
            currentRestoreTask = null; currentRestoreTaskScope = "";
            showNextRestoreTask();
        });
    }

    /** 当前账号作用域；账号变化后旧任务确认失效。 */
    private String accountScope() {
        return SyncPreferences.getBaseUrl(this) + "|" + SyncPreferences.getUsername(this) + "|" + SyncPreferences.getToken(this);
    }

    private LinearLayout labelledControl(String labelText, View control) {
        return SyncUi.labelledControl(this, labelText, control);
    }

    /**
     * Thin delegates to SyncUi that pass this activity as the context.
     */
    private LinearLayout column() { return SyncUi.column(this, 16); }
    private LinearLayout card() { return SyncUi.card(this); }
    private LinearLayout.LayoutParams cardParams() { return SyncUi.cardParams(this); }
    private TextView sectionTitle(String value) { return SyncUi.title(this, value); }
    private TextView text(String value, int sp, int color) { return SyncUi.text(this, value, sp, color); }
    private Switch setting(String title, String description, boolean checked) { return SyncUi.setting(this, title, description, checked); }
    private Button button(String label, boolean fill, View.OnClickListener listener) { return SyncUi.button(this, label, fill, listener); }
}
