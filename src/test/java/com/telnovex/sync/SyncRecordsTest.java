/*
 * Fills the sync centre's record list from several sources at once: an SMS from a phone peer, the
 * app's own realtime SMS, a clipboard text from the desktop and a mail from the server. It then
 * filters the list through the kind and source spinners, using the helpers from SyncActivityTest.
 * The refresh button must send resync requests to the peers, and after confirmation the clear
 * button must empty every record kind. A second test draws the record card with native graphics
 * and captures the scroll thumb's rectangle by intercepting drawRoundRect.
 */
package com.telnovex.sync;

import static com.telnovex.sync.FakePhoneData.find;
import static com.telnovex.sync.SyncActivityTest.choose;
import static com.telnovex.sync.SyncActivityTest.items;
import static com.telnovex.sync.SyncActivityTest.mail;
import static com.telnovex.sync.SyncActivityTest.records;
import static com.telnovex.sync.SyncActivityTest.shows;
import static com.telnovex.sync.SyncActivityTest.sms;
import static com.telnovex.sync.SyncActivityTest.spinner;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.telnovex.stub.StubServer;
import com.telnovex.stub.StubShizuku;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import rikka.shizuku.Shizuku;

/** The sync centre's records: SMS, mail and clipboard from other devices by kind and source; refresh; clear. */
@RunWith(RobolectricTestRunner.class)
public class SyncRecordsTest {
    @Rule public final ResetWorkManagerRule resetWorkManager = new ResetWorkManagerRule();
    private final Application app = RuntimeEnvironment.getApplication();

    @Test public void recordsShowByKindAndSourceRefreshAsksAgainAndClearEmpties() throws Exception {
        StubServer server = Harness.server();
        RealtimeSyncTest.prepare(app, server);
        // Installs StubShizuku as the Shizuku binder so the clipboard switch can turn on; the
        // finally block hands back null so later tests see no binder.
        Shizuku.onBinderReceived(new StubShizuku(app, false), app.getPackageName());
        try (Harness.Peer desktop = new Harness.Peer(server, "DESKTOP");
             Harness.Peer phone = new Harness.Peer(server, "ANDROID")) {
            RealtimeSyncTest.switchOn(app);
            ActivityController<SyncActivity> controller = Robolectric.buildActivity(SyncActivity.class).setup();
            View root = controller.get().getWindow().getDecorView();
            SyncWsClient client = SyncWsClient.getInstance(app);
            find(root, Switch.class, "剪贴板").performClick(); // Shizuku asks the user, who allows it
            // Clipboard readiness arrives asynchronously, so the test waits up to 15 seconds for
            // it.
            Harness.idleUntil("clipboard ready", client::isClipboardReady, 15_000);
            assertTrue(SyncPreferences.isClipboardRealtimeEnabled(app));

            // An SMS from the phone peer with source id 7 and its own body.
            phone.send("SMS_RECEIVE", sms("7").put("body", "晚上七点开会").put("replayed", false));
            // The app's own SMS, sent through the realtime client, is listed under a different
            // source from the peer's SMS.
            assertTrue(client.sendRealtimeSms(sms("temp:8"), client.getRealtimeGeneration()));
            desktop.send("CLIPBOARD", new JSONObject().put("text", "桌面上的文字").put("capturedAt", 1L)
                    .put("deviceName", "Peer DESKTOP").put("replayed", false));
            mail(server, "订单已发货");
            Spinner kinds = spinner(root, "类型"), sources = spinner(root, "来源");
            // Both SMS rows must show under the default kind and source, and the mailbox source
            // list must be filled before the kind is switched to mail.
            Harness.idleUntil("SMS rows and the mailbox list", () -> shows(root, "晚上七点开会") && shows(root, "余额 temp:8")
                    && SyncEventStore.getEmailSources(app).length() > 0, 10_000);
            // Choosing the peer as source keeps its row and hides the phone's own SMS.
            choose(sources, "Peer ANDROID");
            assertTrue(shows(root, "晚上七点开会"));
            assertFalse("the phone's own SMS is another source", shows(root, "余额 temp:8"));
            choose(kinds, "邮件");
            assertTrue(shows(root, "订单已发货"));
            // Once the kind is mail, the mailbox address is offered as a source.
            assertTrue(items(sources).contains("me@example.com"));
            choose(kinds, "剪贴板");
            // The clipboard row may arrive after the kind change, hence the wait.
            Harness.idleUntil("clipboard row", () -> shows(root, "桌面上的文字"), 5_000);
            assertTrue(items(sources).contains("Peer DESKTOP"));

            // Refresh asks each peer to resend: SMS from the phone peer and clipboard from the
            // desktop.
            find(root, Button.class, "刷新").performClick();
            phone.await("SMS_RESYNC_REQUEST", f -> true);
            desktop.await("CLIPBOARD_RESYNC_REQUEST", f -> true);

            find(root, Button.class, "清空本机记录").performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // All four kinds, FILE included, end up empty; each assertion message names its kind.
            for (String kind : new String[]{"SMS", "EMAIL", "CLIPBOARD", "FILE"}) assertEquals(kind, 0, records(kind));
            // With no records left, the empty-list text is shown.
            assertTrue(shows(root, "暂无记录"));
        } finally {
            Shizuku.onBinderReceived(null, app.getPackageName());
            server.stop();
        }
    }

