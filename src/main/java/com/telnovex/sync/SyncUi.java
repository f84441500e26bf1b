/*
 * Static builders for the programmatic screens, all sharing one light palette. Every color goes
 * through color(), which swaps known light values for dark ones when SyncPreferences.isDarkEntries
 * is true, so callers always pass the light constant. The pieces nest: page wraps a root column,
 * section appends a titled card to that root, and input, button, setting and labelledControl fill
 * the card. StateListDrawable and ColorStateList pick the first matching state, so each list
 * orders disabled first and the empty default last.
 */
package com.telnovex.sync;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

final class SyncUi {
    /**
     * Text sizes are in sp, because TextView.setTextSize(float) uses scaled pixels.
     */
    static final int TITLE_SIZE = 18;
    static final int BODY_SIZE = 16;
    static final int HINT_SIZE = 14;
    /**
     * color() matches these by exact int equality, so any other value passes through unchanged.
     */
    static final int PAGE = Color.rgb(245, 247, 251);
    static final int TEXT = Color.rgb(31, 41, 55);
    static final int MUTED = Color.rgb(93, 107, 130);
    static final int BLUE = Color.rgb(34, 114, 200);
    static final int BORDER = Color.rgb(225, 231, 240);

    private SyncUi() {
    }

    /**
     * Returns the input in light mode. In dark mode BLUE becomes 0xFF8AB4F8, and both WHITE and
     * 0xFFF8FAFC become 0xFF202020. An unlisted value such as rgb(148,163,184) is returned as is.
     */
    static int color(Context context, int color) {
        if (!SyncPreferences.isDarkEntries(context)) {
            return color;
        }
        if (color == PAGE) return 0xFF111111;
        if (color == TEXT) return 0xFFEEEEEF;
        if (color == MUTED) return 0xFFB7B7BD;
        if (color == BLUE) return 0xFF8AB4F8;
        if (color == BORDER) return 0xFF363638;
        if (color == Color.WHITE || color == 0xFFF8FAFC) return 0xFF202020;
        return color;
    }

    /**
     * setTheme only affects views inflated afterwards, so call this before building content. Light
     * mode keeps the manifest theme. The returned flag lets the caller branch without reading
     * preferences again.
     */
    static boolean prepareAppearance(Activity activity, boolean subTheme) {
        boolean dark = SyncPreferences.isDarkEntries(activity);
        if (dark) {
            activity.setTheme(subTheme
                    ? R.style.SyncDarkSubTheme
                    : R.style.EntriesQuickTheme);
        }
        return dark;
    }

    static void paintSystemBars(Activity activity) {
        Window window = activity.getWindow();
        int page = color(activity, PAGE);
        boolean dark = SyncPreferences.isDarkEntries(activity);
        window.setBackgroundDrawable(new ColorDrawable(page));
        window.setStatusBarColor(page);
        window.setNavigationBarColor(page);
        View decor = window.getDecorView();
        int flags = decor.getSystemUiVisibility();
        // Dark mode clears both light-bar flags so system icons draw light on the dark bars. Light
        // mode sets them so the icons draw dark.
        decor.setSystemUiVisibility(dark
                ? flags & ~(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR)
                : flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
    }

    static int dp(Context context, int value) {
        // Rounds dp to pixels. At density 2.75, 18dp is 49.5, which rounds to 50px.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * 卡片、输入框和按钮共用的圆角表面。
     */
    static GradientDrawable surface(Context context, int fill, int radiusDp, boolean bordered) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color(context, fill));
        drawable.setCornerRadius(dp(context, radiusDp));
        if (bordered) {
            // The border is always 1dp in the mapped BORDER color.
            drawable.setStroke(dp(context, 1), color(context, BORDER));
        }
        return drawable;
    }

    /**
     * 主操作的禁用、按压与焦点状态背景；非主操作返回 null。
     */
    static StateListDrawable interactiveBackground(Context context, boolean filledAction) {
        // Only filled actions get a state background. styleAction always passes true.
        if (!filledAction) {
            return null;
        }
        StateListDrawable states = new StateListDrawable();
        // The dark colors are raw values not in color()'s table, so surface() keeps them as they
        // are. This branch has no hovered state, so a hovered view shows the default fill.
        if (SyncPreferences.isDarkEntries(context)) {
            states.addState(new int[]{-android.R.attr.state_enabled},
                    surface(context, 0xFF262626, 8, false));
            states.addState(new int[]{android.R.attr.state_pressed},
                    surface(context, 0xFF304363, 8, false));
            states.addState(new int[]{android.R.attr.state_focused},
                    surface(context, 0xFF304363, 8, false));
            states.addState(new int[]{}, surface(context, 0xFF25344D, 8, false));
            return states;
        }
        // Disabled is listed first so a disabled view never shows the pressed or focused fill. The
        // empty set last is the fallback.
        states.addState(new int[]{-android.R.attr.state_enabled},
                surface(context, Color.rgb(241, 245, 249), 8, false));
        states.addState(new int[]{android.R.attr.state_pressed},
                surface(context, Color.rgb(200, 225, 251), 8, false));
        states.addState(new int[]{android.R.attr.state_focused},
                surface(context, Color.rgb(219, 234, 254), 8, false));
        states.addState(new int[]{android.R.attr.state_hovered},
                surface(context, Color.rgb(219, 234, 254), 8, false));
        states.addState(new int[]{}, surface(context, Color.rgb(232, 242, 255), 8, false));
        return states;
    }

