package app.core;

import androidx.biometric.s_2;

import kotlin.jvm.internal.Intrinsics;
import site.bravotia.app.LockActivity;

public final class BiometricCallback extends g1.d_2 {

    public final LockActivity activity;

    public BiometricCallback(LockActivity lockActivity) {
        this.activity = lockActivity;
    }

    @Override
    public final void n(s_2 result) {
        Intrinsics.checkNotNullParameter(result, "result");
        int i = LockActivity.NONE;
        LockActivity lockActivity = this.activity;
        lockActivity.getClass();
        AppSettings.locked = false;
        lockActivity.setResult(-1);
        lockActivity.finish();
        lockActivity.overridePendingTransition(0, 0);
    }
}
