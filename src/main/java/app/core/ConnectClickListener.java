/*
 * Handles ConnectActivity's buttons, chosen by mode: 0 shows progress, 1 abandons Tor and
 * continues without it, and any other mode stops Tor and closes the app's task.
 */
package app.core;

import android.view.View;

import androidx.webkit.ProxyController;
import androidx.webkit.WebViewFeature;

import site.bravotia.app.ConnectActivity;

public final class ConnectClickListener implements View.OnClickListener {
    public final int mode;
    public final ConnectActivity activity;

    public ConnectClickListener(
            final ConnectActivity activity,
            final int mode
    ) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(
            final View v
    ) {
        switch (this.mode) {
            case 0:
                this.activity.setProgressVisible(true);
                break;
            case 1:
                TorManager.stop();
                // Stores the switch so code that reads the mode preference, such as the PIN-reset
                // target choice, sees normal mode.
                AppPreferencesState.prefs.edit().putString("mode", "normal").apply();
                if (WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) {
                    // Removes the WebView proxy override only where the feature exists;
                    // TorStatusRunnable mode 4 runs on the main executor once the override is
                    // cleared.
                    ProxyController.getInstance().clearProxyOverride(AppPreferencesState.mainExecutor, new TorStatusRunnable(4));
                }
                this.activity.openMain();
                break;

            default:
                TorManager.stop();
                // finishAffinity closes this activity and the ones below it in the task that share
                // its affinity.
                this.activity.finishAffinity();
                break;

        }
    }
}
