/*
 * Shows one of a fixed set of server-hosted calculator pages in a WebView for the session stored
 * in SyncPreferences. On create or on a new intent, acceptIntent reads the stored token and base
 * URL and checks the requested path. openTarget then asks SyncAuthClient, on a worker thread, for
 * a browser ticket URL, and showPage loads it. A generation counter plus a session check drop
 * stale results, and onResume closes the screen once the stored login or server changes. Only
 * same-origin tool pages stay in the WebView; same-origin downloads go to DownloadManager with
 * their cookies.
 */
package com.telnovex.sync;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.URLUtil;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.Objects;
import java.util.Set;

public class WebToolActivity extends Activity {
    static final String EXTRA_TARGET = "target";
    /**
     * Only these paths may be opened, restored or resumed; any other requested value finishes the
     * activity.
     */
    private static final Set<String> ALLOWED_TARGETS = Set.of(
            "/roadAcciCalc", "/workInjuryCalc");
    /**
     * Held weakly so this static never keeps a finished activity alive; each onCreate replaces it,
     * so closeLive only reaches the newest instance.
     */
    private static WeakReference<WebToolActivity> live =
            new WeakReference<WebToolActivity>(null);

    private WebView web;
    /**
     * service and token record the session the current page was built for; currentSession compares
     * them with the stored values.
     */
    private String service = "";
    private String token = "";
    private String target = "/roadAcciCalc";
    /**
     * Bumped by every openTarget and by onDestroy, so a ticket result that carries an older value
     * is discarded.
     */
    private int openGeneration;
    /**
     * Taken from the ticket URL; its scheme and authority are the origin for the link and download
     * checks.
     */
    private Uri webOrigin;

    static void closeLive() {
        WebToolActivity activity = live.get();
        if (activity != null && !activity.isFinishing()) activity.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SyncUi.prepareAppearance(this, false);
        super.onCreate(savedInstanceState);
        live = new WeakReference<WebToolActivity>(this);
        SyncUi.paintSystemBars(this);
        // A path saved before recreation wins over the launching intent's extra, but only if it is
        // still in ALLOWED_TARGETS.
        String savedTarget = savedInstanceState == null
                ? null : savedInstanceState.getString("savedTarget");
        acceptIntent(getIntent(), savedTarget);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so later getIntent calls return the newest request, not the launching one.
        setIntent(intent);
        acceptIntent(intent, null);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        String current = web == null ? null : web.getUrl();
        if (current != null && !service.isEmpty() && current.startsWith(service)) {
            String path = Uri.parse(current).getPath();
            if (path != null && ALLOWED_TARGETS.contains(path)) {
                outState.putString("savedTarget", path);
                return;
            }
        }
        outState.putString("savedTarget", target);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Finishes when the login was cleared or the account or server changed while paused, so a
        // page from an older session is never shown again.
        if (SyncPreferences.getToken(this).isEmpty() || !currentSession()) {
            finish();
            return;
        }
        SyncRuntime.checkForegroundConnection(this);
        if (web != null) web.onResume();
    }

    @Override
    protected void onPause() {
        if (web != null) web.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Incremented before teardown so any in-flight ticket callback sees a mismatched
        // generation and returns.
        openGeneration++;
        destroyWeb();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back steps through the WebView's history before leaving the activity.
        if (web != null && web.canGoBack()) {
            web.goBack();
            return;
        }
        super.onBackPressed();
    }

    private boolean currentSession() {
        return token.equals(SyncPreferences.getToken(this))
                && service.equals(SyncPreferences.getBaseUrl(this));
    }

