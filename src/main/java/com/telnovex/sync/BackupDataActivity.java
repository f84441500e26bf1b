/*
 * Shows cloud backups of SMS, contacts and call logs, filtered by type, device, number, SIM label
 * and keyword, and restores chosen contacts to the phone. Every network call runs on one
 * background thread, and each result is posted back to the UI thread. There a result is dropped if
 * a newer records request has started or if the account scope (base URL, username and token)
 * changed while it ran. The device list loads once per account scope, and records load one page of
 * 50 at a time, passing through renderRecords and then updateSelectedStatus. Contact selections
 * persist across pages in selectedContacts and are restored either from that map or by a full
 * filtered query through ContactRestoreHelper.Runner, once contact permissions are granted.
 */
package com.telnovex.sync;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.provider.CallLog;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class BackupDataActivity extends Activity {
    /**
     * A single thread runs device and record requests one after another in submission order, never
     * in parallel; shutdownNow in onDestroy drops queued tasks and interrupts the running one.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private Spinner typeSpinner;
    private Spinner deviceSpinner;
    private EditText phoneInput;
    private EditText lineInput;
    private EditText keywordInput;
    private LinearLayout recordsPanel;
    private Button restoreButton;
    private TextView restoreAllButton;
    private CheckBox selectPage;
    private Button previousButton;
    private Button nextButton;
    private TextView resultStatus;
    private View lineControl;
    private View pagination;
    /**
     * Holds the dark-mode result applied at creation; onResume compares it with the current
     * preference and recreates the activity when they differ.
     */
    private boolean appliedDark;
    /**
     * Set only while a restore started by this activity is in flight and cleared in
     * onLocalRestoreFinished; checks also consult Runner.isRunning because a restore can still be
     * running after a new activity instance is created.
     */
    private boolean restoringContacts;
    /**
     * Records which confirmation dialog the user accepted, so onRequestPermissionsResult resumes
     * the matching restore path after the permission prompt.
     */
    private boolean restoringAllContacts;
    /**
     * Keyed by the record's numeric "id" as a decimal string; insertion order is the order handed
     * to the restore runner. Selections survive paging but are cleared by a new filter, type or
     * device change and by an account change.
     */
    private final Map<String, JSONObject> selectedContacts = new LinkedHashMap<>();
    /**
     * The index must match typeSpinner positions: 0 SMS, 1 contacts, 2 calls;
     * updateRestoreVisibility and updateSelectedStatus test positions 0 and 1 directly.
     */
    private String[] types = new String[]{"SMS", "CONTACT", "CALL"};
    private List<BackupDevice> devices = new ArrayList<>();
    private List<JSONObject> pageRecords = new ArrayList<>();
    /**
     * 1-based page index; the page size is fixed at 50 everywhere in this class.
     */
    private int pageNumber = 1;
    /**
     * Record count for the whole current filter as reported by the server, not the count on this
     * page; it drives paging and the restore-all limits.
     */
    private int total = 0;
    private boolean recordsLoading;
    /**
     * Each loadRecords increments this and captures the new value; a response applies only if its
     * captured value still matches, so only the latest request can change the screen.
     */
    private int recordRequestRevision;
    /**
     * Account scope under which the displayed records were loaded; it stays empty until the first
     * successful load, which is how onResume tells that nothing has been shown yet.
     */
    private String recordScope = "";
    /**
     * Scope of the last successfully loaded device list; while empty, backupDevicesNeedRefresh
     * always returns false.
     */
    private String devicesScope = "";
    private boolean backupDevicesLoaded;
    /**
     * Raised while updateSelectedStatus sets the page checkbox programmatically, so its listener
     * does not select or clear the whole page in response.
     */
    private boolean updatingPageSelection;
    /**
     * These three hold the filters of the most recent loadRecords call; restore-all reuses them so
     * its query matches the listed results even if the inputs were edited afterwards.
     */
    private String appliedDeviceId = "";
    private String appliedPhone = "";
    private String appliedKeyword = "";
    /**
     * Request code that lets onRequestPermissionsResult tell the contact permission prompt apart
     * from other requests.
     */
    private static final int REQUEST_CONTACT_RESTORE = 0x1009;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The returned dark flag is stored so that onResume can detect a later change of the
        // appearance preference.
        appliedDark = SyncUi.prepareAppearance(this, true);
        super.onCreate(savedInstanceState);
        SyncUi.paintSystemBars(this);
        setTitle("云端备份");
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // createContent also issues the first records request, before any device list exists, so
        // that request uses no device filter.
        setContentView(createContent());
        loadDevices();
        // 恢复仍在后台进行时，显示当前进度
        if (ContactRestoreHelper.Runner.isRunning()) {
            resultStatus.setText(ContactRestoreHelper.Runner.currentProgress());
            updateSelectedStatus();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        SyncPreferences.setTaskExcluded(this, false);
        // recreate throws away the current views, so the method returns instead of refreshing
        // views that are about to be replaced.
        if (appliedDark != SyncPreferences.isDarkEntries(this)) {
            recreate();
            return;
        }
        // Called on every resume, but it fetches only when the list is not yet loaded or the
        // account scope changed. It runs first, so after an account switch the old device list is
        // already gone when page 1 is reloaded below.
        loadDevices();
        // Records shown under a different account are cleared, together with their selection, and
        // page 1 is reloaded; an empty recordScope means nothing has loaded yet, so nothing is
        // cleared.
        if (!recordScope.isEmpty() && !recordScope.equals(accountScope())) {
            selectedContacts.clear();
            pageRecords.clear();
            recordsPanel.removeAllViews();
            pageNumber = 1;
            loadRecords();
        }
        // 回到页面时，恢复仍在进行则显示当前进度
        if (ContactRestoreHelper.Runner.isRunning()) {
            updateSelectedStatus();
            resultStatus.setText(ContactRestoreHelper.Runner.currentProgress());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending device or record requests are dropped; callbacks from a task already running are
        // also skipped because they check isDestroyed.
        executor.shutdownNow();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the filter card and the results card and stores the views that other methods update,
     * then wires the type spinner and starts the first records load.
     */
    private ScrollView createContent() {
        ScrollView scroll = new ScrollView(this);
        scroll.setFitsSystemWindows(true);
        scroll.setBackgroundColor(SyncUi.color(this, SyncUi.PAGE));
        LinearLayout root = SyncUi.column(this, 16);
        scroll.addView(root);

        root.addView(text("短信和通话记录可查看筛选；联系人可以选择并恢复到本机。", SyncUi.HINT_SIZE, SyncUi.MUTED));
        LinearLayout filters = SyncUi.card(this);
        typeSpinner = new Spinner(this);
        ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, new String[]{"短信", "联系人", "通话记录"});
        typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        typeSpinner.setAdapter(typeAdapter);
        deviceSpinner = new Spinner(this);
        LinearLayout row = new LinearLayout(this);
        row.addView(labelled("数据类型", typeSpinner), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        row.addView(labelled("设备", deviceSpinner), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        filters.addView(row);
        phoneInput = input("联系人号码 / 对方号码");
        lineInput = input("短信本机号码 / SIM标签");
        keywordInput = input("关键词筛选");
        filters.addView(labelled("号码", phoneInput));
        lineControl = labelled("短信本机号码 / SIM", lineInput);
        filters.addView(lineControl);
        filters.addView(labelled("关键词", keywordInput));
        // A new filter starts again at page 1 and discards selections made under the previous
        // filter.
        filters.addView(button("筛选", true, view -> {
            pageNumber = 1;
            selectedContacts.clear();
            loadRecords();
        }));
        root.addView(filters, SyncUi.cardParams(this));

        LinearLayout results = SyncUi.card(this);
        results.addView(SyncUi.title(this, "查询结果"));
        resultStatus = text("正在读取云端备份…", SyncUi.HINT_SIZE, SyncUi.MUTED);
        results.addView(resultStatus);
        LinearLayout actions = SyncUi.actionRow(this);
        actions.setGravity(Gravity.CENTER_VERTICAL);
        selectPage = new CheckBox(this);
        selectPage.setText("全选本页");
        selectPage.setTextSize(16);
        selectPage.setTextColor(SyncUi.color(this, SyncUi.TEXT));
        // User taps select or clear the whole page; programmatic changes made while
        // updatingPageSelection is set are ignored.
        selectPage.setOnCheckedChangeListener((button, checked) -> {
            if (!updatingPageSelection) selectCurrentPage(checked);
        });
        actions.addView(selectPage, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        restoreAllButton = SyncUi.actionText(this, "恢复全部", view -> confirmRestoreAllMatching());
        // Starts hidden; updateRestoreVisibility and updateSelectedStatus show it only for
        // contacts when there are more than 50 results.
        restoreAllButton.setVisibility(View.GONE);
        actions.addView(restoreAllButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        restoreButton = button("恢复到本机", true, view -> confirmContactRestore());
        actions.addView(restoreButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        results.addView(actions);
        recordsPanel = SyncUi.column(this, 0);
        results.addView(recordsPanel);
        LinearLayout footer = SyncUi.actionRow(this);
        previousButton = button("上一页", false, view -> {
            // Clicks while a load is in progress are ignored, so a click cannot move the page
            // index away from the page being fetched.
            if (!recordsLoading && pageNumber > 1) {
                pageNumber--;
                loadRecords();
            }
        });
        nextButton = button("下一页", false, view -> {
            // Advances only while records remain past the current page: with total 120, page 2
            // gives 100 < 120 and moves to page 3, and page 3 gives 150, which stops.
            if (!recordsLoading && pageNumber * 50 < total) {
                pageNumber++;
                loadRecords();
            }
        });
        footer.addView(previousButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        footer.addView(nextButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        pagination = footer;
        results.addView(footer);
        root.addView(results, SyncUi.cardParams(this));

        // 程序化加载默认项也会触发列表回调；记录此状态，避免打开页面时重复查询。
        typeSpinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {
                // The first callback comes from the spinner's initial selection of position 0 and
                // is skipped, because loadRecords is already called directly below.
                if (!typeSpinnerReady) {
                    typeSpinnerReady = true;
                    return;
                }
                pageNumber = 1;
                selectedContacts.clear();
                updateRestoreVisibility();
                loadRecords();
            }

            @Override
            public void onNothingSelected(android.widget.AdapterView<?> parent) {
            }
        });
        // Hides the SIM input and the restore controls unless the selected type is SMS or
        // contacts.
        updateRestoreVisibility();
        loadRecords();
        return scroll;
    }

    /**
     * Both flags start false and are set once the first automatic selection callback has been
     * skipped; deviceSpinnerReady is reset each time a new device adapter is installed.
     */
    private boolean typeSpinnerReady;
    private boolean deviceSpinnerReady;

    /**
     * Fetches the backup device list once per account scope and installs it in the device spinner,
     * prefixed by an "all devices" entry.
     */
    private void loadDevices() {
        if (isFinishing() || isDestroyed()) return;
        String scope = accountScope();
        // When the account changed since the last successful load, the old list is removed from
        // the spinner at once so a stale device cannot be chosen, and a new fetch is forced.
        if (backupDevicesNeedRefresh(scope)) {
            backupDevicesLoaded = false;
            devices = new ArrayList<>();
            deviceSpinner.setAdapter(null);
        }
        if (backupDevicesLoaded) return;
        // Marked loaded before the request goes out, so the onCreate and onResume calls do not
        // both start a fetch; a failed fetch clears the flag again.
        backupDevicesLoaded = true;
        executor.execute(() -> {
            try {
                JSONArray array = new BackupApiClient(this).get("/deviceSyncDevice/list").optJSONArray("data");
                List<BackupDevice> loadedDevices = new ArrayList<>();
                // An empty id means no device filter, the same value loadRecords uses when no
                // device is selected.
                loadedDevices.add(new BackupDevice("", "全部设备"));
                for (int index = 0; array != null && index < array.length(); index++) {
                    JSONObject item = array.optJSONObject(index);
                    if (item == null) continue;
                    String name = item.optString("alias", "");
                    // Label fallback: alias, then defaultName, then the raw deviceId.
                    if (name.isEmpty()) name = item.optString("defaultName", item.optString("deviceId"));
                    loadedDevices.add(new BackupDevice(item.optString("deviceId"), name));
                }
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    // When the account changed during the request, the result is discarded and the
                    // list is fetched again under the new scope.
                    if (!scope.equals(accountScope())) {
                        backupDevicesLoaded = false;
                        loadDevices();
                        return;
                    }
                    devicesScope = scope;
                    devices = loadedDevices;
                    ArrayAdapter<BackupDevice> adapter = new ArrayAdapter<BackupDevice>(this, android.R.layout.simple_spinner_item, devices);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    deviceSpinner.setAdapter(adapter);
                    // setAdapter 会触发一次程序化选中，记下来丢弃，
                    // 只响应用户主动切换，避免进页面就重复查询一次
                    deviceSpinnerReady = false;
                    deviceSpinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {
                            if (!deviceSpinnerReady) {
                                deviceSpinnerReady = true;
                                return;
                            }
                            pageNumber = 1;
                            selectedContacts.clear();
                            loadRecords();
                        }

                        @Override
                        public void onNothingSelected(android.widget.AdapterView<?> parent) {
                        }
                    });
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    // Clearing the flag lets the next loadDevices call, for example on the next
                    // resume, try again; after an account change that call is made at once, as on
                    // success.
                    backupDevicesLoaded = false;
                    if (!scope.equals(accountScope())) {
                        loadDevices();
                        return;
                    }
                    resultStatus.setText(error.getMessage());
                });
            }
        });
    }

    private boolean backupDevicesNeedRefresh(String scope) {
        // True only when a list was loaded before under a different scope; before the first
        // success it is always false.
        return !devicesScope.isEmpty() && !devicesScope.equals(scope);
    }

    /**
     * Requests the current page for the current filters and shows it only if this is still the
     * latest request and the account is unchanged.
     */
    private void loadRecords() {
        final int revision = ++recordRequestRevision;
        recordsLoading = true;
        // The old page is cleared before the request, so the page checkbox and the restore button
        // work only on records that have finished loading.
        pageRecords.clear();
        recordsPanel.removeAllViews();
        resultStatus.setText("正在读取云端备份…");
        // With recordsLoading set, this disables paging and restore and leaves the loading text
        // unchanged.
        updateSelectedStatus();
        final int page = pageNumber;
        final String type = types[typeSpinner.getSelectedItemPosition()];
        BackupDevice device = (BackupDevice) deviceSpinner.getSelectedItem();
        final String deviceId = device == null ? "" : device.id;
        final String phone = phoneInput.getText().toString().trim();
        final String keyword = keywordInput.getText().toString().trim();
        // The SIM label filter is sent only for SMS; other types always send an empty value.
        final String simLabel = "SMS".equals(type) ? lineInput.getText().toString().trim() : "";
        appliedDeviceId = deviceId;
        appliedPhone = phone;
        appliedKeyword = keyword;
        final String scope = accountScope();
        executor.execute(() -> {
            try {
                // A missing "data" object is treated as an empty page with total 0 rather than as
                // an error.
                JSONObject data = new BackupApiClient(this).listRecords(type, deviceId, phone, keyword, page, 50, simLabel).optJSONObject("data");
                JSONArray array = data == null ? null : data.optJSONArray("records");
                final int loadedTotal = data == null ? 0 : data.optInt("total");
                final List<JSONObject> loadedRecords = new ArrayList<>();
                for (int index = 0; array != null && index < array.length(); index++) {
                    JSONObject item = array.optJSONObject(index);
                    if (item != null) loadedRecords.add(item);
                }
                runOnUiThread(() -> {
                    // A response from an older request, or one arriving after destruction, changes
                    // nothing on screen.
                    if (revision != recordRequestRevision || isDestroyed()) return;
                    // When the account changed mid-request, everything from the old account is
                    // cleared and recordScope keeps its old value, so the next selection or
                    // restore attempt sees the mismatch and reloads.
                    if (!scope.equals(accountScope())) {
                        selectedContacts.clear();
                        pageRecords.clear();
                        recordsPanel.removeAllViews();
                        recordsLoading = false;
                        total = 0;
                        updateSelectedStatus();
                        resultStatus.setText("账号已切换，已清除旧账号的备份数据");
                        return;
                    }
                    recordsLoading = false;
                    recordScope = scope;
                    // total is updated before renderRecords because renderRecords calls
                    // updateRestoreVisibility, which reads it.
                    total = loadedTotal;
                    pageRecords = loadedRecords;
                    renderRecords(type, loadedRecords);
                    updateSelectedStatus();
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    if (revision != recordRequestRevision || isDestroyed()) return;
                    // On failure the page stays empty with total 0, which hides pagination and
                    // disables restore until the next load.
                    recordsLoading = false;
                    total = 0;
                    updateSelectedStatus();
                    resultStatus.setText("读取失败：" + error.getMessage());
                });
            }
        });
    }

    /**
     * Rebuilds the list as a divider plus one row per record, laid out by type; contact rows carry
     * checkboxes tied to selectedContacts.
     */
    private void renderRecords(String type, List<JSONObject> records) {
        recordsPanel.removeAllViews();
        for (JSONObject item : records) {
            View divider = new View(this);
            divider.setBackgroundColor(SyncUi.color(this, SyncUi.BORDER));
            LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, SyncUi.dp(this, 1));
            dividerParams.topMargin = SyncUi.dp(this, 12);
            recordsPanel.addView(divider, dividerParams);
            LinearLayout rowContent = SyncUi.column(this, 0);
            rowContent.setPadding(0, SyncUi.dp(this, 8), 0, 0);
            if ("SMS".equals(type)) {
                rowContent.addView(text(item.optString("messageBody"), SyncUi.BODY_SIZE, SyncUi.TEXT));
                // SMS rows show the body, with number, device, time, receiving number and SIM kept
                // in a collapsed section behind a toggle.
                addDetails(rowContent,
                        text("对方号码：" + emptyHint(item.optString("originatingAddress")) + "\n" +
                                emptyHint(item.optString("deviceName")) + " · " + formatTime(item.optLong("receivedAt")), 13, SyncUi.MUTED),
                        text("本机号码：" + emptyHint(item.optString("receivingNumber")) + "\nSIM：" + emptyHint(item.optString("simLabel")), 13, SyncUi.MUTED));
            } else if ("CONTACT".equals(type)) {
                final String selectionKey = String.valueOf(item.optLong("id"));
                CheckBox contactSelect = new CheckBox(this);
                contactSelect.setText(emptyHint(item.optString("displayName")) + "  " + emptyHint(item.optString("phoneNumber")));
                contactSelect.setTextSize(16);
                contactSelect.setTextColor(SyncUi.color(this, SyncUi.TEXT));
                // The checked state is set before the listener is attached, so rebuilding the list
                // never changes the selection.
                contactSelect.setChecked(selectedContacts.containsKey(selectionKey));
                contactSelect.setOnCheckedChangeListener((button, checked) -> {
                    // A tap on a row listed under a different account drops all selections and
                    // reloads instead of selecting a record from the old account.
                    if (!recordScope.equals(accountScope())) {
                        selectedContacts.clear();
                        loadRecords();
                        return;
                    }
                    if (checked) selectedContacts.put(selectionKey, item);
                    else selectedContacts.remove(selectionKey);
                    updateSelectedStatus();
                });
                rowContent.addView(contactSelect);
                rowContent.addView(text(emptyHint(item.optString("deviceName")) + " · " + formatTime(item.optLong("dataUpdatedAt")), 13, SyncUi.MUTED));
            } else {
                rowContent.addView(text(emptyHint(item.optString("phoneNumber")) + " · " + callType(item.optInt("callType")), SyncUi.BODY_SIZE, SyncUi.TEXT));
                rowContent.addView(text(emptyHint(item.optString("deviceName")) + "\n" + formatTime(item.optLong("calledAt")) + " · 通话 " + item.optLong("durationSeconds") + " 秒", 13, SyncUi.MUTED));
            }
            recordsPanel.addView(rowContent);
        }
        // Shows the empty-result message after the loop has added nothing.
        if (records.isEmpty()) recordsPanel.addView(text("当前筛选没有备份记录", 15, SyncUi.MUTED));
        updateRestoreVisibility();
    }

    /**
     * Puts the preview and a toggle link in one row and adds the details view below it; details
     * start hidden and the link text switches between 更多 and 收起.
     */
    private void addDetails(LinearLayout rowContent, TextView preview, TextView details) {
        TextView disclosure = SyncUi.actionText(this, "更多", view -> {
            boolean visible = details.getVisibility() == View.VISIBLE;
            details.setVisibility(visible ? View.GONE : View.VISIBLE);
            ((TextView) view).setText(visible ? "更多" : "收起");
        });
        disclosure.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        disclosure.setMinHeight(SyncUi.dp(this, 34));
        disclosure.setTextSize(14);
        LinearLayout previewRow = new LinearLayout(this);
        previewRow.setGravity(Gravity.CENTER_VERTICAL);
        previewRow.addView(preview, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        previewRow.addView(disclosure, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        rowContent.addView(previewRow);
        details.setVisibility(View.GONE);
        rowContent.addView(details);
    }

    /**
     * Adds or removes only the records on the current page, leaving selections on other pages
     * untouched; it has no effect while loading or for non-contact types.
     */
    private void selectCurrentPage(boolean checked) {
        if (recordsLoading) return;
        String type = types[typeSpinner.getSelectedItemPosition()];
        if (!"CONTACT".equals(type)) return;
        if (!recordScope.equals(accountScope())) {
            selectedContacts.clear();
            loadRecords();
            return;
        }
        for (JSONObject record : pageRecords) {
            String selectionKey = String.valueOf(record.optLong("id"));
            if (checked) selectedContacts.put(selectionKey, record);
            else selectedContacts.remove(selectionKey);
        }
        // Re-rendering makes each row checkbox show the new selection; as in renderRecords, the
        // state is set before the listeners are attached, so nothing fires again.
        renderRecords("CONTACT", pageRecords);
        updateSelectedStatus();
    }

    /**
     * Checks the account, the selection and the busy state, asks for confirmation, then requests
     * permission if needed before restoring.
     */
    private void confirmContactRestore() {
        if (recordsLoading || restoringContacts) return;
        if (!recordScope.equals(accountScope())) {
            selectedContacts.clear();
            loadRecords();
            Toast.makeText(this, "账号已切换，请重新选择联系人", Toast.LENGTH_SHORT).show();
            return;
        }
        if (selectedContacts.isEmpty()) {
            Toast.makeText(this, "请先选择联系人", Toast.LENGTH_SHORT).show();
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("恢复联系人")
                .setMessage("将所选 " + selectedContacts.size() + " 个联系人新增到本机。已存在相同姓名和号码的联系人会跳过，不会覆盖现有联系人。")
                .setPositiveButton("继续", (dialog, which) -> {
                    restoringAllContacts = false;
                    // When this returns false, a permission prompt is showing and the restore
                    // continues from onRequestPermissionsResult using restoringAllContacts.
                    if (!PermissionHelper.requestContactWriteIfNeeded(this, REQUEST_CONTACT_RESTORE)) return;
                    restoreSelectedContacts();
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * total comes from the last successful load; restoring everything is refused when there is
     * nothing to restore or more than 5000 matches, and the button is disabled over 5000 as well.
     */
    private void confirmRestoreAllMatching() {
        if (recordsLoading || restoringContacts || ContactRestoreHelper.Runner.isRunning() || total <= 0) return;
        // 单次恢复数量上限
        if (total > 5000) {
            Toast.makeText(this, "一次最多恢复5000条，请先缩小筛选范围", Toast.LENGTH_LONG).show();
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("恢复全部筛选结果")
                .setMessage("将当前筛选出的全部 " + total + " 个联系人新增到本机。已存在相同姓名和号码的联系人会跳过，不会覆盖现有联系人。")
                .setPositiveButton("继续", (dialog, which) -> {
                    restoringAllContacts = true;
                    if (!PermissionHelper.requestContactWriteIfNeeded(this, REQUEST_CONTACT_RESTORE)) return;
                    restoreAllMatchingContacts();
                })
                .setNegativeButton("取消", null)
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_CONTACT_RESTORE) return;
        // The restore runs only if both read and write contact permissions are now held; otherwise
        // nothing is started and a toast explains why.
        if (PermissionHelper.hasPermissions(this, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)) {
            if (restoringAllContacts) restoreAllMatchingContacts();
            else restoreSelectedContacts();
        } else Toast.makeText(this, "需要联系人读写权限才能恢复", Toast.LENGTH_LONG).show();
    }

    /**
     * Restores every contact matching the last applied filters through the runner's own query, not
     * just the loaded page, scoped to the account the records were listed under.
     */
    private void restoreAllMatchingContacts() {
        if (restoringContacts || ContactRestoreHelper.Runner.isRunning() || !recordScope.equals(accountScope())) return;
        restoringContacts = true;
        updateSelectedStatus();
        resultStatus.setText("正在读取全部筛选联系人…");
        // The runner reports progress text through the first callback and the inserted and skipped
        // counts plus an error message through the second, along with the scope it ran under.
        ContactRestoreHelper.Runner.runLocalQuery(this, recordScope,
                appliedDeviceId, appliedPhone, appliedKeyword,
                detail -> {
                    // Activity 销毁后不再刷新界面
                    if (!isDestroyed()) resultStatus.setText(detail);
                },
                (scope, inserted, skipped, errorMessage) -> onLocalRestoreFinished(scope, inserted, skipped, errorMessage));
    }

    /**
     * Hands the runner all selected contacts from every page and shares its completion handling
     * with restore-all.
     */
    private void restoreSelectedContacts() {
        if (restoringContacts || ContactRestoreHelper.Runner.isRunning() || !recordScope.equals(accountScope())) return;
        restoringContacts = true;
        updateSelectedStatus();
        // The values are copied into a new list, so later selection changes on screen do not
        // change the set being restored.
        ArrayList<JSONObject> items = new ArrayList<>(selectedContacts.values());
        ContactRestoreHelper.Runner.runLocal(this, recordScope, items,
                detail -> {
                    if (!isDestroyed()) resultStatus.setText(detail);
                },
                (scope, inserted, skipped, errorMessage) -> onLocalRestoreFinished(scope, inserted, skipped, errorMessage));
    }

    /**
     * Reports the outcome of either restore path, then clears the selection and reloads the page
     * so the status text and buttons reflect the finished state.
     */
    private void onLocalRestoreFinished(String scope, int inserted, int skipped, String errorMessage) {
        if (isDestroyed()) return;
        restoringContacts = false;
        // When the account changed during the restore, the old account's data is cleared and no
        // result toast is shown.
        if (!scope.equals(accountScope())) {
            selectedContacts.clear();
            pageRecords.clear();
            recordsPanel.removeAllViews();
            resultStatus.setText("账号已切换，已停止恢复并清除旧账号数据");
            return;
        }
        // With no error, 3 inserted and 2 skipped, this shows 恢复完成：新增 3 个，跳过 2 个; a non-empty
        // errorMessage switches the prefix and is appended after a semicolon.
        Toast.makeText(this, (errorMessage.isEmpty() ? "恢复完成：新增 " : "恢复未全部完成：新增 ") + inserted + " 个，跳过 " + skipped + " 个" + (errorMessage.isEmpty() ? "" : "；" + errorMessage), Toast.LENGTH_LONG).show();
        selectedContacts.clear();
        loadRecords();
    }

    private String accountScope() {
        // A change to any of base URL, username or token, including only a new token, counts as a
        // different account and invalidates loaded devices, records and selections.
        return SyncPreferences.getBaseUrl(this) + "|" + SyncPreferences.getUsername(this) + "|" + SyncPreferences.getToken(this);
    }

    private String emptyHint(String value) {
        // Null and empty strings both show the placeholder 未提供.
        return value == null || value.isEmpty() ? "未提供" : value;
    }

    private String formatTime(long timestamp) {
        // Zero or negative timestamps show 时间未知; other values are milliseconds since the epoch,
        // formatted in the device's default time zone.
        if (timestamp <= 0) return "时间未知";
        return DateFormat.format("yyyy-MM-dd HH:mm", timestamp).toString();
    }

    private String callType(int code) {
        // Codes 1 to 7 follow the numbering of Android's CallLog.Calls type constants; any other
        // code, including a missing one read as 0, shows 其他.
        switch (code) {
            case CallLog.Calls.INCOMING_TYPE:
                return "呼入";
            case CallLog.Calls.OUTGOING_TYPE:
                return "呼出";
            case CallLog.Calls.MISSED_TYPE:
                return "未接";
            case CallLog.Calls.VOICEMAIL_TYPE:
                return "语音留言";
            case CallLog.Calls.REJECTED_TYPE:
                return "已拒接";
            case CallLog.Calls.BLOCKED_TYPE:
                return "已拦截";
            case CallLog.Calls.ANSWERED_EXTERNALLY_TYPE:
                return "其他设备接听";
            default:
                return "其他";
        }
    }

    /**
     * These four helpers only pass this activity to the matching SyncUi builders.
     */
    private EditText input(String hint) {
        return SyncUi.input(this, hint);
    }

    private LinearLayout labelled(String label, View field) {
        return SyncUi.labelledControl(this, label, field);
    }

    private TextView text(String value, int sizeSp, int color) {
        return SyncUi.text(this, value, sizeSp, color);
    }

    private Button button(String label, boolean primary, View.OnClickListener listener) {
        return SyncUi.button(this, label, primary, listener);
    }

    /**
     * The SIM input is shown only for SMS (position 0); restore controls only for contacts
     * (position 1), and restore-all only when the total exceeds one page of 50.
     */
    private void updateRestoreVisibility() {
        if (lineControl != null) lineControl.setVisibility(typeSpinner.getSelectedItemPosition() == 0 ? View.VISIBLE : View.GONE);
        boolean contact = typeSpinner != null && typeSpinner.getSelectedItemPosition() == 1;
        if (restoreButton != null) restoreButton.setVisibility(contact ? View.VISIBLE : View.GONE);
        if (restoreAllButton != null) restoreAllButton.setVisibility(contact && total > 50 ? View.VISIBLE : View.GONE);
        if (selectPage != null) selectPage.setVisibility(contact ? View.VISIBLE : View.GONE);
    }

    private void updateSelectedStatus() {
        boolean contact = typeSpinner.getSelectedItemPosition() == 1;
        // Rounds the page count up: total 120 gives 169 / 50 = 3 pages; total 0 gives 1
        // internally, but the text then shows 0/0.
        int totalPages = Math.max(1, (total + 49) / 50);
        // While loading, the loading message set by loadRecords stays visible instead of the
        // counts.
        if (!recordsLoading) {
            resultStatus.setText("共 " + total + " 条 · 第 " + (total > 0 ? pageNumber : 0) + "/" +
                    (total > 0 ? totalPages : 0) + " 页" + (contact ? " · 已选 " + selectedContacts.size() + " 条" : ""));
        }
        previousButton.setEnabled(!recordsLoading && pageNumber > 1);
        nextButton.setEnabled(!recordsLoading && pageNumber * 50 < total);
        pagination.setVisibility(total > 50 ? View.VISIBLE : View.GONE);
        // A restore still running in the background, even one started by an earlier instance,
        // keeps both restore buttons disabled.
        boolean restoring = restoringContacts || ContactRestoreHelper.Runner.isRunning();
        restoreButton.setEnabled(!recordsLoading && !restoring && !selectedContacts.isEmpty());
        restoreButton.setText(restoring ? "正在恢复…" : "恢复到本机");
        if (restoreAllButton != null) {
            restoreAllButton.setVisibility(contact && total > 50 ? View.VISIBLE : View.GONE);
            restoreAllButton.setEnabled(!recordsLoading && !restoring && total <= 5000);
        }
        selectPage.setEnabled(!recordsLoading && !pageRecords.isEmpty());
        updatingPageSelection = true;
        // The checkbox is checked only when the page is non-empty and every record on it is
        // selected; the guard flag keeps this update from reaching selectCurrentPage.
        selectPage.setChecked(!pageRecords.isEmpty() && pageRecords.stream()
                .allMatch(record -> selectedContacts.containsKey(String.valueOf(record.optLong("id")))));
        updatingPageSelection = false;
    }

    /**
     * Device spinner entry; ArrayAdapter shows its toString, so the spinner lists names while
     * loadRecords reads the id.
     */
    private static class BackupDevice {
        final String id;
        final String name;

        BackupDevice(String id, String name) {
            this.id = id;
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
