/*
 * Runs one WebSocket sync connection per instance: one realtime singleton and one dedicated backup
 * singleton. It handles connecting, the REGISTER handshake, health probes, backoff reconnects and
 * teardown, and it routes server events to the SMS, email, clipboard, file, history and backup
 * handlers. Connection work runs on a private HandlerThread (connectionHandler), while toasts,
 * delivery watchdogs and debounce timers run on the main looper (handler). Almost all mutable
 * state is guarded by the instance monitor. The `socket` field names the current SocketConnection,
 * and every callback and delayed task first checks `socket == connection`, so events from a
 * replaced connection are dropped. State changes go through updateState. Each realtime-readiness
 * change bumps realtimeGeneration, so callers holding an older generation number are refused.
 */
package com.telnovex.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Telephony;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.work.WorkManager;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 管理 WebSocket 账号连接、注册、重连和事件路由。 */
public class SyncWsClient {
    private static final String TAG = "TelnovexSyncSocket";
    /**
     * Backoff delays in milliseconds, indexed by reconnectAttempt and clamped at the last entry.
     * For example, attempt 0 reconnects at once, attempt 3 waits 8 000 ms, and attempt 6 and every
     * later attempt wait 300 000 ms. scheduleReconnect posts delays of 8 000 ms or less on
     * connectionHandler under a wake lock, and hands longer ones to SyncKeepAliveReceiver alarms.
     */
    private static final long[] RECONNECT_DELAYS =
            {0, 3_000, 5_000, 8_000, 30_000, 60_000, 300_000};
    /**
     * Realtime singleton, created lazily under the class lock in getInstance.
     */
    private static SyncWsClient instance;
    /**
     * Backup singleton, created lazily under the class lock. It has its own socket, thread and
     * state, separate from the realtime one.
     */
    private static SyncWsClient backupInstance;

    /**
     * getState reports LOGGED_OUT whenever the client is stopped and no token is stored, whatever
     * this field holds. CHECKING is treated like CONNECTED by the health code, but isConnected is
     * false during CHECKING, so sends are refused while a probe is outstanding.
     */
    public enum State { LOGGED_OUT, LOGGED_IN_IDLE, WAITING_NETWORK, CONNECTING,
        REGISTERING, CHECKING, CONNECTED, RETRY_DELAY, CLOSED }

    /**
     * Called synchronously from updateState on whichever thread changed state, while the instance
     * lock is held. addListener also calls it once with the current state. A listener that blocks
     * therefore stalls the whole client.
     */
    public interface ConnectionListener { void onStateChanged(State state, String detail); }
    /**
     * Hands one backup reply from the message thread to the thread waiting in sendBackupOperation,
     * guarded by its own monitor. completed is set at most once, and any later completion for the
     * same id is ignored.
     */
    private static class BackupReceipt { JSONObject response; boolean completed; }

