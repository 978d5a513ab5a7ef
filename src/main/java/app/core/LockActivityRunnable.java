/*
 * Delivers a boolean result on the main thread to one of two targets, chosen by mode: mode 0
 * applies a PIN check result to a LockActivity, and any other mode passes the flag to a
 * SettingsCallback.
 */
package app.core;

import android.app.Activity;

import site.bravotia.app.LockActivity;
import site.bravotia.app.R;

public final class LockActivityRunnable implements Runnable {
    public final int mode;
    public final Object target;
    public final boolean flag;

    public LockActivityRunnable(
            final Object target,
            final boolean flag,
            final int mode
    ) {
        this.mode = mode;
        this.target = target;
        this.flag = flag;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                LockActivity lockActivity = (LockActivity) this.target;
                boolean success = flag;
                // Cleared first so LockKeypadListener accepts digits again after a failed check.
                lockActivity.authInProgress = false;
                if (success) {
                    AppPreferencesState.locked = false;
                    lockActivity.setResult(Activity.RESULT_OK);
                    lockActivity.finish();
                    // Zero animations make the lock screen disappear without a transition.
                    lockActivity.overridePendingTransition(0, 0);
                } else {
                    long lockedUntil = AppPreferencesState.prefs.getLong("locked_until", 0L);
                    long remaining = lockedUntil - System.currentTimeMillis();
                    // Rounds the remaining wait up to whole seconds: 1001 ms left shows as 2, and
                    // any positive remainder shows as at least 1.
                    int secondsLeft = (remaining > 0L) ? (int) ((remaining + 999) / 1000) : 0;
                    String errorMessage = (secondsLeft > 0) ? lockActivity.getString(R.string.pin_locked_wait, secondsLeft) : lockActivity.getString(R.string.pin_wrong);
                    lockActivity.resetPinWithMessage(errorMessage);
                    lockActivity.shakeDots();
                }
                break;
            default:
                SettingsCallback callback = (SettingsCallback) this.target;
                Boolean valueToPass = flag;
                callback.invoke(valueToPass);
                break;
        }
    }
}
