/*
 * Runs a received SMS end to end. pdu() builds raw SMS-DELIVER bytes, the broadcast reaches the
 * app, and the desktop peer must get one SMS_RECEIVE carrying the address, the SIM label and a
 * temp: source id. Then the same message is written to the phone's inbox and uploaded through a
 * resync request, and the desktop count must stay at one. Last, an SMS relayed by another phone
 * peer must be recorded with its SIM label, and its code must be put on the clipboard.
 */
package com.telnovex.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SubscriptionManager;

import com.telnovex.stub.StubServer;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/** SMS received on the phone go to the other devices once; SMS of another phone are recorded. */
@RunWith(RobolectricTestRunner.class)
public class SmsSyncTest {
    @Rule public final ResetWorkManagerRule resetWorkManager = new ResetWorkManagerRule();
    private final Application app = RuntimeEnvironment.getApplication();

    /** A 3GPP SMS-DELIVER PDU with a UCS-2 body, as the modem hands it over. */
    private static byte[] pdu(String address, String body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0); // no SMSC
        out.write(0x04); // SMS-DELIVER
        // The address length field counts digits, not bytes: 5 for "10086".
        out.write(address.length());
        out.write(0x81);
        // Digits are packed two per byte with the two halves swapped, and an odd count is padded
        // with F: "10086" becomes "10086F" and then the bytes 0x01, 0x80, 0xF6.
        String digits = address.length() % 2 == 1 ? address + "F" : address;
        for (int i = 0; i < digits.length(); i += 2) {
            out.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        }
        out.write(0); // PID
        out.write(0x08); // UCS-2
        out.writeBytes(new byte[] {0x42, 0x10, 0x71, 0x21, 0, 0, 0});
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        // The length field is the byte count of the UTF-16BE text, 16 for the eight-character
        // body; write(int) keeps only the low byte, so a body must stay within 127 UTF-16 units.
        out.write(text.length);
        out.writeBytes(text);
        return out.toByteArray();
    }

    @Test
    public void smsGoesOutOnceAndOtherPhonesSmsIsRecorded() throws Exception {
        StubServer server = Harness.server();
        FakePhoneData phone = RealtimeSyncTest.prepare(app, server);
        shadowOf(app).grantPermissions(Manifest.permission.BROADCAST_SMS); // the sender here plays the system
        // There is one active subscription, with id 1 in slot 0; the broadcast's subscription
        // index 1 matches it, which yields the simLabel "卡1 移动" checked below.
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).setDisplayName("移动").buildSubscriptionInfo());
        try (Harness.Peer desktop = new Harness.Peer(server, "DESKTOP");
             Harness.Peer otherPhone = new Harness.Peer(server, "ANDROID")) {
            RealtimeSyncTest.switchOn(app);

            String body = "会议改到下午三点";
            app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                    .putExtra("pdus", new Object[] {pdu("10086", body)}).putExtra("format", "3gpp")
                    .putExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX, 1));
            JSONObject relayed = desktop.await("SMS_RECEIVE", f -> body.equals(f.optJSONObject("data").optString("body")))
                    .getJSONObject("data");
            assertEquals("10086", relayed.getString("address"));
            assertEquals("卡1 移动", relayed.getString("simLabel"));
            // An SMS taken from the broadcast gets a source id starting with temp:.
            assertTrue(relayed.getString("sourceId").startsWith("temp:"));
            // Waits for the app's own record that the relay was acknowledged before writing the
            // inbox row, so the upload below comes after the realtime send has finished.
            Harness.idleUntil("acknowledged", () -> SyncEventStore.getRecentRecords(app, "SMS", 10, "")
                    .toString().contains("实时短信已确认"), 5_000);

            // The default SMS app writes the inbox row; the next recent-SMS upload must not repeat it.
            phone.sms("10086", body, System.currentTimeMillis());
            // The desktop asks for up to 20 recent SMS; the app reads the inbox row written above
            // and uploads it.
            desktop.send("RESYNC_REQUEST", new JSONObject().put("kind", "SMS").put("limit", 20).put("clearAfter", 0));
            Harness.idleUntil("inbox uploaded", () -> SyncEventStore.getAll(app).toString().contains("读取 1 条"), 10_000);
            // One more second of idling lets a duplicate relay from the server arrive before the
            // count.
            long settled = System.currentTimeMillis() + 1_000;
            Harness.idleUntil("the server had time to relay", () -> System.currentTimeMillis() > settled, 2_000);
            // Exactly one SMS_RECEIVE with this body reached the desktop, so uploading the inbox
            // copy of the same message did not send it again.
            assertEquals(1, desktop.count("SMS_RECEIVE", f -> body.equals(f.optJSONObject("data").optString("body"))));

            // This message comes from the other phone peer with replayed false; its code 246810
            // must end up on this phone's clipboard.
            otherPhone.send("SMS_RECEIVE", new JSONObject().put("sourceId", "42").put("address", "95588")
                    .put("body", "您的验证码为 246810，5分钟内有效").put("receivedAt", System.currentTimeMillis())
                    .put("subscriptionId", 2).put("simLabel", "卡2 联通").put("replayed", false));
            Harness.idleUntil("other phone's SMS recorded", () -> SyncEventStore.getRecentRecords(app, "SMS", 10, "")
                    .toString().contains("接收卡：卡2 联通"), 10_000);
            ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
            Harness.idleUntil("code on the clipboard", () -> clipboard.hasPrimaryClip()
                    && "246810".contentEquals(clipboard.getPrimaryClip().getItemAt(0).getText()), 5_000);
        } finally {
            // Stops the server even when a wait fails; try-with-resources has already closed both
            // peers.
            server.stop();
        }
    }
}
