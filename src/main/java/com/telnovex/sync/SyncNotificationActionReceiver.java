/*
 * Handles the "复制验证码" button of EmailCodeNotification: the code goes to the clipboard through
 * ClipboardSyncManager.copyVerificationCode, which writes it and shows the toast.
 */
package com.telnovex.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SyncNotificationActionReceiver extends BroadcastReceiver {
    static final String ACTION_COPY_EMAIL_CODE = "com.telnovex.sync.COPY_EMAIL_CODE";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !ACTION_COPY_EMAIL_CODE.equals(intent.getAction())) return;
        String code = intent.getStringExtra("verify_code");
        if (code == null || code.isEmpty()) return;
        // 通知只带验证码，没有消息标识。
        ClipboardSyncManager.getInstance(context).copyVerificationCode(code, "");
    }
}
