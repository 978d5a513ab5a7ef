/*
 * These tests drive the lock screen through its keypad buttons, as a user would, and check what
 * ends up in shared preferences. open() starts LockActivity in one mode, type() presses digit keys
 * and then runs the main looper past the delayed check, and settle() waits for the shake that
 * clears a wrong entry. The salt, the hash, the "failed" count and "locked_until" all live in
 * preferences that TestSupport.reset() clears before each test. pbkdf2() and storePin() build the
 * same salted hash the app stores, so a test can compare stored strings directly. The Tor test
 * chains several activities by passing each started intent to the next Robolectric controller.
 */
package site.bravotia.app;

import static app.core.AppPreferencesState.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.core.AppPreferencesState;

/** Job 8: PIN setup, unlock, lockout and forgot PIN, typed on the lock screen's keypad. */
@RunWith(RobolectricTestRunner.class)
public class LockFlowTest {

    @Before
    public void setUp() {
        // Reset must run first so that the writes below land on cleared state. commit() writes
        // synchronously, so the activity already sees "normal" mode and the "bio" flag set to
        // false when it is created.
        TestSupport.reset();
        prefs.edit().putString("mode", "normal").putBoolean("bio", false).commit();
    }

    @Test
    public void setupStoresPbkdf2HashOfTwoMatchingEntriesAndUnlockOpens() throws Exception {
        LockActivity lock = open("setup");
        // The listener is attached before any typing. The mismatch message is replaced once the
        // shake ends, so reading prompt() afterwards would miss it.
        List<String> shown = watch(lock);
        type(lock, "123456");
        // After six digits in setup mode, the first entry is held and the prompt asks for the PIN
        // a second time.
        assertEquals(lock.getString(R.string.pin_repeat), prompt(lock));
        type(lock, "654321");
        // A mismatched second entry shows two strings joined by one space, and nothing is written
        // to preferences yet.
        assertTrue(shown.contains(lock.getString(0x7f0e0076) + " " + lock.getString(0x7f0e0067)));
        assertNull(prefs.getString("pin_hash", null));
        settle();
        type(lock, "654321"); // starts over: this is a first entry again
        assertEquals(lock.getString(R.string.pin_repeat), prompt(lock));
        type(lock, "654321");
        // Finishing can need more looper work than the 120 ms that type() allows, so the test
        // idles until the activity is finishing instead of waiting a fixed time.
        TestSupport.idleUntil(lock::isFinishing);
        assertTrue(lock.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(lock).getResultCode());
        String salt = prefs.getString("pin_salt", null);
        // The stored hash must equal PBKDF2 of the second, confirmed entry under the stored Base64
        // salt. This ties the app to 120000 iterations and a 256-bit HMAC-SHA256 key.
        assertEquals(pbkdf2("654321", Base64.decode(salt, Base64.NO_WRAP)),
                prefs.getString("pin_hash", null));

        // The flag is set by hand, so the unlock that follows has something to clear.
        AppPreferencesState.locked = true;
        LockActivity unlock = open("unlock");
        type(unlock, "654321");
        TestSupport.idleUntil(unlock::isFinishing);
        assertTrue(unlock.isFinishing());
        assertFalse(AppPreferencesState.locked);
    }

    @Test
    public void fiveWrongPinsLockTheKeypadFor30Seconds() throws Exception {
        // Each pass first checks that no lockout time has been written yet. It then types a wrong
        // PIN, waits until authInProgress drops and lets the shake clear the entry. Only after the
        // fifth failure is "failed" equal to 5.
        storePin("111111");
        LockActivity lock = open("verify");
        for (int i = 1; i <= 5; i++) {
            assertEquals(0L, prefs.getLong("locked_until", 0L));
            type(lock, "222222");
            TestSupport.idleUntil(() -> !lock.authInProgress);
            settle();
        }
        assertEquals(5, prefs.getInt("failed", 0));
        // While the keypad is locked, a key press adds no digit. The prompt instead shows the
        // lockout string formatted with 30, and the buffer stays empty.
        click(lock, "1");
        assertEquals(lock.getString(0x7f0e009d, 30), prompt(lock));
        assertEquals(0, lock.pinBuffer.length());
        assertFalse(lock.isFinishing());
    }

    @Test
    public void forgotPinResetWipesThePinAndRestartsMain() throws Exception {
        storePin("111111");
        LockActivity lock = open("unlock");
        lock.findViewById(R.id.forgotPin).performClick();
        // The latest dialog must be the forgot-PIN confirmation opened by the click above.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(lock.getString(0x7f0e0045), text(dialog.findViewById(androidx.appcompat.R.id.alertTitle)));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The reset runs from the dialog's click handler, so the looper is drained before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(prefs.getString("pin_hash", null));
        assertNull(prefs.getString("pin_salt", null));
        Intent next = shadowOf(lock).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The flags are masked, so only NEW_TASK and CLEAR_TASK are checked and any other flag on
        // the restart intent is ignored.
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(flags, next.getFlags() & flags);
        assertTrue(lock.isFinishing());
    }

