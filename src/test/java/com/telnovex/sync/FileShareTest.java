/*
 * Tests file transfer in both directions against StubServer with a DESKTOP peer. Files shared from
 * another app through ShareFileActivity are uploaded once each and announced to the peer. A failed
 * upload is retried, a cancelled one drops its staged copy, and sharing while signed out stores
 * nothing. A file the desktop uploads is notified, saved to Downloads, offered to other apps,
 * copied and deleted. OtherApp serves cache-directory files as content URIs, and Downloads keeps
 * MediaStore rows in a FakePhoneData table with the bytes in cache files. Progress is read from
 * each upload record's type in SyncEventStore, which awaitState polls.
 */
package com.telnovex.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.telnovex.stub.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

/** Files shared into the app (ShareFileActivity → FileTransfer → FileWorker) reach the other device. */
@RunWith(RobolectricTestRunner.class)
public class FileShareTest {
    @Rule public final ResetWorkManagerRule resetWorkManager = new ResetWorkManagerRule();
    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;
    /**
     * Set only by the receiving test; tearDown destroys it, when present, before stopping the
     * server.
     */
    private ServiceController<SyncForegroundService> service;

    /** Another app's files, offered as content URIs (name and size as a file manager gives them). */
    public static class OtherApp extends ContentProvider {
        /**
         * The authority that offer builds its content URIs with; setUp registers the provider
         * under it.
         */
        static final String AUTHORITY = "com.example.files";
        @Override public boolean onCreate() { return true; }
        /**
         * The URI's last path segment is the file name under the app's cache directory, which is
         * where offer writes the text.
         */
        private File file(Uri uri) {
            return new File(RuntimeEnvironment.getApplication().getCacheDir(), uri.getLastPathSegment());
        }
        /**
         * Ignores the projection and selection and returns one row with display name and size, the
         * two OpenableColumns a share receiver reads; size is the file's current length.
         */
        @Override public Cursor query(Uri uri, String[] projection, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(new Object[]{uri.getLastPathSegment(), file(uri).length()});
            return cursor;
        }
        @Override public String getType(Uri uri) { return "text/plain"; }
        /**
         * Opens the file read-only whatever mode is asked for.
         */
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before public void setUp() throws Exception {
        server = Harness.server();
        // The provider is registered for each test, before any share intent names its authority.
        Robolectric.setupContentProvider(OtherApp.class, OtherApp.AUTHORITY);
        // Puts the phone online before any test queues network-bound work.
        Harness.online(app);
    }

    @After public void tearDown() throws Exception {
        if (service != null) service.destroy();
        server.stop();
    }

    /** MediaStore's Downloads as far as FileWorker uses it: rows as FakePhoneData keeps them, bytes in files. */
    public static class Downloads extends FakePhoneData.Table {
        /**
         * Download bytes live in cache files named download- plus the row id taken from the URI;
         * the receiving test reads the saved file back through this.
         */
        static File file(Uri uri) {
            return new File(RuntimeEnvironment.getApplication().getCacheDir(), "download-" + uri.getLastPathSegment());
        }
        /**
         * Unlike OtherApp, this honours the requested mode through parseMode, so a caller can open
         * the row's file for writing.
         */
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
        }
    }

