/*
 * Acts on a dialog button, picked by mode: 0 asks to exempt the app from battery optimization, 1
 * erases web data and the PIN, 2 opens the app's system settings for the audio permission, and any
 * other mode stores the chosen auto-lock interval. Mode 1 casts the held activity to LockActivity,
 * mode 2 to MainActivity and the default to SettingsActivity. The listener must therefore be built
 * with the matching type, or onClick throws ClassCastException.
 */
package app.core;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.CookieManager;
import android.webkit.WebStorage;

import site.bravotia.app.ConnectActivity;
import site.bravotia.app.LockActivity;
import site.bravotia.app.MainActivity;
import site.bravotia.app.SettingsActivity;

public final class DialogActionListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final Activity activity;

    public DialogActionListener(
            final Activity activity,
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
                try {
                    // Asks directly for this package's exemption. If that intent cannot start, the
                    // fallback opens the general battery optimization list, and a failure there is
                    // swallowed.
                    this.activity.startActivity(
                            new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                                    .setData(
                                            Uri.parse("package:" + this.activity.getPackageName())
                                    )
                    );
                } catch (final Exception exception) {
                    try {
                        this.activity.startActivity(
                                new Intent(
                                        Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS
                                )
                        );
                    } catch (final Exception ignored) {
                    }
                }
                break;
            case 1:
                // Wipes web data and the PIN, then restarts on the first screen.
                final LockActivity lockActivity = (LockActivity) this.activity;
                CookieManager.getInstance().removeAllCookies(null);
                CookieManager.getInstance().flush();
                WebStorage.getInstance().deleteAllData();
                AppPreferencesState.setPinHash(null);
                AppPreferencesState.setPinSalt(null);
                // Resetting the fail count and lockout time means a newly set PIN starts with no
                // pending wait.
                AppPreferencesState.setFailCount(0);
                AppPreferencesState.setLockUntil(0L);
                AppPreferencesState.locked = false;
                // Tor mode without a ready Tor goes to ConnectActivity so the connection is made
                // first; otherwise MainActivity opens. NEW_TASK with CLEAR_TASK drops every
                // existing activity in the task, so back cannot return to the old screens.
                final Class<?> target = "tor".equals(AppPreferencesState.prefs.getString("mode", null))
                        && !TorManager.isReady()
                        ? ConnectActivity.class
                        : MainActivity.class;
                lockActivity.startActivity(
                        new Intent(lockActivity, target)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                );
                lockActivity.finish();
                break;
            case 2:
                MainActivity mainActivity = (MainActivity) this.activity;
                // Set before leaving so MainActivity knows on return that the user went to grant
                // the permission; it is cleared again if no settings screen exists.
                mainActivity.pendingAudioPermission = true;
                try {
                    mainActivity.startActivity(
                            new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                                    .setData(
                                            Uri.fromParts("package", mainActivity.getPackageName(), null)
                                    )
                    );
                } catch (final ActivityNotFoundException exception) {
                    mainActivity.pendingAudioPermission = false;
                }
                break;
            default:
                final SettingsActivity settingsActivity = (SettingsActivity) this.activity;
                // which is the tapped item's index and is used directly in lockIntervals, so the
                // list items must follow that array's order. The stored value is the seconds limit
                // that AppLockLifecycleCallbacks compares against.
                final int interval = settingsActivity.lockIntervals[which];
                AppPreferencesState.prefs.edit().putInt("lock_after", interval).apply();
                settingsActivity.refreshState();
                dialog.dismiss();
                break;
        }
    }
}
