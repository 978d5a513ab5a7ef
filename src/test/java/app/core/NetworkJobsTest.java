package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.CookieManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import org.robolectric.RuntimeEnvironment;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.security.MessageDigest;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import site.bravotia.app.LiveService;
import site.bravotia.app.MainActivity;
import site.bravotia.app.R;
import site.bravotia.app.SettingsActivity;
import site.bravotia.app.TestSupport;

/** Jobs 6, 10 and 11: pulse, instant service, self-update and downloads against a local server. */
@RunWith(RobolectricTestRunner.class)
public class NetworkJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);
    private MockWebServer server;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        server = new MockWebServer();
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private void torWithCookie(int lastChats) throws Exception {
        TestSupport.torModeTo(server.getPort());
        CookieManager.getInstance().setCookie("http://hidden.example", "s=1");
        AppPreferencesState.prefs.edit().putInt("last_chats", lastChats).putInt("last_notes", 0).commit();
    }

    private void assertChatNotification() {
        Notification n = shadowOf(nm).getNotification(1);
        assertEquals("messages", n.getChannelId());
        assertEquals(app.getString(R.string.notif_chats_title), n.extras.getString(Notification.EXTRA_TITLE));
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("/chats", open.getStringExtra("path"));
    }

    private static MockResponse json(String body) {
        return new MockResponse().setBody(body);
    }

    private static String sha256(byte[] bytes) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pulseNotifiesOnChatRiseOnlyAndNeedsTor() throws Exception {
        torWithCookie(2);
        server.enqueue(json("{\"chats\":3,\"notes\":0}"));
        assertTrue(AppPreferencesState.checkPulse(app));
        assertEquals(1, nm.getActiveNotifications().length);
        assertChatNotification();
        RecordedRequest req = server.takeRequest();
        assertEquals("/app/api/pulse", req.getPath());
        assertEquals("s=1", req.getHeader("Cookie"));

        nm.cancelAll();
        server.enqueue(json("{\"chats\":1,\"notes\":0}"));
        assertTrue(AppPreferencesState.checkPulse(app));
        assertEquals(0, nm.getActiveNotifications().length);
        assertEquals(1, AppPreferencesState.prefs.getInt("last_chats", -1));

        TorManager.status = TorState.OFF;
        assertFalse(AppPreferencesState.checkPulse(app));
        assertEquals(2, server.getRequestCount());
    }

    @Test
    public void schedulePulseEnqueuesPeriodicWorkAndCancelsWhenOff() throws Exception {
        WorkManager wm = WorkManager.getInstance(app);
        AppPreferencesState.prefs.edit().putBoolean("notify", true).commit();
        AppPreferencesState.schedulePulse(app);
        List<WorkInfo> infos = wm.getWorkInfosForUniqueWork("pulse").get();
        assertEquals(1, infos.size());
        assertEquals(WorkInfo.State.ENQUEUED, infos.get(0).getState());
        assertEquals(15 * 60 * 1000L, infos.get(0).getPeriodicityInfo().getRepeatIntervalMillis());

        AppPreferencesState.prefs.edit().putBoolean("notify", false).commit();
        AppPreferencesState.schedulePulse(app);
        assertEquals(WorkInfo.State.CANCELLED, wm.getWorkInfosForUniqueWork("pulse").get().get(0).getState());
    }

    @Test
    public void instantToggleStartsLiveServiceWhichNotifies() throws Exception {
        torWithCookie(2);
        AppPreferencesState.prefs.edit().putBoolean("notify", true).putBoolean("instant", false).commit();
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        settings.get().findViewById(R.id.row_instant_toggle).performClick();
        idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals(LiveService.class.getName(), started.getComponent().getClassName());
        settings.pause().stop(); // notifications are held back while a screen is in front

        server.enqueue(json("{\"chats\":3,\"notes\":0}"));
        ServiceController<LiveService> service = Robolectric.buildService(LiveService.class).create().startCommand(0, 1);
        TestSupport.idleUntil(() -> shadowOf(nm).getNotification(1) != null);
        assertTrue(LiveService.running);
        assertChatNotification();
        service.destroy();
        assertFalse(LiveService.running);
    }

    @Test
    public void updateDownloadInstallsOnlyMatchingApk() throws Exception {
        TestSupport.torModeTo(server.getPort());
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        byte[] apk = "not really an apk".getBytes();
        server.enqueue(new MockResponse().setBody(new Buffer().write(apk)));
        new UpdateConfirmListener(activity, "http://mirror.example", "/app.apk", sha256(apk)).onClick(null, 0);
        TestSupport.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content", install.getData().getScheme());
        assertEquals("site.bravotia.app.files", install.getData().getAuthority());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("/app.apk", server.takeRequest().getPath());

        String failed = app.getString(R.string.download_failed);
        server.enqueue(new MockResponse().setBody(new Buffer().write(apk)));
        new UpdateConfirmListener(activity, "http://mirror.example", "/app.apk", "0".repeat(64)).onClick(null, 0);
        TestSupport.idleUntil(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(failed, ShadowToast.getTextOfLatestToast());
        assertFalse(new File(activity.getCacheDir(), "updates/Example-update.apk").exists());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void updateCheckOffersNewerVersionOnly() throws Exception {
        TestSupport.torModeTo(server.getPort());
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        String sha = "a".repeat(64);
        server.enqueue(json("{\"version_code\":7,\"version_name\":\"1.0.7\",\"apk\":\"/a.apk\",\"sha256\":\"" + sha + "\"}"));
        new UpdateCheckTask("http://mirror.example", false, activity).invoke();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.update_title),
                ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals(app.getString(R.string.update_message, "1.0.7"),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("/app/version.json", server.takeRequest().getPath());

        server.enqueue(json("{\"version_code\":6,\"version_name\":\"1.0.6\",\"apk\":\"/a.apk\",\"sha256\":\"" + sha + "\"}"));
        new UpdateCheckTask("http://mirror.example", false, activity).invoke();
        idle();
        assertEquals(app.getString(R.string.update_none), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsTestsTheShopAndConnectsTor() throws Exception {
        TestSupport.torModeTo(server.getPort());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        server.enqueue(json("ok"));
        settings.findViewById(0x7f090044).performClick();
        TestSupport.idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.test_connection_ok), ShadowToast.getTextOfLatestToast());
        assertEquals("/", server.takeRequest().getPath());

        ShadowToast.reset();
        settings.findViewById(R.id.btn_tor_connect).performClick();
        TestSupport.idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(0x7f0e0066), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadSavesFileAndOpensItOrToastsFailure() throws Exception {
        TestSupport.torModeTo(server.getPort());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
        new DownloadStartListener(activity).onDownloadStart("https://elsewhere.example/x", "", "", "", 0);
        assertNull(ShadowToast.getLatestToast());

        // Robolectric has no MediaStore: its first insert gets row 1, whose stream is captured.
        Uri row = Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/1");
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        shadowOf(app.getContentResolver()).registerOutputStream(row, saved);
        server.enqueue(json("hello").setHeader("Content-Disposition", "attachment; filename=\"notes.txt\""));
        new FileDownloadTask("http://hidden.example/files/1", "text/plain", null, app, activity).invoke();
        idle();
        assertEquals("hello", saved.toString());
        assertEquals(app.getString(R.string.download_saved, "notes.txt"), ShadowToast.getTextOfLatestToast());
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        assertEquals(row, view.getData());

        server.enqueue(new MockResponse().setResponseCode(404));
        new FileDownloadTask("http://hidden.example/files/2", "text/plain", null, app, activity).invoke();
        idle();
        assertEquals(app.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast());
    }
}
