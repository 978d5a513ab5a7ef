package app.core;

import androidx.biometric.BiometricPrompt;

import kotlin.jvm.internal.Intrinsics;
import site.bravotia.app.LockActivity;

public final class BiometricCallback extends BiometricPrompt.AuthenticationCallback {

    public final LockActivity activity;

    public BiometricCallback(LockActivity lockActivity) {
        this.activity = lockActivity;
    }

    @Override
    public final void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
        Intrinsics.checkNotNullParameter(result, "result");
        LockActivity lockActivity = this.activity;
        lockActivity.getClass();
        AppPreferencesState.locked = false;
        lockActivity.setResult(-1);
        lockActivity.finish();
        lockActivity.overridePendingTransition(0, 0);
    }
}