    private final Context context;
    /**
     * When true, the instance takes no wake lock, registers no screen receiver, schedules no
     * keep-alive alarms or backoff reconnects, and lets through only SYNC_ACK, SYNC_ERROR and
     * BACKUP_RESULT frames.
     */
    private final boolean dedicatedBackup;
    /**
     * Main-looper handler for toasts, the 30-second SMS and clipboard delivery watchdogs, history
     * debounce and refresh timeouts. disconnect wipes every callback on it at once, so any work
     * meant to survive a disconnect must be posted after disconnect returns.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Looper of a HandlerThread owned by this instance and never quit. It runs connect timeouts,
     * health checks, reconnects, wake-lock release, the manual-stop timeout and socket closing.
     */
    private final Handler connectionHandler;
    /**
     * Partial wake lock that is not reference counted, so a single release drops it however many
     * times it was acquired. It is null for the backup instance or when PowerManager is
     * unavailable, and every user checks for null.
     */
    private final PowerManager.WakeLock keepAliveWakeLock;
    /**
     * Kept as fields so removeCallbacks can cancel the exact runnable that was posted.
     */
    private final Runnable releaseWakeLockRunnable = this::releaseWakeLock;
    private final Runnable finishAlarmTimeout = this::finishWakeupAlarm;
    /**
     * Wakes the connection check when the screen turns on or the user unlocks. It does nothing
     * while stopped or when SyncRuntime no longer wants a connection. It is registered in
     * ensureNetworkCallback and unregistered in disconnect.
     */
    private final BroadcastReceiver screenWake = new BroadcastReceiver() {
        @Override
        public void onReceive(Context receiverContext, Intent intent) {
            String action = intent == null ? null : intent.getAction();
            if (!stopped && SyncRuntime.wantsConnection(receiverContext)
                    && (Intent.ACTION_SCREEN_ON.equals(action)
                    || Intent.ACTION_USER_PRESENT.equals(action))) {
                // Goes through the public checkConnection, which re-posts to connectionHandler and
                // rechecks the stop generation there.
                checkConnection("屏幕亮起自检");
            }
        }
    };
    private final ConnectivityManager connectivityManager;
    /**
     * Waiting backup requests keyed by messageId. It is a concurrent map because backup caller
     * threads add and remove entries without holding the instance lock.
     */
    private final Map<String, BackupReceipt> pendingBackupRequests = new ConcurrentHashMap<>();
    /**
     * Copy-on-write, so updateState can iterate safely while listeners are added or removed during
     * notification.
     */
    private final CopyOnWriteArraySet<ConnectionListener> listeners = new CopyOnWriteArraySet<>();
    /**
     * At most one pending debounced HISTORY_REQUEST runnable per kind ("SMS", "EMAIL"), posted on
     * the main handler. A newer request replaces the older one.
     */
    private final Map<String, Runnable> recentHistoryRequests = new HashMap<>();
    private final Runnable reconnectRunnable = this::runReconnect;
    /**
     * Default-network callback. Its callbacks arrive on a ConnectivityManager thread, so any work
     * that touches connection state is re-posted to connectionHandler.
     */
    private final ConnectivityManager.NetworkCallback networkCallback =
            new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            // True only when a different default network replaces one already known. The first
            // availability after a null default counts as plain availability. When true, the check
            // is forced, so an open socket still bound to the old network is probed at once.
            boolean changed = activeDefaultNetwork != null
                    && !activeDefaultNetwork.equals(network);
            activeDefaultNetwork = network;
            SyncEventStore.add(context, "SYSTEM", "网络可用", networkName(network));
            connectionHandler.post(() -> checkConnection(
                    changed ? "默认网络变更" : "默认网络可用", changed, false));
        }

        @Override
        public void onLost(Network network) {
            // Clears the tracked default only if the lost network is that default. Losing a
            // secondary network leaves it alone.
            if (network != null && network.equals(activeDefaultNetwork)) activeDefaultNetwork = null;
            SyncEventStore.add(context, "SYSTEM", "默认网络已丢失", networkName(network));
            connectionHandler.post(() -> {
                synchronized (SyncWsClient.this) {
                    // Closes the current socket only if no internet-capable active network
                    // remains. Losing a network that has already been replaced as default
                    // therefore does not tear the connection down.
                    if (!hasNetwork() && !stopped && socket instanceof SocketConnection) {
                        onSocketClosed((SocketConnection) socket, "默认网络不可用");
                    }
                }
            });
        }
        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities caps) {
            // Acts only when the client is in WAITING_NETWORK. Capability updates during a normal
            // connection are ignored, and reconnectImmediately checks again that no socket or
            // connect attempt exists.
            if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                synchronized (SyncWsClient.this) {
                    if (state == State.WAITING_NETWORK) {
                        connectionHandler.post(SyncWsClient.this::reconnectImmediately);
                    }
                }
            }
        }
    };

    /**
     * Starts true. connect clears it when a connection is allowed, and disconnect sets it. It is
     * volatile because the screen receiver and onMessage read it.
     */
    private volatile boolean stopped = true;
    /**
     * True from the moment connect creates a socket until register sends REGISTER or the socket
     * closes. It stops connect, reconnects and checks from overlapping with an attempt in flight.
     */
    private boolean connecting;
    private volatile WebSocketClient socket;
    /**
     * Index into RECONNECT_DELAYS. It is reset to 0 by disconnect, resetForLocalEnable,
     * reconnectImmediately, and by a registered connection that stays up for 60 seconds.
     */
    private int reconnectAttempt;
    private boolean reconnectPending;
    /**
     * elapsedRealtime at which the pending reconnect was due. runReconnect logs how late it
     * actually ran.
     */
    private long reconnectDueAt;
    /**
     * Session id of the last connection that closed after registering. It appears only in
     * reconnect and ACK log details.
     */
    private String reconnectFromSession = "";
    /**
     * Completion callback of the keep-alive alarm being handled now. finishWakeupAlarm runs it
     * exactly once, either when the wake lock is released or 8.5 seconds after the alarm.
     */
    private Runnable pendingAlarmFinish;
    private boolean screenWakeRegistered;
    private boolean networkCallbackRegistered;
    /**
     * Seeded from System.nanoTime(). Callers capture it with getRealtimeGeneration and pass it
     * back to sendClipboard or sendRealtimeSms, which refuse it once readiness has changed or
     * local or server records were cleared.
     */
    private volatile long realtimeGeneration = System.nanoTime();
    /**
     * Written only by setRealtimeReady, which also requires a CONNECTED open socket and the local
     * realtime switch.
     */
    private volatile boolean realtimeReady;
    /**
     * Written only by setClipboardPeersReady, which also requires clipboard permission, a
     * connection and the realtime switch.
     */
    private volatile boolean clipboardPeersReady;
    private volatile Network activeDefaultNetwork;
    /**
     * Becomes true after the first time realtime is ready, so later readiness logs say "restored"
     * instead of "ready".
     */
    private boolean realtimeWasReady;
    /**
     * messageId of the last REGISTER. A SYNC_ACK or SYNC_ERROR carrying this id is treated as the
     * registration reply.
     */
    private String registrationMessageId = "";
    /**
     * Ids of SMS_RECEIVE events sent and awaiting SYNC_ACK. It is cleared whenever readiness
     * drops, so drainPendingSms resends those still queued once readiness returns.
     */
    private final Set<String> sendingSms = new HashSet<>();
    /**
     * Single worker thread that reads the SMS inbox outside the instance lock for uploadRecentSms.
     */
    private final ExecutorService recentSmsExecutor = Executors.newSingleThreadExecutor();
    private Runnable registrationTimeout;
    /**
     * Source device whose SMS history is shown. SYNC_HISTORY replies for any other device are
     * dropped. It defaults to the empty string and is also sent in REGISTER.
     */
    private String smsHistoryDevice = "";
    private volatile State state = State.LOGGED_OUT;
    private volatile String stateDetail = "未登录";
    private boolean refreshPending;
    /**
     * Seeded with -2000 so the 2-second throttle in resyncAllRecords lets the first refresh
     * through even just after boot. For example, at elapsedRealtime 500, 500 - (-2000) = 2500 ≥
     * 2000.
     */
    private long lastRefreshAt = -2000L;
    /**
     * Bumped by every refresh start, finish, pause and disconnect. Delayed refresh timeouts and
     * toasts that captured an older value do nothing.
     */
    private long refreshVersion;
    /**
     * messageId of the outstanding email-source HISTORY_REQUEST. It is cleared by the reply, a
     * matching SYNC_ERROR, the 12-second timeout, pause or disconnect.
     */
    private String emailSourcesRequestId = "";
    /**
     * Id of the PHONE_SYNC_STOP awaiting a reply. An empty value means none is in flight.
     */
    private String manualStopId = "";
    private Runnable manualStopTimeout;
    private Consumer<Boolean> manualStopResult;
    /**
     * lastCode, lastCodeTime and activatedMessages deduplicate verification-code activation within
     * codeScope, which is "baseUrl|username". A change of scope resets all three.
     */
    private String lastCode = "";
    private long lastCodeTime;
    private String codeScope = "";
    /**
     * Keeps insertion order so activateCode can drop the oldest id once more than 512 are stored.
     */
    private final LinkedHashSet<String> activatedMessages = new LinkedHashSet<>();

    public static synchronized SyncWsClient getInstance(Context context) {
        if (instance == null) {
            // Uses the application context, so the singleton never keeps an Activity alive.
            instance = new SyncWsClient(context.getApplicationContext(), false);
        }
        return instance;
    }

    /** 备份专用连接独立于实时连接。 */
    public static synchronized SyncWsClient getBackupInstance(Context context) {
        if (backupInstance == null) {
            backupInstance = new SyncWsClient(context.getApplicationContext(), true);
        }
        return backupInstance;
    }

    private SyncWsClient(Context context, boolean dedicatedBackup) {
        this.context = context;
        this.dedicatedBackup = dedicatedBackup;
        // Each instance gets its own looper thread, so realtime and backup connection work never
        // queue behind each other.
        HandlerThread thread = new HandlerThread(
                dedicatedBackup ? "sync-backup-connection" : "sync-connection");
        thread.start();
        connectionHandler = new Handler(thread.getLooper());
        PowerManager powerManager = context.getSystemService(PowerManager.class);
        // Only the realtime instance keeps the device awake for probes and reconnects.
        if (!dedicatedBackup && powerManager != null) {
            keepAliveWakeLock = powerManager.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK, "telnovex_sync:keepalive");
            keepAliveWakeLock.setReferenceCounted(false);
        } else {
            keepAliveWakeLock = null;
        }
        connectivityManager = context.getSystemService(ConnectivityManager.class);
        // With a stored token the initial state is LOGGED_IN_IDLE instead of LOGGED_OUT, although
        // nothing connects until connect is called.
        if (!SyncPreferences.getToken(context).isEmpty()) {
            state = State.LOGGED_IN_IDLE;
            stateDetail = "已登录未同步";
        }
    }

    public void addListener(ConnectionListener listener) {
        listeners.add(listener);
        // Delivers the current state immediately on the caller's thread, so a new listener never
        // waits for the next change.
        listener.onStateChanged(state, stateDetail);
    }

    public void removeListener(ConnectionListener listener) { listeners.remove(listener); }

    public State getState() {
        // A stopped client with no token reports LOGGED_OUT even if the field still holds CLOSED
        // or another state.
        if (stopped && SyncPreferences.getToken(context).isEmpty()) return State.LOGGED_OUT;
        return state;
    }

    /** 服务端确认设备间同步可用后才返回 true。 */
    public boolean isRealtimeReady() {
        // Reads the volatile socket once, so null and isOpen are checked on the same object even
        // if another thread replaces it.
        WebSocketClient underlying = socket;
        return realtimeReady && !dedicatedBackup && underlying != null
                && underlying.isOpen() && SyncPreferences.isRealtimeEnabled(context);
    }

    public boolean isClipboardReady() {
        return clipboardPeersReady && !dedicatedBackup && isConnected()
                && SyncPreferences.isRealtimeEnabled(context);
    }

    private void setClipboardPeersReady(boolean ready) {
        if (dedicatedBackup) return;
        // Readiness is effective only with a live connection and both local switches.
        // Server-reported readiness alone is never enough.
        boolean next = ready && isConnected() && clipboardEnabled()
                && SyncPreferences.isRealtimeEnabled(context);
        // Does nothing when unchanged, so ClipboardSyncManager is started or stopped only on real
        // transitions.
        if (clipboardPeersReady == next) return;
        clipboardPeersReady = next;
        if (next) {
            ClipboardSyncManager.getInstance(context).start();
        } else {
            // On losing readiness, drops the stored unconfirmed clipboard event for this account,
            // so it is not replayed later.
            context.getSharedPreferences("sync_delivery", Context.MODE_PRIVATE).edit()
                    .remove(accountScope()).apply();
            ClipboardSyncManager.getInstance(context).stop();
        }
    }

    public long getRealtimeGeneration() { return realtimeGeneration; }

    private void setRealtimeReady(boolean value) {
        // Clipboard readiness always drops together with realtime readiness. The two-argument form
        // does not do this, which is why pauseRealtime calls both.
        if (!value) setClipboardPeersReady(false);
        setRealtimeReady(value, "连接已断开或正在重新注册");
    }

    private void setRealtimeReady(boolean value, String pauseDetail) {
        if (dedicatedBackup) return;
        // Effective readiness needs the requested value, a CONNECTED open socket and the realtime
        // switch. During CHECKING this is therefore always false.
        boolean effective = value && isConnected()
                && SyncPreferences.isRealtimeEnabled(context);
        boolean availabilityChanged = realtimeReady != effective;
        // Returns early only when nothing changed and the state is already CONNECTED. In any other
        // state it goes on, and with effective false it clears sendingSms again.
        if (!availabilityChanged && state == State.CONNECTED) return;
        realtimeReady = effective;
        // Any availability flip invalidates generations captured by callers, so SMS or clipboard
        // work begun under the old readiness is refused.
        if (availabilityChanged) realtimeGeneration += 1;
        // Forgets in-flight SMS when not ready, so they stay queued and are resent by
        // drainPendingSms after recovery.
        if (!effective) sendingSms.clear();
        else if (availabilityChanged) {
            try {
                // On becoming ready, first sends queued SMS, then uploads recent inbox messages
                // using the SMS record limit and no server clearAfter. A drain failure is logged
                // and does not block the upload.
                drainPendingSms();
            } catch (Exception e) {
                SyncEventStore.addError(context, "SYSTEM", "待发短信恢复失败", e);
            }
            uploadRecentSms(socket, SyncPreferences.getRecordLimit(context, "SMS"), 0);
        }
        if (availabilityChanged) {
            // Picks the event text from realtimeWasReady. Pauses record pauseDetail, which callers
            // set to explain why.
            String event = effective
                    ? (realtimeWasReady ? "实时同步已恢复" : "实时同步已就绪")
                    : "实时同步已暂停";
            SyncEventStore.add(context, "SYSTEM", event, effective
                    ? "服务端已确认设备间同步可用" : pauseDetail);
            if (effective) realtimeWasReady = true;
        }
    }

    public String getStateDetail() { return stateDetail; }
    /** 结束后台备份会话，关闭专用连接。 */
    public synchronized void finishBackupConnection() {
        // Full teardown through disconnect, which also fails any waiting backup requests with an
        // error response.
        disconnect();
    }

    public synchronized void connect() {
        // The backup instance may always connect. The realtime one may connect only when
        // SyncRuntime wants a connection, and otherwise settles into LOGGED_OUT or CLOSED and
        // leaves stopped unchanged.
        if (dedicatedBackup || SyncRuntime.wantsConnection(context)) {
            stopped = false;
        } else {
            updateState(SyncPreferences.getToken(context).isEmpty()
                    ? State.LOGGED_OUT : State.CLOSED,
                    SyncPreferences.getToken(context).isEmpty() ? "未登录" : "已关闭");
            return;
        }
        // Calling it again while a socket exists or an attempt is in flight does nothing, so
        // connect is safe to call repeatedly.
        if (socket != null || connecting) return;
        // This call is now the attempt, so a queued backoff reconnect and the reconnect alarm are
        // cancelled.
        connectionHandler.removeCallbacks(reconnectRunnable);
        if (!dedicatedBackup) {
            SyncKeepAliveReceiver.cancel(context, SyncKeepAliveReceiver.ACTION_RECONNECT);
        }
        reconnectPending = false;
        // Registers the network callback and screen receiver before the network check, so a later
        // onCapabilitiesChanged can resume from WAITING_NETWORK.
        ensureNetworkCallback();
        if (!hasNetwork()) {
            releaseWakeLock();
            waitForNetwork();
            return;
        }
        String baseUrl = SyncPreferences.getWebSocketUrl(context);
        String token = SyncPreferences.getToken(context);
        // Without a URL or token there is nothing to authenticate with, so the state becomes
        // LOGGED_OUT and no retry is scheduled.
        if (baseUrl.isEmpty() || token.isEmpty()) {
            releaseWakeLock();
            updateState(State.LOGGED_OUT, "未登录");
            return;
        }
        try {
            // The token is URL-encoded into the path. URLEncoder uses form encoding, which turns a
            // space into "+", so "+" is rewritten as "%20". For example, token "a b" becomes
            // "/smsSocket/a%20b".
            URI uri = new URI(baseUrl + "/smsSocket/"
                    + URLEncoder.encode(token, "UTF-8").replace("+", "%20"));
            SocketConnection connection = new SocketConnection(uri);
            // 实时连接关闭库自带的失联检测，由本类的探测负责保活。
            if (!dedicatedBackup) connection.setConnectionLostTimeout(0);
            // socket is assigned before connect so onSocketOpen's `socket == connection` check
            // accepts this connection.
            socket = connection;
            connecting = true;
            updateState(State.CONNECTING, "连接中");
            // Java-WebSocket's connect() returns at once and runs the handshake on its own thread.
            // onOpen, onMessage, onClose and onError arrive on that thread and take the instance
            // lock themselves.
            connection.connect();
            // A 15-second guard on top of the library's 12-second connect timeout. It closes the
            // attempt only if it is still current and still connecting.
            connectionHandler.postDelayed(connection.connectTimeout, 15_000);
        } catch (Exception e) {
            // URI errors or a failed start clear the attempt and go into backoff like any dropped
            // connection.
            socket = null;
            connecting = false;
            SyncEventStore.add(context, "SYSTEM", "Socket 无法启动建连",
                    e.getClass().getSimpleName());
            scheduleReconnect();
        }
    }

    /** 本地开关恢复后立即清理旧冷却，让用户动作优先于退避时间。 */
    public synchronized void resetForLocalEnable() {
        // Drops a pending manual-stop callback without running it and resets backoff to the first
        // delay. It disconnects only when running, and connect must be called again afterwards.
        cancelManualStop();
        reconnectAttempt = 0;
        if (!stopped) disconnect();
    }

    /** 暂停实时同步但保留现有连接。 */
    synchronized void pauseRealtime() {
        // Leaves the socket open but abandons the pending refresh, the outstanding email request
        // and the debounced history requests.
        refreshPending = false;
        refreshVersion += 1;
        emailSourcesRequestId = "";
        for (Runnable request : recentHistoryRequests.values()) {
            handler.removeCallbacks(request);
        }
        recentHistoryRequests.clear();
        // Both readiness flags are cleared explicitly, because the two-argument setRealtimeReady
        // does not touch clipboard readiness.
        setRealtimeReady(false, "手机已关闭实时同步");
        setClipboardPeersReady(false);
        sendingSms.clear();
        releaseWakeLock();
        // Cancels every keep-alive alarm, including the heartbeat. No idle probes are scheduled
        // until something else schedules them again.
        SyncKeepAliveReceiver.cancelAll(context);
        connectionHandler.removeCallbacks(reconnectRunnable);
        reconnectPending = false;
    }


    /** 通知服务端手动停止同步；2 秒内未收到确认则回报失败。 */
    public synchronized void reportManualStop(Consumer<Boolean> done) {
        // A still-pending earlier stop request is dropped here and its callback never runs.
        cancelManualStop();
        // A stop can be reported only on an open realtime connection that finished registration
        // (non-empty session) and advertised the health protocol. Otherwise false is delivered on
        // the main looper.
        if (!(socket instanceof SocketConnection) || !socket.isOpen()
                || ((SocketConnection) socket).serverSessionId.isEmpty()
                || !((SocketConnection) socket).healthProtocol) {
            handler.post(() -> done.accept(false));
            return;
        }
        try {
            // onMessage matches the reply by this id. SYNC_ACK completes with true and SYNC_ERROR
            // with false.
            manualStopId = UUID.randomUUID().toString();
            manualStopResult = done;
            ((SocketConnection) socket).send(createEvent("PHONE_SYNC_STOP", new JSONObject()
                    .put("keepStandby", false), manualStopId).toString());
            manualStopTimeout = () -> {
                synchronized (SyncWsClient.this) { completeManualStop(false); }
            };
            // If no reply arrives within 2 seconds the timeout completes with false. The result
            // always reaches the consumer on the main looper.
            connectionHandler.postDelayed(manualStopTimeout, 2_000);
        } catch (Exception e) {
            completeManualStop(false);
        }
    }

    private void completeManualStop(boolean confirmed) {
        // Reads the callback before cancelManualStop clears it. A second completion finds null and
        // does nothing, so the consumer runs at most once.
        Consumer<Boolean> callback = manualStopResult;
        cancelManualStop();
        if (callback != null) handler.post(() -> callback.accept(confirmed));
    }

    private void cancelManualStop() {
        if (manualStopTimeout != null) connectionHandler.removeCallbacks(manualStopTimeout);
        manualStopTimeout = null;
        manualStopId = "";
        manualStopResult = null;
    }

    public synchronized void disconnect() {
        // If already stopped in CLOSED or LOGGED_OUT, the existing detail is kept. For example, a
        // server rejection message set after an earlier disconnect survives a repeated disconnect.
        boolean preserveClosedDetail = stopped
                && (state == State.CLOSED || state == State.LOGGED_OUT);
        String closedDetail = preserveClosedDetail ? stateDetail : "";
        refreshPending = false;
        emailSourcesRequestId = "";
        refreshVersion += 1;
        // Removes every main-looper callback: SMS and clipboard watchdogs, refresh and email
        // timeouts and queued toasts.
        handler.removeCallbacksAndMessages(null);
        // Wakes any thread blocked in sendBackupOperation with an error response instead of
        // letting it run out its timeout.
        failBackupRequests("连接已关闭，请重新执行备份");
        sendingSms.clear();
        for (Runnable request : recentHistoryRequests.values()) {
            handler.removeCallbacks(request);
        }
        recentHistoryRequests.clear();
        // stopped is set and socket cleared before the socket is closed. The library's onClose
        // then fails the `socket != connection` check in onSocketClosed, and no reconnect is
        // scheduled.
        stopped = true;
        connecting = false;
        reconnectPending = false;
        reconnectAttempt = 0;
        registrationMessageId = "";
        connectionHandler.removeCallbacks(reconnectRunnable);
        if (!dedicatedBackup) SyncKeepAliveReceiver.cancelAll(context);
        cancelRegistrationTimeout();
        cancelManualStop();
        releaseWakeLock();
        WebSocketClient closing = socket;
        if (closing instanceof SocketConnection) {
            SocketConnection connection = (SocketConnection) closing;
            socket = null;
            connectionHandler.removeCallbacks(connection.healthCheck);
            connectionHandler.removeCallbacks(connection.connectTimeout);
            // Graceful close with a 2-second forced fallback, unlike onSocketClosed, which aborts
            // at once.
            releaseSocket(connection, false);
        }
        // The next registration reports its first default network as plain availability, not a
        // change.
        activeDefaultNetwork = null;
        if (networkCallbackRegistered && connectivityManager != null) {
            try { connectivityManager.unregisterNetworkCallback(networkCallback); }
            catch (Exception ignored) {}
            networkCallbackRegistered = false;
        }
        if (screenWakeRegistered) {
            try { context.unregisterReceiver(screenWake); }
            catch (Exception ignored) {}
            screenWakeRegistered = false;
        }
        // The final state depends only on whether a token is still stored, unless an earlier
        // closed detail is being kept.
        State closedState = SyncPreferences.getToken(context).isEmpty()
                ? State.LOGGED_OUT : State.CLOSED;
        updateState(closedState, closedDetail.isEmpty()
                ? (closedState == State.LOGGED_OUT ? "未登录" : "已关闭") : closedDetail);
    }

    public boolean isConnected() {
        WebSocketClient currentSocket = socket;
        // CHECKING counts as not connected, so every send path refuses to send while a probe is
        // outstanding.
        return state == State.CONNECTED && currentSocket != null && currentSocket.isOpen();
    }

    /** 确认实时连接绑定的账号和服务地址没有随设置变化。 */
    public boolean hasAuthenticatedConnection() {
        // True only when the CONNECTED realtime socket was opened with the token and base URL
        // currently saved. After a login or server change it stays false until a new connection
        // registers.
        return !dedicatedBackup && state == State.CONNECTED
                && socket instanceof SocketConnection
                && socket.isOpen()
                && ((SocketConnection) socket).authenticatedToken
                        .equals(SyncPreferences.getToken(context))
                && ((SocketConnection) socket).authenticatedService
                        .equals(SyncPreferences.getBaseUrl(context));
    }

    /** 等待专用备份连接完成注册，供备份流程投递操作和收取结果。 */
    public boolean waitForBackupConnection(long timeoutMillis) {
        // Blocks the calling thread. It polls every 100 ms until registration completes or the
        // timeout passes.
        connect();
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (!isConnected() && System.currentTimeMillis() < deadline) {
            State current = getState();
            // Gives up early when the connection has ended for good, for example after a backup
            // disconnect or a missing token.
            if (current == State.CLOSED || current == State.LOGGED_OUT) return false;
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the caller can still see it.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return isConnected();
    }

    public boolean send(String type, JSONObject data) {
        // Public sends use the realtime path with a fresh random messageId. Backup traffic uses
        // sendBackupOperation.
        return send(type, data, UUID.randomUUID().toString(), false);
    }

    private String accountScope() {
        // "baseUrl|username". It is the key for the stored clipboard event, the account prefix for
        // clear marks in sync_clear, and the tag scope for file work.
        return SyncPreferences.getBaseUrl(context) + "|" + SyncPreferences.getUsername(context);
    }

    private boolean clipboardEnabled() {
        // Clipboard sync needs both its own switch and an authorized Shizuku bridge.
        return SyncPreferences.isClipboardRealtimeEnabled(context)
                && ShizukuClipboardBridge.getInstance(context).isAuthorized();
    }

    public synchronized String sendClipboard(JSONObject data, long generation) {
        // Refuses a stale generation or missing readiness and returns null, so the caller can tell
        // the clip was not taken.
        if (generation != realtimeGeneration || !isClipboardReady()
                || !clipboardEnabled()) return null;
        String messageId = UUID.randomUUID().toString();
        try {
            // Because isClipboardReady already requires a connection, replayed is normally false
            // when this runs.
            data.put("replayed", !isConnected());
            JSONObject event = createEvent("CLIPBOARD", data, messageId);
            // One slot per account: a new clip overwrites an unconfirmed older one. The ":local"
            // timestamp lets flushPendingClipboard drop events older than 10 minutes.
            context.getSharedPreferences("sync_delivery", Context.MODE_PRIVATE).edit()
                    .putString(accountScope(), event.toString())
                    .putLong(accountScope() + ":local", System.currentTimeMillis()).apply();
            flushPendingClipboard();
            // Returns the messageId once the event is stored, whether or not the flush managed to
            // send it.
            return messageId;
        } catch (Exception e) {
            SyncEventStore.addError(context, "SYSTEM", "保存待同步剪贴板失败", e);
            return null;
        }
    }

    /**
     * Sends the stored clipboard event for the current account, if any. Delivery is confirmed when
     * confirmClipboard removes it on SYNC_ACK.
     */
    private synchronized void flushPendingClipboard() throws Exception {
        if (!isClipboardReady() || !clipboardEnabled()) return;
        SharedPreferences prefs = context.getSharedPreferences("sync_delivery", Context.MODE_PRIVATE);
        String scope = accountScope();
        String raw = prefs.getString(scope, "");
        if (raw.isEmpty()) return;
        JSONObject event = new JSONObject(raw);
        // Events stored more than 10 minutes ago are discarded unsent. For example, stored at t
        // and flushed at t + 660 000 ms gives 660 000 > 600 000, so the event is removed.
        if (System.currentTimeMillis() - prefs.getLong(scope + ":local", 0) > 10 * 60_000) {
            prefs.edit().remove(scope).apply();
            return;
        }
        String messageId = event.getString("messageId");
        JSONObject data = event.getJSONObject("data");
        // The stored copy is rewritten with replayed=true before sending, so any later resend of
        // this event is marked as a replay. The frame sent now keeps the original data.
        JSONObject replayEvent = new JSONObject(event.toString());
        replayEvent.getJSONObject("data").put("replayed", true);
        prefs.edit().putString(scope, replayEvent.toString()).apply();
        // The watchdog compares against this exact text. Confirmation or a newer clip changes the
        // stored value and makes the watchdog stand down.
        String expectedEvent = replayEvent.toString();
        if (!send("CLIPBOARD", data, messageId, false)) return;
        WebSocketClient current = socket;
        handler.postDelayed(() -> {
            synchronized (SyncWsClient.this) {
                // Does nothing if the socket or account changed or the event was confirmed or
                // replaced within the 30 seconds.
                if (socket != current || !scope.equals(accountScope())
                        || !expectedEvent.equals(prefs.getString(scope, ""))) return;
                // If the connection is fine but clipboard readiness was lost, the event is dropped
                // instead of blaming the connection.
                if (isConnected() && !isClipboardReady()) {
                    prefs.edit().remove(scope).apply();
                    SyncEventStore.add(context, "SYSTEM", "剪贴板发送已取消",
                            "实时同步已暂停");
                    return;
                }
                // An unconfirmed clip on a still-ready connection is treated as a dead connection,
                // which leads to backoff and re-registration.
                onSocketClosed((SocketConnection) current, "剪贴板确认超时");
            }
        }, 30_000L);
    }

    private void confirmClipboard(String messageId) throws Exception {
        SharedPreferences prefs = context.getSharedPreferences("sync_delivery", Context.MODE_PRIVATE);
        String raw = prefs.getString(accountScope(), "");
        // Removes the stored event only when the ACK id matches it, so a late ACK for an older
        // clip cannot remove a newer one.
        if (!raw.isEmpty() && messageId.equals(new JSONObject(raw).optString("messageId"))) {
            prefs.edit().remove(accountScope()).apply();
        }
    }

    private void completeBackupRequest(String messageId, JSONObject data) {
        BackupReceipt request = pendingBackupRequests.get(messageId);
        // Ids with no waiter are ignored. SYNC_ERROR replies for non-backup messages pass through
        // here too.
        if (request == null) return;
        synchronized (request) {
            if (request.completed) return;
            request.response = data;
            request.completed = true;
            request.notifyAll();
        }
    }

    private void failBackupRequests(String reason) {
        if (pendingBackupRequests.isEmpty()) return;
        try {
            JSONObject error = new JSONObject().put("error", reason);
            // Each request gets the same error object. A request already completed keeps its real
            // response.
            for (String messageId : pendingBackupRequests.keySet()) {
                completeBackupRequest(messageId, error);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** 同步发送一条备份操作，并等待对应结果。 */
    public JSONObject sendBackupOperation(String type, JSONObject data) {
        String messageId = UUID.randomUUID().toString();
        BackupReceipt request = new BackupReceipt();
        // The receipt is registered before sending, so a reply that arrives before the wait begins
        // is still captured.
        pendingBackupRequests.put(messageId, request);
        // Uses the backup path, which skips the realtime switch but still needs a CONNECTED open
        // socket. On failure it returns null at once.
        if (!send(type, data, messageId, true)) {
            pendingBackupRequests.remove(messageId);
            return null;
        }
        synchronized (request) {
            // BACKUP_SNAPSHOT_COMPLETE may take up to 180 seconds, every other operation 20
            // seconds. After the timeout the method returns null.
            long timeout = "BACKUP_SNAPSHOT_COMPLETE".equals(type) ? 180_000 : 20_000;
            long deadline = System.currentTimeMillis() + timeout;
            while (!request.completed && System.currentTimeMillis() < deadline) {
                try {
                    // Waits at least 1 ms, because Object.wait(0) would wait without limit.
                    request.wait(Math.max(1, deadline - System.currentTimeMillis()));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        pendingBackupRequests.remove(messageId);
        // Returns null on timeout or interrupt, an object with "error" on failure or disconnect,
        // and otherwise the BACKUP_RESULT data.
        return request.response;
    }

    public boolean hasLocalSms(JSONObject local) {
        // Uses the same "local:" key that sendRealtimeSms records under, so an SMS already
        // recorded for this device is recognized.
        return SyncEventStore.hasLocalSms(
                context, "local:" + smsMessageId(local.optString("sourceId")), local);
    }

    /** 返回 true 表示该短信已提交发送并等待服务端确认。 */
    public synchronized boolean sendRealtimeSms(JSONObject sms, long generation) {
        // Refuses a stale generation, inactive realtime or a disabled SMS switch, so an SMS
        // captured under old conditions is not queued.
        if (generation != realtimeGeneration || !SyncRuntime.canSyncRealtime(context)
                || !SyncPreferences.isSmsRealtimeEnabled(context)) return false;
        // An SMS already recorded locally is neither queued nor copied a second time.
        if (hasLocalSms(sms)) return false;
        // The deterministic id from smsMessageId lets the server and the local queue recognize a
        // resend of the same inbox row.
        String messageId = smsMessageId(sms.optString("sourceId"));
        try {
            // An SMS captured while disconnected is marked replayed and will not trigger code
            // copying when it is delivered later.
            sms.put("replayed", !isConnected());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        // It is queued and recorded before any send is tried, so the message persists even if
        // sending fails now.
        SyncEventStore.queueSms(context, messageId, sms);
        SyncEventStore.recordMessage(context, "local:" + messageId,
                "SMS", "实时短信待发送",
                "本机 · " + sms.optString("address") + " · "
                        + sms.optString("simLabel",
                        "订阅 " + sms.optInt("subscriptionId", -1))
                        + "\n" + sms.optString("body"),
                "messageId=" + messageId
                        + "；deviceId=" + SyncPreferences.getDeviceId(context)
                        + "\n" + sms.toString(), sms.optLong("receivedAt"), false,
                SyncPreferences.getDeviceId(context),
                SyncPreferences.getAlias(context));
        // 重放的短信不触发验证码复制。
        if (!sms.optBoolean("replayed")) {
            activateCode(extractCode(sms.optString("body")),
                    sms.optLong("receivedAt"), messageId);
        }
        try {
            drainPendingSms();
        } catch (Exception e) {
            SyncEventStore.addError(context, "SYSTEM", "待发短信处理失败", e);
        }
        // True only if drainPendingSms sent this id in this call. False means it stays queued for
        // a later drain.
        return sendingSms.contains(messageId);
    }

    private synchronized boolean send(String type, JSONObject data, String messageId,
            boolean backup) {
        // Backup sends skip the realtime switch, while realtime sends are always refused on the
        // backup instance. Every send needs a CONNECTED open socket.
        if ((!backup && (!SyncPreferences.isRealtimeEnabled(context) || dedicatedBackup))
                || !isConnected()) return false;
        // Clipboard and SMS frames also need their specific readiness, so nothing leaks out while
        // the server reports sync paused.
        if ("CLIPBOARD".equals(type) && !isClipboardReady()) return false;
        if (("SMS_RECEIVE".equals(type) || "SMS_RECENT_UPLOAD".equals(type))
                && !isRealtimeReady()) return false;
        try {
            // Java-WebSocket's send throws when the socket is not open. Any failure is treated as
            // a dead connection, closed and retried through backoff.
            socket.send(createEvent(type, data, messageId).toString());
            return true;
        } catch (Exception e) {
            Log.w(TAG, "发送失败", e);
            SyncEventStore.addError(context, "SYSTEM", "Socket 发送异常：" + type, e);
            if (socket instanceof SocketConnection) {
                onSocketClosed((SocketConnection) socket, "发送失败");
            }
            return false;
        }
    }

    private JSONObject createEvent(String type, JSONObject data, String messageId)
            throws Exception {
        JSONObject event = new JSONObject();
        event.put("type", type);
        event.put("deviceId", SyncPreferences.getDeviceId(context));
        event.put("messageId", messageId);
        // CLIPBOARD events take their timestamp from data.capturedAt, which must be present or
        // getLong throws a JSONException to the caller. All other types use the current time.
        event.put("timestamp", "CLIPBOARD".equals(type)
                ? data.getLong("capturedAt") : System.currentTimeMillis());
        // A null payload is sent as an empty object, as PING and SYNC_PROBE_REPLY do.
        event.put("data", data == null ? new JSONObject() : data);
        return event;
    }

    private void ensureNetworkCallback() {
        // The screen receiver is registered only for the realtime instance, and not exported. The
        // flags keep both registrations one-time until disconnect undoes them.
        if (!dedicatedBackup && !screenWakeRegistered) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_USER_PRESENT);
            ContextCompat.registerReceiver(context, screenWake, filter,
                    ContextCompat.RECEIVER_NOT_EXPORTED);
            screenWakeRegistered = true;
        }
        if (networkCallbackRegistered || connectivityManager == null) return;
        try {
            // Registration failure is logged but not fatal. Reconnects then depend on backoff
            // alarms and screen events instead of network callbacks.
            connectivityManager.registerDefaultNetworkCallback(networkCallback);
            networkCallbackRegistered = true;
        } catch (Exception e) {
            SyncEventStore.addError(context, "SYSTEM", "网络状态监听注册失败", e);
        }
    }

    private boolean hasNetwork() {
        // Without a ConnectivityManager the network is assumed present, so connect still tries.
        if (connectivityManager == null) return true;
        Network network = connectivityManager.getActiveNetwork();
        NetworkCapabilities capabilities = network == null ? null
                : connectivityManager.getNetworkCapabilities(network);
        // Only an active network with INTERNET capability counts. Having an active network object
        // alone is not enough.
        return capabilities != null && capabilities.hasCapability(
                NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    private String networkName(Network network) {
        if (connectivityManager == null) return "网络";
        // Log label only. Wi-Fi is checked before cellular, so a network with both transports is
        // labelled WiFi.
        NetworkCapabilities caps = connectivityManager.getNetworkCapabilities(network);
        if (caps == null) return "网络";
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return "WiFi";
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return "蜂窝网络";
        return "其他网络";
    }

    private String currentNetworkLabel() {
        if (connectivityManager == null) return "未知";
        Network network = connectivityManager.getActiveNetwork();
        NetworkCapabilities caps = network == null ? null
                : connectivityManager.getNetworkCapabilities(network);
        // Used in disconnect and registration logs. It reports "无" when no active network offers
        // INTERNET capability.
        if (caps == null || !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            return "无";
        }
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return "WiFi";
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return "蜂窝";
        return "其他";
    }

    private static String shortId(String value) {
        // First eight characters for logs. Null or empty values give "".
        return value == null || value.isEmpty() ? "" : value.substring(0, Math.min(8, value.length()));
    }

    private synchronized void reconnectImmediately() {
        // Acts only when the realtime client is running and idle with no socket and no attempt.
        // Resetting reconnectAttempt makes the next backoff start at 0 again.
        if (stopped || dedicatedBackup || !SyncRuntime.wantsConnection(context) || socket != null || connecting) return;
        reconnectAttempt = 0;
        connect();
    }

    public void checkConnection(String reason) {
        // The stop generation is captured on the caller's thread. If sync is stopped before the
        // posted task runs, the generations differ and the check is skipped.
        long generation = SyncPreferences.syncStopGeneration(context);
        connectionHandler.post(() -> {
            synchronized (SyncWsClient.this) {
                if (dedicatedBackup || !SyncRuntime.wantsConnection(context)
                        || generation != SyncPreferences.syncStopGeneration(context)) return;
                // A check the runtime still wants also clears stopped, so it can revive a client
                // that was disconnected.
                stopped = false;
                checkConnection(reason, false, false);
            }
        });
    }

    private synchronized void checkConnection(String reason, boolean force, boolean markChecking) {
        // Nothing to check while stopped, connecting or registering. The registration timeout
        // covers REGISTERING.
        if (dedicatedBackup || !SyncRuntime.wantsConnection(context) || stopped || connecting
                || state == State.REGISTERING) return;
        if (socket instanceof SocketConnection && socket.isOpen()) {
            SocketConnection current = (SocketConnection) socket;
            // An open socket is probed only when forced or when the server has been silent for 15
            // seconds or more, and otherwise left alone.
            if (force || needsForegroundProbe(current)) probe(current, reason, true, markChecking);
            return;
        }
        if (socket instanceof SocketConnection) {
            // A closed-but-current socket goes through onSocketClosed, which schedules backoff.
            // With no socket, a reconnect starts immediately.
            onSocketClosed((SocketConnection) socket, reason + "：旧连接已失效");
        } else {
            reconnectImmediately();
        }
    }

    void acquireWakeLock(long timeoutMillis) {
        if (keepAliveWakeLock == null) return;
        // Clamps the hold to 1–15 seconds. For example, 30 000 becomes 15 000 and 500 becomes 1
        // 000.
        long duration = Math.max(1_000, Math.min(timeoutMillis, 15_000));
        // Cancels a queued early release, such as the 1.5-second one after SYNC_PROBE, so it
        // cannot cut this new hold short.
        connectionHandler.removeCallbacks(releaseWakeLockRunnable);
        try {
            keepAliveWakeLock.acquire(duration);
        } catch (RuntimeException ignored) {
        }
    }

    private void finishWakeupAlarm() {
        connectionHandler.removeCallbacks(finishAlarmTimeout);
        // Clears the field before running the callback, so a re-entrant call cannot run it twice.
        Runnable finish = pendingAlarmFinish;
        pendingAlarmFinish = null;
        if (finish != null) finish.run();
    }

    private void releaseWakeLock() {
        connectionHandler.removeCallbacks(releaseWakeLockRunnable);
        // Releasing the wake lock also completes the pending alarm, which ties each alarm's
        // completion to the end of the work it started.
        finishWakeupAlarm();
        if (keepAliveWakeLock == null) return;
        try {
            if (keepAliveWakeLock.isHeld()) keepAliveWakeLock.release();
        } catch (RuntimeException ignored) {
        }
    }

    void onWakeupAlarm(String action, Runnable finish) {
        // The backup instance does not use alarms, so it completes them at once.
        if (dedicatedBackup) {
            if (finish != null) finish.run();
            return;
        }
        connectionHandler.post(() -> {
            synchronized (SyncWsClient.this) {
                // If realtime is no longer active, the alarm is completed without waking anything.
                if (!SyncRuntime.isRealtimeActive(context)) {
                    if (finish != null) finish.run();
                    return;
                }
                // Completes a previous alarm first, so only one completion callback is ever
                // pending.
                finishWakeupAlarm();
                pendingAlarmFinish = finish;
                if (finish != null) {
                    // The 8.5-second fallback matches the wake-lock hold, so the alarm is
                    // completed even if no later release happens.
                    connectionHandler.postDelayed(finishAlarmTimeout, 8_500);
                }
                acquireWakeLock(8_500);
                // A stopped client is reconnected by the alarm through connect, which gates on
                // whether the runtime wants a connection.
                if (stopped) {
                    connect();
                    return;
                }
                // Reconnect alarms start the delayed reconnect only when idle. If another attempt
                // already exists, the lock is simply released.
                if (SyncKeepAliveReceiver.ACTION_RECONNECT.equals(action)) {
                    if (socket == null && !connecting) runReconnect();
                    else releaseWakeLock();
                    return;
                }
                if (socket instanceof SocketConnection
                        && (state == State.CONNECTED || state == State.CHECKING)) {
                    SocketConnection current = (SocketConnection) socket;
                    // Records how late the heartbeat alarm fired. For example, due at 100 000 ms
                    // and handled at 103 500 ms gives lastAlarmDelayMs 3 500, which appears in
                    // disconnect logs.
                    if (current.healthDueAt > 0) {
                        current.lastAlarmDelayMs = Math.max(0,
                                SystemClock.elapsedRealtime() - current.healthDueAt);
                    }
                    runHealthCheck(current);
                } else if (socket == null && !connecting) reconnectImmediately();
                else releaseWakeLock();
            }
        });
    }

    private boolean isWifiActive() {
        if (connectivityManager == null) return false;
        Network network = connectivityManager.getActiveNetwork();
        NetworkCapabilities capabilities = network == null ? null
                : connectivityManager.getNetworkCapabilities(network);
        return capabilities != null && capabilities.hasTransport(
                NetworkCapabilities.TRANSPORT_WIFI);
    }

    private long probeInterval(SocketConnection connection) {
        boolean realtime = SyncPreferences.isRealtimeEnabled(context);
        // Servers without the health protocol are probed every 60 seconds with realtime on and 120
        // seconds with it off. healthV1 servers are probed every 150 seconds on Wi-Fi and 90
        // seconds otherwise.
        if (!connection.healthProtocol) return realtime ? 60_000 : 120_000;
        return isWifiActive() ? 150_000 : 90_000;
    }

    private void scheduleProbe(SocketConnection connection, long delay) {
        // Any earlier handler check and heartbeat alarm are cancelled first, so exactly one health
        // check is pending per connection.
        connectionHandler.removeCallbacks(connection.healthCheck);
        if (!dedicatedBackup) {
            SyncKeepAliveReceiver.cancel(context, SyncKeepAliveReceiver.ACTION_HEARTBEAT);
        }
        // healthDueAt is set on both paths. probe and onWakeupAlarm compare against it to detect
        // expired probes and late alarms.
        connection.healthDueAt = SystemClock.elapsedRealtime() + delay;
        // On the realtime instance, delays over 15 seconds use an alarm that comes back through
        // onWakeupAlarm. Shorter delays, and every backup delay, use connectionHandler.
        if (!dedicatedBackup && delay > 15_000) {
            SyncKeepAliveReceiver.schedule(context, SyncKeepAliveReceiver.ACTION_HEARTBEAT, delay);
        } else {
            connectionHandler.postDelayed(connection.healthCheck, delay);
        }
    }

    private synchronized void runHealthCheck(SocketConnection connection) {
        // A check for a replaced, stopped or non-connected connection only releases the wake lock.
        if (socket != connection || stopped || !SyncRuntime.wantsConnection(context)
                || (state != State.CONNECTED && state != State.CHECKING)) {
            releaseWakeLock();
            return;
        }
        // If a probe is still unanswered when its deadline check fires, the connection is
        // considered dead.
        if (!connection.pendingProbeId.isEmpty()) {
            onSocketClosed(connection, "探测超时：未收到服务端回复");
            return;
        }
        long interval = probeInterval(connection);
        long idle = SystemClock.elapsedRealtime() - connection.lastServerReplyAt;
        // If the server spoke recently, only the remainder of the interval is waited. For example,
        // interval 90 000 with the last reply 60 000 ms ago schedules the next check in 30 000 ms.
        if (connection.lastServerReplyAt != 0 && idle < interval) {
            scheduleProbe(connection, interval - idle);
            releaseWakeLock();
            return;
        }
        probe(connection, "空闲探测", false, false);
    }

    private void probe(SocketConnection connection, String reason, boolean fast,
            boolean markChecking) {
        // With a probe already outstanding, a fast check either declares it expired once
        // healthDueAt has passed or brings its deadline within 5 seconds. A slow check just
        // returns.
        if (!connection.pendingProbeId.isEmpty()) {
            if (fast && SystemClock.elapsedRealtime() >= connection.healthDueAt) {
                onSocketClosed(connection, reason + "：探测等待已过期");
            } else if (fast) {
                if (markChecking && state != State.CHECKING) {
                    updateState(State.CHECKING, "正在检查连接");
                }
                scheduleProbe(connection, Math.min(5_000, Math.max(0,
                        connection.healthDueAt - SystemClock.elapsedRealtime())));
            }
            return;
        }
        // Entering CHECKING pauses realtime through updateState until a reply restores CONNECTED
        // with the server's last reported availability.
        if (markChecking) updateState(State.CHECKING, "正在检查连接");
        // The wake lock covers the probe deadline (5 s fast or 8 s slow) plus 1.5 seconds.
        acquireWakeLock(fast ? 6_500 : 9_500);
        try {
            // A fresh id per probe, so only a PONG echoing this id counts as an answer.
            connection.pendingProbeId = UUID.randomUUID().toString();
            connection.lastProbeSentAt = SystemClock.elapsedRealtime();
            connection.send(createEvent("PING", null, connection.pendingProbeId).toString());
            Log.d(TAG, reason + "已发送，会话=" + connection.serverSessionId
                    + "，消息=" + connection.pendingProbeId);
            // The deadline check runs runHealthCheck, which closes the connection if
            // pendingProbeId is still set.
            scheduleProbe(connection, fast ? 5_000 : 8_000);
        } catch (Exception e) {
            onSocketClosed(connection, "探测发送失败：" + e.getClass().getSimpleName());
        }
    }

    private void confirmServerReply(SocketConnection connection, boolean completeRecovery) {
        confirmServerReply(connection, completeRecovery, true);
    }

    private void confirmServerReply(SocketConnection connection, boolean completeRecovery,
            boolean releaseWake) {
        // Any qualifying server frame counts as liveness and pushes back the next idle probe.
        connection.lastServerReplyAt = SystemClock.elapsedRealtime();
        // Clearing an outstanding probe replaces its short deadline check with a full interval.
        if (!connection.pendingProbeId.isEmpty()) {
            connection.pendingProbeId = "";
            scheduleProbe(connection, probeInterval(connection));
        }
        if (releaseWake) releaseWakeLock();
        // Coming out of CHECKING reapplies the server availability stored on the connection. A
        // refresh that waited on the probe then either runs or ends with the email-only result.
        if (state == State.CHECKING) {
            applyServerAvailability(connection);
            if (completeRecovery && refreshPending) {
                if (isRealtimeReady()) executePendingRefresh();
                else finishRefresh(requestEmailSources() ? "邮箱列表刷新请求已发送；同步已暂停"
                        : "刷新失败：无法更新邮箱列表");
            }
        }
    }

    private void applyServerAvailability(SocketConnection connection) {
        // The server's stored detail becomes the state detail. It is empty when the server
        // reported realtime ready.
        updateState(State.CONNECTED, connection.serverStateDetail);
        setRealtimeReady(connection.serverRealtimeReady, connection.serverStateDetail);
        setClipboardPeersReady(connection.serverClipboardPeersReady);
    }

    private synchronized void scheduleReconnect() {
        // The backup instance, a stopped client or an unwanted connection never backs off. It just
        // releases the wake lock.
        if (stopped || dedicatedBackup || !SyncRuntime.wantsConnection(context)) {
            releaseWakeLock();
            return;
        }
        // Only one reconnect may be pending, and none is scheduled while connected or connecting.
        if (reconnectPending || isConnected() || connecting) return;
        if (!hasNetwork()) {
            releaseWakeLock();
            waitForNetwork();
            return;
        }
        long delay = RECONNECT_DELAYS[
                Math.min(reconnectAttempt, RECONNECT_DELAYS.length - 1)];
        // The delay is chosen before the counter is incremented. For example, the first call after
        // a reset uses 0 ms, then 3 000 ms, 5 000 ms and so on.
        reconnectAttempt += 1;
        reconnectPending = true;
        reconnectDueAt = SystemClock.elapsedRealtime() + delay;
        // For example, a 30 000 ms delay shows "30 秒后重连", and a 0 ms delay shows "正在重新连接".
        updateState(State.RETRY_DELAY, delay == 0 ? "正在重新连接"
                : delay / 1000 + " 秒后重连");
        SyncKeepAliveReceiver.cancel(context, SyncKeepAliveReceiver.ACTION_RECONNECT);
        if (delay <= 8_000) {
            // Short waits stay on the handler with the wake lock held for the delay plus 6
            // seconds, so the connect attempt can start before the device sleeps.
            acquireWakeLock(6_000 + delay);
            connectionHandler.postDelayed(reconnectRunnable, delay);
        } else {
            releaseWakeLock();
            // Long waits release the wake lock and rely on a reconnect alarm, which comes back
            // through onWakeupAlarm.
            SyncKeepAliveReceiver.schedule(context, SyncKeepAliveReceiver.ACTION_RECONNECT, delay);
        }
    }

    private void waitForNetwork() {
        updateState(State.WAITING_NETWORK, "等待网络");
    }

    private void runReconnect() {
        synchronized (SyncWsClient.this) {
            // Cleared before the checks, so a reconnect that is skipped does not leave
            // scheduleReconnect blocked.
            reconnectPending = false;
            if (!stopped && !dedicatedBackup && SyncRuntime.wantsConnection(context)) {
                // Logs how late the reconnect ran compared with reconnectDueAt, together with the
                // attempt number and previous session.
                long delay = Math.max(0, SystemClock.elapsedRealtime() - reconnectDueAt);
                SyncEventStore.add(context, "SYSTEM", "开始重连",
                        "上一会话：" + reconnectFromSession + "；第 " + reconnectAttempt
                                + " 次；延迟 " + delay + " 毫秒");
                connect();
            }
        }
    }

    private synchronized void onSocketOpen(SocketConnection connection) {
        // Runs on the library thread. A connection that is no longer current is closed instead of
        // registered.
        if (socket != connection) {
            connection.close();
            return;
        }
        if (dedicatedBackup || SyncRuntime.wantsConnection(context)) register(connection);
    }

    private boolean register(SocketConnection connection) {
        // Opening ends the connect phase, so the connect timeout is cancelled and connecting is
        // cleared. The registration timeout takes over.
        connectionHandler.removeCallbacks(connection.connectTimeout);
        connectionHandler.removeCallbacks(connection.healthCheck);
        if (!dedicatedBackup) SyncKeepAliveReceiver.cancel(context, SyncKeepAliveReceiver.ACTION_HEARTBEAT);
        connection.pendingProbeId = "";
        connecting = false;
        reconnectPending = false;
        // A new id for each registration. The matching SYNC_ACK or SYNC_ERROR is recognized by it.
        registrationMessageId = UUID.randomUUID().toString();
        try {
            connection.send(createEvent("REGISTER", registerData(), registrationMessageId).toString());
            SyncEventStore.add(context, "SYSTEM", "Socket 已打开", "REGISTER 已发送，等待服务端 ACK");
            updateState(State.REGISTERING, "注册中");
            cancelRegistrationTimeout();
            registrationTimeout = () -> {
                synchronized (SyncWsClient.this) {
                    // The 12-second registration timeout acts only if this connection is still
                    // current and still registering.
                    if (socket == connection && state == State.REGISTERING) {
                        onSocketClosed(connection, "注册超时：12 秒内未收到 REGISTER 确认");
                    }
                }
            };
            connectionHandler.postDelayed(registrationTimeout, 12_000);
            return true;
        } catch (Exception e) {
            SyncEventStore.addError(context, "SYSTEM", "REGISTER 发送失败", e);
            onSocketClosed(connection, "REGISTER 发送失败");
            return false;
        }
    }

    private JSONObject registerData() throws Exception {
        JSONObject data = new JSONObject();
        data.put("clientType", "ANDROID");
        // The server must answer the REGISTER with protocolVersion 2, or onMessage disconnects and
        // stops sync.
        data.put("protocolVersion", 2);
        data.put("fileCursor", FileTransfer.receiveCursor(context));
        data.put("smsRecordLimit", SyncPreferences.getRecordLimit(context, "SMS"));
        data.put("emailRecordLimit", SyncPreferences.getRecordLimit(context, "EMAIL"));
        data.put("clipboardRecordLimit", SyncPreferences.getRecordLimit(context, "CLIPBOARD"));
        data.put("connectionMode", dedicatedBackup ? "BACKUP" : "REALTIME");
        // Feature flags reflect the local switches as they are now. refreshRegistration reconnects
        // so a new REGISTER carries updated flags.
        data.put("smsEnabled", SyncPreferences.isSmsRealtimeEnabled(context)
                && SyncPreferences.isRealtimeEnabled(context));
        data.put("clipboardEnabled", clipboardEnabled()
                && SyncPreferences.isRealtimeEnabled(context));
        data.put("clipboardHistoryEnabled", SyncPreferences.isRealtimeEnabled(context));
        data.put("defaultName", Build.MANUFACTURER + " " + Build.MODEL);
        data.put("alias", SyncPreferences.getAlias(context));
        data.put("aliasChanged", SyncPreferences.isAliasPending(context));
        data.put("lastSmsSequence", SyncPreferences.getLastSmsSequence(context));
        data.put("standby", false);
        // Health-protocol opt-in and connectionId are sent only by the realtime instance. At this
        // point `socket` is the connection being registered.
        if (!dedicatedBackup && socket instanceof SocketConnection) {
            SocketConnection connection = (SocketConnection) socket;
            data.put("connectionHealthV1", true);
            data.put("connectionId", connection.connectionId);
        }
        data.put("smsHistoryDevice", smsHistoryDevice);
        data.put("lastEmailRecordId", SyncPreferences.getLastEmailRecordId(context));
        return data;
    }

    private synchronized void onSocketClosed(SocketConnection connection,
            String reason) {
        // Every path that ends a connection arrives here. Calls for a connection that is no longer
        // current are ignored, so a connection is torn down at most once.
        if (socket != connection) return;
        cancelRegistrationTimeout();
        connectionHandler.removeCallbacks(connection.connectTimeout);
        connectionHandler.removeCallbacks(connection.healthCheck);
        if (!dedicatedBackup) SyncKeepAliveReceiver.cancel(context, SyncKeepAliveReceiver.ACTION_HEARTBEAT);
        // A pending manual stop reports false, and backup waiters receive an error.
        completeManualStop(false);
        failBackupRequests("连接已断开，请重新执行备份");
        boolean hadUnsentEvent;
        try {
            // Whether the library still had outgoing frames queued. It is read before the socket
            // is released and appears in the close log.
            hadUnsentEvent = connection.hasBufferedData();
        } catch (Exception ignored) {
            hadUnsentEvent = false;
        }
        // Detached before the close, so the library's own onClose for this connection hits the
        // stale check above.
        socket = null;
        // Abortive close with code 1006, with no closing handshake.
        releaseSocket(connection, true);
        sendingSms.clear();
        connecting = false;
        // Readiness drops here while state may still read CONNECTED. The updateState in
        // scheduleReconnect or disconnect changes it afterwards.
        setRealtimeReady(false);
        PowerManager powerManager = context.getSystemService(PowerManager.class);
        String powerState = powerManager == null ? "未知"
                : "屏幕可交互=" + powerManager.isInteractive()
                + "，Doze=" + powerManager.isDeviceIdleMode()
                + "，电池优化豁免="
                + powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
        if (!connection.serverSessionId.isEmpty()) {
            reconnectFromSession = connection.serverSessionId;
        }
        long now = SystemClock.elapsedRealtime();
        String lastReply = connection.lastServerReplyAt == 0
                ? "无" : (now - connection.lastServerReplyAt) / 1000 + "s前";
        String lastProbe = connection.lastProbeSentAt == 0 ? "无"
                : (now - connection.lastProbeSentAt) / 1000 + "s前("
                + (connection.pendingProbeId.isEmpty() ? "已回" : "未回") + ")";
        String alarmDelay = connection.lastAlarmDelayMs < 0
                ? "无" : connection.lastAlarmDelayMs + "ms";
        String closeText = dedicatedBackup ? reason
                : reason + "；会话=" + connection.serverSessionId
                + "；连接=" + shortId(connection.connectionId)
                + "；最后回包=" + lastReply + "；最后探测=" + lastProbe
                + "；闹钟延迟=" + alarmDelay
                + "；队列非空=" + hadUnsentEvent + "；网络=" + currentNetworkLabel() + "；" + powerState;
        SyncEventStore.add(context, "SYSTEM", "Socket 已断开", closeText);
        // The backup connection never reconnects on its own. The backup flow must call connect or
        // waitForBackupConnection again.
        if (dedicatedBackup) {
            updateState(State.CLOSED, "备份连接已断开");
            return;
        }
        // TOKEN_REVOKED and DEVICE_REPLACED are detected in the reason text, which onClose builds
        // from the server's close reason.
        if (reason.contains("TOKEN_REVOKED")) {
            disconnect();
            // Posted after disconnect has emptied the main handler, so it still runs. It rechecks
            // that no new socket exists and the same credentials are still saved before clearing
            // the login, so a re-login in between is not wiped.
            handler.post(() -> {
                synchronized (SyncWsClient.this) {
                    if (socket != null
                            || !connection.authenticatedToken
                                    .equals(SyncPreferences.getToken(context))
                            || !connection.authenticatedService
                                    .equals(SyncPreferences.getBaseUrl(context))) {
                        return;
                    }
                    SyncRuntime.setRealtimeEnabled(context, false);
                    SyncPreferences.clearLogin(context);
                    EntryReminders.clear(context);
                    EntryCalendarSync.clear(context);
                    RestoreTaskWorker.schedule(context);
                    SyncTileService.requestRefresh(context);
                    updateState(State.LOGGED_OUT, "登录已失效，请重新登录");
                }
            });
            return;
        }
        if (reason.contains("DEVICE_REPLACED")) {
            disconnect();
            // A replaced device is disconnected and the runtime is stopped instead of retrying.
            SyncRuntime.stopAfterServerRejection(context, "连接被本账号其他连接替换");
            return;
        }
        scheduleReconnect();
    }

    private void releaseSocket(SocketConnection connection, boolean abortive) {
        // Nothing to do if the library already reports the socket closed.
        if (connection.isClosed()) return;
        connectionHandler.post(() -> {
            if (abortive) {
                // 1006 is the WebSocket code for an abnormal closure. closeConnection drops the
                // socket without waiting for the peer.
                connection.closeConnection(CloseFrame.ABNORMAL_CLOSE, "同步连接已失效");
                return;
            }
            connection.close();
            // 关闭握手 2 秒内未完成则强制断开。
            connectionHandler.postDelayed(() -> {
                // After a graceful close, a connection still open 2 seconds later is dropped
                // forcibly.
                if (!connection.isClosed()) connection.closeConnection(CloseFrame.ABNORMAL_CLOSE, "关闭握手超时");
            }, 2_000);
        });
    }

    private synchronized void drainPendingSms() throws Exception {
        // Runs only when realtime is ready, SMS sync is on and the connection is CONNECTED.
        if (!isRealtimeReady() || !SyncPreferences.isSmsRealtimeEnabled(context)
                || !isConnected()) return;
        JSONArray pending = SyncEventStore.pendingSms(context);
        for (int i = 0; i < pending.length(); i++) {
            JSONObject event = pending.getJSONObject(i);
            String messageId = event.getString("messageId");
            // Ids already in flight are skipped, so repeated drains from ACKs or new SMS do not
            // send them again.
            if (sendingSms.contains(messageId)) continue;
            JSONObject data = event.getJSONObject("data");
            // The SMS is marked submitted before the send attempt. If the send fails it stays in
            // the queue for the next drain.
            SyncEventStore.markSmsSubmitted(context, messageId, data);
            if (send("SMS_RECEIVE", data, messageId, false)) {
                sendingSms.add(messageId);
                SyncEventStore.add(context, "SYSTEM", "实时短信已发送", "messageId=" + messageId);
                WebSocketClient current = socket;
                // If no SYNC_ACK removes the id within 30 seconds on the same socket, the
                // connection is closed. Readiness drops, sendingSms empties, and the SMS is resent
                // after reconnect.
                handler.postDelayed(() -> {
                    synchronized (SyncWsClient.this) {
                        if (socket == current && sendingSms.contains(messageId)) {
                            SyncEventStore.add(context, "SYSTEM", "短信确认超时",
                                    "messageId=" + messageId + "；关闭连接后退避重试");
                            onSocketClosed((SocketConnection) current, "短信确认超时");
                        }
                    }
                }, 30_000);
            }
        }
    }

    private synchronized void refreshRecentHistory(String kind) {
        // History requests need a live realtime connection. SMS history also needs the SMS switch.
        if (dedicatedBackup || !isConnected() || !SyncPreferences.isRealtimeEnabled(context)
                || ("SMS".equals(kind) && !SyncPreferences.isSmsRealtimeEnabled(context))) return;
        // Replaces an earlier request of the same kind, so a burst of arrivals produces one
        // HISTORY_REQUEST.
        Runnable previous = recentHistoryRequests.remove(kind);
        if (previous != null) handler.removeCallbacks(previous);
        WebSocketClient current = socket;
        // The socket and selected device are captured, so a request made for an older connection
        // or another source device is dropped when it fires.
        String selectedDevice = smsHistoryDevice;
        Runnable request = () -> {
            synchronized (SyncWsClient.this) {
                recentHistoryRequests.remove(kind);
                if (socket != current || !isConnected()
                        || !selectedDevice.equals(smsHistoryDevice)) return;
                try {
                    JSONObject payload = new JSONObject();
                    payload.put("kind", kind);
                    if ("SMS".equals(kind)) payload.put("sourceDeviceId", selectedDevice);
                    send("HISTORY_REQUEST", payload, UUID.randomUUID().toString(), false);
                } catch (Exception e) {
                    SyncEventStore.addError(context, "SYSTEM", "同步最近记录失败", e);
                }
            }
        };
        recentHistoryRequests.put(kind, request);
        // 合并 250 毫秒内同类的重复请求。
        handler.postDelayed(request, 250L);
    }

    private String smsMessageId(String sourceId) {
        // A name-based (MD5, type 3) UUID of "baseUrl|username|deviceId:sourceId". The same inbox
        // row always yields the same id for one account and device, which keeps resends and local
        // records aligned.
        return UUID.nameUUIDFromBytes((SyncPreferences.getBaseUrl(context)
                + "|" + SyncPreferences.getUsername(context)
                + "|" + SyncPreferences.getDeviceId(context) + ":"
                + sourceId).getBytes(StandardCharsets.UTF_8)).toString();
    }

    private String smsRecordKey(JSONObject event) throws Exception {
        JSONObject data = event.getJSONObject("data");
        String source = event.optString("deviceId");
        // SMS sent from this device use the same "local:" key as sendRealtimeSms. SMS from other
        // devices are keyed by the server's numeric id within the account.
        if (SyncPreferences.getDeviceId(context).equals(source)) {
            return "local:" + smsMessageId(data.optString("sourceId"));
        }
        return "sms:" + SyncPreferences.getBaseUrl(context) + "|"
                + SyncPreferences.getUsername(context) + "|"
                + data.optLong("id");
    }

    private String emailRecordKey(JSONObject data) {
        // Keyed by the server's recordId within the account, so replays update the same local
        // record.
        return "email:" + SyncPreferences.getBaseUrl(context)
                + ":" + SyncPreferences.getUsername(context)
                + ":" + data.optLong("recordId");
    }

    public synchronized void clearLocalRecords() {
        // Bumping the generation refuses SMS or clipboard work captured before the clear.
        realtimeGeneration += 1;
        sendingSms.clear();
        for (Runnable request : recentHistoryRequests.values()) {
            handler.removeCallbacks(request);
        }
        recentHistoryRequests.clear();
        // The unconfirmed clipboard event for this account is dropped with the records.
        context.getSharedPreferences("sync_delivery", Context.MODE_PRIVATE)
                .edit()
                .remove(accountScope())
                .apply();
        SyncEventStore.clearAll(context);
    }

    public synchronized void resyncAllRecords() {
        // Ignored on the backup instance or when realtime is not wanted.
        if (dedicatedBackup || !SyncRuntime.wantsRealtime(context)) return;
        long now = SystemClock.elapsedRealtime();
        // Throttled: at most one pending refresh, and none within 2 seconds of the previous start.
        if (refreshPending || now - lastRefreshAt < 2_000) return;
        lastRefreshAt = now;
        refreshPending = true;
        if (socket instanceof SocketConnection) {
            SocketConnection current = (SocketConnection) socket;
            // An open socket that has been quiet for 15 seconds or more is probed first. The
            // refresh then finishes in confirmServerReply once the server answers.
            if (current.isOpen() && needsForegroundProbe(current)) {
                scheduleRefreshTimeout();
                connectionHandler.post(() -> checkConnection("主动刷新", true, true));
                return;
            }
        }
        // Connected but sync paused: only the email source list can be refreshed. If that request
        // cannot be sent, the refresh fails now.
        if (isConnected() && !isRealtimeReady()) {
            if (!requestEmailSources()) {
                finishRefresh("刷新失败：无法更新邮箱列表");
                return;
            }
        }
        scheduleRefreshTimeout();
        if (isRealtimeReady() && isConnected()) executePendingRefresh();
        else if (isConnected()) finishRefresh("邮箱列表刷新请求已发送；同步已暂停");
        else if (state != State.CONNECTING && state != State.REGISTERING) {
            handler.post(() -> SyncRuntime.resumeRealtimeIfNeeded(context));
        }
    }

    private boolean needsForegroundProbe(SocketConnection connection) {
        // && binds tighter than ||: the result is CHECKING, or CONNECTED with no reply yet or a
        // last reply 15 000 ms or more ago. For example, a reply 10 000 ms ago gives false.
        return state == State.CHECKING || state == State.CONNECTED
                && (connection.lastServerReplyAt == 0
                || SystemClock.elapsedRealtime() - connection.lastServerReplyAt >= 15_000);
    }

    private void scheduleRefreshTimeout() {
        // Captures a new version. Any later finishRefresh or timeout bumps it, so only the most
        // recent timeout can report failure.
        long version = ++refreshVersion;
        handler.postDelayed(() -> {
            synchronized (SyncWsClient.this) {
                if (refreshPending && refreshVersion == version) {
                    finishRefresh("刷新失败：连接超时，请检查网络");
                }
            }
        }, 30_000);
    }

    /** 向服务端请求邮箱列表，12 秒内未回复则提示超时。 */
    private synchronized boolean requestEmailSources() {
        // The id is stored before sending, so a fast SYNC_HISTORY or SYNC_ERROR reply can be
        // matched.
        String messageId = UUID.randomUUID().toString();
        emailSourcesRequestId = messageId;
        try {
            JSONObject data = new JSONObject();
            data.put("kind", "EMAIL");
            // On a failed send the id is cleared at once, so no timeout toast appears later.
            if (!send("HISTORY_REQUEST", data, messageId, false)) {
                emailSourcesRequestId = "";
                return false;
            }
        } catch (JSONException e) {
            emailSourcesRequestId = "";
            return false;
        }
        // After 12 seconds with no reply or error, a toast says the current list is kept. A reply
        // or error clears the id first and the toast is skipped.
        handler.postDelayed(() -> {
            synchronized (SyncWsClient.this) {
                if (messageId.equals(emailSourcesRequestId)) {
                    emailSourcesRequestId = "";
                    Toast.makeText(context, "邮箱列表刷新超时，保留当前列表", Toast.LENGTH_SHORT).show();
                }
            }
        }, 12_000);
        return true;
    }

    private synchronized void executePendingRefresh() {
        // Clears refreshPending first, so this runs once per refresh even if ONLINE_DEVICES
        // arrives again.
        if (!refreshPending || !isRealtimeReady()) return;
        refreshPending = false;
        for (String kind : new String[]{"SMS", "EMAIL", "CLIPBOARD", "FILE"}) {
            try {
                JSONObject data = new JSONObject();
                data.put("kind", kind);
                if ("SMS".equals(kind)) data.put("sourceDeviceId", smsHistoryDevice);
                // The record limit for each kind comes from the user's settings.
                data.put("limit", SyncPreferences.getRecordLimit(context, kind));
                // 只请求本地清空时间之后的记录。
                long localClearAt = context.getSharedPreferences("sync_clear", Context.MODE_PRIVATE)
                        .getLong(accountScope() + ":localClear:" + kind, 0);
                // clearAfter is the last local clear mark for this kind and account, 0 when never
                // cleared.
                data.put("clearAfter", localClearAt);
                // Each kind sends RESYNC_REQUEST. SMS also sends a HISTORY_REQUEST for the
                // selected device, and EMAIL goes through requestEmailSources so its reply has a
                // timeout. The first failure abandons the remaining kinds.
                if (!send("RESYNC_REQUEST", data, UUID.randomUUID().toString(), false)
                        || (("SMS".equals(kind) || "EMAIL".equals(kind))
                        && !("EMAIL".equals(kind)
                        ? requestEmailSources()
                        : send("HISTORY_REQUEST", data, UUID.randomUUID().toString(), false)))) {
                    finishRefresh("刷新失败：连接已断开，请重试");
                    return;
                }
            } catch (Exception e) {
                SyncEventStore.addError(context, "SYSTEM", "刷新失败：" + kind, e);
                finishRefresh("刷新失败：请求发送失败，请重试");
                return;
            }
        }
        finishRefresh("刷新请求已发送");
    }

    private synchronized void finishRefresh(String message) {
        refreshPending = false;
        // Bumps the version, so older refresh timeouts stop and a toast from an older finish is
        // skipped.
        long version = ++refreshVersion;
        handler.post(() -> {
            synchronized (SyncWsClient.this) {
                // Only failure and timeout messages are toasted, on the main looper. Success
                // messages are silent.
                if (refreshVersion == version && (message.startsWith("刷新失败")
                        || message.startsWith("邮箱列表刷新超时"))) {
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public synchronized boolean selectSmsHistoryDevice(String deviceId) {
        // The device is stored even if the request cannot be sent, so later history replies are
        // filtered for it.
        smsHistoryDevice = deviceId;
        try {
            JSONObject data = new JSONObject();
            data.put("kind", "SMS");
            data.put("sourceDeviceId", deviceId);
            return send("HISTORY_REQUEST", data, UUID.randomUUID().toString(), false);
        } catch (Exception e) {
            SyncEventStore.addError(context, "SYSTEM", "切换短信来源失败", e);
            return false;
        }
    }

    private void applyRecordsClear(JSONObject data) {
        // A missing or zero clearVersion always applies. Otherwise a version no newer than the
        // stored mark is skipped. For example, stored 5 and incoming 5 skips, while incoming 6
        // applies.
        long version = data == null ? 0 : data.optLong("clearVersion");
        SharedPreferences marks = context.getSharedPreferences("sync_clear", Context.MODE_PRIVATE);
        String scope = accountScope();
        // Locks on SyncEventStore.class, the same class whose records are cleared here.
        synchronized (SyncEventStore.class) {
            if (version > 0 && version <= marks.getLong(scope, 0)) return;
            // The generation bump refuses SMS and clipboard work captured before the clear.
            realtimeGeneration += 1;
            ClipboardSyncManager.getInstance(context).cancelPendingWrites();
            // A counter per account, incremented by one on every applied clear.
            marks.edit().putLong(scope + ":fileClear",
                    marks.getLong(scope + ":fileClear", 0) + 1).apply();
            SyncEventStore.clearAccountRecords(context);
            context.getSharedPreferences("sync_delivery", Context.MODE_PRIVATE).edit()
                    .remove(scope)
                    .apply();
            sendingSms.clear();
            lastCodeTime = 0;
            lastCode = "";
            activatedMessages.clear();
            // Cancels WorkManager jobs tagged for this account's files.
            WorkManager.getInstance(context)
                    .cancelAllWorkByTag("telnovex-files:" + scope);
            // The mark and the FILE local clear both take the server version. With version 0 they
            // become 0.
            marks.edit()
                    .putLong(scope, version)
                    .putLong(scope + ":localClear:FILE", version)
                    .apply();
        }
    }

    private void uploadRecentSms(WebSocketClient currentSocket, int limit, long clearAfterFromServer) {
        // Uploads only with realtime ready and the SMS switch on.
        if (!isRealtimeReady() || !SyncPreferences.isSmsRealtimeEnabled(context)) return;
        String scope = accountScope();
        long cleared = context.getSharedPreferences("sync_clear", Context.MODE_PRIVATE)
                .getLong(scope, 0);
        long generation = realtimeGeneration;
        // Only messages newer than the latest of the server's clearAfter, the account clear mark
        // and the local SMS clear are read.
        long afterMillis = Math.max(clearAfterFromServer, Math.max(cleared,
                context.getSharedPreferences("sync_clear", Context.MODE_PRIVATE)
                        .getLong(scope + ":localClear:SMS", 0)));
        recentSmsExecutor.execute(() -> {
            try {
                synchronized (SyncWsClient.this) {
                    // The checks are repeated on the executor, because readiness, socket or
                    // account may change before the job runs.
                    if (generation != realtimeGeneration || socket != currentSocket
                            || !isRealtimeReady() || !scope.equals(accountScope())
                            || !SyncPreferences.isSmsRealtimeEnabled(context)) return;
                }
                JSONArray items = new JSONArray();
                String[] projection = {Telephony.Sms._ID, Telephony.Sms.ADDRESS,
                        Telephony.Sms.BODY, Telephony.Sms.DATE, Telephony.Sms.SUBSCRIPTION_ID};
                try (Cursor cursor = context.getContentResolver().query(
                        Telephony.Sms.Inbox.CONTENT_URI, projection,
                        Telephony.Sms.DATE + " > ?",
                        new String[]{String.valueOf(afterMillis)},
                        Telephony.Sms.DATE + " DESC," + Telephony.Sms._ID + " DESC")) {
                    // The limit is clamped to 1–500. For example, 0 reads one message and 1 000
                    // reads 500.
                    while (cursor != null && items.length()
                            < Math.max(1, Math.min(500, limit)) && cursor.moveToNext()) {
                        // Stops early without sending if readiness or the generation changes while
                        // rows are being read.
                        if (generation != realtimeGeneration || !isRealtimeReady()
                                || !SyncPreferences.isSmsRealtimeEnabled(context)) return;
                        JSONObject item = new JSONObject();
                        item.put("sourceId", cursor.getString(0));
                        item.put("address", cursor.getString(1));
                        item.put("body", cursor.getString(2));
                        item.put("receivedAt", cursor.getLong(3));
                        // A missing subscription id is sent as -1.
                        item.put("subscriptionId", cursor.isNull(4) ? -1 : cursor.getInt(4));
                        SmsCardInfo.enrich(context, item);
                        items.put(item);
                    }
                }
                JSONObject data = new JSONObject();
                data.put("items", items);
                synchronized (SyncWsClient.this) {
                    // Sends only if nothing changed during the read, including no new server clear
                    // since the job was queued, so cleared messages are not uploaded again.
                    if (generation != realtimeGeneration || socket != currentSocket
                            || !isRealtimeReady() || !scope.equals(accountScope())
                            || !SyncPreferences.isSmsRealtimeEnabled(context)
                            || cleared != context.getSharedPreferences("sync_clear", Context.MODE_PRIVATE)
                                    .getLong(scope, 0)) return;
                    if (send("SMS_RECENT_UPLOAD", data, UUID.randomUUID().toString(), false)) {
                        SyncEventStore.add(context, "SYSTEM", "最近短信已提交",
                                "读取 " + items.length() + " 条，按来源 ID 更新列表");
                    }
                }
            } catch (Exception e) {
                SyncEventStore.addError(context, "SYSTEM", "读取最近短信失败", e);
            }
        });
    }

    private void cancelRegistrationTimeout() {
        if (registrationTimeout != null) {
            connectionHandler.removeCallbacks(registrationTimeout);
        }
        registrationTimeout = null;
    }

    private synchronized void updateState(State newState, String detail) {
        // Does nothing when both state and detail are unchanged, so listeners are not notified
        // twice.
        if (state == newState && detail.equals(stateDetail)) return;
        state = newState;
        // A refresh waiting for a connection fails once the client drops to WAITING_NETWORK or
        // LOGGED_OUT.
        if (refreshPending && (newState == State.WAITING_NETWORK
                || newState == State.LOGGED_OUT)) {
            finishRefresh("刷新失败：连接失败，请检查网络或登录状态");
        }
        // Any state but CONNECTED forces readiness off. state is assigned first, so
        // setRealtimeReady sees the new state.
        if (newState != State.CONNECTED) setRealtimeReady(false);
        stateDetail = detail;
        // Transient connecting details are not written to the event log.
        if (!detail.isEmpty() && !isTransientConnectionDetail(detail)) {
            SyncEventStore.add(context, "SYSTEM", "Socket 状态", detail);
        }
        if (!dedicatedBackup) {
            // Only the realtime instance updates the foreground notification and quick-settings
            // tile.
            SyncForegroundService.updateConnectionState(context, newState);
            SyncTileService.requestRefresh(context);
        }
        for (ConnectionListener listener : listeners) {
            listener.onStateChanged(newState, detail);
        }
    }

    private static boolean isTransientConnectionDetail(String detail) {
        // Details shown while connecting or waiting for the first device status. updateState keeps
        // them out of the event log.
        return "连接中".equals(detail) || "注册中".equals(detail)
                || "正在重新连接".equals(detail)
                || "已连接，等待设备状态".equals(detail);
    }

    public synchronized void markLoggedInIdle() {
        updateState(State.LOGGED_IN_IDLE, "已登录未同步");
    }

    public synchronized void refreshRegistration() {
        // Re-registers by reconnecting, which also resets backoff. It acts only on a connected
        // realtime client.
        if (!SyncPreferences.isRealtimeEnabled(context) || !isConnected() || dedicatedBackup) return;
        disconnect();
        connect();
    }

    /**
     * One connection attempt. The token and base URL are captured when it is created, and its
     * health fields are read and written only under the outer instance lock.
     */
    private class SocketConnection extends WebSocketClient {
        private final String authenticatedToken = SyncPreferences.getToken(context);
        private final String authenticatedService = SyncPreferences.getBaseUrl(context);
        /**
         * Set from the registration SYNC_ACK. An empty value means the connection never completed
         * registration, and reportManualStop refuses it.
         */
        private volatile String serverSessionId = "";
        private final String connectionId = UUID.randomUUID().toString();
        /**
         * Non-empty while a PING awaits its PONG. A health check that finds it still set closes
         * the connection.
         */
        private String pendingProbeId = "";
        private long lastServerReplyAt;
        private long lastProbeSentAt;
        /**
         * elapsedRealtime at which the next health check is due.
         */
        private long healthDueAt;
        /**
         * True when the server's ACK advertised connectionHealthV1. It enables SYNC_PROBE replies,
         * manual stop and the longer probe intervals.
         */
        private boolean healthProtocol;
        private boolean serverRealtimeReady;
        private boolean serverClipboardPeersReady;
        /**
         * -1 means no heartbeat alarm has been measured on this connection.
         */
        private long lastAlarmDelayMs = -1;
        private String serverStateDetail = "";
        private final Runnable healthCheck = () -> runHealthCheck(this);
        /**
         * Fires only while this connection is still current and still connecting, so it is
         * harmless after open or close.
         */
        private final Runnable connectTimeout = () -> {
            synchronized (SyncWsClient.this) {
                if (socket == this && connecting) {
                    onSocketClosed(this, "建连超时");
                }
            }
        };

        SocketConnection(URI uri) {
            // RFC 6455 draft, no extra headers and a 12-second library connect timeout.
            super(uri, new Draft_6455(), null, 12_000);
        }

        @Override
        public void onOpen(ServerHandshake handshake) { SyncWsClient.this.onSocketOpen(this); }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            // Every close, local or remote, funnels into onSocketClosed with the code and reason.
            // TOKEN_REVOKED and DEVICE_REPLACED are recognized in this text.
            SyncWsClient.this.onSocketClosed(this, "关闭码 " + code + "，"
                    + (reason == null || reason.isEmpty() ? "无原因" : reason)
                    + "；远端发起=" + remote);
        }

        @Override
        public void onError(Exception e) {
            // Errors are handled like closes. A later onClose for the same connection is ignored
            // by the stale check.
            SyncWsClient.this.onSocketClosed(this, "Socket 异常：" + e.getClass().getSimpleName());
        }

        @Override
        public void onMessage(String text) {
            // The whole dispatch runs under the outer lock on the library thread. Each exception
            // is logged and swallowed, so one bad frame does not end the connection.
            synchronized (SyncWsClient.this) {
                if (socket != this || stopped) return;
                try {
                    JSONObject event = new JSONObject(text);
                    String type = event.optString("type");
                    String messageId = event.optString("messageId");
                    if ("PONG".equals(type)) {
                        // Only a PONG echoing the outstanding probe id counts. Others are ignored
                        // and do not even refresh lastServerReplyAt.
                        if (!messageId.isEmpty() && pendingProbeId.equals(messageId)) {
                            confirmServerReply(this, true);
                        }
                        return;
                    }
                    // Server-initiated probes are answered by echoing their messageId, and only on
                    // health-protocol connections.
                    if ("SYNC_PROBE".equals(type) && healthProtocol && !messageId.isEmpty()) {
                        acquireWakeLock(4_000);
                        send(createEvent("SYNC_PROBE_REPLY", null, messageId).toString());
                        // Counts as liveness but keeps the wake lock. The lock is released 1.5
                        // seconds after the reply instead of at once.
                        confirmServerReply(this, true, false);
                        connectionHandler.postDelayed(releaseWakeLockRunnable, 1_500);
                        return;
                    }
                    // Replies to the manual stop are consumed here and not processed further.
                    if (!manualStopId.isEmpty() && manualStopId.equals(messageId)
                            && ("SYNC_ACK".equals(type) || "SYNC_ERROR".equals(type))) {
                        completeManualStop("SYNC_ACK".equals(type));
                        return;
                    }
                    // Data-bearing frames also count as liveness while connected or checking,
                    // which can end a CHECKING state without a PONG.
                    if ((state == State.CONNECTED || state == State.CHECKING)
                            && ("SYNC_ACK".equals(type) || "SYNC_HISTORY".equals(type)
                            || "EMAIL_RECEIVE".equals(type) || "SMS_RECEIVE".equals(type)
                            || "CLIPBOARD".equals(type))) {
                        confirmServerReply(this, true);
                    }
                    // The backup connection accepts only ACKs, errors and backup results.
                    if (dedicatedBackup && !"SYNC_ACK".equals(type)
                            && !"SYNC_ERROR".equals(type) && !"BACKUP_RESULT".equals(type)) {
                        return;
                    }
                    JSONObject payload = event.optJSONObject("data");
                    // Incoming SMS traffic is dropped while realtime is not ready. The server is
                    // expected to replay it later.
                    if (("SMS_RECEIVE".equals(type) || "SMS_RESYNC_REQUEST".equals(type))
                            && !isRealtimeReady()) return;
                    // New (non-replayed) SMS or email arrivals trigger a debounced history refresh
                    // for that kind.
                    if (payload != null && !payload.optBoolean("replayed")) {
                        if ("SMS_RECEIVE".equals(type)) refreshRecentHistory("SMS");
                        if ("EMAIL_RECEIVE".equals(type)) refreshRecentHistory("EMAIL");
                    }
                    // The reply to this connection's REGISTER.
                    if ("SYNC_ACK".equals(type) && registrationMessageId.equals(event.optString("messageId"))) {
                        JSONObject ack = event.optJSONObject("data");
                        // A missing ACK payload or a protocol version other than 2 disconnects.
                        // The realtime instance also stops sync.
                        if (ack == null || ack.optInt("protocolVersion") != 2) {
                            SyncEventStore.add(context, "SYSTEM", "服务端版本不匹配",
                                    "服务端尚未升级到多设备协议，请先更新服务端");
                            disconnect();
                            if (!dedicatedBackup) {
                                SyncRuntime.stopAfterServerRejection(context, "服务端协议版本不匹配");
                            }
                            return;
                        }
                        // The ACK arrived in time, so the 12-second registration timeout is
                        // cancelled.
                        cancelRegistrationTimeout();
                        // 握手确认只证明协议可用；只有连接保持 60 秒才清空退避档位。
                        connectionHandler.postDelayed(() -> {
                            synchronized (SyncWsClient.this) {
                                if (socket == this && isConnected()) {
                                    reconnectAttempt = 0;
                                }
                            }
                        }, 60_000);
                        // A new session starts with realtime and clipboard not ready.
                        // ONLINE_DEVICES supplies the actual availability later.
                        serverSessionId = ack.optString("sessionId");
                        healthProtocol = ack.optBoolean("connectionHealthV1");
                        serverRealtimeReady = false;
                        serverClipboardPeersReady = false;
                        serverStateDetail = "已连接，等待设备状态";
                        // The ACK counts as a server reply, so the first idle probe waits a full
                        // interval.
                        lastServerReplyAt = SystemClock.elapsedRealtime();
                        // Only the realtime connection runs idle health probes.
                        if (!dedicatedBackup) scheduleProbe(this, probeInterval(this));
                        releaseWakeLock();
                        String ackDetail = dedicatedBackup
                                ? "会话=" + serverSessionId + "；连接=" + shortId(connectionId)
                                : "会话=" + serverSessionId
                                + "；连接=" + shortId(connectionId)
                                + "；上一会话=" + reconnectFromSession
                                + "；协议=" + (healthProtocol ? "healthV1" : "旧版")
                                + "；网络=" + currentNetworkLabel()
                                + "；心跳=" + probeInterval(this) / 1000 + "s"
                                + "；Shizuku保活=" + (SyncPreferences.isShizukuKeepAliveEnabled(context)
                                ? "开" : "关")
                                + "；Root保活=" + (SyncPreferences.isRootKeepAliveEnabled(context)
                                ? "开" : "关");
                        SyncEventStore.add(context, "SYSTEM", "Socket 注册成功", ackDetail);
                        // The state becomes CONNECTED, but realtime stays paused until
                        // ONLINE_DEVICES reports readiness.
                        updateState(State.CONNECTED, dedicatedBackup
                                ? "已连接" : "已连接，等待设备状态");
                        if (!dedicatedBackup) {
                            // After registration the realtime client asks for the email source
                            // list at once, if realtime is wanted, and refreshes reminders and
                            // calendar entries.
                            if (SyncRuntime.wantsRealtime(context)) requestEmailSources();
                            EntryReminders.refresh(context);
                            EntryCalendarSync.refresh(context);
                        }
                        // Passes the ACK's alias field to SyncPreferences.acceptAlias.
                        SyncPreferences.acceptAlias(context, ack.optString("alias"));
                    } else if ("WORKBENCH_CHANGED".equals(type)) {
                        // Flags default to true, so a payload without flags refreshes both
                        // reminders and timed tasks.
                        if (payload == null || payload.optBoolean("reminders", true)) {
                            EntryReminders.onWorkbenchChanged(context);
                        }
                        if (payload == null || payload.optBoolean("timedTasks", true)) {
                            EntryCalendarSync.refresh(context);
                        }
                    } else if ("RESTORE_TASK_PENDING".equals(type)) {
                        // 运行页未处理时立即检查恢复任务。
                        if (!BackupRestoreActivity.onRemoteRestorePending()) {
                            // RestoreTaskWorker.checkNow runs only when
                            // BackupRestoreActivity.onRemoteRestorePending returns false.
                            RestoreTaskWorker.checkNow(context);
                        }
                    } else if ("REPLAY_COMPLETE".equals(type)) {
                        // 补播完成通知无需处理。
                    } else if ("SYNC_HISTORY".equals(type)) {
                        // History replies are ignored entirely when realtime is not wanted.
                        if (!SyncRuntime.wantsRealtime(context)) return;
                        JSONObject data = event.getJSONObject("data");
                        String kind = data.optString("kind");
                        if ("EMAIL".equals(kind)) {
                            SyncEventStore.saveEmailSources(context, data.getJSONArray("sources"));
                            // The matching email request is settled, so its 12-second timeout
                            // toast is skipped.
                            if (emailSourcesRequestId.equals(event.optString("messageId"))) {
                                emailSourcesRequestId = "";
                            }
                        }
                        JSONArray items = data.getJSONArray("items");
                        String historyDevice = "SMS".equals(kind)
                                ? data.optString("sourceDeviceId") : "";
                        // SMS history for a device other than the currently selected one is
                        // dropped without touching local records.
                        if ("SMS".equals(kind)
                                && !historyDevice.equals(smsHistoryDevice)) return;
                        // Collects the keys the server returned, so retainRecentRecords can
                        // reconcile local records against them.
                        Set<String> serverKeys = new HashSet<>();
                        // Items are processed from the last array element to the first.
                        for (int i = items.length() - 1; i >= 0; i--) {
                            JSONObject item = items.getJSONObject(i);
                            if ("SMS".equals(kind)) {
                                // 最近短信核对不应重复完成验证码自动流程。
                                item.getJSONObject("data").put("replayed", true);
                                // The key is computed as for live SMS, so own-device history
                                // matches the "local:" records from sendRealtimeSms.
                                serverKeys.add(smsRecordKey(item));
                                handleRemoteSms(item);
                            } else if ("EMAIL".equals(kind)) {
                                JSONObject emailData = item.getJSONObject("data");
                                serverKeys.add(emailRecordKey(emailData));
                                handleEmail(item);
                            } else if ("CLIPBOARD".equals(kind)) {
                                // 历史剪贴板只做展示，不能写入当前系统剪贴板。
                                String sourceDevice = item.optString("deviceName");
                                if (sourceDevice.isEmpty()) {
                                    sourceDevice = item.optString("deviceId");
                                }
                                SyncEventStore.recordClipboard(context, "历史剪贴板",
                                        item.optString("deviceId"),
                                        "来源：" + sourceDevice,
                                        item.optString("content"),
                                        item.optLong("receivedAt"), true);
                            }
                        }
                        // Reconciliation runs only for email, or for SMS with the SMS switch on.
                        // Clipboard history is recorded without reconciliation.
                        if (!dedicatedBackup
                                && SyncPreferences.isRealtimeEnabled(context)
                                && ("EMAIL".equals(kind)
                                || ("SMS".equals(kind)
                                && SyncPreferences.isSmsRealtimeEnabled(context)))) {
                            // 按服务端返回的记录核对本地最近记录。
                            SyncEventStore.retainRecentRecords(context, kind, serverKeys, historyDevice);
                        }
                    } else if ("CLIPBOARD_RESYNC_REQUEST".equals(type)) {
                        // The server asks for the current clipboard again. It is honoured only
                        // when clipboard sync is ready, with the local record limit as the
                        // default.
                        JSONObject data = event.optJSONObject("data");
                        if (isClipboardReady() && data != null) {
                            ClipboardSyncManager.getInstance(context).resyncCurrentClipboard(
                                    data.optInt("limit", SyncPreferences.getRecordLimit(context, "CLIPBOARD")),
                                    data.optLong("clearAfter"));
                        }
                    } else if ("SMS_RESYNC_REQUEST".equals(type)) {
                        // The server's limit defaults to 20 and its clearAfter is combined with
                        // the local clear marks in uploadRecentSms.
                        uploadRecentSms(this, event.getJSONObject("data").optInt("limit", 20),
                                event.getJSONObject("data").optLong("clearAfter"));
                    } else if ("SYNC_RECORDS_CLEARED".equals(type)) {
                        applyRecordsClear(event.optJSONObject("data"));
                    } else if ("SMS_RECEIVE".equals(type)) {
                        // Live SMS from any device, including replays of this device's own
                        // messages.
                        handleRemoteSms(event);
                    } else if ("SYNC_ERROR".equals(type)) {
                        JSONObject error = event.optJSONObject("data");
                        // SYNC_PAUSED pauses realtime but keeps the connection CONNECTED, with an
                        // explanatory detail.
                        if (!dedicatedBackup && error != null && "SYNC_PAUSED".equals(error.optString("code"))) {
                            setRealtimeReady(false, "服务端已暂停设备间同步");
                            if (isConnected()) updateState(State.CONNECTED, "同步已暂停");
                        }
                        // An error for the outstanding email request settles it and toasts that
                        // the current list is kept.
                        if (!emailSourcesRequestId.isEmpty()
                                && emailSourcesRequestId.equals(event.optString("messageId"))) {
                            emailSourcesRequestId = "";
                            handler.post(() -> Toast.makeText(context,
                                    "邮箱列表刷新失败，保留当前列表", Toast.LENGTH_SHORT).show());
                        }
                        // Every SYNC_ERROR is also offered to backup waiters. Ids with no waiter
                        // are ignored.
                        completeBackupRequest(event.optString("messageId"),
                                new JSONObject().put("error", error == null
                                        ? "备份请求失败" : error.optString("message", "备份请求失败")));
                        SyncEventStore.add(context, "SYSTEM", "服务端拒绝消息",
                                "messageId=" + event.optString("messageId") + "；" + error);
                        // UPDATE_REQUIRED disconnects and stops the runtime. The server's message
                        // becomes the CLOSED detail, and later disconnects keep it.
                        if (error != null && "UPDATE_REQUIRED".equals(error.optString("code"))) {
                            String detail = error.optString("message", "请更新示例客户端");
                            disconnect();
                            if (!dedicatedBackup) {
                                SyncRuntime.stopAfterServerRejection(context, "服务端要求更新客户端");
                            }
                            updateState(State.CLOSED, detail);
                            return;
                        }
                        // A rejected registration fails any pending refresh and closes without
                        // retrying.
                        if (registrationMessageId.equals(event.optString("messageId"))) {
                            String detail = error == null
                                    ? "服务端拒绝设备注册" : error.optString("message", "服务端拒绝设备注册");
                            if (refreshPending) finishRefresh("刷新失败：" + detail);
                            disconnect();
                            updateState(State.CLOSED, detail);
                            return;
                        }
                        // STALE_SESSION closes gracefully. The resulting onClose goes through
                        // onSocketClosed and backoff, which re-registers with a new session.
                        if (error != null && "STALE_SESSION".equals(error.optString("code"))) {
                            close();
                        }
                    } else if ("CLIPBOARD".equals(type)) {
                        Log.i(TAG, "Clipboard WebSocket received messageId="
                                + event.optString("messageId") + ", sourceDevice="
                                + event.optString("deviceId"));
                        // Incoming clips are ignored with the realtime switch off, and empty text
                        // is never applied.
                        if (!SyncPreferences.isRealtimeEnabled(context)) return;
                        JSONObject data = event.getJSONObject("data");
                        String clipText = data.optString("text");
                        if (clipText.isEmpty()) return;
                        String deviceName = data.optString("deviceName");
                        // The sender is labelled by device name, falling back to its device id.
                        String sourceLabel = deviceName.isEmpty()
                                ? event.optString("deviceId") : deviceName;
                        // Only live clips on a clipboard-ready connection are written to the
                        // system clipboard. Replays and clips arriving while not ready are
                        // recorded as history only.
                        if (!data.optBoolean("replayed") && isClipboardReady()) {
                            ClipboardSyncManager.getInstance(context).applyRemoteText(
                                    clipText, event.optString("messageId"),
                                    event.optString("deviceId"), sourceLabel,
                                    event.optLong("syncSequence"),
                                    event.optLong("timestamp", event.optLong("serverTimestamp")));
                        } else {
                            SyncEventStore.recordClipboard(context, "历史剪贴板",
                                    event.optString("deviceId"),
                                    "来源：" + sourceLabel, clipText,
                                    event.optLong("timestamp", event.optLong("serverTimestamp")),
                                    data.optBoolean("replayed"));
                        }
                    } else if ("EMAIL_RECEIVE".equals(type)) {
                        handleEmail(event);
                    } else if ("FILE_AVAILABLE".equals(type)) {
                        JSONObject data = event.optJSONObject("data");
                        if (data != null && SyncPreferences.isRealtimeEnabled(context)) {
                            FileTransfer.receive(context, data);
                            // While the server reports more files, asks for the next batch after
                            // the returned cursor.
                            if (data.has("fileCursor") && data.optBoolean("hasMore")) {
                                SyncWsClient.this.send("FILE_CATCHUP", new JSONObject()
                                        .put("after", data.getLong("fileCursor")),
                                        UUID.randomUUID().toString(), false);
                            }
                        }
                    } else if ("ONLINE_DEVICES".equals(type)) {
                        JSONObject data = event.optJSONObject("data");
                        // Ignored on the backup connection or outside CONNECTED and CHECKING.
                        if (data == null || dedicatedBackup
                                || state != State.CONNECTED && state != State.CHECKING) return;
                        // Readiness is known only when realtimeReady is a boolean and
                        // realtimeDeviceCount is a number.
                        boolean knownReadiness = data.opt("realtimeReady") instanceof Boolean
                                && data.opt("realtimeDeviceCount") instanceof Number;
                        // Detail examples: readiness known, realtime on and a count of 1 gives
                        // "暂无其他设备开启同步". A count of 3 gives "同步已暂停", which is cleared to "" when
                        // the server reports ready.
                        serverStateDetail = !knownReadiness ? "服务端未提供同步状态"
                                : !SyncPreferences.isRealtimeEnabled(context) ? "手机已关闭实时同步"
                                : data.optInt("realtimeDeviceCount") < 2 ? "暂无其他设备开启同步"
                                : "同步已暂停";
                        serverRealtimeReady = knownReadiness
                                && data.optBoolean("realtimeReady");
                        // 未提供剪贴板状态时沿用实时同步就绪状态。
                        serverClipboardPeersReady = data.optBoolean(
                                "clipboardPeersReady", serverRealtimeReady);
                        if (!knownReadiness) {
                            serverStateDetail = "服务端需更新，实时同步已暂停";
                        } else if (serverRealtimeReady) {
                            serverStateDetail = "";
                        }
                        // Read before confirmServerReply, because that call turns CHECKING into
                        // CONNECTED and applies the availability itself. In that case it is not
                        // applied a second time.
                        boolean completeRecovery = state == State.CHECKING;
                        confirmServerReply(this, false);
                        if (!completeRecovery) applyServerAvailability(this);
                        // 未开启实时同步时不处理设备列表。
                        if (!SyncRuntime.wantsRealtime(context)) return;
                        JSONArray devices = data.optJSONArray("devices");
                        if (devices != null) {
                            for (int i = 0; i < devices.length(); i++) {
                                JSONObject item = devices.optJSONObject(i);
                                // The alias from this device's own entry is passed to
                                // SyncPreferences.acceptAlias.
                                if (item != null && SyncPreferences.getDeviceId(context)
                                        .equals(item.optString("deviceId"))) {
                                    SyncPreferences.acceptAlias(
                                            context, item.optString("alias"));
                                }
                            }
                        }
                        JSONArray phoneStates = data.optJSONArray("phoneStates");
                        StringBuilder peers = new StringBuilder();
                        if (devices != null) {
                            for (int i = 0; i < devices.length(); i++) {
                                JSONObject item = devices.optJSONObject(i);
                                if (item == null) continue;
                                String deviceType = item.optString("deviceType");
                                if (!"ANDROID".equals(deviceType) && !"DESKTOP".equals(deviceType)) continue;
                                // Standby phones are left out of the peer list only when the
                                // server also sends phoneStates. Those phones appear below with
                                // their status.
                                if (phoneStates != null && "ANDROID".equals(deviceType)
                                        && item.optBoolean("standby")) continue;
                                if (peers.length() > 0) {
                                    peers.append("\n");
                                }
                                peers.append("ANDROID".equals(deviceType) ? "手机：" : "PC：")
                                        .append(item.optString("deviceName", deviceType));
                            }
                        }
                        String phoneStatus = "";
                        if (phoneStates != null) {
                            for (int i = 0; i < phoneStates.length(); i++) {
                                JSONObject item = phoneStates.optJSONObject(i);
                                if (item == null) continue;
                                String status = SyncRuntime.phoneStatusText(
                                        item.optString("status"), item.optString("reason"));
                                // Online phones are not listed twice. Other states are appended
                                // with the status text from SyncRuntime.phoneStatusText.
                                if (status.isEmpty() || "ONLINE".equals(item.optString("status"))) continue;
                                if (peers.length() > 0) {
                                    peers.append("\n");
                                }
                                peers.append(item.optString("deviceName", "手机"))
                                        .append("（").append(status).append("）");
                                // The first non-empty status is shown, but a CHECKING phone
                                // overrides it.
                                if (phoneStatus.isEmpty()
                                        || "CHECKING".equals(item.optString("status"))) {
                                    phoneStatus = status;
                                }
                            }
                        }
                        SyncForegroundService.updateOnlineDevices(context,
                                data.optInt("androidCount"), data.optInt("desktopCount"),
                                peers.toString(), phoneStatus);
                        // A refresh waiting on device status either runs now or ends with the
                        // paused or unsupported message.
                        if (refreshPending) {
                            if (isRealtimeReady()) executePendingRefresh();
                            else finishRefresh(!knownReadiness ? "刷新失败：服务端版本不支持"
                                    : "邮箱列表已随登录刷新；同步已暂停");
                        }
                        // Listeners are told again even though the state may not have changed, so
                        // screens reread the device information.
                        for (ConnectionListener listener : listeners) {
                            listener.onStateChanged(state, stateDetail);
                        }
                    } else if ("BACKUP_RESULT".equals(type)) {
                        // A null payload completes the waiter with a null response.
                        completeBackupRequest(event.optString("messageId"),
                                event.optJSONObject("data"));
                    } else if ("SYNC_ACK".equals(type)) {
                        // 备份连接不处理实时同步的确认。
                        if (dedicatedBackup) return;
                        JSONObject ack = event.optJSONObject("data");
                        // Plain ACKs settle delivery: the alias, the stored clipboard, the queued
                        // SMS and its in-flight id. The next queued SMS is then sent.
                        if (ack != null) SyncPreferences.acceptAlias(context, ack.optString("alias"));
                        confirmClipboard(event.optString("messageId"));
                        SyncEventStore.confirmSms(context, event.optString("messageId"));
                        sendingSms.remove(event.optString("messageId"));
                        drainPendingSms();
                    }
                } catch (Exception e) {
                    Log.w(TAG, "消息处理失败", e);
                    SyncEventStore.addError(context, "SYSTEM", "Socket 消息处理失败", e);
                }
            }
        }

        private void handleEmail(JSONObject event) {
            // 本机未开启实时同步时不处理邮件。
            if (dedicatedBackup || !SyncRuntime.isRealtimeActive(context)) return;
            // Captured before the work, so postRealtimeNotification receives the stop generation
            // from the moment the email arrived.
            long generation = SyncPreferences.syncStopGeneration(context);
            JSONObject data = event.optJSONObject("data");
            if (data == null) return;
            long recordId = data.optLong("recordId");
            long localId = SyncPreferences.getLastEmailRecordId(context);
            String toAddress = data.optString("emailAddress");
            String fromAddress = data.optString("fromAddress");
            String subject = data.optString("subject");
            String body = data.optString("body");
            String content = subject + "\n" + body;
            String code = extractCode(content);
            long receivedAt = data.optLong("receivedAt", event.optLong("timestamp"));
            // recordMessage returns whether the email was accepted. Only an accepted, non-replayed
            // email can activate a code.
            boolean accepted = SyncEventStore.recordMessage(
                    context, emailRecordKey(data), "EMAIL",
                    "邮件已接收", content,
                    "邮箱：" + toAddress + "；发件人：" + fromAddress
                            + "；messageId=" + event.optString("messageId")
                            + "\n" + body,
                    receivedAt, data.optBoolean("replayed"), toAddress, toAddress);
            SyncEventStore.add(context, "SYSTEM", "邮件同步接收",
                    "recordId=" + recordId + "；messageId=" + event.optString("messageId")
                            + "；replayed=" + data.optBoolean("replayed"));
            if (recordId > 0) {
                // The cursor only moves forward. For example, local 40 and incoming 35 keeps 40.
                // The cursor is sent back in REGISTER.
                SyncPreferences.setLastEmailRecordId(context, Math.max(localId, recordId));
            }
            // The notification is shown only when a code was newly activated and email code
            // notifications are enabled.
            if (accepted && !data.optBoolean("replayed")
                    && activateCode(code, receivedAt, event.optString("messageId"))
                    && SyncPreferences.isEmailCodeNotificationEnabled(context)) {
                SyncRuntime.postRealtimeNotification(context, generation,
                        () -> EmailCodeNotification.show(context, recordId,
                                toAddress, subject, code));
            }
        }

        private void handleRemoteSms(JSONObject event) throws Exception {
            // With the SMS switch off, only replayed records are stored. Live SMS are dropped.
            if (dedicatedBackup || !SyncPreferences.isRealtimeEnabled(context)) return;
            JSONObject data = event.getJSONObject("data");
            // 关闭短信同步时仅处理重放记录。
            if (!data.optBoolean("replayed")
                    && !SyncPreferences.isSmsRealtimeEnabled(context)) return;
            long sequence = event.optLong("syncSequence");
            String body = data.optString("body");
            String sourceId = data.optString("sourceId");
            boolean ownDevice = SyncPreferences.getDeviceId(context)
                    .equals(event.optString("deviceId"));
            String detail = "来源：" + data.optString("deviceName")
                    + "；发件人：" + data.optString("address")
                    + "；接收卡：" + data.optString("simLabel");
            String recordKey = smsRecordKey(event);
            // A remote SMS with a messageId has its "remote:" key moved to the record key before
            // recording.
            if (!ownDevice && !event.optString("messageId").isEmpty()) {
                SyncEventStore.adoptMessageKey(context,
                        "remote:" + SyncPreferences.getBaseUrl(context) + "|"
                                + SyncPreferences.getUsername(context) + "|"
                                + event.optString("messageId"), recordKey);
            }
            boolean accepted = SyncEventStore.recordMessage(context, recordKey, "SMS",
                    "短信已接收", detail + "\n" + body,
                    detail + "；messageId=" + event.optString("messageId")
                            + "；sequence=" + sequence + "\n" + data.toString(),
                    data.optLong("receivedAt"), data.optBoolean("replayed"),
                    event.optString("deviceId"), data.optString("deviceName"));
            // 只有新到达的短信验证码会写入剪贴板，重放记录不会。
            if (accepted && !data.optBoolean("replayed")) {
                activateCode(extractCode(body), data.optLong("receivedAt"),
                        event.optString("messageId"));
            }
            // A replayed copy of this device's own SMS proves the server stored it, so the
            // matching local queue entry is confirmed.
            if (ownDevice && data.optBoolean("replayed")) {
                SyncEventStore.confirmSms(context, smsMessageId(sourceId));
            }
            // The sequence cursor only grows, and it is sent back in REGISTER as lastSmsSequence.
            SyncPreferences.setLastSmsSequence(context,
                    Math.max(sequence, SyncPreferences.getLastSmsSequence(context)));
        }
    }

    private synchronized boolean activateCode(String code, long receivedAt,
            String messageId) {
        String scope = SyncPreferences.getBaseUrl(context) + "|"
                + SyncPreferences.getUsername(context);
        // Switching account or server resets all deduplication state.
        if (!scope.equals(codeScope)) {
            codeScope = scope;
            lastCodeTime = 0;
            lastCode = "";
            activatedMessages.clear();
        }
        // Needs realtime ready, a non-empty code and a positive time. A code older than the last
        // activated one never overrides it.
        if (!isRealtimeReady() || code.isEmpty() || receivedAt <= 0 || receivedAt < lastCodeTime) {
            return false;
        }
        if (activatedMessages.contains(messageId)) return false;
        // Codes received more than 10 minutes ago are ignored. For example, a receivedAt 660 000
        // ms in the past is rejected.
        if (System.currentTimeMillis() - receivedAt > 10 * 60_000) return false;
        // The same code with the same timestamp arriving under another messageId is treated as a
        // duplicate.
        if (receivedAt == lastCodeTime && code.equals(lastCode)) return false;
        lastCodeTime = receivedAt;
        lastCode = code;
        activatedMessages.add(messageId);
        // The dedup set is capped at 512 ids by dropping the oldest insertion.
        if (activatedMessages.size() > 512) {
            activatedMessages.remove(activatedMessages.iterator().next());
        }
        ClipboardSyncManager.getInstance(context)
                .copyVerificationCode(code, messageId);
        return true;
    }

    public static String extractCode(String content) {
        // Two patterns are tried in order: a keyword followed within 24 non-digit characters by a
        // standalone 4–8 digit run, then such a run followed by a keyword. Matching ignores case,
        // and the lookarounds reject digits inside longer numbers. For example, "验证码：123456" gives
        // "123456", while "OTP is 12345678901" gives "".
        Pattern[] patterns = {
                Pattern.compile("(?:验证码|校验码|动态码|动态密码|验证代码|安全代码|"
                        + "verification\\s*code|security\\s*code|one[- ]time\\s*(?:password|code)|OTP)"
                        + "[^\\d]{0,24}(?<!\\d)(\\d{4,8})(?!\\d)", Pattern.CASE_INSENSITIVE),
                Pattern.compile("(?<!\\d)(\\d{4,8})(?!\\d)[^\\d]{0,24}(?:验证码|校验码|动态码|"
                        + "动态密码|验证代码|安全代码|verification\\s*code|security\\s*code|"
                        + "one[- ]time\\s*(?:password|code)|OTP)", Pattern.CASE_INSENSITIVE)
        };
        for (Pattern pattern : patterns) {
            Matcher matcher = pattern.matcher(content);
            if (matcher.find()) return matcher.group(1);
        }
        // No match yields "", which activateCode rejects.
        return "";
    }
}
