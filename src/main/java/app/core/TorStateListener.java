/*
 * Refreshes one activity when Tor's state changes, returning Unit so Kotlin code can call it as a
 * no-argument function. ConnectActivity and SettingsActivity refresh on every call, while
 * MainActivity reacts only in Tor mode once its web view exists.
 */
package app.core;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import site.bravotia.app.ConnectActivity;
import site.bravotia.app.MainActivity;
import site.bravotia.app.SettingsActivity;

/**
 * Listener of TorManager's state changes. Mode picks which host screen is refreshed. The host must
 * be the matching activity type or the cast fails.
 */
public final class TorStateListener implements Function0 {
    public final int mode;
    public final ActivityHost host;

    public TorStateListener(final ActivityHost host, final int mode) {
        this.mode = mode;
        this.host = host;
    }

    @Override
    public final Object invoke() {
        switch (this.mode) {
            case 0:
                ConnectActivity connectActivity = (ConnectActivity) this.host;
                connectActivity.refreshStatus();
                break;

            case 1:
                MainActivity activity = (MainActivity) this.host;
                if ("tor".equals(AppPreferencesState.prefs.getString("mode", null)) && activity.web != null) {
                    // Only ERROR and OFF update the error panel; other states leave it as it is.
                    if (TorManager.status == TorState.ERROR || TorManager.status == TorState.OFF) {
                        activity.updateErrorPanel();
                    }
                }
                break;
            default:
                SettingsActivity settingsActivity = (SettingsActivity) this.host;
                settingsActivity.refreshState();
                break;
        }
        // Unit.INSTANCE is the Kotlin no-value result that the Function0 contract expects.
        return Unit.INSTANCE;
    }

}
