/*
 * Turns Tor service status and error broadcasts into TorManager state, and notifies listeners
 * after every broadcast, even one it ignores.
 */
package app.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class TorStatusReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        String action;
        String stringExtra;
        if (intent != null) {
            action = intent.getAction();
        } else {
            action = null;
        }
        if (action != null) {
            // A STATUS broadcast needs its status extra; values other than the four handled below
            // change nothing.
            if (action.equals("org.torproject.android.intent.action.STATUS") && (stringExtra = intent.getStringExtra("org.torproject.android.intent.extra.STATUS")) != null) {
                switch (stringExtra) {
                    case "OFF":
                    case "STOPPING":
                        // ERROR is sticky here: OFF or STOPPING do not clear it, so a failure
                        // stays visible until start or stop resets the status.
                        if (TorManager.status != TorState.ERROR) {
                            TorManager.status = TorState.OFF;
                            TorManager.socksPort = -1;
                        }
                        break;
                    case "ON":
                        // ON does not set the status directly; the port is read on the executor
                        // thread, and status becomes ON only if a positive port comes back.
                        TorManager.executor.execute(new TorStatusRunnable(0));
                        break;
                    case "STARTING":
                        // Keeps a late STARTING broadcast from downgrading a status that is
                        // already ON.
                        if (TorManager.status != TorState.ON) {
                            TorManager.status = TorState.STARTING;
                        }
                        break;
                }
            } else if (action.equals("org.torproject.android.intent.action.ERROR")) {
                TorManager.status = TorState.ERROR;
                intent.getStringExtra(Intent.EXTRA_TEXT);
            }
        }
        TorManager.notifyListeners();
    }
}
