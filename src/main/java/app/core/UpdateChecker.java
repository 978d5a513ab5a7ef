/*
 * Entry point for update checks: decides whether a check may run, records the attempt time, and
 * starts UpdateCheckTask on a new thread. Silent checks run at most once per 24 hours, measured
 * from the stored "upd_check" timestamp.
 */
package app.core;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import kotlin.jvm.internal.Intrinsics;

public abstract class UpdateChecker {
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void checkForUpdate(Activity activity, boolean silent) {
        String baseUrl;
        if (silent) {
            long currentTimeMillis = System.currentTimeMillis();
            SharedPreferences sharedPreferences = AppPreferencesState.prefs;
            // Example: a silent check 23 hours after the stored time returns here, while one 25
            // hours later proceeds; manual checks skip this limit.
            if (currentTimeMillis - sharedPreferences.getLong("upd_check", 0) < 86400000) {
                return;
            }
        }
        SharedPreferences sharedPreferences2 = AppPreferencesState.prefs;
        // In tor mode nothing is fetched until Tor is ready, and the timestamp is left alone, so
        // the next silent call tries again.
        if ("tor".equals(sharedPreferences2.getString("mode", null)) && !TorManager.isReady()) {
            return;
        }
        long currentTimeMillis2 = System.currentTimeMillis();
        SharedPreferences sharedPreferences3 = AppPreferencesState.prefs;
        // The time is recorded before the fetch, so a failed silent check still waits a full day.
        sharedPreferences3.edit().putLong("upd_check", currentTimeMillis2).apply();
        SharedPreferences sharedPreferences4 = AppPreferencesState.prefs;
        if ("tor".equals(sharedPreferences4.getString("mode", null))) {
            baseUrl = "http://mirror.example";
        } else {
            baseUrl = "https://updates.example";
        }
        new Thread(new UpdateCheckTask(baseUrl, silent, activity)::invoke).start();
    }
}