    @Test
    public void torColdStartWithAPinShowsOneLockScreenOverTheMainScreen() throws Exception {
        storePin("135790");
        // Setting "notify" to false and "upd_check" to Long.MAX_VALUE keeps the notification
        // prompt and the update check out of this flow.
        prefs.edit().putString("mode", "tor").putBoolean("notify", false).putLong("upd_check", Long.MAX_VALUE).commit();
        AppPreferencesState.locked = true;
        TestSupport.bindTorStandIn();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example/chat/7"));
        // Only create() runs, because in Tor mode the main screen only hands off to
        // ConnectActivity. Its started intent then builds the connect screen.
        MainActivity first = Robolectric.buildActivity(MainActivity.class, link).create().get();
        ConnectActivity connect = Robolectric.buildActivity(ConnectActivity.class,
                shadowOf(first).getNextStartedActivity()).setup().get();
        // While Tor starts, the connect screen puts the unlock screen on top.
        assertEquals("unlock", shadowOf(connect).getNextStartedActivity().getStringExtra("mode"));
        // One 500 ms step of the main looper lets TorManager poll once before the test waits for
        // the connect screen to finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        TestSupport.idleUntil(connect::isFinishing);

        // Tor is ready behind the lock screen: the main screen replaces the whole task, lock screen included.
        Intent opened = shadowOf(connect).getNextStartedActivity();
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(flags, opened.getFlags() & flags);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, opened).setup().get();
        LockActivity lock = Robolectric.buildActivity(LockActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // A second started intent here would mean a second lock screen stacked over the main
        // screen.
        assertNull(shadowOf(main).getNextStartedActivity());
        type(lock, "135790");
        TestSupport.idleUntil(lock::isFinishing);
        assertFalse(AppPreferencesState.locked);
        // After the unlock, the deep link's path is carried over to the onion address over http.
        assertEquals("http://hidden.example/chat/7", main.pendingUrl);
        // Back finishes the main screen at once, which shows no lock screen was left below it in
        // the task.
        main.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void settingsTurnsThePinOnWithSetupAndOffWithVerify() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SwitchCompat pinSwitch = settings.findViewById(R.id.sw_privacy);
        // The row is found by its raw id. With no PIN set, clicking it starts the lock screen for
        // a result in setup mode.
        settings.findViewById(0x7f0900a5).performClick();
        Intent setup = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals("setup", setup.getStringExtra("mode"));
        finishWith(setup, "246810");
        // Robolectric does not pass a finished activity's result back on its own, so the test
        // delivers RESULT_OK by hand.
        shadowOf(settings).receiveResult(setup, Activity.RESULT_OK, null);
        assertTrue(pinSwitch.isChecked());

        // With a PIN now stored, the same row asks for verification instead of setup.
        settings.findViewById(0x7f0900a5).performClick();
        Intent verify = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals("verify", verify.getStringExtra("mode"));
        finishWith(verify, "246810");
        shadowOf(settings).receiveResult(verify, Activity.RESULT_OK, null);
        // A verified turn-off removes the stored hash and unchecks the switch.
        assertNull(prefs.getString("pin_hash", null));
        assertFalse(pinSwitch.isChecked());
    }

    /** Runs the lock screen the settings screen launched until it finishes with RESULT_OK. */
    private static void finishWith(Intent intent, String pin) throws Exception {
        LockActivity lock = Robolectric.buildActivity(LockActivity.class, intent).setup().get();
        type(lock, pin);
        // Setup needs the same PIN twice, while verify and unlock accept it once.
        if ("setup".equals(lock.mode)) type(lock, pin);
        TestSupport.idleUntil(lock::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(lock).getResultCode());
    }

    private static LockActivity open(String mode) {
        // An explicit intent with only the "mode" extra. setup() then runs the activity through
        // create, start and resume.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LockActivity.class);
        return Robolectric.buildActivity(LockActivity.class, intent.putExtra("mode", mode)).setup().get();
    }

    /** The sixth digit's check runs 120 ms later. */
    private static void type(LockActivity lock, String pin) {
        // Each character is matched to a key by its label, so the PIN may only contain characters
        // printed on the keys.
        for (char digit : pin.toCharArray()) click(lock, String.valueOf(digit));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(120));
    }

    private static void click(LockActivity lock, String label) {
        // The search scans the keypad's children in order and clicks the first Button whose text
        // equals the label. Views that are not buttons are skipped, and an AssertionError is
        // thrown if no key matches.
        GridLayout keypad = lock.findViewById(R.id.keypad);
        for (int i = 0; i < keypad.getChildCount(); i++) {
            View key = keypad.getChildAt(i);
            if (key instanceof Button && label.equals(text(key))) {
                key.performClick();
                return;
            }
        }
        throw new AssertionError("no key " + label);
    }

    /** Lets the shake end; it clears the entry. */
    private static void settle() {
        // 500 ms of looper time covers the shake and the reset that follows it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static String prompt(LockActivity lock) {
        return text(lock.findViewById(R.id.lockPrompt));
    }

    /** Every text shown, also those the shake's end replaces. */
    private static List<String> watch(LockActivity lock) {
        List<String> shown = new ArrayList<>();
        ((TextView) lock.findViewById(R.id.lockPrompt)).addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            // Each change records the prompt's full new text, so every message shown is kept in
            // order, including short-lived ones.
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                shown.add(s.toString());
            }
            @Override public void afterTextChanged(Editable s) { }
        });
        return shown;
    }

    private static String pbkdf2(String pin, byte[] salt) throws Exception {
        // The parameters must match the app's own: 120000 iterations and a 256-bit key. The result
        // is encoded Base64 NO_WRAP, the same form as the stored string.
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec(pin.toCharArray(), salt, 120000, 256)).getEncoded();
        return Base64.encodeToString(key, Base64.NO_WRAP);
    }

    private static void storePin(String pin) throws Exception {
        // A new 16-byte array is used as the salt as it stands. The test only needs the salt and
        // hash to be stored together in the app's Base64 form, so that the given PIN verifies.
        byte[] salt = new byte[16];
        prefs.edit().putString("pin_salt", Base64.encodeToString(salt, Base64.NO_WRAP))
                .putString("pin_hash", pbkdf2(pin, salt)).commit();
    }

    private static String text(View view) {
        // Throws ClassCastException if the view is not a TextView.
        return ((TextView) view).getText().toString();
    }
}