    /** A list taller than its box keeps its scroll thumb inside the box when scrolled to the end. */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test public void scrolledRecordListKeepsItsThumbInView() throws Exception {
        StubServer server = Harness.server();
        try {
            Harness.signIn(app, server);
            // 40 SMS records one second apart, with index 0 the newest, make the list taller than
            // its box.
            for (int i = 0; i < 40; i++) {
                SyncEventStore.recordMessage(app, "sms-" + i, "SMS", "SMS", "短信 " + i, "内容 " + i,
                        System.currentTimeMillis() - i * 1000L, false);
            }
            View root = Robolectric.buildActivity(SyncActivity.class).setup().get().getWindow().getDecorView();
            // The list is found by walking up from the first row's view to the enclosing
            // RecordScrollView.
            View row = find(root, TextView.class, "短信 0");
            while (!(row instanceof RecordScrollView)) row = (View) row.getParent();
            RecordScrollView list = (RecordScrollView) row;
            // Scrolls to the end: content height minus box height.
            list.scrollTo(0, list.getChildAt(0).getHeight() - list.getHeight());
            // The offset is larger than the box itself, so the check below can tell a thumb placed
            // inside the box from one placed at the scrolled content position.
            assertTrue(list.getScrollY() > list.getHeight());
            float[] thumb = new float[4];
            ViewGroup card = (ViewGroup) list.getParent();
            // The card is drawn onto a bitmap canvas whose drawRoundRect override records the
            // thumb before drawing normally.
            card.draw(new Canvas(Bitmap.createBitmap(card.getWidth(), card.getHeight(), Bitmap.Config.ARGB_8888)) {
                @Override public void drawRoundRect(float left, float top, float right, float bottom, float rx, float ry, Paint paint) {
                    // The thumb is picked out by its paint alpha of 110; other rounded rectangles
                    // are drawn without being recorded.
                    if (paint.getAlpha() == 110) {
                        float[] corners = {left, top, right, bottom};
                        // The canvas matrix holds the translations in effect, including the list's
                        // scroll, so mapped corners are in card coordinates, the same frame as
                        // list.getTop and getBottom.
                        getMatrix().mapPoints(corners);
                        System.arraycopy(corners, 0, thumb, 0, 4);
                    }
                    super.drawRoundRect(left, top, right, bottom, rx, ry, paint);
                }
            });
            // The array stays all zero unless a thumb was drawn, so a bottom below the top proves
            // one was.
            assertTrue("thumb drawn", thumb[3] > thumb[1]);
            // The thumb's top must lie in the lower half of the box and its bottom must not pass
            // the box's bottom edge.
            assertTrue("thumb at the bottom of the box, not " + thumb[1] + "-" + thumb[3],
                    thumb[1] > list.getTop() + list.getHeight() / 2f && thumb[3] <= list.getBottom());
        } finally {
            server.stop();
        }
    }
}
