package app.core;

import android.app.Activity;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import site.bravotia.app.SettingsActivity;

/**
 * Result of the lock screen launched from Settings: kind 0 follows "verify" of the stored PIN and
 * turns the PIN off on success; kind 1 follows "setup" of a new PIN. Both refresh the screen.
 */
public final class SettingsResultCallback implements ActivityResultCallback<ActivityResult> {
    public final SettingsActivity activity;
    public final int kind;

    public SettingsResultCallback(SettingsActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onActivityResult(ActivityResult result) {
        if (kind == 0 && result.getResultCode() == Activity.RESULT_OK) {
            AppPreferencesState.setPinHash(null);
            AppPreferencesState.setPinSalt(null);
        }
        activity.refreshState();
    }
}
