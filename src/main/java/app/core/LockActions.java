/*
 * Runnable steps for the lock screen, chosen by kind. Kind 0 completes an unlock, kind 1 and the
 * default kind together shake the row of dots, kind 2 opens the biometric prompt, and kind 3
 * handles a completed PIN entry. Kind 3 either verifies the PIN on ioExecutor or, in setup mode,
 * asks for it twice and stores it only when both entries match. PinVerifier then posts kind 0 or a
 * LockActivityRunnable back to the main thread.
 */
package app.core;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import kotlin.jvm.internal.Intrinsics;
import site.bravotia.app.ConnectActivity;
import site.bravotia.app.LockActivity;
import site.bravotia.app.MainActivity;
import site.bravotia.app.R;

public final class LockActions implements Runnable {

    public final int kind;

    public final LockActivity activity;

    public LockActions(LockActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        LockActivity lockActivity = this.activity;
        switch (this.kind) {
            case 0:
                AppPreferencesState.locked = false;
                // RESULT_OK, so the caller sees a successful unlock.
                lockActivity.setResult(Activity.RESULT_OK);
                // then_start defaults to false, so without that extra the screen just finishes and
                // returns to whatever launched it.
                if (lockActivity.getIntent().getBooleanExtra("then_start", false)) {
                    SharedPreferences sharedPreferences = AppPreferencesState.prefs;
                    if (sharedPreferences == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("sp");
                        throw null;
                    }
                    // The flags are NEW_TASK | CLEAR_TASK, so
                    // the started screen replaces the whole task. In Tor mode the connect screen
                    // comes first until TorManager reports ready.
                    lockActivity.startActivity(new Intent(lockActivity, "tor".equals(sharedPreferences.getString("mode", null)) && !TorManager.isReady() ? ConnectActivity.class : MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                }
                lockActivity.finish();
                return;
            case 1:
                // Kind 1 is the end action of the default kind and slides the row back from -18 to
                // 0 over 60 ms.
                View view = lockActivity.dotsRow;
                if (view != null) {
                    view.animate().translationX(0.0f).setDuration(60L);
                    return;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("dots");
                    throw null;
                }
            case 2:
                lockActivity.showBiometricPrompt();
                return;
            case 3:
                String entered = lockActivity.pinBuffer.toString();
                Intrinsics.checkNotNullExpressionValue(entered, "toString(...)");
                if (!"setup".equals(lockActivity.mode)) {
                    // authInProgress is raised before the background check is handed to
                    // ioExecutor.
                    lockActivity.authInProgress = true;
                    lockActivity.ioExecutor.execute(new PinVerifier(entered, lockActivity, 1));
                    return;
                }
                // Setup example: entering 1234 stores pendingPin and asks for a repeat. Entering
                // 1234 again saves it through PinVerifier kind 0, while entering 4321 clears
                // pendingPin, so the next entry starts a new pair.
                String firstPin = lockActivity.pendingPin;
                if (firstPin == null) {
                    lockActivity.pendingPin = entered;
                    String prompt = lockActivity.getString(R.string.pin_repeat);
                    Intrinsics.checkNotNullExpressionValue(prompt, "getString(...)");
                    lockActivity.resetPinWithMessage(prompt);
                } else if (firstPin.equals(entered)) {
                    lockActivity.authInProgress = true;
                    lockActivity.ioExecutor.execute(new PinVerifier(entered, lockActivity, 0));
                } else {
                    lockActivity.pendingPin = null;
                    lockActivity.resetPinWithMessage(lockActivity.getString(R.string.pin_mismatch) + " " + lockActivity.getString(R.string.pin_enter_new));
                    lockActivity.shakeDots();
                }
                return;
            default:
                // The default kind moves the dots 18 px to the left in 60 ms, then kind 1 brings
                // them back, which makes one short shake.
                View view2 = lockActivity.dotsRow;
                if (view2 != null) {
                    view2.animate().translationX(-18.0f).setDuration(60L).withEndAction(new LockActions(lockActivity, 1));
                    return;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("dots");
                    throw null;
                }
        }
    }
}
