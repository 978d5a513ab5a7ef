/*
 * Appends the tapped button's digit to LockActivity's PIN buffer. Input is refused while a check
 * is running, once six digits are entered, or during a lockout in unlock or verify mode. The sixth
 * digit triggers the check through a delayed LockActions post.
 */
package app.core;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;

import site.bravotia.app.LockActivity;
import site.bravotia.app.R;

public final class LockKeypadListener implements View.OnClickListener {
    public final LockActivity activity;
    public final Button button;

    public LockKeypadListener(
            final LockActivity activity,
            final Button button
    ) {
        this.activity = activity;
        this.button = button;
    }

    @Override
    public final void onClick(
            final View v
    ) {
        // The button's label is the digit it enters.
        final String digit = this.button.getText().toString();
        if (this.activity.authInProgress) {
            return;
        }
        if (this.activity.pinBuffer.length() >= 6) {
            return;
        }

        final SharedPreferences prefs = AppPreferencesState.prefs;
        final long lockedUntil = prefs.getLong("locked_until", 0L);
        final long remaining = lockedUntil - System.currentTimeMillis();
        final int lockedSeconds;
        if (remaining > 0L) {
            lockedSeconds = (int) ((remaining + 999) / 1000);
        } else {
            lockedSeconds = 0;
        }
        // Setup mode is not blocked by a lockout. In the other two modes the prompt shows the wait
        // rounded up, so 4500 ms left reads as 5 seconds.
        if (("unlock".equals(this.activity.mode) || "verify".equals(this.activity.mode)) && lockedSeconds > 0) {
            this.activity.promptView.setText(
                    this.activity.getString(R.string.pin_locked_wait, lockedSeconds)
            );
            return;
        }

        this.activity.pinBuffer.append(digit);
        this.activity.updateDots();
        if (this.activity.pinBuffer.length() == 6) {
            // LockActions mode 3 runs 120 ms after updateDots has drawn the sixth dot.
            this.activity.mainHandler.postDelayed(new LockActions(this.activity, 3), 120L);
        }
    }
}