    static LinearLayout column(Context context, int padding) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // The same padding goes on all four sides. column(context, 0) gives a bare vertical box.
        layout.setPadding(dp(context, padding), dp(context, padding),
                dp(context, padding), dp(context, padding));
        return layout;
    }

    /**
     * 白色圆角卡片加浅色描边；深色模式下颜色经 color() 转换。
     */
    static LinearLayout card(Context context) {
        // 18dp padding inside, with a 12dp corner radius and a border.
        LinearLayout card = column(context, 18);
        card.setBackground(surface(context, Color.WHITE, 12, true));
        return card;
    }

    /**
     * 横向操作行，子项之间留 8dp 透明间距。
     */
    static LinearLayout actionRow(Context context) {
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        // The transparent divider gives an 8dp gap between children only, never at the ends. Its
        // 1px height has no visible effect.
        GradientDrawable separator = new GradientDrawable();
        separator.setColor(Color.TRANSPARENT);
        separator.setSize(dp(context, 8), 1);
        row.setDividerDrawable(separator);
        row.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(context, 10);
        row.setLayoutParams(params);
        return row;
    }

    /**
     * Puts a muted hint-size label above the control and forces the control to at least 48dp high.
     */
    static LinearLayout labelledControl(Context context, String label, View control) {
        LinearLayout box = column(context, 0);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(context, 8);
        box.setLayoutParams(params);
        box.addView(text(context, label, HINT_SIZE, MUTED));
        control.setMinimumHeight(dp(context, 48));
        box.addView(control);
        return box;
    }

    /**
     * Returns a new params object on each call, giving a 16dp gap above each card.
     */
    static LinearLayout.LayoutParams cardParams(Context context) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(context, 16);
        return params;
    }

    /**
     * Returns the card so the caller can append content below its title.
     */
    static LinearLayout section(Context context, LinearLayout root, String title) {
        LinearLayout card = card(context);
        card.addView(title(context, title));
        root.addView(card, cardParams(context));
        return card;
    }

    static ScrollView page(Context context, LinearLayout root) {
        ScrollView scrollView = new ScrollView(context);
        // fillViewport stretches a short root to the full height, so the page color fills the
        // screen.
        scrollView.setFillViewport(true);
        scrollView.setFitsSystemWindows(true);
        scrollView.setBackgroundColor(color(context, PAGE));
        scrollView.addView(root);
        return scrollView;
    }

    /**
     * The size is bucketed. 12 renders at 14, 15 at 16, and TITLE_SIZE 18 stays 18.
     */
    static TextView text(Context context, String value, float size, int color) {
        TextView textView = new TextView(context);
        textView.setText(value);
        // 不超过正文字号的尺寸归到提示或正文字号，更大的保持原值。
        textView.setTextSize(size <= HINT_SIZE ? HINT_SIZE : size <= BODY_SIZE ? BODY_SIZE : size);
        textView.setTextColor(color(context, color));
        textView.setPadding(0, dp(context, 4), 0, dp(context, 4));
        textView.setLineSpacing(0, 1.2f);
        textView.setIncludeFontPadding(false);
        return textView;
    }

    /**
     * Builds on text(), then makes it bold and widens the bottom padding to 8dp to separate the
     * title from the card body.
     */
    static TextView title(Context context, String value) {
        TextView textView = text(context, value, TITLE_SIZE, TEXT);
        textView.setTypeface(null, Typeface.BOLD);
        textView.setPadding(0, dp(context, 4), 0, dp(context, 8));
        return textView;
    }

    static EditText input(Context context, String hint) {
        EditText editText = new EditText(context);
        editText.setHint(hint);
        editText.setSingleLine(true);
        editText.setTextSize(BODY_SIZE);
        editText.setTextColor(color(context, TEXT));
        editText.setHintTextColor(color(context, MUTED));
        editText.setMinHeight(dp(context, 48));
        editText.setPadding(dp(context, 12), dp(context, 10), dp(context, 12), dp(context, 10));
        // The focused state replaces the normal border with a BLUE stroke. Every other state uses
        // the plain bordered surface.
        StateListDrawable states = new StateListDrawable();
        GradientDrawable focused = surface(context, Color.WHITE, 8, true);
        focused.setStroke(dp(context, 1), color(context, BLUE));
        states.addState(new int[]{android.R.attr.state_focused}, focused);
        states.addState(new int[]{}, surface(context, Color.WHITE, 8, true));
        editText.setBackground(states);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(context, 8);
        editText.setLayoutParams(params);
        return editText;
    }

    static void styleAction(TextView view, boolean primary) {
        Context context = view.getContext();
        if (primary) {
            // The disabled text color is not in color()'s table, so it stays the same gray in both
            // modes.
            view.setTextColor(new ColorStateList(
                    new int[][]{{-android.R.attr.state_enabled}, {}},
                    new int[]{Color.rgb(148, 163, 184), color(context, BLUE)}));
            view.setBackground(interactiveBackground(context, true));
        } else {
            // Text is MUTED by default, BLUE while pressed or focused, and TEXT while hovered.
            // Disabled takes priority over all of these.
            view.setTextColor(new ColorStateList(
                    new int[][]{
                            {-android.R.attr.state_enabled},
                            {android.R.attr.state_pressed},
                            {android.R.attr.state_focused},
                            {android.R.attr.state_hovered},
                            {}},
                    new int[]{Color.rgb(148, 163, 184), color(context, BLUE),
                            color(context, BLUE),
                            color(context, TEXT), color(context, MUTED)}));
            // With no background and the focus highlight turned off, focus shows only through the
            // text color change.
            view.setBackground(null);
            view.setDefaultFocusHighlightEnabled(false);
        }
        // HINT_SIZE is the default here. button() overrides it afterwards with BODY_SIZE.
        view.setTextSize(HINT_SIZE);
        view.setGravity(Gravity.CENTER);
        view.setMinHeight(dp(context, 48));
        view.setMinWidth(dp(context, 48));
        view.setPadding(dp(context, 12), dp(context, 8), dp(context, 12), dp(context, 8));
        view.setFocusable(true);
        view.setLineSpacing(0, 1.1f);
    }

    /**
     * 整行按钮，primary 为真时使用带底色的主操作样式。
     */
    static Button button(Context context, String value, boolean primary,
                         View.OnClickListener listener) {
        Button button = new Button(context);
        button.setText(value);
        button.setAllCaps(false);
        // View minimums are cleared, and elevation and the state animator are removed so the flat
        // background shows without a shadow. styleAction then sets the 48dp TextView minimums.
        button.setMinimumHeight(0);
        button.setMinimumWidth(0);
        button.setElevation(0);
        button.setStateListAnimator(null);
        styleAction(button, primary);
        // This must come after styleAction, which sets HINT_SIZE.
        button.setTextSize(BODY_SIZE);
        button.setOnClickListener(listener);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(context, 10);
        button.setLayoutParams(params);
        return button;
    }

    /**
     * A borderless secondary action with no layout params, for use inside actionRow.
     */
    static TextView actionText(Context context, String value, View.OnClickListener listener) {
        TextView action = new TextView(context);
        action.setText(value);
        styleAction(action, false);
        action.setOnClickListener(listener);
        return action;
    }

    static Switch setting(Context context, String title, String detail, boolean checked) {
        Switch option = new Switch(context);
        SpannableString label = new SpannableString(
                detail.isEmpty() ? title : title + "\n" + detail);
        // The spans start at title.length()+1 to skip the newline. For title "A" and detail "bc",
        // the label is "A\nbc" and the spans cover indices 2 to 4.
        if (!detail.isEmpty()) {
            label.setSpan(new ForegroundColorSpan(color(context, MUTED)),
                    title.length() + 1, label.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The size is absolute 14dp (dip=true), so only the detail line shrinks.
            label.setSpan(new AbsoluteSizeSpan(HINT_SIZE, true), title.length() + 1, label.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        option.setText(label);
        option.setTextSize(BODY_SIZE);
        option.setTextColor(color(context, TEXT));
        option.setPadding(0, dp(context, 14), 0, dp(context, 14));
        option.setMinHeight(dp(context, 48));
        option.setSwitchPadding(dp(context, 12));
        option.setLineSpacing(dp(context, 2), 1.1f);
        option.setChecked(checked);
        option.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        return option;
    }
}
