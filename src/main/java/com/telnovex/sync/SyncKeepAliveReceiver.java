/*
 * Keeps the realtime connection alive with two wake-up alarms, heartbeat and reconnect. Each has
 * its own PendingIntent request code, so rescheduling one replaces only its own earlier alarm.
 * schedule sets an alarm at least one second ahead, exact only while the sync switch is on.
 * onReceive ignores other actions and cancels both alarms once the switch is off. Otherwise it
 * passes the wake-up to the running service's client, or asks SyncRuntime to start the service.
 */
package com.telnovex.sync;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import java.util.concurrent.atomic.AtomicBoolean;

public class SyncKeepAliveReceiver extends BroadcastReceiver {
	static final String ACTION_HEARTBEAT = "com.telnovex.sync.KEEP_ALIVE_HEARTBEAT";
	static final String ACTION_RECONNECT = "com.telnovex.sync.KEEP_ALIVE_RECONNECT";

	private static final int REQUEST_HEARTBEAT = 5101;
	private static final int REQUEST_RECONNECT = 5102;

	static void schedule(Context context, String action, long delayMillis) {
		AlarmManager alarm = context.getSystemService(AlarmManager.class);
		if (alarm == null) {
			return;
		}
		// Elapsed real time is not moved by wall-clock changes. Delays under 1000 ms, including
		// zero or negative ones, become 1000 ms.
		long triggerAt = SystemClock.elapsedRealtime() + Math.max(1000L, delayMillis);
		PendingIntent pending = pendingIntent(context, action,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		if (pending == null) {
			return;
		}
		// 需要保持连接时使用精确闹钟，否则使用非精确闹钟。
		if (SyncRuntime.wantsConnection(context)) {
			alarm.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
					triggerAt, pending);
		} else {
			alarm.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
					triggerAt, pending);
		}
	}

	static void cancel(Context context, String action) {
		AlarmManager alarm = context.getSystemService(AlarmManager.class);
		// FLAG_NO_CREATE returns null when no matching intent exists, so cancelling an action that
		// was never scheduled does nothing.
		PendingIntent pending = pendingIntent(context, action,
				PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
		if (alarm != null && pending != null) {
			alarm.cancel(pending);
			pending.cancel();
		}
	}

	static void cancelAll(Context context) {
		cancel(context, ACTION_HEARTBEAT);
		cancel(context, ACTION_RECONNECT);
	}

	private static PendingIntent pendingIntent(
			Context context, String action, int flags) {
		// Any action other than heartbeat maps to the reconnect request code.
		int request = ACTION_HEARTBEAT.equals(action) ? REQUEST_HEARTBEAT
				: REQUEST_RECONNECT;
		Intent intent = new Intent(context.getApplicationContext(),
				SyncKeepAliveReceiver.class);
		intent.setAction(action);
		return PendingIntent.getBroadcast(context.getApplicationContext(),
				request, intent, flags);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent == null ? null : intent.getAction();
		if (!ACTION_HEARTBEAT.equals(action)
				&& !ACTION_RECONNECT.equals(action)) {
			return;
		}
		Context appContext = context.getApplicationContext();
		if (!SyncRuntime.wantsConnection(appContext)) {
			cancelAll(appContext);
			return;
		}
		SyncWsClient client = SyncWsClient.getInstance(appContext);
		// 前台服务运行时异步处理唤醒，完成回调只结束一次广播。
		if (SyncForegroundService.isRunning()) {
			// goAsync keeps the broadcast open after onReceive returns; the client must run the
			// callback or the broadcast stays pending until the system's broadcast timeout.
			PendingResult pendingResult = goAsync();
			AtomicBoolean finished = new AtomicBoolean(false);
			client.onWakeupAlarm(action, () -> {
				if (finished.compareAndSet(false, true)) {
					pendingResult.finish();
				}
			});
		} else {
			SyncRuntime.resumeRealtimeIfNeeded(appContext, "唤醒闹钟拉起");
		}
	}
}
