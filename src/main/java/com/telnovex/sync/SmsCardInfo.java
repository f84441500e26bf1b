package com.telnovex.sync;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/** 按 subscriptionId 给短信补充 SIM 卡标签和本机号码。 */
final class SmsCardInfo {
    private SmsCardInfo() {
    }

    /** 读取当前 SIM 卡信息；没有 READ_PHONE_STATE 或读取失败时返回空表。 */
    static Map<Integer, JSONObject> loadCards(Context context) {
        Map<Integer, JSONObject> cards = new HashMap<>();
        if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) return cards;
        try {
            SubscriptionManager manager = context.getSystemService(SubscriptionManager.class);
            List<SubscriptionInfo> list = manager == null ? null : manager.getActiveSubscriptionInfoList();
            if (list == null) return cards;
            for (SubscriptionInfo info : list) {
                JSONObject card = new JSONObject();
                CharSequence name = info.getDisplayName();
                card.put("simLabel", "卡" + (info.getSimSlotIndex() + 1)
                        + (name == null || name.length() == 0 ? "" : " " + name));
                String number = info.getNumber();
                if (number != null && !number.isEmpty()) card.put("lineNumber", number);
                cards.put(info.getSubscriptionId(), card);
            }
        } catch (Exception ignored) {
            // 无权限或系统服务不可用时不补充卡信息。
        }
        return cards;
    }

    static void enrich(JSONObject item, Map<Integer, JSONObject> cards) {
        JSONObject card = cards == null ? null : cards.get(item.optInt("subscriptionId", -1));
        if (card == null) return;
        try {
            item.put("simLabel", card.optString("simLabel"));
            if (card.has("lineNumber")) item.put("lineNumber", card.optString("lineNumber"));
        } catch (Exception ignored) {
        }
    }

    static void enrich(Context context, JSONObject item) {
        enrich(item, loadCards(context));
    }
}