    /** The desktop shares a file, as its own client uploads it. */
    private JSONObject upload(Harness.Peer peer, String name, byte[] bytes) throws Exception {
        // A nanoTime-based boundary gives each upload its own multipart separator.
        String boundary = "peer" + System.nanoTime();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The body has two parts in order: the sending device's id, then the file with its name
        // and text/plain type. Parts are separated by CRLF, and the closing boundary ends with --.
        body.writeBytes(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"deviceId\"\r\n\r\n" + peer.deviceId
                + "\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name
                + "\"\r\nContent-Type: text/plain\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.writeBytes(bytes);
        body.writeBytes(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        HttpURLConnection http = (HttpURLConnection) new URL(server.baseUrl() + "/deviceSyncFile/upload").openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        http.setRequestProperty("Cookie", "telnovex=" + peer.token);
        http.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        try (OutputStream out = http.getOutputStream()) {
            body.writeTo(out);
        }
        // Returns the data object of the JSON reply; the receiving test compares its sha256 with
        // the saved file.
        return new JSONObject(new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("data");
    }

    /**
     * Matches the exact EXTRA_TITLE among all posted notifications and returns null when none
     * matches, which callers poll on.
     */
    private Notification notification(String title) {
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            if (title.equals(n.extras.getString(Notification.EXTRA_TITLE))) return n;
        }
        return null;
    }

    /**
     * Finds the action by title and returns the intent saved in its PendingIntent, so the test can
     * deliver it itself; an unknown title fails the test.
     */
    private static Intent action(Notification notification, String title) {
        for (Notification.Action action : notification.actions) {
            if (title.contentEquals(action.title)) return shadowOf(action.actionIntent).getSavedIntent();
        }
        throw new AssertionError("no action " + title);
    }

    /**
     * Writes the text where OtherApp looks for it and returns the matching content URI.
     */
    private Uri offer(String name, String text) throws Exception {
        Files.writeString(new File(app.getCacheDir(), name).toPath(), text);
        return Uri.parse("content://" + OtherApp.AUTHORITY + "/" + name);
    }

    /**
     * All URIs go in one ACTION_SEND_MULTIPLE intent, and setup() runs the activity through its
     * start, where it handles the share.
     */
    private ActivityController<ShareFileActivity> share(Uri... uris) {
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/plain")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(uris)));
        return Robolectric.buildActivity(ShareFileActivity.class, intent).setup();
    }

    /** The state (record type) of this file's upload record, "" while there is none. */
    private String state(String fileName) {
        // Scans every FILE record, matching the file name against summary; the first match wins.
        JSONArray rows = SyncEventStore.getAll(app, FileTransfer.FILE);
        for (int i = 0; i < rows.length(); i++) {
            if (fileName.equals(rows.optJSONObject(i).optString("summary"))) return rows.optJSONObject(i).optString("type");
        }
        return "";
    }

    private void awaitState(String fileName, String state) {
        // startsWith lets a record type that adds detail after the expected state still match.
        Harness.idleUntil(fileName + " " + state, () -> state(fileName).startsWith(state), 60_000);
    }

    private static boolean about(JSONObject frame, String fileName) {
        return fileName.equals(frame.optJSONObject("data").optString("fileName"));
    }

    @Test public void twoSharedFilesAreUploadedOnceEachAndThePeerIsTold() throws Exception {
        Harness.signIn(app, server);
        try (Harness.Peer peer = new Harness.Peer(server, "DESKTOP")) {
            Uri a = offer("a.txt", "first file"), b = offer("b.txt", "second file");
            // a is offered twice, so the checks below that the peer hears of a.txt once and that
            // only two records exist cover the repeated URI.
            ActivityController<ShareFileActivity> controller = share(a, b, a);
            awaitState("a.txt", "已上传");
            awaitState("b.txt", "已上传");
            JSONObject told = peer.await("FILE_AVAILABLE", f -> about(f, "a.txt"));
            peer.await("FILE_AVAILABLE", f -> about(f, "b.txt"));
            // The size announced to the peer must equal the offered file's byte count.
            assertEquals(Files.size(new File(app.getCacheDir(), "a.txt").toPath()), told.getJSONObject("data").getLong("size"));
            assertEquals(1, peer.count("FILE_AVAILABLE", f -> about(f, "a.txt")));
            assertEquals(2, SyncEventStore.getAll(app, FileTransfer.FILE).length());
            assertTrue("the share screen closes once the files are staged", controller.get().isFinishing());
            // Once both uploads are done, no staged copy remains in files/shared.
            assertEquals(0, new File(app.getFilesDir(), "shared").list().length);
        }
    }

    @Test public void failedUploadIsRetriedAndCancelledUploadIsCleanedUp() throws Exception {
        Harness.signIn(app, server);
        try (Harness.Peer peer = new Harness.Peer(server, "DESKTOP")) {
            // The server is asked to fail the next upload, so the first attempt records the
            // waiting-for-retry state and a later attempt succeeds.
            server.failNextUploads(1);
            share(offer("retry.txt", "server hiccup"));
            awaitState("retry.txt", "连接暂时失败，等待重试");
            awaitState("retry.txt", "已上传");
            peer.await("FILE_AVAILABLE", f -> about(f, "retry.txt"));

            server.failNextUploads(1);
            share(offer("cancel.txt", "never mind"));
            awaitState("cancel.txt", "连接暂时失败，等待重试");
            File shared = new File(app.getFilesDir(), "shared");
            // Only cancel.txt's copy is counted, because retry.txt's staged copy was removed after
            // its upload finished.
            assertEquals("the staged copy waits for the retry", 1, shared.list().length);
            WorkManager work = WorkManager.getInstance(app);
            // File work is tagged with the server base URL and user joined by |, so this loop
            // cancels only this account's unfinished file work.
            for (WorkInfo info : work.getWorkInfosByTag("telnovex-files:" + server.baseUrl() + "|" + Harness.USER).get()) {
                if (!info.getState().isFinished()) work.cancelWorkById(info.getId());
            }
            // Cancelling must mark the record cancelled and remove the staged copy, and the peer
            // must never hear of the file.
            awaitState("cancel.txt", "已取消");
            Harness.idleUntil("staged copy removed", () -> shared.list().length == 0, 10_000);
            assertEquals(0, peer.count("FILE_AVAILABLE", f -> about(f, "cancel.txt")));
        }
    }

    @Test public void sharingWhileSignedOutAsksToSignIn() throws Exception {
        // With no sign-in before sharing, the activity shows a toast and finishes, and neither a
        // record nor the shared folder is created.
        ActivityController<ShareFileActivity> controller = share(offer("a.txt", "x"));
        assertEquals("请先登录后分享文件", ShadowToast.getTextOfLatestToast());
        assertTrue(controller.get().isFinishing());
        assertEquals(0, SyncEventStore.getAll(app, FileTransfer.FILE).length());
        assertFalse(new File(app.getFilesDir(), "shared").exists());
    }

    @Test public void fileFromTheOtherDeviceIsReceivedDownloadedOpenedCopiedAndDeleted() throws Exception {
        // prepare and then switchOn start SyncForegroundService; the controller is kept in the
        // field so tearDown destroys it.
        RealtimeSyncTest.prepare(app, server);
        Harness.online(app);
        // Downloads is registered under the media authority, so MediaStore inserts land in its
        // rows.
        FakePhoneData.Table downloads = Robolectric.setupContentProvider(Downloads.class, "media");
        try (Harness.Peer desktop = new Harness.Peer(server, "DESKTOP")) {
            service = RealtimeSyncTest.switchOn(app);
            byte[] bytes = "会议纪要 minutes".getBytes(StandardCharsets.UTF_8);
            // The desktop uploads over HTTP, and the phone shows it received the file through a
            // notification titled with the file name.
            JSONObject uploaded = upload(desktop, "minutes.txt", bytes);
            Harness.idleUntil("received notification", () -> notification("收到文件：minutes.txt") != null, 15_000);
            assertEquals("收到文件", state("minutes.txt"));
            Notification received = notification("收到文件：minutes.txt");

            // "打开" opens the file list, saves the file under Download/telnovex, then offers it to other apps.
            ActivityController<SyncActivity> screen =
                    Robolectric.buildActivity(SyncActivity.class, action(received, "打开")).setup();
            View root = screen.get().getWindow().getDecorView();
            // The screen opened from the action shows the file list: the spinner beside the label
            // starting 类型 has 文件 selected.
            assertEquals("文件", ((Spinner) ((android.view.ViewGroup) FakePhoneData.find(root, TextView.class, "类型")
                    .getParent()).getChildAt(1)).getSelectedItem());
            awaitState("minutes.txt", "下载完成");
            // Only one Downloads row exists at this point, so rows.get(0) is the saved file,
            // placed under Download/telnovex.
            assertEquals("Download/telnovex", downloads.rows.get(0).getAsString("relative_path"));
            // The newest FILE record's detail is a JSON string whose localUri names the saved
            // download.
            Uri saved = Uri.parse(new JSONObject(SyncEventStore.getRecentRecords(app, FileTransfer.FILE, 1, "")
                    .getJSONObject(0).getString("detail")).getString("localUri"));
            // The SHA-256 of the saved bytes is formatted as 64 lowercase hex digits with leading
            // zeros kept, and it must equal the hash the server returned for the upload.
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(Downloads.file(saved).toPath()));
            assertEquals(uploaded.getString("sha256"), String.format("%064x", new java.math.BigInteger(1, hash)));
            // The chooser starts asynchronously, so peekNextStartedActivity polls without
            // consuming it before getNextStartedActivity takes it.
            Harness.idleUntil("chooser", () -> shadowOf(screen.get()).peekNextStartedActivity() != null, 5_000);
            Intent chooser = shadowOf(screen.get()).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            // The chooser wraps an intent whose data is the saved URI.
            assertEquals(saved, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData());

            // "下载" of a file already saved keeps the one copy.
            screen.newIntent(action(received, "下载"));
            // The one copy is confirmed by the toast and by Downloads still holding a single row.
            assertEquals("文件已下载，可在文件记录中打开", ShadowToast.getTextOfLatestToast());
            assertEquals(1, downloads.rows.size());

            // The file's row copies it and deletes the record.
            Harness.idleUntil("row shows copy", () -> FakePhoneData.find(root, TextView.class, "复制") != null, 5_000);
            // find matches shown views by text prefix. Copy puts the saved content URI on the
            // clipboard, not the file's text.
            FakePhoneData.find(root, TextView.class, "复制").performClick();
            assertEquals(saved, app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getUri());
            FakePhoneData.find(root, TextView.class, "删除").performClick();
            // Deletion is asynchronous. The wait ends when no shown view starts with the file
            // name, and after that no FILE record may remain.
            Harness.idleUntil("row gone", () -> FakePhoneData.find(root, TextView.class, "minutes.txt") == null, 5_000);
            assertEquals(0, SyncEventStore.getAll(app, FileTransfer.FILE).length());
        }
    }
}
