package app.core;

import android.content.Context;
import android.widget.Toast;

import okhttp3.Response;
import site.bravotia.app.R;
import site.bravotia.app.SettingsActivity;

/**
 * Background work of the settings screen. Kind 5 (SettingsActivity target) checks that the shop
 * answers in the current mode and toasts the outcome; kind 6 (SettingsCallback target) connects Tor
 * and hands the result back on the main thread.
 */
public final class SettingsTask implements Runnable {
    public final int kind;
    public final Object target;

    public SettingsTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        if (kind == 5) {
            SettingsActivity activity = (SettingsActivity) target;
            boolean reachable;
            try (Response response = AppPreferencesState.createHttpClient()
                    .newCall(AppPreferencesState.newRequest(AppPreferencesState.getBaseUrl() + "/").build()).execute()) {
                reachable = response.isSuccessful();
            } catch (Exception e) {
                reachable = false;
            }
            int message = reachable ? R.string.test_connection_ok : R.string.test_connection_failed;
            activity.mainHandler.post(() -> Toast.makeText(activity, message, Toast.LENGTH_SHORT).show());
        } else {
            SettingsCallback callback = (SettingsCallback) target;
            boolean ready = TorManager.startAndWait((Context) callback.value);
            TorManager.mainHandler.post(new LockActivityRunnable(callback, ready, 1));
        }
    }
}
