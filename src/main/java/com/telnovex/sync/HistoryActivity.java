/*
 * Shows stored sync log records as one selectable text block, either all records or only those of
 * the scope extra, and rebuilds it on every resume. A menu item toggles between wrapped lines and
 * horizontal scrolling. The page recreates itself when the dark-mode preference differs from the
 * one applied at creation.
 */
package com.telnovex.sync;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class HistoryActivity extends Activity {
    /**
     * Both extras are optional: no scope shows every record, and no title shows the default title.
     */
    public static final String EXTRA_SCOPE = "scope";
    public static final String EXTRA_TITLE = "title";
    private LinearLayout panel;
    private ScrollView scroll;
    private String scope;
    /**
     * Holds the result of prepareAppearance from onCreate, so onResume can detect a changed dark
     * preference.
     */
    private boolean appliedDark;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, and its result is kept in appliedDark.
        appliedDark = SyncUi.prepareAppearance(this, true);
        super.onCreate(savedInstanceState);
        SyncUi.paintSystemBars(this);
        scope = getIntent().getStringExtra(EXTRA_SCOPE);
        String title = getIntent().getStringExtra(EXTRA_TITLE);
        setTitle(title == null ? "本机记录" : title);
        configureNavigation();
        scroll = new ScrollView(this);
        scroll.setFitsSystemWindows(true);
        scroll.setBackgroundColor(SyncUi.color(this, SyncUi.PAGE));
        panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(20), dp(20), dp(20), dp(20));
        scroll.addView(panel);
        setContentView(scroll);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resets task exclusion to false each time this page comes to the front.
        SyncPreferences.setTaskExcluded(this, false);
        // A changed preference recreates the page; otherwise the menu label and log are refreshed,
        // so records added while the page was away appear.
        if (appliedDark != SyncPreferences.isDarkEntries(this)) {
            recreate();
        } else {
            invalidateOptionsMenu();
            renderHistory();
        }
    }

    private void renderHistory() {
        // Every render rebuilds from scratch, so repeated calls never stack duplicate blocks.
        panel.removeAllViews();
        LinearLayout block = new LinearLayout(this);
        block.setOrientation(LinearLayout.VERTICAL);
        block.setPadding(dp(16), dp(16), dp(16), dp(16));
        block.setBackground(SyncUi.surface(this, Color.WHITE, 12, true));
        if (SyncPreferences.isLogWrapEnabled(this)) {
            // Wrapped logs scroll vertically with the page's ScrollView.
            panel.addView(block, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
        } else {
            // Without wrapping, the block sits in a horizontal scroller at wrap_content width so
            // long lines widen it; fillViewport lets short content still fill the width.
            HorizontalScrollView horizontal = new RecordScrollView.Horizontal(this);
            horizontal.setFillViewport(true);
            horizontal.addView(block, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT));
            panel.addView(horizontal, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        JSONArray records = scope == null
                ? SyncEventStore.getAll(this)
                : SyncEventStore.getAll(this, scope);
        StringBuilder text = new StringBuilder();
        // Null entries are skipped, and records are joined by single newlines with no trailing
        // newline.
        for (int i = 0; i < records.length(); i++) {
            JSONObject event = records.optJSONObject(i);
            if (event != null) {
                if (text.length() > 0) {
                    text.append("\n");
                }
                text.append(SyncEventStore.formatLog(event));
            }
        }
        // One TextView holds all records, so a text selection can span several records.
        block.addView(logItem(text.toString()));
        // Posted so the scroll runs after layout, which leaves the newest record, the last line,
        // in view.
        scroll.post(() -> scroll.fullScroll(ScrollView.FOCUS_DOWN));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 1 is the wrap toggle, and its label names the mode a tap switches to.
        menu.add(Menu.NONE, 1, Menu.NONE, SyncPreferences.isLogWrapEnabled(this) ? "不换行" : "换行")
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    private void configureNavigation() {
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 1) {
            // The stored preference is flipped first, so both the menu label and logItem read the
            // new value.
            SyncPreferences.setLogWrapEnabled(this, !SyncPreferences.isLogWrapEnabled(this));
            invalidateOptionsMenu();
            renderHistory();
            return true;
        }
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private TextView logItem(String text) {
        TextView item = new TextView(this);
        item.setText(text);
        // Backup logs use 15sp text and all other scopes use 13sp.
        item.setTextSize("BACKUP".equals(scope) ? 15 : 13);
        item.setTextColor(SyncUi.color(this, SyncUi.MUTED));
        item.setTextIsSelectable(true);
        // Horizontal scrolling is on only while wrapping is off, matching the scroller chosen in
        // renderHistory.
        item.setHorizontallyScrolling(!SyncPreferences.isLogWrapEnabled(this));
        item.setPadding(0, 0, 0, 0);
        item.setIncludeFontPadding(false);
        item.setLineSpacing(0f, 1f);
        return item;
    }

    private int dp(int value) {
        // Rounds half up; for example 20 dp at density 2.625 gives 52.5 + 0.5 = 53 px.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

}
