/*
 * Owns the realtime sync switch and keeps the stored sync mode, foreground service, socket client
 * and clipboard sync in step with it. Every change bumps switchVersion, and callbacks that
 * captured an older value do nothing. Enabling records a pending Startup whose version is passed
 * to the service start; canStartForeground, foregroundStarted and foregroundStartFailed check it.
 * Version 0 marks a service start that is not tied to a user toggle. resumeRealtimeIfNeeded is the
 * shared entry point for alarms, app resumes and self-checks.
 */
package com.telnovex.sync;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.work.WorkManager;

public class SyncRuntime {
	/**
	 * Posts deferred stops and notifications to the main thread, so they run after the code that
	 * posted them.
	 */
	private static final Handler mainHandler =
			new Handler(Looper.getMainLooper());

	private SyncRuntime() {
	}

	/**
	 * 打开或关闭实时同步。
	 */
	public static void setRealtimeEnabled(Context context, boolean enabled) {
		if (enabled) {
			enableLocally(context.getApplicationContext());
		} else {
			stopRealtime(context.getApplicationContext(), false, "同步停止");
		}
	}

	/** 用户主动关闭实时同步，并向服务端上报。 */
	static void stopManually(Context context) {
		stopRealtime(context.getApplicationContext(), true, "用户主动关闭");
	}

	/**
	 * 服务端拒绝会话后在主线程关闭同步；期间开关版本、令牌或服务地址变化则放弃。
	 */
	static void stopAfterServerRejection(
			Context context, String message) {
		long version = switchVersion;
		String expectedToken = SyncPreferences.getToken(context);
		String expectedBaseUrl = SyncPreferences.getBaseUrl(context);
		mainHandler.post(() -> {
			if (version != switchVersion
					|| !expectedToken.equals(SyncPreferences.getToken(context))
					|| !expectedBaseUrl.equals(
							SyncPreferences.getBaseUrl(context))) {
				return;
			}
			stopRealtime(context, false, message);
		});
	}

	/**
	 * 开关版本；每次开关都会递增，旧的回调据此自行失效。
	 */
	private static volatile long switchVersion;
	/**
	 * Set while a user-triggered start waits on the foreground service; resumeRealtimeIfNeeded and
	 * version-0 starts back off while it is set.
	 */
	private static Startup pendingStart;

	private static void stopRealtime(
			Context context, boolean manual, String reason) {
		// Incrementing first makes any pending start and older stop callbacks stale before the
		// side effects run.
		long version = ++switchVersion;
		pendingStart = null;
		SyncPreferences.setSyncMode(context, false, manual);
		SyncForegroundService.stop(context);
		ShizukuKeepAlive.stop(context);
		ClipboardSyncManager.getInstance(context).stop();
		// Downloads are tagged per address and username, as in "address|name", so only this
		// account's downloads are cancelled.
		String owner = SyncPreferences.getBaseUrl(context) + "|"
				+ SyncPreferences.getUsername(context);
		WorkManager.getInstance(context).cancelAllWorkByTag(
				"telnovex-file-downloads:" + owner);
		RestoreTaskWorker.schedule(context);
		SyncEventStore.add(context, "SYSTEM", "实时同步已关闭", reason);
		SyncWsClient client = SyncWsClient.getInstance(context);
		client.pauseRealtime();
		if (manual) {
			// On a manual stop the socket stays open until the server answers the report. If the
			// switch changes in the meantime, the disconnect is skipped.
			client.reportManualStop(confirmed -> {
				if (switchVersion != version) {
					return;
				}
				SyncEventStore.add(context, "SYSTEM", "手动关闭同步上报",
						confirmed ? "服务端已确认" : "未收到服务端确认");
				client.disconnect();
			});
		} else {
			client.disconnect();
		}
		SyncTileService.requestRefresh(context);
	}

	private static void enableLocally(Context context) {
		// Already enabled: only make sure the service and connection are running.
		if (SyncPreferences.isRealtimeEnabled(context)) {
			resumeRealtimeIfNeeded(context);
			return;
		}
		if (!canStartRealtime(context)) {
			return;
		}
		SyncWsClient.getInstance(context).resetForLocalEnable();
		// 记录暂停前状态，启动前台服务失败后能完整回滚。
		Startup startup = new Startup(
				++switchVersion, SyncPreferences.isManuallyPaused(context));
		pendingStart = startup;
		SyncPreferences.setSyncMode(context, true, false);
		// If starting throws, foregroundStartFailed uses the same version to revert the sync mode
		// written above.
		if (!startService(context, "用户/应用", startup.version())) {
			foregroundStartFailed(context, startup.version());
		}
		SyncTileService.requestRefresh(context);
	}

	private static boolean canStartRealtime(Context context) {
		if (!SyncPreferences.getToken(context).isEmpty()
				&& PermissionHelper.hasSyncPermissions(context)) {
			return true;
		}
		SyncEventStore.add(context, "SYSTEM", "实时同步未开启",
				SyncPreferences.getToken(context).isEmpty()
						? "未登录，无法启动同步"
						: PermissionHelper.syncPermissionMessage(context));
		return false;
	}

