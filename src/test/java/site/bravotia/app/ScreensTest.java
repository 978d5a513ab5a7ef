/*
 * These tests follow the user's path across the app's screens. Each activity is built with
 * Robolectric and clicked, and the intent it starts is read back, often to build the next screen.
 * The mode picked on the welcome screen decides whether Tor connect or PIN setup comes next.
 * Connect tests either bind Tor through TestSupport or make TorService unbindable to reach the
 * timeout. Tests for settings and the auto-lock store short fixed strings as the PIN hash and
 * salt, enough for the screens to treat a PIN as set.
 */
package site.bravotia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.torproject.jni.TorService;

import app.core.AppPreferencesState;
import app.core.TorManager;

/** The app's screens as the user walks them: welcome, Tor connect, settings and the auto-lock. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    @Test
    public void freshInstallWelcomeSavesTorModeThenNotNowOpensConnect() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // After reset no mode is stored, so a launcher start finishes the main screen and opens
        // the welcome screen.
        Activity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertTrue(main.isFinishing());
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());

        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, next).setup().get();
        View action = welcome.findViewById(R.id.btn_continue);
        // Continue stays disabled until a mode row is picked. A row click checks its own radio
        // button and unchecks the other.
        assertFalse(action.isEnabled());
        welcome.findViewById(R.id.row_mode_tor).performClick();
        assertTrue(((RadioButton) welcome.findViewById(R.id.rb_mode_tor)).isChecked());
        assertFalse(((RadioButton) welcome.findViewById(R.id.rb_mode_normal)).isChecked());
        assertTrue(action.isEnabled());

        action.performClick();
        idle();
        // The mode is saved on Continue, before the dialog's answer.
        assertEquals("tor", AppPreferencesState.prefs.getString("mode", null));
        AlertDialog dialog = latestDialog();
        assertEquals(welcome.getString(0x7f0e0078),
                ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // The dialog cannot be cancelled, so its buttons are the only ways on. Not now leads to
        // ConnectActivity and the welcome screen finishes.
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals(welcome.getString(0x7f0e0068),
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertStarted(welcome, ConnectActivity.class);
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void welcomeNormalModeThenSetPinOpensLockSetup() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.findViewById(R.id.row_mode_normal).performClick();
        welcome.findViewById(R.id.btn_continue).performClick();
        idle();
        assertEquals("normal", AppPreferencesState.prefs.getString("mode", null));
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent lock = assertStarted(welcome, LockActivity.class);
        assertEquals("setup", lock.getStringExtra("mode"));
        // then_start is set to true on the setup intent launched from the welcome screen.
        assertTrue(lock.getBooleanExtra("then_start", false));
    }

    @Test
    public void connectStartsTorAndOpensMainWithTheDeepLink() throws Exception {
        AppPreferencesState.prefs.edit().putString("mode", "tor").commit();
        TestSupport.bindTorStandIn();
        Uri link = Uri.parse("https://shop.example/chat/7");
        ConnectActivity connect = Robolectric.buildActivity(ConnectActivity.class,
                new Intent(Intent.ACTION_VIEW, link)).setup().get();
        idle();
        // Tor is bound right after the connect screen starts. It shows progress and keeps the
        // error view hidden.
        assertTrue(TorManager.bound);
        assertEquals(View.VISIBLE, connect.progressBar.getVisibility());
        assertEquals(View.GONE, connect.errorView.getVisibility());

        // One 500 ms step lets TorManager notice readiness, then the test waits for the screen to
        // finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        TestSupport.idleUntil(connect::isFinishing);
        assertTrue(TorManager.isReady());
        Intent main = assertStarted(connect, MainActivity.class);
        // The deep link from the connect intent is passed on unchanged as the main screen's data.
        assertEquals(link, main.getData());
    }

    @Test
    public void connectTimeoutShowsRetryAndDirectModeOpensMain() {
        AppPreferencesState.prefs.edit().putString("mode", "tor").commit();
        // Making the service unbindable keeps Tor from ever connecting, so only the timeout can
        // end the wait.
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
                new ComponentName(RuntimeEnvironment.getApplication(), TorService.class));
        ConnectActivity connect = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        idle();
        assertEquals(View.GONE, connect.retryView.getVisibility());
        // Retry stays hidden until 90 seconds of looper time have passed. By then both the error
        // and retry views are visible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
        assertEquals(View.VISIBLE, connect.errorView.getVisibility());
        assertEquals(View.VISIBLE, connect.retryView.getVisibility());

        // Connecting without Tor saves normal mode, opens the main screen and finishes the connect
        // screen.
        connect.findViewById(R.id.btn_connect_normal).performClick();
        idle();
        assertEquals("normal", AppPreferencesState.prefs.getString("mode", null));
        assertStarted(connect, MainActivity.class);
        assertTrue(connect.isFinishing());
    }

    @Test
    public void settingsVersionScreenshotsLockAfterAndSwitchToTor() {
        AppPreferencesState.prefs.edit().putString("mode", "normal")
                .putString("pin_hash", "h").putString("pin_salt", "s").commit();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The version row is checked twice: once as literal text and once as the version string
        // resource formatted with the same version name.
        assertEquals("Version 1.0.5", ((TextView) settings.findViewById(0x7f0900eb)).getText().toString());
        assertEquals(settings.getString(0x7f0e009c, "1.0.5"),
                ((TextView) settings.findViewById(0x7f0900eb)).getText().toString());

        SwitchCompat shots = settings.findViewById(R.id.sw_block_screenshots);
        // With no "block_shots" value stored, the switch starts checked.
        assertTrue(shots.isChecked());
        // Clicking the row, found by its raw id, saves false, unchecks the switch and clears
        // FLAG_SECURE on the open window at once.
        settings.findViewById(0x7f0900a6).performClick();
        assertFalse(AppPreferencesState.prefs.getBoolean("block_shots", true));
        assertFalse(shots.isChecked());
        assertEquals(0, settings.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);

        // This row opens a single-choice list. Item 2 is stored as 300 seconds in "lock_after",
        // whose default when read is 60.
        settings.findViewById(R.id.row_change_pin).performClick();
        idle();
        AlertDialog picker = latestDialog();
        ListView list = picker.getListView();
        assertEquals("After 5 minutes", list.getAdapter().getItem(2));
        shadowOf(list).performItemClick(2);
        idle();
        assertEquals(300, AppPreferencesState.prefs.getInt("lock_after", 60));
        assertEquals("After 5 minutes",
                ((TextView) settings.findViewById(R.id.tv_lock_after_val)).getText().toString());
        // Picking an item updates the row's label and closes the list without a separate confirm
        // button.
        assertFalse(picker.isShowing());

        settings.findViewById(R.id.tv_mode_tor).performClick();
        idle();
        // Switching to Tor needs confirmation. It then saves the mode and starts ConnectActivity
        // with CLEAR_TASK, which drops the current task.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("tor", AppPreferencesState.prefs.getString("mode", null));
        Intent connect = assertStarted(settings, ConnectActivity.class);
        assertTrue((connect.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void autoLockAfterLockAfterSecondsAwayAndScreenshotsBlockedByDefault() {
        AppPreferencesState.prefs.edit().putString("pin_hash", "h").putString("pin_salt", "s").commit();
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity activity = controller.get();
        // FLAG_SECURE is set by default, and a fresh start with a PIN set does not lock.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A short absence does not lock.
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        controller.restart().resume();
        assertNull(shadowOf(activity).getNextStartedActivity());

        controller.pause().stop();
        // 61 seconds away is past the 60-second default, so returning to the screen starts the
        // lock screen in unlock mode.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        controller.restart().resume();
        Intent lock = assertStarted(activity, LockActivity.class);
        assertEquals("unlock", lock.getStringExtra("mode"));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static Intent assertStarted(Activity from, Class<? extends Activity> target) {
        Intent next = shadowOf(from).getNextStartedActivity();
        // A missing intent compares as null and fails as an assertion, not as a
        // NullPointerException.
        assertEquals(target.getName(), next == null ? null : next.getComponent().getClassName());
        return next;
    }
}
