/*
 * Drives a quick settings tile that switches realtime sync on and off and shows its state.
 * onTileAdded and onStartListening record in SyncPreferences that the tile exists and repaint it.
 * onTileRemoved clears that record. A click runs toggleSync, after an unlock if the device is
 * locked. toggleSync either opens an activity to finish setup or flips the sync flag through
 * SyncRuntime, then repaints. updateTile reads the flag from SyncPreferences and the socket state
 * from SyncWsClient. requestRefresh lets other code ask the system to rebind the tile, so
 * onStartListening repaints it after changes made elsewhere.
 */
package com.telnovex.sync;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

/**
 * SyncTileService 负责 Android 快捷设置磁贴与同步开关。
 * 本类的方法直接响应 Android 系统或用户交互入口，需要按外部事件时序理解。
 */
public class SyncTileService extends TileService {
    @Override
    /**
     * onStartListening 处理 Android 系统回调：
     * 记录磁贴已添加并刷新磁贴显示。
     */
    public void onStartListening() {
        SyncPreferences.setQuickTileAdded(this, true);
        updateTile();
    }

    @Override
    /**
     * onClick 响应用户点击：
     * 设备锁定时先解锁再切换同步。
     */
    public void onClick() {
        if (isLocked()) {
            // unlockAndRun defers toggleSync until the user unlocks, so neither the sync flag nor
            // an activity launch can be triggered from the lock screen.
            unlockAndRun(this::toggleSync);
            return;
        }
        toggleSync();
    }

    /**
     * toggleSync 根据当前同步开关在开启与关闭之间切换；
     * 未登录或缺少权限时打开界面引导。
     */
    private void toggleSync() {
        if (!SyncPreferences.isRealtimeEnabled(this)) {
            // 未配置或缺少权限时改由界面引导，避免磁贴直接启动后台同步。
            if (SyncPreferences.getToken(this).isEmpty() || !PermissionHelper.hasSyncPermissions(this)) {
                // An empty token sends the user to MainActivity. A token without permissions goes
                // to SyncActivity. Both launches carry enable_sync=true.
                Class<?> targetClass = SyncPreferences.getToken(this).isEmpty() ? MainActivity.class : SyncActivity.class;
                Intent intent = new Intent(this, targetClass);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("enable_sync", true);
                PendingIntent pendingIntent = PendingIntent.getActivity(
                        this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                // The PendingIntent overload of startActivityAndCollapse exists only from API 34.
                // Older levels fall back to the Intent overload.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    startActivityAndCollapse(pendingIntent);
                } else {
                    startActivityAndCollapse(intent);
                }
                return;
            }
            // Reached only when a token exists and permissions are granted. updateTile reads the
            // flag back, so it must run after this call.
            SyncRuntime.setRealtimeEnabled(this, true);
            updateTile();
        } else {
            // The tile is repainted from SyncPreferences afterwards, so it shows whatever flag
            // stopManually leaves stored.
            SyncRuntime.stopManually(this);
            updateTile();
        }
    }

    @Override
    /**
     * onTileAdded 处理 Android 系统回调：
     * 记录磁贴已添加并刷新磁贴显示。
     */
    public void onTileAdded() {
        SyncPreferences.setQuickTileAdded(this, true);
        updateTile();
    }

    @Override
    /**
     * onTileRemoved 处理 Android 系统回调：
     * 记录磁贴已移除。
     */
    public void onTileRemoved() {
        // No repaint here, because the tile is no longer shown.
        SyncPreferences.setQuickTileAdded(this, false);
    }

    /**
     * Static, so any component with a Context can ask for a repaint without holding a reference to
     * the service.
     */
    public static void requestRefresh(Context context) {
        TileService.requestListeningState(
                context, new ComponentName(context, SyncTileService.class));
    }

    /**
     * updateTile 根据同步开关和连接状态刷新磁贴。
     */
    private void updateTile() {
        Tile tile = getQsTile();
        // getQsTile returns null when the tile is not bound, so there is nothing to paint.
        if (tile == null) {
            return;
        }
        boolean enabled = SyncPreferences.isRealtimeEnabled(this);
        tile.setState(enabled ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
        tile.setLabel("寻法同步");
        // Subtitles are set only on S and later. Below that, only the state and the label change.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            SyncWsClient.State wsState = SyncWsClient.getInstance(this).getState();
            String subtitle;
            // A disabled flag always shows "已关闭", whatever the socket is doing.
            if (!enabled) {
                subtitle = "已关闭";
            } else {
                // REGISTERING and CONNECTING share one subtitle. Every other state, including any
                // state added to the enum later, falls to "未连接".
                switch (wsState) {
                    case CONNECTED:
                        subtitle = "已连接";
                        break;
                    case CHECKING:
                        subtitle = "正在检查连接";
                        break;
                    case REGISTERING:
                    case CONNECTING:
                        subtitle = "连接中";
                        break;
                    case RETRY_DELAY:
                        subtitle = "重连中";
                        break;
                    case WAITING_NETWORK:
                        subtitle = "等待网络";
                        break;
                    default:
                        subtitle = "未连接";
                        break;
                }
            }
            tile.setSubtitle(subtitle);
        }
        tile.updateTile();
    }
}
