/*
 * Passes taps on the lock-screen keypad controls to the LockActivity it was built with. Depending
 * on kind, it deletes one digit from the activity's shared pinBuffer, starts biometric
 * authentication, or offers to reset a forgotten PIN.
 */
package app.core;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import site.bravotia.app.LockActivity;
import site.bravotia.app.R;

/**
 * kind 0 is backspace and 1 opens the biometric prompt. Any other value shows a dialog whose
 * positive button runs DialogActionListener kind 1.
 */
public final class KeypadClickListener implements View.OnClickListener {

    public final int kind;

    public final LockActivity activity;

    public KeypadClickListener(LockActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        LockActivity lockActivity = this.activity;
        switch (this.kind) {
            case 0:
                // removes the last entered digit
                if (lockActivity.pinBuffer.length() > 0) {
                    StringBuilder builder = lockActivity.pinBuffer;
                    builder.setLength(builder.length() - 1);
                    lockActivity.updateDots();
                }
                return;
            case 1: {
                lockActivity.showBiometricPrompt();
                return;
            }
            default: {
                AlertDialog.Builder dialog = new AlertDialog.Builder(lockActivity);
                dialog.setTitle(R.string.forgot_pin_title);
                dialog.setMessage(R.string.forgot_pin_message);
                // The cancel button is given a null listener, so it only dismisses the dialog.
                dialog.setPositiveButton(R.string.forgot_pin_reset, new DialogActionListener(lockActivity, 1));
                dialog.setNegativeButton(R.string.dialog_cancel, null);
                dialog.show();
                return;
            }
        }
    }
}
