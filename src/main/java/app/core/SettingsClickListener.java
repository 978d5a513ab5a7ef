/*
 * Handles clicks for many settings controls with one listener class, where the integer action id
 * fixed at construction picks the branch in onClick. Most branches flip a stored boolean
 * preference, using the same default that other readers use, then push the change out (secure
 * window flag, pulse scheduling, live service) and call refreshState so the screen matches. Other
 * branches open LockActivity through the activity's result launchers, show a dialog, switch
 * network mode, or hand work to an executor as a SettingsTask.
 */
package app.core;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.View;

import androidx.appcompat.app.AlertDialog;


import site.bravotia.app.LockActivity;
import site.bravotia.app.R;
import site.bravotia.app.SettingsActivity;

/**
 * Click handler for the settings screen; the action id selects what a click does.
 */
public final class SettingsClickListener implements View.OnClickListener {

    /**
     * Values 0 to 11 have their own branches; any other value falls to the default branch.
     */
    public final int actionId;
    public final SettingsActivity activity;

    public SettingsClickListener(SettingsActivity activity, int actionId) {
        this.actionId = actionId;
        this.activity = activity;
    }


    @Override
    public final void onClick(View v) {
        switch (this.actionId) {
            case 0: {
                SettingsActivity settingsActivity = this.activity;
                settingsActivity.executor.execute(new SettingsTask(5, settingsActivity));
                break;
            }
            case 1: {
                String pinHash = AppPreferencesState.prefs.getString("pin_hash", null);
                boolean isFresh = pinHash == null || pinHash.length() == 0;
                SettingsActivity settingsActivity = this.activity;
                // With no stored PIN hash the lock screen opens in setup mode; once a PIN exists
                // it must be verified first, through a separate launcher, so its result can be
                // handled differently.
                if (isFresh) {
                    settingsActivity.pinSetupLauncher
                            .launch(new Intent(settingsActivity, LockActivity.class).putExtra("mode", "setup"));
                } else {
                    settingsActivity.pinVerifyLauncher
                            .launch(new Intent(settingsActivity, LockActivity.class).putExtra("mode", "verify"));
                }
                break;
            }
            case 2: {
                // The read default of true matches other readers of "bio", so the first click on a
                // fresh install stores false.
                boolean next = !AppPreferencesState.prefs.getBoolean("bio", true);
                AppPreferencesState.prefs.edit().putBoolean("bio", next).apply();
                this.activity.refreshState();
                break;
            }
            case 3: {
                SettingsActivity s = this.activity;
                int[] intervals = s.lockIntervals;
                String[] arr = new String[intervals.length];
                int j = 0;
                for (int k : intervals) {
                    arr[j++] = s.lockIntervalLabel(k);
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(s);
                builder.setTitle(R.string.lock_after_title);
                // With no stored value this uses 60. If 60 is the third entry of lockIntervals,
                // sel becomes 2; if the stored value is not in the array, sel stays -1 and the
                // first entry is preselected.
                int current = AppPreferencesState.prefs.getInt("lock_after", 60);
                // Preselect the current value, or the first entry if it is not in the list.
                int sel = -1;
                for (int idx = 0; idx < intervals.length; idx++) {
                    if (current == intervals[idx]) {
                        sel = idx;
                        break;
                    }
                }
                int sel2 = sel >= 0 ? sel : 0;
                builder.setSingleChoiceItems(arr, sel2, new DialogActionListener(s, 3));
                builder.show();
                break;
            }
            case 4: {
                boolean next = !AppPreferencesState.prefs.getBoolean("block_shots", true);
                AppPreferencesState.prefs.edit().putBoolean("block_shots", next).apply();
                SettingsActivity settingsActivity = this.activity;
                // Only this window is updated here; every other ActivityHost applies the new
                // setting in its next onResume.
                settingsActivity.applySecureFlag();
                settingsActivity.refreshState();
                break;
            }
            case 5: {
                boolean next = !AppPreferencesState.prefs.getBoolean("notify", true);
                // The preference must be written before the next two calls, because both read
                // "notify": schedulePulse cancels or enqueues the unique "pulse" work, and
                // updateLiveService stops or starts LiveService, since instant delivery also
                // requires notify.
                AppPreferencesState.prefs.edit().putBoolean("notify", next).apply();
                SettingsActivity settingsActivity = this.activity;
                AppPreferencesState.schedulePulse(settingsActivity);
                AppPreferencesState.updateLiveService(settingsActivity);
                settingsActivity.refreshState();
                break;
            }
            case 6: {
                this.activity.finish();
                break;
            }
            case 7: {
                boolean next = !AppPreferencesState.prefs.getBoolean("instant", true);
                AppPreferencesState.prefs.edit().putBoolean("instant", next).apply();
                AppPreferencesState.updateLiveService(this.activity);
                // Reading back right after apply sees the new value, so the battery prompt is
                // forced only when instant was just turned on; it is still skipped if the app is
                // already exempt.
                if (AppPreferencesState.prefs.getBoolean("instant", true)) {
                    AppPreferencesState.requestBatteryExemption(this.activity, true);
                }
                this.activity.refreshState();
                break;
            }
            case 8: {
                Handler handler = UpdateChecker.mainHandler;
                UpdateChecker.checkForUpdate(this.activity, false);
                break;
            }
            case 9: {
                SettingsActivity settingsActivity = this.activity;
                try {
                    settingsActivity.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://codeberg.org/example-market/android")));
                } catch (Exception e) {
                }
                break;
            }
            case 10: {
                // Clicking the mode that is already active does nothing; an unset mode counts as
                // not tor, so only the tor option opens the dialog then.
                if ("tor".equals(AppPreferencesState.prefs.getString("mode", null))) {
                    this.activity.showModeDialog("normal");
                }
                break;
            }
            case 11: {
                if (!"tor".equals(AppPreferencesState.prefs.getString("mode", null))) {
                    this.activity.showModeDialog("tor");
                }
                break;
            }
            default: {
                SettingsActivity settingsActivity = this.activity;
                TorManager.executor.execute(new SettingsTask(6, new SettingsCallback(1, settingsActivity)));
                break;
            }
        }
    }
}
