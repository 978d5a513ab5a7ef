/*
 * Runs a Tor step for ConnectActivity by mode: mode 0 reveals the error and retry views if Tor is
 * still not ready, and any other mode starts Tor with the activity.
 */
package app.core;

import android.view.View;

import site.bravotia.app.ConnectActivity;

public final class ConnectStatusRunnable implements Runnable {
    public final int mode;
    public final ConnectActivity activity;

    public ConnectStatusRunnable(final ConnectActivity activity, final int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                // If Tor is ready, the views are left as they are.
                if (!TorManager.isReady()) {
                    this.activity.errorView.setVisibility(View.VISIBLE);
                    this.activity.retryView.setVisibility(View.VISIBLE);
                }
                break;
            default:
                TorManager.start(this.activity);
                break;
        }
    }

}
