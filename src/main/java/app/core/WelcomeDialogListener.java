/*
 * Handles the two buttons of WelcomeActivity's dialog: mode 0 sends the user to set a PIN, and any
 * other mode goes straight to the main screen.
 */
package app.core;

import android.content.DialogInterface;
import android.content.Intent;

import site.bravotia.app.LockActivity;
import site.bravotia.app.WelcomeActivity;

public final class WelcomeDialogListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final WelcomeActivity activity;

    public WelcomeDialogListener(
            final WelcomeActivity activity,
            final int mode
    ) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(
            final DialogInterface dialog,
            final int which
    ) {
        switch (this.mode) {
            case 0:
                // LockActivity opens in setup mode with then_start set, and the welcome screen is
                // finished so back does not return to it.
                this.activity.startActivity(
                        new Intent(this.activity, LockActivity.class)
                                .putExtra("mode", "setup")
                                .putExtra("then_start", true)
                );
                this.activity.finish();
                break;
            default:
                this.activity.showMainScreen();
                break;
        }
    }
}
