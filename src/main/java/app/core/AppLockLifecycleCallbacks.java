/*
 * Tracks whether the app is in the foreground by counting started activities in
 * AppPreferencesState, and sets its locked flag when the app returns after a long enough absence.
 * onActivityStopped records the time at which the count reaches zero. The next onActivityStarted
 * from zero compares that time with the lock_after preference, in seconds, and locks only when a
 * non-empty PIN hash is stored. The other callbacks do nothing.
 */
package app.core;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.SystemClock;

public final class AppLockLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    @Override
    public final void onActivityCreated(
            final Activity activity,
            final Bundle savedInstanceState
    ) {
    }

    @Override
    public final void onActivityStarted(
            final Activity activity
    ) {
        // The check runs only on the first start after every activity stopped.
        if (AppPreferencesState.startedActivities == 0) {
            final String pinHash = AppPreferencesState.prefs.getString("pin_hash", null);
            if (pinHash != null && pinHash.length() != 0 && AppPreferencesState.backgroundSince > 0L) {
                // elapsedRealtime is monotonic and counts sleep, so wall-clock changes do not
                // affect the gap. For example, stopping at 100000 ms and starting at 165500 ms
                // gives 65 s, which meets the default of 60 and locks.
                final long elapsedSeconds = (SystemClock.elapsedRealtime() - AppPreferencesState.backgroundSince) / 1000;
                if (elapsedSeconds >= AppPreferencesState.prefs.getInt("lock_after", 60)) {
                    AppPreferencesState.locked = true;
                }
            }
        }
        AppPreferencesState.startedActivities++;
    }

    @Override
    public final void onActivityResumed(
            final Activity activity
    ) {
    }

    @Override
    public final void onActivityPaused(
            final Activity activity
    ) {
    }

    @Override
    public final void onActivityStopped(
            final Activity activity
    ) {
        AppPreferencesState.startedActivities--;
        // Keeps the counter from going negative if a stop arrives without a matching start.
        if (AppPreferencesState.startedActivities < 0) {
            AppPreferencesState.startedActivities = 0;
        }
        if (AppPreferencesState.startedActivities == 0) {
            AppPreferencesState.backgroundSince = SystemClock.elapsedRealtime();
        }
    }

    @Override
    public final void onActivitySaveInstanceState(
            final Activity activity,
            final Bundle outState
    ) {
    }

    @Override
    public final void onActivityDestroyed(
            final Activity activity
    ) {
    }
}