	/**
	 * 判断前台服务能否启动；version 为 0 表示服务自行恢复，不对应用户开关。
	 */
	static boolean canStartForeground(Context context, long version) {
		// A self-restart is refused while a user start is pending, so only one start proceeds.
		if (version == 0L) {
			return pendingStart == null && wantsRealtime(context)
					&& PermissionHelper.hasSyncPermissions(context);
		}
		// 只接受当前待启动的版本。
		Startup startup = pendingStart;
		return startup != null
				&& startup.version() == version
				&& canStartRealtime(context)
				&& wantsRealtime(context);
	}

	static boolean foregroundStarted(Context context, long version) {
		// A stale versioned start returns false so the service can tell it is outdated; version 0
		// always returns true.
		if (version != 0L) {
			// 已过期的启动版本不再生效。
			Startup startup = pendingStart;
			if (startup == null || startup.version() != version) {
				return false;
			}
			pendingStart = null;
		}
		RestoreTaskWorker.schedule(context);
		SyncTileService.requestRefresh(context);
		return true;
	}

	static void foregroundStartFailed(Context context, long version) {
		// A stale or already consumed version is ignored, so a late failure cannot turn off a
		// switch that was enabled later.
		if (pendingStart != null && pendingStart.version() == version) {
			Startup startup = pendingStart;
			pendingStart = null;
			// 只回滚本次用户开关，恢复启动前的暂停状态。
			SyncPreferences.setSyncMode(context, false, startup.wasPaused());
			SyncTileService.requestRefresh(context);
		}
	}

	private record Startup(long version, boolean wasPaused) {
	}

	static boolean wantsRealtime(Context context) {
		return !SyncPreferences.getToken(context).isEmpty()
				&& SyncPreferences.isRealtimeEnabled(context);
	}

	/** 与 wantsRealtime 相同，即用户的同步开关。 */
	static boolean wantsConnection(Context context) {
		return wantsRealtime(context);
	}

	/**
	 * Unknown statuses give an empty string; for example OFFLINE with TIMEOUT gives the offline
	 * text plus the timeout suffix.
	 */
	static String phoneStatusText(String status, String reason) {
		return switch (status) {
			case "STANDBY" -> {
				String suffix;
				if ("USER_STOPPED".equals(reason)) {
					suffix = "（用户手动关闭）";
				} else {
					suffix = "";
				}
				yield "已连接未同步" + suffix;
			}
			case "CHECKING" -> "正在确认连接";
			case "OFFLINE" -> {
				String suffix = switch (reason) {
					case "CONNECTION_ERROR" -> "（连接异常）";
					case "TIMEOUT" -> "（连接超时）";
					case "USER_STOPPED" -> "（用户手动关闭）";
					default -> "";
				};
				yield "手机离线" + suffix;
			}
			default -> "";
		};
	}

	public static void resumeRealtimeIfNeeded(Context context) {
		resumeRealtimeIfNeeded(context, "应用恢复");
	}

	public static void resumeRealtimeIfNeeded(Context context, String reason) {
		Context appContext = context.getApplicationContext();
		// 用户开关启动进行中时不再重复拉起。
		if (pendingStart != null || !wantsRealtime(appContext)) {
			return;
		}
		// Lost permissions turn the switch off rather than leaving it on with no service.
		if (!PermissionHelper.hasSyncPermissions(appContext)) {
			stopRealtime(appContext, false,
					PermissionHelper.syncPermissionMessage(appContext));
			return;
		}
		// 服务已在运行时只检查连接。
		if (SyncForegroundService.isRunning()) {
			SyncWsClient.getInstance(appContext).checkConnection(reason);
		} else {
			// Version 0 marks this as a start not tied to a user toggle, which canStartForeground
			// checks.
			startService(appContext, reason, 0L);
		}
	}

	static void checkForegroundConnection(Context context) {
		resumeRealtimeIfNeeded(context, "前台自检");
	}

	private static boolean startService(
			Context context, String reason, long version) {
		// Only a RuntimeException from start is caught and logged. enableLocally rolls back on
		// false, while the resume path ignores the result.
		try {
			SyncForegroundService.start(context, reason, version);
			return true;
		} catch (RuntimeException error) {
			SyncEventStore.addError(context, "SYSTEM",
					"后台同步启动失败，请打开应用后重试", error);
			return false;
		}
	}

	/**
	 * 在主线程发布通知前，再核对一次实时同步状态和停止代数。
	 */
	static void postRealtimeNotification(
			Context context, long generation, Runnable show) {
		mainHandler.post(() -> {
			if (isRealtimeActive(context)
					&& SyncPreferences.syncStopGeneration(context)
							== generation) {
				show.run();
			}
		});
	}

	public static boolean isRealtimeActive(Context context) {
		return wantsRealtime(context)
				&& SyncForegroundService.isRunning();
	}

	public static boolean canSyncRealtime(Context context) {
		// Also requires the socket client to report ready, on top of an active service.
		return isRealtimeActive(context)
				&& SyncWsClient.getInstance(context).isRealtimeReady();
	}

}
