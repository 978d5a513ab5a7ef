/*
 * These tests check MainActivity's embedded WebView through Robolectric's shadow: which URL it
 * loads, which links it keeps or hands off, which subresources it blocks, file picking, the
 * microphone, Back, the error panel and the battery prompt. start() builds and resumes the
 * activity from a view intent and keeps its controller in a field, so a test can later send new
 * intents or pause and resume the activity. The WebViewClient and WebChromeClient are read from
 * the shadow and called directly with requests built by req(). Assertions read the last loaded
 * URL, the next started intent and the latest dialog. Two small subclasses supply the chooser
 * parameters and permission requests that WebView would otherwise pass in.
 */
package site.bravotia.app;

import static app.core.AppPreferencesState.prefs;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.webkit.WebMessageCompat;

import java.time.Duration;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.core.WebResultCallback;

/** Job 3: main screen (start, links, host filter, Back, error panel); job 5: microphone. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Set by start(), or assigned directly in a test, so that newIntent() and pause()/resume()
     * reach the running activity.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        TestSupport.reset();
        // no notification prompt, live service or update check
        prefs.edit().putString("mode", "normal").putBoolean("notify", false)
                .putLong("upd_check", Long.MAX_VALUE).commit();
    }

    @Test
    public void loadsMarketplaceDeepLinksAndNotificationPaths() {
        // A view intent with no data loads the default marketplace path on the base host.
        assertEquals("https://shop.example/marketplace", shadowOf(start(null).web).getLastLoadedUrl());
        MainActivity main = start(Uri.parse("https://www.shop.example/item/7?x=1"));
        assertEquals("https://shop.example/item/7?x=1", shadowOf(main.web).getLastLoadedUrl());
        // A "path" extra on a new intent is loaded under the base host.
        controller.newIntent(new Intent().putExtra("path", "/chats"));
        assertEquals("https://shop.example/chats", shadowOf(main.web).getLastLoadedUrl());
        // a path that does not start with "/" could name another host: not loaded
        controller.newIntent(new Intent().putExtra("path", "@other.example/x"));
        assertEquals("https://shop.example/chats", shadowOf(main.web).getLastLoadedUrl());
        // On a cold start, the same unsafe path is also ignored and the default page loads.
        controller = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("path", "@other.example/x")).setup();
        assertEquals("https://shop.example/marketplace", shadowOf(controller.get().web).getLastLoadedUrl());
    }

    @Test
    public void coldStartFromANotificationOpensItsPathAlsoThroughTheTorDetour() throws Exception {
        Intent tapped = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("path", "/chats");
        controller = Robolectric.buildActivity(MainActivity.class, tapped).setup();
        assertEquals("https://shop.example/chats", shadowOf(controller.get().web).getLastLoadedUrl());

        // Switching to Tor mode makes the same tapped intent go through ConnectActivity first.
        // Only create() runs, since the activity hands off at once.
        prefs.edit().putString("mode", "tor").commit();
        TestSupport.bindTorStandIn();
        MainActivity detour = Robolectric.buildActivity(MainActivity.class, tapped).create().get();
        Intent connectIntent = shadowOf(detour).getNextStartedActivity();
        ConnectActivity connect = Robolectric.buildActivity(ConnectActivity.class, connectIntent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        TestSupport.idleUntil(connect::isFinishing);
        Intent opened = shadowOf(connect).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, opened).setup().get();
        // The notification's path ends up on the onion host as the pending URL of the main screen
        // that Connect opens.
        assertEquals("http://hidden.example/chats", main.pendingUrl);
    }

    @Test
    public void linksStayAskBeforeLeavingAndForeignHostsAreBlocked() {
        MainActivity main = start(null);
        WebView web = main.web;
        WebViewClient client = shadowOf(web).getWebViewClient();
        // false lets the WebView load a main-frame link on its own host itself.
        assertFalse(client.shouldOverrideUrlLoading(web, req("https://shop.example/x", true)));
        // A link to the onion host in normal mode is taken over and loaded at the same path on the
        // base host.
        assertTrue(client.shouldOverrideUrlLoading(web, req("http://hidden.example/y", true)));
        assertEquals("https://shop.example/y", shadowOf(web).getLastLoadedUrl());

        // A link to a foreign host is held back behind a confirmation dialog. Its positive button
        // hands the URL to another app through ACTION_VIEW.
        assertTrue(client.shouldOverrideUrlLoading(web, req("https://other.example/", true)));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(0x7f0e004d), text(dialog.findViewById(androidx.appcompat.R.id.alertTitle)));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent leave = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, leave.getAction());
        assertEquals("https://other.example/", leave.getDataString());

        // The app's own settings scheme opens SettingsActivity instead of loading anything.
        assertTrue(client.shouldOverrideUrlLoading(web, req("ladaapp://settings", true)));
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // A subresource from a foreign host gets a 403 response. A null result lets the WebView
        // fetch own-host resources as usual.
        assertEquals(403, client.shouldInterceptRequest(web, req("https://other.example/a", false)).getStatusCode());
        assertNull(client.shouldInterceptRequest(web, req("https://shop.example/a", false)));
        // The mode is changed while the page is open. The asserts that follow show the client
        // reads it on each request, so in Tor mode only the onion host passes and the base host
        // gets 403.
        prefs.edit().putString("mode", "tor").commit();
        assertNull(client.shouldInterceptRequest(web, req("http://hidden.example/a", false)));
        assertEquals(403, client.shouldInterceptRequest(web, req("https://shop.example/a", false)).getStatusCode());
    }

    @Test
    public void pageBridgeOpensSettings() {
        MainActivity main = start(null);
        // The page-to-app message channel accepts the settings link from the base origin and opens
        // SettingsActivity, the same as a link tap does.
        new WebResultCallback(main, 0).onPostMessage(main.web, new WebMessageCompat("ladaapp://settings"),
                Uri.parse("https://shop.example"), true, null);
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void fileChooserReturnsThePickedFileOrNothing() {
        MainActivity main = start(null);
        WebChromeClient chrome = shadowOf(main.web).getWebChromeClient();
        // The result is kept in a one-element array, because the lambda can only write to a
        // captured final variable.
        Uri[][] received = new Uri[1][];
        ValueCallback<Uri[]> callback = uris -> received[0] = uris;
        // true means the app handles the picker itself. It starts a chooser for a result that
        // wraps an intent typed from the accepted types.
        assertTrue(chrome.onShowFileChooser(main.web, callback, new ImageChooserParams()));
        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("image/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        Uri picked = Uri.parse("content://files/photo.jpg");
        // The result is delivered by hand. A picked URI reaches the callback as a one-element
        // array.
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, received[0]);

        assertTrue(chrome.onShowFileChooser(main.web, callback, new ImageChooserParams()));
        chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        // A cancelled pick passes null to the callback, which overwrites the earlier result.
        shadowOf(main).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertNull(received[0]);
    }

    @Test
    public void instantNotificationsAskForTheBatteryExemptionOnce() {
        // The notify flag is turned back on, which setUp had disabled.
        prefs.edit().putBoolean("notify", true).commit();
        MainActivity main = start(null);
        // notifications on also ask for the notification permission first
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(main).getNextStartedActivity().getAction());
        // After the permission request, a dialog asks about the battery exemption. Its positive
        // button opens the system request for this package.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(0x7f0e001f), text(dialog.findViewById(androidx.appcompat.R.id.alertTitle)));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent exemption = shadowOf(main).getNextStartedActivity();
        assertEquals("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", exemption.getAction());
        assertEquals("package:site.bravotia.app", exemption.getDataString());
        // Pause and resume show no new dialog: the latest dialog is still the same instance, so
        // the question is asked only once.
        controller.pause().resume();
        assertTrue(ShadowDialog.getLatestDialog() == dialog);
    }

    @Test
    public void backGoesBackInThePageHistoryOrLeaves() {
        MainActivity main = start(null);
        // While the page has history, Back steps back once and the activity stays open.
        shadowOf(main.web).setCanGoBack(true);
        main.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(main.web).getGoBackInvocations());
        assertFalse(main.isFinishing());
        // With no history left, Back finishes the activity.
        shadowOf(main.web).setCanGoBack(false);
        main.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void mainFrameErrorShowsThePanelAndRetryReloads() {
        MainActivity main = start(null);
        View panel = main.findViewById(0x7f090061);
        WebViewClient client = shadowOf(main.web).getWebViewClient();
        // Only the error code and the description are supplied. The panel text checked below does
        // not depend on the empty description.
        WebResourceError error = new WebResourceError() {
            @Override public int getErrorCode() { return -2; }
            @Override public CharSequence getDescription() { return ""; }
        };
        // A subresource error leaves the panel hidden, and only a main-frame error shows it.
        client.onReceivedError(main.web, req("https://shop.example/a.png", false), error);
        assertEquals(View.GONE, panel.getVisibility());
        client.onReceivedError(main.web, req("https://shop.example/marketplace", true), error);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(main.getString(R.string.network_error), text(main.findViewById(R.id.tv_error_msg)));
        // Retry hides the panel and reloads the page exactly once.
        main.findViewById(R.id.btn_retry).performClick();
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(1, shadowOf(main.web).getReloadInvocations());
    }

    @Test
    public void microphoneForOwnPagesOnlyRefusalLeadsToAppSettings() {
        MainActivity main = start(null);
        ShadowActivity shadow = shadowOf(main);
        WebChromeClient chrome = shadowOf(main.web).getWebChromeClient();
        // A request from a foreign origin is denied at once, and no system permission dialog is
        // opened.
        FakePermissionRequest foreign = new FakePermissionRequest("https://other.example");
        chrome.onPermissionRequest(foreign);
        assertTrue(foreign.denied);
        assertNull(shadow.getLastRequestedPermission());

        FakePermissionRequest own = new FakePermissionRequest("https://shop.example");
        // A request from the base origin asks for RECORD_AUDIO first. The test delivers the denial
        // by hand.
        chrome.onPermissionRequest(own);
        ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, asked.requestedPermissions[0]);
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        // After the system refusal, the page's request is denied and an explanation dialog is
        // shown.
        assertTrue(own.denied);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The message is the first child of the dialog's custom view, not the standard message
        // view.
        ViewGroup custom = dialog.findViewById(androidx.appcompat.R.id.custom);
        assertEquals(main.getString(R.string.mic_denied_message), text(custom.getChildAt(0)));
        // The dialog's positive button opens this app's details page in system settings.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadow.getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertEquals("package:" + main.getPackageName(), settings.getDataString());

        // The permission is granted outside the app, then the activity is paused and resumed. On
        // resume, the app shows the permission_mic_request toast.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        controller.pause().resume();
        assertEquals(main.getString(R.string.permission_mic_request), ShadowToast.getTextOfLatestToast());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MainActivity start(Uri link) {
        // A null link still gives an ACTION_VIEW intent, just without data. Idling afterwards runs
        // posted work, so the first load has happened.
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, link)).setup();
        idle();
        return controller.get();
    }

    private static WebResourceRequest req(String url, boolean mainFrame) {
        // Only the URL and the main-frame flag change between calls. Every request is a GET with a
        // user gesture, no redirect and no headers.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    private static final class ImageChooserParams extends WebChromeClient.FileChooserParams {
        @Override public int getMode() { return MODE_OPEN; }
        @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
        @Override public boolean isCaptureEnabled() { return false; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        @Override public Intent createIntent() { return null; }
    }

    /**
     * deny() records the refusal, and grant() throws, so any grant fails the test.
     */
    private static final class FakePermissionRequest extends PermissionRequest {
        final String origin;
        boolean denied;

        FakePermissionRequest(String origin) {
            this.origin = origin;
        }

        @Override public Uri getOrigin() { return Uri.parse(origin); }
        @Override public String[] getResources() { return new String[]{RESOURCE_AUDIO_CAPTURE}; }
        @Override public void grant(String[] resources) { throw new AssertionError("granted"); }
        @Override public void deny() { denied = true; }
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}
