package app.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.torproject.jni.TorService;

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
            if (action.equals(TorService.ACTION_STATUS) && (stringExtra = intent.getStringExtra(TorService.EXTRA_STATUS)) != null) {
                switch (stringExtra) {
                    case TorService.STATUS_OFF:
                    case TorService.STATUS_STOPPING:
                        if (TorManager.status != TorState.ERROR) {
                            TorManager.status = TorState.OFF;
                            TorManager.socksPort = -1;
                        }
                        break;
                    case TorService.STATUS_ON:
                        TorManager.executor.execute(new TorStatusRunnable(0));
                        break;
                    case TorService.STATUS_STARTING:
                        if (TorManager.status != TorState.ON) {
                            TorManager.status = TorState.STARTING;
                        }
                        break;
                }
            } else if (action.equals(TorService.ACTION_ERROR)) {
                TorManager.status = TorState.ERROR;
                intent.getStringExtra(Intent.EXTRA_TEXT);
            }
        }
        TorManager.notifyListeners();
    }
}