    private void acceptIntent(Intent intent, String restoredTarget) {
        String latestToken = SyncPreferences.getToken(this);
        String latestService = SyncPreferences.getBaseUrl(this);
        // Without a stored login or server there is nothing to open, so the user is told to sign
        // in and the screen closes.
        if (latestToken.isEmpty() || latestService.isEmpty()) {
            Toast.makeText(this, "请先在示例科技登录", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        String requested = restoredTarget != null
                && ALLOWED_TARGETS.contains(restoredTarget)
                ? restoredTarget : intent.getStringExtra(EXTRA_TARGET);
        if (requested == null || !ALLOWED_TARGETS.contains(requested)) {
            finish();
            return;
        }
        // Same session with a live page: navigates the existing WebView to service + target
        // without a new ticket, and does nothing if the target is unchanged.
        if (latestToken.equals(token) && latestService.equals(service)
                && web != null) {
            if (!requested.equals(target)) {
                target = requested;
                web.loadUrl(service + target);
            }
            return;
        }
        // The session changed or no page exists yet, so the old WebView is dropped and a fresh
        // ticket is requested.
        destroyWeb();
        service = latestService;
        token = latestToken;
        target = requested;
        openTarget();
    }

    private void openTarget() {
        // Plain placeholder shown while the ticket request runs.
        FrameLayout loading = new FrameLayout(this);
        loading.setBackgroundColor(SyncUi.color(this, SyncUi.PAGE));
        setContentView(loading);

        int generation = ++openGeneration;
        // Snapshots taken on the UI thread so the worker uses consistent values even if the fields
        // change meanwhile.
        String loadTarget = target;
        String currentService = service;
        String currentToken = token;
        new Thread(() -> {
            try {
                String ticket = SyncAuthClient.requestBrowserTicket(
                        currentService, loadTarget, currentToken);
                runOnUiThread(() -> {
                    // The ticket is used only if this is still the newest request, the activity is
                    // alive, and the stored session still matches.
                    if (generation != openGeneration || isFinishing()
                            || isDestroyed() || !currentSession()) return;
                    showPage(ticket);
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    if (generation != openGeneration || isFinishing()
                            || isDestroyed() || !currentSession()) return;
                    // An expired login shows a dialog, and both OK and cancelling close the
                    // activity.
                    if (e instanceof SyncAuthClient.LoginExpiredException) {
                        new AlertDialog.Builder(this)
                                .setMessage("登录已失效，请重新登录")
                                .setPositiveButton(android.R.string.ok,
                                        (dialog, which) -> finish())
                                .setOnCancelListener(dialog -> finish())
                                .show();
                    } else {
                        showError();
                    }
                });
            }
        }, "shili-open-tool").start();
    }

    private void showPage(String url) {
        // The origin comes from the ticket URL rather than from service, so the checks below
        // follow the host the ticket actually points to.
        webOrigin = Uri.parse(url);
        WebView page = new WebView(this);
        web = page;
        page.getSettings().setJavaScriptEnabled(true);
        page.getSettings().setDomStorageEnabled(true);
        page.setFocusableInTouchMode(true);
        page.setDownloadListener((downloadUrl, userAgent, disposition,
                                  mimeType, contentLength) -> {
            Uri download = Uri.parse(downloadUrl);
            // Downloads are ignored unless the session is current and the URL has the same scheme
            // and authority as the ticket URL.
            if (!currentSession()
                    || !Objects.equals(webOrigin.getScheme(), download.getScheme())
                    || !Objects.equals(webOrigin.getAuthority(), download.getAuthority())) {
                return;
            }
            try {
                DownloadManager.Request request =
                        new DownloadManager.Request(download);
                // The WebView's cookies are forwarded because DownloadManager fetches the file on
                // its own, outside the WebView.
                String cookie = CookieManager.getInstance().getCookie(downloadUrl);
                if (cookie != null) request.addRequestHeader("Cookie", cookie);
                String fileName = URLUtil.guessFileName(downloadUrl, disposition, mimeType);
                request.setTitle(fileName);
                request.setMimeType(mimeType);
                request.setNotificationVisibility(
                        DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                getSystemService(DownloadManager.class).enqueue(request);
                Toast.makeText(this, "开始下载：" + fileName, Toast.LENGTH_SHORT).show();
            } catch (RuntimeException e) {
                Toast.makeText(this, "下载失败，请重试", Toast.LENGTH_SHORT).show();
            }
        });
        page.setWebViewClient(new WebViewClient() {
            @Override
            public boolean onRenderProcessGone(WebView view,
                                               RenderProcessGoneDetail detail) {
                // Returning true tells the system the renderer crash is handled so the app keeps
                // running; only the WebView currently in use triggers the error panel.
                if (web == view) showError();
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view,
                                                    WebResourceRequest request) {
                Uri next = request.getUrl();
                // Phone links open the dialer; a failure, such as having no dialer, is ignored and
                // the WebView still skips the link.
                if ("tel".equalsIgnoreCase(next.getScheme())) {
                    try {
                        startActivity(new Intent(Intent.ACTION_DIAL, next));
                    } catch (RuntimeException ignored) {
                    }
                    return true;
                }
                if (Objects.equals(webOrigin.getScheme(), next.getScheme())
                        && Objects.equals(webOrigin.getAuthority(), next.getAuthority())) {
                    String path = next.getPath();
                    // Same-origin tool pages stay in the WebView; other pages open externally.
                    if (path != null && (ALLOWED_TARGETS.contains(path)
                            || "/degreeDisability".equals(path)
                            || "/browserLogin".equals(path))) return false;
                    // Other same-origin pages are handed to an external viewer.
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, next));
                    } catch (RuntimeException ignored) {
                    }
                    return true;
                }
                // Links to any other origin also open externally and never load inside the
                // WebView.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, next));
                } catch (RuntimeException ignored) {
                }
                return true;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request,
                                        WebResourceError error) {
                // Only main-frame failures of the current WebView replace the page; subresource
                // errors are ignored.
                if (request.isForMainFrame() && web == view) showError();
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request,
                                            WebResourceResponse response) {
                // Only 5xx responses count as failures; 4xx pages are shown as the server sent
                // them.
                if (request.isForMainFrame() && web == view
                        && response.getStatusCode() >= 500) showError();
            }
        });
        FrameLayout pageHost = new FrameLayout(this);
        pageHost.setFitsSystemWindows(true);
        pageHost.addView(page, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(pageHost);
        page.loadUrl(url);
    }

    private void showError() {
        // Destroying first means late callbacks from the old WebView fail their web == view
        // checks.
        destroyWeb();
        LinearLayout panel = SyncUi.column(this, 24);
        panel.setFitsSystemWindows(true);
        panel.setBackgroundColor(SyncUi.color(this, SyncUi.PAGE));
        panel.addView(SyncUi.title(this, "页面暂时无法打开"));
        panel.addView(SyncUi.text(this, "请检查网络连接后重试。", SyncUi.BODY_SIZE, SyncUi.MUTED));
        // Retry calls openTarget again for the same target, which requests a new ticket and
        // invalidates any earlier pending one.
        panel.addView(SyncUi.button(this, "重试", true, view -> openTarget()));
        setContentView(panel);
    }

    private void destroyWeb() {
        WebView web = this.web;
        // A no-op when no WebView exists, so it is safe to call more than once.
        if (web == null) return;
        // Cleared before destroy so callbacks comparing web == view ignore this instance from now
        // on.
        this.web = null;
        ViewParent parent = web.getParent();
        // Detached from its parent before destroy so the layout no longer holds it.
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(web);
        }
        web.destroy();
    }
}
