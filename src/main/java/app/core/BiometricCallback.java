/*
 * Closes the lock screen after a successful biometric check. It clears the shared locked flag,
 * reports RESULT_OK to the caller and finishes without a transition. Failures and errors are left
 * to the base callback, whose methods do nothing.
 */
package app.core;

import android.app.Activity;

import androidx.biometric.BiometricPrompt;

import kotlin.jvm.internal.Intrinsics;
import site.bravotia.app.LockActivity;

public final class BiometricCallback extends BiometricPrompt.AuthenticationCallback {

    public final LockActivity activity;

    public BiometricCallback(LockActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
        Intrinsics.checkNotNullParameter(result, "result");
        LockActivity lockActivity = this.activity;
        AppPreferencesState.locked = false;
        lockActivity.setResult(Activity.RESULT_OK);
        lockActivity.finish();
        // Zero for both resource ids turns off the enter and exit animations.
        lockActivity.overridePendingTransition(0, 0);
    }
}
